/*
 * Shows one account's name, email and picture, lists every account found as a folder under the app
 * folder, and lets the user replace the picture or change the username and password. onCreate
 * wires the buttons and fixes appFolderPath; onResume calls setDataToList, which rescans the
 * folders, picks the account whose username equals the "account" intent extra, and rebinds the
 * list. Picture picks return through onActivityResult with request codes 98 (camera) and 99
 * (gallery) and reach saveImage as Base64 PNG text. Each save path changes the shared account
 * field, writes it with writeJSON, then calls setDataToList again.
 */
package com.ixvetro.dropometer.UI;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvetro.dropometer.BuildConfig;
import com.ixvetro.dropometer.UI.adapters.AccountListDetailAdapter;
import com.ixvetro.dropometer.Util.PrefManager;
import com.ixvetro.dropometer.Util.SDCardHelper;
import com.ixvetro.dropometer.Util.Util;
import com.ixvetro.dropometer.config.Config;
import com.ixvetro.dropometer.model.Account;
import com.ixvetro.dropometer.pendant.R;

import id.zelory.compressor.Compressor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

public class AccountDetailsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Replaced on each setDataToList call by the list read from disk and handed to a new adapter,
     * so the adapter is rebuilt around every fresh scan.
     */
    private ArrayList<Account> accountList;
    private ArrayList<Account> accountListToSendBack;
    private ListView accountListView;
    private String accountName;
    AccountListDetailAdapter accountListDetailAdapter;
    String userEmail;

    String firebaseAdminID;
    private TextView tvSignOut;
    /**
     * Folder holding one subfolder per account; set once in onCreate and used by the scan, the
     * new-account screen and both rename paths.
     */
    private String appFolderPath;
    private PrefManager prefManager;
    /**
     * The "account" extra as received; forwarded to the home and settings screens and set to the
     * new name after a successful rename.
     */
    String accountKey;
    private TextView userName, email;
    private ImageView userImage;
    private String android_id;
    private String imagePath;
    /**
     * The account being shown and edited; an empty Account until setDataToList finds a username
     * match, and kept from the previous scan when a later scan finds none.
     */
    private Account account = new Account();
    private ImageButton btnHome, btnBurger;
    RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_account);

        android_id = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        accountList = new ArrayList<>();
        accountListToSendBack = new ArrayList<>();
        accountListView = findViewById(R.id.list_users_new);
        Button btnNewAccount = findViewById(R.id.btnNewAccount);
        // Trial installs, as decided by Config.isTrial, cannot add accounts, so the button is
        // removed from the layout.
        if (Config.isTrial(this))
            btnNewAccount.setVisibility(View.GONE);

        Window window = getWindow();
        prefManager = new PrefManager(this);
        // The two extras are read before the admin lookup, so a NullPointerException from
        // getAdminAccount() or its result leaves userEmail and accountKey set and only
        // firebaseAdminID null.
        try {
            userEmail = getIntent().getStringExtra("accountslist");
            accountKey = getIntent().getStringExtra("account");
            firebaseAdminID = prefManager.getAdminAccount().getFirebaseUserID();
        } catch (NullPointerException ignored) {
        }


        recyclerView = findViewById(R.id.RvAccounts);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setStatusBarColor to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.colorTextBlue));
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        tvSignOut = findViewById(R.id.tvSignOut);
        tvSignOut.setOnClickListener(v -> {

            Util.showLogOutDialog(AccountDetailsActivity.this);
        });

        userName = findViewById(R.id.tvUserName);
        email = findViewById(R.id.tvEmail);
        btnHome = findViewById(R.id.btnHome);
        btnBurger = findViewById(R.id.btnBurger);
        Button btnManageAccount = findViewById(R.id.btnManageAccount);

        // Both extras are passed on so the projects screen keeps the same account context;
        // CLEAR_TOP returns to an existing projects screen by clearing those above it, and finish
        // removes this one.
        btnHome.setOnClickListener(v -> {

            Intent intent = new Intent(AccountDetailsActivity.this, ProjectsActivity.class);
            intent.putExtra("account", accountKey);
            intent.putExtra("accountslist", userEmail);

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            AccountDetailsActivity.this.startActivity(intent);
            AccountDetailsActivity.this.finish();
        });

        btnBurger.setOnClickListener(v -> {
            Intent settingsIntent = new Intent(AccountDetailsActivity.this, SettingsActivity.class);
            settingsIntent.putExtra("account", accountKey);
            settingsIntent.putExtra("accountslist", userEmail);
            startActivity(settingsIntent);
        });

        userImage = findViewById(R.id.imgProfile);
        userImage.setOnClickListener(v -> AccountDetailsActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                openImagePickerDialog();
            }
        }));


        // The SD card folder is preferred, with external storage as the fallback; setDataToList
        // appends a slash to this path before scanning it.
        File sdDir = SDCardHelper.getSDDir(this, null);
        if (sdDir != null) {
            appFolderPath = sdDir.getAbsolutePath();
            sdDir.setReadable(true);
        } else
            appFolderPath = Environment.getExternalStorageDirectory() + "//DropAngle";

        // Posting to a Handler starts the new-account screen after the click has finished
        // dispatching; the extras pass the app folder and a marker of where it was opened from.
        btnNewAccount.setOnClickListener(v -> new Handler().post(() -> {

            Intent intent = new Intent(this, NewAccountActivity.class);
            intent.putExtra("path", appFolderPath);
            intent.putExtra("commingfrom", "yes");

            startActivity(intent);
        }));

        btnManageAccount.setOnClickListener(v -> showEditDialog());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The scan runs on every resume, so an account created on the new-account screen appears
        // when the user comes back.
        setDataToList();
    }

    /**
     * Rebuilds the list and header from disk on each call; the save paths in this class call it
     * after writing so the screen shows the written data.
     */
    private void setDataToList() {

        if (!BuildConfig.ONLINE_ACTIVATION) {
            ArrayList<Account> accounts = getAccounts(appFolderPath + "/");
            // Clears the list object the current adapter holds before the field is pointed at the
            // new scan result.
            accountList.clear();
            // getAccounts returns an empty list rather than null when the folder cannot be listed,
            // so this branch runs even with no accounts and the header then shows the previous or
            // empty account.
            if (accounts != null) {
                accountList = accounts;
                // The match is an exact, case-sensitive username comparison; an extra "Bob" does
                // not select an account named "bob".
                accountName = getIntent().getStringExtra("account");
                if (!accountList.isEmpty()) {
                    for (Account candidate : accountList) {
                        if (candidate.getUsername().equals(accountName)) {
                            account = candidate;
                            break;
                        }
                    }
                }
                userName.setText(account.getUsername());
                email.setText(account.getEmail());
                // The bitmap is decoded before the emptiness check, but only a non-empty stored
                // picture replaces the view, so an account without one keeps the image already
                // shown.
                byte[] imageAsBytes = Base64.decode(account.getImageUri(), Base64.DEFAULT);
                Bitmap bitmapImage = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
                if (!account.getImageUri().equals("")) {
                    userImage.setImageBitmap(bitmapImage);
                }

                accountListDetailAdapter = new AccountListDetailAdapter(this, accountList);
                recyclerView.setAdapter(accountListDetailAdapter);
            }
            accountListView.setOnItemClickListener(this::onItemClick);

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without data changes nothing.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == 98) {
                // The camera intent was started without an output URI, so the result carries a
                // small bitmap in the "data" extra.
                Bitmap photo = (Bitmap) data.getExtras().get("data");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                photo.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

                // A JPEG copy is written to temporary_file.jpg in external storage; a write
                // failure is only logged and the picture is still saved below.
                File destination = new File(Environment.getExternalStorageDirectory() + File.separator + "temporary_file.jpg");
                FileOutputStream fo;
                try {
                    fo = new FileOutputStream(destination);
                    fo.write(bytes.toByteArray());
                    fo.flush();
                    fo.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                userImage.setImageBitmap(photo);
                // The account stores the picture as Base64 PNG text, not the JPEG file.
                saveImage(bitMapToString(photo));
            } else if (requestCode == 99 && resultCode == RESULT_OK) {
                imagePath = data.getData().toString();
                Bitmap compressedImageBitmap = null;
                userImage.setImageURI(data.getData());

                try {
                    // The picked content is first copied into the cache dir because
                    // compressToBitmap takes a File, then compressed at quality 20.
                    compressedImageBitmap = new Compressor(this)
                            .setQuality(20)
                            .compressToBitmap(writeFileToCache(data.getData()));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // A copy or compression that failed leaves no bitmap, and the account keeps its
                // picture.
                if (compressedImageBitmap != null)
                    saveImage(bitMapToString(compressedImageBitmap));
            }
        }
    }

    /**
     * PNG is lossless, so the quality argument 100 is ignored; Base64.DEFAULT output wraps lines,
     * and setDataToList decodes it with the same flag.
     */
    public static String bitMapToString(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] imageBytes = baos.toByteArray();
        return Base64.encodeToString(imageBytes, Base64.DEFAULT);
    }


    /**
     * Uses the provider's DISPLAY_NAME for content URIs and falls back to the last path segment;
     * e.g. a URI with path /docs/pic.jpg and no display name gives "pic.jpg". The cursor is closed
     * in finally even if reading the column throws.
     */
    public String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * Copies the URI's content into a cache-dir file named after getFileName and returns it for
     * compression; a null URI returns null.
     */
    private File writeFileToCache(Uri uri) throws IOException {
        if (uri != null) {
            ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r", null);
            File cacheDir = getCacheDir();
            // new File(name).getName() drops any directory part of the display name, e.g.
            // "a/b/pic.jpg" becomes "pic.jpg".
            File file = new File(cacheDir, new File(getFileName(uri)).getName());
            // A name such as ".." survives getName(), but its canonical file is the cache dir's
            // parent, whose own parent differs from the canonical cache dir, so the copy is
            // refused with an IOException.
            File parent = file.getCanonicalFile().getParentFile();
            if (parent == null || !parent.equals(cacheDir.getCanonicalFile())) {
                parcelFileDescriptor.close();
                throw new IOException("Invalid file name");
            }

            FileInputStream fileInputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
            OutputStream outputStream = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            int length = fileInputStream.read(buffer);
            while (length != -1) {
                outputStream.write(buffer, 0, length);
                length = fileInputStream.read(buffer);
            }
            outputStream.close();
            fileInputStream.close();

            return file;
        }
        return null;
    }

    /**
     * The dialog's buttons live in the inflated layout, so their listeners are attached in the
     * show listener, once findViewById can find them.
     */
    private void openImagePickerDialog() {
        AlertDialog chooseAppDialog = new AlertDialog.Builder(this)
                .setView(LayoutInflater.from(this).inflate(R.layout.dialog_choose_app, null)).create();

        ColorDrawable back = new ColorDrawable(Color.TRANSPARENT);
        // A transparent background inset by 20 pixels on each side lets the layout's own shape
        // show with a margin.
        InsetDrawable inset = new InsetDrawable(back, 20);
        chooseAppDialog.getWindow().setBackgroundDrawable(inset);

        chooseAppDialog.setOnShowListener(dialog -> {

            LinearLayout btnCamera = chooseAppDialog.findViewById(R.id.lytCameraPick);
            LinearLayout btnGallery = chooseAppDialog.findViewById(R.id.lytGalleryPick);
            btnGallery.setOnClickListener(v -> {
                dialog.dismiss();
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Request codes 99 and 98 are the values onActivityResult checks to tell gallery
                // from camera.
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), 99);
            });
            btnCamera.setOnClickListener(v -> {
                dialog.dismiss();
                Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(cameraIntent, 98);
            });

        });
        chooseAppDialog.show();
    }


    /**
     * root and to are the same folder and replaceLast gets equal target and replacement, so the
     * folder and stored path stay as they were; the steps follow the rename in showEditDialog with
     * the username unchanged.
     */
    private void saveImage(String image) {

        File root = new File(appFolderPath, account.getUsername());
        File to = new File(appFolderPath, account.getUsername());
        String newPath = replaceLast(account.getPath(), account.getUsername(), account.getUsername());
        account.setPath(newPath);
        root.renameTo(to);

        // The account's config file is deleted before writeJSON is called with the new picture,
        // and setDataToList then rereads the folders to show the result.
        File oldFile = new File(to, account.getUsername() + ".config");
        account.setImageUri(image);
        oldFile.delete();
        account.writeJSON();

        setDataToList();

    }


    /**
     * The match is found as plain text with lastIndexOf, then replaced as plain text in the tail
     * from there; e.g. "/d/bob/x/bob" with "bob" to "ann" gives "/d/bob/x/ann".
     */
    private String replaceLast(String text, String target, String replacement) {
        int startIndex = text.lastIndexOf(target);
        if (startIndex < 0)
            return text;
        // The tail starting at the last match holds only that one match, since any later one would
        // have been found by lastIndexOf, so replace changes exactly one occurrence.
        String resultString = text.substring(startIndex).replace(target, replacement);
        String leftString = text.substring(0, startIndex);
        return leftString + resultString;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A subfolder counts as an account only if it holds a config named after the folder, e.g.
     * appFolder/bob/bob.config; plain files are skipped, and a folder whose config cannot be read
     * or parsed is dropped without notice.
     */
    private ArrayList<Account> getAccounts(String path) {

        ArrayList<Account> returnList = new ArrayList<Account>();

        File[] files = new File(path).listFiles();
        // the folder may be missing or unreadable
        if (files == null)
            return returnList;
        for (File inFile : files) {
            System.out.println(inFile.toString());

            if (inFile.isDirectory()) {

                try {
                    String result = Util.readFile(new File(inFile.getPath() + "/" + inFile.getName() + ".config")); // read account config json
                    Account account = new Account();
                    account.readFromJSON(result);

                    returnList.add(account);
                } catch (Exception e) {
                }
            }
        }

        // Sorted by Account's own compareTo ordering.
        Collections.sort(returnList);
        return returnList;
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    }

    /**
     * Edits the shown account: every save needs the new password typed twice, the old password is
     * checked only when ONLINE_ACTIVATION is false, and the username changes only when its field
     * is non-empty.
     */
    @SuppressLint("SetTextI18n")
    private void showEditDialog() {
        AlertDialog editDialog = new AlertDialog.Builder(this)
                .setView(LayoutInflater.from(this)
                        .inflate(R.layout.dialog_edit_account, null)).create();

        ColorDrawable back = new ColorDrawable(Color.TRANSPARENT);
        InsetDrawable inset = new InsetDrawable(back, 20);
        editDialog.getWindow().setBackgroundDrawable(inset);

        editDialog.setOnShowListener(dialog -> {

            // The fields are looked up when the dialog shows, because the inflated views are not
            // attached before that.
            EditText editTextUsername = ((AlertDialog) dialog).findViewById(R.id.text_view_username);
            EditText editTextPassword = ((AlertDialog) dialog).findViewById(R.id.text_view_password);
            EditText editTextNewPassword = ((AlertDialog) dialog).findViewById(R.id.text_view_new_password);
            EditText editTextConfirmNewPassword = ((AlertDialog) dialog).findViewById(R.id.text_view_confirm_new_password);
            Button btnForgot = ((AlertDialog) dialog).findViewById(R.id.button_forgot_password);
            Button btnSave = ((AlertDialog) dialog).findViewById(R.id.btnSave);
            Button btnCancel = ((AlertDialog) dialog).findViewById(R.id.btnCancel);
            TextView tvEdit = ((AlertDialog) dialog).findViewById(R.id.tvEdit);

            tvEdit.setText(getString(R.string.edit) + " " + account.getUsername());

            // The forgot-password button is hidden but still takes up space; its listener only
            // closes the dialog.
            btnForgot.setVisibility(View.INVISIBLE);
            btnForgot.setOnClickListener(v -> {
                dialog.dismiss();
            });

            editTextUsername.setHint(R.string.username);
            editTextPassword.setHint(R.string.old_password);

            btnSave.setOnClickListener(v -> {

                String username = editTextUsername.getText().toString();
                String password = editTextPassword.getText().toString();
                String newPassword = editTextNewPassword.getText().toString();
                String confirmNewPassword = editTextConfirmNewPassword.getText().toString();
                // All checks run before deciding, so every invalid field shows its error at once
                // rather than one at a time.
                boolean okayToClose = true;

                if (!BuildConfig.ONLINE_ACTIVATION) {

                    if (!account.checkPassword(password)) {
                        editTextPassword.setError(getString(R.string.err_password));
                        okayToClose = false;
                    } else editTextPassword.setError(null);
                }

                if (newPassword.isEmpty()) {
                    editTextNewPassword.setError(getString(R.string.err_required));
                    okayToClose = false;
                }

                if (confirmNewPassword.isEmpty()) {
                    editTextConfirmNewPassword.setError(getString(R.string.err_required));
                    okayToClose = false;
                } else if (!newPassword.isEmpty() && !newPassword.equals(confirmNewPassword)) {
                    editTextNewPassword.setError(getString(R.string.err_pass_unequal));
                    editTextConfirmNewPassword.setError(getString(R.string.err_pass_unequal));
                    okayToClose = false;
                } else {
                    editTextNewPassword.setError(null);
                    editTextConfirmNewPassword.setError(null);
                }

                if (okayToClose) {

                    if (!username.isEmpty()) {
                        // Folder and path are renamed while getUsername still returns the old
                        // name; e.g. appFolder/bob becomes appFolder/ann, and the config that
                        // moved with it is appFolder/ann/bob.config. A folder that cannot be
                        // renamed, as when another account has the name, leaves all unchanged.
                        File root = new File(appFolderPath, account.getUsername());
                        File to = new File(appFolderPath, username);
                        String newPath = replaceLast(account.getPath(), account.getUsername(), username);
                        if (!root.renameTo(to)) {
                            editTextUsername.setError(getString(R.string.err_account_exists));
                            return;
                        }
                        account.setPath(newPath);

                        File oldFile = new File(to, account.getUsername() + ".config");
                        account.setUsername(username);
                        oldFile.delete();
                        // setDataToList matches on the "account" intent extra, so it follows the
                        // rename for later scans, as on resume, to select this account; accountKey
                        // carries the new name to the home and settings screens.
                        accountKey = username;
                        getIntent().putExtra("account", username);
                    }

                    // The password is applied after the rename so the single writeJSON call saves
                    // both changes.
                    if (!newPassword.isEmpty())
                        account.setPassword(newPassword);

                    account.writeJSON();
                    // Rereads the folders so the list and header show what was written, before the
                    // success message appears and the dialog closes.
                    setDataToList();
                    Util.showPopupMessageDialog(AccountDetailsActivity.this, AccountDetailsActivity.this.getString(R.string.changes_saved));
                    editDialog.dismiss();
                }

            });
            // Cancel closes without writing; the account has not been changed at that point.
            btnCancel.setOnClickListener(v -> editDialog.dismiss());

        });

        editDialog.show();
    }


}
