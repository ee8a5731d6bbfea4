/*
 * Compound view that inflates a layout holding a floating action button and a text label, then
 * sets the icon and label from optional XML attributes. The enabled state and alpha apply to the
 * inner button only, while name and icon can also be changed later from code.
 */
package com.ixvetro.dropometer.UI.customViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvetro.dropometer.pendant.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class NamedImageButton extends RelativeLayout {

    private FloatingActionButton button;
    private TextView buttonName;

    public NamedImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Passing this as the root attaches the inflated children directly to the layout, so
        // findViewById can reach them just after.
        View.inflate(getContext(), R.layout.widget_named_image_button, this);
        button = findViewById(R.id.nib_button);
        buttonName = findViewById(R.id.nib_name);

        // Load attributes: the image source and the button name
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.NamedImageButton, 0, 0);
        try {
            // When an attribute is absent, the icon or label from the inflated layout stays; the
            // fallback ids only matter if the value is not a resource reference.
            if(a.hasValue(R.styleable.NamedImageButton_nib_src)) {
                int imageSourceId = a.getResourceId(R.styleable.NamedImageButton_nib_src, android.R.style.MediaButton);
                button.setImageResource(imageSourceId);
            }
            if(a.hasValue(R.styleable.NamedImageButton_nib_name)) {
                int buttonNameId = a.getResourceId(R.styleable.NamedImageButton_nib_name, android.R.style.TextAppearance_DeviceDefault);
                buttonName.setText(buttonNameId);
            }
        } finally {
            // Recycling in finally returns the TypedArray even if setting the icon or text throws.
            a.recycle();
        }

    }

    @Override
    public boolean isEnabled() {
        // Reports the inner button's state rather than the layout's own, so it agrees with what
        // setEnabled sets.
        return button.isEnabled();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // A 10 ms fade to full opacity or to half opacity marks the enabled or disabled look.
        if(enabled) button.animate().alpha(1).setDuration(10).start();
        else button.animate().alpha(0.5f).setDuration(10).start();
        button.setEnabled(enabled);
    }

    @Override
    public void setAlpha(float alpha) {
        // Only the button fades; the label keeps its opacity, and the layout's own alpha is left
        // as it is.
        button.setAlpha(alpha);
    }

    public void setName(int buttonNameId) {
        // Takes a string resource id, not literal text.
        buttonName.setText(buttonNameId);
    }

    public void setIcon(int imageSourceId) {
        button.setImageResource(imageSourceId);
    }

}
