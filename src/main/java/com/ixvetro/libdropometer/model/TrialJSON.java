package com.ixvetro.libdropometer.model;

import android.content.Context;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import androidx.annotation.NonNull;

import com.ixvetro.libdropometer.BuildConfig;
import com.ixvetro.libdropometer.util.Config;
import com.ixvetro.libdropometer.R;
import com.ixvetro.libdropometer.service.IxvetroLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Class that is used to save the trial measures on the disk with JSON format. Only have static
 * functions that could be used anytime, anyplace with the file explained on the function.
 */

public class TrialJSON {

    private final static String TAG = TrialJSON.class.getSimpleName();

    // JSON keys for trial object
    private static final String TRIAL_NUM = "trialNum";
    /**
     * These key strings are the on-disk format. Renaming one means files written earlier no longer
     * load that field.
     */
    private static final String TRIAL_DATE = "trialDate";
    private static final String PATH = "path";
    private static final String THUMBNAIL_PATH = "thumbnailPath";
    private static final String SURFACE_TENSION = "surfaceTension";
    private static final String PITCH = "devicePitch";
    private static final String ROLL = "deviceRoll";
    private static final String ANGLE_R = "angleR";
    private static final String ANGLE_L = "angleL";
    private static final String VOLUME = "volume";
    private static final String AREA = "area";
    private static final String ENERGY = "energy";
    private static final String SERIES = "serie";
    private static final String CALCULATING = "calculating";

    private static final String SURFACE_ANGLE = "surface_angle";
    private static final String LEFT_CONTACT_POINT = "left_contact_point";
    private static final String RIGHT_CONTACT_POINT = "right_contact_point";

    private static final String CSVFILE = "measures";
    private static final String EXT = ".csv";

    /**
     * Separator between the X and Y values of a contact point. Changing it makes files written
     * earlier unreadable by readTrial.
     */
    private static final String SPLIT_CHAR = "#";

    /**
     * Holds trials queued by addPendingTrial until writePendingTrial writes them all in one pass.
     * Access goes through lock.
     */
    private final static ArrayList<IndividualProjectDetail> pendingQueue = new ArrayList<>();

    /**
     * Guards pendingQueue and each read-modify-write of a trial file, alongside the class monitor
     * taken by the synchronized methods.
     */
    private static Lock lock = new ReentrantLock();

    /**
     * This function adds an IndividualProjectDetail object to a queue of
     * IndividualProjectDetails that will be inserted in the same JSON file. This pendingQueue is
     * used in order to save as short as possible the file because it needs to be overwritten to
     * add an trial to the file (otherwise there is no way to write it on an array format).
     *
     * @param ipd is the {@link IndividualProjectDetail} that will be inserted to the file
     *           when {@link #writePendingTrial} is called
     */

    public static void addPendingTrial(IndividualProjectDetail ipd) {
        lock.lock();
        pendingQueue.add(ipd);
        lock.unlock();
    }

    /**
     * This function wraps the the {@link #writePendingTrial}, the difference is that this function
     * receives a fullpath to the file instead of a File object.
     *
     * @param path is the fullpath of the file to write
     */

    public static void writePendingTrial(String path) {
        writePendingTrial(new File(path));
    }

    /**
     * This function recover the file and then write the pending trials to disk
     *
     * @param f is the file that has the array where the {@link IndividualProjectDetail} will
     *          be written. The pending trials are placed before the old ones in the array.
     */

