/*
 * Shows the start screen that lists local accounts, each stored as a folder under the app data
 * directory, and holds it back until the app is activated. On each resume, either
 * Util.er_activation lets the app through at once, or the activation layout is shown and an
 * ActivatorQR is started; onActivateQR feeds scanned QR text into that activator. The activator's
 * callback reaches appActivated on the UI thread, which hides the scanner and shows the list.
 * Tapping an account opens a password dialog that leads to ProjectsActivity, and a long press
 * starts a multi-select edit mode kept in isEditing, selectedList and the adapter. onResume also
 * runs an update check at most once a day, and onCreate may share a backup zip named in the
 * launching intent.
 */
package com.ixvetro.dropometer.UI;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.ixvetro.dropometer.BuildConfig;
import com.ixvetro.dropometer.UI.adapters.AccountListAdapter;
import com.ixvetro.dropometer.Util.SDCardHelper;
import com.ixvetro.dropometer.Util.Updater;
import com.ixvetro.dropometer.Util.UpdaterListener;
import com.ixvetro.dropometer.Util.Util;
import com.ixvetro.dropometer.config.Activator;
import com.ixvetro.dropometer.config.ActivatorQR;
import com.ixvetro.dropometer.config.Config;
import com.ixvetro.dropometer.model.Account;
import com.ixvetro.dropometer.pendant.R;
import com.ixvetro.dropometer.processing.RotationManager;
import com.ixvetro.libdropometer.mirror.Mirroring;
import com.ixvetro.libdropometer.service.IxvetroLogger;
import com.ixvetro.libdropometer.service.TaskManager;
import com.github.javiersantos.appupdater.enums.UpdateFrom;
import com.google.zxing.Result;

import io.github.rupinderjeet.kprogresshud.KProgressHUD;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import javax.annotation.Nullable;

public class AccountsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{
    ListView accountListView;
    /**
     * List view positions index into this list, so it must stay in step with the adapter's items;
     * updateListView replaces it with the sorted result of getAccounts.
     */
    private ArrayList<Account> accountList;
    /**
     * Folder whose subfolders are the accounts; set in onCreate and passed to NewAccountActivity
     * and to the trial data extraction.
     */
    private String appFolderPath;
    private AccountListAdapter adapter;
    /**
     * True while multi-select mode is on; set by onItemLongClick and cleared by controlEditActions
     * once the selection is empty.
     */
    private boolean isEditing;
    /**
     * Accounts picked in edit mode, kept alongside the adapter's own selection; both are added to,
     * removed from and cleared together.
     */
    private ArrayList<Account> selectedList;

    /**
     * Both dialogs are dismissed when activation succeeds, and registeringDialog also when it is
     * refused; every dismissal checks for null first.
     */
    private Dialog inputKeyDialog = null;
    private Dialog registeringDialog = null;
    private boolean wrongKey = false;
    private String android_id;
    Activator activator;
    ConstraintLayout activatorLayout;
    TextView activationText;
    Button qrButton;
    /**
     * A new scanner is built on each onActivateQR call; appActivated releases its camera resources
     * once activation is done.
     */
    private CodeScanner mCodeScanner;
    CodeScannerView codeScannerView;
    private TaskManager mTaskManager;
    private KProgressHUD progressDialog;
    private RotationManager mRotationManager;
    Updater updater;

    /**
     * Receives the results from the QR activator. Each UI change is posted with runOnUiThread, so
     * these methods may be called from any thread. onValidate passes false to appActivated and
     * onActivate passes true, so trial data is extracted only on a fresh activation. onResume also
     * calls onValidate directly when activation is not required.
     */
    Activator.ActivatorCallback activatorCallback = new Activator.ActivatorCallback() {
        @Override
        public void onValidate() {
            IxvetroLogger.writeLine("UTILCLASS", "On Validate");
            runOnUiThread(() -> appActivated(false));
        }

        @Override
        public void onActivate() {
            IxvetroLogger.writeLine("UTILCLASS", "on Activate");
            runOnUiThread(() -> appActivated(true));
        }

        @Override
        public void onRefuse(String reason) {
            IxvetroLogger.writeLine("UTILCLASS", "refused: " + reason);
            runOnUiThread(() -> Toast.makeText(AccountsActivity.this, reason, Toast.LENGTH_SHORT).show());
            // stop registering dialog and restart the scanner preview
            if (registeringDialog != null)
                registeringDialog.dismiss();
            // Restarting the preview lets the user scan another code after a refusal.
            runOnUiThread(() -> mCodeScanner.startPreview());
        }
    };

