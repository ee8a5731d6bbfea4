package com.ixvetro.dropometer.Util;

import android.content.Context;
import android.os.Environment;

import com.ixvetro.dropometer.config.Config;

import java.io.File;

/**
 * The app folder on a removable SD card, used when the user chose the SD card (in the settings or
 * in the menu) and a card is mounted.
 */
public class SDCardHelper {
    private static final String APP_FOLDER = "DropAngle";

    /**
     * The app folder (or its sub-folder, when one is named) on the SD card, created if needed; null
     * when the SD card is not chosen or there is none, and the caller uses internal storage.
     */
    public static File getSDDir(Context context, String subFolder) {
        if (!new PrefManager(context).getSdcard() && !Config.isSDActivated(context)) {
            return null;
        }
        File[] dirs = context.getExternalFilesDirs(null);
        for (File dir : dirs) {
            if (dir != null && Environment.isExternalStorageRemovable(dir)
                    && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
                File folder = new File(dir, APP_FOLDER);
                if (subFolder != null) {
                    folder = new File(folder, subFolder);
                }
                if (folder.isDirectory() || folder.mkdirs()) {
                    return folder;
                }
            }
        }
        return null;
    }
}
