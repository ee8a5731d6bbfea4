package com.ixvetro.dropometer.Util;

import android.os.Environment;
import android.os.StatFs;

public class StorageSpace {

    /** True when external storage (an SD card) is mounted and writable. */
    public static boolean externalMemoryAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Free bytes in internal storage. */
    public static long getAvailableInternalMemorySize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }
}
