/*
 * Progress dialog set up with the processing title, the calculating message and zero progress,
 * which stays open when the user touches outside it.
 */
package com.ixvetro.dropometer.UI.customViews;

import android.app.ProgressDialog;
import android.content.Context;

import com.ixvetro.dropometer.pendant.R;

public class DropProgressDialog extends ProgressDialog {

    public DropProgressDialog(Context context) {
        super(context);
        setTitle(context.getString(R.string.processing));
        setProgress(0);
        setMessage(context.getString(R.string.calculating));
        this.setCanceledOnTouchOutside(false);
    }

}
