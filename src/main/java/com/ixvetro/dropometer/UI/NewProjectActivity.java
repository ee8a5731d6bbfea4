/*
 * Builds the screen where a user creates a new project, optionally links it to a Bluetooth LE
 * device, and saves it to storage. onCreate binds the views, shows or hides inputs according to
 * the BuildConfig.DROP build variant, and wires the listeners. onResume creates a fresh device
 * list and starts a 3-second scan; each scan result adds a device to DeviceListAdapter, and a row
 * click stores deviceName and deviceAddress. addProject then runs validateInput and
 * fillInProjectFromFields on a worker thread, writes the shared Project as JSON and returns the
 * project name to the caller. The same Project instance is shared with BluetoothHelper and with
 * the file chooser behind the load menu.
 */
package com.ixvetro.dropometer.UI;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.ixvetro.dropometer.BuildConfig;
import com.ixvetro.libdropometer.util.Config;
import com.ixvetro.dropometer.Util.AndroidMPermissions;
import com.ixvetro.dropometer.Util.ProjectManager;
import com.ixvetro.dropometer.Util.Util;
import com.ixvetro.dropometer.bluetooth.BluetoothHelper;
import com.ixvetro.dropometer.pendant.R;
import com.ixvetro.libdropometer.model.Project;
import com.ixvetro.libdropometer.model.TrialJSON;
import com.ixvetro.libdropometer.service.IxvetroLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Every view field is bound in onCreate, so the listeners and helper methods below assume onCreate
 * has finished.
 */
public class NewProjectActivity extends AppCompatActivity {

    ListView bluetoothDevices;
    EditText syringeVolumeField;
    EditText projectName;
    EditText imageCalibrator;
    EditText gravity;
    EditText differential;
    Spinner algorithmSelector;
    //energy algorithm input
    View embeddedEnergyLayout;

    View tiltSTInput2;
    View tiltSTInput3;

    View l2bipolar;
    View l3bipolar;
    EditText stText;
    EditText stText2;
    EditText stText3;

    EditText l2pEditText;
    EditText l2mEditText;
    EditText l3pEditText;
    EditText l3mEditText;

    EditText stAdsaD;
    EditText volAdsaD;


    /**
     * Registered in onCreate because activity result launchers must be registered before the
     * activity is started; both the onCreate and onResume prompts reuse it.
     */
    ActivityResultLauncher<Intent> enableBluetooth;

    TextView radioTitle;
    RadioButton automatic;
    RadioButton btnRadioManual;
    View bluetoothLayout;
    RadioGroup radioGroupInjectionMode;
    /**
     * Set true by a change on the automatic radio button and false by a change on the manual one.
     */
    boolean findCheck = false;
    /**
     * Stays null when the device has no Bluetooth; scanLeDevice then returns early and the
     * automatic option stays disabled.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The single Project this screen edits; the file chooser fills it, BluetoothHelper receives
     * it, and addProject writes it.
     */
    private Project project;
    private BluetoothHelper bluetoothHelper;
    private DeviceListAdapter mDeviceListAdapter;
    /**
     * Set by a list click or by the radio listener and cleared when the Bluetooth layout is
     * hidden. In automatic mode validateInput requires a non-null address and a name starting with
     * "Dropometer".
     */
    private String deviceName;
    private String deviceAddress;