    /**
     * Logs each activation outcome and changes no UI.
     */
    Activator.ActivatorCallback erActivatorCallback = new Activator.ActivatorCallback() {
        @Override
        public void onValidate() {
            IxvetroLogger.writeLine("ER: ", " On validate");
        }

        @Override
        public void onActivate() {
            IxvetroLogger.writeLine("ER: ", " On activate");
        }

        @Override
        public void onRefuse(String reason) {
            IxvetroLogger.writeLine("ER: ", " On refuse");
        }
    };

    /**
     * Moves the screen from the activation state to the account list. The scanner's resources are
     * released before its view is hidden, and any open activation dialogs are closed. firstTime is
     * true only when called from onActivate.
     */
    private void appActivated(boolean firstTime) {
        activatorLayout.setVisibility(View.GONE);
        if (mCodeScanner != null) {
            IxvetroLogger.writeLine("Account", "releasing resources");
            mCodeScanner.releaseResources();
        }
        codeScannerView.setVisibility(View.GONE);
        if(registeringDialog != null)
            registeringDialog.dismiss();
        if(inputKeyDialog != null)
            inputKeyDialog.dismiss();
        IxvetroLogger.writeLine("Account", "app Activated");
        findViewById(R.id.account_list).setVisibility(View.VISIBLE);

        // Example: in a trial build just activated, firstTime is true and the files are extracted
        // behind a spinner that cannot be cancelled. In a trial build that only passed validation,
        // nothing is extracted and the list comes from the normal refresh in onResume.
        if (Config.isTrial(this) && firstTime) {
            // extract files in the sdcard
            IxvetroLogger.writeLine("AccountsActivity", "trial");
            progressDialog = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel(getString(R.string.msg_extracting_trial_data)).setCancellable(false)
                    .setAnimationSpeed(2).setDimAmount(0.5f).show();
            // Extraction runs on a worker thread; the spinner is dismissed and the list reread
            // back on the UI thread, because both touch views.
            new Thread(() -> {
                Util.extractTrialData(AccountsActivity.this, appFolderPath);
                runOnUiThread(() -> {
                    if(progressDialog != null)
                        progressDialog.dismiss();
                    updateListView();
                });
            }).start();
        }

        // The add-account controls, hidden in onCreate, come back only in non-trial builds.
        if (!Config.isTrial(this)) {
            IxvetroLogger.writeLine("AccountsActivity", "not trial");
            findViewById(R.id.imgBtnAddAccount).setVisibility(View.VISIBLE);
            findViewById(R.id.tvaddaccounts).setVisibility(View.VISIBLE);
        }
    }

    @Override
    @SuppressLint("HardwareIds")
    protected void onCreate(Bundle savedInstanceState) {
        // An empty builder gives a VM policy with no checks enabled, which replaces whatever VM
        // policy was in force before.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accounts);
        File sdDir = SDCardHelper.getSDDir(this, null);
        // Falls back to a fixed folder under external storage when the SD card helper returns
        // null.
        if (sdDir != null) {
            appFolderPath = sdDir.getAbsolutePath();
            sdDir.setReadable(true);
        } else {
            appFolderPath = Environment.getExternalStorageDirectory()+"//DropAngle";
        }
        mRotationManager = new RotationManager(this);

        isEditing = false;
        accountList = new ArrayList<>();
        selectedList = new ArrayList<>();
        mTaskManager = TaskManager.getTaskManager(this);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        ImageView btnBack = toolbar.findViewById(R.id.btnBack);
        btnBack.setVisibility(View.INVISIBLE);
        accountListView = findViewById(R.id.account_list);
        activatorLayout = findViewById(R.id.activatorLayout);
        activationText = findViewById(R.id.actText);
        qrButton = findViewById(R.id.activate);
        codeScannerView = findViewById(R.id.scanner_view);

        findViewById(R.id.imgBtnAddAccount).setOnClickListener(v -> startNewAccountActivity());
        findViewById(R.id.btnBurger).setOnClickListener(v -> onBurgerButtonClick());
        android_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

        setSupportActionBar(toolbar);
        findViewById(R.id.activate).setOnClickListener(v -> onActivateQR());
        // These stay hidden until appActivated reveals them, so nothing can be opened before
        // activation.
        findViewById(R.id.imgBtnAddAccount).setVisibility(View.GONE);
        findViewById(R.id.tvaddaccounts).setVisibility(View.GONE);
        findViewById(R.id.account_list).setVisibility(View.GONE);

        adapter = new AccountListAdapter(this, R.layout.list_row_account,accountList,false);
        accountListView.setAdapter(adapter);
        // Posting defers this work until after onCreate returns, and the item listeners are
        // attached only then.
        new Handler().post(() ->
        {
           if(getActionBar() != null) {
               getSupportActionBar().setHomeButtonEnabled(false); // disable the button
               getSupportActionBar().setDisplayHomeAsUpEnabled(false); // remove the left caret
               getSupportActionBar().setDisplayShowHomeEnabled(false); // remove the icon
            }
            accountListView.setOnItemClickListener(this);
            accountListView.setOnItemLongClickListener(this);
        });

        // A launching intent may carry a backup file. An empty name shows an error. With
        // show_upload set, the file is shared at once. Otherwise the service selection is offered,
        // and only when the cloud is not yet activated; if it already is, nothing happens.
        String fileName = getIntent().getStringExtra("file_name");
        if (fileName != null) {
            if (fileName.isEmpty()) {
                IxvetroLogger.writeLine("Account", "file name is empty");
                Util.displaySystemStatusMessage(this, "Error uploading bakcup file");
            } else {
                IxvetroLogger.writeLine("Account", "file name: " + fileName);
                boolean showUpload = getIntent().getBooleanExtra("show_upload", false);
                if (showUpload) {
                    IxvetroLogger.writeLine("Account", "upload");
                    uploadFile(fileName);

                } else {
                    IxvetroLogger.writeLine("Account", "show upload");

                    if (!Config.isCloudActivated(this))
                        Config.displayServiceSelection(this, () -> uploadFile(fileName));
                }
            }
        }
    }

