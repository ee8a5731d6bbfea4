package com.ixvetro.dropometer.Util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvetro.dropometer.BuildConfig;
import com.ixvetro.libdropometer.util.Config;
import com.ixvetro.dropometer.pendant.R;
import com.ixvetro.dropometer.processing.RotationManager;
import com.ixvetro.libdropometer.model.Project;
import com.ixvetro.libdropometer.service.IxvetroLogger;
import com.obsez.android.lib.filechooser.ChooserDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;

/**
 * Static helpers for the project edit, data input and file import dialogs. State lives in static
 * fields shared by every dialog, so only one edit flow should be open at a time.
 */
public class ProjectManager {
    /**
     * Set false when the edit dialog opens and before the project is written. Set true before the
     * follow-up dialogs open on build 4, and when the input dialog is cancelled.
     */
    private static boolean canceled;
    /**
     * Project to delete when writing fails or the input dialog is cancelled. It is reset to null
     * on each accept in the edit dialog, and null means there is nothing to delete.
     */
    private static Project cleanerProject;

    /**
     * This method creates an alert dialog to edit project information
     * @param project The project to be edited
     * @param context The activity's context that invokes this method
     * @param rotationManager RotationManager instance.
     */
    public static void editProject(final Project project, final Context context, final RotationManager rotationManager) {
        // Sensor reading stays paused while the dialogs are open. It resumes on cancel here, on
        // accept on builds other than 4, once the input dialog's checks pass, or when a chosen
        // file closes this dialog.
        rotationManager.pauseSensorReading();

        LayoutInflater inflater = LayoutInflater.from(context);
        @SuppressLint("InflateParams")
        final View promptView = inflater.inflate(R.layout.dialog_edit_project, null);

        // The flag is static, so it must be reset for each new dialog.
        ProjectManager.canceled = false;

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        final TextView projectNameText = promptView.findViewById(R.id.projectNameText);
        projectNameText.setBackgroundColor(Color.TRANSPARENT);
        final EditText imageCalibrator = promptView.findViewById(R.id.imageCalibrator);
        final EditText gravityText = promptView.findViewById(R.id.gravityText);
        final EditText differentialText = promptView.findViewById(R.id.differentialText);
        final Spinner energyMethod = promptView.findViewById(R.id.spinnerInputSelector);
        final Button btnAccept = promptView.findViewById(R.id.btnAccept);
        final Button btnCancel = promptView.findViewById(R.id.btnCancel);

        setupEnergyMethodAdapter(context, energyMethod);
        setupHints(context, promptView, projectNameText, imageCalibrator, gravityText, differentialText);

        // Automatically fill the project text fields
        projectNameText.setText(project.getProjectName());
        imageCalibrator.setText(String.valueOf(project.getImageCalibrator()));
        differentialText.setText(String.valueOf(project.getDifferential()));
        gravityText.setText(String.valueOf(project.getGravity()));


        builder.setView(promptView);

        final AlertDialog alertDialog = builder.create();

        // A transparent background inset by 20 px on every side leaves only the inflated layout
        // visible.
        final ColorDrawable back = new ColorDrawable(Color.TRANSPARENT);
        final InsetDrawable inset = new InsetDrawable(back, 20);
        alertDialog.getWindow().setBackgroundDrawable(inset);
        alertDialog.show();

        btnCancel.setOnClickListener(v -> {
            // With adding false nothing is deleted, so cancelling an edit keeps the project files.
            cleanData(context, false);
            alertDialog.cancel();

            rotationManager.resumeSensorReading();
        });

        btnAccept.setOnClickListener(v -> {
            // When canceling after creation
            if (canceled) {
                cleanData(context, false);
            }

            // Trimming makes whitespace-only input count as empty, so the field falls back to its
            // default below.
            String imageCalibratorString = imageCalibrator.getText().toString().trim();
            String gravityTextString = gravityText.getText().toString().trim();
            String differentialTextString = differentialText.getText().toString().trim();

            if (imageCalibratorString.isEmpty()) { //TODO: make sure this works for floating point
                imageCalibratorString = com.ixvetro.libdropometer.util.Util.DEFAULT_IMAGE_CALIBRATOR_VALUE;
            }
            if (gravityTextString.isEmpty()) { //TODO: make sure this works for floating point
                gravityTextString = com.ixvetro.libdropometer.util.Util.DEFAULT_GRAVITY_VALUE;
            }
            if (differentialTextString.isEmpty()) { //TODO: make sure this works for floating point
                differentialTextString = com.ixvetro.libdropometer.util.Util.DEFAULT_DIFFERENTIAL_VALUE;
            }

            // Marks that the project fields were set before a failure. The catch block uses it to
            // decide whether to delete cleanerProject.
            boolean written = false;

            //cleaning method variable to be used in case of needing to delete the project
            ProjectManager.cleanerProject = null;

            // Write project
            try {
                // Update modified date
                project.setmModifiedDate(com.ixvetro.libdropometer.util.Util.PROJECT_DATE_FORMAT.format(new Date()));

                // The values are applied in this order: differential, gravity, calibrator. Text
                // that Double.valueOf can't read, such as "9,8", throws after the earlier fields
                // and the modified date are already changed in memory. The exception is logged and
                // the dialog stays open.
                project.setDifferential(Double.valueOf(differentialTextString));
                project.setGravity(Double.valueOf(gravityTextString));
                project.setImageCalibrator(Double.valueOf(imageCalibratorString));

                written = true;

                // Don't cancel
                ProjectManager.canceled = false;

                project.writeJSON();

                // Do the input processing
                // Do this only if it is the full automatic version
                if (BuildConfig.DROP == Config.ENERGY) {
                    // On build 4 the edit dialog stays open underneath. It is dismissed by the
                    // input dialog's accept or by a successful file choice.
                    ProjectManager.canceled = true;
                    // Positions come from spinner_input_source. Any position other than 0 or 1
                    // writes the project and opens nothing.
                    switch (energyMethod.getSelectedItemPosition()) {
                        case 0: // Automatic. Just edit details
                            createInputDialog(context, project, alertDialog, rotationManager);
                            break;
                        case 1:// From file, directly select a file. Skip input dialog
                            alertDialog.setOnDismissListener(d -> rotationManager.resumeSensorReading());
                            createFileChooser(null, project, context, alertDialog);
                            break;
                    }
                } else {
                    // Other builds have no follow-up input, so the list is refreshed and the
                    // dialog closed at once.
                    Util.updateList(project, context);
                    alertDialog.dismiss();
                }
            } catch (Exception e) {
                if (written) {
                    if (ProjectManager.cleanerProject != null) {
                        ArrayList<Project> al = new ArrayList<>(1);
                        al.add(ProjectManager.cleanerProject);
                        ProjectManager.deleteProjects(al, context);
                    }
                }
                IxvetroLogger.writeLine("UTILCLASS", "Error: " + e.getMessage());
                e.printStackTrace();
            }

            // Resume reading unless the input dialog is still open
            if (BuildConfig.DROP != Config.ENERGY)
                rotationManager.resumeSensorReading();
        });
    }

