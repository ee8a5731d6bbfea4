/*
 * Runs the calculation service end to end under Robolectric. Before each test, a real
 * CalculatorService is created and its binder is handed to the application's bindService.
 * TaskManager's singleton is then cleared and rebuilt, and a callback pushes every calculation
 * error code into a queue. The helpers build a project with an empty trial file, save a synthetic
 * photo as a trial, queue its calculation and pump the main looper until one code arrives. The
 * tests check the stored trial, the CSV of measures, the error codes for a blank and a missing
 * image, rebinding after a disconnect, and the service stopping itself.
 */
package com.ixvetro.libdropometer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Looper;

import com.ixvetro.libdropometer.PendantDrop;
import com.ixvetro.libdropometer.model.IndividualProjectDetail;
import com.ixvetro.libdropometer.model.PhysicData;
import com.ixvetro.libdropometer.model.Project;
import com.ixvetro.libdropometer.model.TrialJSON;
import com.ixvetro.libdropometer.util.Util;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** The calculation job as the app runs it: TaskManager binds CalculatorService and queues trials. */
@RunWith(RobolectricTestRunner.class)
public class CalculatorServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The result callback fills this queue. calculate expects exactly one entry per run and polls
     * it away, so a second run in the same test starts from an empty queue.
     */
    private final BlockingQueue<Integer> codes = new LinkedBlockingQueue<>();
    private CalculatorService service;
    private TaskManager taskManager;

    @Before
    public void bindService() throws Exception {
        // The host's part: Robolectric hands bindService the binder of a real service.
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(CalculatorService.class);
        // Robolectric hands this binder to any bindService call for CalculatorService, so
        // TaskManager talks to the same service object the test inspects.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CalculatorService.class), service.onBind(null));
        // The manager is a process-wide singleton: each test's application gets a new one.
        Field instance = TaskManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Without this reset, getTaskManager would return the manager built with an earlier test's
        // application.
        instance.set(null, null);
        taskManager = TaskManager.getTaskManager(app);
        taskManager.setClassCaller(Activity.class);
        // Only onCalculationResult records anything; the other callbacks are left empty.
        taskManager.setOnResultCallback(new OnResultCallback() {
            @Override
            public void onCalculationResult(PhysicData pd, int error, List<Point> profile) {
                codes.add(error);
            }

            @Override
            public void onAnalyzeResult(Bitmap origin, int error, double value) {
            }

            @Override
            public void onNewResult() {
            }

            @Override
            public void onTaskAdded() {
            }
        });
        // Runs the work posted to the main looper, such as the connection from the bind, before
        // any test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a project in the temporary folder, with its trial file created as an empty array
     * before the project JSON is written. The tests pass -1 as the pixel size for a project
     * without one.
     */
    private Project project(double pixelSize) throws Exception {
        Project p = new Project("drop", folder.getRoot().getAbsolutePath(), "12/15 10:00AM", "", "", false, "");
        p.setTrialFilePath(folder.newFile("trials.json").getAbsolutePath());
        p.setPixelSize(pixelSize);
        TrialJSON.newTrialArray(new File(p.getTrialFilePath()));
        p.writeJSON();
        return p;
    }

    private IndividualProjectDetail save(Project p, Bitmap photo) throws Exception {
        IndividualProjectDetail trial = new IndividualProjectDetail();
        trial.setmTrialNumber(p.incrementNumberOfPictures());
        // Saves the photo through createImageFile and saveFile, the same path UtilTest checks,
        // which also records the trial in the trial file.
        Util.saveFile(Util.createImageFile(p, trial, true), photo, p, trial, false);
        return trial;
    }

    /** The one code called back once the service has finished the calculation. */
    private int calculate(Project p, IndividualProjectDetail trial) throws Exception {
        taskManager.addCalculationTask(p, trial, null, false);
        // Polls for at most 60 s until a code has arrived and service.getLastResult() is non-zero.
        // Idling the main looper each round runs posted main-thread work, and the 10 ms sleep lets
        // other threads progress. On a second run in the same test, getLastResult is already
        // non-zero, so only the new code is waited for.
        long end = System.currentTimeMillis() + 60000;
        while ((codes.isEmpty() || service.getLastResult() == 0) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A timeout leaves the queue empty and fails here, and so would a second code for the same
        // trial.
        assertEquals("one result", 1, codes.size());
        return codes.poll();
    }

    /**
     * Reads the trials back from disk and requires exactly one, so a calculation updates its trial
     * in place rather than adding another.
     */
    private static IndividualProjectDetail stored(Project p) {
        List<IndividualProjectDetail> trials = TrialJSON.getTrialArray(new File(p.getTrialFilePath()));
        assertEquals(1, trials.size());
        return trials.get(0);
    }

    @Test
    public void waterDropGivesItsSurfaceTension() throws Exception {
        PendantDrop water = new PendantDrop(0.0728, 1.3, 0.01, 250, 330);
        Project p = project(water.pitch);

        // The project's pixel size equals the drop's pitch, so the stored tension must be 72.8
        // within 2%, as checked below.
        assertEquals(OnResultCallback.OK, calculate(p, save(p, water.photo(500, 400))));

        IndividualProjectDetail trial = stored(p);
        assertEquals(72.8, trial.getmSurfaceTension(), 72.8 * 0.02);
        assertTrue(trial.getVolume() > 0 && trial.getArea() > 0);
        // The contact points must lie one needle radius either side of the axis, within 3 pixels,
        // and at the drop's top, within 8.
        assertEquals(water.axis - water.needleRadius(), trial.getLeftContactPointX(), 3);
        assertEquals(water.axis + water.needleRadius(), trial.getRightContactPointX(), 3);
        assertEquals(water.top(), trial.getLeftContactPointY(), 8);
        assertFalse(trial.isCalculating());
        // One CSV file starting with "measures" is written into the project folder in UTF-16LE. It
        // must hold the stored tension as "; value;" formatted with %f in the default locale; in
        // an English locale, a tension of 72.8 appears as "; 72.800000;".
        File[] csv = folder.getRoot().listFiles((dir, name) -> name.startsWith("measures"));
        assertEquals(1, csv.length);
        String text = new String(Files.readAllBytes(csv[0].toPath()), StandardCharsets.UTF_16LE);
        assertTrue(text.contains(String.format(Locale.getDefault(), "; %f;", trial.getmSurfaceTension())));
    }

    @Test
    public void anotherLiquidAndScaleGiveTheirOwnSurfaceTension() throws Exception {
        // A second liquid (0.045, 1.1) with a pixel pitch of 0.008, photographed at 600x500.
        PendantDrop liquid = new PendantDrop(0.045, 1.1, 0.008, 300, 420);
        Project p = project(liquid.pitch);

        assertEquals(OnResultCallback.OK, calculate(p, save(p, liquid.photo(600, 500))));

        assertEquals(45, stored(p).getmSurfaceTension(), 45 * 0.02);
    }

    @Test
    public void withoutPixelSizeTheDropIsMeasuredInPixels() throws Exception {
        PendantDrop water = new PendantDrop(0.0728, 1.3, 0.01, 250, 330);
        Project p = project(-1);

        assertEquals(OnResultCallback.OK, calculate(p, save(p, water.photo(500, 400))));

        // Lengths in pixels instead of mm scale the surface tension by 1 / pitch²
        double inPixels = 72.8 / (water.pitch * water.pitch);
        assertEquals(inPixels, stored(p).getmSurfaceTension(), inPixels * 0.02);
    }

    @Test
    public void blankImageGivesTheBorderErrorAndNoResult() throws Exception {
        Project p = project(0.01);
        Bitmap blank = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        // A uniform light grey, with no drop in it.
        blank.eraseColor(0xFFE0E0E0);

        assertEquals(OnResultCallback.BORDER_ERROR, calculate(p, save(p, blank)));

        IndividualProjectDetail trial = stored(p);
        // A failed calculation stores a tension of 0 and leaves the contact point at the default
        // of a new IndividualProjectDetail.
        assertEquals(0, trial.getmSurfaceTension(), 0);
        assertEquals(new IndividualProjectDetail().getLeftContactPointX(), trial.getLeftContactPointX());
    }

    @Test
    public void unreadableImageGivesOneImageError() throws Exception {
        Project p = project(0.01);
        // The trial points at an image file that is never written, and it is added straight to the
        // trial file without going through saveFile.
        IndividualProjectDetail trial = new IndividualProjectDetail(1, "12/15 10:00AM", folder.getRoot() + "/missing.TIFF", 0, 0, 0);
        TrialJSON.addTrial(trial, new File(p.getTrialFilePath()));

        assertEquals(OnResultCallback.IMAGE_ERROR, calculate(p, trial));
        // In multi-image mode the trial is queued, and the idle service starts it
        taskManager.setMultiImage(true);
        // The same trial, run again, must once more give exactly one IMAGE_ERROR.
        assertEquals(OnResultCallback.IMAGE_ERROR, calculate(p, trial));
    }

    @Test
    public void requestsWithoutAContextWaitAndAfterADisconnectBindAgain() {
        Application app = RuntimeEnvironment.getApplication();
        // After disconnectService, a preload through getTaskManager(null) binds nothing; a preload
        // through getTaskManager with the application binds exactly once.
        taskManager.disconnectService();
        TaskManager.getTaskManager(null).preloadService();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        TaskManager.getTaskManager(app).preloadService();
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void theServiceStopsItself() {
        // stop() must end the service through stopSelf, which the shadow records.
        service.stop();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
