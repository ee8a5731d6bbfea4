package com.ixvetro.dropometer.Util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.ixvetro.dropometer.pendant.R;
import com.ixvetro.libdropometer.service.IxvetroLogger;

import java.io.File;

/**
 * Shows the outcome of an update check. A newer version is offered in a dialog; a check the user
 * asked for also tells when the app is up to date or the check failed, while the daily check stays
 * silent then.
 */
public class UpdaterListener {
    /** Folder of the file whose modification time marks the last daily check. */
    public static String REMINDER_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;

    private final Activity activity;
    private final boolean manual;

    public UpdaterListener(Activity activity) {
        this(activity, false);
    }

    public UpdaterListener(Activity activity, boolean manual) {
        this.activity = activity;
        this.manual = manual;
    }

    public void onSuccess(String latestVersion, String url, String releaseNotes, boolean isUpdateAvailable) {
        if (activity.isFinishing()) {
            return;
        }
        if (isUpdateAvailable) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(R.string.update_available_title)
                    .setMessage(activity.getString(R.string.update_available, latestVersion)
                            + (releaseNotes == null || releaseNotes.isEmpty() ? "" : "\n\n" + releaseNotes))
                    .setNegativeButton(R.string.update_later, (dialog, which) -> dialog.dismiss());
            if (url != null && !url.isEmpty()) {
                builder.setPositiveButton(R.string.update_now, (dialog, which) ->
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
            }
            builder.show();
        } else if (manual) {
            new AlertDialog.Builder(activity).setTitle(R.string.app_name)
                    .setMessage(R.string.update_none).setPositiveButton(R.string.accept, null).show();
        }
    }

    public void onFailed(String error) {
        IxvetroLogger.writeLine("Updater", "update check failed: " + error);
        if (manual && !activity.isFinishing()) {
            new AlertDialog.Builder(activity).setTitle(R.string.app_name)
                    .setMessage(R.string.update_failed).setPositiveButton(R.string.accept, null).show();
        }
    }
}