    synchronized public static void writePendingTrial(File f) {
        // The lock is held for the whole read-modify-write, so addPendingTrial cannot queue a
        // trial between reading the old trials and clearing the queue.
        lock.lock();

        // The existing trials must be read before the FileOutputStream below is opened, because
        // opening it truncates the file. Swapping these two steps would lose every stored trial.
        ArrayList<IndividualProjectDetail> oldTrials = getTrialArray(f);

        FileOutputStream fos;
        try {
            fos = new FileOutputStream(f);
        } catch (Exception e) {
            // If the file cannot be opened for writing, the queued trials are discarded and are
            // not kept for a later call.
            pendingQueue.clear();
            lock.unlock();
            return;
        }

        JsonWriter jw = new JsonWriter(new OutputStreamWriter(fos));

        try {
            jw.beginArray();

            // The queue is reversed in place so the most recently queued trial comes first, as in
            // addTrial, which also puts the newest trial at the head of the array. If trials 5, 6
            // and 7 are queued in that order, the file starts with 7, 6, 5 and then the old
            // trials.
            Collections.reverse(pendingQueue);

            writeObjectsFromCollection(jw, pendingQueue);
            writeObjectsFromCollection(jw, oldTrials);

            jw.endArray();
        } catch (Exception e) {
            IxvetroLogger.writeLine(TAG, "Error adding trial: " + e.getMessage());
        } finally {
            // The queue is emptied whether or not the write succeeded.
            pendingQueue.clear();
            try {
                jw.close();
            } catch (IOException ioe) {
                IxvetroLogger.writeLine(TAG, "Error closing writer: " + ioe.getMessage());
            }
        }

        lock.unlock();
    }

    /**
     * This clears the old Trials, leaving just an empty array on the file.
     *
     * @param f is the Trial File that will be converted to just having an array on it
     */

    synchronized public static void newTrialArray(File f) {
        // Opening the stream truncates the file, and the writer then leaves just "[]". This method
        // does not take lock.
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(f);
        } catch (Exception e) {
            IxvetroLogger.writeLine(TAG, "Error creating trial array: " + e.getMessage());
            return;
        }

        JsonWriter jw = new JsonWriter(new OutputStreamWriter(fos));

