/*
 * Scans a project for trial images missing from its trial file and offers to restore them.
 * onCreate finds the views and then starts a background thread that runs scan, so scan's posted UI
 * update can use every view. scan fills the shared trials and images fields, then reveals the
 * recover button only when the folder holds more images than the file lists trials. A click on
 * recover starts a second thread that passes both lists to Util.recoverImages and posts the
 * recovered count back to the UI thread.
 */
package com.ixvetro.dropometer.UI.customViews;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvetro.dropometer.Util.Util;
import com.ixvetro.dropometer.pendant.R;
import com.ixvetro.libdropometer.model.IndividualProjectDetail;
import com.ixvetro.libdropometer.model.Project;
import com.ixvetro.libdropometer.model.TrialJSON;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class DatabaseRecoveryDialog extends Dialog {

    private List<IndividualProjectDetail> trials = null;
    private Pair<List<String>, List<String>> images = null;
    private Button recoverButton;
    private Button cancelButton;
    private Project project;
    private TextView descriptionTextView;
    private TextView trialsFoundTextView;
    private ProgressBar progressBar;
    private Activity activity;

    public DatabaseRecoveryDialog(Activity activity, Project project) {
        super(activity);
        this.activity = activity;
        this.project = project;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recovery_dialog);

        recoverButton = findViewById(R.id.btnRecover);
        // The listener only runs after onCreate returns, so the views assigned further down are
        // already set when it uses them.
        recoverButton.setOnClickListener(v -> {
            descriptionTextView.setText(R.string.recovering_images);
            progressBar.setVisibility(View.VISIBLE);
            recoverButton.setVisibility(View.GONE);

            Thread t1 = new Thread(() -> {
                // scan sets both fields before it shows the recover button, so this check normally
                // passes; if either is null, the thread ends without touching the UI.
                if(trials != null && images != null) {
                    int recovered = Util.recoverImages(project, getContext(), trials, images);
                    // Views may only be changed on the UI thread, so the result is posted back
                    // through the activity.
                    activity.runOnUiThread(() -> {
                        // "%s%d" joins the label and the number with no separator, giving the
                        // label followed at once by, for example, 4.
                        trialsFoundTextView.setText(String.format(Locale.getDefault(),
                                "%s%d"
                                , activity.getString(R.string.recovered_images), recovered));
                        progressBar.setVisibility(View.GONE);
                        cancelButton.setText(activity.getString(R.string.accept));
                    });
                }
            });
            t1.start();
        });

        cancelButton = findViewById(R.id.btnCancelRecover);
        cancelButton.setOnClickListener(v -> this.dismiss());

        descriptionTextView = findViewById(R.id.txtDescription);
        trialsFoundTextView = findViewById(R.id.txtTrialsFound);
        progressBar = findViewById(R.id.progressBar2);
        progressBar.setIndeterminate(true);

        // Reading the trial file and scanning the folder run off the UI thread, so the dialog
        // stays responsive while the indeterminate bar spins.
        Thread t = new Thread(this::scan);
        t.start();
    }

    private void scan() {
        // First scan the current db for what we think the trials are...
        trials = TrialJSON.getTrialArray(new File(project.getTrialFilePath()));

        // Now scan the folder for images
        images = Util.scanFolder(project.getProjectPath());
        // A complete database keeps the progress bar two seconds more, waiting here and not on
        // the UI thread.
        if(trials.size() >= images.first.size()) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException ignored) {}
        }

        activity.runOnUiThread(() -> {
            cancelButton.setVisibility(View.VISIBLE);
            // With 5 trials listed and 8 images found, 8 - 5 = 3 lost trials are reported and
            // recovery is offered; with 8 or more trials, the complete message is shown instead.
            if(trials.size() < images.first.size()) {
                recoverButton.setVisibility(View.VISIBLE);
                trialsFoundTextView.setVisibility(View.VISIBLE);
                trialsFoundTextView.setText(String.format(Locale.getDefault(),
                        "%s%d"
                        , activity.getString(R.string.lost_trials_found), (images.first.size() - trials.size())));
            } else {
                descriptionTextView.setText("The database is already complete. The scan did not find any missing images.");
                // The same button then closes the dialog, now labelled as an acceptance rather
                // than a cancel.
                cancelButton.setText(activity.getString(R.string.accept));
            }
            progressBar.setVisibility(View.GONE);
        });
    }
}
