/*
 * Keeps the app's toggles in the private SharedPreferences file "drop app preferences": help (on
 * by default), cloud status and SD status (off by default), and a cloud service number (1 by
 * default). checkConfigMenu turns a menu tap into a key, may open the service picker or refuse the
 * SD toggle, then flips the key, checks the item and rebuilds the options menu. The picker dialog
 * maps a list position to service numbers 1 to 4. It saves the number and cloud status true only
 * when the matching app package is installed, then calls the optional listener. A trial marker is
 * kept apart, in the "dropometer_shared" file.
 */
package com.ixvetro.dropometer.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.MenuItem;

import com.ixvetro.dropometer.Util.StorageSpace;
import com.ixvetro.dropometer.Util.Util;
import com.ixvetro.dropometer.pendant.R;
import com.ixvetro.libdropometer.service.IxvetroLogger;

public class Config {
    public static boolean IS_HELP_ACTIVATED = true;
    public static boolean IS_CLOUD_ON = false;
    public static boolean IS_SD_ON = false;
    /**
     * The default true here matches the default toggleOption uses for "help key", so the first
     * toggle turns help off.
     */
    public static boolean isHelpActivated(Context c) {
        SharedPreferences dropApp = c.getSharedPreferences("drop app preferences", Context.MODE_PRIVATE);
        return dropApp.getBoolean("help key", true);
    }
    public static boolean isCloudActivated(Context c) {
        SharedPreferences dropApp = c.getSharedPreferences("drop app preferences", Context.MODE_PRIVATE);
        return dropApp.getBoolean("cloud status key", false);
    }
    /**
     * Returns 1 while no service has been saved, which is the number the picker gives its first
     * list entry.
     */
    public static int getCloudService(Context c) {
        SharedPreferences dropApp = c.getSharedPreferences("drop app preferences", Context.MODE_PRIVATE);
        return dropApp.getInt("cloud service key",1);
    }
    public static boolean isSDActivated(Context c) {
        SharedPreferences sharePref = c.getSharedPreferences("drop app preferences", Context.MODE_PRIVATE);
        return sharePref.getBoolean("sd status key", false);
    }

