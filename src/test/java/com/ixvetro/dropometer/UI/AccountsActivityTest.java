/*
 * Robolectric tests of the start flow, the activation gate and the account screens. Each test
 * starts from host(), then writes accounts to disk with the two account helpers and drives views
 * by id with type and performClick. Results are read back through the saved config files, started
 * intents, toasts and the latest alert dialog. Tests that need the account list go through
 * AppTestSupport.openAccounts, which opens the gate as a confirmed activation would; only the
 * scanning test meets the gate closed.
 */
package com.ixvetro.dropometer.UI;

import static com.ixvetro.dropometer.AppTestSupport.appFolder;
import static com.ixvetro.dropometer.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.budiyev.android.codescanner.CodeScannerView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixvetro.dropometer.AppTestSupport;
import com.ixvetro.dropometer.model.Account;
import com.ixvetro.dropometer.pendant.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/** Start, activation gate, and the accounts jobs behind it. */
@RunWith(RobolectricTestRunner.class)
public class AccountsActivityTest {

    @Before
    public void host() throws Exception {
        // Runs before every test, so each one gets its own bound service, granted permissions,
        // fresh TaskManager and cleared FileProvider cache.
        AppTestSupport.host();
    }

    /** An account on disk as NewAccountActivity writes it: bob, password "pw", answer "cat". */
    static Account bob() {
        // The folder sits under appFolder(), and writeJSON saves the account's config there, where
        // read() and the accounts list later find it.
        File folder = new File(appFolder(), "bob");
        folder.mkdirs();
        Account bob = new Account("", "bob", "What was the name of your first pet?", "cat", "pw", "Jan 5, 2024, 10:00 AM",
                folder.getAbsolutePath(), "bob@example.org", "", "", "");
        bob.writeJSON();
        return bob;
    }

    /** A second account, ann (password "annpw"), with the given picture ("" for none). */
    static Account ann(String picture) {
        File folder = new File(appFolder(), "ann");
        folder.mkdirs();
        Account ann = new Account("", "ann", "Q?", "dog", "annpw", "Jan 6, 2024, 10:00 AM", folder.getAbsolutePath(), "", picture, "", "");
        ann.writeJSON();
        return ann;
    }

