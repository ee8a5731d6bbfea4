/*
 * Pairs a toggle button with a seek bar whose card background slides open and shut by animating
 * its height. The button's activated flag records whether the card is open, and toggleSeekBar
 * chooses show or hide from it. The collapsed size equals the button diameter and the expanded
 * size comes from a dimension resource. Max, progress and change listener pass straight through to
 * the inner seek bar.
 */
package com.ixvetro.dropometer.UI.customViews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.cardview.widget.CardView;

import com.ixvetro.dropometer.pendant.R;

public class SeekBarView extends RelativeLayout {

    /**
     * These are static and shared by every instance, and each init overwrites them with the same
     * resource values.
     */
    private static int COLLAPSED;
    private static int EXPANDED;

    SeekBar seekBar;
    CardView seekBarBackground;
    NamedImageButton toggleButton;


    public SeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
        // The click listener is attached after init because the button exists only once the layout
        // has been inflated.
        findViewById(R.id.button).setOnClickListener(view -> toggleSeekBar());
    }


    private void init(Context context, AttributeSet attrs, int defStyle) {

        // inflate the XML to this view
        View view = View.inflate(getContext(), R.layout.layout_seek_bar_view, this);

        toggleButton = view.findViewById(R.id.button);
        seekBar = view.findViewById(R.id.seek_bar);
        seekBarBackground = view.findViewById(R.id.background);

        // Resource dimensions are read as pixels, so the animation works in pixels across screen
        // densities.
        EXPANDED = getResources().getDimensionPixelSize(R.dimen.seek_bar_height);
        COLLAPSED = getResources().getDimensionPixelSize(R.dimen.image_acquisition_button_diameter);

        ViewGroup.LayoutParams lp = seekBarBackground.getLayoutParams();
        // The width is fixed to the collapsed size, and only the height changes after this.
        lp.width = COLLAPSED;
        seekBarBackground.setLayoutParams(lp);

        // Load attributes: the button icon and the button name
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.SeekBarView, defStyle, 0);
        try {
            if(a.hasValue(R.styleable.SeekBarView_nib_src)) {
                int imageSourceId = a.getResourceId(R.styleable.SeekBarView_nib_src, android.R.style.MediaButton);
                toggleButton.setIcon(imageSourceId);
            }
            if(a.hasValue(R.styleable.SeekBarView_nib_name)) {
                int buttonNameId = a.getResourceId(R.styleable.SeekBarView_nib_name, android.R.style.TextAppearance_DeviceDefault);
                toggleButton.setName(buttonNameId);
            }
        } finally {
            // Recycling in finally returns the TypedArray even if applying an attribute throws.
            a.recycle();
        }

    }

    public void toggleSeekBar() {
        // The activated flag, not the measured height, decides the direction, so a toggle during
        // an animation goes by the last requested state.
        if(toggleButton.isActivated()) hide();
        else show();
    }

    private static ValueAnimator slideAnimator(int start, int end, View seekBarBackground) {

        // Each frame writes the current integer into the background's height, so a 240 ms run from
        // COLLAPSED to EXPANDED grows the card step by step.
        ValueAnimator animator = ValueAnimator.ofInt(start, end);

        animator.addUpdateListener(valueAnimator -> {
            //Update Height
            int value = (Integer) valueAnimator.getAnimatedValue();

            ViewGroup.LayoutParams layoutParams = seekBarBackground.getLayoutParams();
            layoutParams.height = value;
            // Setting the layout params again requests a new layout, so the changed height is
            // shown on the next frame.
            seekBarBackground.setLayoutParams(layoutParams);
        });
        animator.setDuration(240);
        return animator;
    }

    public void setMax(int max) {
        seekBar.setMax(max);
    }

    public void setProgress(int value) {
        seekBar.setProgress(value);
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        seekBar.setOnSeekBarChangeListener(listener);
    }

    public void show() {
        // The flag is set before the animation starts, so a toggle while it runs will close the
        // card.
        toggleButton.setActivated(true);
        ValueAnimator open = slideAnimator(COLLAPSED, EXPANDED, seekBarBackground);
        open.start();
    }

    public void hide() {
        toggleButton.setActivated(false);
        ValueAnimator close = slideAnimator(EXPANDED, COLLAPSED, seekBarBackground);
        close.start();
    }


}
