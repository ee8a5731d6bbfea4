/*
 * Keeps the dialog's confirm logic in the activity: the listener is built once with the views and
 * the dialog, and each click hands all of them over unchanged.
 */
package com.ixvetro.dropometer.UI;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

/**
 * Click handler that holds the activity, the dialog's input views and the dialog. It passes them
 * all to ImageAcquisitionActivity.onInjectDialogOk.
 */
public final class ImageAcquisitionDialogClickListener
implements View.OnClickListener {
    /**
     * Because references are stored rather than values, whatever the views hold at click time is
     * what the activity gets.
     */
    public final ImageAcquisitionActivity activity;
    public final EditText liquidVolumeText;
    public final EditText flowRateText;
    public final CheckBox checkBox;
    public final EditText captureNumberText;
    public final EditText captureDurationText;
    public final RadioGroup radioGroup;
    public final EditText cyclesText;
    public final DialogInterface dialog;

    public ImageAcquisitionDialogClickListener(ImageAcquisitionActivity imageAcquisitionActivity, EditText liquidVolumeText, EditText flowRateText, CheckBox checkBox, EditText captureNumberText, EditText captureDurationText, RadioGroup radioGroup, EditText cyclesText, DialogInterface dialogInterface) {
        this.activity = imageAcquisitionActivity;
        this.liquidVolumeText = liquidVolumeText;
        this.flowRateText = flowRateText;
        this.checkBox = checkBox;
        this.captureNumberText = captureNumberText;
        this.captureDurationText = captureDurationText;
        this.radioGroup = radioGroup;
        this.cyclesText = cyclesText;
        this.dialog = dialogInterface;
    }

    @Override
    public final void onClick(View view) {
        // Arguments follow the constructor's order minus the activity. Every click triggers one
        // call, so repeated taps call the activity repeatedly.
        this.activity.onInjectDialogOk(this.liquidVolumeText, this.flowRateText, this.checkBox, this.captureNumberText, this.captureDurationText, this.radioGroup, this.cyclesText, this.dialog);
    }
}