    /**
     * Called when the Activity is created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order of steps matters: bluetoothHelper and mBluetoothAdapter are assigned near the
        // end, and the radio and list listeners only run after onCreate returns, by which time
        // both fields are set.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_project);
        //Inputs
        radioTitle = findViewById(R.id.title_injection_mode);
        radioGroupInjectionMode = findViewById(R.id.radio_group_automatic);
        bluetoothDevices = findViewById(R.id.list_view_bluetooth_devices);
        syringeVolumeField = findViewById(R.id.edit_text_syringe_volume);
        bluetoothLayout = findViewById(R.id.embedded_data_input_bluetooth);
        automatic = findViewById(R.id.radio_button_automatic);
        btnRadioManual = findViewById(R.id.radio_button_manual);
        projectName = findViewById(R.id.projectNameText);
        imageCalibrator = findViewById(R.id.imageCalibrator);
        gravity = findViewById(R.id.gravityText);
        differential = findViewById(R.id.differentialText);
        algorithmSelector = findViewById(R.id.spinnerAlgSelector);
        //energy algorithm input
        embeddedEnergyLayout = findViewById(R.id.embedded_data_input_energy);
        stText = findViewById(R.id.stEditText);
        stText2 = findViewById(R.id.stEditText2);
        stText3 = findViewById(R.id.stEditText3);

        l2pEditText = findViewById(R.id.l2pEditText);
        l2mEditText = findViewById(R.id.l2mEditText);
        l3pEditText = findViewById(R.id.l3pEditText);
        l3mEditText = findViewById(R.id.l3mEditText);
        tiltSTInput2 = findViewById(R.id.tiltSTInput2);
        tiltSTInput3 = findViewById(R.id.tiltSTInput3);

        l2bipolar = findViewById(R.id.l2bipolar);
        l3bipolar = findViewById(R.id.l3bipolar);

        stAdsaD = findViewById(R.id.stAdsaD);
        volAdsaD = findViewById(R.id.volAdsaD);



        Toolbar toolbar = findViewById(R.id.my_toolbar);
        TextView tvToolbar = toolbar.findViewById(R.id.tvTitle);
        ImageView imgBack = toolbar.findViewById(R.id.btnBack);
        imgBack.setOnClickListener(v -> onBackPressed());
        tvToolbar.setText(R.string.projects);
        setSupportActionBar(toolbar);

        // Start time for the "newProject" log lines, each of which logs the milliseconds elapsed
        // since this point.
        Long t1 = System.currentTimeMillis();

        project = new Project();
        // A granted enable request starts a scan at once; any other result code shows an error
        // popup on the UI thread.
        enableBluetooth = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // There are no request codes
                        scanLeDevice(true);

                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Util.showPopupMessageDialog(NewProjectActivity.this,"Error enabling Bluetooth");
                            }
                        });
                    }
                });

        // The build variant decides which inputs exist on screen. ENERGY shows the energy layout
        // and lets the spinner drive changeAlgUI; TILTED hides calibrator, differential and
        // gravity; ADSAD hides the injection-mode choice and shows the two ADSAD fields.
        Integer version = BuildConfig.DROP;
        if (version == Config.ENERGY) {
            embeddedEnergyLayout.setVisibility(View.VISIBLE);
            algorithmSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    changeAlgUI(pos);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } else if (version == Config.TILTED) {
            // The hidden fields stay empty, so fillInProjectFromFields stores the library default
            // values for calibrator, differential and gravity in this build.
            findViewById(R.id.imageCalibrator).setVisibility(View.GONE);
            findViewById(R.id.units_calibrator).setVisibility(View.GONE);
            findViewById(R.id.differentialText).setVisibility(View.GONE);
            findViewById(R.id.units_differential).setVisibility(View.GONE);
            findViewById(R.id.gravityText).setVisibility(View.GONE);
            findViewById(R.id.units_gravity).setVisibility(View.GONE);

        } else if (version == Config.ADSAD) {
            radioGroupInjectionMode.setVisibility(View.GONE);
            radioTitle.setVisibility(View.GONE);
            stAdsaD.setVisibility(View.VISIBLE);
            volAdsaD.setVisibility(View.VISIBLE);
            findViewById(R.id.units_st_adsaD).setVisibility(View.VISIBLE);
            findViewById(R.id.units_vol_adsaD).setVisibility(View.VISIBLE);

        }
        Log.v("newProject", "First if: " + (System.currentTimeMillis() - t1));

        // Check if we need to request permissions
        if (!AndroidMPermissions.checkPermissions(this)) {
            // Enable bluetooth before continuing
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableBluetooth.launch(enableBtIntent);

            enableLocation();
        }

        Log.v("newProject", "Permission request: " + (System.currentTimeMillis() - t1));

        // Visibility is flipped on every check change rather than derived from checkedId. Hiding
        // the layout clears the chosen device, so the saved project stores null device fields;
        // showing it calls bluetoothHelper.connect() and takes the list's selected item, if there
        // is one.
        radioGroupInjectionMode.setOnCheckedChangeListener((group, checkedId) -> {
            if (bluetoothLayout.getVisibility() == View.VISIBLE) {
                bluetoothLayout.setVisibility(View.GONE);
                deviceName = null;
                deviceAddress = null;

            } else {
                bluetoothHelper.connect();
                bluetoothLayout.setVisibility(View.VISIBLE);
                BluetoothDevice selected = (BluetoothDevice) bluetoothDevices.getSelectedItem();

                if (selected != null) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) !=
                            PackageManager.PERMISSION_GRANTED) {
                        AndroidMPermissions.checkPermissions(this);
                    }
                    this.deviceName = selected.getName();
                    this.deviceAddress = selected.getAddress();
                }
            }
        });

        Log.v("newProject", "radio button: " + (System.currentTimeMillis() - t1));

        // Use this check to determine whether BLE is supported on the device.  Then you can
        // selectively disable BLE-related features.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "Bluetooth Not Supported", Toast.LENGTH_SHORT).show();
            automatic.setEnabled(false);
        }

        Log.v("newProject", "Bluetooth check: " + (System.currentTimeMillis() - t1));

        // Created here because onResume, onPause, onDestroy and the radio listener all call into
        // it.
        bluetoothHelper = new BluetoothHelper(this, project, null);
        bluetoothHelper.onCreate();

        // Initializes a Bluetooth adapter through BluetoothManager.
        BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            automatic.setEnabled(false);
        }

        // The click position indexes mDeviceListAdapter, the adapter currently attached to the
        // list, so the stored name and address match the tapped row.
        bluetoothDevices.setOnItemClickListener((parent, view, position, id) -> {
            view.setSelected(true);
            final BluetoothDevice device = mDeviceListAdapter.getDevice(position);
            deviceName = device.getName();
            deviceAddress = device.getAddress();
        });

        automatic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                findCheck = true;
            }
        });

        btnRadioManual.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                findCheck = false;
            }
        });
    }

    /**
     * Creates the option menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The load item is kept only in the ENERGY build, matching the energy fields it refills.
        getMenuInflater().inflate(R.menu.menu_new_project, menu);
        if (BuildConfig.DROP != Config.ENERGY) {
            menu.findItem(R.id.load).setVisible(false);
        }
        return true;
    }

    /**
     * Load builds a chooser dialog over the shared project; when that dialog is dismissed,
     * fillInFieldsFromProject copies the project's values into the fields for the algorithm
     * currently selected in the spinner.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.signOut) {
            Util.showLogOutDialog(this);
            return true;
        } else if (item.getItemId() == R.id.load) {
            AlertDialog.Builder builder = Util.createAlertDialog(getString(R.string.choose_file), "", this);
            final AlertDialog dialog = builder.create();
            dialog.setOnDismissListener(dialog1 -> fillInFieldsFromProject(algorithmSelector.getSelectedItemPosition()));
            ProjectManager.createFileChooser(getCurrentFocus(), project, this, dialog);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Handles the result of the permission request. Exits when no results are returned,
     * requests the permissions again if any was denied, otherwise starts scanning.
     *
     * @param requestCode  The request code of the permission request
     * @param permissions  The permissions being requested
     * @param grantResults The status of the permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // An empty grantResults array shows a message and then ends the whole process with
        // System.exit(1).
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length == 0) {
            Util.displayShortSystemStatusMessage(this, "Permissions are required to continue", false);
            System.exit(1);
        }

        // If any permission was denied request the permissions again
        for (int grantResult : grantResults) {
            // A single denied permission re-requests all of them and returns before scanning, so
            // this method runs again with the new answers.
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                Util.displayShortSystemStatusMessage(this, "Permissions are required to continue", false);
                AndroidMPermissions.checkPermissions(this);
                return;
            }
        }

        // Reached only when every entry was granted; the automatic option becomes available and a
        // scan starts.
        automatic.setEnabled(true);

        scanLeDevice(true);
    }

    /**
     * Finishes the current activity and returns to the previous
     *
     * @param view The current view
     */
    public void cancel(View view) {
        // The result is set and the activity finished from a new thread; the caller receives
        // RESULT_CANCELED with an empty intent.
        Thread t = new Thread(() -> {
            Intent returnIntent = new Intent();
            setResult(RESULT_CANCELED, returnIntent);
            finish();

        });
        t.start();
    }

