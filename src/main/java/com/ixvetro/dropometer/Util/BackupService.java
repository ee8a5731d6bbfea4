package com.ixvetro.dropometer.Util;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import com.ixvetro.dropometer.UI.AccountsActivity;
import com.ixvetro.dropometer.config.Config;
import com.ixvetro.libdropometer.service.IxvetroLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Backs up the app folder (accounts, projects, images) into a zip in external storage, with the
 * same entry names as the trial data (bob/bob.config, …), then opens the accounts screen to
 * offer the file: "file_name" is the zip's path ("" when the backup failed) and "show_upload"
 * says whether a cloud service is already chosen, so the file is shared right away; otherwise the
 * screen asks for a service first.
 */
public class BackupService extends Service {
    public static final int ACTION_BACKUP = 1;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getIntExtra("action", 0) != ACTION_BACKUP) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        new Thread(() -> {
            String fileName = backup();
            Intent accounts = new Intent(this, AccountsActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .putExtra("file_name", fileName)
                    .putExtra("show_upload", Config.isCloudActivated(this));
            startActivity(accounts);
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    /** The zip's path, or "" when the app folder could not be read or the zip not written. */
    private String backup() {
        File sdDir = SDCardHelper.getSDDir(this, null);
        File appFolder = sdDir != null ? sdDir : new File(Environment.getExternalStorageDirectory(), "DropAngle");
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File zip = new File(Environment.getExternalStorageDirectory(), "DropAngle_backup_" + stamp + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            if (!appFolder.isDirectory()) {
                throw new IOException("no app folder: " + appFolder);
            }
            add(out, appFolder, "");
        } catch (IOException e) {
            IxvetroLogger.writeLine("BackupService", "backup failed: " + e.getMessage());
            zip.delete();
            return "";
        }
        return zip.getAbsolutePath();
    }

    private static void add(ZipOutputStream out, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) {
            throw new IOException("cannot list " + folder);
        }
        byte[] buffer = new byte[8192];
        for (File file : files) {
            String name = prefix + file.getName();
            if (file.isDirectory()) {
                out.putNextEntry(new ZipEntry(name + "/"));
                out.closeEntry();
                add(out, file, name + "/");
            } else {
                out.putNextEntry(new ZipEntry(name));
                try (InputStream in = new FileInputStream(file)) {
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
                out.closeEntry();
            }
        }
    }
}
