/*
 * Robolectric tests for a project's trial screens: the trial list, recalculation by a service,
 * deletion, CSV e-mail, screen mirroring to a socket viewer, the video player and the image
 * screen. Before each test a fresh project "drop" is made under the "ana" folder with an empty
 * trial array and the pixel size of WATER, a synthetic drop whose photo every trial uses. capture
 * saves trials as the camera screen does, start opens a screen with the project and an optional
 * trial as extras, and stored reads the trial array back from disk, so each test checks both the
 * UI and the persisted data. Background services, threads and timers are waited on with await and
 * idle before asserting.
 */
package com.ixvetro.dropometer.UI;

import static com.ixvetro.dropometer.AppTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ixvetro.dropometer.AppTestSupport;
import com.ixvetro.dropometer.UI.adapters.DrawingViewAdapter;
import com.ixvetro.dropometer.camera.TestScreenCapture;
import com.ixvetro.dropometer.pendant.R;
import com.ixvetro.libdropometer.PendantDrop;
import com.ixvetro.libdropometer.model.IndividualProjectDetail;
import com.ixvetro.libdropometer.model.Project;
import com.ixvetro.libdropometer.model.TrialJSON;
import com.ixvetro.libdropometer.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

/** The trials of a project: their list, recalculation, deletion, e-mail, mirroring, video and image screens. */
@RunWith(RobolectricTestRunner.class)
public class TrialScreensTest {
    /**
     * The model drop used for every photo; its pitch becomes the project's pixel size, and its
     * geometry (axis, apex, top, needleRadius) places the drags and checks below.
     */
    private static final PendantDrop WATER = new PendantDrop(0.0728, 1.3, 0.01, 250, 330);
    private Project project;

    @Before
    public void projectOnDisk() throws Exception {
        AppTestSupport.host();
        // The static flag would otherwise carry a value over from an earlier test in the same JVM.
        IndividualProjectDetailActivity.isDialogShowing = false;
        // As NewProjectActivity leaves it, with the pixel size of the drop's photos
        File dir = new File(AppTestSupport.appFolder(), "ana/drop");
        // mkdirs returns false if the folder already exists, so this also proves each test starts
        // from an empty project folder.
        assertTrue(dir.mkdirs());
        project = new Project("drop", dir.getAbsolutePath(), "12/15 10:00AM", "", "", false, "");
        project.setTrialFilePath(new File(dir, "dropTrialArray.txt").getAbsolutePath());
        // The project's pixel size comes from the drop's pitch, so the tension computed from its
        // photos matches the stored ones.
        project.setPixelSize(WATER.pitch);
        TrialJSON.newTrialArray(new File(project.getTrialFilePath()));
        project.writeJSON();
    }

    /** A trial as the camera screen saves it: the drop's photo, a thumbnail, gamma as stored. */
    private IndividualProjectDetail capture(double gamma) throws Exception {
        IndividualProjectDetail trial = new IndividualProjectDetail();
        // Trials are numbered 1, 2, 3 in the order they are captured.
        trial.setmTrialNumber(project.incrementNumberOfPictures());
        trial.setmSurfaceTension(gamma);
        // The photo is 500 wide and 400 high, the size the share test expects back;
        // createImageFile with true supplies the image and thumbnail files that saveFile fills.
        Util.saveFile(Util.createImageFile(project, trial, true), WATER.photo(500, 400), project, trial, false);
        return trial;
    }

    /**
     * Reads from disk on every call, so it sees what the service wrote back.
     */
    private List<IndividualProjectDetail> stored() {
        return TrialJSON.getTrialArray(new File(project.getTrialFilePath()));
    }

