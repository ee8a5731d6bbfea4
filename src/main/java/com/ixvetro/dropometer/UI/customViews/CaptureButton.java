package com.ixvetro.dropometer.UI.customViews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * Image button of the capture screen's layout. The activity only looks it up.
 */
public class CaptureButton extends AppCompatImageButton {

    public CaptureButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
