package com.ixvetro.dropometer.UI;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ixvetro.dropometer.Util.AndroidMPermissions;
import com.ixvetro.dropometer.Util.Util;
import com.ixvetro.dropometer.pendant.R;
import com.ixvetro.libdropometer.service.IxvetroLogger;

/**
 * Entry screen. It moves on to the accounts list when the permission check passes at start, or
 * once the user grants what it asked for.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // make the code cache directory read-only
        getCodeCacheDir().setReadOnly();

        if (AndroidMPermissions.checkPermissions(this)) {
            //  start main activity
            Intent i = new Intent(SplashActivity.this, AccountsActivity.class);
            // Finishing first keeps the splash out of the back stack. finish() does not end this
            // method, so the AI check and navigation still run.
            finish();
            Util.verifyAI(this);
            startActivity(i);
        } else {
            AndroidMPermissions.checkPermissions(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result, as when the request is interrupted, ends the process with status 1.
        if (grantResults.length == 0) {
            Util.displayShortSystemStatusMessage(this, "Permissions are required to continue", false);
            System.exit(1);
        }

        // Each denied permission is reported and logged. When all are granted, the screen starts
        // again, and the check in onCreate moves on to the accounts list.
        boolean granted = true;
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                Util.displayShortSystemStatusMessage(this, "Permission for " + permissions[i] + " is required to continue", false);
                IxvetroLogger.writeLine("Splash", "Permission for " + permissions[i] + " is required to continue");
            }

        }
        if (granted)
            recreate();
    }

    @Override
    public boolean shouldShowRequestPermissionRationale(@NonNull String permission) {
        // The no-permission dialog is shown every time the framework asks; the answer itself is
        // left to the default.
        AndroidMPermissions.noPermissionCreateDialog(false, this);
        return super.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * A non-cancelable dialog whose only button closes this screen.
     */
    public void rootedAppClose() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(R.string.err_root_msg)
                .setTitle(R.string.err_root_title)
                .setNegativeButton(R.string.dialog_close, (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
