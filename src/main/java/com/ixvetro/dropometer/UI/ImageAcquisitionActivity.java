package com.ixvetro.dropometer.UI;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.PermissionChecker;
import androidx.core.widget.ContentLoadingProgressBar;

import com.ixvetro.dropometer.BuildConfig;
import com.ixvetro.libdropometer.util.Config;
import com.ixvetro.dropometer.UI.customViews.CaptureButton;
import com.ixvetro.dropometer.UI.customViews.DropProgressDialog;
import com.ixvetro.dropometer.UI.customViews.NamedImageButton;
import com.ixvetro.dropometer.UI.customViews.OrientationView;
import com.ixvetro.dropometer.UI.customViews.SeekBarView;
import com.ixvetro.dropometer.Util.AndroidMPermissions;
import com.ixvetro.dropometer.Util.StorageSpace;
import com.ixvetro.dropometer.Util.Util;
import com.ixvetro.dropometer.bluetooth.BluetoothHelper;
import com.ixvetro.dropometer.camera.CameraCallback;
import com.ixvetro.dropometer.camera.CameraV2;
import com.ixvetro.dropometer.config.Activator;
import com.ixvetro.dropometer.model.InjectionData;
import com.ixvetro.dropometer.model.TiltData;
import com.ixvetro.dropometer.pendant.R;
import com.ixvetro.libdropometer.edgeDetection.EDSpecialized;
import com.ixvetro.libdropometer.edgeDetection.ExperimentalEdgeDetector;
import com.ixvetro.libdropometer.model.IndividualProjectDetail;
import com.ixvetro.libdropometer.model.Project;
import com.ixvetro.libdropometer.model.TrialJSON;
import com.ixvetro.libdropometer.processing.Calculator;
import com.ixvetro.libdropometer.processing.Converter;
import com.ixvetro.libdropometer.service.IxvetroLogger;
import com.ixvetro.libdropometer.service.TaskManager;
import com.ixvetro.libdropometer.util.ImageDecoder;
import com.xw.repo.BubbleSeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.util.FastMath;

/**
 * Implements the sensor, touch and SeekBar listener interfaces itself; the camera frame sends
 * touches here, while the focus and light bars get the separate listener objects attached in
 * initListeners.
 */
public class ImageAcquisitionActivity extends AppCompatActivity implements SensorEventListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener{

    public static final String TAG = ImageAcquisitionActivity.class.getSimpleName();

    /**
     * counter cycles from 1 to 7 in checkRotation to pace the tilt readout; queueMultiImage also
     * overwrites it with the project's picture count.
     */
    int counter;
    /**
     * Running sums and last averages of roll and pitch in degrees, filled by checkRotation;
     * rollAverage is also stored as the device roll of each saved image.
     */
    float rollSum;
    float rollAverage;
    float pitchSum;
    float pitchAverage;

    private SensorManager mSensorManager;

    //---------------------------- CAMERA ATRIBUTES----------------------------------
    private CameraV2 mCamera;
    /**
     * Project passed in the launching Intent; focus, exposure, crop bounds, pixel size and the
     * picture counter are kept in it and persisted with writeJSON.
     */
    private Project mProject;
    /**
     * Number of captures in the current series. mHandler compares it with the 1-based index each
     * worker sends, and burst workers compare it with their 0-based index plus one, to spot the
     * last capture.
     */
    private int mCaptureNumber;
    /**
     * Seconds between captures of a series. Below 0.5 selects burst quick pictures, below 2 the
     * prepared quick-picture path, and 2 or more one takePicture per timer tick;
     * isMulticaptureValid also assigns it as a side effect.
     */
    private double mCaptureRate;
    /**
     * Surface rotation constant read by checkOrientation; checkRotation, createRollLine and
     * touchFocus all map coordinates through it.
     */
    private int mOrientation;
    /**
     * Latest raw sensor value arrays; checkRotation needs both of them set before it can build a
     * rotation matrix.
     */
    float[] mMagneticFieldResult;
    float[] mAccelerometerResult;
    /**
     * Focus taken from the project, with -1 meaning none; onWindowFocusChanged and
     * reconnectCameraPreview only push it to the camera when it is not -1.
     */
    int defaultFocus = -1;
    /**
     * 0-based index of the last capture a worker ran; quickSaveRaw passes it to the raw save task.
     */
    private int currentCapture;
    /**
     * Texture size from setMaxArea, used by getCrops to shift crop rectangles when the preview
     * bitmap is smaller; photo size from setPhotoSize, used by scaleCropPair. Both stay 0 until
     * the camera callbacks run.
     */
    int textureHeight;
    int textureWidth;
    int photoWidth;
    int photoHeight;
    //--------------------------------------------------------------------------------

    //------------------------------ SENSOR -----------------------------------------
    private Sensor mMagneticField;
    private Sensor mAccelerometer;
    //-------------------------------------------------------------------------------

    //------------------------------- MULTICAPTURE ------------------------------------
    private Handler mHandler;
    /**
     * Background thread whose Looper backs mHandler, so the final-capture wait and the metadata
     * write stay off the main thread.
     */
    HandlerThread mHandlerThread;
    boolean mMultiCaptureFlag;
    /**
     * Timer that runs the series workers; timerData holds each worker with its delay in
     * milliseconds so launchMultiCaptureTimer can schedule them later.
     */
    Timer timer;
    private LinkedList<Pair<TimerTask, Long>> timerData;
    /**
     * Monitor shared by mHandler's final-capture wait and writeMetadata, so a completing series
     * and a cancel write pending trials one at a time.
     */
    final Object lock = new Object();
    /**
     * High-speed progress dialog, created in queueMultiImage only for burst series and dismissed
     * in onSequenceComplete.
     */
    private AlertDialog capturingDialog;
    //-------------------------------------------------------------------------------

    //------------------------------- STATE -------------------------------------------
    int status;
    boolean cameraReady = false;
    //-------------------------------------------------------------------------------

    //---------------------------------- SERVICE ----------------------------------------------
    private Thread realTimeThread;
    /**
     * Series number from the Intent extra "series", saved with each image in ENERGY builds and
     * with raw saves.
     */
    private int series = 0;
    //-----------------------------------------------------------------------------------------

    //------------------------------- UI ELEMENTS -------------------------------
    private DropProgressDialog progress;
    /**
     * Launcher for the system's enable-Bluetooth request; a result other than RESULT_OK shows an
     * error popup.
     */
    ActivityResultLauncher<Intent> enableBluetooth;
    ImageButton btnFocus, btnLight, bluetoothConnection, btnTilt, btnTools, btnInject, btnMulti, captureButtonNew;
    CaptureButton captureButton;
    LinearLayout layoutInject, tiltedLayout, layoutTools;
    TextView tvInject, tvTilt, tvTools, tvMulti;
    TextView mCaptureCountTextView, mPitchTextView, mRollTextView;
    SeekBarView lightSeekBar, focusSeekBar;
    SeekBar lightSeekBarNew, focusSeekBarNew;
    NamedImageButton mCancelMultiCaptureButton, guidesButton, multiButton;
    CropView cropView;
    OrientationView orientationView;
    FrameLayout mCameraFrame;
    //---------------------------------------------------------------------------

    //----------------------------------- DROP4 ----------------------------------
    TaskManager mTaskManager;
    NamedImageButton startInjectionButton;
    NamedImageButton
            startTiltButton,
            calibrateLeftButton,
            calibrateRightButton,
            calibrateLeftButton5,
            calibrateRightButton5,
            cancelInjection,
            cancelTilt,
            cancelCalibrateButton;
    ContentLoadingProgressBar injectionProgressBar;
    /**
     * Two-thread pool used for single captures, the post-series wait in onSequenceComplete and the
     * focus sweep in onCameraReady.
     */
    private ExecutorService executorService;
    /**
     * Held while capture() changes the crop area and while the guide thread grabs a preview
     * bitmap, so the two never overlap.
     */
    private final Object realTimeLock = new Object();
    //----------------------------------------------------------------------------

    private BluetoothHelper bluetoothHelper;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: views are bound first, then the camera is built from the Project, and the
        // capture handler and Bluetooth are set up before the first window focus restores exposure
        // and focus.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_acquisition);

        mCameraFrame = findViewById(R.id.cameraFrame);
        cropView = findViewById(R.id.crop_view);
        orientationView = findViewById(R.id.orientation_view);
        mCancelMultiCaptureButton = findViewById(R.id.cancelMultiCapture);
        mCaptureCountTextView = findViewById(R.id.captureCountTextview);
        lightSeekBar = findViewById(R.id.seek_bar_light);
        focusSeekBar = findViewById(R.id.seek_bar_focus);
        lightSeekBarNew = findViewById(R.id.seek_bar_light_new);
        focusSeekBarNew = findViewById(R.id.seek_bar_focus_new);
        captureButton = findViewById(R.id.captureButton);
        multiButton = findViewById(R.id.multiButton);
        guidesButton = findViewById(R.id.guidesButton);
        bluetoothConnection = findViewById(R.id.bluetooth_connection);

        cancelTilt = findViewById(R.id.tilt_cancel);
        startTiltButton = findViewById(R.id.button_tilt_start);

        cancelInjection = findViewById(R.id.inject_cancel);
        startInjectionButton = findViewById(R.id.button_inject_start);
        injectionProgressBar = findViewById(R.id.progress_bar_injection);

        calibrateLeftButton = findViewById(R.id.calibrateLeftButton);
        calibrateRightButton = findViewById(R.id.calibrateRightButton);
        calibrateLeftButton5 = findViewById(R.id.calibrateLeftButton5);
        calibrateRightButton5 = findViewById(R.id.calibrateRightButton5);
        cancelCalibrateButton = findViewById(R.id.calibrate_cancel);
        btnFocus= findViewById(R.id.btnFocus);
        btnMulti= findViewById(R.id.btnMulti);
        btnLight= findViewById(R.id.btnLight);
        btnTools= findViewById(R.id.btnTools);
        btnTilt= findViewById(R.id.btnTilt);
        btnInject= findViewById(R.id.btnInject);
        captureButtonNew = findViewById(R.id.captureButtonNew);
        tiltedLayout = findViewById(R.id.lyoutTilted);
        layoutTools = findViewById(R.id.layoutTools);
        layoutInject = findViewById(R.id.lyInject);
        tvInject = findViewById(R.id.tvInject);
        tvTilt = findViewById(R.id.tvTilt);
        tvTools = findViewById(R.id.tvtools);
        tvMulti = findViewById(R.id.tvMulti);
        mPitchTextView = findViewById(R.id.pitchTextView);
        mRollTextView = findViewById(R.id.rollTextView);

        captureButtonNew.setOnClickListener(v -> capture());
        btnMulti.setOnClickListener(v -> multiCapture());
        guidesButton.setOnClickListener(v -> toggleGuides());
        btnTilt.setOnClickListener(v -> toggleTilt());
        btnInject.setOnClickListener(v -> toggleInjection());
        btnTools.setOnClickListener(v -> toggleCalibration());
        mCancelMultiCaptureButton.setOnClickListener(v -> cancelMultiCapture());
        startInjectionButton.setOnClickListener(v -> startInjection());
        cancelInjection.setOnClickListener(v -> cancelInjection());
        startTiltButton.setOnClickListener(v -> startTilt());
        calibrateLeftButton.setOnClickListener(v -> stepLeft());
        calibrateRightButton.setOnClickListener(v -> stepRight());
        calibrateLeftButton5.setOnClickListener(v -> stepLeft5());
        calibrateRightButton5.setOnClickListener(v -> stepRight5());
        cancelTilt.setOnClickListener(v -> cancelTilt());
        cancelCalibrateButton.setOnClickListener(v -> cancelCalibration());

        // finish() only schedules the close, so the rest of onCreate still runs in a
        // camera-disabled build.
        if(BuildConfig.CAMERA_DISABLED) {
            Util.displaySystemStatusMessage(ImageAcquisitionActivity.this, getString(R.string.camera_disabled));
            finish();
        }
        status = 0;
        counter = 1;
        rollSum = 0;
        rollAverage = 0;
        pitchSum = 0;
        pitchAverage = 0;
        currentCapture = 1;

        mCaptureNumber = 1;
        // The Intent must carry a Project under "project"; it is reloaded from its JSON at once,
        // and later code assumes it is non-null.
        mProject = (Project) getIntent().getSerializableExtra("project");
        mProject.readFromJSON();
        mProject.isAutomatic();
        // A negative stored focus means none; defaultFocus becomes -1 so later restores skip it.
        if(mProject.getFocus() >= 0)
            defaultFocus = mProject.getFocus();
        else
            defaultFocus = -1;


        // Creates the camera here; its characteristics callbacks later fill the bar limits and the
        // photo and texture sizes.
        setupCameraByDevice();

        series = getIntent().getIntExtra("series", 0);

        // Fetches the shared TaskManager and starts its calculator service early so the first save
        // does not wait for it.
        mTaskManager = TaskManager.getTaskManager(this);
        mTaskManager.instantiateCalculatorService();
        mTaskManager.preloadService();

