/*
 * Settings screen; the "comingfrom" intent extra decides which extra buttons appear. "accounts"
 * shows the third-party licence and about buttons, "projects" shows archiving, and "projectDetail"
 * with a "project" extra shows the database check. Two switches save the help-message and SD-card
 * choices through PrefManager. The SD switch also reads an SD status flag kept in a separate
 * preferences file, which isSDActivated exposes. The other buttons open dialogs, start the archive
 * screen, open an email chooser, start BackupService, or open a DatabaseRecoveryDialog for the
 * passed project. The machine-learning toggle appears only in SESSILE or ENERGY builds. If AI is
 * not yet verified, an activation key runs through ActivatorQR on a worker thread, and its
 * callbacks post UI updates back to the main thread.
 */
package com.ixvetro.dropometer.UI;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixvetro.dropometer.BuildConfig;
import com.ixvetro.dropometer.UI.customViews.DatabaseRecoveryDialog;
import com.ixvetro.dropometer.Util.BackupService;
import com.ixvetro.dropometer.Util.PrefManager;
import com.ixvetro.dropometer.Util.StorageSpace;
import com.ixvetro.dropometer.Util.Updater;
import com.ixvetro.dropometer.Util.UpdaterListener;
import com.ixvetro.dropometer.Util.Util;
import com.ixvetro.dropometer.config.Activator;
import com.ixvetro.dropometer.config.ActivatorQR;
import com.ixvetro.dropometer.config.Config;
import com.ixvetro.dropometer.pendant.R;
import com.ixvetro.libdropometer.model.Project;
import com.ixvetro.libdropometer.service.IxvetroLogger;
import com.github.javiersantos.appupdater.enums.UpdateFrom;

public class SettingsActivity extends AppCompatActivity {