    /**
     * Parses the config file named after the user inside that user's folder under appFolder(), the
     * file writeJSON produced.
     */
    static Account read(String user) throws Exception {
        Account account = new Account();
        account.readFromJSON(com.ixvetro.dropometer.Util.Util.readFile(new File(appFolder(), user + "/" + user + ".config")));
        return account;
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * The screens show their popup messages in the tvMessage view of an alert dialog, so this
     * reads the latest one.
     */
    private static String popupMessage() {
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvMessage)).getText().toString();
    }

    @Test
    public void splashStartsTheAccountsScreen() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash screen's single job here: start the accounts screen and finish itself.
        assertEquals(AccountsActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void firstLaunchAsksOnceAndGoesOnOnceGranted() {
        // With the camera permission denied, the splash screen asks for it instead of going on.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.CAMERA);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(Collections.singletonList(android.Manifest.permission.CAMERA), Arrays.asList(request.requestedPermissions));
        // One request, the permission prompt, and no second one that Android would refuse
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());
        // getNextStartedActivity removes what it returns, so null here shows the prompt was the
        // only activity started.
        assertNull(shadowOf(splash).getNextStartedActivity());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        // Robolectric does not answer the request itself, so the test grants the permission and
        // delivers the result by hand.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(AccountsActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scannedCodeIsRefusedAndTheListStaysHidden() throws Exception {
        // Not even a stored licence opens the gate: it is handed to the same check.
        RuntimeEnvironment.getApplication().getSharedPreferences("dropometer_shared", Context.MODE_PRIVATE)
                .edit().putString("licence", "stored").commit();
        // The preference is written before the screen is built, so it is already there when the
        // screen starts.
        AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        idle();
        assertEquals(View.VISIBLE, accounts.findViewById(R.id.activatorLayout).getVisibility());
        accounts.findViewById(R.id.activate).performClick();
        CodeScannerView scanner = accounts.findViewById(R.id.scanner_view);
        assertEquals(View.VISIBLE, scanner.getVisibility());

        // Paints the encoded QR code pixel by pixel, black for set modules, into a frame the
        // scanner view can decode.
        BitMatrix code = new QRCodeWriter().encode("DROP-ACTIVATION-12345", BarcodeFormat.QR_CODE, 200, 200);
        Bitmap frame = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                frame.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        // Feeds the frame as if it came from the camera; the answer arrives later, so await drives
        // the looper until the refusal toast appears.
        scanner.onPreviewFrame(frame);
        String refusal = accounts.getString(R.string.err_licence_check_unavailable);
        AppTestSupport.await(() -> refusal.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(refusal, ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, accounts.findViewById(R.id.account_list).getVisibility());
        assertEquals(View.GONE, accounts.findViewById(R.id.imgBtnAddAccount).getVisibility());
        assertEquals(View.VISIBLE, accounts.findViewById(R.id.activatorLayout).getVisibility());
        assertFalse(accounts.getSharedPreferences("dropometer_shared", Context.MODE_PRIVATE).contains("trial"));
    }

    @Test
    public void createAnAccount() throws Exception {
        // openAccounts already opened the gate, so the list is visible without scanning.
        AccountsActivity accounts = AppTestSupport.openAccounts();
        assertEquals(View.VISIBLE, accounts.findViewById(R.id.account_list).getVisibility());
        accounts.findViewById(R.id.imgBtnAddAccount).performClick();
        idle();
        // The add button's intent is handed to a newly built form, since Robolectric only records
        // started activities.
        Intent add = shadowOf(accounts).getNextStartedActivity();
        NewAccountActivity form = Robolectric.buildActivity(NewAccountActivity.class, add).setup().get();
        View root = form.getWindow().getDecorView();

        // Only a password is typed, so registering must fail on the empty username and keep the
        // form open.
        type(root, R.id.text_view_password, "pw");
        form.findViewById(R.id.button_register).performClick();
        assertEquals(form.getString(R.string.err_required), ((EditText) form.findViewById(R.id.text_view_username)).getError().toString());
        assertFalse(form.isFinishing());

        type(root, R.id.text_view_username, "bob");
        type(root, R.id.text_view_confirm_password, "pw");
        type(root, R.id.text_view_security_answer, "cat");
        form.findViewById(R.id.button_register).performClick();
        // A complete form returns RESULT_OK and leaves a config on disk whose password check
        // passes.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertTrue(read("bob").checkPassword("pw"));

        // The form's result is never delivered to this screen in the test, so the list is
        // refreshed by hand.
        accounts.updateListView();
        ListView list = accounts.findViewById(R.id.account_list);
        assertEquals("bob", ((Account) list.getAdapter().getItem(0)).getUsername());
    }

    /** Taps bob's row and returns the sign-in dialog. */
    private static AlertDialog signInDialog(AccountsActivity accounts) {
        ListView list = accounts.findViewById(R.id.account_list);
        // performItemClick needs a row view, so getView builds the one for the first account.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void signIn() throws Exception {
        bob();
        AccountsActivity accounts = AppTestSupport.openAccounts();
        AlertDialog signIn = signInDialog(accounts);
        assertEquals(accounts.getString(R.string.sign_in_as) + " bob", ((TextView) signIn.findViewById(R.id.tvTop)).getText().toString());

        // A wrong password shows a popup and starts nothing; the same dialog is then reused for
        // the right one.
        type(signIn.getWindow().getDecorView(), R.id.edit_text_password, "wrong");
        signIn.findViewById(R.id.btnSignIn).performClick();
        idle();
        assertEquals("Wrong password", popupMessage());
        assertNull(shadowOf(accounts).getNextStartedActivity());

        // The right password starts the projects screen with the account name and the account's
        // stored mail as extras, and finishes the accounts screen.
        type(signIn.getWindow().getDecorView(), R.id.edit_text_password, "pw");
        signIn.findViewById(R.id.btnSignIn).performClick();
        Intent projects = shadowOf(accounts).getNextStartedActivity();
        assertEquals(ProjectsActivity.class.getName(), projects.getComponent().getClassName());
        assertEquals("bob", projects.getStringExtra("account"));
        assertEquals("bob@example.org", projects.getStringExtra("accountslist"));
        assertTrue(accounts.isFinishing());
    }

    @Test
    public void resetAForgottenPassword() throws Exception {
        bob();
        AccountsActivity accounts = AppTestSupport.openAccounts();
        // The forgotten-password link on the sign-in dialog opens a second dialog showing the
        // stored question.
        signInDialog(accounts).findViewById(R.id.tvForgetPassword).performClick();
        idle();
        AlertDialog reset = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("What was the name of your first pet?", ((TextView) reset.findViewById(R.id.text_view_question)).getText().toString());
        View root = reset.getWindow().getDecorView();
        // This answer differs from the stored one only in case. The reset is still refused, so the
        // comparison is case-sensitive, and the old password keeps working.
        type(root, R.id.text_view_answer, "Cat");
        type(root, R.id.text_view_new_password, "new");
        type(root, R.id.text_view_confirm_password, "new");
        reset.findViewById(R.id.btnAccept).performClick();
        assertEquals(accounts.getString(R.string.answer_incorrect), ((EditText) reset.findViewById(R.id.text_view_answer)).getError().toString());
        assertTrue(read("bob").checkPassword("pw"));

        type(root, R.id.text_view_answer, "cat");
        reset.findViewById(R.id.btnAccept).performClick();
        idle();
        // With the exact answer, the new password is saved and a confirmation popup shows.
        assertTrue(read("bob").checkPassword("new"));
        assertEquals(accounts.getString(R.string.changes_saved), popupMessage());
    }

    @Test
    public void accountDetailsChangeNameAndPassword() throws Exception {
        bob();
        // The details screen is built directly from an intent naming the account, without going
        // through sign-in.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountDetailsActivity.class).putExtra("account", "bob");
        AccountDetailsActivity details = Robolectric.buildActivity(AccountDetailsActivity.class, intent).setup().get();
        assertEquals("bob", ((TextView) details.findViewById(R.id.tvUserName)).getText().toString());
        details.findViewById(R.id.btnManageAccount).performClick();
        idle();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        View root = edit.getWindow().getDecorView();
        type(root, R.id.text_view_username, "ann");
        // A wrong current password: the save is refused with an error on that field, and the old
        // config stays in place.
        type(root, R.id.text_view_password, "wrong");
        type(root, R.id.text_view_new_password, "pw2");
        type(root, R.id.text_view_confirm_new_password, "pw2");
        edit.findViewById(R.id.btnSave).performClick();
        assertEquals(details.getString(R.string.err_password), ((EditText) edit.findViewById(R.id.text_view_password)).getError().toString());
        assertTrue(new File(appFolder(), "bob/bob.config").isFile());

        type(root, R.id.text_view_password, "pw");
        edit.findViewById(R.id.btnSave).performClick();
        idle();
        // A rename with the right password moves the account: the old folder is gone, the config
        // lives under the new name with its path updated, and the new password applies.
        assertFalse(new File(appFolder(), "bob").exists());
        Account ann = read("ann");
        assertEquals("ann", ann.getUsername());
        assertEquals(new File(appFolder(), "ann").getAbsolutePath(), ann.getPath());
        assertTrue(ann.checkPassword("pw2"));
        assertEquals(details.getString(R.string.changes_saved), popupMessage());
        assertEquals("ann", ((TextView) details.findViewById(R.id.tvUserName)).getText().toString());
        // The home button carries the new name on to the projects screen.
        details.findViewById(R.id.btnHome).performClick();
        Intent home = shadowOf(details).getNextStartedActivity();
        assertEquals(ProjectsActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("ann", home.getStringExtra("account"));
    }

    /** Saves the details screen's edit dialog: new name, old password "pw", new password "pw2". */
    private static AlertDialog rename(AccountDetailsActivity details, String name) {
        details.findViewById(R.id.btnManageAccount).performClick();
        idle();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        View root = edit.getWindow().getDecorView();
        type(root, R.id.text_view_username, name);
        type(root, R.id.text_view_password, "pw");
        type(root, R.id.text_view_new_password, "pw2");
        type(root, R.id.text_view_confirm_new_password, "pw2");
        edit.findViewById(R.id.btnSave).performClick();
        idle();
        return edit;
    }

    private static AccountDetailsActivity details() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountDetailsActivity.class).putExtra("account", "bob");
        return Robolectric.buildActivity(AccountDetailsActivity.class, intent).setup().get();
    }

    @Test
    public void renameToAnotherAccountsNameChangesNeither() throws Exception {
        bob();
        ann("");
        AccountDetailsActivity details = details();
        AlertDialog edit = rename(details, "ann");
        assertTrue(read("ann").checkPassword("annpw"));
        assertTrue(read("bob").checkPassword("pw"));
        assertEquals(details.getString(R.string.err_account_exists), ((EditText) edit.findViewById(R.id.text_view_username)).getError().toString());
        assertEquals("bob", ((TextView) details.findViewById(R.id.tvUserName)).getText().toString());
    }

    /** A recycled row of an account with a picture, reused for one without, shows none. */
    @Test
    public void rowsShowOnlyTheirOwnPicture() throws Exception {
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        Account bob = bob();
        // Stores the picture as the string bitMapToString makes, which is the form the account
        // config keeps.
        bob.setImageUri(AccountDetailsActivity.bitMapToString(picture));
        bob.writeJSON();
        ann("");
        ListView list = AppTestSupport.openAccounts().findViewById(R.id.account_list);
        // Row 0 is built fresh; passing it as convertView for row 1 makes the adapter reuse it,
        // which is the case under test.
        View row = list.getAdapter().getView(0, null, list);
        assertNotNull(((ImageView) row.findViewById(R.id.imgUser)).getDrawable());
        assertNull(((ImageView) list.getAdapter().getView(1, row, list).findViewById(R.id.imgUser)).getDrawable());

        RecyclerView others = details().findViewById(R.id.RvAccounts);
        // One holder is bound to position 0 and then to position 1, as a RecyclerView reuses
        // holders while scrolling.
        RecyclerView.ViewHolder holder = others.getAdapter().createViewHolder(others, 0);
        others.getAdapter().bindViewHolder(holder, 0);
        assertNotNull(((ImageView) holder.itemView.findViewById(R.id.imgUser)).getDrawable());
        others.getAdapter().bindViewHolder(holder, 1);
        assertNull(((ImageView) holder.itemView.findViewById(R.id.imgUser)).getDrawable());
    }

    @Test
    public void aGalleryPictureThatCannotBeReadKeepsTheAccountsPicture() throws Exception {
        bob();
        AccountDetailsActivity details = details();
        details.findViewById(R.id.imgProfile).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lytGalleryPick).performClick();
        Intent pick = shadowOf(details).getNextStartedActivity();
        // Points at a file in the cache directory that is never created, so the picked image
        // cannot be read.
        Uri gone = Uri.fromFile(new File(details.getCacheDir(), "gone.jpg"));
        // Delivers the gallery result straight to the screen, as if that file had been picked.
        shadowOf(details).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(gone));
        // The config's picture stays the empty value the helper wrote.
        assertEquals("", read("bob").getImageUri());
    }
}
