/*
 * Keeps at most one shared loading dialog in a static field. show runs on the UI thread and
 * replaces any earlier dialog, and dismiss closes it after the platform's short animation time.
 */
package com.ixvetro.dropometer.UI.customViews;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

public class GenericProgressDialog {

    private static ProgressDialog instance=null;

    public static void show(Activity activity) {
        activity.runOnUiThread(() -> {
            // Closing the earlier dialog first keeps two loading dialogs from stacking on screen.
            if(instance!=null) instance.dismiss();
            instance = new ProgressDialog(activity);
            instance.setTitle("Loading");
            instance.setProgress(0);
            instance.setMessage("Please wait");
            instance.setCanceledOnTouchOutside(false);
            instance.show();
        });
    }

    public static void dismiss(Activity activity) {
        Runnable runnable = () -> {
            if(instance!=null && instance.isShowing()) {
                instance.dismiss();
            }
            // Dropped once dismissed, so the field does not keep the activity.
            instance = null;
        };
        // Posting to the main looper runs the dismissal on the UI thread, whichever thread calls
        // dismiss.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(runnable, activity.getResources().getInteger(android.R.integer.config_shortAnimTime));
    }

}
