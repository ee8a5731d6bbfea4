/*
 * Draws a white crosshair and a centred circle sized to the view, plus optional pitch and roll
 * line segments that callers supply as point arrays. The setters only store the arrays, and onDraw
 * reads them under the view's lock.
 */
package com.ixvetro.dropometer.UI.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class OrientationView extends View {

    private Paint paint;
    /**
     * Flat x0, y0, x1, y1 groups in canvas pixels, four floats per segment, in the format
     * drawLines expects.
     */
    float[] pitchLine;
    float[] rollLine;
    public int height;
    public int width;

    public OrientationView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init(){
        // white brush
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(4);
        paint.setStyle(Paint.Style.STROKE);
        pitchLine = null;
        rollLine = null;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The public size fields are refreshed on every draw, so callers can use them to scale
        // their line coordinates.
        width = canvas.getWidth();
        height = canvas.getHeight();

        // For an 800 px wide canvas, the horizontal line runs from 100 to 700 at half height, and
        // the vertical line spans the middle three fifths of the height.
        canvas.drawLine(width/8, height/2, width-(width/8), height/2, paint);
        canvas.drawLine(width/2, height/5, width/2, height-(height/5), paint);
        if(pitchLine != null) canvas.drawLines(pitchLine, paint);
        if(rollLine != null) canvas.drawLines(rollLine, paint);
        // The radius is a quarter of the shorter side: 1000 by 600 gives 150.
        if(height >= width){
            canvas.drawCircle(width/2, height/2, width/4, paint);
        }
        else canvas.drawCircle(width/2, height/2, height/4, paint);
    }

    @Override
    public void setAlpha(float alpha) {
        // Maps 0..1 to paint alpha 0..255, so 0.5 becomes 127; this takes effect on the next
        // redraw.
        paint.setAlpha((int)(alpha*255));
    }

    /**
     * No redraw is requested here, so the new lines appear the next time the view draws.
     */
    public void setPitchLine(float[] pitchLine){
        this.pitchLine = pitchLine;
    }

    public void setRollLine(float[] rollLine)  {this.rollLine = rollLine; }
}