    /**
     * Stops any running scan and empties the list, so stale devices are not shown after the screen
     * returns.
     */
    @Override
    protected void onPause() {
        super.onPause();

        scanLeDevice(false);
        mDeviceListAdapter.clear();

        bluetoothHelper.onPause();
    }


    /**
     * If Bluetooth is off, the enable prompt and the location check run first; the scan below
     * still starts, but scanLeDevice returns early while the adapter has no LE scanner.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
        // fire an intent to display a dialog asking the user to grant permission to enable it.
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableBluetooth.launch(enableBtIntent);

            enableLocation();
        }

        // A new adapter on each resume means the list starts empty and onPause always has an
        // adapter to clear.
        mDeviceListAdapter = new DeviceListAdapter();
        bluetoothDevices.setAdapter(mDeviceListAdapter);

        bluetoothHelper.onResume();
        scanLeDevice(true);
    }

    @Override
    protected void onDestroy() {
        bluetoothHelper.onDestroy();
        super.onDestroy();
    }

    /**
     * Starts or stops an LE scan using the single mLeScanCallback, so stopScan matches the scan
     * that startScan began. A missing BLUETOOTH_SCAN permission triggers a request, but execution
     * continues to the checks below.
     */
    private void scanLeDevice(final boolean enable) {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) !=
                PackageManager.PERMISSION_GRANTED) {
            AndroidMPermissions.checkPermissions(this);
        }
        // No adapter, or Bluetooth off: there is no scanner to start or stop.
        if (mBluetoothAdapter == null || mBluetoothAdapter.getBluetoothLeScanner() == null) {
            return;
        }

        // Each enable call posts its own stop, so a scan started here ends 3000 ms (3 s) later
        // unless onPause stops it sooner.
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            new Handler().postDelayed(() -> {
                // The Handler was created on the calling thread, so this stop runs on that
                // thread's looper; invalidateOptionsMenu rebuilds the menu afterwards.
                mBluetoothAdapter.getBluetoothLeScanner().stopScan(mLeScanCallback);
                invalidateOptionsMenu();
            }, 3000);

            // Starts scanning on a background thread.
            (new Thread(() -> mBluetoothAdapter.getBluetoothLeScanner().startScan(mLeScanCallback))).start();
        } else {
            mBluetoothAdapter.getBluetoothLeScanner().stopScan(mLeScanCallback);
        }
        // Rebuilds the options menu after every start or stop request.
        invalidateOptionsMenu();
    }

    /**
     * Called when the Save button on the GUI is clicked. If the input is invalid
     * the user will be notified. If the input is all valid a new project will be created.
     *
     * @param view current UI
     */
    public void addProject(View view) {
        // All of the work runs off the UI thread, so every popup inside is posted back through
        // runOnUiThread.
        Thread t = new Thread(() -> {
            boolean isInputOk = validateInput();
            if (isInputOk) {
                // Named after its folder: with path "/a" and name "Test" the file is
                // "/a/Test/TestTrialArray.txt". validateInput has already created that folder.
                File trialFile = new File(getProjectDir(), getProjectDir().getName() + "TrialArray.txt");
                try {
                    project.setProjectName(extractText(projectName));
                    project.setCreatedDate(com.ixvetro.libdropometer.util.Util.PROJECT_DATE_FORMAT.format(new Date()));

                    TrialJSON.newTrialArray(trialFile);
                    project.setTrialFilePath(trialFile.getAbsolutePath());

                    // Parses the numeric fields and writes the JSON once; the path, device and
                    // mode set below are stored by the second writeJSON.
                    fillInProjectFromFields();
                    project.setProjectPath(getPath() + "/" + project.getProjectName());
                    project.setDeviceName(deviceName);
                    project.setDeviceAddress(deviceAddress);
                    // Automatic mode is taken from the radio group at save time, not from
                    // findCheck.
                    project.setAutomatic(radioGroupInjectionMode.getCheckedRadioButtonId() == R.id.radio_button_automatic);

                    project.writeJSON();
                    // Util.updateList receives the saved project after the JSON has been written.
                    Util.updateList(project, this);


                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("projectName", project.getProjectName());
                    setResult(RESULT_OK, returnIntent);
                    IxvetroLogger.writeLine("AUTOMATIC CHECK", project.isAutomatic() + "");
                    finish();
                    // The popup is posted after finish, using this activity as its context.
                    runOnUiThread(() -> Util.showPopupMessageDialog(NewProjectActivity.this,getString(R.string.msg_project_created)));

                } catch (Exception e) {
                    // A failed save removes the trial file and folder it made, so its name stays free.
                    trialFile.delete();
                    // File.delete removes a directory only when it is empty, so this succeeds once
                    // the trial file has been deleted. A NumberFormatException from a non-numeric
                    // field also lands here.
                    getProjectDir().delete();
                    runOnUiThread(new Runnable() {
                                      @Override
                                      public void run() {
                                          Util.showPopupMessageDialog(NewProjectActivity.this, getString(R.string.err_write));
                                      }
                                  }
                    );
                    IxvetroLogger.writeLine("NPA", getString(R.string.err_write) + ": " + e.getMessage());
                }
            }

        });
        t.start();
    }


    /**
     * Spinner positions 0, 1 and 2 show one ST field, three ST fields, or three ST fields plus the
     * L2/L3 bipolar inputs; hints switch per algorithm. Any other position leaves the views
     * unchanged.
     */
    private void changeAlgUI(int i) {
        switch (i) {
            case 0: //Regular
                tiltSTInput2.setVisibility(View.GONE);
                tiltSTInput3.setVisibility(View.GONE);
                stText.setHint(getApplicationContext().getString(R.string.automaticSTN));

                l2bipolar.setVisibility(View.GONE);
                l3bipolar.setVisibility(View.GONE);

                break;
            case 1: //Tilted Foward
                tiltSTInput2.setVisibility(View.VISIBLE);
                tiltSTInput3.setVisibility(View.VISIBLE);
                stText.setHint(getApplicationContext().getString(R.string.automaticSTF));
                stText2.setHint(getApplicationContext().getString(R.string.automaticST2F));
                stText3.setHint(getApplicationContext().getString(R.string.automaticST3F));

                l2bipolar.setVisibility(View.GONE);
                l3bipolar.setVisibility(View.GONE);


                break;
            case 2: //Tilted Opposite
                tiltSTInput2.setVisibility(View.VISIBLE);
                tiltSTInput3.setVisibility(View.VISIBLE);
                stText.setHint(getApplicationContext().getString(R.string.automaticSTO));
                stText2.setHint(getApplicationContext().getString(R.string.automaticST2O));
                stText3.setHint(getApplicationContext().getString(R.string.automaticST3O));

                l2bipolar.setVisibility(View.VISIBLE);
                l3bipolar.setVisibility(View.VISIBLE);

                break;
        }
    }

    /**
     * Copies loaded project values into the fields. Only positive numbers are written, so a zero
     * or negative value leaves the field's current text unchanged; the position picks which ST and
     * L fields are filled, matching changeAlgUI.
     */
    private void fillInFieldsFromProject(int selectedItemPosition) {
        if (project.getProjectName() != null && !project.getProjectName().isEmpty()) {
            projectName.setText(project.getProjectName());
        }
        if (project.getImageCalibrator() > 0) {
            imageCalibrator.setText(String.valueOf(project.getImageCalibrator()));
        }
        if (project.getDifferential() > 0) {
            differential.setText(String.valueOf(project.getDifferential()));
        }
        if (project.getGravity() > 0) {
            gravity.setText(String.valueOf(project.getGravity()));
        }
        Integer version = BuildConfig.DROP;
        // In the ADSAD build this step reads the two ADSAD fields into st1st and st3rd of the
        // project; extractDouble throws on empty text.
        if (version == Config.ADSAD) {
            project.setSt1st(extractDouble(stAdsaD));
            project.setSt3rd(extractDouble(volAdsaD));
        }
        switch (selectedItemPosition) {
            case 0:
                if (project.getSt1st() > 0) {
                    stText.setText(String.valueOf(project.getSt1st()));
                }
                break;
            case 1:
                if (project.getSt1st() > 0) {
                    stText.setText(String.valueOf(project.getSt1st()));
                }
                if (project.getSt2nd() > 0) {
                    stText2.setText(String.valueOf(project.getSt2nd()));
                }
                if (project.getSt3rd() > 0) {
                    stText3.setText(String.valueOf(project.getSt3rd()));
                }

                break;
            case 2:
                if (project.getSt1st() > 0) {
                    stText.setText(String.valueOf(project.getSt1st()));
                }
                if (project.getSt2nd() > 0) {
                    stText2.setText(String.valueOf(project.getSt2nd()));
                }
                if (project.getSt3rd() > 0) {
                    stText3.setText(String.valueOf(project.getSt3rd()));
                }

                if (project.getL2m() > 0) {
                    l2mEditText.setText(String.valueOf(project.getL2m()));
                }
                if (project.getL2p() > 0) {
                    l2pEditText.setText(String.valueOf(project.getL2p()));
                }
                if (project.getL3m() > 0) {
                    l3mEditText.setText(String.valueOf(project.getL3m()));
                }
                if (project.getL3p() > 0) {
                    l3pEditText.setText(String.valueOf(project.getL3p()));
                }
                break;
        }

    }


    /**
     * Converts field text into the project. Empty calibrator, differential or gravity fall back to
     * library defaults; any other text goes through Double.valueOf and throws
     * NumberFormatException when it is not a number, which addProject catches.
     */
    private void fillInProjectFromFields() {
        String doubleCheckStr;

        doubleCheckStr = extractText(imageCalibrator);
        if (doubleCheckStr.isEmpty()) {
            project.setImageCalibrator(Double.valueOf(com.ixvetro.libdropometer.util.Util.DEFAULT_IMAGE_CALIBRATOR_VALUE));
        } else {
            project.setImageCalibrator(Double.valueOf(doubleCheckStr));
        }
        doubleCheckStr = extractText(differential);
        if (doubleCheckStr.isEmpty()) {
            project.setDifferential(Double.valueOf(com.ixvetro.libdropometer.util.Util.DEFAULT_DIFFERENTIAL_VALUE));
        } else {
            project.setDifferential(Double.valueOf(doubleCheckStr));
        }
        doubleCheckStr = extractText(gravity);
        if (doubleCheckStr.isEmpty()) {
            project.setGravity(Double.valueOf(com.ixvetro.libdropometer.util.Util.DEFAULT_GRAVITY_VALUE));
        } else {
            project.setGravity(Double.valueOf(doubleCheckStr));
        }

        //Default 250 microliters when the user has not introduced the volume
        project.setSyringeVolume("250");
        if (!this.syringeVolumeField.getText().toString().isEmpty()) {
            try {
                project.setSyringeVolume(String.valueOf(Integer.valueOf(this.syringeVolumeField.getText().toString())));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //Project version 4 Algorithms
        Integer version = BuildConfig.DROP;
        if (version == Config.ENERGY) {
            // The spinner index is stored as the algorithm, and the index's ST and L fields are
            // read. Each one must hold a number, which validateInput checks only for emptiness.
            project.setAlg(algorithmSelector.getSelectedItemPosition());
            switch (algorithmSelector.getSelectedItemPosition()) {
                case 0: //Regular
                    project.setSt1st(extractDouble(stText));

                    project.setAutoST1(false);

                    break;
                case 1: //Tilted Foward
                    project.setSt1st(extractDouble(stText));
                    project.setSt2nd(extractDouble(stText2));
                    project.setSt3rd(extractDouble(stText3));

                    // Each ST value read here is marked as user-entered by clearing its automatic
                    // flag.
                    project.setAutoST1(false);
                    project.setAutoST2(false);
                    project.setAutoST3(false);


                    break;
                case 2: //Tilted Opposite
                    project.setSt1st(extractDouble(stText));
                    project.setSt2nd(extractDouble(stText2));
                    project.setSt3rd(extractDouble(stText3));

                    project.setL2m(extractDouble(l2mEditText));
                    project.setL2p(extractDouble(l2pEditText));
                    project.setL3m(extractDouble(l3mEditText));
                    project.setL3p(extractDouble(l3pEditText));

                    project.setAutoST1(false);
                    project.setAutoST2(false);
                    project.setAutoST3(false);

                    break;
            }
        } else if(version == Config.ADSAD) {
            // ADSAD stores the ST field in st1st and the volume field in st3rd.
            project.setSt1st(extractDouble(stAdsaD));
            project.setSt3rd(extractDouble(volAdsaD));
        }
        // First JSON write; addProject writes again after adding path and device data.
        project.writeJSON();
    }

    /**
     * Runs on the addProject worker thread. Field errors are collected so several can be flagged
     * in one pass; missing path, an existing folder or a failed mkdirs return at once.
     */
    private boolean validateInput() {
        boolean isNameOk = !extractText(projectName).isEmpty();
        if (!isNameOk) {
            Util.setError(this, projectName, getString(R.string.NameEmpty));
        }

        // Without a "path" extra there is no base folder, so saving is refused.
        if (getPath() == null) {
            runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                  Util.showPopupMessageDialog(NewProjectActivity.this, getString(R.string.err_project_creation));
                              }
                          }
            );
            return false;
        }

        // Check if project exists
        File dir = getProjectDir();
        try {
            // If dir exists check if project name field is empty
            if (dir.exists() && dir.isDirectory() && !extractText(projectName).isEmpty()) {
                runOnUiThread(new Runnable() {
                                  @Override
                                  public void run() {
                                      Util.showPopupMessageDialog(NewProjectActivity.this, getString(R.string.err_project_exists));
                                  }
                              }
                );
                return false;
            } else if (!dir.mkdirs() && !extractText(projectName).isEmpty()) {
                // Check if project name field is empty
                runOnUiThread(new Runnable() {
                                  @Override
                                  public void run() {
                                      Util.showPopupMessageDialog(NewProjectActivity.this, getString(R.string.err_make_dir));
                                  }
                              }
                );
                return false;
            }


        } catch (NullPointerException e) {
            IxvetroLogger.writeLine("UTILCLASS", "Error checking dir");
        }

        //Check inputs based on what version the app is being used for
        boolean isEnergyOk = true;
        Integer version = BuildConfig.DROP;
        // Each algorithm requires exactly the fields that changeAlgUI shows for it; only emptiness
        // is checked here, not whether the text is numeric.
        if (version == Config.ENERGY) {
            switch (algorithmSelector.getSelectedItemPosition()) {
                case 0: //Regular
                    if (extractText(stText).isEmpty()) {
                        Util.setError(this, stText, getString(R.string.err_empty_field));
                        isEnergyOk = false;
                    }
                    break;
                case 1: //Tilted Foward
                    if (extractText(stText).isEmpty()) {
                        Util.setError(this, stText, getString(R.string.err_empty_field));
                        isEnergyOk = false;
                    }
                    if (extractText(stText2).isEmpty()) {
                        Util.setError(this, stText2, getString(R.string.err_empty_field));
                        isEnergyOk = false;
                    }
                    if (extractText(stText3).isEmpty()) {
                        Util.setError(this, stText3, getString(R.string.err_empty_field));
                        isEnergyOk = false;
                    }
                    break;
                case 2: //Tilted Opposite
                    if (extractText(stText).isEmpty()) {
                        Util.setError(this, stText, getString(R.string.err_empty_field));
                        isEnergyOk = false;
                    }
                    if (extractText(stText2).isEmpty()) {
                        Util.setError(this, stText2, getString(R.string.err_empty_field));
                        isEnergyOk = false;
                    }
                    if (extractText(stText3).isEmpty()) {
                        Util.setError(this, stText3, getString(R.string.err_empty_field));
                        isEnergyOk = false;
                    }

                    if (extractText(l2mEditText).isEmpty()) {
                        Util.setError(this, l2mEditText, getString(R.string.err_empty_field));
                        isEnergyOk = false;
                    }
                    if (extractText(l2pEditText).isEmpty()) {
                        Util.setError(this, l2pEditText, getString(R.string.err_empty_field));
                        isEnergyOk = false;
                    }
                    if (extractText(l3mEditText).isEmpty()) {
                        Util.setError(this, l3mEditText, getString(R.string.err_empty_field));
                        isEnergyOk = false;
                    }
                    if (extractText(l3pEditText).isEmpty()) {
                        Util.setError(this, l3pEditText, getString(R.string.err_empty_field));
                        isEnergyOk = false;
                    }

                    break;
            }
        } else if(version == Config.ADSAD) {
            if (extractText(stAdsaD).isEmpty()) {
                Util.setError(this, stAdsaD, getString(R.string.err_empty_field));
                isEnergyOk = false;
            }
            if (extractText(volAdsaD).isEmpty()) {
                Util.setError(this, volAdsaD, getString(R.string.err_empty_field));
                isEnergyOk = false;
            }
        }

        //Check If the user has introduced Bluetooth Info
        boolean isBluetoothOk = true;
        // Automatic mode needs a picked device whose advertised name starts with "Dropometer";
        // manual mode skips this check.
        if (radioGroupInjectionMode.getCheckedRadioButtonId() == R.id.radio_button_automatic) {
            if (deviceAddress == null) {
                isBluetoothOk = false;
                runOnUiThread(new Runnable() {
                                  @Override
                                  public void run() {
                                      Util.showPopupMessageDialog(NewProjectActivity.this, getString(R.string.choose_bluetooth_device));
                                  }
                              }
                );
            } else if (deviceName == null || !deviceName.startsWith("Dropometer")) {
                isBluetoothOk = false;
                runOnUiThread(new Runnable() {
                                  @Override
                                  public void run() {
                                      Util.showPopupMessageDialog(NewProjectActivity.this, getString(R.string.choose_dropometer_bluetooth_device));
                                  }
                              }
                );
            }
        }

        if (!(isNameOk && isEnergyOk && isBluetoothOk)) {
            // Removes the folder made above so a corrected retry does not hit the "project exists"
            // error; delete only succeeds while the folder is empty.
            dir.delete();
            return false;
        }

        return true;
    }

    /**
     * Reads the base folder from the "path" extra of the starting intent; returns null when there
     * are no extras or the key is absent.
     */
    private String getPath() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            return extras.getString("path");
        } else {
            return null;
        }
    }

    /**
     * The name is re-read on every call, so the folder always follows the current field text: base
     * "/a" and name " Test " give "/a/Test".
     */
    private File getProjectDir() {
        final String appFolder = getPath();

        if (appFolder == null) {
            // Invalid location selected
            return Environment.getExternalStorageDirectory();
        } else {
            // create directory for the new project
            final String name = extractText(projectName);

            return new File(appFolder + "/" + name);
        }
    }

    /**
     * Null-tolerant trimmed text; a null field reads as "".
     */
    private String extractText(EditText et) {
        if (et == null) {
            return "";
        }
        return et.getText().toString().trim();
    }

    /**
     * A null field gives 0; otherwise the trimmed text is parsed, so " 1.5 " gives 1.5, while ""
     * or "abc" throw NumberFormatException.
     */
    private double extractDouble(EditText et) {
        if (et == null) {
            return 0;
        }
        return Double.valueOf(et.getText().toString().trim());
    }

    /**
     * The network provider is queried only when GPS is off. If the query throws, both flags stay
     * false and the dialog is shown anyway.
     */
    private void enableLocation() {
        boolean gpsEnabled = false;
        boolean networkEnabled = false;
        LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        try {
            gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!gpsEnabled) {
                networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }
        } catch (Exception ex) {
            IxvetroLogger.writeLine("newProject", "Error checking location");
        }

        if (!gpsEnabled && !networkEnabled) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(R.string.locationRequired);
            alertDialog.setMessage(R.string.text_location_required);
            // OK opens the system location settings; the dialog has no negative button.
            alertDialog.setPositiveButton(getResources().getString(R.string.dialog_ok), (dialog1, which) -> {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            });
            alertDialog.show();
        }
    }

    // Adapter for holding devices found through scanning.
    private class DeviceListAdapter extends BaseAdapter {
        /**
         * Holds the scanned devices in order of discovery. addDevice skips duplicates using
         * BluetoothDevice.equals, which compares addresses, so repeated advertisements from one
         * device produce one row.
         */
        private ArrayList<BluetoothDevice> devices;
        private LayoutInflater inflater;

        DeviceListAdapter() {
            super();
            devices = new ArrayList<>();
            inflater = NewProjectActivity.this.getLayoutInflater();
        }

        void addDevice(BluetoothDevice device) {
            if (!devices.contains(device)) {
                devices.add(device);
            }
        }

        BluetoothDevice getDevice(int position) {
            return devices.get(position);
        }

        void clear() {
            devices.clear();
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int i) {
            return devices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, which is stable only until clear or a new adapter
            // replaces the list.
            return i;
        }

        /**
         * Reuses a recycled row through its ViewHolder tag. Newlines are stripped from the device
         * name, and a null or empty name shows the unknown-device string.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            if (view == null) {
                view = inflater.inflate(R.layout.list_row_device, null);
                viewHolder = new ViewHolder();
                viewHolder.deviceName = view.findViewById(R.id.device_name);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            BluetoothDevice device = devices.get(i);
            if (ContextCompat.checkSelfPermission(NewProjectActivity.this, Manifest.permission.BLUETOOTH_CONNECT) !=
                    PackageManager.PERMISSION_GRANTED) {
                AndroidMPermissions.checkPermissions(NewProjectActivity.this);
            }
            final String deviceName = device.getName();
            if (deviceName != null && deviceName.length() > 0) {
                viewHolder.deviceName.setText(deviceName.replaceAll("\n", ""));
            } else {
                viewHolder.deviceName.setText(R.string.unknown_device);
            }

            return view;
        }
    }

    /**
     * Caches the row's name TextView so getView avoids repeated findViewById calls.
     */
    private static class ViewHolder {
        TextView deviceName;
    }

    // Device scan callback.
    private ScanCallback mLeScanCallback = new ScanCallback() {

        // Scan callbacks run off the UI thread, so adapter changes are posted to it. Only results
        // with a non-null device that has a name are added to the list.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            IxvetroLogger.writeLine("newProject", "Scan callback");

            runOnUiThread(() -> {
                if (ContextCompat.checkSelfPermission(NewProjectActivity.this, Manifest.permission.BLUETOOTH_CONNECT) !=
                        PackageManager.PERMISSION_GRANTED) {
                    AndroidMPermissions.checkPermissions(NewProjectActivity.this);
                }

                if (result == null) {
                    IxvetroLogger.writeLine("newProject", "Error scanning for devices: result is null");

                } else if (result.getDevice() == null) {
                    IxvetroLogger.writeLine("newProject", "Error scanning for devices: Device is null");

                } else if (result.getDevice().getName() == null) {
                    IxvetroLogger.writeLine("newProject", "Error scanning for devices: Device has no name");

                } else if (result.getDevice().getName() != null) {
                    mDeviceListAdapter.addDevice(result.getDevice());
                    mDeviceListAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            IxvetroLogger.writeLine("newProject", "Batch scan results");

            super.onBatchScanResults(results);
            for (ScanResult sr : results) {
                runOnUiThread(() -> {
                    mDeviceListAdapter.addDevice(sr.getDevice());
                    mDeviceListAdapter.notifyDataSetChanged();
                });
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            IxvetroLogger.writeLine("newProject", "Error scanning for devices: " + errorCode);
        }
    };

}
