/*
 * Robolectric tests that drive SettingsActivity through its buttons and switches, then check what
 * lands in preferences, started services and activities, dialogs and files. Every test hosts the
 * app afresh in the @Before method and opens the screen through the settings helper, which always
 * passes account "bob", the origin in "comingfrom" and, when given, a project. Work done off the
 * main thread, such as the backup service, the update check and the database scan, is waited on
 * with await or idle before anything is asserted. Several tests follow control into the next
 * screen by building it from the intent the settings screen fired.
 */
package com.ixvetro.dropometer.UI;

import static com.ixvetro.dropometer.AppTestSupport.appFolder;
import static com.ixvetro.dropometer.AppTestSupport.await;
import static com.ixvetro.dropometer.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.github.javiersantos.appupdater.enums.UpdateFrom;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixvetro.dropometer.AppTestSupport;
import com.ixvetro.dropometer.Util.BackupService;
import com.ixvetro.dropometer.Util.Updater;
import com.ixvetro.dropometer.Util.UpdaterListener;
import com.ixvetro.dropometer.HostRenderScript;
import com.ixvetro.dropometer.config.Config;
import com.ixvetro.dropometer.pendant.R;
import com.ixvetro.libdropometer.model.IndividualProjectDetail;
import com.ixvetro.libdropometer.model.Project;
import com.ixvetro.libdropometer.model.TrialJSON;
import com.ixvetro.libdropometer.util.Util;
import com.sun.net.httpserver.HttpServer;

import org.beyka.tiffbitmapfactory.TiffSaver;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipFile;

