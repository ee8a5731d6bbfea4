/*
 * Every message goes to logcat and is also appended, with a timestamp, to a text file in the
 * shared Documents directory. A single static file stream is shared by all callers. writeLine
 * opens it the first time it is used, and if a write fails it reopens the stream once and retries.
 * Both writeLine overloads and the open step lock on the class, so lines written from different
 * threads do not interleave in the file.
 */
package com.ixvetro.libdropometer.service;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class IxvetroLogger {

    /**
     * Stays null until the first successful open, and writeLine uses that null to decide whether
     * to open the file.
     */
    private static FileOutputStream fos = null;
    /**
     * SimpleDateFormat is not thread-safe, so it is only used inside the synchronized writeLine.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    private static boolean openLoggingFile() {

        synchronized (IxvetroLogger.class) {
            try
            {
                String cadenaFichero = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
                File f = new File(cadenaFichero + "/DropometerLogs_pendant_log.txt");
                // The true flag opens the file in append mode, so each session adds to the earlier
                // log instead of truncating it.
                fos = new FileOutputStream(f,true);
                fos.write("*--------------------------- Starting logging session ---------------------------*\n".getBytes());
                fos.write("*--------------------------- Version  ---------------------------*\n".getBytes());
                fos.flush();

            }
            catch(Exception e)
            {
                Log.d("Logger error:", "Error creating Log file");
                // On false, writeLine skips the file, but the message has already gone to logcat.
                return false;
            }

            return true;
        }
    }


    public synchronized static void writeLine(String TAG, String DROPIT_LOG, int retryTime)
    {
        Log.d(TAG,DROPIT_LOG);

        if(fos == null) {
            if(!openLoggingFile()) {
                return;
            }
        }

        if(TAG == null) {
            TAG = "IxveTro - NO TAG";
        }

        if(DROPIT_LOG == null) {
            DROPIT_LOG = "%%%NO DATA%%%";
        }

        // Each line has the form "<yyyy/MM/dd HH:mm:ss> - TAG - message" and ends in a newline.
        String LOG_CAD = dateFormat.format(new Date()) + " - " + TAG + " - " + DROPIT_LOG + "\n";
        Log.e(TAG, LOG_CAD);
        try {
            fos.write(LOG_CAD.getBytes());
            fos.flush();
        } catch(Exception e) {
            // Reopen the log file once and retry the write
            try {
                // If the reopen fails or the second write throws, the line is dropped silently.
                if(openLoggingFile()) {
                    fos.write(LOG_CAD.getBytes());
                    fos.flush();
                }
            } catch (Exception e2) {

            }

        }
    }

    public synchronized static void writeLine(String TAG, String DROPIT_LOG)
    {
        writeLine(TAG, DROPIT_LOG, 0);
    }

}
