/*
 * Binds trials to list rows. The values shown depend on the build's DROP variant and the project's
 * algorithm, and a checkbox replaces the arrow while editing. A row whose thumbnail is missing or
 * unreadable shows a placeholder and queues createPreview on a thread pool. thumbnailsInProcess
 * holds the trial numbers already queued, so a rebind does not queue them again. createPreview
 * writes the thumbnail, stores its path on the trial and in the project's trial file, then
 * notifies the adapter on the UI thread so the row is rebound with the image.
 * cancelPreviewCreation stops the pool, and the next updatePreview builds a new one.
 */
package com.ixvetro.dropometer.UI.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixvetro.dropometer.BuildConfig;
import com.ixvetro.libdropometer.util.Config;
import com.ixvetro.dropometer.pendant.R;
import com.ixvetro.libdropometer.model.IndividualProjectDetail;
import com.ixvetro.libdropometer.model.Project;
import com.ixvetro.libdropometer.model.TrialJSON;
import com.ixvetro.libdropometer.processing.ImageAnalyzer;
import com.ixvetro.libdropometer.service.IxvetroLogger;
import com.ixvetro.libdropometer.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class IndividualProjectListAdapter extends ArrayAdapter<IndividualProjectDetail> {
    /**
     * Same list object handed to ArrayAdapter, so items added through addAll are seen here too.
     */
    private List<IndividualProjectDetail> mTrials;
    private Project mProject;
    private LayoutInflater mLayoutInflater;
    private boolean editing;
    private ArrayList<IndividualProjectDetail> selected;
    private Activity activity;
    private ThreadPoolExecutor previewCreatorPool;
    /**
     * Trial numbers queued for a thumbnail and not yet finished; synchronized because pool threads
     * remove from it while getView adds on the UI thread.
     */
    private Set<Integer> thumbnailsInProcess;
    /**
     * One queue shared by every pool createPool builds; it is unbounded, so tasks wait here
     * instead of being rejected.
     */
    private BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();

    public IndividualProjectListAdapter(@NonNull Activity context, int resource, ArrayList<IndividualProjectDetail> trials, Project p) {
        super(context, resource, trials);
        build(context, resource, trials, p);
    }

    /**
     * Called by the constructor; it sets the fields getView reads and starts the pool, so it must
     * run before any row is bound.
     */
    public void build(Activity context, int resource, @NonNull List<IndividualProjectDetail> trials, Project p) {
        mTrials = trials;
        mProject = p;
        mLayoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        selected = new ArrayList<>();
        this.activity = context;
        createPool();
    }

    @Override
    public void addAll(IndividualProjectDetail... items) {
        super.addAll(items);
    }

    @Override
    public void addAll(@NonNull Collection<? extends IndividualProjectDetail> collection) {
        super.addAll(collection);
    }


    private void createPool() {
        final int CORE_POOL_SIZE = 2;
        final int MAX_POOL_SIZE = 6;
        // With an unbounded queue the executor starts a thread beyond the two core threads only
        // when the queue is full, which does not happen, so at most two thumbnails are made at
        // once. The keep-alive time applies only to threads above the core size.
        final int KEEP_ALIVE_TIME = 10;
        // A fresh set on every call, so trial numbers marked before a rebuild are forgotten and
        // can be queued again.
        thumbnailsInProcess = Collections.synchronizedSet(new HashSet<>());
        previewCreatorPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.SECONDS, workQueue);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View currentItemView = convertView;
        if (currentItemView == null) {
            //first time being displayed
            currentItemView = mLayoutInflater.inflate(R.layout.list_row_project_detail, null);
        }
        IndividualProjectDetail trial = mTrials.get(position);
        TextView nametxt = currentItemView.findViewById(R.id.nameText);
        TextView dateValue = currentItemView.findViewById(R.id.dateTextView);
        final TextView gammaValue = currentItemView.findViewById(R.id.gammaTextView);
        TextView angleNameTextView = currentItemView.findViewById(R.id.caRTextView);
        TextView angleValueTextView = currentItemView.findViewById(R.id.caResTextView);
        ImageView thumbnailView = currentItemView.findViewById(R.id.thumbnailImageView);
        CheckBox selectedCheckBox = currentItemView.findViewById(R.id.selectedCheckBox);
        ImageView arrowDetail = currentItemView.findViewById(R.id.rightArrowText_pd);
        TextView energyName = currentItemView.findViewById(R.id.energyNameTextView);
        TextView energyValue = currentItemView.findViewById(R.id.energyTextView);
        TextView areaName = currentItemView.findViewById(R.id.areaTextView);
        TextView areaValue = currentItemView.findViewById(R.id.areaResTextView);
        //  Show the selection checkbox while editing, the arrow otherwise


        selectedCheckBox.setFocusable(false);
        // Neither focusable nor clickable, so taps go to the row and the box only reflects the
        // selected list.
        selectedCheckBox.setClickable(false);

        if(editing){
            selectedCheckBox.setVisibility(View.VISIBLE);
            arrowDetail.setVisibility(View.GONE);

            // Matched with equals, so the box is checked when an equal trial was added through
            // addSelected.
            if(selected.contains(trial)){
                selectedCheckBox.setChecked(true);
                IxvetroLogger.writeLine("IndividualProjectDetail", "selected");
            }else{
                selectedCheckBox.setChecked(false);
            }
        }else{
            selectedCheckBox.setVisibility(View.GONE);
            arrowDetail.setVisibility(View.VISIBLE);
            // Unchecked as well, since a recycled row may still be checked from edit mode.
            selectedCheckBox.setChecked(false);
        }
        try {
            nametxt.setText(String.format(Locale.getDefault(), "%s %d", mProject.getProjectName(), trial.getmTrialNumber()));

            // Series labels indexed by trial.getSerie(), which must be 0, 1 or 2: another value
            // throws ArrayIndexOutOfBoundsException, which the NullPointerException catch below
            // does not handle. Algorithms other than FOWKES and OSS_N_GOOD keep the error text.
            String[] content = new String[]{"Reading error", "Reading error", "Reading error"};
            if (BuildConfig.DROP == Config.ENERGY) {
                if (mProject.getAlg() == Util.FOWKES) {
                    content = new String[]{activity.getString(R.string.serie1F),
                            activity.getString(R.string.serie2F),
                            activity.getString(R.string.unknown)}; //numero de texto de las diferentes series
                } else if (mProject.getAlg() == Util.OSS_N_GOOD) {
                    content = new String[]{activity.getString(R.string.serie1O),
                            activity.getString(R.string.serie2O),
                            activity.getString(R.string.serie3O)};
                }
            }
            //Case it is being processed
            if (trial.isCalculating()) {
                // PENDANT puts the calculating text in three values and makes their labels
                // visible; the other variants fill only the two angle fields.
                if (BuildConfig.DROP == Config.PENDANT) {
                    gammaValue.setText(String.format(Locale.getDefault(), "%s", currentItemView.getResources().getString(R.string.calculating_title)));
                    angleValueTextView.setText(String.format(Locale.getDefault(), "%s", currentItemView.getResources().getString(R.string.calculating_title)));
                    areaValue.setText(Html.fromHtml(String.format(Locale.getDefault(), "%s", currentItemView.getResources().getString(R.string.calculating_title))));
                    angleNameTextView.setVisibility(View.VISIBLE);
                    angleValueTextView.setVisibility(View.VISIBLE);
                    areaName.setVisibility(View.VISIBLE);
                    areaValue.setVisibility(View.VISIBLE);
                } else if (BuildConfig.DROP == Config.SESSILE || BuildConfig.DROP == Config.TILTED || BuildConfig.DROP == Config.ENERGY) {
                    gammaValue.setText(String.format(Locale.getDefault(), "%s", currentItemView.getResources().getString(R.string.calculating_title)));
                    angleValueTextView.setText(String.format(Locale.getDefault(), "%s", currentItemView.getResources().getString(R.string.calculating_title)));
                }
                if (BuildConfig.DROP == Config.ENERGY) {
                    energyName.setVisibility(View.VISIBLE);
                    energyValue.setVisibility(View.VISIBLE);
                    // Only NEUMANN has an energy value while calculating; other algorithms hide
                    // the label and show the trial's series text where the value goes.
                    if (mProject.getAlg() == Util.NEUMANN) {
                        energyValue.setText(String.format(Locale.getDefault(), "%s", currentItemView.getResources().getString(R.string.calculating_title)));

                    } else {
                        energyName.setVisibility(View.GONE);
                        energyValue.setText(String.format(Locale.getDefault(), "%s", content[trial.getSerie()]));
                    }


                } else if (BuildConfig.DROP == Config.TILTED) {
                    energyName.setVisibility(View.VISIBLE);
                    energyName.setText(String.format(Locale.getDefault(), "%s", currentItemView.getResources().getString(R.string.vol)));
                    energyValue.setVisibility(View.VISIBLE);
                    energyValue.setText(String.format(Locale.getDefault(), "%s", currentItemView.getResources().getString(R.string.calculating_title)));
                }
                //Case it has already been processed
            } else { //Trial is not being calculating
                if (BuildConfig.DROP != Config.PENDANT) {
                    // Non-PENDANT variants show the left and right angles with two decimals in the
                    // default locale. For example, 72.346 becomes " 72.35", or " 72,35" in a comma
                    // locale, followed by the unit string; the leading space is part of the
                    // format.
                    gammaValue.setText(String.format(Locale.getDefault(), " %.2f%s", trial.getAngleL(), currentItemView.getResources().getString(R.string.def_unit)));
                    angleValueTextView.setText(String.format(Locale.getDefault(), " %.2f%s", trial.getAngleR(), currentItemView.getResources().getString(R.string.def_unit)));
                } else {
                    gammaValue.setText(String.format(Locale.getDefault(), " %.2f%s", trial.getmSurfaceTension(), currentItemView.getResources().getString(R.string.def_unit)));
                    angleNameTextView.setVisibility(View.VISIBLE);
                    angleValueTextView.setVisibility(View.VISIBLE);
                    areaName.setVisibility(View.VISIBLE);
                    areaValue.setVisibility(View.VISIBLE);
                    angleValueTextView.setText(String.format(Locale.getDefault(), " %.2f%s", trial.getVolume(), currentItemView.getResources().getString(R.string.volUnit)));
                    // Html.fromHtml renders any markup in the area unit string instead of showing
                    // it as plain text.
                    areaValue.setText(Html.fromHtml(String.format(Locale.getDefault(), " %.2f%s", trial.getArea(), currentItemView.getResources().getString(R.string.areaUnit))));
                }
                if (BuildConfig.DROP == Config.ENERGY) {
                    energyName.setText(String.format(Locale.getDefault(), "%s", currentItemView.getResources().getString(R.string.energyText)));
                    energyValue.setVisibility(View.VISIBLE);
                    // NEUMANN rows show the energy with two decimals and its unit under the energy
                    // label.
                    if (mProject.getAlg() == Util.NEUMANN) {
                        energyName.setVisibility(View.VISIBLE);
                        energyValue.setText(String.format(Locale.getDefault(), "%.2f%s", trial.getEnergy(), currentItemView.getResources().getString(R.string.energyUnit)));
                        energyValue.setTypeface(null, Typeface.NORMAL);
                    } else {
                        energyName.setVisibility(View.VISIBLE);
                        energyValue.setVisibility(View.GONE);
                        // Non-NEUMANN rows show the series label in bold in place of an energy
                        // value, and the value view is hidden.
                        energyName.setText(String.format(Locale.getDefault(), "%s", content[trial.getSerie()]));
                        energyName.setTypeface(null, Typeface.BOLD);
                    }
                } else if (BuildConfig.DROP == Config.TILTED) {
                    energyName.setVisibility(View.VISIBLE);
                    energyName.setText(String.format(Locale.getDefault(), "%s", currentItemView.getResources().getString(R.string.vol)));
                    energyValue.setVisibility(View.VISIBLE);
                    // TILTED rows label this value with the vol string but fill it with the
                    // surface angle and the volume unit.
                    energyValue.setText(String.format(Locale.getDefault(), " %.2f%s", trial.getSurfaceAngle(), currentItemView.getResources().getString(R.string.volUnit)));
                }
            }
            //Set date time
            dateValue.setText(trial.getmTrialDate());
            Bitmap thumbnail = null;
            // A null or empty path skips decoding, and decodeFile returns null for a file it
            // cannot read, so both cases end in the placeholder branch.
            if (trial.getmImageThumbnail() != null && !trial.getmImageThumbnail().isEmpty())
                thumbnail = BitmapFactory.decodeFile(trial.getmImageThumbnail());
            if (thumbnail == null) {
                thumbnail = BitmapFactory.decodeResource(this.getContext().getResources(), R.drawable.ic_hourglass_empty_black_24px);
                thumbnailView.setImageBitmap(thumbnail);
                // Queues each trial number once: if trial 3 is bound twice before its thumbnail is
                // done, the first call adds 3 and posts the task, and the second only logs.
                if (!thumbnailsInProcess.contains(trial.getmTrialNumber())) {
                    IxvetroLogger.writeLine("Trial adapter", "Posting number: " + trial.getmTrialNumber());
                    thumbnailsInProcess.add(trial.getmTrialNumber());
                    updatePreview(trial, mProject); //If no thumb lets create one
                } else {
                    IxvetroLogger.writeLine("Trial adapter", "Trial on processing list: " + trial.getmTrialNumber());
                }

            } else {
                thumbnailView.setImageBitmap(thumbnail);
            }
        } catch (NullPointerException exception) {
            IxvetroLogger.writeLine("Trial adapter", "Error reading trial metadata");
            exception.printStackTrace();
        }
        return currentItemView;
    }

    private void updatePreview(IndividualProjectDetail trial, Project p) {
        // The pool is rebuilt after cancelPreviewCreation nulled it or after a shutdown.
        if (previewCreatorPool == null || previewCreatorPool.isTerminated() || previewCreatorPool.isTerminating())
            createPool();
        // Runs on a pool thread. The trial object is the one in the list, so the path
        // createPreview sets on it is seen by the next getView.
        previewCreatorPool.execute(() -> {
            try {
                createPreview(trial, p);
            } catch (IOException e) {
                IxvetroLogger.writeLine("PreviewCreator", e.getMessage());
            }
        });
    }

    /**
     * Takes effect on each row when getView next binds it.
     */
    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    public void addSelected(IndividualProjectDetail ipd) {
        // ArrayList allows duplicates: a trial added twice needs two removeSelected calls, since
        // remove drops only the first equal entry.
        selected.add(ipd);
    }

    public void removeSelected(IndividualProjectDetail ipd) {
        selected.remove(ipd);
    }

    public void clearSelected() {
        selected.clear();
    }

    /**
     * Runs on a pool thread. The thumbnail name is the file name without directory or extension,
     * e.g. "/data/p/trial3.jpg" becomes "trial3". A file name with no dot is used whole.
     */
    private void createPreview(IndividualProjectDetail trial, Project p) throws IOException {
        try {
            String path = trial.getmImagePath();
            Bitmap original = ImageAnalyzer.readImage(trial.getmImagePath(), activity);
            String name;
            // Compares positions so that a dot in a directory name is ignored. For example,
            // "/data/p.d/trial" has its last dot before its last slash, so it gives "trial".
            if (path.lastIndexOf('.') > path.lastIndexOf('/')) {
                name = path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.'));
            } else {
                name = path.substring(path.lastIndexOf('/') + 1);
            }
            // The directory comes from mProject and the trial file from p; getView passes mProject
            // for both.
            File image = Util.createThumbFile(name, new File(mProject.getProjectPath()));
            Util.createThumbnail(original, image);
            // Updates the in-memory trial, so the rebind after notifyDataSetChanged decodes this
            // file instead of queuing again.
            trial.setmImageThumbnail(image.getAbsolutePath());
            // Saves the thumbnail path to the trial file so later loads find the thumbnail and do
            // not regenerate it. Only the path changes: the stored trial is read again under
            // TrialJSON's lock, so a result the service stored meanwhile is kept.
            synchronized (TrialJSON.class) {
                for (IndividualProjectDetail stored : TrialJSON.getTrialArray(new File(p.getTrialFilePath()))) {
                    // Matched by equals; every matching stored trial is rewritten.
                    if (stored.equals(trial)) {
                        stored.setmImageThumbnail(image.getAbsolutePath());
                        TrialJSON.rewriteTrial(stored, p.getTrialFilePath());
                    }
                }
            }
            // Frees the full-size image once the thumbnail is written; the bitmap must not be used
            // after this.
            original.recycle();
            // Removed only on success. After an exception the number stays in the set, so the row
            // keeps the placeholder and is not queued again until cancelPreviewCreation clears the
            // set.
            thumbnailsInProcess.remove(trial.getmTrialNumber());
            // notifyDataSetChanged must run on the UI thread; it rebinds the rows, and the new
            // thumbnail is shown.
            activity.runOnUiThread(this::notifyDataSetChanged);
        } catch (Exception exception) {
            IxvetroLogger.writeLine("Thumbnail", exception.getMessage());
        }
    }

    public void cancelPreviewCreation() {
        if (previewCreatorPool != null) {
            // Interrupts running tasks and drops queued ones; a task that does not respond to
            // interruption still runs to the end.
            previewCreatorPool.shutdownNow();
        }
        workQueue.clear();
        thumbnailsInProcess.clear();
        // Null makes the next updatePreview build a new pool.
        previewCreatorPool = null;
    }
}
