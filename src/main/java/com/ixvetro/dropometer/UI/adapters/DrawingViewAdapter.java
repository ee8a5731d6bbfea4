/*
 * Supplies ViewPager pages, one per trial in the list, each holding a DrawingView. The constructor
 * fills drawingViews with placeholder views so every position exists. instantiateItem then
 * replaces the entry for its position with the view it inflates, so setImage and getDrawingView
 * reach the view on that page. The inflated root layout is the page key: isViewFromObject matches
 * it and destroyItem removes it.
 */
package com.ixvetro.dropometer.UI.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.ixvetro.dropometer.UI.DrawingView;
import com.ixvetro.dropometer.pendant.R;
import com.ixvetro.libdropometer.model.IndividualProjectDetail;

import java.util.ArrayList;

public class DrawingViewAdapter extends PagerAdapter {
    private Context context;
    private ArrayList<IndividualProjectDetail> list;
    private ArrayList<DrawingView> drawingViews;
    private View.OnTouchListener onTouchListener;
    private int mode;
    private LayoutInflater inflater;
    private DrawingView drawingView;



    public DrawingViewAdapter(Context context, ArrayList<IndividualProjectDetail> list, View.OnTouchListener onTouchListener, int mode){
            this.context = context;
            this.list= list;
            this.onTouchListener = onTouchListener;
            this.mode = mode;
            drawingViews = new ArrayList<>();
            // One placeholder per trial keeps drawingViews the same size as the list, so the set
            // in instantiateItem and the get in setImage stay in range for any valid position.
            for (int i=0; i<list.size(); i++){
                DrawingView drawingView = new DrawingView(context);
                drawingView.setMode(this.mode);
                drawingViews.add(drawingView);
            }


            inflater = LayoutInflater.from(context);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object obj) {
        container.removeView((View) obj);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View imageLayout = inflater.inflate(R.layout.layout_drawing_view_image, container, false);
        drawingView = imageLayout.findViewById(R.id.drawingViewImage);
        drawingView.setMode(mode);
        container.addView(imageLayout, 0);
        // Only mode 0 gets the touch listener; pages in any other mode do not receive it.
        if(mode==0) {
            drawingView.setOnTouchListener(onTouchListener);
        }
        // Overwrites the placeholder, so once a page is created the list holds the view that page
        // shows.
        drawingViews.set(position,drawingView);
        return imageLayout;
    }

    public void setImage(Bitmap image, int position){
        DrawingView drawingView = drawingViews.get(position);
        if (drawingView != null) {
            drawingView.setImage(image);
            drawingView.invalidate();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    /**
     * Together with saveState returning null, no pager state is kept, so pages are rebuilt from
     * the list.
     */
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The title is the trial number as text, e.g. trial 7 gives "7".
        return "" + list.get(position).getmTrialNumber();
    }

    public DrawingView getDrawingView(int position){
        return drawingViews.get(position);
    }

    public IndividualProjectDetail getTrial(int position){
        return list.get(position);
    }


    /**
     * Reads the view from the latest instantiateItem call, which can be a neighbouring page the
     * pager created ahead rather than the page on screen.
     */
    public Rect getRect(){
        return drawingView.getCropRect();
    }
}
