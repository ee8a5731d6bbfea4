/*
 * Exercises the projects screen and the screens it opens (new project, settings, archive) under
 * Robolectric, against an account written to storage in setUp. Robolectric does not launch
 * activities itself, so the helpers replay navigation by hand. They take the started intent from
 * the shadow, build the next screen from it, and feed its result back with receiveResult.
 * Asynchronous work is awaited with waitFor, which polls while draining the main looper. Outcomes
 * are checked on disk, in config and trial files, as well as in the list adapter and popup
 * dialogs. Projects are selected through the list's long-click listener, after which menu actions
 * apply to the selected rows.
 */
package com.ixvetro.dropometer.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.ixvetro.dropometer.AppTestSupport;
import com.ixvetro.dropometer.UI.adapters.ArchiveListAdapter;
import com.ixvetro.dropometer.UI.adapters.ProjectListAdapter;
import com.ixvetro.dropometer.Util.ProjectManager;
import com.ixvetro.dropometer.Util.SDCardHelper;
import com.ixvetro.dropometer.config.Config;
import com.ixvetro.dropometer.model.Account;
import com.ixvetro.dropometer.pendant.R;
import com.ixvetro.libdropometer.model.IndividualProjectDetail;
import com.ixvetro.libdropometer.model.Project;
import com.ixvetro.libdropometer.model.TrialJSON;
import com.ixvetro.libdropometer.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The projects screen's jobs: create, search and open, edit, archive and unarchive, delete. */
@RunWith(RobolectricTestRunner.class)
public class ProjectsActivityTest {
    /**
     * The application returned by AppTestSupport.host(); it is used to build intents and reach
     * system services.
     */
    private Application app;
    /**
     * The account's folder, where new projects are created. File assertions are made relative to
     * it.
     */
    private File accountFolder;