    /**
     * This method sets hints for the editProject dialog
     * @param c The context of the activity that calls this method
     * @param promptView the dialog's view to retrieve child nodes
     * @param projectNameText the project name field
     * @param imageCalibrator the image calibrator text field
     * @param gravityText the gravity text field
     * @param differentialText the differential text field
     */
    private static void setupHints(Context c, View promptView, TextView projectNameText, EditText imageCalibrator, EditText gravityText, EditText differentialText) {
        final Typeface font = Typeface.createFromAsset(c.getAssets(), "fontawesome-webfont.ttf");

        final String differential = c.getResources().getString(R.string.differential_text_value);
        final String calibratorValue = c.getResources().getString(R.string.image_calibrator_value);
        final String grav = c.getResources().getString(R.string.gravity_value);

        final String differentialNameValue = c.getResources().getString(R.string.differential_text) + differential;
        final String imageCalibratorNameValue = c.getResources().getString(R.string.image_calibrator) + calibratorValue;
        final String gravityNameValue = c.getResources().getString(R.string.gravity_text) + grav;

        imageCalibrator.setHint(imageCalibratorNameValue);

        // Hide the image calibrator field in this build
        if (BuildConfig.DROP == Config.TILTED) {
            // Hide field
            final View calibratorLayout = promptView.findViewById(R.id.imageCalibratorLayout);
            // GONE also removes the field's layout space, unlike INVISIBLE.
            calibratorLayout.setVisibility(View.GONE);
        }
        differentialText.setHint(differentialNameValue);
        gravityText.setHint(gravityNameValue);
    }

