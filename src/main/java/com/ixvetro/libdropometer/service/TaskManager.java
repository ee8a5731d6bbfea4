/*
 * A single shared instance forwards requests to a bound CalculatorService. Each public request is
 * packed into an Object array whose first element is an op code, added to a queue, and then
 * checkService either starts a bind or drains the queue. Requests made before the service is
 * connected therefore wait and run in arrival order once onServiceConnected drains the queue.
 * processQueue casts the array elements by position, so each enqueue method and its switch case
 * must agree on the array layout. The callers and the connection callbacks share cs, connecting
 * and the queue.
 */
package com.ixvetro.libdropometer.service;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.renderscript.Allocation;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixvetro.libdropometer.model.IndividualProjectDetail;
import com.ixvetro.libdropometer.model.Project;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class TaskManager extends Application {

    private static final String TAG = "TaskManager";
    /**
     * Built directly by getTaskManager, and it binds through the stored context field rather than
     * through itself.
     */
    private static TaskManager instance = null;
    private Context context;

    /**
     * Op codes, stored boxed as element 0 of each queued array and unboxed by the switch in
     * processQueue.
     */
    private final static int ADD_SAVE = 0;
    private final static int ADD_SAVE_RAW = 1;
    private final static int GO_BACKGROUND = 2;
    private final static int CHECK_RESULTS = 3;
    private final static int PRELOAD = 4;
    private final static int SET_CALLBACK = 5;
    private final static int REMOVE_TASK = 6;
    private final static int ADD_CALCULATION_TASK = 7;
    private final static int ADD_ANALYZE_TASK = 8;
    private final static int SET_MULTI_IMAGE = 9;
    private final static int SET_CLASS_CALLER = 10;
    private final static int CANCEL_MULTI_IMAGE = 11;
    private final static int ACTIVATE_MIRROR = 12;
    private final static int ON_RESULT_MIRROR = 13;
    private final static int STOP_MIRROR = 14;

    private final static int ADD_CALCULATION_TASK_TEST = 70;
    /**
     * Unbounded, so add never blocks, and poll returns null when the queue is empty, which ends
     * the drain loop.
     */
    Queue<Object[]> ops;
    OnResultCallback resultCallback;

    CalculatorService cs = null;
    /**
     * Timestamp of the last result already reported. It starts at construction, so results older
     * than the manager are never announced.
     */
    long lastResult = System.currentTimeMillis();

    CalculatorService.MyBinder myBinder = null;
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cs = null;
            // When the flag is set, a lost connection triggers an immediate rebind through the
            // current context. The flag is cleared first, so this happens once for each time it is
            // set.
            if (uncleanExit) {
                uncleanExit = false;
                connecting = true;
                boundContext = instance.context;
                instance.context.bindService(new Intent(instance.context, CalculatorService.class), mServiceConnection, BIND_AUTO_CREATE);
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast only succeeds for a binder from the same process, as with a local service
            // binder.
            myBinder = (CalculatorService.MyBinder) service;
            cs = myBinder.getService();
            // Drains everything queued while binding. connecting is cleared before the drain, so an
            // op queued during or after it is drained by its own checkService call.
            connecting = false;
            processQueue();
        }
    };

    /**
     * True from bindService until onServiceConnected, and while it is true checkService only
     * leaves ops queued. boundContext holds the context the last bind used, so unbinding goes
     * through the same one.
     */
    boolean connecting = false;
    boolean uncleanExit = false;
    Context boundContext = null;

    /**
     * Every call replaces the stored context with con, even when con is null. For example, the
     * first call with activity A binds through A, and a later call with B only swaps context to B,
     * so boundContext stays A.
     */
    public static synchronized TaskManager getTaskManager(Context con) {
        if (instance == null) {

            IxvetroLogger.writeLine(TAG, "TaskManager is null");

            synchronized (TaskManager.class) {
                instance = new TaskManager();
                instance.context = con;
                instance.ops = new LinkedBlockingQueue<Object[]>();
                instance.uncleanExit = false;
                instance.cs = null;
                // Here cs is null and connecting is false, so this starts the bind while the queue
                // is still empty.
                instance.checkService();
                instance.lastResult = System.currentTimeMillis();
            }
        }

        synchronized (TaskManager.class) {
            instance.context = con;
        }
        if (con == null) {
            IxvetroLogger.writeLine(TAG, "Context is not assigned or parameter is null");
        }

        return instance;
    }

    /**
     * Unbinds only while connected, and cs is cleared even if unbindService throws.
     */
    public void disconnectService() {
        try {
            if (cs != null)
                boundContext.unbindService(mServiceConnection);
        } catch (Exception e) {
            IxvetroLogger.writeLine(TAG, "Error disconnecting the service");
        }
        // No disconnect callback follows an unbind, so the next request binds again.
        cs = null;
    }

    /**
     * Starts a bind, or drains the queue, without adding an op.
     */
    public synchronized void instantiateCalculatorService() {
        checkService();
    }

    /**
     * The layout {ADD_SAVE, p, ipd, b, num} matches the ADD_SAVE case, which reads indexes 1 to 4.
     */
    public synchronized void addSaveFileTask(Project p, IndividualProjectDetail ipd, Bitmap b, int num) {
        Object[] arg = {ADD_SAVE, p, ipd, b, num};
        ops.add(arg);
        checkService();
    }

    /**
     * Ten elements, where roll is boxed as a Float and read back with a float cast.
     */
    public synchronized void addRawSaveFileTask(Project p, Allocation alloc, int num, int width,int height, float roll, int series, int current, int total) {
        Object[] arg = {ADD_SAVE_RAW, p, alloc, num, width,height, roll, series, current, total};
        ops.add(arg);
        checkService();
    }

    /**
     * Returns false while unbound or mid-bind, even if work is waiting in the queue.
     */
    public synchronized boolean isRunning() {
        return cs != null && cs.isCalculating();
    }

    /**
     * The check is queued, so it runs after the ops queued before it and only once the service is
     * bound.
     */
    public synchronized void areNewResults() {
        Object[] arg = {CHECK_RESULTS};
        ops.add(arg);
        checkService();
    }

    /**
     * No context gives a null intent; if a bind is in progress, nothing happens; if cs is null and
     * there is an intent, it binds; otherwise it drains the queue. If both cs and context are
     * null, processQueue logs and returns, leaving the ops queued.
     */
    private synchronized void checkService() {

        Intent intent = null;

        if (instance.context == null) {
            IxvetroLogger.writeLine(TAG, "Context null!!!!");
        } else {
            intent = new Intent(instance.context, CalculatorService.class);
        }

        // While a bind is in progress, the queue is processed once the service connects. Without a
        // context the ops stay queued until a call with one.
        if (!connecting) {
            if (cs == null && intent != null) {
                try {
                    connecting = true;
                    boundContext = instance.context;
                    instance.context.bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
                } catch (Exception e) {
                    IxvetroLogger.writeLine(TAG, "Error binding service");
                }
            } else {
                processQueue();
            }
        }

    }

    /**
     * Each op is removed before it runs, so one that throws is logged and dropped, not retried,
     * and the loop goes on to the next.
     */
    private synchronized void processQueue() {
        if (cs == null) {
            IxvetroLogger.writeLine(TAG, "Executing queue with cs=null");
            return;
        }
        Object[] op = ops.poll();
        while (op != null) {
            try {
                // Element 0 is a boxed Integer, and a code that matches no case is polled and
                // discarded.
                switch ((int) op[0]) {
                    case ADD_SAVE:
                        cs.addSaveFileTask((Project) op[1], (IndividualProjectDetail) op[2], (Bitmap) op[3], (int) op[4]);
                        break;
                    case ADD_SAVE_RAW:
                        Log.v("CameraTimeTrace","lauching service for raw save "+System.currentTimeMillis());

                        cs.addSaveFileTask((Project) op[1], (Allocation) op[2], (int) op[3], (int) op[4],(int) op[5], (float) op[6], (int) op[7], (int) op[8], (int) op[9]);
                        break;
                    case GO_BACKGROUND:
                        cs.goBackground();
                        break;
                    case CHECK_RESULTS:
                        // Fires the callback at most once per check, however many results the
                        // service produced since lastResult.
                        if (lastResult < cs.getLastResult()) {
                            lastResult = cs.getLastResult();
                            if (resultCallback != null) {
                                resultCallback.onNewResult();
                            }
                        }
                        break;
                    case PRELOAD:
                        cs.preloadService();
                        break;
                    case SET_CALLBACK:
                        cs.setOnResultCallback((OnResultCallback) op[1]);
                        break;
                    case REMOVE_TASK:
                        cs.removeTask((IndividualProjectDetail) op[1]);
                        break;
                    case ADD_CALCULATION_TASK:
                        cs.addCalculationTask((Project) op[1], (IndividualProjectDetail) op[2], (Bitmap) op[3], (boolean) op[4]);
                        break;
                    case ADD_CALCULATION_TASK_TEST:
                        cs.addCalculationTaskTEST((Project) op[1], (IndividualProjectDetail) op[2], (Bitmap) op[3], (boolean) op[4], (int) op[5], (int) op[6]);
                        break;
                    case ADD_ANALYZE_TASK:
                        cs.addAnalyzeTask((Bitmap) op[1], (int) op[2]);
                        break;
                    case SET_MULTI_IMAGE:
                        cs.setMultiWorking((boolean) op[1]);
                        break;
                    case SET_CLASS_CALLER:
                        cs.setIntentCaller((Class) op[1]);
                        break;
                    case CANCEL_MULTI_IMAGE:
                        cs.cancelMultiImage();
                        break;
                    case ON_RESULT_MIRROR:
                        cs.onPermissionResult((int)op[1], (Intent) op[2]);
                        break;
                    case ACTIVATE_MIRROR:
                        // The activity's runtime class replaces any class set earlier through
                        // SET_CLASS_CALLER.
                        cs.setIntentCaller(op[1].getClass());
                        cs.activateMirror((Activity) op[1], (String) op[2], (Project) op[3], (IndividualProjectDetail) op[4], (MirrorCallback) op[5]);
                        break;

                    case STOP_MIRROR:
                        cs.stopMirror();
                        break;
                }
            } catch (Exception e) {
                // The op code is logged as its number.
                IxvetroLogger.writeLine(TAG, "Error processing queue - Call: " + op[0]);
                IxvetroLogger.writeLine(TAG, e.getMessage());
                e.printStackTrace();
            }
            op = ops.poll();
        }

    }

    public void preloadService() {
        Object[] arg = {PRELOAD};
        ops.add(arg);
        checkService();
    }

    /**
     * Kept locally too, so CHECK_RESULTS can call it directly, and also forwarded to the service
     * once it is bound.
     */
    public void setOnResultCallback(OnResultCallback callback) {
        resultCallback = callback;
        Object[] arg = {SET_CALLBACK, callback};
        ops.add(arg);
        checkService();
    }

    public void addAnalyzeTask(Bitmap b, int imgId) {
        Object[] arg = {ADD_ANALYZE_TASK, b, imgId};
        ops.add(arg);
        checkService();
    }

    public void addCalculationTask(Project p, IndividualProjectDetail ipd, Bitmap b, boolean extendedPoints) {
        Object[] arg = {ADD_CALCULATION_TASK, p, ipd, b, extendedPoints};
        ops.add(arg);
        checkService();
    }

    public void setMultiImage(boolean on) {
        Object[] arg = {SET_MULTI_IMAGE, on};
        ops.add(arg);
        checkService();
    }

    public void setClassCaller(Class className) {
        Object[] arg = {SET_CLASS_CALLER, className};
        ops.add(arg);
        checkService();
    }

    public void cancelMultiImage() {
        Object[] arg = {CANCEL_MULTI_IMAGE};
        ops.add(arg);
        checkService();
    }

    boolean isMirroring = false;
    /**
     * A second call before stopMirror is ignored. The flag marks that activation was queued, and
     * only stopMirror clears it.
     */
    public void ActivateMirror(@NonNull Activity activity, @Nullable String accountCode, @Nullable Project project, @Nullable IndividualProjectDetail trial, @Nullable MirrorCallback callback) {
        if(!isMirroring) {
            Object[] arg = {ACTIVATE_MIRROR, activity, accountCode, project, trial, callback};
            ops.add(arg);
            checkService();
            isMirroring = true;
        }
    }
    /**
     * Hands the permission request's resultCode and data to the service's onPermissionResult
     * through the queue.
     */
    public void onMirrorPermissionResult(int resultCode, Intent data) {
        Object[] arg = {ON_RESULT_MIRROR, resultCode, data};
        ops.add(arg);
        checkService();
    }
    public void stopMirror() {
        Object[] arg = {STOP_MIRROR};
        ops.add(arg);
        checkService();
        // Cleared as soon as the stop is queued, so a new ActivateMirror is accepted at once and
        // queued behind the stop.
        isMirroring = false;
    }

    /**
     * Reports this class's own flag, not the service's mirroring state.
     */
    public boolean isMirroring() {
        return isMirroring;
    }
}
