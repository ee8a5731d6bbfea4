package com.ixvetro.dropometer.UI;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

/**
 * Click handler that holds the activity, the dialog's input views and the dialog. It passes them
 * all, with the clicked view, to ImageAcquisitionActivity.$r8$lambda$xZD8ZAS4NJYtnakRAv3m2youRgE.
 */
public final class ImageAcquisitionDialogClickListener
implements View.OnClickListener {
    public final ImageAcquisitionActivity activity;
    public final EditText firstText;
    public final EditText secondText;
    public final CheckBox checkBox;
    public final EditText thirdText;
    public final EditText fourthText;
    public final RadioGroup radioGroup;
    public final EditText fifthText;
    public final DialogInterface dialog;

    public ImageAcquisitionDialogClickListener(ImageAcquisitionActivity imageAcquisitionActivity, EditText editText, EditText editText2, CheckBox checkBox, EditText editText3, EditText editText4, RadioGroup radioGroup, EditText editText5, DialogInterface dialogInterface) {
        this.activity = imageAcquisitionActivity;
        this.firstText = editText;
        this.secondText = editText2;
        this.checkBox = checkBox;
        this.thirdText = editText3;
        this.fourthText = editText4;
        this.radioGroup = radioGroup;
        this.fifthText = editText5;
        this.dialog = dialogInterface;
    }

    @Override
    public final void onClick(View view) {
        // The argument order must match the constructor's field order. Fields are fixed at
        // construction, so one listener serves one dialog.
        ImageAcquisitionActivity.$r8$lambda$xZD8ZAS4NJYtnakRAv3m2youRgE(this.activity, this.firstText, this.secondText, this.checkBox, this.thirdText, this.fourthText, this.radioGroup, this.fifthText, this.dialog, view);
    }
}
