// Stand-in for xw's BubbleSeekBar library (com.xw.repo:bubbleseekbar 3.7-3.16), which no registry
// reachable here serves: a SeekBar over a float range, with the library's listener.
package com.xw.repo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A SeekBar whose progress runs from bsb_min to bsb_max, in steps of 0.1 when bsb_is_float_type
 * is true, else of 1. The attributes (src/main/res/values/attrs_bubbleseekbar.xml) are read by
 * name in the res-auto namespace.
 */
public class BubbleSeekBar extends SeekBar {

    private static final String NAMESPACE = "http://schemas.android.com/apk/res-auto";

    public interface OnProgressChangedListener {
        void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat);

        /** The user lifted the finger. */
        void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat);

        /** After getProgressOnActionUp. */
        void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat);
    }

    // Range in steps: value = (first + progress) / perUnit.
    private final int perUnit;
    private final int first;
    private OnProgressChangedListener listener;

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the range, the start value and the float flag are read. The library's other
        // attributes, such as its colours and section marks, are ignored, and no bubble showing
        // the value is drawn.
        float min = attrs.getAttributeFloatValue(NAMESPACE, "bsb_min", 0f);
        float max = attrs.getAttributeFloatValue(NAMESPACE, "bsb_max", 100f);
        float progress = attrs.getAttributeFloatValue(NAMESPACE, "bsb_progress", min);
        perUnit = attrs.getAttributeBooleanValue(NAMESPACE, "bsb_is_float_type", false) ? 10 : 1;
        first = Math.round(min * perUnit);
        setMax(Math.round(max * perUnit) - first);
        setProgress(progress);
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (listener != null)
                    listener.onProgressChanged(BubbleSeekBar.this, getProgressInt(), getProgressFloat());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) {
                    listener.getProgressOnActionUp(BubbleSeekBar.this, getProgressInt(), getProgressFloat());
                    listener.getProgressOnFinally(BubbleSeekBar.this, getProgressInt(), getProgressFloat());
                }
            }
        });
    }

    public void setProgress(float progress) {
        setProgress(Math.round(progress * perUnit) - first);
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    private float getProgressFloat() {
        return (first + getProgress()) / (float) perUnit;
    }

    private int getProgressInt() {
        return Math.round(getProgressFloat());
    }
}
