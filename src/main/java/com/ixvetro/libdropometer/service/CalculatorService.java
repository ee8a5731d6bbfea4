/*
 * Runs drop-image analysis and physical calculations off the main thread for bound clients, shows
 * their progress in a notification, and can start screen mirroring. Every task added through the
 * add methods takes an id from getNextId, which raises leftToFinish. The task then runs on a
 * one-thread calculation pool, a four-thread saver pool or a plain thread. When a task finishes it
 * posts a Message with its id to SHandler, and handleMessage turns that id into a remaining count
 * for the notification. In multi-working mode calculation tasks wait in pendingWorks, and each
 * CalculationWorker starts the next one through processStack. setIntentCaller must be called
 * before any notification is built.
 */
package com.ixvetro.libdropometer.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.renderscript.Allocation;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixvetro.libdropometer.BuildConfig;
import com.ixvetro.libdropometer.util.Config;
import com.ixvetro.libdropometer.R;
import com.ixvetro.libdropometer.edgeDetection.EDSpecialized;
import com.ixvetro.libdropometer.edgeDetection.ExperimentalEdgeDetector;
import com.ixvetro.libdropometer.edgeDetection.iEdgeDetection;
import com.ixvetro.libdropometer.mirror.Mirroring;
import com.ixvetro.libdropometer.model.IndividualProjectDetail;
import com.ixvetro.libdropometer.model.PhysicData;
import com.ixvetro.libdropometer.model.Project;
import com.ixvetro.libdropometer.model.TrialJSON;
import com.ixvetro.libdropometer.processing.AngleDetector2;
import com.ixvetro.libdropometer.processing.Calculator;
import com.ixvetro.libdropometer.processing.Converter;
import com.ixvetro.libdropometer.processing.ImageAnalyzer;
import com.ixvetro.libdropometer.processing.JNIWrapper;
import com.ixvetro.libdropometer.util.ImageDecoder;
import com.ixvetro.libdropometer.util.Util;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalculatorService extends Service {

    private static final String TAG = "Calculator Service";

    /**
     * Holds the service only weakly, so messages still queued after the service is destroyed do
     * not keep it in memory and are simply dropped once it is collected.
     */
    private static class SHandler extends Handler {
        private final WeakReference<CalculatorService> serviceReference;

        SHandler(CalculatorService service) {
            serviceReference = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            CalculatorService service = serviceReference.get();
            if (service != null) {
                service.handleMessage(msg);
            }
        }
    }

    /**
     * Runs on the looper of the thread that created mHandler in onCreate. The remaining count is
     * leftToFinish minus the finished id: with ids 1 to 3 issued, a message for id 2 shows 1 left
     * and id 3 shows 0.
     */
    public void handleMessage(Message msg) {
        /* We get the message (msg) from every thread*/
        publishProgress(getLeftToFinish() - msg.getData().getInt(KEY, 0), (Project) msg.getData().getSerializable(PROJECT));

        // Zero or less means no id issued after this one is still outstanding, so the progress
        // notification is removed and the wake lock and foreground state are dropped.
        if (getLeftToFinish() - msg.getData().getInt(KEY, 0) <= 0) { //if done set background
            NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                mNotificationManager.cancel(ID);
            }
            goBackground();
        }
        // Read by clients through getLastResult as the time of the most recent completion message.
        lastResult = System.currentTimeMillis();

    }

    /********************************************Binder interface***************************************************/
    class MyBinder extends Binder {
        CalculatorService getService() {
            return CalculatorService.this;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a fresh binder, but every one of them returns the same service instance.
        return new MyBinder();
    }


    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    /**********************************************Calculator Service***********************************************/

    //Constants
    private static final String PROJECT = "project";
    /**
     * Bundle key for the finished task's id. handleMessage reads it with a default of 0, so a
     * message without it counts as id 0.
     */
    private static final String KEY = "Finished";
    /**
     * With a single thread, calculations run one at a time in submission order, which processStack
     * relies on to chain queued tasks.
     */
    private static final int N_THREADS = 1;
    /**
     * Raw camera frames are saved on up to four threads at once, independent of the calculation
     * pool.
     */
    private static final int N_THREADS_SAVER = 4;
    //Notifications
    private static final int ID = 9999; //for notification
    private static final int ID_MIRROR = 99; //for notification
    /**
     * When true, calculation tasks are queued in pendingWorks instead of going straight to the
     * pool. multiWorkingReady is true when no queued worker is running, so the next add must call
     * processStack itself.
     */
    private boolean multiWorking;
    /**
     * Reset by cancelMultiImage and decremented through reduceMultiWorkingImages.
     */
    private int multiWorkingTotalImages;
    private boolean multiWorkingReady;

    /********************************************Threading***************************************************/
    private ExecutorService saverPool;
    private ExecutorService pool;
    private Mirroring mMirror;


    //Notifications
    Notification.Builder builder;
    Notification notification;
    /**
     * Keeps the last Calculator built by doCalculation. It is overwritten on each run.
     */
    Calculator mCalculator;
    String progress;   // Notification Text Elements

    // Whether is working or not
    boolean calculating;
    /**
     * Issued-id counter raised by getNextId. handleMessage and publishProgress compare task ids
     * against it to derive progress.
     */
    int leftToFinish;
    /**
     * Set by each worker to its own id when it finishes.
     */
    int lastFinish;
    Long lastResult = 0L;

    /**
     * Partial wake lock taken in goForeground with a timeout and released in goBackground. It
     * stays null when no PowerManager is available.
     */
    PowerManager.WakeLock wl;

    /**
     * Queued calculations for multi-working mode, consumed one per call by processStack.
     */
    Queue<CalculationTaskData> pendingWorks;
    /**
     * Image paths of trials the client cancelled. A worker whose trial path is listed skips the
     * calculation and removes one occurrence of the path.
     */
    ArrayList<String> removed;

    private OnResultCallback onResultCallback;
    private MirrorCallback mirrorCallback;
    /**
     * Last project touched by an add call or worker. addAnalyzeTask uses it for its progress
     * notification and cancelMultiImage writes pending trials into its trial file.
     */
    private Project lastProject;

    @Override
    public void onCreate() {
        super.onCreate();
        setCalculating(false);
        progress = "Ready";
        leftToFinish = 0;
        lastFinish = 0;
        lastProject = null;
        multiWorkingReady = false;
        multiWorkingTotalImages = 0;
        removed = new ArrayList<>();
        pendingWorks = new LinkedList<>();
        multiWorking = false;
        final PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) {
            // The tag string only labels the lock. PARTIAL keeps the CPU running while the screen
            // may turn off.
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Ixvetro:Calculator Service");
        } else {
            wl = null;
            IxvetroLogger.writeLine(TAG, "Error getting power manager");
        }
        pool = Executors.newFixedThreadPool(N_THREADS);
        // Created here, on the thread that runs onCreate, so completion messages from worker
        // threads are handled on that thread.
        mHandler = new SHandler(this);
        saverPool = Executors.newFixedThreadPool(N_THREADS_SAVER);
        // The instance is not kept; only the effects of its constructor matter here.
        new ExperimentalEdgeDetector(getApplicationContext());

    }

    /**
     * A new Mirroring is built only when none is active; otherwise the call changes nothing except
     * storing a non-null callback. The mirror is assigned before the network checks, so after an
     * early return here a later call finds it set and does nothing until stopMirror clears it.
     */
    public void activateMirror(@NonNull Activity activity, @Nullable String accountCode, @Nullable Project currentProject,
                               @Nullable IndividualProjectDetail currentTrial, MirrorCallback callback) {
        if (callback != null) {
            this.mirrorCallback = callback;
        }

        if (mMirror == null) {
            mMirror = new Mirroring(activity);
            ConnectivityManager connMgr = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connMgr == null) {
                if (mirrorCallback != null) {
                    mirrorCallback.onErrorGettingIP();
                }
                return;
            } else {
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

                if (networkInfo == null || !networkInfo.isConnected()) {
                    if (mirrorCallback != null) {
                        mirrorCallback.onDisconnectedPhone();
                    }
                    return;
                } else {
                    // A cellular connection is reported to the client but does not stop the setup.
                    if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        if (mirrorCallback != null) {
                            mirrorCallback.onCellularNetwork(true);
                        }
                    }
                }
            }

            String ip = null;
            String ipv6 = null;
            // Any dotted four-part number counts as IPv4. Every other non-loopback address is
            // taken as IPv6.
            Pattern IPv4RegEx = Pattern.compile("^(?:\\d{1,3}\\.){3}\\d{1,3}$");
            Matcher IPv4RegExMatcher;
            try {
                Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                while (en.hasMoreElements()) {
                    NetworkInterface intf = en.nextElement();
                    // Each interface is scanned only while one of the two address kinds is still
                    // missing. Within an interface, a later match overwrites an earlier one.
                    if (ip == null || ipv6 == null) {
                        Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                        while (enumIpAddr.hasMoreElements()) {
                            InetAddress inetAddress = enumIpAddr.nextElement();
                            if (!inetAddress.isLoopbackAddress()) {
                                String current = inetAddress.getHostAddress();
                                IPv4RegExMatcher = IPv4RegEx.matcher(current);
                                if (IPv4RegExMatcher.matches()) {
                                    ip = current;
                                } else {
                                    ipv6 = current;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) { IxvetroLogger.writeLine(TAG, "Error getting ip address"); }

            // IPv4 is preferred, and the IPv6 address is shown only when no IPv4 address was
            // found.
            if (ip == null) {
                ip = ipv6;
            }

            if (ip == null && ipv6 == null) {
                if (mirrorCallback != null) {
                    mirrorCallback.onErrorGettingIP();
                }
            } else {
                final NotificationManager mNotificationManager =
                        (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                if (mNotificationManager != null) {
                    Intent resultIntent = new Intent(this,intentCaller);


                    // An account code takes precedence; the project and trial are attached only
                    // without one, and the trial only together with a project.
                    if (accountCode != null) {
                        resultIntent.putExtra("account", accountCode);
                    } else {
                        if (currentProject != null) {
                            resultIntent.putExtra(PROJECT, currentProject);
                            if (currentTrial != null) {
                                resultIntent.putExtra("trial", currentTrial);
                            }
                        }
                    }
                    // This uses the same request code and target class as publishProgress, so
                    // Android treats both as one PendingIntent, and FLAG_UPDATE_CURRENT replaces
                    // its extras with whichever notification was built last.
                    PendingIntent resultPendingIntent = PendingIntent.getActivity(this, ID, resultIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                    String NOTIFICATION_CHANNEL_ID = createNotificationChannel();

                    builder = new Notification.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(String.format(Locale.getDefault(), "%s %s\n", getString(R.string.mirror_activate), ip))
                            .setContentIntent(resultPendingIntent)
                            .setSmallIcon(R.drawable.ic_stat_status_icon_white_07);
                    notification = builder.build();

                    IxvetroLogger.writeLine(TAG, "Notifying");
                    mNotificationManager.notify(ID_MIRROR, notification);
                } else {
                    IxvetroLogger.writeLine(TAG, "no notification manager!");
                }
            }
        }

    }

    @NonNull
    private String createNotificationChannel() {
        String NOTIFICATION_CHANNEL_ID = "my_service";
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                "My Background Service",  NotificationManager.IMPORTANCE_LOW);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(chan);
        return NOTIFICATION_CHANNEL_ID;
    }

    /**
     * Passes an activity result on to the active mirror and ignores it when mirroring is off.
     */
    public void onPermissionResult(int resultCode, Intent data) {
        if (mMirror != null) {
            mMirror.onResult(resultCode, data);
        }
    }

    /**
     * Clearing mMirror lets the next activateMirror build a fresh instance. The mirror
     * notification is cancelled even when no mirror was active.
     */
    public void stopMirror() {
        if (mMirror != null) {
            mMirror.stop();
            mMirror = null;
        }
        final NotificationManager mNotificationManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null)
            mNotificationManager.cancel(ID_MIRROR);
    }

    /**
     * A negative count takes the non-positive path of publishProgress: it creates the channel,
     * builds a notification, then cancels it and drops to background.
     */
    public void preloadService() {
        publishProgress(-10, null);
    }

    /**
     * Callers take an id first, so leftToFinish is at least 1 here and publishProgress takes the
     * positive branch. That branch leaves a built notification for startForeground instead of
     * dropping straight back to background. The wake lock expires by itself after 500 ms.
     */
    private synchronized void goForeground() {
        setCalculating(true);
        if (wl != null) {
            wl.acquire(500);
        }
        publishProgress(getLeftToFinish(), null);
        startForeground(ID, notification);
    }

    @SuppressLint("StringFormatInvalid")
    private synchronized void publishProgress(int left, Project p) {
        progress = String.format(Locale.getDefault(), "%s %d", getString(R.string.leftToFinish), left);
        lastProject = p;

        Intent resultIntent = new Intent(this,intentCaller);

        // The project, possibly null, travels with the notification intent so the opened activity
        // can show it.
        resultIntent.putExtra(PROJECT, p);
        String NOTIFICATION_CHANNEL_ID = createNotificationChannel();
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, ID, resultIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        builder = new Notification.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(progress)
                .setContentIntent(resultPendingIntent)
                .setSmallIcon(R.drawable.ic_stat_status_icon_white_07);

        if (left > 0) {
            builder = builder.setProgress(getLeftToFinish(), getLeftToFinish() - left, false);
        } else {
            builder = builder.setContentText(getString(R.string.msg_ready));
            this.goBackground();
        }
        notification = builder.build();

        final NotificationManager mNotificationManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            if (left > 0) {
                mNotificationManager.notify(ID, notification);
            } else {
                // At zero and below, the notification is posted with auto-cancel and then
                // cancelled right away, so nothing stays visible. The two branches differ only in
                // when goBackground runs.
                if (left == 0) {
                    this.goBackground();
                    builder.setAutoCancel(true);
                    notification = builder.build();
                    mNotificationManager.notify(ID, notification);
                    mNotificationManager.cancel(ID);
                } else {
                    builder.setAutoCancel(true);
                    notification = builder.build();
                    mNotificationManager.notify(ID, notification);
                    mNotificationManager.cancel(ID);
                    this.goBackground();
                }
            }
        } else {
            IxvetroLogger.writeLine(TAG, "NPE changing notification");
        }
    }

    Handler mHandler;
    /***************************************************interaction with API****************************************************/


    public Long getLastResult() {
        return lastResult;
    }

    /**
     * The id is taken before anything else so that goForeground and the progress notification
     * already count this task.
     */
    public void addCalculationTask(Project p, IndividualProjectDetail ipd, Bitmap image, boolean extendedPoints) {
        int id = this.getNextId();

        if (!this.isCalculating()) {
            this.goForeground();
        }

        // Queued tasks keep neither the bitmap nor the extended-point flag. Their worker reloads
        // the image from the trial's path and uses the project's smart contact point setting.
        if (multiWorking) {
            pendingWorks.add(new CalculationTaskData(p, ipd, id, p.isSmartContactPoint()));
            this.publishProgress(id, p);
            // Only when no queued worker is running does this call start the chain. Otherwise the
            // running worker picks the task up from its finally block.
            if (multiWorkingReady) {
                multiWorkingReady = false;
                processStack();
            }
        } else {
            if (onResultCallback != null) {
                onResultCallback.onTaskAdded();
            }
            // The image may be null, in which case the worker reads it from the trial's image
            // path.
            CalculationWorker worker = new CalculationWorker();
            worker.setId(id);
            worker.setmProject(p);
            worker.setIpd(ipd);
            worker.setImage(image);
            worker.setExtendedPoint(extendedPoints);
            this.publishProgress(leftToFinish, p);
            pool.execute(worker);
        }

    }

    /**
     * Same flow as addCalculationTask, except that the caller's auto contact point flag replaces
     * the project's setting and the extended-point option is left off.
     */
    public void addCalculationTaskTEST(Project p, IndividualProjectDetail ipd, Bitmap image, boolean autoContactPoint, int y, int y2) {
        int id = this.getNextId();

        if (!this.isCalculating()) {
            this.goForeground();
        }

        if (multiWorking) {
            // Only y is kept for queued tasks; y2 applies to the direct path only.
            pendingWorks.add(new CalculationTaskData(p, ipd, id, autoContactPoint, y));
            if (multiWorkingReady) {
                multiWorkingReady = false;
                processStack();
            }
        } else {
            if (onResultCallback != null) {
                onResultCallback.onTaskAdded();
            }
            CalculationWorker worker = new CalculationWorker();
            worker.setId(id);
            worker.setmProject(p);
            worker.setIpd(ipd);
            worker.setImage(image);
            worker.setAutoContactPoint(autoContactPoint);
            worker.y = y;
            worker.y2 = y2;
            this.publishProgress(leftToFinish, p);
            pool.execute(worker);
        }

    }

    /**
     * Outside multi-working mode, saving runs on its own thread, and that thread then queues the
     * calculation.
     */
    public void addSaveFileTask(Project p, IndividualProjectDetail idp, Bitmap b, int num) {
        if (!multiWorking) {
            int id = this.getNextId();

            SaveFileWorker sfw = new SaveFileWorker();
            sfw.setId(id);
            sfw.setmProject(p);
            sfw.setmTrial(idp);
            sfw.setSavedBitmap(b);
            sfw.setTrialNum(num);
            lastProject = p;
            if (!this.isCalculating()) {
                this.goForeground();
            } else {
                publishProgress(id, p);
            }
            if (onResultCallback != null) {
                onResultCallback.onTaskAdded();
            }
            new Thread(sfw).start();
        } else {
            // cancelMultiImage writes the pending trial into this project's trial file.
            lastProject = p;
            // In multi-working mode the image is written on the calling thread, the trial is
            // marked as not calculating, and no id is taken or progress message sent.
            try {
                IxvetroLogger.writeLine("CameraTimeTraceFINAL", String.format("Saving img: %d at %d", idp.getmTrialNumber(), System.currentTimeMillis()));
                Util.saveFile(Util.createImageFile(p, idp, true), b, p, idp, true);
                IxvetroLogger.writeLine("CameraTimeTraceSave", "saved: " + System.currentTimeMillis());

                idp.setCalculating(false);
                IxvetroLogger.writeLine("CameraTimeTrace", "writing metadata: " + System.currentTimeMillis());
                TrialJSON.rewriteTrial(idp, new File(p.getTrialFilePath()));

            } catch (Exception e) {
                IxvetroLogger.writeLine(TAG, "Error saving image " + e.getMessage());
            } finally {
                IxvetroLogger.writeLine("CameraTimeTraceFINAL", String.format("Finish img: %d at %d", idp.getmTrialNumber(), System.currentTimeMillis()));
            }
        }

    }

    /**
     * Runs on the saver pool, so several frames can be written at once. No id is taken, so these
     * saves do not change the progress count.
     */
    public void addSaveFileTask(Project p, Allocation a, int num, int width, int height, float roll, int series, int current, int total) {
        SaveFileWorkerRaw sfw = new SaveFileWorkerRaw(a, width, height, num, p, roll, series, current, total);
        lastProject = p;
        Log.v("CameraTimeTrace", "starting thread " + System.currentTimeMillis());
        saverPool.execute(sfw);
    }

    /**
     * Only marks the trial by its image path. A worker already past its skip check still finishes
     * it.
     */
    public void removeTask(IndividualProjectDetail ipd) {
        removed.add(ipd.getmImagePath());
    }

    /**
     * stopForeground(false) leaves the notification in place, so it is cancelled explicitly
     * afterwards. The wake lock may already have expired, hence the isHeld check.
     */
    public synchronized void goBackground() {
        this.setCalculating(false);
        stopForeground(false);
        if (wl != null && wl.isHeld()) {
            wl.release();
        }
        NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(ID);
        }
    }

    public void stop() {
        if (handlerThread != null) handlerThread.quit();
        stopSelf();
    }

    /**
     * Reads the image at the given path, optionally binarizes it, then runs the same segmentation
     * as analyze(Bitmap).
     */
    public Bitmap analyze(String path, boolean imgProc) {
        Bitmap b = ImageAnalyzer.readImage(path, this);
        if (imgProc) {
            b = ImageAnalyzer.binarize(b);
        }
        return analyze(b);
    }

    /**
     * lock serializes the native segmentation in analyze. lockWorker serializes image loading
     * inside calculation workers.
     */
    final Object lock = new Object();
    final Object lockWorker = new Object();

    public Bitmap analyze(Bitmap sourceDisplay) {
        // In ADSAD builds no segmentation is done and the input bitmap is returned unchanged.
        if (BuildConfig.DROP == Config.ADSAD) {
            return sourceDisplay;
        }
        Bitmap structuredDisplay = null;
        synchronized (lock) {
            // Preprocessing and otsu3 are repeated until otsu3 returns a bitmap. A null from
            // preprocessing or any exception ends the loop with a null result instead.
            while (structuredDisplay == null) {
                try {
                    Bitmap b = ImageAnalyzer.preprocessImage(sourceDisplay);
                    if (b != null) {
                        // BuildConfig.CLUSTER_NUMBER is passed to otsu3 as its cluster count.
                        structuredDisplay = JNIWrapper.otsu3(b, sourceDisplay.getWidth(), sourceDisplay.getHeight(), BuildConfig.CLUSTER_NUMBER);
                    } else {
                        IxvetroLogger.writeLine(TAG, "Error processing image, required libraries not loaded");
                        return null;
                    }
                } catch (Exception e) {
                    IxvetroLogger.writeLine(TAG, "Error processing image");
                    return null;
                }
            }
            lock.notify();
        }

        return structuredDisplay;
    }

    HandlerThread handlerThread;

    public void setOnResultCallback(OnResultCallback onResultCallback) {
        this.onResultCallback = onResultCallback;
    }

    public void setMirrorCallback(MirrorCallback mirrorCallback) {
        this.mirrorCallback = mirrorCallback;
    }


    Class intentCaller;


    /**
     * The completion message is always posted, even without a callback or after an error, so the
     * progress count still advances. The bitmap is analyzed only when a callback is registered.
     */
    public void addAnalyzeTask(Bitmap bitmap, final int imgId) {
        final int id = getNextId();
        if (!this.isCalculating()) {
            this.goForeground();
        } else {
            publishProgress(id, lastProject);
        }
        new Thread(() -> {
            Log.d("debugging", "Running analize task for: " + (onResultCallback == null));
            if (onResultCallback != null) {
                Bitmap resBitmap = analyze(bitmap);
                Log.d("debugging", "Analize finished for" + imgId);
                double angle = -1;
                try {
                    // Only tilted builds measure an angle. Other builds report -1.
                    if (BuildConfig.DROP == Config.TILTED) {
                        AngleDetector2 angleDetector = new AngleDetector2(resBitmap);
                        angle = angleDetector.getAngle();
                        IxvetroLogger.writeLine(TAG, "Angle: " + angle);
                    }
                    Log.d("debugging", "Calling back with id: " + imgId);
                    onResultCallback.onAnalyzeResult(resBitmap, imgId, angle);
                } catch (Exception e) {
                    IxvetroLogger.writeLine(TAG, "Error calculating angle");
                    e.printStackTrace();
                }
            }
            // The Bundle carries a null project, so the resulting progress notification opens the
            // activity without one.
            Message m = mHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt(KEY, id);
            b.putSerializable(PROJECT, null);
            m.setData(b);
            mHandler.sendMessage(m);
            lastFinish = id;
        }).start();
    }

    /**
     * Rotates about the origin with filtering on. Bitmap.createBitmap places the result at the
     * rotated bounds, so a 180 degree turn keeps the width and height.
     */
    private static Bitmap RotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Computes one trial: it loads the image if none was given, runs doCalculation, stores the
     * cleaned results into the trial and project, and always reports completion and starts the
     * next queued task.
     */
    private class CalculationWorker implements Runnable {


        Project mProject;
        IndividualProjectDetail ipd;
        /**
         * Stays at -10 until a result code is set, including when the trial is skipped.
         */
        int res = -10;
        int id = 0;
        Bitmap processedImage = null;
        public void setImage(Bitmap image) {
            this.processedImage = image;
        }
        boolean autoContactPoint;
        boolean extendedPoint = false;
        int y = -1;
        int y2 = -1;
        /**
         * True only when the worker loaded the bitmap itself. Only then is the bitmap recycled
         * after use, so a caller's bitmap is never recycled here.
         */
        boolean freeBitmap = false;
        /**
         * Set when a caller supplied the auto contact point flag. Without it run falls back to the
         * project's setting.
         */
        boolean isSmartSet = false;

        void setmProject(Project mProject) {
            this.mProject = mProject;
        }

        void setIpd(IndividualProjectDetail ipd) {
            this.ipd = ipd;
        }

        public int getRes() {
            return res;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setAutoContactPoint(boolean autoContactPoint) {
            this.autoContactPoint = autoContactPoint;
            isSmartSet = true;
        }

        void setExtendedPoint(boolean extendedPoint) {
            this.extendedPoint = extendedPoint;
        }

        @Override
        public void run() {


            Message m;
            Bundle b;
            try {
                // Both direct tasks and queued tasks go through this check. Queued tasks always
                // carry an explicit flag from processStack.
                if (!isSmartSet) {
                    autoContactPoint = mProject.isSmartContactPoint();
                }
                lastProject = mProject;
                PhysicData mPhysicData = null;
                List<Point> finalBorder = null;
                boolean skip = false;
                if (ipd != null) {
                    if (removed.contains(ipd.getmImagePath())) skip = true;
                }
                if (!skip) {
                    int polynomial = -1;
                    // Sessile builds use the project's polynomial and tilted builds always use 5.
                    // All other builds keep -1, which affects the area and volume check further
                    // down.
                    if (BuildConfig.DROP == Config.SESSILE) {
                        polynomial = mProject.getPolynomial();
                    } else if (BuildConfig.DROP == Config.TILTED) {
                        polynomial = 5;
                    }
                    float finalAngle = mProject.getTiltedAngle();
                    // first we read the bitmap from memory
                    if (processedImage == null) {
                        freeBitmap = true;
                        synchronized (lockWorker) {
                            // Without a trial there is no path to load from. The return still runs
                            // the finally block, so the progress message and the next queued task
                            // are still dispatched.
                            if (ipd == null) {
                                res = OnResultCallback.IMAGE_ERROR; // Can't find bitmap
                                if (onResultCallback != null) {
                                    onResultCallback.onCalculationResult(null, res, null);
                                }
                                return;
                            }
                            processedImage = CalculatorService.this.analyze(ipd.getmImagePath(), false);
                            if (processedImage != null) {
                                // cropped and tilted images
                                if (finalAngle != 0.0f) {
                                    Matrix matrix = new Matrix();
                                    matrix.postRotate(-finalAngle);
                                    processedImage = Bitmap.createBitmap(processedImage, 0, 0, processedImage.getWidth(), processedImage.getHeight(), matrix, false);
                                }
                            } else {
                                if (onResultCallback != null) {
                                    onResultCallback.onCalculationResult(null, OnResultCallback.IMAGE_ERROR, null);
                                }
                                return;
                            }
                        }
                        // Only self-loaded images are turned upside down, either for FLIP builds
                        // or when the project's gravity is negative. A bitmap passed in by the
                        // caller is used as given.
                        if (BuildConfig.FLIP || (lastProject != null && lastProject.getGravity() < 0)) {
                            processedImage = RotateBitmap(processedImage, 180);
                            IxvetroLogger.writeLine(TAG, " Flipping image");
                        }
                    }
                    double prevAngle = -1;
                    // Sessile and energy builds pass the previous trial's angle to the calculator.
                    // Other builds pass -1.
                    if (BuildConfig.DROP == Config.SESSILE || (BuildConfig.DROP == Config.ENERGY)) {
                        prevAngle = mProject.getAngleByTrialNumber(ipd.getmTrialNumber() - 1);
                    }

                    CalculationResult result = doCalculation(mProject, processedImage, autoContactPoint, extendedPoint, prevAngle);

                    if (freeBitmap) {
                        processedImage.recycle();
                    }
                    mPhysicData = result.getmPhysicData();
                    res = result.getRes();
                    finalBorder = result.getFinalBorder();
                    // Only a plain OK result is stored. OK_CAPILLARY skips this even though
                    // doCalculation has already switched the project to polynomial 5.
                    if (res == OnResultCallback.OK && mPhysicData != null && ipd != null) {
                        // NaN or infinite values are replaced before storing: 0 for surface
                        // tension and -1 for each contact angle.
                        if (!Double.valueOf(mPhysicData.getSurfaceTension()).isNaN() && !Double.valueOf(mPhysicData.getSurfaceTension()).isInfinite()) {
                            ipd.setmSurfaceTension(mPhysicData.getSurfaceTension());
                        } else {
                            ipd.setmSurfaceTension(0);
                        }
                        if (!Double.valueOf(mPhysicData.getContactAngle()).isNaN() && !Double.valueOf(mPhysicData.getContactAngle()).isInfinite()) {
                            ipd.setAngleL(mPhysicData.getContactAngle());
                        } else {
                            ipd.setAngleL(-1);
                        }
                        if (!Double.valueOf(mPhysicData.getContactAngleR()).isNaN() && !Double.valueOf(mPhysicData.getContactAngleR()).isInfinite()) {
                            ipd.setAngleR(mPhysicData.getContactAngleR());
                        } else {
                            ipd.setAngleR(-1);
                        }


                        // Per-trial angles are kept only for projects without a fitted polynomial.
                        if (mProject.getPolynomial() <= 0) {
                            mProject.addAngleForTrialNumber(ipd.getmTrialNumber(), mPhysicData.getContactAngle());

                        }
                        if (BuildConfig.DROP != Config.ADSAD) {
                            int left;
                            int right;
                            // Whichever end of the joined border has the smaller x is the left
                            // contact point. With a first point at x 40 and a last at x 300, index
                            // 0 is left. Both contact points are then kept as the project's start
                            // values for the next image.
                            if (finalBorder.get(0).x < finalBorder.get(finalBorder.size() - 1).x) {
                                left = 0;
                                right = finalBorder.size() - 1;
                            } else {
                                left = finalBorder.size() - 1;
                                right = 0;
                            }
                            ipd.setLeftContactPointX(finalBorder.get(left).x);
                            ipd.setLeftContactPointY(finalBorder.get(left).y);
                            ipd.setRightContactPointX(finalBorder.get(right).x);
                            ipd.setRightContactPointY(finalBorder.get(right).y);
                            mProject.setInitialL(ipd.getLeftContactPointX());
                            mProject.setInitialR(ipd.getRightContactPointX());
                            mProject.writeJSON();


                            // Area and volume are stored for pendant builds, and for sessile
                            // builds with a negative polynomial. A NaN in either value sets both
                            // to 0.
                            if (BuildConfig.DROP == Config.PENDANT || (polynomial < 0 && BuildConfig.DROP == Config.SESSILE)) {
                                if (!Double.valueOf(mPhysicData.getArea()).isNaN() && !Double.valueOf(mPhysicData.getVolume()).isNaN()) {
                                    ipd.setArea(mPhysicData.getArea());
                                    ipd.setVolume(mPhysicData.getVolume());
                                } else {
                                    ipd.setArea(0);
                                    ipd.setVolume(0);
                                }
                            }
                            // The Neumann energy is computed only in energy builds with algorithm
                            // 0, from the project's St1st value and both contact angles.
                            if (BuildConfig.DROP == Config.ENERGY && mProject.getAlg() == 0) {
                                if (!Double.valueOf(mPhysicData.getContactAngle()).isNaN() && !Double.valueOf(mPhysicData.getContactAngleR()).isNaN()) {
                                    double energyNeumann = Calculator.calculateEnergyNeumann(mProject.getSt1st(), mPhysicData.getContactAngle(), mPhysicData.getContactAngleR());
                                    ipd.setEnergy(energyNeumann);
                                } else {
                                    ipd.setEnergy(0);
                                }
                            }
                            ipd.setCalculating(false);
                            TrialJSON.rewriteTrial(ipd, new File(mProject.getTrialFilePath()));
                        }

                    }
                } else {
                    // Consumes one occurrence of the path, so cancelling the same trial twice
                    // skips two runs of it.
                    removed.remove(removed.indexOf(ipd.getmImagePath()));
                }
                if (ipd != null) {
                    // The project's CSV is regenerated after every run with a trial, whether it
                    // was calculated, skipped or stored nothing.
                    TrialJSON.convertToCSV(mProject, getApplicationContext());
                }
                if (onResultCallback != null) {

                    onResultCallback.onCalculationResult(mPhysicData, res, finalBorder);

                }
            } catch (Exception e) {
                // On any failure the trial is saved as not calculating and the client gets
                // CALCULATION_ERROR with no data.
                IxvetroLogger.writeLine(TAG, " " + e.getMessage());
                if (ipd != null) {
                    ipd.setCalculating(false);
                    TrialJSON.rewriteTrial(ipd, new File(mProject.getTrialFilePath()));
                }
                e.printStackTrace();
                res = OnResultCallback.CALCULATION_ERROR;
                if (onResultCallback != null) {
                    onResultCallback.onCalculationResult(null, res, null);
                }
            } finally {
                m = mHandler.obtainMessage();
                b = new Bundle();
                // The trial is written once more here, so it always ends up marked as not
                // calculating, whichever path ran above.
                if (ipd != null && mProject != null) {
                    ipd.setCalculating(false);
                    TrialJSON.rewriteTrial(ipd, new File(mProject.getTrialFilePath()));
                }
                // mProject is cleared before it is put in the Bundle, so the message always
                // carries a null project.
                mProject = null;
                ipd = null;
                processedImage = null;
                b.putInt(KEY, id); /*identifying the message object*/
                b.putSerializable(PROJECT, mProject);
                m.setData(b);
                mHandler.sendMessage(m);
                lastFinish = id;

                // Starts the next queued task when in multi-working mode. Otherwise it only sets
                // multiWorkingReady.
                processStack();

            }

        }
    }

    /**
     * Returns a result code, the computed data and the joined border. ADSAD builds skip edge
     * detection and compute from the project alone, with no border.
     */
    private CalculationResult doCalculation(Project p, Bitmap processedImage, boolean autoContactPoint, boolean extendedPoint, double prevAngle) {
        // now we perform the calculation
        PhysicData mPhysicData = null;
        if (BuildConfig.DROP == Config.ADSAD) {
            mPhysicData = calculateADSAD(p);
            if (mPhysicData == null) {
                return new CalculationResult(null, OnResultCallback.CALCULATION_ERROR, null);
            }
            return new CalculationResult(mPhysicData, OnResultCallback.OK, null);
        }
        int res = OnResultCallback.OK;
        iEdgeDetection mEdgeDetection = new EDSpecialized();
        boolean autoPoint = false;
        // Automatic contact point search applies only when extended mode is off.
        if (!extendedPoint && autoContactPoint) {
            autoPoint = true;
        }
        List<List<Point>> border = null;
        IxvetroLogger.writeLine(TAG, String.format("Initial info: %d, %d, %d, %d, %d", p.getLine(), p.getInitialL(), p.getInitialR(), p.getLineL(), p.getLineR()));
        mEdgeDetection.initialize(p.getInitialL(), p.getInitialR(), p.getLine(), p.getLineL(), p.getLineR(), processedImage, extendedPoint, autoPoint);
        border = mEdgeDetection.getBorders();

        // An empty (not null) border triggers a second detection with extended mode forced on. The
        // second try keeps the original autoPoint value.
        if (border != null && border.size() < 1 && !extendedPoint) {
            mEdgeDetection = new EDSpecialized();
            mEdgeDetection.initialize(p.getInitialL(), p.getInitialR(), p.getLine(), p.getLineL(), p.getLineR(), processedImage, true, autoPoint);
            border = mEdgeDetection.getBorders();

        }
        // now we join all the contours
        List<Point> finalBorder = new ArrayList<>();
        Converter con;
        // Image size in physical units. With a pixel size, a 1000 by 800 image at 0.01 per pixel
        // becomes 10 by 8. Without one, the project's conversion size is used when set and no
        // polynomial is in use; otherwise plain pixels.
        if (p.getPixelSize() > 0) {
            con = new Converter(processedImage, processedImage.getWidth() * p.getPixelSize(), processedImage.getHeight() * p.getPixelSize());
        } else if (p.getConversionHeight() > 0 && p.getPolynomial() <= 0) {
            con = new Converter(processedImage, p.getConversionWidth(), p.getConversionHeight());
        } else {
            con = new Converter(processedImage, processedImage.getWidth(), processedImage.getHeight());
        }
        // A usable border needs at least one contour and at least 10 points in the first contour.
        // Anything less is reported as BORDER_ERROR with null data.
        if (border == null || border.size() < 1 || border.get(0).size() < 10) {
            res = OnResultCallback.BORDER_ERROR;
            IxvetroLogger.writeLine(TAG, "No borders " + (border == null) + ", " + (border == null ? 0 : border.size()) + ", "
                    + (border == null || border.isEmpty() ? 0 : border.get(0).size()));

        } else {
            // Contours are joined in detection order. The contact point code in the worker reads
            // the ends of this list.
            for (List<Point> segment : border) {
                finalBorder.addAll(segment);
            }
            // We select a calculation algorithm
            try
            {
                int pol = -1;
                // Tilted builds, and any image where a capillary is found, use a fifth-degree
                // polynomial. Otherwise the project's polynomial is used.
                if (BuildConfig.DROP == Config.TILTED || mEdgeDetection.hasCapillary()) {
                    pol = 5;
                } else {
                    pol = p.getPolynomial();
                }
                int lineOfImage = -1;
                if (extendedPoint) {
                    lineOfImage = p.getLine();
                }
                // Only the size of gravity is passed. Its sign matters only for the 180 degree
                // flip when the worker loads the image.
                mCalculator = new Calculator(border, con, Math.abs(p.getGravity()), p.getDifferential(), BuildConfig.DROP == Config.PENDANT, pol, mEdgeDetection.getPlatformAngle(), false, lineOfImage);
                mCalculator.angle = mEdgeDetection.getPlatformAngle();
                mPhysicData = mCalculator.calculate(prevAngle);
                // The first capillary found in a project without a polynomial stores 5 in the
                // project, so later images take the polynomial path directly.
                if (mEdgeDetection.hasCapillary() && p.getPolynomial() < 0) {
                    res = OnResultCallback.OK_CAPILLARY;
                    p.setPolynomial(5);
                    p.writeJSON();
                }
                if (pol > 0) {
                    fixAngle(mPhysicData, mEdgeDetection.getPlatformAngle());
                }
            } catch (Exception e) {
                res = OnResultCallback.CALCULATION_ERROR;
                IxvetroLogger.writeLine(TAG, "Error calculating: " + e.getMessage());
                // The callback is invoked here with the partial border, and the worker then
                // reports CALCULATION_ERROR a second time with no border.
                if (onResultCallback != null) {
                    onResultCallback.onCalculationResult(null, res, finalBorder);
                }
                return new CalculationResult(null, res, null);
            }


        }

        return new CalculationResult(mPhysicData, res, finalBorder);
    }

    /**
     * Catches any exception and returns null, which doCalculation turns into CALCULATION_ERROR.
     */
    private PhysicData calculateADSAD(Project p) {
        Calculator calculator = new Calculator(p);

        try {
            return calculator.calculate(-1);
        } catch (Exception e) {
            IxvetroLogger.writeLine(TAG, "Error calculating: " + e.getMessage());
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Adds the platform tilt to the left angle and subtracts it from the right. With a tilt of 2,
     * angles 80 and 78 become 82 and 76.
     */
    private void fixAngle(PhysicData mPhysicData, float angle) {
        mPhysicData.setContactAngle(mPhysicData.getContactAngle() + angle);
        mPhysicData.setContactAngleR(mPhysicData.getContactAngleR() - angle);
    }

    //Getters and setters.

    public synchronized boolean isCalculating() {
        return calculating;
    }

    public void setLastProject(Project mProject) {
        lastProject = mProject;
    }


    /**
     * Turning the mode on marks the queue ready so the first added task starts at once. Turning it
     * off leaves pendingWorks untouched, and processStack then stops polling it.
     */
    public void setMultiWorking(boolean working) {
        this.multiWorking = working;
        if (working) {
            multiWorkingReady = true;
        }
    }

    /**
     * Writes pending trials into the last project's trial file, the project that the multi-working
     * save path stores in lastProject.
     */
    public void cancelMultiImage() {
        multiWorkingTotalImages = 0;
        if (lastProject != null) {
            TrialJSON.writePendingTrial(new File(lastProject.getTrialFilePath()));
        }
    }


    /**
     * Everything a queued calculation needs except the bitmap. The worker reloads the bitmap from
     * the trial's image path.
     */
    private class CalculationTaskData {
        Project project;
        IndividualProjectDetail idp;
        int id;
        boolean autoContactPoint;
        public int y;

        CalculationTaskData(Project p, IndividualProjectDetail idp, int id, boolean autoContactPoint) {
            this.project = p;
            this.idp = idp;
            this.id = id;
            this.autoContactPoint = autoContactPoint;
        }

        CalculationTaskData(Project p, IndividualProjectDetail idp, int id, boolean autoContactPoint, int y) {
            this.project = p;
            this.idp = idp;
            this.id = id;
            this.autoContactPoint = autoContactPoint;
            this.y = y;
        }

        public Project getProject() {
            return project;
        }

        public int getId() {
            return id;
        }

        public IndividualProjectDetail getIdp() {
            return idp;
        }

        public boolean isAutoContactPoint() {
            return autoContactPoint;
        }
    }

    /**
     * Starts at most one queued task per call. Because each worker calls this again when done,
     * queued tasks run strictly one after another. When the queue is empty or the mode is off, the
     * flag tells the next add to restart the chain.
     */
    private void processStack() {
        if (!pendingWorks.isEmpty() && multiWorking) {

            CalculationTaskData todo = pendingWorks.poll();
            if (todo != null) {
                CalculationWorker job = new CalculationWorker();
                job.setmProject(todo.getProject());
                job.setIpd(todo.getIdp());
                job.setId(todo.getId());


                job.setAutoContactPoint(todo.isAutoContactPoint());
                if (todo.y != -1) {
                    job.y = todo.y;
                }

                todo.getIdp().getmTrialNumber();
                pool.execute(job);
            }
        } else {
            multiWorkingReady = true;
        }


    }

    //Threading helpers

    private synchronized int getNextId() {
        return ++leftToFinish;
    }


    /**
     * Returns the count after decrementing, so the caller can test for zero directly.
     */
    synchronized int reduceMultiWorkingImages() {
        return --multiWorkingTotalImages;
    }


    private synchronized int getLeftToFinish() {
        return leftToFinish;
    }

    private synchronized void setLeftToFinish(int leftToFinish) {
        this.leftToFinish = leftToFinish;
    }

    private synchronized void setCalculating(boolean calculating) {
        this.calculating = calculating;
    }

    public void setIntentCaller(Class intentCaller) {
        this.intentCaller = intentCaller;
    }

    //Workers
    private class SaveFileWorker implements Runnable {
        Project mProject;
        IndividualProjectDetail mTrial;
        Bitmap savedBitmap;
        int id;
        int trialNum;

        void setmProject(Project mProject) {
            this.mProject = mProject;
        }

        void setmTrial(IndividualProjectDetail mTrial) {
            this.mTrial = mTrial;
        }

        void setSavedBitmap(Bitmap savedBitmap) {
            this.savedBitmap = savedBitmap;
        }

        public void setId(int id) {
            this.id = id;
        }

        void setTrialNum(int trialNum) {
            this.trialNum = trialNum;
        }

        @Override
        public void run() {

            Message m;
            Bundle b;
            lastProject = mProject;
            try {
                IxvetroLogger.writeLine(TAG, "Running savefile");
                Util.saveFile(Util.createImageFile(mProject, mTrial, true), savedBitmap, mProject, mTrial, true);
                savedBitmap = null;
                TrialJSON.rewriteTrial(mTrial, new File(mProject.getTrialFilePath()));

                // This takes a new, higher id before this worker's completion message is sent. The
                // message therefore still shows at least one task left instead of ending
                // foreground.
                addCalculationTask(mProject, mTrial, null, false);

            } catch (Exception e) {
                IxvetroLogger.writeLine(TAG, "Error saving image " + e.getMessage());
            } finally {
                // The completion message has no project entry, so handleMessage reads a null
                // project.
                m = mHandler.obtainMessage();
                b = new Bundle();
                b.putInt(KEY, id); /*identifying the message object*/
                m.setData(b);
                mHandler.sendMessage(m);
                lastFinish = id;
            }

        }
    }

    /**
     * Turns one raw camera frame into a new trial image. Only the last frame of a series publishes
     * the pending trials, and only a single shot outside multi-working mode queues a calculation.
     */
    class SaveFileWorkerRaw implements Runnable {
        Project mProject;
        Allocation data;
        int width;
        int height;
        int picture;
        float roll;
        int series;
        int current;
        int total;

        SaveFileWorkerRaw(Allocation data, int width, int height, int picture, Project p, float roll, int series, int current, int total) {
            this.data = data;
            this.height = height;
            this.width = width;
            this.picture = picture;
            this.mProject = p;
            this.roll = roll;
            this.series = series;
            this.current = current;
            this.total = total;
        }

        @Override
        public void run() {
            boolean done = false;
            lastProject = mProject;
            IndividualProjectDetail ipd = new IndividualProjectDetail();
            ipd.setmTrialNumber(picture);
            ipd.setmDeviceRoll(roll);
            if (BuildConfig.DROP == Config.ENERGY) {
                ipd.setSerie(series);
            }
            ipd.setCalculating(false);
            Bitmap finalimg;
            // The frame is cropped only when all four project bounds are set. Any bound of -1
            // saves the full frame.
            if (mProject.getLeft() == -1 || mProject.getRight() == -1 || mProject.getTop() == -1 || mProject.getBottom() == -1) {
                finalimg = ImageDecoder.Allocation2SaveReadyTiff(data, width, height, null, getApplicationContext());
            } else {
                Rect r = new Rect(mProject.getLeft(), mProject.getTop(), mProject.getRight(), mProject.getBottom());
                finalimg = ImageDecoder.Allocation2SaveReadyTiff(data, width, height, r, getApplicationContext());
            }
            try {
                // total above 1 tells saveFile that the image is part of a multi-image series.
                Util.saveFile(Util.createImageFile(mProject, ipd, false), finalimg, mProject, ipd, total > 1);
                done = true;
            } catch (Exception e) {
                IxvetroLogger.writeLine(TAG, "Error writing file on disk");
            } finally {
                if (done) {

                    // current counts from 0, so with a total of 3 only the frame with current 2
                    // writes the pending trials and notifies the client.
                    if (current >= total - 1) {
                        TrialJSON.writePendingTrial(new File(mProject.getTrialFilePath()));
                        if (onResultCallback != null) onResultCallback.onNewResult();
                        IxvetroLogger.writeLine(TAG, "Writing pendant trials");
                    }
                    // A single shot is marked as calculating and saved before its calculation is
                    // queued without a bitmap.
                    if (!multiWorking && total == 1) {
                        ipd.setCalculating(true);
                        TrialJSON.rewriteTrial(ipd, new File(mProject.getTrialFilePath()));
                        addCalculationTask(mProject, ipd, null, false);
                    }
                } else {
                    IxvetroLogger.writeLine(TAG, "done is false");
                }

                Log.w("CameraTimeTraceFINAL", String.format("Finish img none: %d at %d", ipd.getmTrialNumber(), System.currentTimeMillis()));
            }


        }
    }

}
