/*
 * Drives the back camera through Camera2 for the acquisition screen. The constructor reads the
 * sensor's limits once. instanceCamera adds the preview, and open starts the device once its
 * surface exists. onOpened builds both readers, then configure makes a session. Setters for focus,
 * exposure, zoom and crop store volatile fields from any thread and post repeat, which rebuilds
 * the preview request from them on the camera thread. Picture requests wait in mWaiting until a
 * session is configured; capture then queues each target, so handle can pair images with requests
 * in order. Quick frames become .RAW files on the saver thread, and their paths and call intervals
 * are kept under locks for the screen.
 */
package com.ixvetro.dropometer.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixvetro.libdropometer.model.Project;
import com.ixvetro.libdropometer.service.IxvetroLogger;
import com.ixvetro.libdropometer.util.ImageDecoder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Camera2 wrapper of the image acquisition screen: a TextureView preview of the back camera, JPEG
 * pictures in mode 0, YUV pictures in modes 1 and 2, and in mode 2 quick pictures written as .RAW
 * files into the project folder.
 *
 * Threads: the CameraCharacteristicsCallBack methods run on the main thread. Camera, session and
 * ImageReader callbacks, processImage and onPrepared run on the "CameraV2" thread. .RAW files are
 * written on a saver thread.
 *
 * The camera opens when the TextureView's SurfaceTextureListener reports the surface. Under
 * Robolectric a test does that itself: the TextureView is child 0 of the frame, and
 * getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), w, h) on the main
 * thread opens the camera. Pictures are delivered with {@link #deliver(Image)}.
 */
public class CameraV2 {

    private static final String TAG = "CameraV2";
    // Focus progress steps per diopter.
    private static final int FOCUS_STEPS = 10;
    // Photo and preview size when the camera lists no output sizes.
    private static final Size FALLBACK_SIZE = new Size(640, 480);
    /**
     * Upper bounds for the preview stream; previewSize keeps only outputs within both that share
     * the photo's aspect ratio.
     */
    private static final int MAX_PREVIEW_WIDTH = 1920;
    private static final int MAX_PREVIEW_HEIGHT = 1080;
    // Target of a quickPicture frame.
    private static final Object RAW = new Object();

    private final Activity mActivity;
    private final String mProjectPath;
    private final String mProjectName;
    private final CameraCallback.CameraCharacteristicsCallBack mCallback;
    private final CameraManager mManager;
    /**
     * Null when no back-facing camera is listed or the list cannot be read; open then does nothing
     * and instanceCamera reports an error.
     */
    private final String mCameraId;
    private final CameraCharacteristics mCharacteristics;
    private final Size mPhotoSize;
    /**
     * Nearest focus the lens reaches, in diopters; 0 when the key is missing, which turns manual
     * focus off.
     */
    private final float mMinFocusDistance;
    /**
     * Slider maximum for setFocus; for example 10 diopters times FOCUS_STEPS gives 100.
     */
    private final int mMaxFocus;
    /**
     * Null when compensation is unsupported or has a single value; then request never sets
     * compensation and open calls noManualExposure.
     */
    private final Range<Integer> mExposureRange;
    /**
     * May be null; setFocus and zoom then do nothing, and getPixelMMRate uses the full pixel
     * array.
     */
    private final Rect mActiveArray;
    private final float mMaxZoom;
    private final int mSensorOrientation;

    /**
     * Every CameraCharacteristicsCallBack call is posted through this handler, so the screen
     * always hears on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final HandlerThread mThread;
    private final Handler mHandler;
    /**
     * A single thread writes the .RAW files one after another in the order saveRaw queues them.
     */
    private final ExecutorService mSaver = Executors.newSingleThreadExecutor();

    private TextureView mTextureView;
    private Surface mPreviewSurface;

    // Camera thread only.
    private CameraDevice mDevice;
    /**
     * Null from the moment a new session is asked for until onConfigured, so whenConfigured queues
     * work in between.
     */
    private CameraCaptureSession mSession;
    // Outputs of the last session asked for: -1 none, 0 preview + JPEG, 1 preview + YUV.
    private int mConfig = -1;
    /**
     * Both readers are created in onOpened at the photo size; only the one of the current
     * configuration is an output of the session.
     */
    private ImageReader mJpegReader;
    private ImageReader mYuvReader;
    /**
     * Makes onCameraReady fire once, on the first configured session only, and not on later
     * reconfigurations.
     */
    private boolean mReady;
    /**
     * Set by release on the camera thread; callbacks that arrive afterwards close the device or
     * ignore images instead of using it.
     */
    private boolean mReleased;
    /**
     * Runnables that were asked for while no session was configured; onConfigured runs them in
     * arrival order.
     */
    private final List<Runnable> mWaiting = new ArrayList<>();
    // Targets of the requested pictures in request order: a PictureCallback or RAW.
    private final Queue<Object> mJpegTargets = new ArrayDeque<>();
    /**
     * The two queues are separate because each reader's images are matched against their own
     * format's requests only.
     */
    private final Queue<Object> mYuvTargets = new ArrayDeque<>();
    private String mSeries = "";
    /**
     * Set per series from the project's picture count and advanced by one for every saved .RAW
     * frame.
     */
    private int mTrialNumber;

    /**
     * Written on the main thread by open and read on the camera thread by release; it tells
     * release whether quitting the thread is left to the device callback.
     */
    private volatile boolean mOpening;
    /**
     * The volatile fields are set from the caller's thread and read on the camera thread when
     * request builds a request.
     */
    private volatile int mMode;
    private volatile Rect mCropArea;
    private volatile Integer mFocus;
    private volatile MeteringRectangle[] mFocusRegions;
    private volatile Integer mExposure;
    private volatile Rect mZoomRegion;
    /**
     * The zoom fields are not volatile and are only touched by handleZoom, setZoom and zoom on the
     * caller's thread.
     */
    private float mZoom = 1;
    private float mPinchZoom;
    private float mPinchDistance;

    /**
     * Filled on the saver thread and read by the screen, so every access locks the list.
     */
    private final List<String> mImageNames = new ArrayList<>();
    private final List<Long> mTimes = new ArrayList<>();
    private long mLastQuick;

    /**
     * Picks the first back-facing camera in the list order and caches its limits. Every missing
     * characteristic falls back to a default, such as orientation 90, zoom 1 or the 640x480 photo
     * size, so the object works without a camera.
     */
    public CameraV2(Activity activity, String projectPath, String projectName, CameraCallback.CameraCharacteristicsCallBack callback) {
        mActivity = activity;
        mProjectPath = projectPath;
        mProjectName = projectName;
        mCallback = callback;
        mManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);

        String id = null;
        CameraCharacteristics characteristics = null;
        try {
            for (String i : mManager.getCameraIdList()) {
                CameraCharacteristics c = mManager.getCameraCharacteristics(i);
                Integer facing = c.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    id = i;
                    characteristics = c;
                    break;
                }
            }
        } catch (CameraAccessException e) {
            IxvetroLogger.writeLine(TAG, "No camera list: " + e.getMessage());
        }
        mCameraId = id;
        mCharacteristics = characteristics;

        Float minFocus = get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        mMinFocusDistance = minFocus == null ? 0 : minFocus;
        // For example, a minimum focus distance of 9.96 diopters gives round(99.6) = 100 focus
        // steps.
        mMaxFocus = Math.round(mMinFocusDistance * FOCUS_STEPS);
        Range<Integer> exposure = get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        // A range such as [0, 0] is treated as no control at all.
        mExposureRange = exposure == null || exposure.getLower().equals(exposure.getUpper()) ? null : exposure;
        mActiveArray = get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        Float maxZoom = get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        mMaxZoom = maxZoom == null ? 1 : maxZoom;
        Integer orientation = get(CameraCharacteristics.SENSOR_ORIENTATION);
        mSensorOrientation = orientation == null ? 90 : orientation;
        mPhotoSize = photoSize();

        // The camera thread starts here; it ends either in release or in the device callbacks
        // after a release, when a camera was still opening.
        mThread = new HandlerThread("CameraV2");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
    }

    /**
     * Puts the preview into the frame. The camera opens once the preview's surface exists. Without
     * a back camera onCameraError follows.
     */
    public void instanceCamera(FrameLayout frame) {
        // The listener is set before the view is attached, so the first surface it reports opens
        // the camera.
        mTextureView = new TextureView(mActivity);
        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                open(surface, width, height);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) { }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release its SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) { }
        });
        // The whole photo is stretched over the frame, so frame and photo pixels scale linearly.
        frame.addView(mTextureView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Posted rather than called, so the error reaches the screen after instanceCamera returns.
        if (mCameraId == null)
            mMainHandler.post(mCallback::onCameraError);
    }

    /** Closes the camera, stops the threads and removes the preview. */
    public void release(FrameLayout frame) {
        frame.removeView(mTextureView);
        // Posted so it runs after the camera-thread work already queued and only touches camera
        // fields on their own thread.
        mHandler.post(() -> {
            mReleased = true;
            if (mDevice != null)
                mDevice.close();
            mDevice = null;
            mSession = null;
            mWaiting.clear();
            if (mJpegReader != null)
                mJpegReader.close();
            if (mYuvReader != null)
                mYuvReader.close();
            if (mPreviewSurface != null)
                mPreviewSurface.release();
            // A camera still opening is closed and the thread ended in its callback.
            if (!mOpening)
                mThread.quitSafely();
        });
        // Files already queued are still written.
        mSaver.shutdown();
    }

    /** Stops the preview. */
    public void stopPreview() {
        // The session stays open; any later repeat, after a focus, exposure or zoom change, starts
        // the preview again.
        mHandler.post(() -> {
            if (mSession != null) {
                try {
                    mSession.stopRepeating();
                } catch (CameraAccessException e) {
                    IxvetroLogger.writeLine(TAG, "Stop preview: " + e.getMessage());
                }
            }
        });
    }

    /** Manual focus, 0 (infinity) to the setMaxFocus value (closest), in 1/10 diopter. */
    public void setFocus(int progress) {
        // Clearing the regions keeps request on the manual branch; mFocus alone would win anyway,
        // but the two settings stay exclusive.
        mFocus = progress;
        mFocusRegions = null;
        mHandler.post(this::repeat);
    }

    /** Auto focus on the point x, y of the frame; displayRotation is a Surface.ROTATION_ value. */
    public void setFocus(int x, int y, int displayRotation) {
        // Before the view is laid out its size is 0, and the division below would be undefined.
        if (mActiveArray == null || mTextureView == null || mTextureView.getWidth() == 0 || mTextureView.getHeight() == 0)
            return;
        // The tap is normalised to 0..1 in view coordinates.
        float dx = (float) x / mTextureView.getWidth();
        float dy = (float) y / mTextureView.getHeight();
        // View point to sensor point: undo the rotation from sensor to display (back camera).
        float sx, sy;
        // For example, a sensor orientation of 90 with ROTATION_0 takes the 90 case: a tap at dx
        // 0.25 and dy 0.5 becomes sensor point sx 0.5, sy 0.75.
        switch ((mSensorOrientation - displayRotation * 90 + 360) % 360) {
            case 90:
                sx = dy;
                sy = 1 - dx;
                break;
            case 180:
                sx = 1 - dx;
                sy = 1 - dy;
                break;
            case 270:
                sx = 1 - dy;
                sy = dx;
                break;
            default:
                sx = dx;
                sy = dy;
        }
        // A square of a tenth of the sensor's short side around the point.
        int size = Math.min(mActiveArray.width(), mActiveArray.height()) / 10;
        // The square is clamped to lie inside the array. With sx 0.99 on a width of 4000, 3960 -
        // 150 = 3810 is cut to 4000 - 300 = 3700.
        int left = Math.max(0, Math.min(Math.round(sx * mActiveArray.width()) - size / 2, mActiveArray.width() - size));
        int top = Math.max(0, Math.min(Math.round(sy * mActiveArray.height()) - size / 2, mActiveArray.height() - size));
        mFocusRegions = new MeteringRectangle[]{new MeteringRectangle(left, top, size, size, MeteringRectangle.METERING_WEIGHT_MAX)};
        mFocus = null;
        mHandler.post(() -> {
            // repeat first puts AUTO focus mode and the new regions into the repeating request, so
            // that the single trigger below acts on them.
            repeat();
            if (mSession == null)
                return;
            try {
                CaptureRequest.Builder builder = request(CameraDevice.TEMPLATE_PREVIEW, mPreviewSurface);
                builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
                // A one-off capture carries CONTROL_AF_TRIGGER_START; the repeating request stays
                // without a trigger.
                mSession.capture(builder.build(), null, mHandler);
            } catch (CameraAccessException e) {
                IxvetroLogger.writeLine(TAG, "Focus trigger: " + e.getMessage());
            }
        });
    }

    /** Exposure compensation, 0 to the setMaxExposure value; 0 is the darkest. */
    public void setExposure(int progress) {
        // The value is stored unchecked; request offsets it from the range's lower bound and
        // clamps the result.
        mExposure = progress;
        mHandler.post(this::repeat);
    }

    /** Pinch zoom: the distance between two pointers scales the zoom set when the second went down. */
    public void handleZoom(MotionEvent event) {
        if (event.getPointerCount() < 2)
            return;
        // The pinch distance is the straight-line distance between the first two pointers.
        float distance = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            mPinchDistance = distance;
            mPinchZoom = mZoom;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && mPinchDistance > 0) {
            // For example, a pinch starting 200 px apart at zoom 1.5 and spreading to 300 px asks
            // for 2.25, which zoom clamps to 1 to mMaxZoom.
            zoom(mPinchZoom * distance / mPinchDistance);
        }
    }

    /** Zoom level 0 (none) to 100 (the camera's largest digital zoom). */
    public void setZoom(int level) {
        // For example, a maximum of 8 and level 50 give 1 + 7 * 0.5 = 4.5.
        zoom(1 + (mMaxZoom - 1) * level / 100f);
    }

    /** Area of interest in portrait photo pixels, written into the .RAW header and the YUV result. */
    public void setCropArea(Rect r) {
        // A copy is kept, so later changes to the caller's Rect do not move the crop.
        mCropArea = r == null ? null : new Rect(r);
    }

    /** Number of pictures of the coming series; 0 ends a series and clears the image names and times. */
    public void setMultiCaptureImages(int n) {
        // Any n other than 0 is ignored.
        if (n == 0) {
            synchronized (mImageNames) {
                mImageNames.clear();
            }
            synchronized (mTimes) {
                mTimes.clear();
                // Resetting mLastQuick makes the next quickPicture start a new interval chain
                // instead of recording the gap since the old series.
                mLastQuick = 0;
            }
        }
    }

    /** 0: JPEG pictures. 1: YUV pictures. 2: YUV pictures, quickPicture writes .RAW files. */
    public void setMultiCaptureMode(int mode) {
        mMode = mode;
        // Modes 1 and 2 both ask for the YUV session; the mode itself is read again only in
        // onOpened.
        mHandler.post(() -> configure(mode != 0));
    }

    /** Sets the camera up for YUV pictures, then calls cb.onPrepared() on the camera thread. */
    public void prepareQuickPicture(CameraCallback.PictureCallback cb) {
        mHandler.post(() -> {
            // The series time stamp becomes the last part of every .RAW name of this series.
            mSeries = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
            // writeMetadata numbers the series' images on from the project's count of pictures,
            // which the screen writes to the project's file before the series.
            Project project = new Project();
            project.setProjectPath(mProjectPath);
            project.setProjectName(mProjectName);
            project.readFromJSON();
            // For example, a project with 12 pictures numbers the first file of the series 13.
            mTrialNumber = project.getNumberOfPictures() + 1;
            // When a YUV session is already configured, configure returns at once and
            // whenConfigured runs the callback immediately.
            configure(true);
            whenConfigured(() -> {
                // A failing callback must not end the camera thread.
                try {
                    cb.onPrepared();
                } catch (RuntimeException e) {
                    IxvetroLogger.writeLine(TAG, "onPrepared: " + e);
                }
            });
        });
    }

    /**
     * Takes one YUV frame and writes it as <projectPath>/<projectName>_<trial>_<series time>.RAW,
     * whose path then joins getImageNames(). The trial number, zero-padded so that the names sort
     * in capture order, is the one writeMetadata gives the image; recoverImages reads it back.
     * Records the interval since the previous call.
     */
    public void quickPicture() {
        // elapsedRealtime is monotonic, so clock changes do not affect the intervals.
        long now = SystemClock.elapsedRealtime();
        synchronized (mTimes) {
            // The first call of a chain records nothing. Calls at 1000, 1250 and 1600 ms give
            // intervals [250, 350].
            if (mLastQuick != 0)
                mTimes.add(now - mLastQuick);
            mLastQuick = now;
        }
        // The interval is recorded at call time, while the capture itself waits on the camera
        // thread for a configured session.
        mHandler.post(() -> whenConfigured(() -> capture(RAW)));
    }

    /**
     * Takes a picture: cb.processImage gets {byte[] jpeg, false} in mode 0 and
     * {byte[] nv21, true, width, height, Rect crop} in modes 1 and 2, on the camera thread.
     */
    public void takePicture(CameraCallback.PictureCallback cb) {
        // In a YUV configuration the picture comes from the YUV reader, so modes 1 and 2 both
        // deliver NV21 here.
        mHandler.post(() -> whenConfigured(() -> capture(cb)));
    }

    /** The preview as shown (view size, upright), or null without a surface. */
    public Bitmap getCurrentBitmap() {
        // getBitmap reads the view's current content on the caller's thread.
        return mTextureView == null ? null : mTextureView.getBitmap();
    }

    /** Absolute paths of the .RAW files written since the last reset, oldest first. A copy. */
    public List<String> getImageNames() {
        synchronized (mImageNames) {
            return new ArrayList<>(mImageNames);
        }
    }

    /** Intervals in ms between the quickPicture calls since the last reset. A copy. */
    public List<Long> getTimes() {
        synchronized (mTimes) {
            return new ArrayList<>(mTimes);
        }
    }

    /**
     * Millimetres at the drop per photo pixel, or -1 without the sensor's size.
     * The image calibrator is the ratio of an object's size to the size of its image on the sensor:
     * the inverse of the optical magnification, for a thin lens the object distance over the image
     * distance. The project default 5.0 takes a field five times the sensor's size.
     * mm per photo pixel = physical width / pixel array width (sensor pixel pitch, mm)
     *                    × active array pixels per photo pixel (the photo is scaled from the active array)
     *                    × calibrator.
     * Digital zoom is not included.
     */
    public double getPixelMMRate(double imageCalibrator) {
        // The two sensor keys give the physical width and the full pixel array; without either no
        // rate can be derived.
        SizeF physical = get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        Size array = get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
        if (physical == null || array == null)
            return -1;
        Rect active = mActiveArray != null ? mActiveArray : new Rect(0, 0, array.getWidth(), array.getHeight());
        double pitch = physical.getWidth() / array.getWidth();
        // The smaller ratio is taken along the less scaled axis. An active array of 4032x3024 with
        // a 4032x3024 photo gives 1.
        double scale = Math.min((double) active.width() / mPhotoSize.getWidth(), (double) active.height() / mPhotoSize.getHeight());
        // For example, a width of 6.17 mm over 4032 pixels gives a pitch of about 0.00153 mm;
        // scale 1 and calibrator 5 give about 0.00765 mm per pixel.
        return pitch * scale * imageCalibrator;
    }

    /** Ends a series: back to mode 0. */
    public void stopMultiCapture() {
        setMultiCaptureMode(0);
    }

    /**
     * Test hook: hands an image to the camera thread as the ImageReader listener does. It answers
     * the oldest picture request of its format (JPEG or YUV_420_888); one without a request is
     * dropped. The image is closed.
     */
    void deliver(Image image) {
        // Posted, so the image is handled in order with the capture requests already queued.
        mHandler.post(() -> handle(image));
    }

    private <T> T get(CameraCharacteristics.Key<T> key) {
        // Every characteristic read is null when no camera was found, which drives the
        // constructor's defaults.
        return mCharacteristics == null ? null : mCharacteristics.get(key);
    }

    /** Largest size both JPEG and YUV offer. */
    private Size photoSize() {
        StreamConfigurationMap map = get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map == null)
            return FALLBACK_SIZE;
        // Only sizes that both formats offer qualify, so JPEG and YUV pictures always have the
        // same dimensions.
        List<Size> yuv = Arrays.asList(map.getOutputSizes(ImageFormat.YUV_420_888));
        Size best = null;
        for (Size s : map.getOutputSizes(ImageFormat.JPEG))
            if (yuv.contains(s) && (best == null || s.getWidth() * s.getHeight() > best.getWidth() * best.getHeight()))
                best = s;
        return best == null ? FALLBACK_SIZE : best;
    }

    /** Largest preview size up to 1920x1080 with the photo's aspect ratio, else the photo size. */
    private Size previewSize() {
        StreamConfigurationMap map = get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map == null)
            return mPhotoSize;
        Size best = null;
        for (Size s : map.getOutputSizes(SurfaceTexture.class))
            if (s.getWidth() * mPhotoSize.getHeight() == s.getHeight() * mPhotoSize.getWidth()
                    && s.getWidth() <= MAX_PREVIEW_WIDTH && s.getHeight() <= MAX_PREVIEW_HEIGHT
                    && (best == null || s.getWidth() > best.getWidth()))
                best = s;
        return best == null ? mPhotoSize : best;
    }

    /** On the main thread, once the preview's surface exists. */
    private void open(SurfaceTexture texture, int width, int height) {
        // Without a camera there is nothing to open; instanceCamera has already posted the error.
        if (mCameraId == null)
            return;
        // The limits reach the screen before the device opens; a slider range of 0 is reported as
        // no manual control instead.
        mMainHandler.post(() -> {
            if (mMaxFocus > 0)
                mCallback.setMaxFocus(mMaxFocus);
            else
                mCallback.noManualFocus();
            if (mExposureRange != null)
                mCallback.setMaxExposure(mExposureRange.getUpper() - mExposureRange.getLower());
            else
                mCallback.noManualExposure();
            mCallback.setPhotoSize(mPhotoSize.getWidth(), mPhotoSize.getHeight());
            // The maximum area is the view's surface size at the moment it became available.
            mCallback.setMaxArea(width, height);
        });
        Size preview = previewSize();
        // The default buffer size makes the SurfaceTexture accept the chosen preview size as a
        // stream.
        texture.setDefaultBufferSize(preview.getWidth(), preview.getHeight());
        mPreviewSurface = new Surface(texture);
        try {
            // Set before openCamera, so a release posted in the meantime leaves the thread running
            // for onOpened or lost to end.
            mOpening = true;
            mManager.openCamera(mCameraId, mDeviceCallback, mHandler);
        } catch (CameraAccessException | SecurityException e) {
            // On failure no callback will come, so mOpening is cleared here.
            mOpening = false;
            IxvetroLogger.writeLine(TAG, "Open: " + e.getMessage());
            mMainHandler.post(mCallback::onCameraError);
        }
    }

    private final CameraDevice.StateCallback mDeviceCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            mOpening = false;
            // release ran while the camera was opening and skipped quitSafely, so the thread is
            // ended here.
            if (mReleased) {
                camera.close();
                mThread.quitSafely();
                return;
            }
            mDevice = camera;
            // Up to 2 JPEG and 3 YUV images may be open at once; handle closes each one, which
            // frees its slot.
            mJpegReader = ImageReader.newInstance(mPhotoSize.getWidth(), mPhotoSize.getHeight(), ImageFormat.JPEG, 2);
            mJpegReader.setOnImageAvailableListener(mImageListener, mHandler);
            mYuvReader = ImageReader.newInstance(mPhotoSize.getWidth(), mPhotoSize.getHeight(), ImageFormat.YUV_420_888, 3);
            mYuvReader.setOnImageAvailableListener(mImageListener, mHandler);
            // The session follows the mode chosen while the camera was opening.
            configure(mMode != 0);
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            lost(camera);
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            lost(camera);
        }
    };

    /**
     * Any loss is treated the same way: the device is closed and the session dropped, so repeat
     * and whenConfigured stop or wait.
     */
    private void lost(CameraDevice camera) {
        mOpening = false;
        camera.close();
        mDevice = null;
        mSession = null;
        if (mReleased)
            mThread.quitSafely();
        else
            mMainHandler.post(mCallback::onCameraError);
    }

    /**
     * Camera thread: a session with the preview and the JPEG reader, or with the YUV reader when
     * quick. Pictures asked for meanwhile wait in mWaiting.
     */
    private void configure(boolean quick) {
        int config = quick ? 1 : 0;
        // With no device yet, onOpened configures later using mMode. Asking for the current
        // configuration again is skipped.
        if (mDevice == null || mConfig == config)
            return;
        // mConfig changes before the session exists, so onConfigured can recognise a session that
        // was overtaken by a newer request.
        mConfig = config;
        mSession = null;
        ImageReader reader = quick ? mYuvReader : mJpegReader;
        try {
            // The session has exactly two outputs: the preview and the reader that matches the
            // configuration.
            mDevice.createCaptureSession(Arrays.asList(mPreviewSurface, reader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // A session asked for later replaces this one.
                    if (mDevice == null || mConfig != config)
                        return;
                    mSession = session;
                    repeat();
                    if (!mReady) {
                        mReady = true;
                        mMainHandler.post(mCallback::onCameraReady);
                    }
                    // The list is copied and cleared first, so it is empty while the waiting
                    // runnables run.
                    List<Runnable> waiting = new ArrayList<>(mWaiting);
                    mWaiting.clear();
                    for (Runnable r : waiting)
                        r.run();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    // Only a failure of the latest configuration reaches the screen.
                    if (mConfig == config)
                        mMainHandler.post(mCallback::onCameraError);
                }
            }, mHandler);
        } catch (CameraAccessException e) {
            IxvetroLogger.writeLine(TAG, "Session: " + e.getMessage());
            mMainHandler.post(mCallback::onCameraError);
        }
    }

    /** Camera thread: runs r now if a session is configured, else when it is. */
    private void whenConfigured(Runnable r) {
        // Must run on the camera thread, which owns mSession and mWaiting.
        if (mSession != null)
            r.run();
        else
            mWaiting.add(r);
    }

    /** Camera thread: the preview request with the current focus, exposure and zoom. */
    private void repeat() {
        if (mSession == null)
            return;
        try {
            // Replaces the repeating request, so every call takes the latest focus, exposure and
            // zoom.
            mSession.setRepeatingRequest(request(CameraDevice.TEMPLATE_PREVIEW, mPreviewSurface).build(), null, mHandler);
        } catch (CameraAccessException e) {
            IxvetroLogger.writeLine(TAG, "Preview: " + e.getMessage());
        }
    }

    private CaptureRequest.Builder request(int template, Surface target) throws CameraAccessException {
        // Each volatile setting is read once into a local, so one request stays consistent even if
        // a setter runs meanwhile.
        CaptureRequest.Builder builder = mDevice.createCaptureRequest(template);
        builder.addTarget(target);
        Integer focus = mFocus;
        MeteringRectangle[] regions = mFocusRegions;
        // Manual focus takes priority over tap regions and applies only when the lens can focus.
        if (focus != null && mMaxFocus > 0) {
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
            // For example, progress 35 asks for 3.5 diopters; a negative value becomes 0
            // (infinity), and the result never exceeds mMinFocusDistance.
            builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, Math.min(Math.max(focus, 0) / (float) FOCUS_STEPS, mMinFocusDistance));
        } else if (regions != null) {
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            builder.set(CaptureRequest.CONTROL_AF_REGIONS, regions);
        }
        Integer exposure = mExposure;
        if (exposure != null && mExposureRange != null)
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, mExposureRange.clamp(mExposureRange.getLower() + exposure));
        Rect zoom = mZoomRegion;
        // Without a zoom region the camera keeps its default crop.
        if (zoom != null)
            builder.set(CaptureRequest.SCALER_CROP_REGION, zoom);
        return builder;
    }

    /** Camera thread, session configured: one picture from the session's reader for target. */
    private void capture(Object target) {
        // A series uses the YUV session even for takePicture, so the configuration and not the
        // target decides the reader.
        boolean quick = mConfig == 1;
        // A quick picture of a series stopped meanwhile.
        if (target == RAW && !quick)
            return;
        ImageReader reader = quick ? mYuvReader : mJpegReader;
        try {
            // Quick pictures use the preview template, whose processing is fast.
            CaptureRequest request = request(quick ? CameraDevice.TEMPLATE_PREVIEW : CameraDevice.TEMPLATE_STILL_CAPTURE, reader.getSurface()).build();
            mSession.capture(request, null, mHandler);
            (quick ? mYuvTargets : mJpegTargets).add(target);
        } catch (CameraAccessException e) {
            IxvetroLogger.writeLine(TAG, "Capture: " + e.getMessage());
        }
    }

    private final ImageReader.OnImageAvailableListener mImageListener = reader -> {
        // After release no further image is taken from a reader.
        if (!mReleased)
            handle(reader.acquireNextImage());
    };

    /** Camera thread: answers the oldest request of the image's format. */
    private void handle(Image image) {
        if (image == null)
            return;
        boolean jpeg = image.getFormat() == ImageFormat.JPEG;
        // The oldest target of that format answers the image. With no target, poll gives null and
        // the image is only closed.
        Object target = (jpeg ? mJpegTargets : mYuvTargets).poll();
        Object[] arg = null;
        // A bad frame or a failing callback must not end the camera thread.
        try {
            try {
                if (target == RAW)
                    saveRaw(image);
                else if (target != null && jpeg)
                    arg = new Object[]{bytes(image.getPlanes()[0].getBuffer()), false};
                else if (target != null)
                    arg = new Object[]{ImageDecoder.toNV21(image), true, image.getWidth(), image.getHeight(), mCropArea};
            } finally {
                // The image is closed before the callback, so the callback only sees copied bytes
                // and values, never image buffers.
                image.close();
            }
            if (arg != null)
                ((CameraCallback.PictureCallback) target).processImage(arg);
        } catch (RuntimeException e) {
            IxvetroLogger.writeLine(TAG, "Picture: " + e);
        }
    }

    private static byte[] bytes(ByteBuffer buffer) {
        // Copies every remaining byte of the plane; for JPEG that is the whole compressed picture.
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    /** Camera thread: copies the luma and queues the .RAW file. */
    private void saveRaw(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        byte[] luma = new byte[width * height];
        // The row stride can exceed the width, so rows are copied one by one. With width 640 and
        // stride 704, row 1 starts at buffer offset 704.
        for (int row = 0; row < height; row++) {
            buffer.position(row * plane.getRowStride());
            buffer.get(luma, row * width, width);
        }
        Rect crop = mCropArea;
        // Without a crop the interest area is the whole portrait photo.
        Rect interest = crop != null ? crop : new Rect(0, 0, height, width);
        // The trial number is used and then advanced. For example, project NAME with next trial 13
        // gives NAME_00013_<series>.RAW.
        File file = new File(mProjectPath, String.format(Locale.US, "%s_%05d_%s.RAW", mProjectName, mTrialNumber++, mSeries));
        // The luma is already a private copy, so the image can be closed while the file is
        // written.
        mSaver.execute(() -> writeRaw(file, luma, width, height, interest));
    }

    /**
     * Saver thread. The format ImageAnalyzer reads: four lines ending in '\n' (a title,
     * "width#height", the zoom crop "l#t#r#b" in landscape pixels, here the whole frame, and the
     * interest area "l#t#r#b" in portrait photo pixels), then width*height luma bytes.
     */
    private void writeRaw(File file, byte[] luma, int width, int height, Rect interest) {
        // For a 640x480 frame without a crop, the header is RAW, 640#480, 0#0#640#480 and
        // 0#0#480#640, each line ending in '\n'.
        String header = "RAW\n"
                + width + "#" + height + "\n"
                + "0#0#" + width + "#" + height + "\n"
                + interest.left + "#" + interest.top + "#" + interest.right + "#" + interest.bottom + "\n";
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            out.write(header.getBytes(StandardCharsets.US_ASCII));
            out.write(luma);
        } catch (IOException e) {
            IxvetroLogger.writeLine(TAG, "Writing " + file + ": " + e.getMessage());
            // A file that failed to write is never listed.
            return;
        }
        // Paths are added after a complete write, in the order the saver finishes them.
        synchronized (mImageNames) {
            mImageNames.add(file.getAbsolutePath());
        }
    }

    /**
     * A centred crop of the active array; for example, zoom 2 on 4000x3000 gives 2000x1500
     * starting at 1000,750.
     */
    private void zoom(float factor) {
        if (mActiveArray == null)
            return;
        // The factor is clamped to 1 to mMaxZoom, and the clamped value becomes the base of the
        // next pinch.
        mZoom = Math.max(1, Math.min(factor, mMaxZoom));
        int width = Math.round(mActiveArray.width() / mZoom);
        int height = Math.round(mActiveArray.height() / mZoom);
        int left = (mActiveArray.width() - width) / 2;
        int top = (mActiveArray.height() - height) / 2;
        mZoomRegion = new Rect(left, top, left + width, top + height);
        // The new region takes effect in the next repeating request.
        mHandler.post(this::repeat);
    }
}