    /**
     * Opens a chooser to send the zip as a content URI from the app's FileProvider, with read
     * permission granted to the receiver. Nothing happens when the cloud is not activated. A
     * service number outside 1 to 4 leaves pack null, and then no chooser is shown. Any exception,
     * such as a path outside the provider's roots, shows the err_share popup and is logged.
     */
    protected void uploadFile(String fileName){
        try {
            if (Config.isCloudActivated(this)){
                String pack = null;

                switch(Config.getCloudService(getApplication()))
                {
                    case 1:
                        pack = "com.google.android.apps.docs";
                        break;
                    case 2:
                        pack = "com.dropbox.android";
                        break;
                    case 3:
                        pack = "com.microsoft.skydrive";
                        break;
                    case 4:
                        pack = "com.box.android";
                        break;
                }

                if(pack != null) {
                        Intent shareIntent = Intent.createChooser(
                                new Intent(Intent.ACTION_SEND)
                                        .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.ixvetro.dropometer.pendant.fileprovider",new File(fileName)))
                                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                        .setType("application/zip"),"Share backup file");
                       startActivity(shareIntent);
                }
            }
        } catch (Exception e) {
            Util.showPopupMessageDialog(this,getString(R.string.err_share));
            IxvetroLogger.writeLine("AccountsActivity", "Error sharing image: " + e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Offline-activation builds reread the account folders after every returned result,
        // whatever the request code.
        super.onActivityResult(requestCode, resultCode, data);
        // Only the mirror's request code is forwarded to the task manager.
        if (requestCode == Mirroring.REQUEST_CODE)
            mTaskManager.onMirrorPermissionResult(resultCode, data);
        if (!BuildConfig.ONLINE_ACTIVATION){
            updateListView();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IxvetroLogger.writeLine("Account", "On resume");
        // When activation is required, each resume builds a fresh ActivatorQR with
        // activatorCallback and shows the activation layout over the hidden list.
        if (Util.er_activation(AccountsActivity.this)) {
            IxvetroLogger.writeLine("Account", "debug or preact");
            activatorCallback.onValidate();
        } else {
            IxvetroLogger.writeLine("Account", "require activation");
            activatorLayout.setVisibility(View.VISIBLE);
            activator = new ActivatorQR(this, activatorCallback);
            activator.initialize();
        }

        //Check for if should check for update
        File checkToday = new File(UpdaterListener.REMINDER_PATH + "2131755068txt");
        // File.lastModified returns 0 for a missing file, so on first run reminderDate is the
        // epoch and the check runs, creating the file.
        Date reminderDate = new Date(checkToday.lastModified());
        Date todayDate = Calendar.getInstance().getTime();
        long difference = todayDate.getTime() -reminderDate.getTime();
        IxvetroLogger.writeLine("Account", "updater if");
        // DAY_IN_MILLIS is 24 h, so the update check runs at most once a day.
        // Rewriting the file moves its modification time to now and restarts the 24 h wait.
        if(difference > DateUtils.DAY_IN_MILLIS) {
            try {
                FileOutputStream fo = new FileOutputStream(checkToday);
                fo.write(reminderDate.toString().getBytes());
                fo.close();
            } catch (Exception exc) {}

            // The updater reads an XML feed, and UpdaterListener handles what it finds.
            updater = new Updater(this)
                    .setUpdateFrom(UpdateFrom.XML)
                    .setUpdateXML("https://download.example/update.xml")
                    .withListener(new UpdaterListener(this));
            updater.start();
        }


        IxvetroLogger.writeLine("Account", "resuming senseor");
        // Sensor reading is resumed here and paused again in onPause and onNewIntent.
        mRotationManager.resumeSensorReading();

        // Online-activation builds call getUpdatedUserList instead of reading the account folders.
        if(BuildConfig.ONLINE_ACTIVATION){
            IxvetroLogger.writeLine("Account", "getting list");
            getUpdatedUserList();
        } else {
            updateListView();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mRotationManager.pauseSensorReading();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if(isEditing){
            if(selectedList.contains(accountList.get(i))){
                selectedList.remove(accountList.get(i));
                adapter.removeSelected(accountList.get(i));
            } else {
                selectedList.add(accountList.get(i));
                adapter.addSelected(accountList.get(i));
            }
            adapter.notifyDataSetChanged();
            controlEditActions();
        } else {
            Account account = accountList.get(i);
            final AlertDialog dlg = new AlertDialog.Builder(this)
                    .setView(LayoutInflater.from(view.getContext()).inflate(R.layout.signin_dialog, null))
                    .setIcon(getResources().getDrawable(R.drawable.sign_in)).create();
            ColorDrawable back = new ColorDrawable(Color.TRANSPARENT);
            InsetDrawable inset = new InsetDrawable(back, 20);
            dlg.getWindow().setBackgroundDrawable(inset);
            // The dialog's views exist only once it is shown, so they are looked up and wired in
            // the show listener.
            dlg.setOnShowListener(dialog -> {

                Button positiveButton = ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE);
                EditText input = ((AlertDialog) dialog).findViewById(R.id.edit_text_password);
                TextView forgotPassword = ((AlertDialog) dialog).findViewById(R.id.tvForgetPassword);
                forgotPassword.setOnClickListener(v -> showForgotPasswordDialog(account));
                Button btnSignIn = ((AlertDialog) dialog).findViewById(R.id.btnSignIn);
                TextView tvTop = ((AlertDialog) dialog).findViewById(R.id.tvTop);
                tvTop.setText(getString(R.string.sign_in_as) + " " + account.getUsername());
                btnSignIn.setOnClickListener(v -> {
                    String password = input.getText().toString();
                    // An empty password is rejected before checkPassword is called. On success,
                    // ProjectsActivity gets the username and email, and this activity finishes so
                    // Back does not return to the list.
                    if (password.isEmpty() || !account.checkPassword(password)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Util.showPopupMessageDialog(AccountsActivity.this, "Wrong password");
                            }
                        });
                    } else {
                        Intent intent = new Intent(this, ProjectsActivity.class);
                        intent.putExtra("account", account.getUsername());
                        intent.putExtra("accountslist", account.getEmail());
                        dlg.dismiss();
                        startActivity(intent);
                        finish();
                    }
                });
                input.requestFocus();
                // open keyboard
                input.postDelayed(() -> {
                    InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    keyboard.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                },20);
                input.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });

                // This path passes only the username and shows a wrong password as an error on the
                // field instead of a popup.
                positiveButton.setOnClickListener(v -> {
                    String password = input.getText().toString();
                    if (account.checkPassword(password)) {
                        new Handler().post(() -> {
                            Intent intent = new Intent(this, ProjectsActivity.class);
                            intent.putExtra("account", account.getUsername());
                            dlg.dismiss();
                            startActivity(intent);
                            finish();
                        });
                    } else {
                        input.setError(getString(R.string.err_wrongpassword));
                    }
                });
            });
            dlg.show();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Returning false while already editing leaves the long press unhandled, so the list
        // treats it as usual.
        if (isEditing)
            return false;
        // Edit mode is set here on the UI thread, so a second long-press already sees it.
        isEditing = true;
        adapter.setEditing(true);
        Thread editThread = new Thread(() -> {
            // The selection change is posted back to the UI thread because it updates the adapter
            // and the action bar.
            runOnUiThread(() -> {
                selectedList.add(accountList.get(i));
                adapter.addSelected(accountList.get(i));
                adapter.notifyDataSetChanged();
                controlEditActions();
            });
        });
        editThread.start();
        return true;
    }

    public void startNewAccountActivity(){
        // The new account screen is given appFolderPath so it creates the account where
        // getAccounts will look for it.
        new Handler().post(() -> {
            Intent intent = new Intent(this, NewAccountActivity.class);
            intent.putExtra("path", appFolderPath);
            startActivity(intent);
        });
    }

    public void onBurgerButtonClick(){
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra("comingfrom", "accounts");
        // CLEAR_TOP, together with the comingfrom extra, tells settings which screen opened it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Shows the scanner and sends each decoded text to the activator. The cast relies on onResume
     * having built an ActivatorQR, which happens only when activation is required, the same state
     * in which the activate button is visible.
     */
    public void onActivateQR(){
        codeScannerView.setVisibility(View.VISIBLE);
        mCodeScanner = new CodeScanner(this, codeScannerView);
        mCodeScanner.setDecodeCallback(new DecodeCallback() {
            @Override
            public void onDecoded(@NonNull Result result) {
                AccountsActivity.this.runOnUiThread(()-> Toast.makeText(AccountsActivity.this, "Waiting for activation", Toast.LENGTH_SHORT).show());
                Runnable r = () -> ((ActivatorQR) activator).activate(result.getText());
                r.run();
            }
        });
        mCodeScanner.startPreview();
    }

    /**
     * Keeps the action bar in step with the selection. Example: with 3 accounts and 3 selected,
     * the title offers deselect all with a checked box. With 2 selected, it offers select all with
     * an empty box. With 0 selected, the home controls go away and edit mode ends.
     */
    private void controlEditActions() {

        if(selectedList.size() >= 1){
            getSupportActionBar().setHomeButtonEnabled(true); // enable the button
            getSupportActionBar().setDisplayHomeAsUpEnabled(true); // show the left caret
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            Drawable checkAllDrawable;
            if (selectedList.size() == accountList.size()) {
                setTitle(R.string.deselect_all);
                checkAllDrawable = getResources().getDrawable(R.drawable.ic_check_box_blue);
            } else {
                setTitle(R.string.select_all);
                checkAllDrawable = getResources().getDrawable(R.drawable.ic_baseline_check_box_blank_blue);
            }
            getSupportActionBar().setHomeAsUpIndicator(checkAllDrawable);
        }
        if(selectedList.size() == 0){
            setTitle(getString(R.string.accounts));
            getSupportActionBar().setHomeButtonEnabled(false); // disable the button
            getSupportActionBar().setDisplayHomeAsUpEnabled(false); // remove the left caret
            getSupportActionBar().setDisplayShowHomeEnabled(false); // remove the icon
            adapter.setEditing(false);
            isEditing = false;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the list from the account folders and stores the resolved absolute path back into
     * appFolderPath. File.mkdir returns true only when it has just created the folder, and that
     * case shows the err_reading_folder popup.
     */
    public void updateListView() {
        File appFolder = new File(appFolderPath);
        if (appFolder.mkdir()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Util.showPopupMessageDialog(AccountsActivity.this, getResources().getString(R.string.err_reading_folder));
                }
            });
        }
        appFolderPath = appFolder.getAbsolutePath();

        ArrayList<Account> accounts = getAccounts(appFolderPath + "/");
        // getAccounts never returns null, so this branch always runs, and an empty folder empties
        // the list.
        if (accounts != null) {
            accountList = accounts;
            adapter.clear();
            adapter.addAll(accounts);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Treats each subfolder X as an account and reads X/X.config as JSON. For example, folder
     * alice gives alice/alice.config. Plain files are ignored, and folders whose config cannot be
     * read or parsed are skipped. The result is sorted by Account's natural order, and a missing
     * or unreadable directory gives an empty list.
     */
    private ArrayList<Account> getAccounts(String directoryName) {
        ArrayList<Account> returnList = new ArrayList<>();
        // Creates array of all files in directory
        final File[] files = new File(directoryName).listFiles();
        // The directory may be missing or unreadable
        if (files == null)
            return returnList;
        // For each file in the directory
        for (File inFile : files) {
            // If they are a directory
            System.out.println(inFile.toString());
            if (inFile.isDirectory()) {
                try {
                    String config = Util.readFile(new File(inFile.getPath() + "/" + inFile.getName() + ".config"));
                    Account account = new Account();
                    account.readFromJSON(config);
                    returnList.add(account);
                } catch (Exception e) {

                }
            }
        }
        Collections.sort(returnList);
        return returnList;
    }

    /**
     * Lets the user reset a password by answering the account's security question. The answer must
     * equal the stored one exactly, case included.
     */
    @SuppressLint("SetTextI18n")
    private void showForgotPasswordDialog(Account account) {
        final AlertDialog dlg = new AlertDialog.Builder(this)
                .setView(LayoutInflater.from(this).inflate(R.layout.dialog_forgot_password, null)).create();
        dlg.setOnShowListener(dialog -> {
            EditText tvAnswer = ((AlertDialog) dialog).findViewById(R.id.text_view_answer);
            EditText tvNewPassword = ((AlertDialog) dialog).findViewById(R.id.text_view_new_password);
            EditText tvConfirmPassword = ((AlertDialog) dialog).findViewById(R.id.text_view_confirm_password);
            TextView tvUserName = ((AlertDialog) dialog).findViewById(R.id.tvUserName);
            tvUserName.setText(getString(R.string.change_password) + " " + account.getUsername());

            Button btnCancel = ((AlertDialog) dialog).findViewById(R.id.btnCancel);
            Button btnAccept = ((AlertDialog) dialog).findViewById(R.id.btnAccept);
            TextView tvQuestion = ((AlertDialog) dialog).findViewById(R.id.text_view_question);
            tvQuestion.setText(account.getQuestion());
            ColorDrawable back = new ColorDrawable(Color.TRANSPARENT);
            InsetDrawable inset = new InsetDrawable(back, 20);
            dlg.getWindow().setBackgroundDrawable(inset);
            btnAccept.setOnClickListener(v -> {
                String answer = tvAnswer.getText().toString();
                String newPassword = tvNewPassword.getText().toString();
                String confirmPassword = tvConfirmPassword.getText().toString();
                // Every field is checked before deciding, so all errors show at once. Example:
                // correct answer, new password abc and confirmation abd mark both password fields
                // as unequal, and nothing is saved.
                boolean complete = true;
                if (!answer.equals(account.getAnswer())) {
                    tvAnswer.setError(getString(R.string.answer_incorrect));
                    complete = false;
                } else {
                    tvAnswer.setError(null);
                }
                if (newPassword.isEmpty()) {
                    tvNewPassword.setError(getString(R.string.err_required));
                    complete = false;
                } else {
                    tvNewPassword.setError(null);
                }
                if (confirmPassword.isEmpty()) {
                    tvConfirmPassword.setError(getString(R.string.err_required));
                    complete = false;
                } else if (!newPassword.isEmpty() && !newPassword.equals(confirmPassword)) {
                    tvNewPassword.setError(getString(R.string.err_pass_unequal));
                    tvConfirmPassword.setError(getString(R.string.err_pass_unequal));
                    complete = false;
                } else {
                    tvNewPassword.setError(null);
                    tvConfirmPassword.setError(null);
                }
                // On success the new password is written to the account's JSON, the list is
                // reread, and the selection is cleared before the dialog closes.
                if (complete) {
                    account.setPassword(newPassword);
                    account.writeJSON();
                    updateListView();
                    clearList(dlg);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Util.showPopupMessageDialog(AccountsActivity.this, getString(R.string.changes_saved));
                        }
                    });
                }
            });

            btnCancel.setOnClickListener(view -> clearList(dlg));
        });
        dlg.show();
    }

    /**
     * Emptying the selection first makes controlEditActions leave edit mode and reset the action
     * bar. The dialog may be null when there is nothing to close.
     */
    private void clearList(@Nullable DialogInterface dialog) {

        selectedList.clear();
        adapter.clearSelected();
        controlEditActions();
        if (dialog != null)
            dialog.dismiss();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The onResume that follows resumes the sensor reading paused here.
        mRotationManager.pauseSensorReading();
        // The new intent is passed on to the current activator, when a failed check made one.
        if (activator != null)
            activator.dispatchIntent(intent);
    }



    public void getUpdatedUserList() {
        // The current HUD is passed in and the returned one is stored back, so progressDialog
        // keeps pointing to the HUD that is showing.
        progressDialog = Util.showProgress(progressDialog,this, R.string.please_wait);
    }

}