        // The Activity Result API requires this registration before the activity starts, so it
        // happens in onCreate although toggleTilt and toggleInjection launch it later.
        enableBluetooth = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {

                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Only a refusal is reported; a successful enable needs no action here.
                        if (result.getResultCode() != Activity.RESULT_OK) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Util.showPopupMessageDialog(ImageAcquisitionActivity.this, "Error enabling Bluetooth");
                                }
                            });
                        }
                    }
                }
        );

        // ADSAD and PENDANT builds skip the tilt sensors, and since setTransparency never runs for
        // them the capture button is enabled directly instead.
        if(BuildConfig.DROP != Config.ADSAD && BuildConfig.DROP != Config.PENDANT) {
            mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            mMagneticField = mSensorManager != null ? mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) : null;
            mAccelerometer =  mSensorManager != null ? mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
            if (mMagneticField != null)
                mSensorManager.registerListener(this, mMagneticField, SensorManager.SENSOR_DELAY_NORMAL);

            if (mAccelerometer != null)
                mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        } else
            captureButtonNew.setEnabled(true);

        mMultiCaptureFlag = false;

        // hideUI clears every mode-specific control, then putCaptureUI shows the single-capture
        // set and sets status to 0.
        hideUI();
        putCaptureUI();

        progress = new DropProgressDialog(ImageAcquisitionActivity.this);

        // Touches on the camera frame drive tap-to-focus and pinch zoom through onTouch.
        try {
            mCameraFrame.setOnTouchListener(ImageAcquisitionActivity.this);
            mCameraFrame.invalidate();
        } catch(Exception e) {
            e.printStackTrace();
        }


        // The HandlerThread must be started before its Looper is read; every message mHandler
        // handles comes from a non-burst MultiImageCaptureWorker.
        mHandlerThread = new HandlerThread("ImageCaptureThread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper()){
            @Override
            public void handleMessage(Message msg) {
                // Get the data from Message
                Bundle b = msg.getData();
                // captureIndex is 1-based. Example: the multi-capture dialog with 4 images sets
                // mCaptureNumber to 5, workers 0 to 4 send 1 to 5, and message 5 ends the series.
                int captureIndex = b.getInt("CurrentCapture");
                synchronized (lock) {
                    // On the last capture the counter is updated, the thread waits up to 1250 ms
                    // on lock, and then pending metadata is written, multi-image mode is cleared
                    // and the activity finishes.
                    if(captureIndex == mCaptureNumber) {
                        runOnUiThread(() -> {
                            mCaptureCountTextView.setText(String.format(Locale.getDefault(),"%s %d / %d", getString(R.string.def_image), captureIndex, mCaptureNumber));
                            mCaptureCountTextView.bringToFront();
                        });
                        try{
                            // wait releases lock for its duration, so writeMetadata called from
                            // another thread can run during the pause.
                            lock.wait(1250);
                        } catch(Exception e) {
                            IxvetroLogger.writeLine(TAG, "Error waiting: " + e.getMessage());
                        }
                        writeMetadata(mCamera.getImageNames());
                        mTaskManager.setMultiImage(false);
                        finish();
                    }
                    else
                        runOnUiThread(() -> {
                            mCaptureCountTextView.setText(String.format(Locale.getDefault(),"%s %d / %d", getString(R.string.def_image), captureIndex, mCaptureNumber));
                            mCaptureCountTextView.bringToFront();
                        });
                }
            }
        };

        // Automatic projects show a connection icon and try to connect at once; the listener swaps
        // the icon between connected and disabled drawables on the UI thread.
        if(mProject.isAutomatic()) {
            bluetoothConnection.setVisibility(View.VISIBLE);
            BluetoothHelper.UIConnectionListener uiConnectionListener = new BluetoothHelper.UIConnectionListener() {
                @Override
                public void onConnected() {
                    runOnUiThread(() -> bluetoothConnection.setImageDrawable(ImageAcquisitionActivity.this.getResources().getDrawable(R.drawable.baseline_bluetooth_connected_48, null)));
                }

                @Override
                public void onDisconnected() {
                    runOnUiThread(() -> bluetoothConnection.setImageDrawable(ImageAcquisitionActivity.this.getResources().getDrawable(R.drawable.baseline_bluetooth_disabled_48, null)));
                }
            };

            bluetoothHelper = new BluetoothHelper(this, mProject, uiConnectionListener);
            bluetoothHelper.onCreate();
            bluetoothHelper.connect();

            // Tapping the icon reconnects only when the helper reports no connection.
            bluetoothConnection.setOnClickListener(view -> {
                if(!bluetoothHelper.isConnected())
                    bluetoothHelper.connect();
            });
        }

        // injectionHandler is created on the main thread, so injectionRunnable updates the
        // progress bar there.
        injectionData = new InjectionData();
        tiltData = new TiltData();
        injectionHandler = new Handler();

        if(BuildConfig.DROP == Config.TILTED)
            layoutTools.setVisibility(View.VISIBLE);

        // SESSILE and ENERGY builds hide the guides button, so the live analysis thread never
        // starts for them.
        if(BuildConfig.DROP == Config.SESSILE || BuildConfig.DROP == Config.ENERGY)
            guidesButton.setVisibility(View.GONE);
        else if(BuildConfig.DROP == Config.TILTED && mProject.isAutomatic()){
            btnTools.setVisibility(View.VISIBLE);
            tvTools.setVisibility(View.VISIBLE);
            btnInject.setVisibility(View.VISIBLE);
            tvInject.setVisibility(View.VISIBLE);
            tiltedLayout.setVisibility(View.VISIBLE);
        }

        // Two worker threads let a capture, the focus sweep and the post-series wait proceed
        // without blocking the UI thread.
        executorService = Executors.newFixedThreadPool(2);

        // Bars start at 0 until onWindowFocusChanged or onCameraReady sets the stored values; the
        // two buttons only toggle bar visibility.
        focusSeekBarNew.setProgress(0);
        lightSeekBarNew.setProgress(0);
        btnFocus.setOnClickListener(v -> {
            if(focusSeekBarNew.getVisibility() == View.INVISIBLE) {
                focusSeekBarNew.setVisibility(View.VISIBLE);
            } else {
                focusSeekBarNew.setVisibility(View.INVISIBLE);
            }
        });
        btnLight.setOnClickListener(v -> {
            if(lightSeekBarNew.getVisibility() == View.INVISIBLE) {
                lightSeekBarNew.setVisibility(View.VISIBLE);
            } else {
                lightSeekBarNew.setVisibility(View.INVISIBLE);
            }
        });
        mProject.isAutomatic();
        // Injection controls are shown for any automatic project, tilt controls only for automatic
        // TILTED builds.
        if(mProject.isAutomatic()) {
            layoutInject.setVisibility(View.VISIBLE);
            btnInject.setVisibility(View.VISIBLE);
            tvInject.setVisibility(View.VISIBLE);
        }
        if(BuildConfig.DROP == Config.TILTED && mProject.isAutomatic()) {
            tiltedLayout.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping the preview here does not release the camera; onPause handles that.
        if (mCamera != null)
            mCamera.stopPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        //Stop camera preview and close camera
        cameraReady = false;

        // Cancelling first lets cancelMultiCapture write metadata for images already taken while
        // mCamera still exists.
        cancelMultiCapture();

        // Releasing and nulling the camera makes setupCameraByDevice build a fresh one in
        // onResume.
        if(mCamera != null) {
            mCamera.release(mCameraFrame);
            mCamera.stopPreview();
            mCamera = null;
        }
        if(timer != null)
            timer.cancel();
        if(mProject != null)
            mProject.writeJSON();

        // Sensor and Bluetooth teardown share one try so a failure in either is only logged.
        try {
            if (BuildConfig.DROP != Config.ADSAD && BuildConfig.DROP != Config.PENDANT)
                mSensorManager.unregisterListener(this);

            if(mProject.isAutomatic() && bluetoothHelper != null)
                bluetoothHelper.onPause();

        } catch (Exception e) {
            IxvetroLogger.writeLine(TAG, "Error unregistering reciver");
        }

        // The guide thread is stopped only for these builds; in other builds it is left alone.
        if(BuildConfig.DROP == Config.SESSILE || BuildConfig.DROP == Config.PENDANT || BuildConfig.DROP == Config.ENERGY)
            stopRealTimeThread();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Rebuilds the camera, UI and sensor registration lost in onPause before reloading the
        // project.
        reconnectCameraPreview();
        if(mProject != null)
            mProject.readFromJSON();

        // Screen-on is cleared here and set again by onCameraReady, so the screen stays on only
        // while a camera is ready.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if(mProject.isAutomatic() && bluetoothHelper != null)
            bluetoothHelper.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Restores settings only in single-capture mode with a live camera: it re-reads rotation
        // and the project, re-registers sensors and pushes stored exposure and focus to both bar
        // pairs and the camera.
        if(hasFocus) {
            mProject.readFromJSON();
            if (mCamera != null && status == 0) {
                checkOrientation();
                mCameraFrame.invalidate();

                if (BuildConfig.DROP != Config.ADSAD && BuildConfig.DROP != Config.PENDANT) {
                    mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                    mMagneticField = mSensorManager != null ? mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) : null;
                    mAccelerometer =  mSensorManager != null ? mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
                    if (mMagneticField != null)
                        mSensorManager.registerListener(this, mMagneticField, SensorManager.SENSOR_DELAY_NORMAL);

                    if (mAccelerometer != null)
                        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
                }

                if(mProject.getExposure()!= -1) {
                    lightSeekBar.setProgress(mProject.getExposure());
                    lightSeekBarNew.setProgress(mProject.getExposure());
                    mCamera.setExposure(mProject.getExposure());
                }
                if(defaultFocus != -1) {
                    focusSeekBar.setProgress(defaultFocus);
                    focusSeekBarNew.setProgress(defaultFocus);
                    mCamera.setFocus(defaultFocus);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the calculator service connection taken in onCreate and, for automatic
        // projects, the Bluetooth helper.
        mTaskManager.disconnectService();
        if(mProject.isAutomatic() && bluetoothHelper != null)
            bluetoothHelper.onDestroy();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A restored instance is not rebuilt; it goes back through onBackPressed instead.
        onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores status under "IAStatus" and drops the service connection before the activity may
        // be torn down.
        outState.putInt("IAStatus", status);
        if(mTaskManager != null)
            mTaskManager.disconnectService();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Keeps the newest value array of each sensor type; checkRotation runs on every event once
        // both types have reported.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            mAccelerometerResult = event.values;
        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            mMagneticFieldResult = event.values;
        }
        if(mAccelerometerResult != null && mMagneticFieldResult != null)
            checkRotation();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AndroidMPermissions.checkPermissionResult(requestCode, permissions, grantResults, this);
        // When the permission request from toggleTilt or toggleInjection returns with coarse
        // location granted, the injection dialog is opened.
        if (requestCode == AndroidMPermissions.REQUEST_CODE) {
            if(PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PermissionChecker.PERMISSION_GRANTED) {
                showInjectDialog();
            }
        }
    }

    @Override
    public boolean shouldShowRequestPermissionRationale(@NonNull String permission) {
        return super.shouldShowRequestPermissionRationale(permission);
    }

    @Override
    public void onBackPressed() {
        // Stops an ongoing camera series before leaving so no capture continues after the screen
        // closes.
        if(mCamera != null)
            mCamera.stopMultiCapture();
        super.onBackPressed();
    }

    /**
     * onRefuse shows a toast, pauses 500 ms on the calling thread and then finishes on the UI
     * thread; validate and activate need no action.
     */
    Activator.ActivatorCallback activatorCallback = new Activator.ActivatorCallback() {

        @Override
        public void onValidate() {}

        @Override
        public void onRefuse(String message) {
            runOnUiThread(() -> Toast.makeText(ImageAcquisitionActivity.this, "Error authorizing the app: " + getString(R.string.app_name), Toast.LENGTH_LONG).show());
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            runOnUiThread(() -> finish());
        }

        @Override
        public void onActivate() {}
    };

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only the bar with id seek_bar_focus changes focus; any other bar is treated as exposure,
        // and each change is written to the project JSON.
        if(seekBar.getId() == R.id.seek_bar_focus) {
            mCamera.setFocus(progress);
            mProject.setFocus(progress);
            mProject.writeJSON();
        }
        else{
            mCamera.setExposure(progress);
            mProject.setExposure(progress);
            mProject.writeJSON();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

    //-------------------------------------------------------------- CAMERA INTERACTION ------------------------------------------------------------

    /**
     * Flips the passed Bitmap
     * @param bitmap Bitmap to be flipped
     * @return Flipped bitmap
     */
    private Bitmap flipBitmap(Bitmap bitmap) {
        if(bitmap == null)
            return null;

        Matrix m = new Matrix();

        // Scaling by -1 on both axes around the centre rotates the image by 180 degrees; a 100×60
        // bitmap uses the pivot (50, 30).
        m.postScale(-1.0F, -1.0F, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);

    }

    /**
     * Gets the crops for both contact angles in their respective Bitmaps
     * @param bitmap Bitmap from which the crops are extracted
     * @return Pair containing both crops (left, right)
     */
    private Pair<Bitmap, Bitmap> getCrops(Bitmap bitmap) {
        if(bitmap == null)
            return null;

        // Copies of the CropView rectangles are shifted, so the view's own rectangles are never
        // changed.
        Rect leftContactRect = new Rect(cropView.getLeftContactRect());
        Rect rightContactRect = new Rect(cropView.getRightContactRect());

        // The original bitmap might be a crop of our camera texture
        if(textureHeight != bitmap.getHeight()) {
            int difference = (textureHeight - bitmap.getHeight()) / 2;
            leftContactRect.set(leftContactRect.left, leftContactRect.top - difference, leftContactRect.right, leftContactRect.bottom - difference);
            rightContactRect.set(rightContactRect.left, rightContactRect.top - difference, rightContactRect.right, rightContactRect.bottom - difference);
        }

        if(textureWidth != bitmap.getWidth()) {
            int difference = (textureWidth - bitmap.getWidth()) / 2;
            leftContactRect.set(leftContactRect.left - difference, leftContactRect.top, leftContactRect.right - difference, leftContactRect.bottom);
            rightContactRect.set(rightContactRect.left - difference, rightContactRect.top, rightContactRect.right - difference, rightContactRect.bottom);
        }

        Bitmap leftContactAngleBitmap, rightContactAngleBitmap;
        // Both crops use the left rectangle's width and height, so the right crop matches the left
        // one in size.
        int width = leftContactRect.right - leftContactRect.left;
        int height = leftContactRect.bottom - leftContactRect.top;

        try{
            leftContactAngleBitmap = Bitmap.createBitmap(bitmap, leftContactRect.left, leftContactRect.top, width, height);

        }
        catch(Exception e){
            // If the rectangle does not fit, createBitmap throws and the whole bitmap is used as
            // that crop.
            leftContactAngleBitmap = bitmap;
        }
        try{
            rightContactAngleBitmap = Bitmap.createBitmap(bitmap, rightContactRect.left, rightContactRect.top, width, height);
        }
        catch(Exception e){
            rightContactAngleBitmap = bitmap;
        }

        return new Pair<Bitmap, Bitmap>(leftContactAngleBitmap, rightContactAngleBitmap);

    }

    //--------------- DROP4 -------------------

    /**
     * Traces the profile of a structured crop starting from its centre
     * @param crop Structured crop
     * @return Profile points, or null if the crop is null
     */
    private List<Point> getRealTimeProfileSectionStructured(Bitmap crop) {
        if (crop == null) {
            return null;
        }
        // All four bounds collapse to the crop centre. Example: a 200×120 crop starts tracing at
        // (100, 60) with white as the surface colour.
        EDSpecialized detector = new EDSpecialized();


        int startX = crop.getWidth() / 2;
        int endX = crop.getWidth() / 2;
        int topY = crop.getHeight() / 2;
        int bottomY = crop.getHeight() / 2;

        detector.initialize(startX, endX, topY, bottomY, topY, crop, false, true);
        int surfaceColor = Color.WHITE;
        List<Point> profile = detector.getRealTimeProfile(new Point(startX, topY), surfaceColor);

        return profile;
    }


    //----------------------------------------

    private void reconnectCameraPreview() {
        // Re-registers the tilt sensors removed in onPause, using the sensors found in onCreate.
        if(BuildConfig.DROP != Config.ADSAD && BuildConfig.DROP != Config.PENDANT) {
            if (mMagneticField != null)
                mSensorManager.registerListener(this, mMagneticField, SensorManager.SENSOR_DELAY_NORMAL);
            if (mAccelerometer != null)
                mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
        if (progress == null) {
            progress = new DropProgressDialog(ImageAcquisitionActivity.this);
        }

        // Called from onResume on the main thread, so runOnUiThread runs this block at once: the
        // mode UI is rebuilt from mMultiCaptureFlag, the camera is recreated and stored exposure
        // and focus are reapplied.
        runOnUiThread(() -> {
            hideUI();
            if (mMultiCaptureFlag) {
                putMultiCaptureUI();
            } else {
                putCaptureUI();
            }

            setupCameraByDevice();

            mProject.readFromJSON();
            if (mProject.getExposure() != -1) {
                mCamera.setExposure(mProject.getExposure());
            }
            if (defaultFocus != -1) {
                mCamera.setFocus(defaultFocus);
            }
            mCameraFrame.invalidate();
        });
        checkOrientation();
    }

    private void setupCameraByDevice() {
        // A camera is built only when none exists, which after onPause is always the case.
        if(mCamera == null) {
            // The camera reports its limits and readiness through cameraCharacteristicsCallBack, so
            // sizes such as photoWidth and textureWidth are only valid after those callbacks have
            // run.
            mCamera = new CameraV2(this, mProject.getProjectPath(), mProject.getProjectName(), cameraCharacteristicsCallBack);
            mCamera.instanceCamera(mCameraFrame);
            mCameraFrame.setOnTouchListener(this);
        }
    }



    /**
     * Check how tilted is the device, and change the roll indicator
     *
     */
    private void checkRotation() {
        float [] rotation = new float[16];
        float [] inclination = new float[16];
        float pitch = 0;
        float roll = 0;
        float radRoll = 0;
        final int BUFFER = 7;

        float [] out = new float[16];
        // getRotationMatrix fails without usable readings; then pitch and roll stay 0, the lines
        // are drawn level and setTransparency enables capture.
        if (SensorManager.getRotationMatrix(rotation, inclination, mAccelerometerResult, mMagneticFieldResult)) {
            float orientation [] = new float[3];

            // Remapping X and Z reads angles for a device held upright, facing the scene, rather
            // than lying flat.
            SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_X, SensorManager.AXIS_Z, out);
            SensorManager.getOrientation(out, orientation);
            // orientation contains: azimuth, pitch and roll
            radRoll = orientation[2];
            pitch = orientation[1];
            // Roll is shifted so 0 means level on the current display. Example: at ROTATION_90 a
            // raw -90° becomes 0; at ROTATION_180 a raw 170° becomes -10° and a raw -170° becomes
            // 10°.
            switch (mOrientation) {
                case Surface.ROTATION_0:
                    roll = (float) Math.toDegrees(radRoll);
                    break;
                case Surface.ROTATION_90:
                    roll = (float) Math.toDegrees(radRoll);
                    roll = 90 + roll;
                    break;
                case Surface.ROTATION_180:
                    if ((float) Math.toDegrees(radRoll) <= 0)
                        roll = (float) Math.toDegrees(radRoll) + 180;
                    else
                        roll = (float) Math.toDegrees(radRoll) - 180;
                    break;
                case Surface.ROTATION_270:
                    roll = (float) Math.toDegrees(radRoll) - 90;
                    break;
            }
            pitch = (float) Math.toDegrees(pitch);
            // On every seventh update the sums of the six readings since the last one are divided
            // by six, rounded to one decimal and shown with the sign flipped. Example: rollSum 12.0
            // gives 2.0, displayed as -2.0°.
            if ((counter % BUFFER) == 0) {

                rollAverage = round(rollSum / (BUFFER - 1), 1);
                pitchAverage = round(pitchSum / (BUFFER - 1), 1);
                mPitchTextView.setText(String.format(Locale.getDefault(), "%.1f%s", pitchAverage * -1, getString(R.string.degree)));
                mRollTextView.setText(String.format(Locale.getDefault(), "%.1f%s", rollAverage * -1, getString(R.string.degree)));
                counter = 1;
                rollSum = 0;
                pitchSum = 0;
            } else {
                counter++;
                rollSum += roll;
                pitchSum += pitch;
            }
        }

        float pitchLinePos[] = createPitchLine((int) pitch * 2);
        float rollLinePos[] = createRollLine(radRoll);

        // Capture enabling uses this single reading's pitch and roll, not the displayed averages.
        setTransparency(2, 15, pitch, roll);
        orientationView.setPitchLine(pitchLinePos);
        orientationView.setRollLine(rollLinePos);
        orientationView.invalidate();
    }

    /**
     * Gets the current orientation of the device
     *
     */
    private void checkOrientation() {
        // Must run before checkRotation and touchFocus rely on mOrientation; it is refreshed on
        // resume and when the window regains focus.
        mOrientation = getWindowManager().getDefaultDisplay().getRotation();
    }

    /**
     *
     * @param v the view on which the touch was made
     * @param event Event object
     * @return true
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int touchAction = event.getAction();
        // Two or more pointers go to pinch zoom; a single finger focuses only when it lifts, and
        // every event is consumed.
        if (event.getPointerCount() > 1)
            mCamera.handleZoom(event);
        else if(touchAction == MotionEvent.ACTION_UP)
            touchFocus(event);

        return true;
    }

    /**
     * Sets the camera focus on the touched point
     *
     * @param event Event object
     */
    private void touchFocus(MotionEvent event) {
        // Passes view coordinates and the display rotation so the camera can map the tap into
        // sensor coordinates.
        mCamera.setFocus((int)event.getX(), (int)event.getY(), mOrientation);
    }

    /**
     * Rotates a landscape bitmap to portrait
     *
     * @param mBitmap Bitmap to be rotated
     * @param context Activity context
     * @return Rotated bitmap, or the same bitmap if it is not landscape
     */
    public static Bitmap fixOrientation(Bitmap mBitmap, Context context) {

        // A 4000×3000 bitmap is rotated by 90 degrees; a 3000×4000 one is returned unchanged.
        if (mBitmap.getWidth() > mBitmap.getHeight()) {
            return ImageDecoder.rotate(mBitmap, 90, context);
        }
        return mBitmap;
    }

    // ---------------------------- END CAMERE INTERACTION --------------------------------------------


    /**
     * Crops the captured image and queues it to be saved by the background service
     *
     * @param data JPEG array previously acquired on picture callback
     * @param trialNumber Trial number of the image
     */
    private void quickSave(byte[] data, int trialNumber) {
        try{
            // Decodes the JPEG, rotates it to portrait, then crops it to the stored project bounds
            // before queueing the save.
            Bitmap capturedImage = BitmapFactory.decodeByteArray(data, 0, data.length);
            capturedImage = fixOrientation(capturedImage, ImageAcquisitionActivity.this);

            IxvetroLogger.writeLine("service", "using quick save");
            // Cropping happens only when all four bounds are set; -1 in any of them keeps the full
            // image. Example: left 100 and right 600 give a crop width of 500.
            if(mProject.getLeft() != -1 && mProject.getRight() != -1 && mProject.getTop() != -1 && mProject.getBottom() != -1) {
                try {
                    int imageCropWidth = mProject.getRight() - mProject.getLeft();
                    int imageCropHeight = mProject.getBottom() - mProject.getTop();
                    Bitmap temp;
                    IxvetroLogger.writeLine(TAG, String.format(" Image Width: %d, left: %d, width: %d", capturedImage.getWidth(), mProject.getLeft(), imageCropWidth));
                    temp = Bitmap.createBitmap(capturedImage, mProject.getLeft(), mProject.getTop(), imageCropWidth, imageCropHeight);
                    // The full image is recycled only after the crop has been created, so a failed
                    // crop keeps the uncropped image for saving.
                    capturedImage.recycle();
                    capturedImage = temp;
                }
                catch (Exception e) { }
            }

            // Each image carries its trial number, the averaged roll shown on screen and, for
            // ENERGY builds, the series number.
            IndividualProjectDetail ipd = new IndividualProjectDetail();
            ipd.setmTrialNumber(trialNumber);
            ipd.setmDeviceRoll(rollAverage);
            if (BuildConfig.DROP == Config.ENERGY) {
                ipd.setSerie(series);
            }

            if (mTaskManager == null)
                mTaskManager = TaskManager.getTaskManager(ImageAcquisitionActivity.this);
            mTaskManager.addSaveFileTask(mProject, ipd, capturedImage, trialNumber);
        }
        catch (Exception e) {
            Util.displaySystemStatusMessage(ImageAcquisitionActivity.this, getString(R.string.err_process_image));
            IxvetroLogger.writeLine(TAG, "Error procesing image: " + e.getMessage());
            e.printStackTrace();
        }
    }

    long time;
    private void quickSaveRaw(Object[] data, int numberOfPictures) {
        try{
            time = System.currentTimeMillis();
            // The raw capture array holds NV21 bytes at 0, the raw flag at 1, width at 2, height
            // at 3 and the crop Rect at 4; the bytes are zoom-cropped before the save task is
            // queued.
            int width = (int) data[2];
            int height = (int) data[3];
            if (mTaskManager == null)
                mTaskManager = TaskManager.getTaskManager(ImageAcquisitionActivity.this);
            mTaskManager.addRawSaveFileTask(mProject, ImageDecoder.NV21ToZoomCrop((byte[]) data[0], width, height, (Rect) data[4], ImageAcquisitionActivity.this), numberOfPictures, width, height, rollAverage, series, currentCapture,mCaptureNumber);
        }
        catch (Exception e) {
            Util.displaySystemStatusMessage(ImageAcquisitionActivity.this, getString(R.string.err_process_image));
            IxvetroLogger.writeLine(TAG, "Error on quick save: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Prepares Background service and camera for multicapture
     *
     * @param captureNumber Number of capture to be taken
     * @param captureRate Duration of interval between captures
     */
    public void queueMultiImage(int captureNumber, double captureRate) {
        // Multi-image mode is set in TaskManager first so the saves queued during the series are
        // handled as one series.
        mTaskManager.preloadService();
        mTaskManager.setMultiImage(true);

        // Tilt sensors stop for the series, so the readout and the capture button's enabled state
        // stay frozen until they are registered again.
        if(BuildConfig.DROP != Config.ADSAD && BuildConfig.DROP != Config.PENDANT)
            mSensorManager.unregisterListener(this);

        counter = mProject.getNumberOfPictures();

        timer = new Timer();
        timerData = new LinkedList<>();
        // Worker i runs after round(1000 × rate × i) ms. Example: 4 captures at 0.25 s run at 0,
        // 250, 500 and 750 ms, all in burst mode because 0.25 is below 0.5.
        for(int i = 0; i < captureNumber; i++) {
            timerData.add(new Pair<>(new MultiImageCaptureWorker(i, captureRate < 0.5), Math.round(1000 * captureRate * i)));
        }

        // Crop corners are converted from view to photo pixels and saved so quickSave and later
        // analysis crop the same region.
        Point imageCropStart = scaleCropPair(new Point(cropView.getLeftCoordinate(), cropView.getTopCoordinate()));
        Point imageCropEnd = scaleCropPair(new Point(cropView.getRightCoordinate(), cropView.getBottomCoordinate()));
        mProject.setLeft(imageCropStart.x);
        mProject.setTop(imageCropStart.y);
        mProject.setRight(imageCropEnd.x);
        mProject.setBottom(imageCropEnd.y);

        mProject.writeJSON();

        // Burst series prepare the quick-picture path and wait for onPrepared to start the timer;
        // the capturing dialog appears only when at least one capture is queued.
        if(captureRate < 0.5) {
            mCaptureRate = captureRate;
            if(captureNumber > 0) {
                capturingDialog = new AlertDialog.Builder(this).setTitle("Capturing...").setMessage("Capturing using high speed mode").setCancelable(false).create();
                capturingDialog.show();
            }
            mCamera.setMultiCaptureImages(captureNumber);
            mCamera.setMultiCaptureMode(1);
            mCamera.prepareQuickPicture(quickCaptureCallback);

        }

        else {
            // From 0.5 s to under 2 s the quick-picture path is prepared and the timer starts
            // immediately; at 2 s and above the camera stays in mode 0 and each tick takes a
            // normal picture.
            if(captureRate < 2.0) {
                IxvetroLogger.writeLine(TAG, "Raw mode");
                mCamera.setMultiCaptureImages(captureNumber);
                mCamera.setMultiCaptureMode(1);
                mCamera.prepareQuickPicture(quickCaptureCallback);
            }
            else {
                mCamera.setMultiCaptureImages(0);
                IxvetroLogger.writeLine(TAG, "Tiff mode");
                mCamera.setMultiCaptureMode(0);
            }
            IxvetroLogger.writeLine("CAPTURE NUMBER", captureNumber + "");
            launchMultiCaptureTimer();
        }
    }

    private void launchMultiCaptureTimer(){
        // Each task can be scheduled only once; java.util.Timer rejects a task already scheduled
        // or a timer already cancelled, so this runs once per queueMultiImage.
        for(Pair<TimerTask, Long> p : timerData)
            timer.schedule(p.first, p.second);
    }

    /**
     * Writes the metadata of multicapture images into the trial file
     *
     * @param imageNames List of the name of the images to be registered
     */
    private void writeMetadata(List<String> imageNames) {
        // Null or empty input only logs. Otherwise the pixel size is refreshed and saved, each
        // name becomes a pending trial with its own new trial number, and all pending trials go to
        // the trial file in one write.
        if(imageNames != null && !imageNames.isEmpty()) {
            IxvetroLogger.writeLine(TAG, "Images with pending metadata: " + imageNames.size());
            // Sorting by name fixes the order in which trial numbers are assigned.
            Collections.sort(imageNames);
            mProject.setPixelSize(mCamera.getPixelMMRate(mProject.getImageCalibrator()));
            mProject.writeJSON();
            try {
                synchronized (lock) {
                    for (String s : imageNames) {

                        IndividualProjectDetail ipd = new IndividualProjectDetail();
                        // Series trials are stored with roll 0 and marked as not yet calculated.
                        ipd.setmTrialNumber(incrementProjectPictures());
                        ipd.setmDeviceRoll(0);
                        // This check reads the library's BuildConfig, not the app's.
                        if (com.ixvetro.libdropometer.BuildConfig.DROP == Config.ENERGY)
                            ipd.setSerie(series);
                        ipd.setCalculating(false);
                        ipd.setmImagePath(s);
                        // Dates use the pattern "MM/dd HH:mmaa" in the default locale.
                        ipd.setmTrialDate(new SimpleDateFormat("MM/dd HH:mmaa", Locale.getDefault()).format(new Date()));
                        TrialJSON.addPendingTrial(ipd);
                    }

                    TrialJSON.writePendingTrial(mProject.getTrialFilePath());
                    IxvetroLogger.writeLine(TAG, "Metadata written");
                }
            } catch (Exception e) {
                IxvetroLogger.writeLine(TAG, "Problem written metadata");
            }
        }
        else
            IxvetroLogger.writeLine(TAG, "List of images is null or empty, metadata cannot be written");
    }

    private Point scaleCropPair(Point pair) {
        // The view is portrait and the photo landscape, so photo height scales x. Example: photo
        // 4000×3000 and frame 1080×1440 give about 2.78 on both axes, mapping (540, 720) to (1500,
        // 2000); before setPhotoSize both results are 0.
        double scaleX = (double)photoHeight / mCameraFrame.getWidth();
        double scaleY = (double)photoWidth / mCameraFrame.getHeight();
        int x = (int)(pair.x * scaleX);
        int y = (int)(pair.y * scaleY);
        return new Point(x, y);
    }

    /**
     * Synchronized so callers on different threads never run the project's counter increment at
     * the same time.
     */
    private synchronized int incrementProjectPictures() {
        return mProject.incrementNumberOfPictures();
    }



    //-------------------------------------------------------- UI ---------------------------------------------------------------

    public static float round(float d, int decimal) {
        // Going through Float.toString rounds the printed decimal, not the binary value: 2.05f
        // becomes "2.05" and rounds half-up to 2.1.
        BigDecimal bd = new BigDecimal(Float.toString(d));
        bd = bd.setScale(decimal, BigDecimal.ROUND_HALF_UP);
        return bd.floatValue();
    }

    public float[] createPitchLine(int pitch) {
        int width = mCameraFrame.getWidth();
        int height = mCameraFrame.getHeight();
        // A horizontal segment from 1/8 to 7/8 of the frame width. Example: a 1080×1920 frame with
        // pitch 6 gives (135, 966) to (945, 966).
        return new float[]{width/8, height/2+ pitch, width-width/8, height/2+ pitch};
    }

    /**
     * Fades the orientation guide and enables the capture button depending on the device tilt
     *
     */
    private void setTransparency(int low, int high, float pitch, float roll) {
        float alpha = 0;
        // Both angles strictly inside ±low give a hidden guide and an enabled button; exactly 2°
        // falls into the middle band.
        if(pitch < low && pitch > -low && roll < low && roll > -low) {
            alpha = 0;
            captureButtonNew.setEnabled(true);

        }
        else {
            // Any angle beyond ±high disables capture, whether it is pitch or roll.
            if (pitch > high || pitch < -high || roll > high || roll < -high) {
                alpha = 1.0f;
                captureButtonNew.setEnabled(false);

            } else {
                captureButtonNew.setEnabled(true);
                // Alpha follows the larger of the two tilts. Example: low=2, high=15, pitch 8.5°
                // gives (8.5-2)/13 = 0.5. A roll of 1° gives a negative value and is ignored.
                float pitchAlpha = (Math.abs(pitch) - low) / (high - low);
                float rollAlpha = (Math.abs(roll) - low) / (high - low);
                if(pitchAlpha >= rollAlpha)
                    alpha = pitchAlpha;
                else
                    alpha = rollAlpha;
            }
        }
        orientationView.setAlpha(alpha);
    }


    private void putCaptureUI() {
        // Status 0 makes capture() take a single picture; the tilt and tools buttons appear only
        // in TILTED builds.
        status = 0;
        mPitchTextView.setVisibility(View.VISIBLE);
        mRollTextView.setVisibility(View.VISIBLE);
        orientationView.setVisibility(View.VISIBLE);
        btnMulti.setVisibility(View.VISIBLE);
        tvMulti.setVisibility(View.VISIBLE);
        captureButtonNew.setVisibility(View.VISIBLE);

        if(BuildConfig.DROP == Config.TILTED) {
            btnTilt.setVisibility(View.VISIBLE);
            tvTilt.setVisibility(View.VISIBLE);
            btnTools.setVisibility(View.VISIBLE);
            tvTools.setVisibility(View.VISIBLE);
        }
        cropView.setMode(CropView.MODE_PHOTO);
        mMultiCaptureFlag = false;
    }
    private void putMultiCaptureUI() {
        // Status 1 makes the next capture() queue the series prepared by the multi-capture dialog.
        status = 1;
        captureButtonNew.setVisibility(View.VISIBLE);
        mCancelMultiCaptureButton.setVisibility(View.VISIBLE);
        mMultiCaptureFlag = true;

        // Guides are turned off through toggleGuides, which also stops the live analysis thread
        // before the series runs.
        if(guidesButton.isSelected())
            toggleGuides();
        if(BuildConfig.DROP == Config.TILTED) {
            btnTilt.setVisibility(View.GONE);
            tvTilt.setVisibility(View.GONE);
        }
        cropView.setMode(CropView.MODE_PHOTO);
    }

    private void putInjectionUI() {
        // Status 3; only the injection start and cancel buttons are shown, and startInjection
        // hides the start button once used.
        status = 3;
        cancelInjection.setVisibility(View.VISIBLE);
        startInjectionButton.setVisibility(View.VISIBLE);
        cropView.setMode(CropView.MODE_PHOTO);
    }

    private void putTiltUI() {
        // Status 4 for a tilt run; startTilt hides its start button when the run begins.
        status = 4;
        cancelTilt.setVisibility(View.VISIBLE);
        startTiltButton.setVisibility(View.VISIBLE);
        cropView.setMode(CropView.MODE_PHOTO);
    }

    private void putCalibrateUI() {
        // Calibration needs the platform, so automatic projects reconnect before the step buttons
        // appear.
        if(mProject.isAutomatic() && bluetoothHelper != null) {
            IxvetroLogger.writeLine(TAG, "Connecting to buletooth");
            bluetoothHelper.connect();
        }

        status = 5;
        calibrateLeftButton.setVisibility(View.VISIBLE);
        calibrateRightButton.setVisibility(View.VISIBLE);
        calibrateLeftButton5.setVisibility(View.VISIBLE);
        calibrateRightButton5.setVisibility(View.VISIBLE);
        cancelCalibrateButton.setVisibility(View.VISIBLE);
        // The orientation guide is hidden during calibration; hideUI shows it again in TILTED
        // builds.
        orientationView.setVisibility(View.GONE);
        cropView.setMode(CropView.MODE_CALIBRATION);
    }

    private void hideUI() {
        // Callers run this before any put*UI method so controls from the previous mode never stay
        // on screen.
        captureButtonNew.setVisibility(View.GONE);
        btnMulti.setVisibility(View.GONE);
        tvMulti.setVisibility(View.GONE);
        mCancelMultiCaptureButton.setVisibility(View.GONE);
        mCaptureCountTextView.setVisibility(View.GONE);
        startInjectionButton.setVisibility(View.GONE);
        cancelInjection.setVisibility(View.GONE);
        injectionProgressBar.setVisibility(View.GONE);
        // Tilt, tools and calibration controls exist only in TILTED builds, so other builds never
        // touch them.
        if(BuildConfig.DROP == Config.TILTED) {
            btnTilt.setVisibility(View.GONE);
            tvTilt.setVisibility(View.GONE);
            cancelTilt.setVisibility(View.GONE);
            startTiltButton.setVisibility(View.GONE);
            btnTools.setVisibility(View.GONE);
            tvTools.setVisibility(View.GONE);
            calibrateLeftButton.setVisibility(View.GONE);
            calibrateRightButton.setVisibility(View.GONE);
            calibrateLeftButton5.setVisibility(View.GONE);
            calibrateRightButton5.setVisibility(View.GONE);
            cancelCalibrateButton.setVisibility(View.GONE);
            if(orientationView.getVisibility() == View.GONE)
                orientationView.setVisibility(View.VISIBLE);
        }
    }


    public float[] createRollLine(float roll) {
        int sy = 0;
        int sx = 0;


        // Draws a 300-pixel segment from the view centre, swapping and negating axes per display
        // rotation. Example: at ROTATION_0 with roll 0, sy is 300 and sx is 0, so the line ends
        // 300 pixels right of centre.
        switch (mOrientation) {
            case Surface.ROTATION_0:

                sy = (int) (Math.cos(roll) * 300);
                sx = (int) (Math.sin(roll) * 300);

                break;
            case Surface.ROTATION_90:
                sy = (int) (Math.sin(roll) * 300) * -1;
                sx = (int) (Math.cos(roll) * 300);
                break;
            case Surface.ROTATION_180:
                sy = ((int) (Math.cos(roll) * 300));
                sx = ((int) (Math.sin(roll) * 300));
                sx *= -1;
                sy *= -1;

                break;
            case Surface.ROTATION_270:
                sy = (int) (Math.sin(roll) * 300);
                sx = (int) (Math.cos(roll) * 300) * -1;
                break;
        }

        // sy is added to x and sx to y, matching the axis swap above.
        return new float[]{
                orientationView.width / 2,
                orientationView.height / 2,
                (orientationView.width / 2) + sy,
                (orientationView.height / 2) + sx
        };
    }


    public void multiCapture() {
        AlertDialog alertDialog = new AlertDialog.Builder(ImageAcquisitionActivity.this)
                .setView(LayoutInflater.from(ImageAcquisitionActivity.this).inflate(R.layout.dialog_multi_capture, null))
                .setTitle(R.string.multi_capture_title)
                .setIcon(getResources().getDrawable(R.drawable.multi))
                .setPositiveButton(android.R.string.ok, null) //Set to null. We override the onclick
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean wantToCloseDialog = true;

                        int captureNumber, captureDuration;
                        EditText captureNumberInput = ((AlertDialog) dialog).findViewById(R.id.captureNumber);
                        EditText captureDurationInput = ((AlertDialog) dialog).findViewById(R.id.captureDuration);
                        try{
                            // Counts and durations below 1 or unparsable fall back to 1, mark the
                            // field with an error and keep the dialog open.
                            captureNumber = Integer.parseInt(captureNumberInput.getText().toString());
                            if(captureNumber < 1)
                                throw new Exception();
                        }catch (Exception e) {
                            captureNumber = 1;
                            captureNumberInput.setError(getString(R.string.err_multi_capture_number_invalid));
                            wantToCloseDialog = false;
                        }
                        try{
                            captureDuration = Integer.parseInt(captureDurationInput.getText().toString());
                            if(captureDuration < 1)
                                throw new Exception();
                        }catch (Exception e) {
                            captureDuration = 1;
                            captureDurationInput.setError(getString(R.string.err_multi_capture_duration_invalid));
                            wantToCloseDialog = false;
                        }
                        // checkMulticapture also sets mCaptureRate to duration / count. Example:
                        // 10 images over 5 s give 0.5 s, and mCaptureNumber becomes 11 so the
                        // handler's last index lines up.
                        if (wantToCloseDialog && checkMulticapture(captureNumber, captureDuration)) {
                            hideUI();
                            putMultiCaptureUI();
                            mCaptureCountTextView.setText(String.format(Locale.getDefault(),"%s %d", getString(R.string.initial_multi_capture), captureNumber));
                            mCaptureNumber = captureNumber + 1;
                            Util.displaySystemStatusMessage(ImageAcquisitionActivity.this, getString(R.string.multicapture_ready));
                            dialog.dismiss();
                        }
                    }
                });
            }

        });
        alertDialog.show();

    }

    public void toggleGuides() {
        // The selected state decides whether the guide thread starts or stops, keeping the button
        // and the thread in step.
        guidesButton.setSelected(!guidesButton.isSelected());

        cropView.toggleGuides();
        if(guidesButton.isSelected())
            startRealTimeThread();
        else
            stopRealTimeThread();
    }

    public void toggleTilt() {


        // Without coarse location permission the request is made and the screen is asked to close;
        // an adapter that is off triggers the system's enable request.
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PermissionChecker.PERMISSION_DENIED) {
            AndroidMPermissions.checkPermissions(this);
            Util.displaySystemStatusMessage(this, getString(R.string.err_permission_required));
            finish();
        }

        if(bluetoothHelper != null && !bluetoothHelper.isAdapterEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableBluetooth.launch(enableBtIntent);
        }

        showTiltDialog();
    }

    public void toggleInjection() {
        // Same permission and adapter checks as toggleTilt, then the injection dialog.
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PermissionChecker.PERMISSION_DENIED) {
            AndroidMPermissions.checkPermissions(this);
            Util.displaySystemStatusMessage(this, getString(R.string.err_permission_required));
            finish();
        }

        if(bluetoothHelper != null && !bluetoothHelper.isAdapterEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableBluetooth.launch(enableBtIntent);
        }
        showInjectDialog();
    }

    public void toggleCalibration() {
        // Enters calibration mode; putCalibrateUI sets status 5 and reconnects Bluetooth for
        // automatic projects.
        hideUI();
        cropView.setMode(CropView.MODE_CALIBRATION);
        putCalibrateUI();

    }


    public void cancelMultiCapture() {

        // Order matters: service tasks are cancelled, images already taken get their metadata,
        // camera series modes are reset, the timer stops, and pending handler messages are dropped
        // so a late last-capture message cannot finish the activity.
        mTaskManager.cancelMultiImage();
        mTaskManager.setMultiImage(false);

        if(mCamera != null) {
            List<String> imageNames = mCamera.getImageNames();
            if (imageNames != null && !imageNames.isEmpty())
                writeMetadata(imageNames);

            mCamera.setMultiCaptureMode(0);
            mCamera.setMultiCaptureImages(0);
        }

        if(timer != null) {
            timer.cancel();
            timer.purge();
        }

        // A null token removes every pending message and callback on mHandler.
        mHandler.removeCallbacksAndMessages(null);

        hideUI();
        putCaptureUI();

        // Re-enables crop editing, which series starts lock.
        cropView.setEnabled(true);
    }

    private Handler injectionHandler;
    public void startInjection() {
        // Runs only with a Bluetooth helper; the progress bar maximum is taken from the liquid
        // volume, and an unparsable volume leaves it unchanged.
        if(bluetoothHelper != null) {
            startInjectionButton.setVisibility(View.GONE);
            try {
                injectionProgressBar.setMax((int)Math.round(Double.parseDouble(injectionData.getLiquidVolume())));
            } catch(Exception e) {}

            // Crop corners are saved to the project in memory and given to the camera before any
            // series starts.
            Point imageCropStart = scaleCropPair(new Point(cropView.getLeftCoordinate(), cropView.getTopCoordinate()));
            Point imageCropEnd = scaleCropPair(new Point(cropView.getRightCoordinate(), cropView.getBottomCoordinate()));
            mProject.setLeft(imageCropStart.x);
            mProject.setTop(imageCropStart.y);
            mProject.setRight(imageCropEnd.x);
            mProject.setBottom(imageCropEnd.y);

            mCamera.setCropArea(new Rect(imageCropStart.x, imageCropStart.y, imageCropEnd.x, imageCropEnd.y));
            // Starts the progress countdown on the main thread alongside the device command.
            injectionHandler.post(injectionRunnable);

            // Actions 1 to 3 send inject, extract or cycle and may queue a series whose interval
            // is duration / images, e.g. 10 images in 5 s give 0.5 s; 4 refills and 5 empties with
            // no capture.
            switch(injectionData.getAction()) {
                case "1":
                    bluetoothHelper.inject(injectionData);
                    if(injectionData.isShouldCapture()) {
                        queueMultiImage(injectionData.getImagesToCapture(), injectionData.getDuration() / injectionData.getImagesToCapture());
                        IxvetroLogger.writeLine("QUEUED MULTI IMAGE", injectionData.getImagesToCapture() + "");
                        mCaptureCountTextView.setVisibility(View.VISIBLE);
                        cropView.setEnabled(false);
                    }
                    break;
                case "2":
                    bluetoothHelper.extract(injectionData);
                    if(injectionData.isShouldCapture()) {
                        queueMultiImage(injectionData.getImagesToCapture(), injectionData.getDuration() / injectionData.getImagesToCapture());
                        IxvetroLogger.writeLine("QUEUED MULTI IMAGE", injectionData.getImagesToCapture() + "");
                        mCaptureCountTextView.setVisibility(View.VISIBLE);
                        cropView.setEnabled(false);
                    }
                    break;
                case "3":
                    bluetoothHelper.cycle(injectionData);
                    if(injectionData.isShouldCapture()) {
                        queueMultiImage(injectionData.getImagesToCapture(), injectionData.getDuration() / injectionData.getImagesToCapture());
                        IxvetroLogger.writeLine("QUEUED MULTI IMAGE", injectionData.getImagesToCapture() + "");
                        mCaptureCountTextView.setVisibility(View.VISIBLE);
                        cropView.setEnabled(false);
                    }
                    break;
                case "4":
                    bluetoothHelper.refill();
                    break;
                case "5":
                    bluetoothHelper.empty();
                    break;
            }
        }

    }

    public void cancelInjection() {
        if(bluetoothHelper != null) {
            // Stops the device, ends any running series and returns to single-capture mode;
            // without Bluetooth nothing happens.
            bluetoothHelper.stop();
            cancelMultiCapture();
            hideUI();
            putCaptureUI();
        }
    }

    /**
     * Last angle requested from the platform, starting at 0; startTilt uses it to work out how far
     * the next move travels.
     */
    double angle;
    public void startTilt() {
        if(bluetoothHelper != null) {
            startTiltButton.setVisibility(View.GONE);
            bluetoothHelper.tilt(tiltData);

            Point imageCropStart = scaleCropPair(new Point(cropView.getLeftCoordinate(), cropView.getTopCoordinate()));
            Point imageCropEnd = scaleCropPair(new Point(cropView.getRightCoordinate(), cropView.getBottomCoordinate()));
            mProject.setLeft(imageCropStart.x);
            mProject.setTop(imageCropStart.y);
            mProject.setRight(imageCropEnd.x);
            mProject.setBottom(imageCropEnd.y);

            mCamera.setCropArea(new Rect(imageCropStart.x, imageCropStart.y, imageCropEnd.x, imageCropEnd.y));

            // Duration is travel over rate. Example: from 0° to 30° at 2°/s takes 15 s, and 10
            // captures give 1.5 s per capture.
            double duration = Math.abs(tiltData.getTiltAngle() - angle) / tiltData.getTiltRate();
            IxvetroLogger.writeLine("QUEUED", "Current angle " + angle);
            IxvetroLogger.writeLine("QUEUED", "Changing angle to " + tiltData.getTiltAngle());
            IxvetroLogger.writeLine("QUEUED", "Changing angle to " + tiltData.getTiltRate());
            IxvetroLogger.writeLine("QUEUED", "duration " + duration);

            // The stored angle is updated before the zero-duration check, so repeating the same
            // target shows a message and queues no capture.
            angle = tiltData.getTiltAngle();
            IxvetroLogger.writeLine("QUEUED", "New " + angle);

            if(duration <= 0) {
                Util.displaySystemStatusMessage(this, "The platform is at the indicated angle");
                return;
            }


            queueMultiImage(tiltData.getCaptureNumber(), duration / tiltData.getCaptureNumber());
            IxvetroLogger.writeLine("QUEUED MULTI IMAGE", tiltData.getCaptureNumber() + "");
            IxvetroLogger.writeLine("QUEUED IMAGE DURATION", duration + "");
            mCaptureCountTextView.setVisibility(View.VISIBLE);
            cropView.setEnabled(false);
        }
    }

    public void cancelTilt() {
        if(bluetoothHelper != null) {
            bluetoothHelper.stop();
            cancelMultiCapture();
            hideUI();
            putCaptureUI();
        }
    }

    /**
     * The four step buttons forward to BluetoothHelper only when a helper exists, which happens
     * only for automatic projects.
     */
    public void stepLeft() {
        if(bluetoothHelper != null)
            bluetoothHelper.stepLeft();
    }

    public void stepRight() {
        if(bluetoothHelper != null)
            bluetoothHelper.stepRight();
    }

    public void stepLeft5() {
        if(bluetoothHelper != null)
            bluetoothHelper.stepLeft5();
    }

    public void stepRight5() {
        if(bluetoothHelper != null)
            bluetoothHelper.stepRight5();
    }

    public void cancelCalibration() {
        // Returns to photo mode and tells the helper calibration is finished.
        hideUI();
        cropView.setMode(CropView.MODE_PHOTO);
        putCaptureUI();
        if(bluetoothHelper != null)
            bluetoothHelper.notifyCalibrated();
    }

    //--------------------------------------- END UI -------------------------------

    //------------------------------------ CAPTURE LISTENERS ---------------------------------

    /**
     * Implementation of the camera callback for processing the captured image.
     *
     */
    private CameraCallback.CameraCharacteristicsCallBack cameraCharacteristicsCallBack = new CameraCallback.CameraCharacteristicsCallBack() {
        /**
         * If the device does not have the ability to set focus manually, this will happen.
         *
         */
        @Override
        public void noManualFocus() {
            // Without manual focus both focus bars are hidden; the light bars follow the same rule
            // for exposure.
            focusSeekBar.hide();
            focusSeekBarNew.setVisibility(View.INVISIBLE);

        }

        /**
         * If the device does not have the ability to set light manually, this will happen.
         *
         */
        @Override
        public void noManualExposure() {
            lightSeekBar.hide();
            lightSeekBarNew.setVisibility(View.GONE);
        }

        /**
         * This method will be involved after the camera implementations successfully set up
         * Max focus.
         *
         * @param max Maximum amount to set focus to.
         */
        @Override
        public void setMaxFocus(int max) {
            // Bar maxima come from the camera's reported limits, so stored values above them are
            // capped by the bars.
            focusSeekBar.setMax(max);
            focusSeekBarNew.setMax(max);
        }

        /**
         * This method will be involved after the camera implementations successfully set up
         * Max exposure.
         *
         * @param max Maximum amount to set exposure to.
         */
        @Override
        public void setMaxExposure(int max) {
            lightSeekBar.setMax(max);
            lightSeekBarNew.setMax(max);
        }

        /**
         *
         * @param width width of the image
         * @param height height of the image
         */
        @Override
        public void setPhotoSize(int width, int height) {
            // Photo size feeds scaleCropPair and cropView.setProject; it is 0 until this callback
            // runs.
            photoHeight = height;
            photoWidth = width;
        }

        @Override
        public void setMaxArea(int width, int height) {
            // Texture size is what getCrops compares the preview bitmap against.
            textureWidth = width;
            textureHeight = height;

        }

        /**
         * This method will be executed when the camera is ready to start capturing.
         */
        @Override
        public synchronized void onCameraReady() {
            // Focus is first set 50 below the stored value; the listeners are then attached, and
            // the bars are set to the stored focus.
            final int focus = mProject.getFocus();
            mCamera.setFocus(focus-50);

            initListeners();

            focusSeekBar.setProgress(focus);
            focusSeekBarNew.setProgress(focus);
            // CropView gets the project with both photo and frame sizes so its rectangles can be
            // mapped between them.
            runOnUiThread(() -> {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                cropView.setProject(mProject, photoWidth, photoHeight, mCameraFrame.getWidth(), mCameraFrame.getHeight());
                cropView.invalidate();
            });

            // A pool thread then steps both focus bars down by 5 every 300 ms, from focus to
            // focus-20; example 100, 95, 90, 85, 80.
            executorService.execute(() -> {
                for(int i = 0; i < 5; i++) {
                    focusStep = i;
                    // wait needs the monitor of the callback object; here it serves as a 300 ms
                    // pause between steps.
                    synchronized (this) {
                        try {
                            wait(300);
                        } catch (Exception e) {
                            IxvetroLogger.writeLine(TAG, "Failed waiting");
                        }
                        focusSeekBar.setProgress(focus-(focusStep*5));
                        focusSeekBarNew.setProgress(focus-(focusStep*5));
                    }
                }
            });
        }

        /**
         * This instance of the callback error method will be called when it's determined the device
         * cannot use the camera.
         */
        @Override
        public void onCameraError() {
            // Camera errors show a message and close the screen on the UI thread.
            runOnUiThread(() -> {
                Util.displaySystemStatusMessage(ImageAcquisitionActivity.this, getString(R.string.err_using_camera));
                finish();
            });
        }
    };

    /**
     * Current step of the focus sweep, written and read by the pool thread in onCameraReady.
     */
    Integer focusStep;

    /**
     * Implementation of the callback which the overall processing will occur.
     *
     */
    private CameraCallback.PictureCallback quickCaptureCallback = new CameraCallback.PictureCallback() {

        /**
         * When picture is taken, we will process the image here.
         *
         */
        @Override
        public void processImage(Object[] arg) {
            try{

                // Pixel size is recomputed from the calibrator and saved for every picture, before
                // the picture is numbered.
                mProject.setPixelSize(mCamera.getPixelMMRate(mProject.getImageCalibrator()));
                mProject.writeJSON();
                Log.i(TAG, "Pixel size: " + mProject.getPixelSize());

                int picturesTaken = incrementProjectPictures();
                // arg[1] true marks raw NV21 data for quickSaveRaw; otherwise arg[0] holds JPEG
                // bytes for quickSave.
                if((boolean)arg[1]) {
                    quickSaveRaw(arg, picturesTaken);
                }
                else {
                    quickSave((byte[]) arg[0], picturesTaken);
                }

            }catch(Exception e) {
                Util.displaySystemStatusMessage(ImageAcquisitionActivity.this, getString(R.string.err_process_image));
                IxvetroLogger.writeLine(TAG, "Error procesing image: " + e.getMessage());
            }
        }

        @Override
        public void onSequenceComplete(ArrayList<String> imageNames) {
            IxvetroLogger.writeLine(TAG, "On sequence complete");
            executorService.execute(() -> {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    IxvetroLogger.writeLine(TAG, "Error sleeping while images are being saved");
                }
                // Null names come from the burst path: names are taken from the camera and
                // per-image times from index 3 on are written to listTime.txt in external storage,
                // counted into three bands and logged as sum, mean, median, min and max, raw and
                // as absolute difference from 100.
                if(imageNames == null) {

                    writeMetadata(mCamera.getImageNames());

                    List<Long> times = mCamera.getTimes();
                    double[] val = new double[times.size()];
                    double[] valAbs = new double[times.size()];
                    int indxWrong25 = 0;
                    int indxWrong30 = 0;
                    int indxWrong35 = 0;

                    File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/listTime.txt");
                    try{
                        FileOutputStream fos = new FileOutputStream(f);
                        for(int i = 3; i<times.size(); i++) {
                            val[i] = times.get(i);
                            valAbs[i] = Math.abs(val[i] - 100);
                            fos.write((String.format(Locale.getDefault(),"%f\n", val[i]).getBytes()));
                            if(Math.abs(val[i]) > 35)
                                indxWrong35++;
                            else if(times.get(i) > 130 || times.get(i) < 70)
                                indxWrong30++;
                            else if(times.get(i) > 125 || times.get(i) < 75)
                                indxWrong25++;
                        }
                        fos.flush();
                        fos.close();

                    }catch(Exception e) { e.printStackTrace(); }

                    Log.i("QUICKCAMERA", "Total images: " + (times.size()-3));
                    Log.i("QUICKCAMERA", "Total time: " + StatUtils.sum(val));
                    Log.i("QUICKCAMERA", String.format("Mean: %.2f%.2f", StatUtils.mean(val), FastMath.sqrt(StatUtils.variance(val))));
                    Log.i("QUICKCAMERA", String.format("Median: %.2f", StatUtils.percentile(val, 50)));
                    Log.i("QUICKCAMERA", String.format("Min: %.0f; Max: %.0f", StatUtils.min(val), StatUtils.max(val)));
                    Log.i("QUICKCAMERA", "Number of images with error bigger 25ms: " + indxWrong25);
                    Log.i("QUICKCAMERA", "Abs values");
                    Log.i("QUICKCAMERA", "Total images: " + (times.size()-2));
                    Log.i("QUICKCAMERA", "Total time: " + StatUtils.sum(valAbs));
                    Log.i("QUICKCAMERA", String.format("Mean: %.2f+-%.2f", StatUtils.mean(valAbs), FastMath.sqrt(StatUtils.variance(valAbs))));
                    Log.i("QUICKCAMERA", String.format("Median: %.2f", StatUtils.percentile(valAbs, 50)));
                    Log.i("QUICKCAMERA", String.format("Max: %.0f", StatUtils.max(valAbs)));
                    Log.i("QUICKCAMERA", "Number of images with error bigger 25ms: " + indxWrong25);

                }
                else
                    writeMetadata(imageNames);
                // Both branches end by dismissing the capturing dialog and finishing the activity
                // on the UI thread.
                runOnUiThread(() -> {
                    capturingDialog.dismiss();
                    finish();
                });
            });
        }

        @Override
        public void onPrepared() {
            // The timer starts only after the camera has entered mode 2, so that no quick picture
            // is requested before preparation finishes. A 0.5-2 s series has started it already.
            if(mCaptureRate >= 0.5)
                return;
            mCamera.setMultiCaptureMode(2);
            launchMultiCaptureTimer();
        }


    };

    //---------------------------------------- LISTENERS -----------------------------------------------------

    /**
     * Instance of the listener method that will handle the user changing the light seekbar within the camera app.
     *
     */
    private SeekBar.OnSeekBarChangeListener onExposureChangeListener = new SeekBar.OnSeekBarChangeListener() {

        /**
         * On progress change updates the new light set in the camera and stores it in the project.
         *
         * @param seekBar The SeekBar whose progress has changed.
         * @param progress Amount of light of camera
         * @param fromUser Ignored
         */
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Both checks are needed because the camera is null between onPause and the next
            // setup; every change is saved to the project JSON.
            if(mCamera != null && mProject != null) {
                mCamera.setExposure(progress);
                mProject.setExposure(progress);
                mProject.writeJSON();
            }
        }

        /**
         * Ignored
         * @param seekBar The SeekBar in which the touch gesture began.
         */
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        /**
         * Ignored
         * @param seekBar The SeekBar in which the touch gesture ended.
         */
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Instance of the listener method that will handle the user changing the focus seekbar within the camera app.
     *
     */
    private SeekBar.OnSeekBarChangeListener onFocusChangeListener = new SeekBar.OnSeekBarChangeListener() {

        /**
         * On progress change updates the new focus set in the camera and stores it in the project.
         *
         * @param seekBar The SeekBar whose progress has changed.
         * @param progress Amount of the focus set in the camera
         * @param fromUser Ignored
         */
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Same guard and save as the exposure listener, applied to focus.
            if(mCamera != null && mProject != null){
                mCamera.setFocus(progress);
                mProject.setFocus(progress);
                mProject.writeJSON();
            }
        }

        /**
         * Ignored
         * @param seekBar The SeekBar in which the touch gesture began.
         */
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        /**
         * Ignored
         * @param seekBar The SeekBar in which the touch gesture ended.
         */
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Instance of the listener method that will handle the user changing the zoom seekbar within the camera app.
     *
     */
    private SeekBar.OnSeekBarChangeListener onZoomChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Zoom is applied to the camera only and is not stored in the project.
            if(mCamera != null){
                mCamera.setZoom(progress);
            }
        }

        /**
         * Ignored
         * @param seekBar The SeekBar in which the touch gesture began.
         */
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        /**
         * Ignored
         * @param seekBar The SeekBar in which the touch gesture ended.
         */
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Method to add listeners to light and focus seekbar within our camera capture user interface.
     *
     */
    private void initListeners() {
        // Attached only from onCameraReady, so bar changes made before the camera is ready never
        // reach it.
        lightSeekBar.setOnSeekBarChangeListener(onExposureChangeListener);
        lightSeekBarNew.setOnSeekBarChangeListener(onExposureChangeListener);
        focusSeekBar.setOnSeekBarChangeListener(onFocusChangeListener);
        focusSeekBarNew.setOnSeekBarChangeListener(onFocusChangeListener);
    }

    //---------------------------------------------------- END LISTENERS -----------------------------------------------------------------------

    //---------------------------------- INJECT METHODS ---------------------------------------
    private InjectionData injectionData;
    private TiltData tiltData;
    /**
     * Every 100 ms subtracts the liquid volume from the bar, rounds, clamps at 0 and repeats while
     * above 0. Example: progress 100 and volume 30 give 70, 40, 10, then 0, where it stops.
     */
    private final Runnable injectionRunnable = new Runnable() {
        @Override
        public void run() {
            double progress = injectionProgressBar.getProgress();

            progress -= Double.parseDouble(injectionData.getLiquidVolume());

            progress = Math.round(progress);

            if(progress < 0)
                progress = 0;

            injectionProgressBar.setProgress((int)progress);
            if(progress > 0)
                injectionHandler.postDelayed(injectionRunnable, 100);
        }
    };


    /**
     * Validates the injection dialog inputs and, when capturing is enabled, the multi capture parameters
     *
     * @return True if the inputs are valid
     */
    private boolean isInjectInputValid(EditText liquidVolumeInput, EditText flowRateInput, CheckBox captureCheckBox, EditText captureNumberInput, EditText captureDurationInput) {
        // Volume and flow rate must parse and be non-negative. When capture is off the check ends
        // there; otherwise the capture count is checked, and the duration too unless the count
        // text is exactly "1".
        boolean isValid = true;
        String input = liquidVolumeInput.getText().toString().trim();
        if (input.isEmpty()) {
            liquidVolumeInput.setError("Required");
            isValid = false;
        } else {
            try {
                if(Double.parseDouble(input) < 0) {
                    liquidVolumeInput.setError("Must be positive");
                    isValid = false;
                }
                else
                    liquidVolumeInput.setError(null);
            } catch (NumberFormatException e) {
                liquidVolumeInput.setError("Required");
                isValid = false;
            }
        }
        // The "CHECK" log lines record which stage was reached and the result so far.
        IxvetroLogger.writeLine("CHECK", "1" + isValid);
        input = flowRateInput.getText().toString().trim();
        if (input.isEmpty()) {
            flowRateInput.setError("Required");
            isValid = false;
        } else {
            try {
                if(Double.parseDouble(input) < 0) {
                    flowRateInput.setError("Must be positive");
                    isValid = false;
                }
                else
                    flowRateInput.setError(null);
            } catch (NumberFormatException e) {
                flowRateInput.setError("Required");
                isValid = false;
            }
        }
        IxvetroLogger.writeLine("CHECK", "2" + isValid);
        if(!captureCheckBox.isChecked()) {
            IxvetroLogger.writeLine("CHECK", "34" + isValid);
            return isValid;
        }
        input = captureNumberInput.getText().toString().trim();
        double captureNumber = 0;
        try {
            captureNumber = Double.parseDouble(input);
            captureNumberInput.setError(null);
        } catch (NumberFormatException e) {
            captureNumberInput.setError("Required");
            isValid = false;
        }
        IxvetroLogger.writeLine("CHECK", "3" + isValid);
        if(captureNumber < 0) {
            captureNumberInput.setError("Must be positive");
            isValid = false;
        }
        // Compared as text, so "1" skips the duration check but "1.0" does not.
        if(input.equals("1"))
            return isValid;
        IxvetroLogger.writeLine("CHECK", "4" + isValid);
        input = captureDurationInput.getText().toString().trim();
        double captureDuration = 0;
        try {
            captureDuration = Double.parseDouble(input);
            captureDurationInput.setError(null);
        } catch (NumberFormatException e) {
            captureDurationInput.setError("Required");
            isValid = false;
        }
        if(captureDuration < 0) {
            captureDurationInput.setError("Must be positive");
            isValid = false;
        }

        // A series with valid fields must also pass the rate and free-space checks in
        // checkMulticapture.
        return (isValid && checkMulticapture(captureNumber, captureDuration));
    }

    /**
     * Checks the capture ratio and the free space for a multi capture, showing a message when invalid
     *
     * @return True if the multi capture can be done
     */
    private boolean checkMulticapture(double captureNumber, double captureDuration) {
        // The rate check runs first because it sets mCaptureRate, which isAvailableSpace then
        // uses.
        if(!isMulticaptureValid(captureDuration, captureNumber)) {
            Util.displaySystemStatusMessage(ImageAcquisitionActivity.this, getString(R.string.err_multi_capture_ratio_invalid));
            return false;
        }
        double spaceRequired = isAvailableSpace((int) captureNumber);
        if(spaceRequired != 0) {
            Util.displaySystemStatusMessage(ImageAcquisitionActivity.this, String.format(Locale.getDefault(),"%s %.2f%s", getString(R.string.err_multi_capture_no_enough_space), spaceRequired, getString(R.string.space_unit)));
            return false;
        }
        return true;
    }

    /**
     * Checks that the given capture parameters not exceed the maximum rate
     *
     * @return True if the parameters are valid
     */
    private boolean isMulticaptureValid(double duration, double captureNumber) {
        // Rates below 0.1 s per image are rejected. Example: 5 s for 100 images gives 0.05 and
        // fails; 5 s for 50 images gives exactly 0.1 and passes.
        if((mCaptureRate = duration/captureNumber) < 0.1) {
            return false;
        }
        return true;
    }

    /**
     *
     * @param captureNumber image number for verify space
     * @return 0 if there is enough space, otherwise the space required in MB
     */
    private double isAvailableSpace(int captureNumber) {
        int spaceRequired;
        // 7 MB per image at intervals of 2 s or more, 16 MB otherwise. Example: 20 images at 1 s
        // need 320 MB, and the available size divided by 1024*1024 must exceed 320 or 320 is
        // returned.
        if(mCaptureRate >= 2)
            spaceRequired = captureNumber * 7;
        else
            spaceRequired = captureNumber * 16;

        if(StorageSpace.getAvailableInternalMemorySize()/(1024*1024) > spaceRequired)
            return 0;
        return spaceRequired;
    }

    /**
     * Shows the liquid injection dialog
     */
    private void showInjectDialog() {
        IxvetroLogger.writeLine("INJECT CHECK", mProject.isAutomatic() + "");
        // Only automatic projects with a helper get the dialog; posting to a new main-thread
        // Handler connects and builds it after the current event finishes.
        if(mProject.isAutomatic() && bluetoothHelper != null) {
            new Handler().post(() -> {
                bluetoothHelper.connect();
                View promptView = LayoutInflater.from(ImageAcquisitionActivity.this).inflate(R.layout.dialog_inject, null);

                AlertDialog alertDialog = new AlertDialog.Builder(ImageAcquisitionActivity.this)
                        .setView(promptView).setTitle(R.string.ttl_liquid_injection)
                        .setIcon(getResources().getDrawable(R.drawable.syringe_inject))
                        .setPositiveButton(android.R.string.ok, null)
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        EditText liquidVolumeEditText = promptView.findViewById(R.id.edit_text_liquid_volume);
                        EditText flowRateEditText = promptView.findViewById(R.id.edit_text_flow_rate);
                        CheckBox captureCheckBox = promptView.findViewById(R.id.checkbox_capture);
                        EditText captureNumberEditText = promptView.findViewById(R.id.captureNumber);
                        EditText captureDurationEditText = promptView.findViewById(R.id.captureDuration);
                        EditText cyclesEditText = promptView.findViewById(R.id.inject_cycles);
                        RadioGroup radioGroup = promptView.findViewById(R.id.radio_group_action);
                        TableRow captureRow = promptView.findViewById(R.id.table_row_capture);
                        TableRow durationRow = promptView.findViewById(R.id.table_row_duration);
                        TableRow cyclesRow = promptView.findViewById(R.id.table_row_cycle_num);
                        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                            // The cycles row is shown only while the cycle action is selected.
                            if(checkedId == R.id.radio_button_cycle) {
                                cyclesRow.setVisibility(View.VISIBLE);
                            }
                            else {
                                cyclesRow.setVisibility(View.GONE);
                            }
                        });
                        // The capture and duration rows follow the checkbox; isShown checks avoid
                        // toggling rows already in the target state.
                        captureCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                            if (isChecked && !captureRow.isShown()) {
                                captureRow.setVisibility(View.VISIBLE);
                            } else if (!isChecked && captureRow.isShown()) {
                                captureRow.setVisibility(View.GONE);
                            }
                            if (isChecked && !durationRow.isShown()) {
                                durationRow.setVisibility(View.VISIBLE);
                            } else if (!isChecked && durationRow.isShown()) {
                                durationRow.setVisibility(View.GONE);
                            }
                        });
                        captureNumberEditText.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // A capture count of "1" hides the duration row, matching
                                // isInjectInputValid, which skips duration for that text.
                                if(s.toString().equals("1") && captureDurationEditText.isShown())
                                    durationRow.setVisibility(View.GONE);
                                else if(!s.toString().equals("1") && !captureDurationEditText.isShown())
                                    durationRow.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void afterTextChanged(Editable s) { }
                        });

                        Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                        // The positive button's handler is replaced after show; the listener
                        // receives the dialog's input views and hands them to onInjectDialogOk, so
                        // invalid input leaves the dialog open.
                        button.setOnClickListener(new ImageAcquisitionDialogClickListener(ImageAcquisitionActivity.this, liquidVolumeEditText, flowRateEditText, captureCheckBox, captureNumberEditText, captureDurationEditText, radioGroup, cyclesEditText, dialog));

                        Button negativeButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                        negativeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.cancel();
                            }
                        });

                    }
                });

                alertDialog.show();
            });
        }
    }

    /**
     * The inject dialog's OK handler, run by ImageAcquisitionDialogClickListener with the dialog's
     * input views.
     */
    void onInjectDialogOk(EditText liquidVolumeEditText, EditText flowRateEditText, CheckBox captureCheckBox, EditText captureNumberEditText, EditText captureDurationEditText, RadioGroup radioGroup, EditText cyclesEditText, DialogInterface dialog) {
        // Only valid input is turned into InjectionData; otherwise the dialog stays with its field
        // errors.
        if (isInjectInputValid(liquidVolumeEditText, flowRateEditText, captureCheckBox, captureNumberEditText, captureDurationEditText)) {
            String action = "";
            String syringeVolume = mProject.getSyringeVolume() + "\n";

            // Radio ids map to action codes 1 inject, 2 extract and 3 cycle, which startInjection
            // switches on; no selection leaves an empty action.
            switch (radioGroup.getCheckedRadioButtonId()) {
                case R.id.radio_button_inject:
                    action = "1";
                    break;
                case R.id.radio_button_extract:
                    action = "2";
                    break;
                case R.id.radio_button_cycle:
                    action = "3";
                    break;
            }

            boolean shouldCapture = captureCheckBox.isChecked();
            int imagesToCapture = 0;
            double duration = 0;
            if (shouldCapture) {
                // Count and duration are read only when capture is checked; a parse failure leaves
                // them at 0.
                try{
                    imagesToCapture = Integer.parseInt(captureNumberEditText.getText().toString().trim());
                    duration = Double.parseDouble(captureDurationEditText.getText().toString().trim());
                } catch(NumberFormatException e) { }


            }

            int cycleNumber = 0;
            try {
                cycleNumber =  Integer.parseInt(cyclesEditText.getText().toString().trim());
            } catch(NumberFormatException e) { }

            // Syringe volumes below 250 or unparsable are sent as "250\n". Example: "100" becomes
            // "250\n" and "500" stays "500\n".
            try {
                int syringeVolumeInt = Integer.parseInt(mProject.getSyringeVolume());
                if (syringeVolumeInt < 250)
                    syringeVolume = "250\n";
            } catch (Exception e) {
                syringeVolume = "250\n";
            }

            // Text values are sent with a trailing newline; the cycle count is sent as text.
            injectionData.setData(action, liquidVolumeEditText.getText() + "\n", syringeVolume, flowRateEditText.getText() + "\n", shouldCapture, imagesToCapture, duration, cycleNumber + "");

            mCaptureNumber = imagesToCapture;
            // With capture off both values are 0, so mCaptureRate becomes NaN (0.0 / 0).
            mCaptureRate = duration / imagesToCapture;

            hideUI();
            putInjectionUI();
            // The bar starts full at 100; startInjection later resets its maximum to the liquid
            // volume.
            int full = 100;
            injectionProgressBar.setMax(full);
            injectionProgressBar.setProgress(full);
            dialog.dismiss();
        }
    }

    /**
     * Shows the tilt dialog
     */
    private void showTiltDialog() {
        // Same automatic-project guard and posted construction as the injection dialog.
        if(mProject.isAutomatic() && bluetoothHelper != null) {
            new Handler().post(() -> {
                bluetoothHelper.connect();
                View promptView = LayoutInflater.from(ImageAcquisitionActivity.this).inflate(R.layout.dialog_tilt, null);

                AlertDialog alertDialog = new AlertDialog.Builder(ImageAcquisitionActivity.this).setView(promptView).setTitle(R.string.ttl_tilt).setIcon(getResources().getDrawable(R.drawable.tilt))
                        .setPositiveButton(android.R.string.ok, null)
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {


                        EditText tiltAngleEditText = promptView.findViewById(R.id.edit_text_tilt_angle);
                        EditText tiltRateEditText = promptView.findViewById(R.id.edit_text_tilt_rate);
                        BubbleSeekBar tiltAngleSeekBar = promptView.findViewById(R.id.seek_bar_tilt_angle);
                        BubbleSeekBar tiltRateSeekBar = promptView.findViewById(R.id.seek_bar_tilt_rate);


                        TableRow angleRow = promptView.findViewById(R.id.table_row_angle_seek_bar);
                        TableRow rateRow = promptView.findViewById(R.id.table_row_rate_seek_bar);

                        EditText captureNumberEditText = promptView.findViewById(R.id.edit_text_images_to_capture);

                        // Typing a value in range moves the matching bubble bar; values outside
                        // [0, 65] degrees or [0.1, 5.0] for rate only set an error, and unparsable
                        // text is ignored.
                        TextWatcher angleTextWatcher = new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                try{
                                    float angle = Float.parseFloat(s.toString().trim());

                                    if(angle >= 0.0f && angle <= 65.0f)
                                        tiltAngleSeekBar.setProgress(angle);
                                    else
                                        tiltAngleEditText.setError("Range: [0.0, 65.0]");
                                } catch(Exception e) { }
                            }

                            @Override
                            public void afterTextChanged(Editable s) {

                            }
                        };

                        tiltAngleEditText.addTextChangedListener(angleTextWatcher);

                        TextWatcher rateTextWatcher = new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                try{
                                    float rate = Float.parseFloat(s.toString().trim());

                                    if(rate >= 0.1 && rate <= 5.0f)
                                        tiltRateSeekBar.setProgress(rate);
                                    else
                                        tiltRateEditText.setError("Range: [0.1, 5.0]");
                                } catch(Exception e) { }
                            }

                            @Override
                            public void afterTextChanged(Editable s) {

                            }
                        };

                        tiltRateEditText.addTextChangedListener(rateTextWatcher);


                        // Focusing a field shows only its own bar row; the capture count field
                        // hides both.
                        tiltAngleEditText.setOnFocusChangeListener((view, hasFocus) -> {
                            if(hasFocus) {
                                angleRow.setVisibility(View.VISIBLE);
                                rateRow.setVisibility(View.GONE);
                            }
                        });

                        tiltRateEditText.setOnFocusChangeListener((view, hasFocus) -> {
                            if(hasFocus) {
                                angleRow.setVisibility(View.GONE);
                                rateRow.setVisibility(View.VISIBLE);
                            }
                        });

                        captureNumberEditText.setOnFocusChangeListener((view, hasFocus) -> {
                            if(hasFocus) {
                                angleRow.setVisibility(View.GONE);
                                rateRow.setVisibility(View.GONE);
                            }
                        });


                        BubbleSeekBar.OnProgressChangedListener angleChangeListener = new BubbleSeekBar.OnProgressChangedListener() {
                            @Override
                            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) { }

                            @Override
                            public void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
                                // The watcher is removed while the text is set from the bar so the
                                // change does not feed back into setProgress.
                                tiltAngleEditText.removeTextChangedListener(angleTextWatcher);
                                tiltAngleEditText.setText(String.valueOf(progressFloat));
                                tiltAngleEditText.addTextChangedListener(angleTextWatcher);
                            }

                            @Override
                            public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) { }
                        };
                        tiltAngleSeekBar.setOnProgressChangedListener(angleChangeListener);

                        BubbleSeekBar.OnProgressChangedListener rateChangeListener = new BubbleSeekBar.OnProgressChangedListener() {
                            @Override
                            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat){}

                            @Override
                            public void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
                                tiltRateEditText.removeTextChangedListener(rateTextWatcher);
                                tiltRateEditText.setText(String.valueOf(progressFloat));
                                tiltRateEditText.addTextChangedListener(rateTextWatcher);
                            }

                            @Override
                            public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) { }
                        };
                        tiltRateSeekBar.setOnProgressChangedListener(rateChangeListener);

                        Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                        // Range errors keep the dialog open; a parse failure is caught without
                        // closing it.
                        button.setOnClickListener(view -> {
                            try{
                                boolean wantToCloseDialog = true;

                                double angle = Double.parseDouble(tiltAngleEditText.getText().toString().trim());
                                if(angle < 0 || angle > 65) {
                                    wantToCloseDialog = false;
                                    tiltAngleEditText.setError(getString(R.string.range_tilt_angle));
                                }

                                double rate = Double.parseDouble(tiltRateEditText.getText().toString().trim());
                                if(rate < 0.1 || rate > 5.0) {
                                    wantToCloseDialog = false;
                                    tiltRateEditText.setError(getString(R.string.range_tilt_rate));
                                }

                                String input = captureNumberEditText.getText().toString().trim();
                                int imagesToCapture = 0;
                                // An empty count means no series limit check and 0 images.
                                // Otherwise checkMulticapture uses duration angle / rate; example
                                // 30° at 2°/s with 200 images gives 0.075 s, fails, and the error
                                // shows 54.00 from 30 × 2 × 0.9.
                                if (!input.isEmpty()) {
                                    imagesToCapture = Integer.parseInt(input);

                                    if(imagesToCapture < 0) {
                                        wantToCloseDialog = false;
                                        captureNumberEditText.setError(getString(R.string.err_not_positive));
                                    } else {

                                        double maxRate = (angle * rate) * 0.9;
                                        double captureDuration = angle / rate;
                                        if(!checkMulticapture(imagesToCapture, captureDuration)) {
                                            DecimalFormat df = new DecimalFormat("#.00");
                                            captureNumberEditText.setError(getString(R.string.err_range) + " " + df.format(maxRate));
                                            wantToCloseDialog = false;
                                        }
                                    }
                                }

                                if (wantToCloseDialog) {
                                    dialog.dismiss();
                                    hideUI();
                                    putTiltUI();

                                    tiltData.setTiltAngle(angle);
                                    tiltData.setTiltRate(rate);
                                    tiltData.setCaptureNumber(imagesToCapture);

                                    mCaptureNumber = imagesToCapture;

                                    // A zero angle sets the rate to 0.5; otherwise duration /
                                    // images, e.g. 30° at 2°/s with 10 images gives 1.5 s.
                                    if(angle == 0)
                                        mCaptureRate = 0.5;
                                    else {
                                        double duration = angle/rate;
                                        mCaptureRate =  duration / imagesToCapture;
                                    }
                                    IxvetroLogger.writeLine("TILT ANGLE: ", angle + "");
                                    IxvetroLogger.writeLine("TILT RATE: ", rate + "");
                                    IxvetroLogger.writeLine("CAPTURE NUMBER: ", imagesToCapture + "");
                                    IxvetroLogger.writeLine("CAPTURE RATE: ", mCaptureRate + "");
                                } else {
                                    Util.displaySystemStatusMessage(ImageAcquisitionActivity.this, getString(R.string.err_tilt));
                                }
                            } catch(Exception e) { }
                        });

                        Button negativeButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                        negativeButton.setOnClickListener(view -> dialog.cancel());

                    }
                });

                alertDialog.show();
            });
        }
    }

    //-----------------------------------------------------------------------------------------

    private class MultiImageCaptureWorker extends TimerTask{
        int captureIndex;
        boolean burst;

        MultiImageCaptureWorker(int captureIndex, boolean burst){
            this.captureIndex = captureIndex;
            this.burst = burst;
        }

        @Override
        public void run(){

            // Burst workers trigger quick pictures, and the worker at index mCaptureNumber-1 calls
            // onSequenceComplete itself with null names.
            if(burst) {
                mCamera.quickPicture();
                if(captureIndex == mCaptureNumber-1)
                    quickCaptureCallback.onSequenceComplete(null);
            }
            else {
                // Other workers take a full picture through quickCaptureCallback, record their
                // index and send the 1-based count to mHandler, which finishes the series on the
                // last one.
                try {
                    defaultFocus = mProject.getFocus();
                    mCamera.takePicture(quickCaptureCallback);
                } catch (Exception e) {
                    Util.displaySystemStatusMessage(ImageAcquisitionActivity.this, getString(R.string.err_capturing));
                }
                currentCapture = captureIndex;
                Bundle b = new Bundle();
                b.putInt("CurrentCapture", captureIndex + 1);
                Message m = new Message();
                m.setData(b);
                mHandler.sendMessage(m);
            }
        }


    }

    /**
     * Captures an image, or starts the prepared multi capture when the multi capture mode is active.
     */
    @SuppressWarnings("deprecation")
    public void capture(){

        // The enabled state set by setTransparency gates every capture, single or series.
        if(captureButtonNew.isEnabled()) {
            mTaskManager.setMultiImage(true);

            // Holding realTimeLock stops the guide thread from grabbing a preview frame while the
            // crop area is changed.
            synchronized(realTimeLock) {

                Point imageCropStart = scaleCropPair(new Point(cropView.getLeftCoordinate(), cropView.getTopCoordinate()));
                Point imageCropEnd = scaleCropPair(new Point(cropView.getRightCoordinate(), cropView.getBottomCoordinate()));
                mProject.setLeft(imageCropStart.x);
                mProject.setTop(imageCropStart.y);
                mProject.setRight(imageCropEnd.x);
                mProject.setBottom(imageCropEnd.y);

                mCamera.setCropArea(new Rect(imageCropStart.x, imageCropStart.y, imageCropEnd.x, imageCropEnd.y));


                // Single captures run on a pool thread: the project is saved, the series settings
                // are cleared and one picture is taken.
                if (status == 0) {
                    Util.displayShortSystemStatusMessage(this, getString(R.string.msg_capturing), false);
                    executorService.execute(() -> {
                        try {
                            mProject.writeJSON();
                            defaultFocus = mProject.getFocus();
                            mCaptureNumber = 1;
                            mCamera.setMultiCaptureImages(0);
                            mCamera.setMultiCaptureMode(0);
                            mCamera.takePicture(quickCaptureCallback);

                        } catch (Exception e) {
                            e.printStackTrace();
                            IxvetroLogger.writeLine(TAG, "Error capturing image: " + e.getMessage());
                        }
                    });
                } else {
                    // Intervals of 0.2 s or less get two extra captures. Example: 10 images in 1 s
                    // give 0.1 s and mCaptureNumber 11, so 13 burst workers are queued.
                    if(mCaptureRate <= 0.2)
                        mCaptureNumber = mCaptureNumber + 2;

                    queueMultiImage(mCaptureNumber, mCaptureRate);
                    captureButtonNew.setVisibility(View.GONE);
                    mCaptureCountTextView.setVisibility(View.VISIBLE);
                    cropView.setEnabled(false);
                }
            }
        }
    }

    //------------------------- REALTIME -----------------------------------
    private void startRealTimeThread() {
        // Pendant mode changes how Calculator computes the angle; the two lists are reused and
        // hold only the latest profile each.
        boolean pendant = BuildConfig.DROP == Config.PENDANT;
        List<List<Point>> realTimeLeft = new ArrayList<>();
        List<List<Point>> realTimeRight = new ArrayList<>();
        new ExperimentalEdgeDetector(this);

        // Only one thread is started; stopRealTimeThread clears the field so a later toggle can
        // start a new one.
        if (realTimeThread == null) {
            realTimeThread = new Thread(() -> {
                // Loops until interrupted, polling again at once while no camera exists.
                while (!Thread.currentThread().isInterrupted()) {
                    if (mCamera == null) {
                        continue;
                    }

                    Bitmap img = null;
                    // The frame is grabbed under realTimeLock, then rotated 180 degrees and
                    // cropped into left and right contact regions.
                    synchronized (realTimeLock) {
                        img = mCamera.getCurrentBitmap();
                    }
                    img = flipBitmap(img);
                    Pair<Bitmap, Bitmap> crops = getCrops(img);

                    if (crops == null) {
                        continue;
                    }

                    long startTime = System.currentTimeMillis();

                    Bitmap realTimeUCMLeft = ExperimentalEdgeDetector.getUCM(crops.first);

                    long endTime = System.currentTimeMillis();

                    // Debug builds show the left edge map scaled to 1000×1000 as the camera frame
                    // foreground.
                    if(realTimeUCMLeft!= null && BuildConfig.BUILD_TYPE.equals("debug")) {
                        Bitmap scaledUCM = Bitmap.createScaledBitmap(realTimeUCMLeft, 1000, 1000, false);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mCameraFrame.setForeground(new BitmapDrawable(scaledUCM) );
                            }
                        });
                    }
                    Bitmap realTimeUCMRight = ExperimentalEdgeDetector.getUCM(crops.second);

                    List<Point> realTimeProfileLeft = getRealTimeProfileSectionStructured(realTimeUCMLeft);
                    List<Point> realTimeProfileRight = getRealTimeProfileSectionStructured(realTimeUCMRight);

                    IxvetroLogger.writeLine("IS NULL", (realTimeProfileLeft == null) + ", " + (realTimeProfileRight == null));

                    // Each side that yields a profile gets its profile drawn and its contact angle
                    // computed; a failed calculation only prints the exception.
                    if (realTimeProfileLeft != null) {
                        realTimeLeft.clear();
                        realTimeLeft.add(realTimeProfileLeft);
                        cropView.setProfileLeft(realTimeProfileLeft);
                        try {
                            Converter converter = new Converter(crops.first, crops.first.getWidth(), crops.first.getHeight());
                            Calculator calculator = new Calculator(realTimeLeft, converter, 0, 0, pendant, 1, 0, true, 0);
                            double angle = calculator.calculate(-1).getContactAngle();
                            cropView.setAngleLeft(angle);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    if (realTimeProfileRight != null) {
                        realTimeRight.clear();
                        realTimeRight.add(realTimeProfileRight);
                        cropView.setProfileRight(realTimeProfileRight);
                        try {
                            Converter converter = new Converter(crops.second, crops.second.getWidth(), crops.second.getHeight());
                            Calculator calculator = new Calculator(realTimeRight, converter, 0, 0, pendant, 1, 0, true, 0);
                            double angle = calculator.calculate(-1).getContactAngle();
                            cropView.setAngleRight(angle);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // CropView is redrawn on the UI thread only when at least one side changed.
                    if (realTimeProfileLeft != null || realTimeProfileRight != null) {
                        runOnUiThread(() -> cropView.invalidate());
                    }
                }
            });

            realTimeThread.start();
        }
    }

    private void stopRealTimeThread() {
        // Interrupting stops the loop at its next check, so a pass already underway finishes;
        // dropping the reference lets startRealTimeThread create a fresh thread.
        if (realTimeThread != null && !realTimeThread.isInterrupted()) {
            realTimeThread.interrupt();
        }

        realTimeThread = null;
    }

    //------------------------- END REALTIME -------------------------------------

}