    /**
     * After setup, idle runs posted work so the screen is ready; trial may be null, in which case
     * the extra carries null.
     */
    private <T extends Activity> ActivityController<T> start(Class<T> screen, IndividualProjectDetail trial) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("project", project).putExtra("trial", trial);
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        AppTestSupport.idle();
        return controller;
    }

    private IndividualProjectDetailActivity trials() {
        return start(IndividualProjectDetailActivity.class, null).get();
    }

    /**
     * Idles first so the list has laid out its rows; getChildAt counts visible children, which
     * match adapter positions only while the list shows its first row at the top.
     */
    private static View row(Activity screen, int position) {
        AppTestSupport.idle();
        ListView list = screen.findViewById(R.id.trialListView);
        return list.getChildAt(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void longPress(Activity screen, int position) {
        ListView list = screen.findViewById(R.id.trialListView);
        // Calls the long-click listener directly, passing the position as the id too.
        list.getOnItemLongClickListener().onItemLongClick(list, row(screen, position), position, position);
    }

    @Test
    public void theTrialListShowsAStoredResult() throws Exception {
        capture(72.8);

        View first = row(trials(), 0);

        assertEquals("drop 1", text(first, R.id.nameText));
        // The gamma text has a leading space and two decimals.
        assertEquals(" 72.80 mN/m", text(first, R.id.gammaTextView));
    }

    @Test
    public void aSelectedTrialIsRecalculatedByTheService() throws Exception {
        // Stored gamma starts at 0, so a value near 72.8 afterwards can only come from the
        // recalculation.
        capture(0);
        IndividualProjectDetailActivity screen = trials();
        longPress(screen, 0);

        shadowOf(screen).clickMenuItem(R.id.trialsRecalculate);

        String calculating = screen.getString(R.string.calculating_title);
        ListView list = screen.findViewById(R.id.trialListView);
        // getView builds the row anew from the adapter's data, so the calculating label is checked
        // without waiting for a relayout.
        assertEquals(calculating, text(list.getAdapter().getView(0, null, list), R.id.gammaTextView));
        await(() -> !text(row(screen, 0), R.id.gammaTextView).equals(calculating));
        double gamma = stored().get(0).getmSurfaceTension();
        // The 2% tolerance allows 72.8 ± 1.456.
        assertEquals(72.8, gamma, 72.8 * 0.02);
        // The list formats the stored value with the default locale and two decimals.
        assertEquals(String.format(Locale.getDefault(), " %.2f mN/m", gamma), text(row(screen, 0), R.id.gammaTextView));
    }

    @Test
    public void twoTrialsWithoutTheirImagesShowOneErrorPopup() throws Exception {
        // Each trial's photo is deleted right after capture, so recalculating either must fail.
        new File(capture(0).getmImagePath()).delete();
        new File(capture(0).getmImagePath()).delete();
        IndividualProjectDetailActivity screen = trials();
        longPress(screen, 0);
        longPress(screen, 1);

        shadowOf(screen).clickMenuItem(R.id.trialsRecalculate);

        // The service calls back before it writes a trial back
        await(() -> !stored().get(0).isCalculating() && !stored().get(1).isCalculating());
        AppTestSupport.idle();
        // Two failing trials still give one shown dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvMessage);
        assertEquals(screen.getString(R.string.trials_err_image), message.getText().toString());
    }

    @Test
    public void deletingASelectedTrialRemovesItAndItsFiles() throws Exception {
        IndividualProjectDetail first = capture(70);
        IndividualProjectDetail second = capture(71);
        IndividualProjectDetailActivity screen = trials();
        // Newest first: trial 1 is the second row
        longPress(screen, 1);

        shadowOf(screen).clickMenuItem(R.id.trialsDelete);
        // The delete needs confirmation in an alert dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();

        assertEquals(1, stored().size());
        // The remaining trial is number 2, so the right row was removed.
        assertEquals(2, stored().get(0).getmTrialNumber());
        assertFalse(new File(first.getmImagePath()).exists());
        // The thumbnail is removed together with the image.
        assertFalse(new File(first.getmImageThumbnail()).exists());
        assertTrue(new File(second.getmImagePath()).exists());
        assertEquals(1, ((ListView) screen.findViewById(R.id.trialListView)).getCount());
    }

    @Test
    public void emailingOffersTheResultsAsCsv() throws Exception {
        capture(72.8);
        IndividualProjectDetailActivity screen = trials();

        shadowOf(screen).clickMenuItem(R.id.trialsSend);

        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri attachment = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // The CSV is written into the project folder, and exactly one is expected.
        File[] csv = new File(project.getProjectPath()).listFiles((dir, name) -> name.endsWith(".csv"));
        assertEquals(1, csv.length);
        // The attachment goes through the app's FileProvider authority, not a plain file URI.
        assertEquals("com.ixvetro.dropometer.pendant.fileprovider", attachment.getAuthority());
        assertEquals(csv[0].getName(), attachment.getLastPathSegment());
        // The file is read as UTF-16LE; any other decoding would not find the value.
        String text = new String(Files.readAllBytes(csv[0].toPath()), StandardCharsets.UTF_16LE);
        // The value appears as %f in the default locale between "; " and ";", e.g. "; 72.800000;"
        // in a US locale.
        assertTrue(text.contains(String.format(Locale.getDefault(), "; %f;", 72.8)));
    }

    @Test
    public void settingsOpenWithTheDatabaseCheckForTheProject() throws Exception {
        IndividualProjectDetailActivity screen = trials();

        shadowOf(screen).clickMenuItem(R.id.trialsSettings);

        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("projectDetail", settings.getStringExtra("comingfrom"));
        assertEquals("drop", ((Project) settings.getSerializableExtra("project")).getProjectName());
    }

    /** A viewer on the mirror's port, once it listens. */
    private static Socket viewer() throws Exception {
        // Retries every 100 ms up to 200 times, about 20 seconds; ConnectException means nothing
        // listens on 8080 yet.
        for (int tries = 0; ; tries++) {
            try {
                return new Socket(InetAddress.getLoopbackAddress(), 8080);
            } catch (ConnectException e) {
                assertTrue("the mirror does not listen", tries < 200);
                Thread.sleep(100);
            }
        }
    }

    @Test
    @Config(shadows = TestScreenCapture.Screen.class)
    public void theScreenIsMirroredToAViewerUntilStopped() throws Exception {
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        capture(0);
        IndividualProjectDetailActivity screen = trials();
        longPress(screen, 0);
        shadowOf(screen).clickMenuItem(R.id.trialsRecalculate);
        // A tap on the progress notification opens the project; it goes when the calculation ends
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        // While the calculation runs, exactly one progress notification is up.
        assertEquals(1, shown.size());
        // The project is read from the intent saved in the notification's contentIntent.
        assertEquals("drop", ((Project) shadowOf(shown.get(0).contentIntent).getSavedIntent().getSerializableExtra("project")).getProjectName());
        // The notification is removed when the calculation ends.
        await(() -> shadowOf(notifications).size() == 0);

        shadowOf(screen).clickMenuItem(R.id.trialsMirror);
        // The channel of the address and progress notifications lets them show
        assertNotEquals(NotificationManager.IMPORTANCE_NONE, notifications.getNotificationChannel("my_service").getImportance());

        try (Socket viewer = viewer()) {
            // The mirror asks for screen capture permission with startActivityForResult, code 999,
            // after the viewer connects.
            await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
            ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(999, request.requestCode);
            // Answers the request with RESULT_OK and the data from TestScreenCapture.allowed.
            shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, TestScreenCapture.allowed());
            TestScreenCapture.show(screen);
            AppTestSupport.idle();
            // The 20-second timeout makes readLine fail instead of hanging if no frame comes.
            viewer.setSoTimeout(20000);
            BufferedReader lines = new BufferedReader(new InputStreamReader(viewer.getInputStream()));
            StringBuilder encoded = new StringBuilder();
            // A frame arrives as Base64 lines ended by a line holding only "!"; the lines are
            // joined before decoding.
            for (String line = lines.readLine(); !line.equals("!"); line = lines.readLine()) {
                encoded.append(line);
            }
            byte[] jpeg = Base64.getDecoder().decode(encoded.toString());
            Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            // The image fills the virtual display the mirror made, the title bar in the app's blue
            Display[] displays = screen.getSystemService(DisplayManager.class).getDisplays();
            Point size = new Point();
            // The last display listed is taken as the virtual display the mirror made.
            displays[displays.length - 1].getRealSize(size);
            assertEquals(size, new Point(image.getWidth(), image.getHeight()));
            // The pixel at the centre column, 1% down from the top, must have a blue channel
            // within 4 of colorPrimary.
            assertEquals(Color.blue(screen.getColor(R.color.colorPrimary)), Color.blue(image.getPixel(size.x / 2, size.y / 100)), 4);

            shadowOf(screen).clickMenuItem(R.id.trialsMirror);

            // Stopping the mirror sends "#Disconnect#" to the viewer.
            assertEquals("#Disconnect#", lines.readLine());
        }
        // Afterwards nothing listens on 8080.
        assertThrows(ConnectException.class, () -> new Socket(InetAddress.getLoopbackAddress(), 8080));
    }

    @Test
    public void theVideoPlaysTheTrialsToTheLast() throws Exception {
        capture(0);
        capture(0);
        capture(0);
        IndividualProjectDetailActivity screen = trials();

        shadowOf(screen).clickMenuItem(R.id.trialsPlay);

        Intent play = shadowOf(screen).getNextStartedActivity();
        ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class, play).setup();
        TextView label = video.get().findViewById(R.id.imageNameText);
        ImageView photo = video.get().findViewById(R.id.photoView);
        // The label is read once the first photo has loaded, then followed until it reaches the
        // last trial; pause stops playback before the test ends.
        await(() -> photo.getDrawable() != null);
        assertEquals("drop 1", label.getText().toString());
        await(() -> label.getText().toString().equals("drop 3"));
        video.pause();
    }

    @Test
    public void steppingTheVideoOfOneTrialStaysOnIt() throws Exception {
        capture(0);
        ActivityController<VideoActivity> video = start(VideoActivity.class, null);
        ImageView photo = video.get().findViewById(R.id.photoView);
        await(() -> photo.getDrawable() != null);

        // With a single trial, stepping forward stays on it.
        video.get().findViewById(R.id.nextButton).performClick();

        assertEquals("drop 1", ((TextView) video.get().findViewById(R.id.imageNameText)).getText().toString());
        video.pause();
    }

    @Test
    public void stepsAheadOfTheLoadingImagesWaitForThemAndShowEachTrialInTurn() throws Exception {
        for (int i = 0; i < 4; i++)
            capture(0);
        VideoActivity video = start(VideoActivity.class, null).get();
        // A non-null timer means playback has started; pressing pause stops the automatic stepping
        // so only the clicks below move it.
        await(() -> video.timer != null);
        video.findViewById(R.id.pausePlayButton).performClick();
        AppTestSupport.idle();
        // Three steps on, wrapped over 4 trials: from currentImage 2, (2 + 3) % 4 = 1, which shows
        // as "drop 2" since labels are index + 1.
        int third = (video.imageManager.currentImage + 3) % 4;

        // The third step reaches a slot whose image is still being loaded
        for (int i = 0; i < 3; i++)
            video.findViewById(R.id.nextButton).performClick();

        // nextWaiting reaching 0 means no step is still held back for a loading image.
        await(() -> video.imageManager.nextWaiting == 0);
        assertEquals("drop " + (third + 1), ((TextView) video.findViewById(R.id.imageNameText)).getText().toString());
        assertEquals(third, video.imageManager.currentImage);
        // The alert shown while waiting must be gone again.
        assertFalse(video.imageManager.alertDialog.isShowing());
    }

    private static DrawingView drawingView(Activity screen) {
        ViewPager pager = screen.findViewById(R.id.drawingPager);
        // The DrawingView of page 0, taken from the pager's adapter.
        return ((DrawingViewAdapter) pager.getAdapter()).getDrawingView(0);
    }

    @Test
    public void theAdaptersPagesTakeItsMode() {
        // The last argument sets mode 1; the list is an ArrayList so the adapter gets a mutable
        // one.
        DrawingViewAdapter adapter = new DrawingViewAdapter(RuntimeEnvironment.getApplication(), new ArrayList<>(List.of(new IndividualProjectDetail())), null, 1);
        // instantiateItem builds page 0 inside a throwaway container so the view exists.
        adapter.instantiateItem(new FrameLayout(RuntimeEnvironment.getApplication()), 0);

        // In mode 1 the page's crop box takes the touches
        assertTrue(adapter.getDrawingView(0).onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));
    }

    /**
     * A drag is one down, a single move straight to the target and an up, at 0, 10 and 20 ms.
     */
    private static void drag(View view, int fromX, int fromY, int toX, int toY) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /**
     * A fresh Project loaded from disk by name and path, so the checks see what the screen wrote,
     * not the test's own object.
     */
    private Project reloaded() {
        Project p = new Project();
        p.setProjectName(project.getProjectName());
        p.setProjectPath(project.getProjectPath());
        p.readFromJSON();
        return p;
    }

    /** Tapping the trial in the list opens it in the image screen. */
    private ImageManipulationActivity manipulation() throws Exception {
        capture(0);
        IndividualProjectDetailActivity list = trials();
        ((ListView) list.findViewById(R.id.trialListView)).performItemClick(row(list, 0), 0, 0);
        // Tapping the row must open ImageManipulationActivity.
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(ImageManipulationActivity.class.getName(), open.getComponent().getClassName());
        ImageManipulationActivity screen = Robolectric.buildActivity(ImageManipulationActivity.class, open).setup().get();
        AppTestSupport.idle();
        return screen;
    }

    @Test
    public void imageManipulationStoresAMovedWorkingLine() throws Exception {
        ImageManipulationActivity screen = manipulation();
        DrawingView view = drawingView(screen);
        // Unplaced, the line crosses the upper quarter of the 400 rows, the markers at a third of the width
        int y = (int) (100 / view.ratioH);

        drag(view, 5, y, 5, y + 30);

        Project p = reloaded();
        // 30 view pixels come to 30 * ratioH image rows; the tolerance allows one view pixel of
        // rounding plus 1.
        assertEquals(100 + 30 * view.ratioH, p.getLineL(), view.ratioH + 1);
        assertEquals(p.getLineL(), p.getLineR());
        assertEquals(p.getLineL(), p.getLine());
        // Integer division puts the markers at columns 166 and 333 of the 500-wide image.
        assertEquals(500 / 3, p.getInitialL(), view.ratioW + 1);
        assertEquals(1000 / 3, p.getInitialR(), view.ratioW + 1);
    }

    @Test
    public void recalculatingFromTheLineDrawsTheTheoreticalProfile() throws Exception {
        ImageManipulationActivity screen = manipulation();
        DrawingView view = drawingView(screen);
        // The line onto the row where the drop meets the needle, the markers onto the needle's sides
        int y = (int) (100 / view.ratioH), contact = (int) (WATER.top() / view.ratioH);
        drag(view, 5, y, 5, contact);
        // Each marker is dragged from its start column (166 or 333) to one side of the needle,
        // axis ∓ needleRadius, on the contact row.
        drag(view, (int) (500 / 3 / view.ratioW), contact, (int) ((WATER.axis - WATER.needleRadius()) / view.ratioW), contact);
        drag(view, (int) (1000 / 3 / view.ratioW), contact, (int) ((WATER.axis + WATER.needleRadius()) / view.ratioW), contact);

        shadowOf(screen).clickMenuItem(R.id.manipulationRecalculate);

        // haveTheoBorder turns true once the theoretical profile is available to draw.
        await(() -> view.haveTheoBorder);
        assertEquals(72.8, stored().get(0).getmSurfaceTension(), 72.8 * 0.02);
        // Renders the view into a bitmap so its pixels can be checked.
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        // The profile's apex is drawn where the drop's is
        int accent = screen.getColor(R.color.colorAccent), apexX = (int) (WATER.axis / view.ratioW), apexY = (int) (WATER.apex / view.ratioH);
        boolean drawn = false;
        // Searches a 9 x 9 window for an exact accent pixel, allowing for a few pixels of
        // rounding.
        for (int dx = -4; dx <= 4; dx++) {
            for (int dy = -4; dy <= 4; dy++) {
                drawn |= shot.getPixel(apexX + dx, apexY + dy) == accent;
            }
        }
        assertTrue(drawn);
    }

    @Test
    public void theImageIsSharedAsAPng() throws Exception {
        ImageManipulationActivity screen = manipulation();

        shadowOf(screen).clickMenuItem(R.id.manipulationShare);

        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        Uri png = send.getParcelableExtra(Intent.EXTRA_STREAM);
        Bitmap shared = BitmapFactory.decodeStream(screen.getContentResolver().openInputStream(png));
        // The shared PNG is the full 500 x 400 photo, not the size of the view.
        assertEquals(500, shared.getWidth());
        assertEquals(400, shared.getHeight());
    }
}