        try {
            jw.beginArray();
            jw.endArray();
        } catch (Exception e) {

        } finally {
            try {
                jw.close();
            } catch (IOException ioe) {

            }
        }
    }

    /**
     * This function reads the old file trials and then writes the new trial at the start of the
     * array, followed by the old ones, to disk.
     *
     * @param ipd is the Trial that will be inserted in the file
     */

    synchronized public static void addTrial(@NonNull IndividualProjectDetail ipd, @NonNull File f) {
        lock.lock();

        // Read the old trials first, because opening the output stream below empties the file.
        ArrayList<IndividualProjectDetail> oldTrials = getTrialArray(f);

        FileOutputStream fos;

        JsonWriter jw = null;

        try {
            fos = new FileOutputStream(f);
            jw = new JsonWriter(new OutputStreamWriter(fos));

            jw.beginArray();

            // write new one
            writeTrialObject(jw, ipd);

            writeObjectsFromCollection(jw, oldTrials);

            // end array
            jw.endArray();
        } catch (Exception e) {
            IxvetroLogger.writeLine(TAG, "Error adding trial: " + e.getMessage());
        } finally {
            if (jw != null) try {
                jw.close();
            } catch (IOException ioe) {
                IxvetroLogger.writeLine(TAG, "Error closing writer: " + ioe.getMessage());
            }
        }

        lock.unlock();
    }

    /**
     * This removes a trial from the json file and rewrites the file.
     *
     * @param trialNum is the number of the trial to remove.
     * @param f        is the file where the trial is located.
     */

    synchronized public static void removeTrial(int trialNum, File f) {
        lock.lock();

        // Read before the output stream below truncates the file.
        ArrayList<IndividualProjectDetail> trials = getTrialArray(f);

        boolean finish = false;
        IndividualProjectDetail ipd;

        // Only the first trial with this number is removed. If none matches, the file is rewritten
        // with the same trials.
        for (int i = 0; i < trials.size() && !finish; i++) {
            ipd = trials.get(i);

            if (ipd.getmTrialNumber() == trialNum) {
                trials.remove(i);
                finish = true;
            }
        }

        FileOutputStream fos;

        JsonWriter jw = null;

        try {
            fos = new FileOutputStream(f);
        } catch (Exception e) {
            lock.unlock();
            return;
        }

        jw = new JsonWriter(new OutputStreamWriter(fos));


        try {
            jw.beginArray();
            writeObjectsFromCollection(jw, trials);
            jw.endArray();
        } catch (Exception e) {
            IxvetroLogger.writeLine(TAG, "Error removing trial " + e.getMessage());
        } finally {
            try {
                jw.close();
            } catch (IOException ioe) {
                IxvetroLogger.writeLine(TAG, "Error closing writer: " + ioe.getMessage());
            }
        }

        lock.unlock();
    }

    /**
     * Retrieve the array of trials in a given file
     *
     * @param f is the file from which the trials are retrieved
     * @return an array of {@link IndividualProjectDetail} with all the trials on the file
     */

    synchronized public static ArrayList<IndividualProjectDetail> getTrialArray(File f) {
        FileInputStream fis;

        JsonReader jr = null;

        try {
            fis = new FileInputStream(f);
            jr = new JsonReader(new InputStreamReader(fis));
            // Lenient, as the writer is, so a non-finite measurement reads back.
            jr.setLenient(true);
        } catch (Exception e) {
            IxvetroLogger.writeLine("Error", "Error opening file: " + f.getAbsolutePath());
        }

        // When the file could not be opened, jr stays null. readTrialArray then fails on its first
        // call, logs it and returns an empty list, so a missing file reads as having no trials.
        try {
            return readTrialArray(jr);
        } finally {
            if (jr != null)
                try {
                    jr.close();
                } catch (Exception e) {
                    IxvetroLogger.writeLine("Error", "Error opening file");
                }
        }
    }

    synchronized public static void rewriteTrial(IndividualProjectDetail idp, String path) {
        rewriteTrial(idp, new File(path));
    }

    synchronized public static void rewriteTrial(IndividualProjectDetail idp, File f) {
        lock.lock();

        // Read before the output stream further down truncates the file.
        ArrayList<IndividualProjectDetail> trials = getTrialArray(f);

        boolean finish = false;
        IndividualProjectDetail ipd;

        FileOutputStream fos;

        JsonWriter jw = null;

        if (idp == null || f == null) {
            IxvetroLogger.writeLine(TAG, "Error ipd/f null on rewrite trial");
            lock.unlock();
            return;
        }

        // Only the first trial with a matching number is replaced. If none matches, the file is
        // rewritten with the trials as read and idp is not added.
        for (int i = 0; i < trials.size() && !finish; i++) {
            ipd = trials.get(i);

            if (ipd != null && ipd.getmTrialNumber() == idp.getmTrialNumber()) {
                trials.set(i, idp);
                finish = true;
            }
        }

        try {
            fos = new FileOutputStream(f);

            jw = new JsonWriter(new OutputStreamWriter(fos));

            jw.beginArray();
            writeObjectsFromCollection(jw, trials);
            jw.endArray();
        } catch (Exception e) {
            IxvetroLogger.writeLine(TAG, "Error rewriting trial " + e.getMessage());
        } finally {
            if (jw != null) {
                try {
                    jw.close();
                } catch (IOException ioe) {
                    IxvetroLogger.writeLine(TAG, "Error closing writer: " + ioe.getMessage());
                }
            }
        }

        lock.unlock();
    }

    /*************************** Private functions ***************************/

    /**
     * Reads an array of trials from a JsonReader
     *
     * @param jr is the JsonReader that will read the trials
     * @return a list of {@link IndividualProjectDetail} with the trials that could be read.
     */

    private static ArrayList<IndividualProjectDetail> readTrialArray(JsonReader jr) {
        ArrayList<IndividualProjectDetail> trials = new ArrayList<>();

        try {
            // Any error stops reading, and the trials parsed up to that point are still returned.
            // A null reader gives an empty list.
            jr.beginArray();

            IndividualProjectDetail ipd;

            while (jr.hasNext()) {
                ipd = readTrial(jr);
                // readTrial returns null when an object cannot be read, and such entries are left
                // out of the list.
                if (ipd != null)
                    trials.add(ipd);
            }

            jr.endArray();

        } catch (Exception e) {
            IxvetroLogger.writeLine(TAG, "Error reading trial " + e.getMessage());
        }

        return trials;
    }

    /**
     * Write to the JsonWriter jw the {@link IndividualProjectDetail} trial in a JSONObject format
     * this function should be used between jw.beginArray and jw.endArray in order to be correctly
     * saved.
     *
     * @param jw    is the JsonWriter where the Trial will be saved, it should be an array format file
     * @param trial is the {@link IndividualProjectDetail} trial that contains all the info that will
     *              be saved in the Json file.
     */

    private static void writeTrialObject(@NonNull JsonWriter jw, @NonNull IndividualProjectDetail trial) {
        // Errors are logged here and not rethrown, so a caller writing several trials goes on with
        // the next one. Lenient, so a non-finite measurement (NaN, Infinity) is written and does
        // not leave the object half-written.
        try {
            jw.setLenient(true);
            jw.beginObject();
            jw.name(TRIAL_NUM).value(trial.getmTrialNumber());
            jw.name(TRIAL_DATE).value(trial.getmTrialDate());
            jw.name(PATH).value(trial.getmImagePath());
            jw.name(THUMBNAIL_PATH).value(trial.getmImageThumbnail());
            jw.name(SURFACE_TENSION).value(trial.getmSurfaceTension());
            jw.name(PITCH).value(trial.getmDevicePitch());
            jw.name(ROLL).value(trial.getmDeviceRoll());
            jw.name(ANGLE_R).value(trial.getAngleR());
            jw.name(ANGLE_L).value(trial.getAngleL());
            jw.name(VOLUME).value(trial.getVolume());
            jw.name(AREA).value(trial.getArea());
            jw.name(SERIES).value(trial.getSerie());
            jw.name(ENERGY).value(trial.getEnergy());
            jw.name(CALCULATING).value(trial.isCalculating());
            jw.name(SURFACE_ANGLE).value(trial.getSurfaceAngle());

            // Each contact point is stored as one string of the form "x#y", so X=120 and Y=45 give
            // "120#45". readTrial splits on SPLIT_CHAR and expects exactly this layout.
            String left_point = String.format(Locale.getDefault(), "%d%s%d",
                    trial.getLeftContactPointX(),
                    SPLIT_CHAR,
                    trial.getLeftContactPointY()
            );

            String right_point = String.format(Locale.getDefault(), "%d%s%d",
                    trial.getRightContactPointX(),
                    SPLIT_CHAR,
                    trial.getRightContactPointY()
            );

            jw.name(LEFT_CONTACT_POINT).value(left_point);
            jw.name(RIGHT_CONTACT_POINT).value(right_point);

            // End object
            jw.endObject();
        } catch (Exception e) {
            IxvetroLogger.writeLine(TAG, "Error writing file: " + e.getMessage());
        }
    }

    /**
     * Writes the trials in iteration order, one JSON object each, between the caller's beginArray
     * and endArray.
     */
    private static void writeObjectsFromCollection(JsonWriter jw, Collection<IndividualProjectDetail> trialCollection) {
        try {
            for (IndividualProjectDetail individualProjectDetail : trialCollection) {
                writeTrialObject(jw, individualProjectDetail);
            }
        } catch (Exception e) {
            IxvetroLogger.writeLine(TAG, "Error writing trial " + e.getMessage());
        }
    }

    /**
     * Read a Trial from a JsonReader using the types and key names defined at the beginning of the
     * class
     *
     * @param jr is the JsonReader from which the trial will be read
     * @return and IndividualProjectDetail with the info of the trial on the Json reader
     */

    private static IndividualProjectDetail readTrial(JsonReader jr) {
        // Fields missing from the JSON object keep these constructor values.
        IndividualProjectDetail ipd = new IndividualProjectDetail(-1, null, null, -1, 0, 0);
        try {
            jr.beginObject();
            while (jr.hasNext()) {
                String name = jr.nextName();
                // A failure on one key is logged and the loop goes on with the next name, so one
                // bad value does not drop the whole trial.
                try {
                    switch (name) {
                        case TRIAL_NUM:
                            ipd.setmTrialNumber(jr.nextInt());
                            break;
                        case TRIAL_DATE:
                            ipd.setmTrialDate(jr.nextString());
                            break;
                        case THUMBNAIL_PATH:
                            ipd.setmImageThumbnail(jr.nextString());
                            break;
                        case PATH:
                            ipd.setmImagePath(jr.nextString());
                            break;
                        case SURFACE_TENSION:
                            ipd.setmSurfaceTension(jr.nextDouble());
                            break;
                        case PITCH:
                            ipd.setmDevicePitch(jr.nextDouble());
                            break;
                        case ROLL:
                            // Roll is passed to the model as a float, so the double read from JSON
                            // is narrowed.
                            ipd.setmDeviceRoll((float) jr.nextDouble());
                            break;
                        case ANGLE_R:
                            ipd.setAngleR(jr.nextDouble());
                            break;
                        case ANGLE_L:
                            ipd.setAngleL(jr.nextDouble());
                            break;
                        case VOLUME:
                            ipd.setVolume(jr.nextDouble());
                            break;
                        case AREA:
                            ipd.setArea(jr.nextDouble());
                            break;
                        case SERIES:
                            ipd.setSerie(jr.nextInt());
                            break;
                        case ENERGY:
                            ipd.setEnergy(jr.nextDouble());
                            break;
                        case CALCULATING:
                            ipd.setCalculating(jr.nextBoolean());
                            break;
                        case SURFACE_ANGLE:
                            ipd.setSurfaceAngle(jr.nextDouble());
                            break;
                        case LEFT_CONTACT_POINT:
                            String left_point = jr.nextString();
                            // "120#45" splits into {"120", "45"}. A negative coordinate such as
                            // "-3#7" still splits correctly, because the minus sign is not the
                            // separator.
                            String[] left_point_values = left_point.split(SPLIT_CHAR);
                            ipd.setLeftContactPointX(
                                    Integer.valueOf(left_point_values[0])
                            );

                            ipd.setLeftContactPointY(
                                    Integer.valueOf(left_point_values[1])
                            );
                            break;
                        case RIGHT_CONTACT_POINT:
                            String right_point = jr.nextString();
                            String[] right_point_values = right_point.split(SPLIT_CHAR);
                            ipd.setRightContactPointX(
                                    Integer.valueOf(right_point_values[0])
                            );

                            ipd.setRightContactPointY(
                                    Integer.valueOf(right_point_values[1])
                            );
                            break;
                    }
                } catch (Exception e) {
                    IxvetroLogger.writeLine(TAG, "Error reading tags");
                    // A value that failed to read, such as a null string, is still next: skip it.
                    if (jr.peek() != JsonToken.NAME && jr.peek() != JsonToken.END_OBJECT) jr.skipValue();
                }
            }
            jr.endObject();
        } catch (Exception e) {
            IxvetroLogger.writeLine(TAG, "Error reading trial file: " + e.getMessage());
            return null;
        }

        return ipd;
    }

    public static synchronized String convertSelectedToCSV(Project p, List<IndividualProjectDetail> selected, Context context) {

        final DateFormat dfReport = new SimpleDateFormat("yyMMdd-HHmmss", Locale.getDefault());

        Date d = new Date();

        final String path = p.getProjectPath();
        File f = new File(path);

        // Selects the earlier CSV exports in the project folder, measures-<date>.csv.
        File[] files = f.listFiles((file, s) -> s.startsWith(CSVFILE + "-") && s.endsWith(EXT));

        // Deletes every match except the last one returned by listFiles, so at most one earlier
        // export remains next to the new one.
        for (int i = 0; i < (files.length - 1); i++) {
            if (!files[i].delete())
                IxvetroLogger.writeLine(TAG, "Error deleting file: " + files[i].getName());
        }

        // The new file is named measures-<yyMMdd-HHmmss>.csv and is placed inside the project
        // folder.
        String csvPath = p.getProjectPath() + "/" + CSVFILE + "-" + dfReport.format(d) + EXT;
        File csvFile = new File(csvPath);

        // UTF-16LE is written without a byte order mark, and every string below is encoded with
        // this same charset.
        Charset charset = Charset.forName("UTF-16LE");

        try {
            csvFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(csvFile);

            // The first line declares ';' as the field separator for spreadsheet programs that
            // read a sep= line.
            fos.write("sep=;\n".getBytes(charset));


            String project_info = String.format(Locale.getDefault(), "%s; %s; %s \n\n",
                    context.getString(R.string.ProjectTitle),
                    p.getProjectName(),
                    p.getCreatedDate()
            );
            fos.write(project_info.getBytes(charset));

            String polynomialFitting = " ";
            // Check on which build we're compiling
            if (BuildConfig.DROP == Config.SESSILE) {
                // Only this build variant reports polynomial fitting, as True when getPolynomial()
                // is above zero. The other variant leaves a blank field.
                polynomialFitting = context.getString(p.getPolynomial() > 0 ? R.string.True : R.string.False);
            }

            String header = String.format(Locale.getDefault(), "%s\n",
                    context.getString(R.string.DataHeaders)
            );
            fos.write(header.getBytes(charset));

            // %f follows the default locale, so the decimal mark may be a comma. The ';' separator
            // keeps such a value inside one field.
            String values = String.format(Locale.getDefault(), "%f; %f; %f; %s\n\n",
                    p.getDifferential(), p.getGravity(), p.getImageCalibrator(),
                    polynomialFitting
            );
            fos.write(values.getBytes(charset));

            //Write the title columns for the CSV
            String colHeaders = String.format(Locale.getDefault(), "%s\n",
                    context.getString(R.string.DataTrialHeaders)
            );
            fos.write(colHeaders.getBytes(charset));

            // The row layout depends on the build. DROP == 1 writes number, date, mean angle, left
            // angle, right angle, volume and area. Otherwise the row holds number, date, surface
            // tension, volume and area. The mean angle is (AngleL + AngleR) / 2, so angles of 80
            // and 90 give 85 printed with six decimals.
            for (IndividualProjectDetail p_info : selected) {

                // Check on which build we're compiling
                if (BuildConfig.DROP == Config.SESSILE) {
                    // Create text to export
                    String csv = String.format(Locale.getDefault(), "%d; %s; %f; %f; %f; %f; %f\n",
                            p_info.getmTrialNumber(),
                            p_info.getmTrialDate(),
                            (p_info.getAngleL() + p_info.getAngleR()) / 2,
                            p_info.getAngleL(),
                            p_info.getAngleR(),
                            p_info.getVolume(),
                            p_info.getArea()
                    );

                    fos.write(csv.getBytes(charset));
                } else {
                    String csv = String.format(Locale.getDefault(), "%d; %s; %f; %f; %f\n",
                            p_info.getmTrialNumber(),
                            p_info.getmTrialDate(),
                            p_info.getmSurfaceTension(),
                            p_info.getVolume(),
                            p_info.getArea()
                    );
                    fos.write(csv.getBytes(charset));
                }
            }

            fos.flush();
            fos.close();
        } catch (Exception e) {
            IxvetroLogger.writeLine(TAG, "Error converting to CSV " + e.getMessage());
        }
        // The path is returned even when writing failed, so the file may be missing or incomplete.
        return csvFile.getAbsolutePath();
    }

    /**
     * Creates a CSV File of all of the Project and Trial information passed through as paramaters
     *
     * @param p       - the project that wants to be exported
     * @param context - The current context of where this function is called
     * @return the absolute path of the created CSV file
     */
    public static synchronized String convertToCSV(Project p, Context context) {

        // Same layout as convertSelectedToCSV, but the rows come from every trial in the project's
        // trial file.
        final DateFormat dfReport = new SimpleDateFormat("yyMMdd-HHmmss", Locale.getDefault());

        Date d = new Date();

        final String path = p.getProjectPath();
        File f = new File(path);

        File[] files = f.listFiles((file, s) -> s.startsWith(CSVFILE + "-") && s.endsWith(EXT));

        for (int i = 0; i < (files.length - 1); i++) {
            if (!files[i].delete())
                IxvetroLogger.writeLine(TAG, "Error deleting file: " + files[i].getName());
        }

        String csvPath = p.getProjectPath() + "/" + CSVFILE + "-" + dfReport.format(d) + EXT;
        File csvFile = new File(csvPath);

        // Trials come from the project's trial file in stored order, which is newest first as
        // written by addTrial. A missing file gives no rows.
        Collection<IndividualProjectDetail> trials = getTrialArray(new File(p.getTrialFilePath()));

        Charset charset = Charset.forName("UTF-16LE");

        try {
            FileOutputStream fos = new FileOutputStream(csvFile);

            fos.write("sep=;\n".getBytes(charset));


            String project_info = String.format(Locale.getDefault(), "%s; %s; %s \n\n",
                    context.getString(R.string.ProjectTitle),
                    p.getProjectName(),
                    p.getCreatedDate()
            );
            fos.write(project_info.getBytes(charset));

            String polynomialFitting = " ";
            // Check on which build we're compiling
            if (BuildConfig.DROP == Config.SESSILE) {
                polynomialFitting = context.getString(p.getPolynomial() > 0 ? R.string.True : R.string.False);
            }

            String header = String.format(Locale.getDefault(), "%s\n",
                    context.getString(R.string.DataHeaders)
            );
            fos.write(header.getBytes(charset));

            String values = String.format(Locale.getDefault(), "%f; %f; %f; %s\n\n",
                    p.getDifferential(), p.getGravity(), p.getImageCalibrator(),
                    polynomialFitting
            );
            fos.write(values.getBytes(charset));

            //Write the title columns for the CSV
            String colHeaders = String.format(Locale.getDefault(), "%s\n",
                    context.getString(R.string.DataTrialHeaders)
            );
            fos.write(colHeaders.getBytes(charset));

            for (IndividualProjectDetail p_info : trials) {

                // Check on which build we're compiling
                if (BuildConfig.DROP == Config.SESSILE) {
                    // Create text to export
                    String csv = String.format(Locale.getDefault(), "%d; %s; %f; %f; %f; %f; %f\n",
                            p_info.getmTrialNumber(),
                            p_info.getmTrialDate(),
                            (p_info.getAngleL() + p_info.getAngleR()) / 2,
                            p_info.getAngleL(),
                            p_info.getAngleR(),
                            p_info.getVolume(),
                            p_info.getArea()
                    );

                    fos.write(csv.getBytes(charset));
                } else {
                    String csv = String.format(Locale.getDefault(), "%d; %s; %f; %f; %f\n",
                            p_info.getmTrialNumber(),
                            p_info.getmTrialDate(),
                            p_info.getmSurfaceTension(),
                            p_info.getVolume(),
                            p_info.getArea()
                    );
                    fos.write(csv.getBytes(charset));
                }
            }

            fos.close();
        } catch (Exception e) {
            IxvetroLogger.writeLine(TAG, "Error converting to CSV " + e.getMessage());
        }
        return csvFile.getAbsolutePath();
    }

    /**
     * Builds the same report as convertSelectedToCSV as text for the selected trials only. Fields
     * are separated by a tab and a space instead of ';'.
     */
    public static synchronized String convertSelectedToString(Project p, List<IndividualProjectDetail> selected, Context context) {

        StringBuilder result = new StringBuilder();

        final String project_info = String.format(Locale.getDefault(), "%s\t %s\t %s \n\n",
                context.getString(R.string.ProjectTitle),
                p.getProjectName(),
                p.getCreatedDate()
        );
        result.append(project_info);

        String polynomialFitting = " ";
        // Check on which build we're compiling
        if (BuildConfig.DROP == Config.SESSILE) {
            polynomialFitting = context.getString(p.getPolynomial() > 0 ? R.string.True : R.string.False);
        }

        final String header = String.format(Locale.getDefault(), "%s\n",
                context.getString(R.string.DataHeaders)
        );
        result.append(header);

        final String values = String.format(Locale.getDefault(), "%f\t %f\t %f\t %s\n\n",
                p.getDifferential(), p.getGravity(), p.getImageCalibrator(),
                polynomialFitting
        );
        result.append(values);


        //Write the title columns
        final String colHeaders = String.format(Locale.getDefault(), "%s\n",
                context.getString(R.string.DataTrialHeaders)
        );
        result.append(colHeaders);

        for (IndividualProjectDetail p_info : selected) {

            // Check on which build we're compiling
            if (BuildConfig.DROP == Config.SESSILE) {
                // Create text to export
                String csv = String.format(Locale.getDefault(), "%d\t %s\t %f\t %f\t %f\t %f\t %f\n",
                        p_info.getmTrialNumber(),
                        p_info.getmTrialDate(),
                        (p_info.getAngleL() + p_info.getAngleR()) / 2,
                        p_info.getAngleL(),
                        p_info.getAngleR(),
                        p_info.getVolume(),
                        p_info.getArea()
                );

                result.append(csv);
            } else {
                String csv = String.format(Locale.getDefault(), "%d\t %s\t %f\t %f\t %f\n",
                        p_info.getmTrialNumber(),
                        p_info.getmTrialDate(),
                        p_info.getmSurfaceTension(),
                        p_info.getVolume(),
                        p_info.getArea()
                );
                result.append(csv);
            }
        }

        return result.toString();
    }

    /**
     * Creates a String format of all of the Project and Trial information passed through as paramaters
     *
     * @param p       - the project that wants to be exported
     * @param context - The current context of where this function is called
     * @return the text with the project and trial information
     */
    public static synchronized String convertToString(Project p, Context context) {

        // Same report as convertSelectedToString, but for every trial stored in the project's
        // trial file. A missing file gives only the project lines and headers.
        Collection<IndividualProjectDetail> trials = getTrialArray(new File(p.getTrialFilePath()));

        StringBuilder result = new StringBuilder();

        final String project_info = String.format(Locale.getDefault(), "%s\t %s\t %s \n\n",
                context.getString(R.string.ProjectTitle),
                p.getProjectName(),
                p.getCreatedDate()
        );
        result.append(project_info);

        String polynomialFitting = " ";
        // Check on which build we're compiling
        if (BuildConfig.DROP == Config.SESSILE) {
            polynomialFitting = context.getString(p.getPolynomial() > 0 ? R.string.True : R.string.False);
        }

        final String header = String.format(Locale.getDefault(), "%s\n",
                context.getString(R.string.DataHeaders)
        );
        result.append(header);

        final String values = String.format(Locale.getDefault(), "%f\t %f\t %f\t %s\n\n",
                p.getDifferential(), p.getGravity(), p.getImageCalibrator(),
                polynomialFitting
        );
        result.append(values);


        //Write the title columns
        final String colHeaders = String.format(Locale.getDefault(), "%s\n",
                context.getString(R.string.DataTrialHeaders)
        );
        result.append(colHeaders);

        for (IndividualProjectDetail p_info : trials) {

            // Check on which build we're compiling
            if (BuildConfig.DROP == Config.SESSILE) {
                // Create text to export
                String csv = String.format(Locale.getDefault(), "%d\t %s\t %f\t %f\t %f\t %f\t %f\n",
                        p_info.getmTrialNumber(),
                        p_info.getmTrialDate(),
                        (p_info.getAngleL() + p_info.getAngleR()) / 2,
                        p_info.getAngleL(),
                        p_info.getAngleR(),
                        p_info.getVolume(),
                        p_info.getArea()
                );

                result.append(csv);
            } else {
                String csv = String.format(Locale.getDefault(), "%d\t %s\t %f\t %f\t %f\n",
                        p_info.getmTrialNumber(),
                        p_info.getmTrialDate(),
                        p_info.getmSurfaceTension(),
                        p_info.getVolume(),
                        p_info.getArea()
                );
                result.append(csv);
            }
        }

        return result.toString();
    }
}