    /**
     * This method populates the energy input spinner. IT chooses the resources to use depending on the build
     * @param c the context of the activity that calls this method
     * @param energyMethod the spinner where the resources will be set
     */
    private static void setupEnergyMethodAdapter(Context c, Spinner energyMethod) {
        IxvetroLogger.writeLine("UTILCLASS", "Build config: " + BuildConfig.DROP);
        // The source spinner is shown only on build 4. editProject reads its position only on that
        // build.
        if (BuildConfig.DROP == Config.ENERGY) {
            energyMethod.setVisibility(View.VISIBLE);
            final ArrayAdapter<CharSequence> energyAdapter = ArrayAdapter.createFromResource(c, R.array.spinner_input_source, android.R.layout.simple_spinner_item);
            energyMethod.setAdapter(energyAdapter);
        } else {
            energyMethod.setVisibility(View.GONE);
        }
    }

    /**
     * This method creates the file choose dialog
     * @param view The view component that starts this method
     * @param project The project to be affected
     * @param context The activity's context that invokes this method
     * @param alertDialog The active dialog calling this class
     */
    public static void createFileChooser(View view, final Project project, final Context context, AlertDialog alertDialog) {
        new ChooserDialog().with(context)
                .withStartFile(Environment.getExternalStorageDirectory().getAbsolutePath())
                .withResources(R.string.title_choose_file, R.string.title_choose, R.string.dialog_cancel)
                .withChosenListener(new ChooserDialog.Result() {
                    @Override
                    public void onChoosePath(String path, File pathFile) {
                        // On success parseInputFile has already saved the JSON. The list is
                        // refreshed and the edit dialog is closed.
                        try {
                            parseInputFile(pathFile, project);
                            Util.updateList(project, context);
                            alertDialog.dismiss();
                        } catch (Exception e) {
                            // A failure while parsing deletes only cleanerProject, if one is set,
                            // so an edited project keeps its folder. Fields parsed before the
                            // failure stay set in memory.
                            cleanData(context, true);
                            IxvetroLogger.writeLine("UTILCLASS", e.getMessage());
                        }
                    }
                })
                .build()
                .show();
    }