    @Before
    public void setUp() throws Exception {
        app = AppTestSupport.host();
        // When getSDDir gives null, the folder falls back to DropAngle under external storage.
        // java.io.File normalises the doubled slash away.
        File sdDir = SDCardHelper.getSDDir(app, null);
        File appFolder = sdDir != null ? sdDir : new File(Environment.getExternalStorageDirectory() + "//DropAngle");
        accountFolder = new File(appFolder, "ana");
        accountFolder.mkdirs();
        // Writes the account's config into its folder. The projects screen reads this account, and
        // later tests require the account's config file to survive deletes.
        new Account("", "ana", "Pet?", "Rex", "pw", "", accountFolder.getPath(), "ana@example.org", "", "", "").writeJSON();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 checks 10 ms apart, about five seconds plus idling. The final assertion fails
        // the test if the condition never holds.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Runs queued main-looper tasks between checks, so results posted from background work
            // get delivered.
            AppTestSupport.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private ProjectsActivity openProjects() {
        // The "accountslist" extra is passed on by the screen; searchesAndOpensTheFoundProject
        // expects it again on the account-details intent.
        Intent intent = new Intent(app, ProjectsActivity.class).putExtra("account", "ana").putExtra("accountslist", "ana@example.org");
        return Robolectric.buildActivity(ProjectsActivity.class, intent).setup().get();
    }

    private ListView list(ProjectsActivity projects) {
        return projects.findViewById(R.id.projectList);
    }

    private Project row(ProjectsActivity projects, int position) {
        return (Project) list(projects).getAdapter().getItem(position);
    }

    /** New project from the projects screen; the new-project screen is left open with the name typed. */
    private ActivityController<NewProjectActivity> newProject(ProjectsActivity projects, String name) {
        projects.findViewById(R.id.btnAddProject).performClick();
        // The new-project screen is started for result. Its "path" extra must name the account
        // folder, and the project is created there.
        Intent request = shadowOf(projects).getNextStartedActivityForResult().intent;
        assertEquals("ana", new File(request.getStringExtra("path")).getName());
        ActivityController<NewProjectActivity> screen = Robolectric.buildActivity(NewProjectActivity.class, request).setup();
        ((EditText) screen.get().findViewById(R.id.projectNameText)).setText(name);
        return screen;
    }

    /** Saves the typed project and hands the screen's result back to the projects screen. */
    private void save(ProjectsActivity projects, NewProjectActivity screen) throws InterruptedException {
        screen.findViewById(R.id.btnSaveProject).performClick();
        // Saving finishes the screen asynchronously, so the helper waits for isFinishing before
        // reading the result.
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Robolectric's receiveResult looks up the pending request by an equal intent, so this one
        // repeats the component of the request the projects screen started.
        Intent request = new Intent(projects, NewProjectActivity.class).putExtra("path", accountFolder.getAbsolutePath());
        shadowOf(projects).receiveResult(request, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
    }

    private void createProject(ProjectsActivity projects, String name) throws InterruptedException {
        save(projects, newProject(projects, name).get());
    }

    /** The message of the latest popup (Util.showPopupMessageDialog), null if the latest dialog is another. */
    private static String popupText() {
        // Returns null when there is no dialog, or when the latest dialog has no tvMessage view,
        // such as the edit or confirm dialogs.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView message = dialog == null ? null : dialog.findViewById(R.id.tvMessage);
        return message == null ? null : message.getText().toString();
    }

    private void select(ProjectsActivity projects, int position) {
        ListView list = list(projects);
        // Calls the long-click listener directly with a null view, so selection depends only on
        // the position passed.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
    }

    @Test
    public void createsAProjectAndRefusesAnEmptyName() throws Exception {
        ProjectsActivity projects = openProjects();
        // A fresh account starts with an empty project list.
        assertEquals(0, list(projects).getAdapter().getCount());

        // A name of only spaces must be refused with the empty-name error, and the screen stays
        // open.
        NewProjectActivity screen = newProject(projects, "  ").get();
        screen.findViewById(R.id.btnSaveProject).performClick();
        EditText name = screen.findViewById(R.id.projectNameText);
        waitFor(() -> name.getError() != null);
        assertEquals(screen.getString(R.string.NameEmpty), name.getError().toString());
        assertFalse(screen.isFinishing());
        // After the refusal only the account's config is on disk.
        assertTrue(new File(accountFolder, "ana.config").exists());

        name.setText("Drop1");
        // A lone "." is refused when it is parsed; corrected, the same name saves.
        EditText gravity = screen.findViewById(R.id.gravityText);
        // A gravity of "." passes the name check but fails when parsed, and the save shows the
        // write-error popup.
        gravity.setText(".");
        screen.findViewById(R.id.btnSaveProject).performClick();
        waitFor(() -> popupText() != null);
        assertEquals(screen.getString(R.string.err_write), popupText());
        gravity.setText("9.8");
        save(projects, screen);
        // The result intent carries the new project's name under "projectName".
        assertEquals("Drop1", shadowOf(screen).getResultIntent().getStringExtra("projectName"));
        // S4: the success message, not the write error.
        waitFor(() -> screen.getString(R.string.msg_project_created).equals(popupText()));
        assertEquals(1, list(projects).getAdapter().getCount());
        assertEquals("Drop1", row(projects, 0).getProjectName());
        // Each project gets its own folder holding <name>.config and <name>TrialArray.txt.
        assertTrue(new File(accountFolder, "Drop1/Drop1.config").exists());
        assertTrue(new File(accountFolder, "Drop1/Drop1TrialArray.txt").exists());
    }

    @Test
    public void searchesAndOpensTheFoundProject() throws Exception {
        ProjectsActivity projects = openProjects();
        createProject(projects, "Alpha");
        createProject(projects, "Beta");
        // The project that is not first in the full list, so the search changes the positions (S10).
        String wanted = row(projects, 1).getProjectName();

        ((EditText) projects.findViewById(R.id.searchText)).setText(wanted.toLowerCase());
        // The search is typed in lower case and must still match exactly one project.
        waitFor(() -> list(projects).getAdapter().getCount() == 1);
        // Position 0 of the filtered list must open the wanted project, not whatever sits at 0 in
        // the full list.
        list(projects).performItemClick(null, 0, 0);

        Intent open = shadowOf(projects).getNextStartedActivity();
        assertEquals(IndividualProjectDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(wanted, ((Project) open.getSerializableExtra("project")).getProjectName());
        // The open intent carries the account name along with the project.
        assertEquals("ana", open.getStringExtra("account"));

        // The account-details menu item passes on the accounts list given to the projects screen.
        shadowOf(projects).clickMenuItem(R.id.accountDetails);
        Intent details = shadowOf(projects).getNextStartedActivity();
        assertEquals(AccountDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("ana@example.org", details.getStringExtra("accountslist"));
    }

    private static MenuItem menuItem(ProjectsActivity projects, int id) {
        // Idles first so the toolbar menu is inflated before the item is looked up.
        AppTestSupport.idle();
        return ((Toolbar) projects.findViewById(R.id.my_toolbar)).getMenu().findItem(id);
    }

    /** The menu's settings: help switched off stays off; cloud, while off, asks for a service. */
    @Test
    public void menuSwitchesHelpAndCloud() {
        ProjectsActivity projects = openProjects();
        // Help starts checked. Switching it off is stored in Config, and a freshly opened screen
        // shows it unchecked.
        assertTrue(menuItem(projects, R.id.help_switch).isChecked());
        shadowOf(projects).clickMenuItem(R.id.help_switch);
        assertFalse(Config.isHelpActivated(projects));
        assertFalse(menuItem(openProjects(), R.id.help_switch).isChecked());

        // Cloud starts off, so clicking it opens a dialog titled with the pick-service prompt.
        shadowOf(projects).clickMenuItem(R.id.cloud_switch);
        assertEquals(projects.getString(R.string.pick_service), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void refusesAutomaticInjectionWithoutADevice() throws Exception {
        // Declares BLE support so the automatic option shows the Bluetooth device list.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        NewProjectActivity screen = newProject(openProjects(), "Drop1").get();
        screen.findViewById(R.id.radio_button_automatic).performClick();
        assertTrue(screen.findViewById(R.id.list_view_bluetooth_devices).isShown());
        screen.findViewById(R.id.btnSaveProject).performClick();

        waitFor(() -> popupText() != null);
        assertEquals(screen.getString(R.string.choose_bluetooth_device), popupText());
        assertFalse(screen.isFinishing());
        // A refused save creates no project folder.
        assertFalse(new File(accountFolder, "Drop1").exists());
    }

    @Test
    public void editsAProject() throws Exception {
        ProjectsActivity projects = openProjects();
        createProject(projects, "Drop1");
        // Selects the first row so the edit menu item applies to it.
        select(projects, 0);
        shadowOf(projects).clickMenuItem(R.id.editProject);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Drop1", ((TextView) dialog.findViewById(R.id.projectNameText)).getText().toString());
        ((EditText) dialog.findViewById(R.id.gravityText)).setText("9.78");
        ((EditText) dialog.findViewById(R.id.differentialText)).setText("");
        dialog.findViewById(R.id.btnAccept).performClick();
        AppTestSupport.idle();

        assertFalse(dialog.isShowing());
        Project stored = new Project();
        stored.setProjectName("Drop1");
        stored.setProjectPath(new File(accountFolder, "Drop1").getPath());
        stored.readFromJSON();
        assertEquals(9.78, stored.getGravity(), 1e-9);
        assertEquals(0.9982, stored.getDifferential(), 1e-9);
        // The list's row shows the edit without a reload.
        assertEquals(9.78, row(projects, 0).getGravity(), 1e-9);
    }

    @Test
    public void archivesAndUnarchivesOnlyTheChosenProject() throws Exception {
        ProjectsActivity projects = openProjects();
        createProject(projects, "Drop1");
        createProject(projects, "Drop10");
        // The long click starts selection on row 0 and the plain click adds row 1, so both
        // projects are archived; the archive later lists two.
        select(projects, 0);
        list(projects).performItemClick(null, 1, 0);
        shadowOf(projects).clickMenuItem(R.id.archiveProjects);
        assertEquals(0, list(projects).getAdapter().getCount());
        // Archiving hides a project from the list but keeps its files.
        assertTrue(new File(accountFolder, "Drop1/Drop1.config").exists());

        // Settings, from the projects screen, leads to the archive.
        shadowOf(projects).clickMenuItem(R.id.settings);
        Intent settingsIntent = shadowOf(projects).getNextStartedActivity();
        // The settings intent records that it came from the projects screen.
        assertEquals("projects", settingsIntent.getStringExtra("comingfrom"));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        settings.findViewById(R.id.archiveProjects).performClick();
        Intent archiveIntent = shadowOf(settings).getNextStartedActivity();
        ArchiveProjectsActivity archive = Robolectric.buildActivity(ArchiveProjectsActivity.class, archiveIntent).setup().get();
        ListView archived = archive.findViewById(R.id.projectListsArchived);
        assertEquals(2, archived.getAdapter().getCount());
        // The archive's order is not assumed, so Drop1's position is looked up.
        int drop1 = ((Project) archived.getAdapter().getItem(0)).getProjectName().equals("Drop1") ? 0 : 1;
        archived.getOnItemLongClickListener().onItemLongClick(archived, null, drop1, 0);
        TextView unarchive = archive.findViewById(R.id.tvUnarchiveProjects);
        // The unarchive action appears only once a row is selected.
        waitFor(unarchive::isShown);
        unarchive.performClick();
        AppTestSupport.idle();
        // Unarchiving asks for confirmation; btnYes accepts it.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnYes).performClick();
        AppTestSupport.idle();

        // S19: "Drop10" stays archived.
        assertEquals(1, archived.getAdapter().getCount());
        assertEquals("Drop10", ((Project) archived.getAdapter().getItem(0)).getProjectName());
        // Reloads the list so the unarchived project appears among the active ones.
        projects.updateListView();
        assertEquals(1, list(projects).getAdapter().getCount());
        assertEquals("Drop1", row(projects, 0).getProjectName());
    }

    @Test
    public void deletesAProject() throws Exception {
        ProjectsActivity projects = openProjects();
        createProject(projects, "Drop1");
        select(projects, 0);
        shadowOf(projects).clickMenuItem(R.id.deleteProjects);
        // Idles so the confirmation dialog is shown before its yes button is clicked.
        AppTestSupport.idle();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnYes).performClick();

        // Deleting removes the project's whole folder and leaves the account's config in place.
        assertFalse(new File(accountFolder, "Drop1").exists());
        assertEquals(0, list(projects).getAdapter().getCount());
        assertTrue(new File(accountFolder, "ana.config").exists());
    }

    /** A recycled row shows no thumbnail for a project without trials, in the list and the archive. */
    @Test
    public void aRecycledRowDropsTheThumbnailOfAProjectWithoutTrials() throws Exception {
        ProjectsActivity projects = openProjects();
        createProject(projects, "Drop1");
        createProject(projects, "Drop2");
        // Gives the first project one trial with a saved image, so its row has a thumbnail. The
        // second project has no trials.
        Project withTrial = row(projects, 0);
        IndividualProjectDetail trial = new IndividualProjectDetail();
        trial.setmTrialNumber(withTrial.incrementNumberOfPictures());
        Util.saveFile(Util.createImageFile(withTrial, trial, true), Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888), withTrial, trial, false);
        ArrayList<Project> both = new ArrayList<>(Arrays.asList(withTrial, row(projects, 1)));
        for (ArrayAdapter<Project> adapter : Arrays.asList(new ProjectListAdapter(projects, R.layout.list_row_projects, both),
                new ArchiveListAdapter(projects, R.layout.list_row_projects, both))) {
            // A null convertView makes the adapter build a new row, and that row is then passed
            // back for position 1 as the recycled view.
            View recycled = adapter.getView(0, null, list(projects));
            ImageView image = recycled.findViewById(R.id.imgUser);
            assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
            adapter.getView(1, recycled, list(projects));
            // The reused row must not keep the first project's bitmap.
            assertNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        }
    }

    /** Build 4's energy input: a file that fails to parse keeps the edited project; text that is no number keeps the dialog open. */
    @Test
    public void energyInputKeepsTheProjectOnBadInput() throws Exception {
        ProjectsActivity projects = openProjects();
        createProject(projects, "Drop1");
        Project project = row(projects, 0);
        // Writes energy.txt at the root of external storage so the file chooser lists it.
        Files.write(new File(Environment.getExternalStorageDirectory(), "energy.txt").toPath(), "fowkes 72.8\n".getBytes());
        ProjectManager.createFileChooser(null, project, projects, new AlertDialog.Builder(projects).create());
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // The chooser's order is not assumed; the entry is found by its text and clicked.
        for (int i = 0; i < chooser.getListView().getCount(); i++) {
            if ("energy.txt".equals(chooser.getListView().getItemAtPosition(i).toString())) {
                shadowOf(chooser).clickOnItem(i);
            }
        }
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        // After the import attempt the edited project's config is still on disk.
        assertTrue(new File(accountFolder, "Drop1/Drop1.config").exists());

        ProjectManager.createInputDialog(projects, project, new AlertDialog.Builder(projects).create(), null);
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) input.findViewById(R.id.stEditText)).setText("72,8");
        input.findViewById(R.id.btnAccept).performClick();
        assertTrue(input.isShowing());
    }

    /** S5: with Bluetooth off the new-project screen still saves a manual project and pauses. */
    @Test
    public void createsAManualProjectWithBluetoothOff() throws Exception {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Bluetooth is off and BLE scanning is not always available, so the screen cannot scan for
        // devices.
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        ProjectsActivity projects = openProjects();
        ActivityController<NewProjectActivity> screen = newProject(projects, "Drop1");
        // Advances the main looper's clock by four seconds, running any delayed tasks the
        // new-project screen posted before the save.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        save(projects, screen.get());
        // Pauses and destroys the screen after saving, so the lifecycle completes with Bluetooth
        // off.
        screen.pause().stop().destroy();
        assertEquals("Drop1", row(projects, 0).getProjectName());
    }

    /** S13: an export in a project whose name contains "measures" keeps the project's files. */
    @Test
    public void exportsKeepTheFilesOfAProjectNamedMeasures() throws Exception {
        ProjectsActivity projects = openProjects();
        createProject(projects, "measures1");
        Project project = row(projects, 0);
        // Runs both exports, the second with no trials selected. Neither may remove the project's
        // files.
        TrialJSON.convertToCSV(project, projects);
        TrialJSON.convertSelectedToCSV(project, new ArrayList<>(), projects);

        assertTrue(new File(accountFolder, "measures1/measures1.config").exists());
        assertTrue(new File(accountFolder, "measures1/measures1TrialArray.txt").exists());
        // After a reload the project is still listed.
        projects.updateListView();
        assertEquals(1, list(projects).getAdapter().getCount());
    }
}