    /**
     * Help, cloud and SD items flip their key, while the cloud selector item only opens the
     * picker. For the selector and for unknown ids nameOption stays null, so nothing is stored and
     * the item is set unchecked.
     */
    public static void checkConfigMenu(Activity a, MenuItem item) {
        String nameOption = null;
        switch (item.getItemId()) {
            case R.id.help_switch:
                nameOption = "help key";
                break;
            case R.id.cloud_switch:
                nameOption = "cloud status key";
                // show() returns at once, so the toggle below runs before the user picks: cloud
                // status becomes true now, and the dialog may write it again later along with a
                // service number.
                if (!isCloudActivated(a)) {
                    displayServiceSelection(a);
                }
                break;
            case R.id.cloudSelector:
                displayServiceSelection(a);
                break;
            case R.id.sd_switch:
                nameOption = "sd status key";
                // Turning SD on needs external storage; turning it off has no such check.
                if (!isSDActivated(a)) {
                    // Without storage the key is forced to false and the method returns before the
                    // toggle, so the item's check mark and the menu are left as they were.
                    if(!StorageSpace.externalMemoryAvailable()){
                        IxvetroLogger.writeLine("CONFIG_CLASS", "No sd installed");
                        Util.displaySystemStatusMessage(a,"There is not SD card in the phone");
                        SharedPreferences sp = a.getSharedPreferences("drop app preferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edPr = sp.edit();
                        edPr.putBoolean("sd status key", false);
                        edPr.apply();
                        return;
                    }
                } else {
                    IxvetroLogger.writeLine("CONFIG_CLASS", "Changing sd config");
                }
                break;
            default:
        }
        item.setChecked(toggleOption(a, nameOption));
        a.invalidateOptionsMenu();
    }
    /**
     * Flips the stored boolean and returns the new value. A missing key is read as the getters
     * read it: help as on, cloud and SD as off. A null key stores nothing and returns false.
     */
    private static boolean toggleOption(Activity a, String nameOption) {
        if (nameOption != null) {
            SharedPreferences dropApp = a.getSharedPreferences("drop app preferences", Context.MODE_PRIVATE);
            // Example: with "sd status key" absent the default false is read, so true is stored
            // and returned.
            boolean currentOption = !dropApp.getBoolean(nameOption, nameOption.equals("help key"));
            SharedPreferences.Editor edPr= dropApp.edit();
            edPr.putBoolean(nameOption, currentOption);
            edPr.apply();
            IxvetroLogger.writeLine("CONFIG_CLASS", String.format("Changing option: %s to value: %b",nameOption,currentOption));
            return currentOption;
        }
        return false;
    }
    public static void displayServiceSelection(Activity a) {
        createServiceSelection(a, null).create().show();
    }

    /**
     * The listener is called only after a successful choice; passing null acts like the
     * one-argument form.
     */
    public static void displayServiceSelection(Activity a, OnConfigChangeListener listener) {
        createServiceSelection(a, listener).create().show();
    }

    /**
     * Returns the builder unshown, so callers can adjust it before create() and show().
     */
    public static AlertDialog.Builder createServiceSelection(final Activity a, OnConfigChangeListener listenerParam) {
        AlertDialog.Builder builder = new AlertDialog.Builder(a);
        //--------------- DISPLAY MESSAGE FOR PICK SERVICE -----------------------------------------------

        final OnConfigChangeListener selectionListener = listenerParam != null ? listenerParam:() ->{};
        // Not cancelable, so the back key and touches outside do not close it; tapping an item
        // does.
        builder.setTitle(R.string.pick_service).setCancelable(false)
                .setItems(R.array.cloud_service, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stays 0 when the chosen app is missing or the position is outside 0 to
                        // 3. Example: position 2 with its package installed gives 3.
                        int cloudService = 0;
                        switch (which) {
                            case 0:
                                if (isPackageExisted(a, "com.google.android.apps.docs")) {
                                    cloudService = 1;
                                } else {
                                    Util.displaySystemStatusMessage(a,a.getString(R.string.install_g_drive));
                                }
                                break;
                            case 1:
                                if (isPackageExisted(a, "com.dropbox.android")) {
                                    cloudService = 2;
                                } else {
                                    Util.displaySystemStatusMessage(a,a.getString(R.string.install_dropbox));
                                }
                                break;
                            case 2:
                                if (isPackageExisted(a, "com.microsoft.skydrive")) {
                                    cloudService = 3;
                                } else {
                                    Util.displaySystemStatusMessage(a,a.getString(R.string.install_one_drive));
                                }
                                break;
                            case 3:
                                if (isPackageExisted(a, "com.box.android")) {
                                    cloudService = 4;
                                } else {
                                    Util.displaySystemStatusMessage(a,a.getString(R.string.install_box));
                                }
                                break;
                        }
                        // Zero means no usable choice. Otherwise the service number and cloud
                        // status true are written together, then the menu is rebuilt to show them
                        // and the listener is told.
                        if (cloudService > 0) {
                            SharedPreferences sp = a.getSharedPreferences("drop app preferences", Context.MODE_PRIVATE);
                            SharedPreferences.Editor spEdit = sp.edit();
                            spEdit.putInt("cloud service key", cloudService);
                            spEdit.putBoolean("cloud status key", true);
                            spEdit.apply();
                            a.invalidateOptionsMenu();
                            selectionListener.onConfigChange();
                        }
                    }
                });
        return builder;
    }
    /**
     * getPackageInfo throws NameNotFoundException for a package name the package manager does not
     * know, and that is read as not installed.
     */
    public static boolean isPackageExisted(Activity a, String targetPackage) {
        PackageManager pm = a.getPackageManager();
        try {
            pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }
    public static void setTrial(Activity a, boolean skipped) {
        SharedPreferences.Editor editor = a.getSharedPreferences("dropometer_shared", a.MODE_PRIVATE).edit();
        editor.putBoolean("trial", true);
        editor.apply();
        IxvetroLogger.writeLine("CONFIG_CLASS", String.format("Setting trial: %b",skipped));
    }
    /**
     * Only the key's presence counts; the stored boolean is never read.
     */
    public static boolean isTrial(Activity a){
        SharedPreferences mainPref = a.getSharedPreferences("dropometer_shared", a.MODE_PRIVATE);
        IxvetroLogger.writeLine("CONFIG_CLASS", String.format("Checking trial: %b",mainPref.contains("trial")));
        return mainPref.contains("trial");
    }
    /**
     * Called only when the picked cloud service's app is installed, just after the choice is
     * saved.
     */
    public interface OnConfigChangeListener {
        public void onConfigChange();
    }
}