    private Button btnThirdParty, btnAbout, btnArchiveProjects, btnReportAnIssue, btnBackup, btnCheckDatabase;
    private Button btnChangeCloudService, btnActivateAI;
    private Switch cbToggleML;
    private RelativeLayout rLayoutSdCardSwitch, MLLayout_toggle_ml;
    private Project project;
    private String accountKey;
    /**
     * Overwritten in onCreate with the extra, which can be null when the extra is missing; that is
     * why it is only compared inside the hasExtra check.
     */
    private String comingFrom = "";
    private ImageView imgBack;
    private Switch cbHelpMessage, cbSdcard;
    PrefManager prefManager;
    String userEmail;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        prefManager = new PrefManager(this);
        // Kept only to forward to ArchiveProjectsActivity under the same "account" key.
        accountKey = getIntent().getStringExtra("account");
        userEmail=getIntent().getStringExtra("accountslist");
        comingFrom = getIntent().getStringExtra("comingfrom");
        rLayoutSdCardSwitch = findViewById(R.id.RLayout_sdcard_switch);
        btnArchiveProjects = findViewById(R.id.archiveProjects);
        btnReportAnIssue = findViewById(R.id.btnReportAnIssue);
        btnThirdParty = findViewById(R.id.btnThirdparty);
        btnAbout = findViewById(R.id.btnAbout);
        btnBackup = findViewById(R.id.btnBackup);
        btnChangeCloudService = findViewById(R.id.btnCloudService);
        cbHelpMessage = findViewById(R.id.cbHelpMessage);
        cbSdcard = findViewById(R.id.cbUserSdCard);
        btnActivateAI = findViewById(R.id.btnEnableAI);
        btnCheckDatabase = findViewById(R.id.btnCheckDatabase);
        cbToggleML = findViewById(R.id.cbToggleML);
        MLLayout_toggle_ml = findViewById(R.id.MLLayout_toggle_ml);
        if (getIntent().hasExtra("comingfrom"))
        {

            if (comingFrom.equals("accounts"))
            {
                btnThirdParty.setVisibility(View.VISIBLE);
                btnAbout.setVisibility(View.VISIBLE);
            } else if (comingFrom.equals("projects"))
            {
                btnArchiveProjects.setVisibility(View.VISIBLE);
            } else if (comingFrom.equals("projectDetail"))
            {
                if (getIntent().hasExtra("project"))
                {
                    // Stored for the database check button, which is made visible only when a
                    // project was passed, so that dialog always receives the object read here.
                    project = (Project) getIntent().getSerializableExtra("project");
                    btnCheckDatabase.setVisibility(View.VISIBLE);
                }

            }
        }
        //Fethching user status of helpMessage And sdcard
        if (prefManager.getHelpMessage()) {
            cbHelpMessage.setChecked(true);
        }
        if (prefManager.getSdcard()) {
            cbSdcard.setChecked(true);
        }
        /*OnCheckListener*/
        cbHelpMessage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefManager.setHelpMessage(isChecked);
            }
        });
        cbSdcard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch value is saved first. Then the separate "sd status key" flag is read.
                // If that flag is false and no external memory is found, the user is told and the
                // flag is written false. The switch and its saved value stay as the user set them.
                prefManager.setSdcard(isChecked);
                if (!isSDActivated(SettingsActivity.this)) {
                    if (!StorageSpace.externalMemoryAvailable()) {
                        IxvetroLogger.writeLine("CONFIG_CLASS", "No sd installed");
                        Util.displaySystemStatusMessage(SettingsActivity.this, "There is not SD card in the phone");
                        SharedPreferences sp = SettingsActivity.this.getSharedPreferences("drop app preferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = sp.edit();
                        edit.putBoolean("sd status key", false);
                        edit.apply();
                        return;
                    }
                } else {
                    IxvetroLogger.writeLine("CONFIG_CLASS", "Changing sd config");
                }
            }
        });
        /*Set onclick to cloud service*/
        btnChangeCloudService.setOnClickListener((view) -> {
            // Service selection is handled entirely by Config with this activity as its context.
            Config.displayServiceSelection(this);
        });
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        TextView tvToolbar = toolbar.findViewById(R.id.tvTitle);
        imgBack = toolbar.findViewById(R.id.btnBack);
        tvToolbar.setText(R.string.setting_text);
        setSupportActionBar(toolbar);
        imgBack.setOnClickListener(view -> onBackPressed());
        btnThirdParty.setOnClickListener((View view) -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
            builder.setTitle(R.string.license).setCancelable(true)
                    .setMessage(R.string.license_3rd_parties);
            AlertDialog alert = builder.create();
            alert.show();
        });
        btnAbout.setOnClickListener((View view) -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
            // The positive button starts an Updater that reads an update XML feed from a fixed
            // address, with UpdaterListener handling the result. The neutral button only
            // dismisses.
            builder.setTitle(R.string.app_name).setCancelable(true).setMessage("Version: 1.4.4.0")
                    .setPositiveButton("Check for updates", (dialogInterface, i) -> {
                        new Updater(SettingsActivity.this).setUpdateFrom(UpdateFrom.XML)
                                .setUpdateXML("https://download.vendor.example/update.xml")
                                .withListener(new UpdaterListener(SettingsActivity.this, true)).start();
                        dialogInterface.dismiss();
                    })
                    .setNeutralButton(R.string.accept, (dialog, id) -> {
                        dialog.dismiss();
                    });
            AlertDialog alert = builder.create();
            alert.show();
        });
        btnArchiveProjects.setOnClickListener((View view) -> {
            Intent intent = new Intent(SettingsActivity.this, ArchiveProjectsActivity.class);
            intent.putExtra("account", accountKey);
            startActivity(intent);
        });
        btnReportAnIssue.setOnClickListener((view) -> {
            // ACTION_SENDTO with a mailto URI limits the targets to email apps, and the chooser
            // lets the user pick one.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:support@vendor.example"));
            startActivity(Intent.createChooser(intent, "Share via"));
        });
        btnBackup.setOnClickListener((View view) -> {
            // The backup runs in BackupService, and this screen finishes at once without waiting
            // for it.
            Intent intent = new Intent(SettingsActivity.this, BackupService.class);
            intent.putExtra("action", BackupService.ACTION_BACKUP);
            startService(intent);
            finish();
        });
        btnCheckDatabase.setOnClickListener((View view) -> {
            // The dialog is built with create() before it is made non-cancelable and shown, so
            // back or an outside touch cannot close it.
            DatabaseRecoveryDialog databaseRecoveryDialog = new DatabaseRecoveryDialog(this, project);
            databaseRecoveryDialog.create();
            databaseRecoveryDialog.setCancelable(false);
            databaseRecoveryDialog.show();
        });
        // The toggle and its row are hidden unless the build's DROP value is SESSILE or ENERGY.
        if (BuildConfig.DROP != com.ixvetro.libdropometer.util.Config.SESSILE && BuildConfig.DROP != com.ixvetro.libdropometer.util.Config.ENERGY) {
            cbToggleML.setVisibility(View.GONE);
            MLLayout_toggle_ml.setVisibility(View.GONE);
        } else {
            cbToggleML.setChecked(Util.isAIActive(this));
            // A click listener is used rather than a checked-change listener, so setChecked(true)
            // after activation does not call toggleAI a second time.
            cbToggleML.setOnClickListener((compoundButton) -> {
                Util.toggleAI(this);
            });
            // Without verified AI, the toggle is disabled until activation succeeds; with it, the
            // activate button is hidden.
            if (!Util.verifyAI(this)) {
                cbToggleML.setEnabled(false);
                btnActivateAI.setOnClickListener((View view) -> {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                    Activator.ActivatorCallback ac = new Activator.ActivatorCallback() {
                        @Override
                        public void onValidate() {
                        }

                        @Override
                        public void onActivate() {
                            // The popup and the toggle are posted to the UI thread because this
                            // callback is driven from the activation thread below.
                            runOnUiThread(() -> {
                                Util.showPopupMessageDialog(SettingsActivity.this, getString(R.string.ai_activated));
                                cbToggleML.setEnabled(true);
                                cbToggleML.setChecked(true);
                            });
                            IxvetroLogger.writeLine("CONFIG_CLASS", "AI Activated");
                        }

                        @Override
                        public void onRefuse(String msg) {
                            // A refusal shows the activator's own message text.
                            runOnUiThread(() -> {
                                Util.showPopupMessageDialog(SettingsActivity.this, msg);
                            });
                        }
                    };
                    Util.InputDialogListener listener = new Util.InputDialogListener() {
                        @Override
                        public void onPositiveClick(DialogInterface dialog, String text) {
                            Util.displayShortSystemStatusMessage(SettingsActivity.this, getString(R.string.activating_ai), false);
                            // initialize and activateAI run on a new thread. The input dialog is
                            // dismissed right away without waiting; the outcome arrives later
                            // through the callbacks, or through the catch block, which reports and
                            // logs any exception.
                            Thread aiActivation = new Thread(() -> {
                                try {
                                    ActivatorQR activator = new ActivatorQR(SettingsActivity.this, ac);
                                    activator.initialize();
                                    activator.activateAI(text);
                                } catch (Exception e) {
                                    Util.displayShortSystemStatusMessage(SettingsActivity.this, "Error activating AI", false);
                                    IxvetroLogger.writeLine("CONFIG_CLASS", "Error activating AI");
                                    IxvetroLogger.writeLine("CONFIG_CLASS", e.getMessage());
                                }
                            });
                            aiActivation.start();

                            dialog.dismiss();
                        }

                        @Override
                        public void onNeutralClick() {

                        }

                        @Override
                        public void onNegativeClick() {

                        }
                    };
                    // show input dialog
                    Util.showTextInputDialog(this, listener, getString(R.string.activate), null, getString(R.string.dialog_cancel), getString(R.string.ai_activation), getString(R.string.please_enter_the_activation_key));
                });
            } else {
                btnActivateAI.setVisibility(View.GONE);
                cbToggleML.setEnabled(true);
            }
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater();
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // This item is consumed without any action; every other id goes to the default
            // handling.
            case R.id.license_3rd:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Reads the SD status flag from the "drop app preferences" file; it is false when the key was
     * never written.
     */
    public static boolean isSDActivated(Context context) {
        SharedPreferences sp = context.getSharedPreferences("drop app preferences", Context.MODE_PRIVATE);
        return sp.getBoolean("sd status key", false);
    }
}
