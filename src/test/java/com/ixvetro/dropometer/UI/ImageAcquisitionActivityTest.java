/*
 * Drives the camera capture screen under Robolectric from start to end. Each test writes a project
 * with an empty trial array to disk and opens the capture screen the way the project screen does.
 * It then feeds the screen frames through TestCamera's played camera and checks what the screen
 * leaves behind: trial files, project JSON, dialogs, Bluetooth writes and crop-view angles.
 * Screens must be opened through start(), which keeps the project screen's controller in `trials`
 * so its result and resume can be replayed later. ready() then opens the camera and waits for the
 * keep-screen-on flag, which is taken as the sign that the camera is usable. The shared
 * `controller` is torn down after each test unless the test has already destroyed it.
 */
package com.ixvetro.dropometer.UI;

import static com.ixvetro.dropometer.AppTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Environment;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ixvetro.dropometer.AppTestSupport;
import com.ixvetro.dropometer.HostRenderScript;
import com.ixvetro.dropometer.camera.CameraV2;
import com.ixvetro.dropometer.camera.TestCamera;
import com.ixvetro.dropometer.pendant.R;
import com.ixvetro.libdropometer.PendantDrop;
import com.ixvetro.libdropometer.model.IndividualProjectDetail;
import com.ixvetro.libdropometer.model.Project;
import com.ixvetro.libdropometer.model.TrialJSON;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/** The camera screen: captures, series, guides and the injection stage, with a played camera. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {TestCamera.Session.class, TestCamera.Preview.class,
        HostRenderScript.SharedContext.class, HostRenderScript.PixelAllocation.class})
public class ImageAcquisitionActivityTest {
    // Hanging from the top of a portrait photo of the camera's size, 0.01 mm per pixel
    private static final PendantDrop WATER = new PendantDrop(0.0728, 1.3, 0.01, 240, 400);
    // The project written by projectOnDisk and handed to the project screen as its "project"
    // extra. A test that changes its crop or device fields calls writeJSON before start(), so the
    // screens see those values on disk.
    private Project project;
    // Controller of the project screen that launched the camera screen. It is kept so a test can
    // hand it the camera screen's result and then resume it, which is when a trial still marked as
    // calculating gets worked out.
    private ActivityController<IndividualProjectDetailActivity> trials;
    // The intent the project screen started for the camera screen. It is used both to build the
    // camera activity and as the request passed to receiveResult, so the result is matched to it.
    private Intent intent;
    // Null until start() runs. closeScreen checks it so that tests which never opened the screen
    // are skipped.
    private ActivityController<ImageAcquisitionActivity> controller;

    @Before
    public void projectOnDisk() throws Exception {
        AppTestSupport.host();
        TestCamera.register(RuntimeEnvironment.getApplication());
        // 400 MB free
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        // mkdirs returns false when the folder already exists or cannot be made. The assertion
        // therefore also demands a fresh project folder for every test.
        File dir = new File(AppTestSupport.appFolder(), "ana/drop");
        assertTrue(dir.mkdirs());
        project = new Project("drop", dir.getAbsolutePath(), "12/15 10:00AM", "", "", false, "");
        project.setTrialFilePath(new File(dir, "dropTrialArray.txt").getAbsolutePath());
        // Creates the empty trial array at the path the screens append to; stored() reads the same
        // path back.
        TrialJSON.newTrialArray(new File(project.getTrialFilePath()));
        // Persists the project, including its trial file path, because the screens read the
        // project from disk rather than only from the extra.
        project.writeJSON();
    }

    @After
    public void closeScreen() {
        // Several tests already walk the screen through pause, stop and destroy themselves; for
        // those the check stops the controller from running the same lifecycle steps a second
        // time.
        if (controller != null && !controller.get().isDestroyed())
            controller.pause().stop().destroy();
    }

    /** Opens the camera screen from the project screen's capture button. */
    private ImageAcquisitionActivity start() {
        // setup() runs create, start and resume, so the project screen is fully showing before its
        // capture menu item is clicked.
        trials = Robolectric.buildActivity(IndividualProjectDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), IndividualProjectDetailActivity.class).putExtra("project", project)).setup();
        AppTestSupport.idle();
        // Under Robolectric, clicking the capture item only records the started intent, so
        // getNextStartedActivity can return it and the camera screen is built from it by hand.
        shadowOf(trials.get()).clickMenuItem(R.id.trialsCapture);
        intent = shadowOf(trials.get()).getNextStartedActivity();
        // Pauses the project screen, as Android would when the camera screen covers it. The first
        // test later resumes it, and that resume is what drives the pending calculation.
        trials.pause();
        controller = Robolectric.buildActivity(ImageAcquisitionActivity.class, intent).setup();
        AppTestSupport.idle();
        return controller.get();
    }

    /** Opens the camera and waits until the screen has it ready. */
    private ImageAcquisitionActivity ready(ImageAcquisitionActivity screen) throws Exception {
        // Binds the played camera to the screen's camera frame view; frames and capture answers
        // are then delivered through TestCamera.
        TestCamera.open(screen.findViewById(R.id.cameraFrame));
        // await polls until the window carries FLAG_KEEP_SCREEN_ON. This is the only signal used
        // that the screen has finished readying the camera.
        await(() -> (screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        return screen;
    }

    private List<IndividualProjectDetail> stored() {
        return TrialJSON.getTrialArray(new File(project.getTrialFilePath()));
    }

    private File[] saved(String extension) {
        // Lists the project folder's files whose names end with the extension, which is
        // case-sensitive. Callers count the ".TIFF" images the screen has written.
        return new File(project.getProjectPath()).listFiles((d, name) -> name.endsWith(extension));
    }

    /** The drop's photo as the sensor delivers it: turned back by 90°, landscape. */
    private static Bitmap sensorPhoto() {
        // Width and height are passed swapped relative to the camera, so the upright drop is drawn
        // in portrait.
        Bitmap upright = WATER.photo(TestCamera.HEIGHT, TestCamera.WIDTH);
        Matrix turn = new Matrix();
        turn.postRotate(-90);
        // Rotating by -90° with filtering swaps the bitmap's width and height. The portrait drop
        // becomes a landscape frame, and the screen's own turn is expected to bring it back
        // upright.
        return Bitmap.createBitmap(upright, 0, 0, upright.getWidth(), upright.getHeight(), turn, true);
    }

    @Test
    public void aCaptureIsSavedAsATrialAndCalculatedOnTheProjectScreen() throws Exception {
        // A crop stored by an earlier capture: the whole photo
        project.setLeft(0);
        project.setTop(0);
        // Right is the camera's HEIGHT and bottom its WIDTH because the upright photo is portrait,
        // so this crop covers the full turned image.
        project.setRight(TestCamera.HEIGHT);
        project.setBottom(TestCamera.WIDTH);
        project.writeJSON();
        ImageAcquisitionActivity screen = ready(start());

        screen.findViewById(R.id.captureButtonNew).performClick();
        // Delivers the turned drop, encoded as JPEG, as the answer to the capture just requested.
        TestCamera.answer(screen, TestCamera.jpeg(sensorPhoto()));
        // The TIFF written into the project folder is the sign that the capture has been stored.
        await(() -> saved(".TIFF").length == 1);
        controller.pause().stop().destroy();

        // The camera screen hands back RESULT_CANCELED with no data. The trial must still already
        // be on disk and flagged as calculating before the project screen resumes.
        shadowOf(trials.get()).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertTrue(stored().get(0).isCalculating());
        trials.resume();
        // The calculation runs only after resume; polling continues until the stored trial is no
        // longer flagged.
        await(() -> !stored().get(0).isCalculating());
        IndividualProjectDetail trial = stored().get(0);
        assertEquals(1, stored().size());
        assertEquals(1, trial.getmTrialNumber());
        assertTrue(new File(trial.getmImagePath()).exists());
        assertTrue(new File(trial.getmImageThumbnail()).exists());
        project.readFromJSON();
        // The project's pixel size must come out as the drop's 0.01 mm per pixel, learned from the
        // photo itself.
        assertEquals(WATER.pitch, project.getPixelSize(), 1e-6);
        // The drop was built with 0.0728 N/m, which is 72.8 mN/m. The 2% tolerance allows ±1.456
        // around that value.
        assertEquals(72.8, trial.getmSurfaceTension(), 72.8 * 0.02);
    }

    // Clicking the multi-capture button shows the series dialog; it is taken as the latest
    // AlertDialog once the looper has idled.
    private static AlertDialog seriesDialog(ImageAcquisitionActivity screen) {
        screen.findViewById(R.id.btnMulti).performClick();
        AppTestSupport.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Enters the number of images and the duration in the series dialog and presses OK. */
    private static void enter(AlertDialog dialog, String count, String seconds) {
        ((EditText) dialog.findViewById(R.id.captureNumber)).setText(count);
        ((EditText) dialog.findViewById(R.id.captureDuration)).setText(seconds);
        // The positive button runs the dialog's validation. On a refused value the dialog stays
        // open and an error is set on the field.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
    }

    @Test
    public void theSeriesDialogRefusesNoImagesAndASeriesWritesATrialPerImage() throws Exception {
        ImageAcquisitionActivity screen = ready(start());
        AlertDialog dialog = seriesDialog(screen);
        EditText count = dialog.findViewById(R.id.captureNumber);
        // Both an empty count and "0" must keep the dialog open with the same invalid-number error
        // on the count field.
        for (String refused : new String[] {"", "0"}) {
            enter(dialog, refused, "2");
            assertTrue(dialog.isShowing());
            assertEquals(screen.getString(R.string.err_multi_capture_number_invalid), count.getError().toString());
        }
        // 2 images in 2 s: one more is taken, 1 s apart
        enter(dialog, "2", "2");
        assertFalse(dialog.isShowing());

        screen.findViewById(R.id.captureButtonNew).performClick();
        for (int i = 0; i < 3; i++)
            TestCamera.answer(screen, TestCamera.yuv());
        // The screen finishes itself once the series is over, so the test waits for both that and
        // all three TIFFs.
        await(() -> saved(".TIFF").length == 3 && screen.isFinishing());
        controller.pause().stop().destroy();

        // Each image in the series becomes its own stored trial.
        assertEquals(3, stored().size());
        // Its timer was scheduled once: the camera had no failing onPrepared to report
        assertTrue(ShadowLog.getLogsForTag("CameraV2").stream().noneMatch(log -> log.msg.startsWith("onPrepared")));
    }

    @Test
    public void pausingAQuickSeriesKeepsTheImagesTaken() throws Exception {
        ImageAcquisitionActivity screen = ready(start());
        enter(seriesDialog(screen), "20", "2");

        // 0.1 s apart: the camera writes the images itself
        screen.findViewById(R.id.captureButtonNew).performClick();
        for (int i = 0; i < 3; i++)
            TestCamera.answer(screen, TestCamera.yuv());
        CameraV2 camera = TestCamera.camera(screen);
        // The camera records the name of each image it writes itself; the test waits until three
        // are listed.
        await(() -> camera.getImageNames().size() == 3);
        List<String> names = camera.getImageNames();
        // Only pause is called, with the series of 20 unfinished. The three trials must already be
        // stored and point at the camera's own image paths.
        controller.pause();

        assertEquals(3, stored().size());
        for (IndividualProjectDetail trial : stored())
            assertTrue(names.contains(trial.getmImagePath()));
    }

    @Test
    public void aCaptureBeforeTheCameraIsReadyStoresTheInitialCrop() throws Exception {
        // The screen is opened without ready(), so the camera has not yet been reported ready when
        // capture is pressed.
        ImageAcquisitionActivity screen = start();
        TestCamera.open(screen.findViewById(R.id.cameraFrame));
        // The camera's sizes arrive, its readiness not yet
        shadowOf(Looper.getMainLooper()).runOneTask();

        screen.findViewById(R.id.captureButtonNew).performClick();
        TestCamera.answer(screen, TestCamera.jpeg(sensorPhoto()));
        await(() -> saved(".TIFF").length == 1);

        project.readFromJSON();
        // Whatever crop the screen stores must be non-empty, with right past left and bottom below
        // top.
        assertTrue(project.getRight() > project.getLeft() && project.getBottom() > project.getTop());
    }

    @Test
    public void theInjectDialogFlagsMissingFieldsAndItsOkSendsTheInjectCommand() throws Exception {
        String address = "00:11:22:AA:BB:CC";
        // Automatic mode, the device address and the syringe volume are written before the screen
        // opens, so it connects to the device and uses that volume.
        project.setAutomatic(true);
        project.setDeviceAddress(address);
        project.setSyringeVolume("100");
        project.writeJSON();
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        // With the adapter enabled the screen opens a GATT connection during start, which is why
        // getBluetoothGatts() is expected to hold one entry.
        shadowOf(adapter).setEnabled(true);
        ImageAcquisitionActivity screen = ready(start());
        // The device: a UART service whose RX characteristic takes the commands
        BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(address)).getBluetoothGatts().get(0);
        BluetoothGattService uart = new BluetoothGattService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        uart.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(uart);
        // Reports the connection, so the screen's service discovery finds the added service and
        // its writable characteristic.
        shadowOf(gatt).notifyConnection(address);

        screen.findViewById(R.id.btnInject).performClick();
        AppTestSupport.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText volume = dialog.findViewById(R.id.edit_text_liquid_volume);
        EditText count = dialog.findViewById(R.id.captureNumber);
        CheckBox capture = dialog.findViewById(R.id.checkbox_capture);
        ((EditText) dialog.findViewById(R.id.edit_text_flow_rate)).setText("2");
        capture.setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With capture checked, both the volume and the image count are required, and each shows
        // "Required".
        assertEquals("Required", volume.getError().toString());
        assertEquals("Required", count.getError().toString());
        assertTrue(dialog.isShowing());
        // A lone decimal point is no volume
        volume.setText(".");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Required", volume.getError().toString());

        volume.setText("5");
        // Unchecking capture drops the count requirement, so a valid volume alone lets OK close
        // the dialog.
        capture.setChecked(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertFalse(dialog.isShowing());
        // The start button sends the command configured in the dialog over the RX characteristic.
        screen.findViewById(R.id.button_inject_start).performClick();

        // Inject, 5 µL, the syringe raised to 250 µL, 2 µL/s
        assertEquals("1\n5\n250\n2\n", new String(shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.US_ASCII));
    }

    // Reads a private CropView field by reflection; it throws if the field does not exist under
    // that name.
    private static Object field(CropView crop, String name) throws ReflectiveOperationException {
        Field field = CropView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(crop);
    }

    /**
     * Hands the screen a preview frame of the dark drop on a light ground, drawn half turned as the
     * screen turns it back, and returns the left angle once a pass begun after it has ended: the
     * third new left profile.
     */
    private static double leftAngle(CropView crop, Path drop) throws Exception {
        // The preview has the crop view's size, so path coordinates given in the view's space map
        // one to one onto it.
        Bitmap preview = Bitmap.createBitmap(crop.getWidth(), crop.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(preview);
        // The canvas is turned 180° about its centre before drawing. When the screen turns the
        // frame back, the drop lands where the path says in view coordinates.
        canvas.rotate(180, crop.getWidth() / 2f, crop.getHeight() / 2f);
        canvas.drawColor(Color.rgb(200, 200, 200));
        Paint dark = new Paint(Paint.ANTI_ALIAS_FLAG);
        dark.setColor(Color.rgb(40, 40, 40));
        canvas.drawPath(drop, dark);
        TestCamera.show(preview);
        // seen[0] holds the last profile object observed and seen[1] counts changes. Identity
        // comparison counts each newly assigned profile object once.
        Object[] seen = {field(crop, "profileLeft"), 0};
        await(() -> {
            try {
                if (field(crop, "profileLeft") != seen[0]) {
                    seen[0] = field(crop, "profileLeft");
                    seen[1] = (int) seen[1] + 1;
                }
                return (int) seen[1] == 3;
            } catch (ReflectiveOperationException e) {
                // The lambda cannot throw a checked exception, so a reflection failure is rethrown
                // as an AssertionError and the test fails.
                throw new AssertionError(e);
            }
        });
        // The cast unboxes the field's value, so angleLeft must hold a Double.
        return (double) field(crop, "angleLeft");
    }

    @Test
    public void aDropEdgeUnderAGuideGivesItsContactAngle() throws Exception {
        ImageAcquisitionActivity screen = ready(start());
        CropView crop = screen.findViewById(R.id.crop_view);
        // The guides button toggles the guides on and marks itself selected; the angles are only
        // worked out under the guides.
        screen.findViewById(R.id.guidesButton).performClick();
        assertTrue(screen.findViewById(R.id.guidesButton).isSelected());
        // xLeft and y give the left guide's position and the guide line's height in view
        // coordinates, and the drawn edges are placed from them.
        float x = (float) field(crop, "xLeft"), y = (float) field(crop, "y");

        // A straight edge through the left guide at 115°, the drop on its right over the right guide
        float dx = (float) (2000 * Math.cos(Math.toRadians(115))), dy = (float) (-2000 * Math.sin(Math.toRadians(115)));
        Path edge = new Path();
        edge.moveTo(x + dx, y + dy);
        edge.lineTo(x - dx, y - dy);
        // The last two corners are the edge shifted by (-dy, dx) ≈ (1813, -845), so the filled
        // region lies to the right of the edge, toward the right guide.
        edge.lineTo(x - dx - dy, y - dy + dx);
        edge.lineTo(x + dx - dy, y + dy + dx);
        assertEquals(115, leftAngle(crop, edge), 5);
        // With nothing measured there, the right angle is expected to stay exactly 0.
        assertEquals(0, (double) field(crop, "angleRight"), 0);
        // Drops sitting on the guide line between the guides, acute and obtuse
        for (double angle : new double[] {60, 125}) {
            Path drop = new Path();
            // The circle's centre sits 128 px right of the left guide point and `below` px under
            // it, and the radius makes it pass through (x, y). For 60°, below ≈ 73.9 and the
            // radius ≈ 147.8, giving an acute cap. For 125°, the tangent is negative, so below ≈
            // -89.6: the centre is above the line and the cap is obtuse.
            float below = (float) (128 / Math.tan(Math.toRadians(angle)));
            drop.addCircle(x + 128, y + below, (float) Math.hypot(128, below), Path.Direction.CW);
            assertEquals(angle, leftAngle(crop, drop), 2);
        }
    }
}