    /**
     * Create an alert dialog to enter droplet input data
     *
     * @param context      The activity's context that invokes this method
     * @param editDialog   Dialog to be closed after editing the element
     * @throws Exception On error parsing or creating file
     */
    public static void createInputDialog(final Context context, final Project project, final Dialog editDialog, final RotationManager rotationManager) throws Exception {
        LayoutInflater inflater = LayoutInflater.from(context);
        @SuppressLint("InflateParams")
        final View promptView = inflater.inflate(R.layout.dialog_project_data_input, null);

        final Button btnAccept = promptView.findViewById(R.id.btnAccept);
        final Button btnCancel = promptView.findViewById(R.id.btnCancel);

        // The check runs before any dialog is built, so a null project opens nothing.
        if (project == null) {
            throw new Exception("No project found");
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(context.getString(R.string.input_data));

        final EditText stText = promptView.findViewById(R.id.stEditText);
        final EditText stText2 = promptView.findViewById(R.id.stEditText2);
        final EditText stText3 = promptView.findViewById(R.id.stEditText3);
        final Spinner energyMethod = promptView.findViewById(R.id.spinnerAlgSelector);
        final EditText l2pText = promptView.findViewById(R.id.l2pEditText);
        final EditText l2mText = promptView.findViewById(R.id.l2mEditText);
        final EditText l3pText = promptView.findViewById(R.id.l3pEditText);
        final EditText l3mText = promptView.findViewById(R.id.l3mEditText);


        // Write the spinner data
        ArrayAdapter<CharSequence> energyAdapter;
        // Positions 0, 1 and 2 select which fields are shown below and become the stored
        // algorithm.
        energyAdapter = ArrayAdapter.createFromResource(context, R.array.spinner_algorithms, android.R.layout.simple_spinner_item);
        energyMethod.setAdapter(energyAdapter);

        // The spinner reports its initial selection too, so the field layout for position 0 is
        // applied when the dialog first shows.
        energyMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Show only the fields the selected algorithm needs
                switch (position) {
                    case 0:
                        promptView.findViewById(R.id.tiltSTInput2).setVisibility(View.GONE);
                        promptView.findViewById(R.id.tiltSTInput3).setVisibility(View.GONE);
                        stText.setHint(context.getString(R.string.automaticSTN));
                        // Only values above zero are prefilled. Zero or a negative value is
                        // treated as unset and the field is left showing its hint.
                        if (project.getSt1st() > 0) {
                            stText.setText(String.valueOf(project.getSt1st()));
                        }

                        // Hide bipolar segment
                        promptView.findViewById(R.id.l2bipolar).setVisibility(View.GONE);
                        promptView.findViewById(R.id.l3bipolar).setVisibility(View.GONE);
                        break;
                    case 1:
                        promptView.findViewById(R.id.tiltSTInput2).setVisibility(View.VISIBLE);
                        promptView.findViewById(R.id.tiltSTInput3).setVisibility(View.VISIBLE);
                        stText.setHint(context.getString(R.string.automaticSTF));
                        stText2.setHint(context.getString(R.string.automaticST2F));
                        stText3.setHint(context.getString(R.string.automaticST3F));

                        if (project.getSt1st() > 0) {
                            stText.setText(String.valueOf(project.getSt1st()));
                        }
                        if (project.getSt2nd() > 0) {
                            stText2.setText(String.valueOf(project.getSt2nd()));
                        }
                        if (project.getSt3rd() > 0) {
                            stText3.setText(String.valueOf(project.getSt3rd()));
                        }

                        // Hide bipolar segment
                        promptView.findViewById(R.id.l2bipolar).setVisibility(View.GONE);
                        promptView.findViewById(R.id.l3bipolar).setVisibility(View.GONE);
                        break;
                    case 2:
                        promptView.findViewById(R.id.tiltSTInput2).setVisibility(View.VISIBLE);
                        promptView.findViewById(R.id.tiltSTInput3).setVisibility(View.VISIBLE);
                        stText.setHint(context.getString(R.string.automaticSTO));
                        stText2.setHint(context.getString(R.string.automaticST2O));
                        stText3.setHint(context.getString(R.string.automaticST3O));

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
                            l2mText.setText(String.valueOf(project.getL2m()));
                        }
                        if (project.getL2p() > 0) {
                            l2pText.setText(String.valueOf(project.getL2p()));
                        }
                        if (project.getL3m() > 0) {
                            l3mText.setText(String.valueOf(project.getL3m()));
                        }
                        if (project.getL3p() > 0) {
                            l3pText.setText(String.valueOf(project.getL3p()));
                        }

                        // Show bipolar segment
                        promptView.findViewById(R.id.l2bipolar).setVisibility(View.VISIBLE);
                        promptView.findViewById(R.id.l3bipolar).setVisibility(View.VISIBLE);
                        break;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Nothing is selected yet
            }
        });

        builder.setView(promptView);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false); // Stops user from pressing back.

        final ColorDrawable back = new ColorDrawable(Color.TRANSPARENT);
        final InsetDrawable inset = new InsetDrawable(back, 20);
        alertDialog.getWindow().setBackgroundDrawable(inset);
        alertDialog.show();

        // Cancels the dialog when the user click "cancel" button
        btnCancel.setOnClickListener(v -> {
            // Cancel is pressed. "Canceled" is true.
            // Delete the project from the system
            canceled = true;

            // Deletes cleanerProject if one is set. The edit dialog underneath stays open.
            cleanData(context, true);

            alertDialog.dismiss();
        });

        // Saves the input data when the user clicks "accept" button
        btnAccept.setOnClickListener(v -> {
            // Check of fields are not empty.
            if (BuildConfig.DROP == Config.ENERGY) {
                // Checks run only on build 4. Position 1 requires st1 to st3, and position 2 also
                // requires l2p, l2m, l3p and l3m. The first empty field gets focus and the
                // keyboard, and the return keeps the dialog open.
                try {
                    if (energyMethod.getSelectedItemPosition() == 1) {
                        // Check the fields are not empty. TODO: automatic input requires 3 values
                        if (stText.getText().toString().trim().isEmpty()) {
                            // requestFocus returns false when the field can't take focus. The
                            // keyboard is then not forced, but the accept is still refused.
                            if (stText.requestFocus()) {
                                alertDialog.getWindow().setSoftInputMode(
                                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            }
                            return;
                        }
                        if (stText2.getText().toString().trim().isEmpty()) {
                            if (stText2.requestFocus()) {
                                alertDialog.getWindow().setSoftInputMode(
                                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            }
                            return;
                        }
                        if (stText3.getText().toString().trim().isEmpty()) {
                            if (stText3.requestFocus()) {
                                alertDialog.getWindow().setSoftInputMode(
                                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            }
                            return;
                        }
                    } else if (energyMethod.getSelectedItemPosition() == 2) {
                        // Check the fields are not empty. TODO: automatic input requires 3 values
                        if (stText.getText().toString().trim().isEmpty()) {
                            if (stText.requestFocus()) {
                                alertDialog.getWindow().setSoftInputMode(
                                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            }
                            return;
                        }
                        if (stText2.getText().toString().trim().isEmpty()) {
                            if (stText2.requestFocus()) {
                                alertDialog.getWindow().setSoftInputMode(
                                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            }
                            return;
                        }
                        if (stText3.getText().toString().trim().isEmpty()) {
                            if (stText3.requestFocus()) {
                                alertDialog.getWindow().setSoftInputMode(
                                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            }
                            return;
                        }
                        if (l2pText.getText().toString().trim().isEmpty()) {
                            if (l2pText.requestFocus()) {
                                alertDialog.getWindow().setSoftInputMode(
                                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            }
                            return;
                        }
                        if (l2mText.getText().toString().trim().isEmpty()) {
                            if (l2mText.requestFocus()) {
                                alertDialog.getWindow().setSoftInputMode(
                                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            }
                            return;
                        }
                        if (l3pText.getText().toString().trim().isEmpty()) {
                            if (l3pText.requestFocus()) {
                                alertDialog.getWindow().setSoftInputMode(
                                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            }
                            return;
                        }
                        if (l3mText.getText().toString().trim().isEmpty()) {
                            if (l3mText.requestFocus()) {
                                alertDialog.getWindow().setSoftInputMode(
                                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            }
                            return;
                        }
                    }

                    // Reached only after every required field is filled, so sensor reading resumes
                    // once per successful accept.
                    rotationManager.resumeSensorReading();
                } catch (NullPointerException e) {
                    IxvetroLogger.writeLine("UTILCLASS", "error getting focus.");
                }
            }

            String st = stText.getText().toString().trim();
            String st2 = stText2.getText().toString().trim();
            String st3 = stText3.getText().toString().trim();
            String l2p = l2pText.getText().toString().trim();
            String l2m = l2mText.getText().toString().trim();
            String l3p = l3pText.getText().toString().trim();
            String l3m = l3mText.getText().toString().trim();
            // Write data

            try {
                // Read only if it is not empty
                if (!st.isEmpty()) {
                    project.setSt1st(Double.valueOf(st));
                    project.setAutoST1(false);
                }
                // Positions 1 and 2 set st2 and st3 and clear their auto flags. Only position 2 sets
                // the four bipolar values.
                if (energyMethod.getSelectedItemPosition() != 0) {
                    project.setSt2nd(Double.valueOf(st2));
                    project.setAutoST2(false);
                    project.setSt3rd(Double.valueOf(st3));
                    project.setAutoST3(false);

                    if (energyMethod.getSelectedItemPosition() == 2) {
                        project.setL2m(Double.valueOf(l2m));
                        project.setL2p(Double.valueOf(l2p));
                        project.setL3m(Double.valueOf(l3m));
                        project.setL3p(Double.valueOf(l3p));
                    }
                }
            } catch (NumberFormatException e) {
                // Text that is not a number keeps the dialog open and writes nothing.
                IxvetroLogger.writeLine("UTILCLASS", "Error: " + e.getMessage());
                return;
            }
            // The spinner position is stored as the algorithm: 0, 1 and 2. These are the same
            // numbers parseInputFile uses for neumann, fowkes and oss_good.
            project.setAlg(energyMethod.getSelectedItemPosition());
            project.writeJSON();

            Util.updateList(project, context);
            // Closes the input dialog and the edit dialog beneath it.
            alertDialog.dismiss();
            editDialog.dismiss();
        });
    }

    /**
     * Parse a text file whose first valid line has the format: method value [value ...]
     * Only populate the data that is on the project. Do the algorithm calculation later
     *
     * @param pathFile File with the data to create the project with. It can throw an exception
     * @param project  project to be populated
     * @throws Exception When no valid line is found or the values don't fit the method
     */
    public static void parseInputFile(File pathFile, Project project) throws Exception {
        String buffer;
        boolean written = false;
        BufferedReader input = new BufferedReader(new FileReader(pathFile));
        // String.matches needs the whole line to match: a method name, one space, then only
        // digits, dots and spaces. "fowkes 72.8 21.8 51" matches, but tabs, minus signs and
        // exponents do not. Values like "1.2.3" pass here and fail in parseDouble.
        String regex = "(fowkes|neumann|oss_good) [0-9. ]*";

        buffer = input.readLine();

        // Only the first matching line is used and later lines are ignored. A line with '#'
        // anywhere in it is skipped whole.
        while (buffer != null && !written) {
            buffer = buffer.toLowerCase();
            // Contains a comment (#), skip it
            if (!buffer.contains("#") && buffer.matches(regex)) {
                // Write the data
                written = true;
                // split(" ") keeps empty tokens between repeated spaces but drops trailing ones.
                // For example, "neumann 72.8 " gives ["neumann","72.8"] (length 2), while "neumann
                // 72.8" gives ["neumann","","72.8"] (length 3) and is rejected.
                String[] list = buffer.split(" ");
                // A line such as "neumann " matches the pattern but splits to one token. It counts
                // as written, sets nothing and still saves the project.
                if (list.length > 1) {
                    if (list[0].equals("neumann")) {
                        if (list.length != 2) {
                            IxvetroLogger.writeLine("UTILCLASS", "Read: " + buffer);
                            IxvetroLogger.writeLine("UTILCLASS", "Lis size: " + list.length);
                            // Token counts include the method name: neumann needs 2, fowkes 4 and
                            // oss_good 8.
                            throw new Exception("Error parsing file, Neumann method requires only 1 value");
                        } else {
                            project.setAlg(com.ixvetro.libdropometer.util.Util.NEUMANN);
                            project.setSt1st(Double.parseDouble(list[1]));
                            IxvetroLogger.writeLine("UTILCLASS", String.format("Saving: %d %f", project.getAlg(), project.getSt1st()));
                        }
                    } else if (list[0].equals("fowkes")) {
                        if (list.length != 4) {
                            throw new Exception("Error parsing file, Fowkes method requires only 3 values");
                        } else {
                            project.setAlg(com.ixvetro.libdropometer.util.Util.FOWKES);
                            project.setSt1st(Double.parseDouble(list[1]));
                            project.setSt2nd(Double.parseDouble(list[2]));
                            project.setSt3rd(Double.parseDouble(list[3]));
                            IxvetroLogger.writeLine("UTILCLASS", String.format("Saving: %d %f %f %f", project.getAlg(), project.getSt1st(), project.getSt2nd(), project.getSt3rd()));
                        }
                    } else if (list[0].equals("oss_good")) {
                        if (list.length != 8) {
                            throw new Exception("Error parsing file, Oss and Good method requires only 7 values");
                        } else {
                            // File order for oss_good is st1, st2, l2m, l2p, st3, l3m, l3p, which
                            // is not the order the fields are grouped in the dialog.
                            project.setAlg(com.ixvetro.libdropometer.util.Util.OSS_N_GOOD);
                            project.setSt1st(Double.parseDouble(list[1]));
                            project.setSt2nd(Double.parseDouble(list[2]));
                            project.setL2m(Double.parseDouble(list[3]));
                            project.setL2p(Double.parseDouble(list[4]));
                            project.setSt3rd(Double.parseDouble(list[5]));
                            project.setL3m(Double.parseDouble(list[6]));
                            project.setL3p(Double.parseDouble(list[7]));
                            IxvetroLogger.writeLine("UTILCLASS", String.format("Saving: %d %f %f %f %f %f %f %f", project.getAlg(), project.getSt1st(), project.getSt2nd(), project.getL2m(), project.getL2p(),
                                    project.getSt3rd(), project.getL3m(), project.getL3p()));
                        }
                    } else {
                        throw new Exception("Error parsing file, method not found");
                    }
                }
            }

            buffer = input.readLine();
        }
        // An empty file, or one with no matching line, throws before anything is saved.
        if (!written) {
            IxvetroLogger.writeLine("UTILCLASS", "Nothing found ");
            throw new Exception("Error parsing file");
        }
        // Write project file
        project.writeJSON();
    }

    /**
     * Delete a list of projects
     *
     * @param projectSelected the arraylist containing the projects that will be deleted
     * @param c               the context of the activity that calls this method
     */
    public static void deleteProjects(ArrayList<Project> projectSelected, Context c) {
        // Only files directly inside the project folder are deleted. A failed delete shows a toast
        // and the loop goes on.
        for (Project p : projectSelected) {
            final File dir = new File(p.getProjectPath());
            final File files[] = dir.listFiles();
            // listFiles returns null when the folder doesn't exist
            if (files != null) {
                for (final File f : files) {
                    if (!f.delete()) {
                        Toast.makeText(c, c.getString(R.string.err_deleting) + " " + f.getName(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
            // The folder delete fails if anything is left inside it or it doesn't exist. Either
            // case only shows a toast.
            if (!dir.delete()) {
                Toast.makeText(c, c.getString(R.string.err_deleting) + " " + dir.getName(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Delete created files
     *
     * @param c      Context of Activity.
     * @param adding Variable that determines if the file was being used to add or to modify a project.
     */
    private static void cleanData(Context c, boolean adding) {
        // With adding false the method returns without deleting, so an edited project never loses
        // its files here. Errors are logged and swallowed.
        try {
            if (!adding) {
                // nothing to do. just finish
                return;
            }
            // Delete project when cancelled. Check created project exists
            if (cleanerProject != null) {
                ArrayList<Project> al = new ArrayList<>(1);
                al.add(cleanerProject);
                deleteProjects(al, c);
            }
        } catch (Exception e) {
            IxvetroLogger.writeLine("UTILCLASS", "Error cleaning");
        }
    }
}