/** The settings screen's jobs: switches, backup, update check, database recovery, archive. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Reassigned by host before every test, so nothing carries over from one test to the next
     * through this field.
     */
    private Application app;

    @Before
    public void host() throws Exception {
        app = AppTestSupport.host();
    }

    /**
     * setup() runs the create, start and resume steps, so the views exist when the helper returns;
     * the project extra is added only when non-null, so screens opened without one see no such
     * extra at all.
     */
    private SettingsActivity settings(String comingFrom, Project project) {
        Intent intent = new Intent(app, SettingsActivity.class).putExtra("comingfrom", comingFrom).putExtra("account", "bob");
        if (project != null) {
            intent.putExtra("project", project);
        }
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    @Test
    public void helpAndSdSwitches() {
        // Cloud is switched on beforehand so the test can show that the failing SD switch leaves
        // it on; commit writes the value before the activity reads it.
        app.getSharedPreferences("drop app preferences", 0).edit().putBoolean("cloud status key", true).commit();
        SettingsActivity settings = settings("accounts", null);
        // Opened from "accounts", the screen shows the about button.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.btnAbout).getVisibility());
        Switch help = settings.findViewById(R.id.cbHelpMessage);
        // The help switch starts checked, and one click turns help off in Config.
        assertTrue(help.isChecked());
        help.performClick();
        assertFalse(Config.isHelpActivated(settings));

        // There is no SD card: the user is told so, and the cloud choice stays as it was.
        ((Switch) settings.findViewById(R.id.cbUserSdCard)).performClick();
        // Drains the main looper so the toast posted by the switch handler exists before it is
        // read.
        idle();
        assertEquals("There is not SD card in the phone", ShadowToast.getTextOfLatestToast());
        assertTrue(Config.isCloudActivated(settings));
        // The menu path through checkConfigMenu with the sd_switch item gives the same result:
        // cloud stays on and SD stays off.
        Config.checkConfigMenu(settings, new RoboMenuItem(R.id.sd_switch));
        assertTrue(Config.isCloudActivated(settings));
        assertFalse(Config.isSDActivated(settings));

        // A new instance reads the stored state back: help is still off, yet the SD switch is
        // expected to show checked although isSDActivated was false above.
        SettingsActivity again = settings("accounts", null);
        assertFalse(((Switch) again.findViewById(R.id.cbHelpMessage)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.cbUserSdCard)).isChecked());
    }

    @Test
    public void backupZipsTheFolderAndOffersIt() throws Exception {
        // Sets up the account data that the zip is later expected to hold as bob/bob.config.
        AccountsActivityTest.bob();
        // Registers a package with the Dropbox package name in the shadow package manager, so the
        // cloud picker later lists Dropbox at position 1.
        PackageInfo dropbox = new PackageInfo();
        dropbox.packageName = "com.dropbox.android";
        shadowOf(app.getPackageManager()).installPackage(dropbox);
        SettingsActivity settings = settings("accounts", null);
        settings.findViewById(R.id.btnBackup).performClick();
        Intent start = shadowOf(settings).getNextStartedService();
        assertEquals(BackupService.class.getName(), start.getComponent().getClassName());
        // The backup button hands the work to BackupService and closes the settings screen.
        assertTrue(settings.isFinishing());

        // Robolectric does not run a started service by itself, so the service is built here and
        // given the same intent, with start id 1.
        Robolectric.buildService(BackupService.class, start).create().get().onStartCommand(start, 0, 1);
        // A one-element array lets the polling lambda store the intent it finds, since the lambda
        // can only capture effectively final locals.
        Intent[] offer = new Intent[1];
        // Polls until the service, working in the background, starts the next activity.
        await(() -> (offer[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(AccountsActivity.class.getName(), offer[0].getComponent().getClassName());
        // The default of true makes a missing extra fail the assertion as well.
        assertFalse(offer[0].getBooleanExtra("show_upload", true));
        try (ZipFile zip = new ZipFile(offer[0].getStringExtra("file_name"))) {
            assertNotNull(zip.getEntry("bob/bob.config"));
        }

        // No cloud service yet: the accounts screen asks for one, and the pick shares the zip.
        AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class, offer[0]).setup().get();
        // With no cloud service chosen yet, the newest dialog is the service picker.
        AlertDialog services = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Dropbox", shadowOf(services).getItems()[1].toString());
        shadowOf(services).clickOnItem(1);
        idle();
        // Picking list item 1 stores cloud service 2, so stored codes are not list positions.
        assertEquals(2, Config.getCloudService(accounts));
        Intent chooser = shadowOf(accounts).getNextStartedActivity();
        assertNotNull("the backup is offered", chooser);
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/zip", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** A manual update check; returns the dialog that reports it. */
    private static AlertDialog checkForUpdates(SettingsActivity settings, String url) throws Exception {
        // The dialog shown before the check is kept so that a new one can be told apart by
        // identity; it is null when no dialog has been shown yet.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // The update source is the XML at url, and the result goes to an UpdaterListener made with
        // true.
        new Updater(settings).setUpdateFrom(UpdateFrom.XML).setUpdateXML(url).withListener(new UpdaterListener(settings, true)).start();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        // Fails the test if the wait ended without any new dialog.
        assertNotSame(before, ShadowAlertDialog.getLatestAlertDialog());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void updateCheckAgainstALocalServer() throws Exception {
        // A one-element array lets the handler read a value the test changes later, so each
        // request can serve a different version.
        String[] latest = {"1.4.10.0"};
        // Port 0 lets the system pick a free port, and backlog 0 takes the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/update.xml", exchange -> {
            // The XML is built per request from latest[0], so lowering the version takes effect on
            // the next check.
            byte[] xml = ("<update><latestVersion>" + latest[0] + "</latestVersion><url>https://example.org/app.apk</url>"
                    + "<releaseNotes>Fixes</releaseNotes></update>").getBytes(StandardCharsets.UTF_8);
            // Sending the byte count up front gives a fixed-length body that closing the stream
            // completes.
            exchange.sendResponseHeaders(200, xml.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(xml);
            }
        });
        server.start();
        // The URL uses the port actually bound.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/update.xml";
        try {
            SettingsActivity settings = settings("accounts", null);
            AlertDialog offer = checkForUpdates(settings, url);
            assertEquals(settings.getString(R.string.update_available_title), shadowOf(offer).getTitle().toString());
            assertTrue(shadowOf(offer).getMessage().toString().contains("1.4.10.0"));
            // Accepting the offer opens the apk URL as the data of a new activity.
            offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals("https://example.org/app.apk", shadowOf(settings).getNextStartedActivity().getDataString());

            latest[0] = "1.4.4.0";
            assertEquals(settings.getString(R.string.update_none), shadowOf(checkForUpdates(settings, url)).getMessage().toString());
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails; delay 0 closes
            // at once.
            server.stop(0);
        }
    }

    /**
     * For this test only, the named classes are replaced by the HostRenderScript shadows.
     */
    @Test
    @org.robolectric.annotation.Config(shadows = {HostRenderScript.SharedContext.class, HostRenderScript.PixelAllocation.class})
    public void databaseRecoveryAddsUnlistedImagesAsTrials() throws Exception {
        File folder = new File(appFolder(), "bob/Drop(1)");
        folder.mkdirs();
        Project project = new Project("Drop(1)", folder.getAbsolutePath(), "Jan 5, 2024, 10:00 AM", "", "", false, "");
        project.setTrialFilePath(new File(folder, "Drop(1)TrialArray.txt").getAbsolutePath());
        // The trial array starts empty, so all four images made below are unknown to it.
        TrialJSON.newTrialArray(new File(project.getTrialFilePath()));
        Bitmap photo = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GRAY);
        // Two images the trial list does not know: the first with its thumbnail, the second without.
        List<Pair<File, File>> images = new ArrayList<>();
        for (int n = 1; n <= 2; n++) {
            IndividualProjectDetail trial = new IndividualProjectDetail();
            // The counter gives trial numbers 1 and 2 in loop order, so image n sits at index n -
            // 1 of images.
            trial.setmTrialNumber(project.incrementNumberOfPictures());
            Pair<File, File> files = Util.createImageFile(project, trial, n == 1);
            TiffSaver.saveBitmap(files.first, photo, new TiffSaver.SaveOptions());
            if (n == 1) {
                Util.createThumbnail(photo, files.second);
            }
            images.add(files);
        }
        // Saves the project after its picture counter was raised twice.
        project.writeJSON();
        // Two images of a burst series that ended before its trials were written, named as the
        // camera names them (the trial numbers to come, then the series' time): one converted, one
        // still in the camera's RAW format (a header, then 160x120 luma bytes).
        for (int n = 3; n <= 4; n++) {
            // For n = 3 this gives Drop(1)_00003_20240105-101500.TIFF, and for n = 4 the same name
            // with 00004 and RAW; the five-digit part is the trial number that image should get.
            File burst = new File(folder, String.format(Locale.US, "Drop(1)_%05d_20240105-101500.%s", n, n == 3 ? "TIFF" : "RAW"));
            if (n == 3) {
                TiffSaver.saveBitmap(burst, photo, new TiffSaver.SaveOptions());
            } else {
                // 160 * 120 = 19200 bytes, all at mid value 128.
                byte[] luma = new byte[160 * 120];
                Arrays.fill(luma, (byte) 128);
                // The first write creates or truncates the file with the ASCII header, and the
                // second appends the pixel bytes after it.
                Files.write(burst.toPath(), ("RAW\n160#120\n0#0#160#120\n0#0#120#160\n").getBytes(StandardCharsets.US_ASCII));
                Files.write(burst.toPath(), luma, StandardOpenOption.APPEND);
            }
            // No thumbnail exists for burst images; recovery has to make one.
            images.add(new Pair<>(burst, null));
        }

        // Opened from "projectDetail" with the project, the screen offers the database check.
        SettingsActivity settings = settings("projectDetail", project);
        settings.findViewById(R.id.btnCheckDatabase).performClick();
        android.app.Dialog recovery = ShadowDialog.getLatestDialog();
        // The recover button shows only once the scan is done, and the count is read after that.
        await(() -> recovery.findViewById(R.id.btnRecover).getVisibility() == View.VISIBLE);
        TextView found = recovery.findViewById(R.id.txtTrialsFound);
        assertEquals(settings.getString(R.string.lost_trials_found) + "4", found.getText().toString());
        recovery.findViewById(R.id.btnRecover).performClick();
        String done = settings.getString(R.string.recovered_images) + "4";
        // Recovery runs off the main thread; its end shows as the recovered_images text with count
        // 4.
        await(() -> done.equals(found.getText().toString()));
        assertEquals(done, found.getText().toString());

        List<IndividualProjectDetail> trials = TrialJSON.getTrialArray(new File(project.getTrialFilePath()));
        assertEquals(4, trials.size());
        for (IndividualProjectDetail trial : trials) {
            // Trial number n maps to images index n - 1, so every recovered trial must keep the
            // number its file stands for.
            Pair<File, File> files = images.get(trial.getmTrialNumber() - 1);
            assertEquals(files.first.getAbsolutePath(), trial.getmImagePath());
            if (files.second != null) {
                assertEquals("the image's own thumbnail", files.second.getAbsolutePath(), trial.getmImageThumbnail());
            } else {
                // Removes the extension to get the stem, e.g. Drop(1)_00004_20240105-101500 from
                // the RAW file; the thumbnail made for it must start with that stem plus "_thum"
                // and must not be empty.
                String stem = files.first.getName().replaceAll("\\.(TIFF|RAW)$", "");
                File thumbnail = new File(trial.getmImageThumbnail());
                assertTrue(thumbnail.getName(), thumbnail.getName().startsWith(stem + "_thum") && thumbnail.length() > 0);
            }
        }
    }

    /** A complete database: the scan's two-second pause is not spent on the UI thread. */
    @Test
    public void aCompleteDatabaseLeavesTheScreenResponsive() throws Exception {
        File folder = new File(appFolder(), "bob/Drop1");
        folder.mkdirs();
        Project project = new Project("Drop1", folder.getAbsolutePath(), "Jan 5, 2024, 10:00 AM", "", "", false, "");
        project.setTrialFilePath(new File(folder, "Drop1TrialArray.txt").getAbsolutePath());
        // An empty trial array and no images make a database the scan finds complete.
        TrialJSON.newTrialArray(new File(project.getTrialFilePath()));
        SettingsActivity settings = settings("projectDetail", project);
        settings.findViewById(R.id.btnCheckDatabase).performClick();
        // When the scan finishes, the cancel button's text changes to the accept string, which is
        // what the loop waits for.
        TextView cancel = ShadowDialog.getLatestDialog().findViewById(R.id.btnCancelRecover);
        long longest = 0;
        // Gives up after 60 seconds instead of looping for ever.
        long end = System.currentTimeMillis() + 60000;
        while (!settings.getString(R.string.accept).equals(cancel.getText().toString()) && System.currentTimeMillis() < end) {
            long start = System.currentTimeMillis();
            // idle runs the work posted to the main thread, so a long pause there shows up as a
            // long idle call in longest.
            idle();
            longest = Math.max(longest, System.currentTimeMillis() - start);
            // The short sleep gives the background scan time to move on between checks.
            Thread.sleep(10);
        }
        assertEquals(settings.getString(R.string.accept), cancel.getText().toString());
        // Under one second per idle call means the two-second pause cannot have been spent on the
        // main thread.
        assertTrue("UI thread held " + longest + " ms", longest < 1000);
    }

    /**
     * A minimal project holding only a name, enough for an entry in the stored archive list.
     */
    private static Project archived(String name) {
        Project p = new Project();
        p.setProjectName(name);
        return p;
    }

    @Test
    public void unarchiveOnlyTheChosenProject() throws Exception {
        // The archive list lives in the default preferences under the account key "bob" as Gson
        // JSON; "Drop1" is a prefix of "Drop10", so matching by name prefix would remove both.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("bob", new Gson().toJson(Arrays.asList(archived("Drop1"), archived("Drop10")))).commit();
        SettingsActivity settings = settings("projects", null);
        settings.findViewById(R.id.archiveProjects).performClick();
        // The archive screen is built from the intent the settings screen started.
        ArchiveProjectsActivity archive = Robolectric.buildActivity(ArchiveProjectsActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        ListView list = archive.findViewById(R.id.projectListsArchived);
        // Calls the long-click listener directly with no view, selecting row 0, which holds Drop1.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        View unarchive = archive.findViewById(R.id.tvUnarchiveProjects);
        // The unarchive control appears only after a selection.
        await(() -> unarchive.getVisibility() == View.VISIBLE);
        unarchive.performClick();
        idle();
        // Confirms in the dialog through its btnYes button.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnYes).performClick();
        // Reads the stored list back; the TypeToken keeps the element type that a generic list
        // would otherwise lose.
        List<Project> left = new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(app).getString("bob", ""),
                new TypeToken<ArrayList<Project>>() {}.getType());
        assertEquals(1, left.size());
        assertEquals("Drop10", left.get(0).getProjectName());
        // The list on screen shrinks to one row as well.
        assertEquals(1, list.getAdapter().getCount());
    }
}
