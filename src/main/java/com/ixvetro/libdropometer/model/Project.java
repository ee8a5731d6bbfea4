/*
 * Holds the settings of one measurement project: its name and folder, dates, calibration values,
 * line and region positions, device details, and further values stored only in some build
 * variants. The project is saved as JSON in the file "<name>.config" inside its folder by
 * writeJSON and loaded by readFromJSON, so the path and name must be set before either call. Which
 * keys are written and read depends on BuildConfig.DROP: ENERGY builds add the st, l and
 * contact-angle values, PENDANT builds leave out polynomial, and TILTED builds store the tilted
 * angle instead of the calibrator, conversion and pixel-size values. Per-trial angles are kept
 * only in memory, and projects sort newest first by creation date.
 */
package com.ixvetro.libdropometer.model;

import androidx.annotation.NonNull;

import com.ixvetro.libdropometer.BuildConfig;
import com.ixvetro.libdropometer.util.Config;
import com.ixvetro.libdropometer.service.IxvetroLogger;
import com.ixvetro.libdropometer.util.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Project implements Serializable, Comparable<Project> {

    /**
     * Log tag passed to IxvetroLogger when a configuration string fails to parse.
     */
    public static final String TAG = "ProjectClass";
    /* JSON keys */
    public static final String PROJECT_NAME = "name";
    public static final String PROJECT_PATH = "path";
    public static final String DATE = "date";
    public static final String IMAGE_CALIBRATOR = "image_calibrator";
    public static final String DIFFERENTIAL = "differential";
    public static final String GRAVITY = "gravity";
    public static final String TRIAL_NUM = "trial_num";
    public static final String LINE = "line";
    public static final String LINE_L = "lineL";
    public static final String LINE_R = "lineR";
    public static final String SMART_CONTACT_POINT = "smartContactPoint";
    public static final String INITIAL_L = "initialL";
    public static final String INITIAL_R = "initialR";
    public static final String TOP = "top";
    public static final String LEFT = "left";
    public static final String RIGHT = "right";
    public static final String BOTTOM = "bottom";
    public static final String IS_AUTOMATIC = "automatic";
    /**
     * Unlike the other keys this one is private; it is only used inside this class, by TILTED
     * builds.
     */
    private static final String TILTED_ANGLE = "tilted_angle";
    /**
     * The only key that readFromJSON treats as optional, so configuration files without it still
     * load.
     */
    public static final String DATE_MODIFIED = "modifieddate";
    public static final String ST3RD = "st3rd";
    public static final String ST2ND = "st2nd";
    public static final String ST1ST = "st1st";
    public static final String POLYNOMIAL = "polynomial";
    public static final String PIXEL_SIZE = "pixelSize";
    public static final String CONVERSION_HEIGHT = "conversionH";
    public static final String CONVERSION_WIDTH = "conversionW";
    public static final String TRIAL_FILE = "trialFile";
    public static final String DEVICE_NAME = "device_name";
    public static final String DEVICE_ADDRESS = "device_address";
    public static final String SYRINGE_VOLUME = "syringe_volume";
    public static final String AUTO_ST1 = "autoST1";
    public static final String AUTO_ST2 = "autoST2";
    public static final String AUTO_ST3 = "autoST3";
    public static final String L2M = "l2m";
    public static final String L2P = "l2p";
    public static final String L3M = "l3m";
    public static final String L3P = "l3p";
    public static final String CA_1ST = "ca1st";
    public static final String CA_2ND = "ca2nd";
    public static final String CA_3RD = "ca3rd";
    public static final String ALGORITHM = "alg";
    public static final String ENERGY = "energy";
    public static final String FOCUS = "focus";
    public static final String EXPOSURE = "exposure";
    /* Project config file extension */
    public static final String CONFIG = ".config";
    /**
     * Angles indexed by trial number; 200 is only the initial capacity and the list grows as
     * needed. writeJSON does not save it, so its contents are not restored by readFromJSON.
     */
    private final ArrayList<Double> anglesArray=new ArrayList<>(200);
    private String mProjectName; // Name of the project
    private String mProjectPath; // Path to the folder that contains images,
    private String mCreatedDate; // Date when the project is created
    // Archived projects are stored with Gson, which keys this field by its name.
    private String mModifiedDAte;
    private int mNumberOfPictures; // Amount of pictures to take
    private double mDifferential; // Differential value
    private double mImageCalibrator; // Calibrator value
    private double mGravity; // Gravity value
    /**
     * Every constructor sets line, lineL and lineR to -1 unless it is given explicit line values.
     */
    private int line; // Current validation Line
    private int lineR; // Right line
    private int lineL; // Left line
    private boolean isSmartContactPoint;
    private int initialL;
    private int initialR;
    /**
     * top, left, bottom and right all start at -1, and needsCalibration reports true until at
     * least one of them changes.
     */
    private int top;
    private int left;
    private int bottom;
    private int right;
    private String trialFilePath;
    private boolean isAutomatic;
    private String deviceName;
    private String deviceAddress;
    private String syringeVolume;
    /**
     * Defaults to 5 and is negated to -5 in PENDANT builds; those builds neither write nor read
     * this key, so the constructor value stays in place after loading.
     */
    private int polynomial;
    /**
     * Starts at -1 in every constructor and is persisted only in builds other than TILTED.
     */
    private double pixelSize;
    private double conversionHeight;
    private double conversionWidth;
    /**
     * Persisted only in TILTED builds, under the private TILTED_ANGLE key.
     */
    private float tiltedAngle;

    // Constructor
    public Project() {
        // Default project: empty strings, -1 for unset positions, focus and exposure, zeros for
        // the numeric values. st1st and st3rd are zeroed here and then overwritten below, so they
        // end up as 72.8 and 50.
        mProjectName = "";
        mProjectPath = "";
        mCreatedDate = "";
        mModifiedDAte = "";
        mDifferential = 0;
        mImageCalibrator = 0;
        mGravity = 0;
        line = -1;
        lineR = -1;
        lineL = -1;
        isSmartContactPoint = true;
        top = -1;
        left = -1;
        bottom = -1;
        right = -1;
        pixelSize = -1;
        polynomial = 5;
        trialFilePath = "";
        st1st = 0.00;
        st2nd = 0.00;
        st3rd = 0.00;
        autoST1 = false;
        autoST2 = false;
        autoST3 = false;
        contactAngle1st = 0.0;
        contactAngle2nd = 0.0;
        contactAngle3rd = 0.0;
        alg = 0;
        energy = 0.00;
        l2p = 0.0;
        l2m = 0.0;
        l3p = 0.0;
        l3m = 0.0;
        focus = -1;
        exposure = -1;
        tiltedAngle = 0.0f;
        deviceName = "";
        deviceAddress = "";
        isAutomatic = false;
        syringeVolume = "1250";


        // The sign flip runs after polynomial is set to 5, so a PENDANT build ends with -5.
        if (BuildConfig.DROP == Config.PENDANT) {polynomial = -5;}

        // These assignments run last, so they replace the 0.00 values given to st1st and st3rd
        // above.
        st1st = Double.valueOf("72.8");
        st3rd = Double.valueOf("50");
    }

    // Constructor
    public Project(String name, String path, String date,
                   double differential, double calibrator, double gravity, String deviceName, String deviceAddress, boolean isAutomatic, String syringeVolume, String modifiedDate) {
        // Copies the given name, path, dates, numeric values and device details, and applies the
        // same defaults as the no-argument constructor to every other field.
        this.mProjectName = name;
        this.mProjectPath = path;
        this.mCreatedDate = date;
        mModifiedDAte = modifiedDate;
        this.mDifferential = differential;
        this.mImageCalibrator = calibrator;
        this.mGravity = gravity;
        this.line = -1;
        this.lineR = -1;
        this.lineL = -1;
        this.top = -1;
        this.left = -1;
        this.bottom = -1;
        this.right = -1;
        this.polynomial = 5;
        this.st1st = 0.00;
        this.st2nd = 0.00;
        this.st3rd = 0.00;
        this.autoST1 = false;
        this.autoST2 = false;
        this.autoST3 = false;
        this.trialFilePath = "";
        this.contactAngle1st = 0.0;
        this.contactAngle2nd = 0.0;
        this.contactAngle3rd = 0.0;
        this.pixelSize = -1;
        this.alg = 0;
        this.energy = 0.00;
        this.l2p = 0.0;
        this.l2m = 0.0;
        this.l3p = 0.0;
        this.l3m = 0.0;
        this.focus = -1;
        this.exposure = -1;
        this.tiltedAngle = 0.0f;
        this.isSmartContactPoint = true;
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
        this.isAutomatic = isAutomatic;
        this.syringeVolume = syringeVolume;


        // Same PENDANT adjustment as the default constructor, applied after polynomial is set to
        // 5.
        if (BuildConfig.DROP == Config.PENDANT){ polynomial = -5;}

        st1st = Double.valueOf("72.8");
        st3rd = Double.valueOf("50");

    }
    /**
     * Delegates to the full constructor with fixed differential 0.9982, calibrator 5.0, gravity
     * 9.8 and syringe volume "1250". That constructor already leaves st1st at 72.8 and st3rd at
     * 50.
     */
    public Project(String projectName, String projectPath, String createdDate, String deviceName, String deviceAddress, boolean isAutomatic, String modifiedDate){
        this(projectName, projectPath, createdDate, Double.valueOf("0.9982"), Double.valueOf("5.0"), Double.valueOf("9.8"), deviceName, deviceAddress, isAutomatic, "1250", modifiedDate);

       st1st = Double.valueOf("72.8");
       st3rd = Double.valueOf("50");

    }
    /**
     * Starts from the default state through this(), then overrides it. The single line value is
     * copied into line, lineL and lineR. Because polynomial is assigned from the argument
     * afterwards, the PENDANT -5 default does not survive here.
     */
    public Project(double mDifferential,
                   double mGravity, int line,
                   int initialL, int initialR,
                   boolean isSmartContactPoint, double pixelSize, int polynomial) {
        this();
        this.mDifferential = mDifferential;
        this.mGravity = mGravity;
        this.line = line;

        this.lineL = line;
        this.lineR = line;

        this.initialR = initialR;
        this.initialL = initialL;

        this.isSmartContactPoint = isSmartContactPoint;
        this.pixelSize = pixelSize;
        this.polynomial = polynomial;
        this.isAutomatic = isSmartContactPoint;
        this.st1st = Double.valueOf("72.8");
        this.st3rd = Double.valueOf("50");

    }

    /**
     * Takes initialR before initialL, the reverse of the other line constructor, so callers must
     * keep that argument order. line mirrors lineL, and polynomial is set to 5 after this(),
     * replacing the PENDANT default of -5.
     */
    public Project(double mDifferential, double mGravity,
                   int lineL, int lineR, int initialR, int initialL,
                   boolean isSmartContactPoint, double pixelSize) {
        this();
        this.mDifferential = mDifferential;
        this.mGravity = mGravity;
        this.line = lineL;
        this.lineL = lineL;
        this.lineR = lineR;
        this.initialR=initialR;
        this.initialL=initialL;
        this.isSmartContactPoint = isSmartContactPoint;
        this.pixelSize = pixelSize;
        this.polynomial = 5;
        this.isAutomatic = isSmartContactPoint;
        this.st1st = Double.valueOf("72.8");
        this.st3rd = Double.valueOf("50");

    }

    /**
     * Read project data from a JSON file
     */

    public void readFromJSON() {
        // Builds the path as "<path>/<name>.config"; for example, path "/data/p" and name "Drop1"
        // give "/data/p/Drop1.config". Any exception, such as a missing file, is caught and
        // ignored, and the fields keep their previous values.
        try {
            BufferedReader br = new BufferedReader(new FileReader(
                    String.format("%s/%s%s", mProjectPath, mProjectName,
                            CONFIG)));
            StringBuilder sb = new StringBuilder();
            String line = br.readLine();

            // Joins all lines with "\n" and then parses the whole text through the string
            // overload.
            while (line != null) {
                sb.append(line);
                sb.append("\n");
                line = br.readLine();
            }
            br.close();
            readFromJSON(sb.toString());

        } catch (Exception e) {
            // Ignore IO Error
        }
    }

    /**
     * Read Project from JSON string.
     *
     * @param projectConfig JSON text of the project configuration
     */
    public void readFromJSON(String projectConfig) {
        // Each getX call throws JSONException when its key is missing or has the wrong type.
        // Fields are therefore assigned in order up to the first failing key: earlier fields take
        // the new values, later ones keep their old values, and the message is logged. The path
        // and name stored in the file overwrite the current ones.
        JSONObject json;
        try {
            json = new JSONObject(projectConfig);
            this.mDifferential = json.getDouble(DIFFERENTIAL);
            this.mGravity = json.getDouble(GRAVITY);
            this.mProjectPath = json.getString(PROJECT_PATH);
            // TRIAL_NUM becomes the picture count that getAngleByTrialNumber uses as its upper
            // bound.
            this.mNumberOfPictures = json.getInt(TRIAL_NUM);
            this.mProjectName = json.getString(PROJECT_NAME);
            this.mCreatedDate = json.getString(DATE);
            // The empty catch makes this key optional; when it is absent, the previous modified
            // date is kept.
            try {
                this.mModifiedDAte = json.getString(DATE_MODIFIED);
            } catch (JSONException e) {

            }
            this.line = json.getInt(LINE);
            this.lineL = json.getInt(LINE_L);
            this.lineR = json.getInt(LINE_R);
            this.initialL=json.getInt(INITIAL_L);
            this.initialR=json.getInt(INITIAL_R);
            this.bottom = json.getInt(BOTTOM);
            this.top = json.getInt(TOP);
            this.left = json.getInt(LEFT);
            this.right = json.getInt(RIGHT);
            this.trialFilePath = json.getString(TRIAL_FILE);
            this.focus = json.getInt(FOCUS);
            this.exposure = json.getInt(EXPOSURE);
            // Keys read only in ENERGY builds, matching the block that writeJSON writes only in
            // ENERGY builds. Loading a file written by another build type fails at ST1ST.
            if (BuildConfig.DROP == Config.ENERGY){
                this.st1st = json.getDouble(ST1ST);
                this.autoST1 = json.getBoolean(AUTO_ST1);

                this.st2nd = json.getDouble(ST2ND);
                this.autoST2 = json.getBoolean(AUTO_ST2);

                this.st3rd = json.getDouble(ST3RD);
                this.autoST3 = json.getBoolean(AUTO_ST3);

                this.l2m = json.getDouble(L2M);
                this.l2p = json.getDouble(L2P);
                this.l3m = json.getDouble(L3M);
                this.l3p = json.getDouble(L3P);

                this.contactAngle1st = json.getDouble(CA_1ST);
                this.contactAngle2nd = json.getDouble(CA_2ND);
                this.contactAngle3rd = json.getDouble(CA_3RD);
                this.alg = json.getInt(ALGORITHM);
                this.energy = json.getDouble(ENERGY);
            }

            // Skipped in PENDANT builds, so polynomial keeps its constructor value there.
            if (BuildConfig.DROP != Config.PENDANT) {
                this.polynomial = json.getInt(POLYNOMIAL);
            }

            // The two branches must match writeJSON's TILTED branch key for key. Otherwise a file
            // saved by the same build would stop loading at the first missing key.
            if (BuildConfig.DROP == Config.TILTED){
                this.tiltedAngle = (float) json.getDouble(TILTED_ANGLE);
            }else {
                this.mImageCalibrator = json.getDouble(IMAGE_CALIBRATOR);
                this.conversionHeight = json.getDouble(CONVERSION_HEIGHT);
                this.conversionWidth = json.getDouble(CONVERSION_WIDTH);
                this.pixelSize = json.getDouble(PIXEL_SIZE);
            }
            // These keys are required in every build, and they are read last.
            this.isSmartContactPoint = json.getBoolean(SMART_CONTACT_POINT);
            this.deviceName = json.getString(DEVICE_NAME);
            this.deviceAddress = json.getString(DEVICE_ADDRESS);
            this.isAutomatic = json.getBoolean(IS_AUTOMATIC);
            this.syringeVolume = json.getString(SYRINGE_VOLUME);
        } catch (JSONException e) {
            IxvetroLogger.writeLine(TAG, e.getMessage());
        }

    }

    /**
     * Write Project Data to Hard Drive
     */
    public synchronized void writeJSON() {
        // Writes the same key set that readFromJSON expects for the current build. It is
        // synchronized on the same monitor as incrementNumberOfPictures, so the picture count
        // cannot change while this method is writing.
        JSONObject configJSON = new JSONObject();

        try {

            configJSON.put(DIFFERENTIAL, mDifferential);
            configJSON.put(GRAVITY, mGravity);
            configJSON.put(PROJECT_PATH, mProjectPath);
            // The picture count is saved under TRIAL_NUM and is the value readFromJSON restores
            // into mNumberOfPictures.
            configJSON.put(TRIAL_NUM, mNumberOfPictures);
            configJSON.put(PROJECT_NAME, mProjectName);
            configJSON.put(DATE, mCreatedDate);
            configJSON.put(DATE_MODIFIED, mModifiedDAte);
            configJSON.put(LINE, line);
            configJSON.put(LINE_L, lineL);
            configJSON.put(LINE_R, lineR);
            configJSON.put(SMART_CONTACT_POINT, isSmartContactPoint);
            configJSON.put(INITIAL_L, initialL);
            configJSON.put(INITIAL_R, initialR);
            configJSON.put(TOP, top);
            configJSON.put(LEFT, left);
            configJSON.put(RIGHT, right);
            configJSON.put(BOTTOM, bottom);
            configJSON.put(TRIAL_FILE, trialFilePath);
            configJSON.put(FOCUS, focus);
            configJSON.put(EXPOSURE, exposure);
            configJSON.put(DEVICE_NAME, deviceName);
            configJSON.put(DEVICE_ADDRESS, deviceAddress);
            configJSON.put(IS_AUTOMATIC, isAutomatic);
            configJSON.put(SYRINGE_VOLUME, syringeVolume);
            // Mirrors the read side: PENDANT builds never write polynomial.
            if (BuildConfig.DROP != Config.PENDANT) {
                configJSON.put(POLYNOMIAL, polynomial);
            }
            if (BuildConfig.DROP == Config.ENERGY){
                configJSON.put(ST1ST, st1st);
                configJSON.put(AUTO_ST1, autoST1);

                configJSON.put(ST2ND, st2nd);
                configJSON.put(AUTO_ST2, autoST2);

                configJSON.put(ST3RD, st3rd);
                configJSON.put(AUTO_ST3, autoST3);

                configJSON.put(L2M, l2m);
                configJSON.put(L2P, l2p);
                configJSON.put(L3M, l3m);
                configJSON.put(L3P, l3p);

                configJSON.put(CA_1ST, contactAngle1st);
                configJSON.put(CA_2ND, contactAngle2nd);
                configJSON.put(CA_3RD, contactAngle3rd);
                configJSON.put(ALGORITHM, alg);
                configJSON.put(ENERGY, energy);

            }

            // TILTED builds write only the tilted angle; other builds write the calibrator, both
            // conversion factors and the pixel size.
            if (BuildConfig.DROP == Config.TILTED) {
                configJSON.put(TILTED_ANGLE, tiltedAngle);
            }else{
                configJSON.put(IMAGE_CALIBRATOR, mImageCalibrator);
                configJSON.put(CONVERSION_HEIGHT, conversionHeight);
                configJSON.put(CONVERSION_WIDTH, conversionWidth);
                configJSON.put(PIXEL_SIZE, pixelSize);
            }
            // Resolves to the same "<path>/<name>.config" location that readFromJSON opens.
            File configFile = new File(mProjectPath, mProjectName + CONFIG);
            // FileWriter with no append flag replaces any existing file contents. Closing the
            // BufferedWriter through try-with-resources also closes this writer.
            FileWriter fw = new FileWriter(configFile.getAbsoluteFile());
            try (BufferedWriter bw = new BufferedWriter(fw)) {
                bw.write(configJSON.toString());
            }

        } catch (Exception e) {
            // Ignore IO Error
        }
    }


    /**
     * Returns the mModifiedDAte field. readFromJSON keeps its previous value when a file lacks the
     * key.
     */
    public String getmModifiedDate() {
        return mModifiedDAte;
    }

    public void setmModifiedDate(String mModifiedDate) {
        this.mModifiedDAte = mModifiedDate;
    }

    public void setProjectPath(String path) {

        this.mProjectPath = path;
    }

    public void setProjectName(String name) {

        this.mProjectName = name;
    }

    public String getProjectName() {

        return mProjectName;
    }

    public void setCreatedDate(String date) {

        this.mCreatedDate = date;
    }

    public String getCreatedDate() {

        return mCreatedDate;
    }

    public int getNumberOfPictures() {

        return mNumberOfPictures;
    }

    public double getDifferential() {

        return mDifferential;
    }

    public void setDifferential(double differential) {

        this.mDifferential = differential;
    }

    public double getImageCalibrator() {

        return mImageCalibrator;
    }

    public void setImageCalibrator(double imageCalibrator) {

        this.mImageCalibrator = imageCalibrator;
    }

    public double getGravity() {

        return mGravity;
    }

    public void setGravity(double gravity) {

        this.mGravity = gravity;
    }

    public String getProjectPath() {

        return mProjectPath;
    }


    /**
     * Pre-increments and returns the new count; for example, a count of 3 becomes 4 and 4 is
     * returned. It shares the monitor of writeJSON, so an increment and a save do not interleave.
     */
    public synchronized int incrementNumberOfPictures() {

        this.mNumberOfPictures++;
        return this.mNumberOfPictures;
    }

    public int getLine() {

        return line;
    }

    public void setLine(int line) {

        this.line = line;
    }

    public int getInitialR() {

        return initialR;
    }

    public void setInitialR(int initialR) {

        this.initialR = initialR;
    }

    public int getInitialL() {

        return initialL;
    }

    public void setInitialL(int initialL) {

        this.initialL = initialL;
    }

    public double getConversionHeight() {

        return conversionHeight;
    }

    public void setConversionHeight(double conversionHeight) {

        this.conversionHeight = conversionHeight;
    }

    public double getConversionWidth() {

        return conversionWidth;
    }

    public void setConversionWidth(double conversionWidth) {

        this.conversionWidth = conversionWidth;
    }

    public int getPolynomial() {

        return polynomial;
    }

    public void setPolynomial(int polynomial) {

        this.polynomial = polynomial;
    }

    public int getBottom() {

        return bottom;
    }

    public void setBottom(int bottom) {

        this.bottom = bottom;
    }

    public int getLeft() {

        return left;
    }

    public void setLeft(int left) {

        this.left = left;
    }

    public int getRight() {

        return right;
    }

    public void setRight(int right) {

        this.right = right;
    }

    public int getTop() {

        return top;
    }

    public void setTop(int top) {

        this.top = top;
    }

    public String getTrialFilePath() {
        return trialFilePath;
    }

    public void setTrialFilePath(String trialFilePath) {
        this.trialFilePath = trialFilePath;
    }

    /**
     * Declared here rather than with the other fields. Every constructor assigns them, and ENERGY
     * builds persist the st, auto, l, contact-angle, alg and energy values.
     */
    private double st1st;
    private double st2nd;
    private double st3rd;
    private boolean autoST1;
    private boolean autoST2;
    private boolean autoST3;
    private double contactAngle1st;
    private double contactAngle2nd;
    private double contactAngle3rd;
    private int alg;
    private double energy;
    private double l2p;
    private double l2m;
    private double l3p;
    private double l3m;
    /**
     * focus and exposure start at -1 and are saved and loaded in every build.
     */
    private int focus;
    private int exposure;

    public int getLineL() {
        return lineL;
    }

    public void setLineL(int lineL) {
        this.lineL = lineL;
    }

    public int getLineR() {
        return lineR;
    }

    public void setLineR(int lineR) {
        this.lineR = lineR;
    }

    public double getSt1st() {
        return st1st;
    }

    public void setSt1st(double st1st) {
        this.st1st = st1st;
    }

    public boolean isAutoST1() {
        return autoST1;
    }

    public void setAutoST1(boolean autoST1) {
        this.autoST1 = autoST1;
    }

    public int getAlg() {
        return alg;
    }

    public void setAlg(int alg) {
        this.alg = alg;
    }

    public double getContactAngle1st() {
        return contactAngle1st;
    }

    public void setContactAngle1st(double contactAngle1st) {
        this.contactAngle1st = contactAngle1st;
    }

    public double getContactAngle2nd() {
        return contactAngle2nd;
    }

    public void setContactAngle2nd(double contactAngle2nd) {
        this.contactAngle2nd = contactAngle2nd;
    }

    public double getContactAngle3rd() {
        return contactAngle3rd;
    }

    public void setContactAngle3rd(double contactAngle3rd) {
        this.contactAngle3rd = contactAngle3rd;
    }

    public double getEnergy() {
        return energy;
    }

    public void setEnergy(double energy) {
        this.energy = energy;
    }

    public boolean isAutoST2() {
        return autoST2;
    }

    public void setAutoST2(boolean autoST2) {
        this.autoST2 = autoST2;
    }

    public boolean isAutoST3() {
        return autoST3;
    }

    public void setAutoST3(boolean autoST3) {
        this.autoST3 = autoST3;
    }

    public double getSt2nd() {
        return st2nd;
    }

    public void setSt2nd(double st2nd) {
        this.st2nd = st2nd;
    }

    public double getSt3rd() {
        return st3rd;
    }

    public void setSt3rd(double st3rd) {
        this.st3rd = st3rd;
    }

    public double getL2m() {
        return l2m;
    }

    public void setL2m(double l2m) {
        this.l2m = l2m;
    }

    public double getL2p() {
        return l2p;
    }

    public void setL2p(double l2p) {
        this.l2p = l2p;
    }

    public double getL3m() {
        return l3m;
    }

    public void setL3m(double l3m) {
        this.l3m = l3m;
    }

    public double getL3p() {
        return l3p;
    }

    public void setL3p(double l3p) {
        this.l3p = l3p;
    }

    public int getExposure() {
        return exposure;
    }

    public void setExposure(int exposure) {
        this.exposure = exposure;
    }

    public int getFocus() {
        return focus;
    }

    public void setFocus(int focus) {
        this.focus = focus;
    }

    public float getTiltedAngle() {
        return tiltedAngle;
    }

    public void setTiltedAngle(float tiltedAngle) {
        this.tiltedAngle = tiltedAngle;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public boolean isAutomatic() {
        return isAutomatic;
    }

    public void setAutomatic(boolean automatic) {
        isAutomatic = automatic;
    }

    public String getSyringeVolume() {
        return syringeVolume;
    }

    public void setSyringeVolume(String syringeVolume) {
        this.syringeVolume = syringeVolume;
    }

    public double getPixelSize() {
        return pixelSize;
    }

    public void setPixelSize(double pixelSize) {
        this.pixelSize = pixelSize;
    }

    public boolean isSmartContactPoint() {
        return isSmartContactPoint;
    }

    public void setSmartContactPoint(boolean smartContactPoint) {
        isSmartContactPoint = smartContactPoint;
    }

    // Newest projects first
    @Override
    public int compareTo(@NonNull Project another) {
        try {
            DateFormat format = Util.PROJECT_DATE_FORMAT;
            Date date1 = format.parse(this.getCreatedDate());
            Date date2 = format.parse(another.getCreatedDate());
            return date2.compareTo(date1);
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * True only while all four bounds still hold their -1 default; setting any one of them makes
     * it false.
     */
    public boolean needsCalibration(){ return left == -1 && top == -1 && right == -1 && bottom == -1;}

    /**
     * Pads the list with 0.0 so the index exists, then stores the angle. Example: with size 2 and
     * trialNumber 5, emptysize is 5-2+1=4, the size becomes 6, and index 5 is set. A negative
     * trialNumber skips the padding, and set throws IndexOutOfBoundsException.
     */
    public void addAngleForTrialNumber(int trialNumber, double angle){
        if (anglesArray.size()<=trialNumber){//add empty steps to fill empty angle values (0.0)
            int emptysize=trialNumber-anglesArray.size()+1;
            anglesArray.addAll(Collections.nCopies(emptysize,0.0));
        }
        anglesArray.set(trialNumber,angle);
    }

    /**
     * Returns -1 when trialNumber is outside 0..mNumberOfPictures inclusive, or when no slot
     * exists yet for it. Padded slots return 0.0. Example: with mNumberOfPictures 3, trial 4
     * returns -1 even if an angle was stored at index 4.
     */
    public double getAngleByTrialNumber(int trialNumber){
        if (trialNumber<=mNumberOfPictures && trialNumber>=0){
            if (anglesArray.size()<=trialNumber) return -1;
            return anglesArray.get(trialNumber);
        }else return -1;
    }
}
