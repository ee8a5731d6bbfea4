/*
 * Shows the projects archived for one account and lets the user unarchive some of them. The list
 * is read as Gson JSON from the default shared preferences, under the key passed in the "account"
 * intent extra. A long press enters edit mode and selects a row, after which taps toggle rows.
 * controlEditActions keeps the title, up icon and unarchive action in step with a selection held
 * both in projectSelected and in the adapter. Confirming the dialog removes the selected projects
 * by name, writes the shorter list back under the same key and rebuilds the adapter.
 */
package com.ixvetro.dropometer.UI;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixvetro.dropometer.UI.adapters.ArchiveListAdapter;
import com.ixvetro.dropometer.pendant.R;
import com.ixvetro.libdropometer.model.Project;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;

public class ArchiveProjectsActivity extends AppCompatActivity implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private TextView tvUnarchiveProjects;
    private ListView listView;
    /**
     * True while rows are selectable; set by a long press and cleared whenever the selection
     * becomes empty or the dialog is cancelled.
     */
    private boolean editing;
    private ArrayList<Project> archivedArrayList;
    private ArchiveListAdapter mProjectListAdapter;
    /**
     * Kept in step with the adapter's own selection, so every add or remove here is mirrored by
     * addSelected, removeSelected or clearSelected there.
     */
    private ArrayList<Project> projectSelected;
    /**
     * Shared-preferences key that holds this account's archived list, used for both reading and
     * writing.
     */
    private String accountKey;
    private ImageView imgBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_archive_projects);
        projectSelected = new ArrayList<>();
        accountKey = getIntent().getStringExtra("account");

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        TextView tvToolbar = toolbar.findViewById(R.id.tvTitle);
        listView = findViewById(R.id.projectListsArchived);
        tvUnarchiveProjects = findViewById(R.id.tvUnarchiveProjects);

        tvUnarchiveProjects.setOnClickListener(v -> {
            showArchiveProjectDialog(archivedArrayList);
        });
        // Runs after listView is found, since it attaches the adapter to it.
        getArchivedProjectList();

        tvToolbar.setText(R.string.archive_projects);

        imgBack = toolbar.findViewById(R.id.btnBack);
        imgBack.setOnClickListener(v -> onBackPressed());
        setSupportActionBar(toolbar);

        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

    }

    private void getArchivedProjectList(){
        archivedArrayList = new ArrayList<>();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        Gson gson = new Gson();
        String json = sharedPrefs.getString(accountKey, "");

        Type type = new TypeToken<ArrayList<Project>>(){}.getType();
        // With no stored value the JSON is empty, Gson yields null, and no adapter is attached, so
        // the list stays blank.
        archivedArrayList = gson.fromJson(json, type);
        if (archivedArrayList != null) {
            mProjectListAdapter = new ArchiveListAdapter(ArchiveProjectsActivity.this, R.layout.list_row_projects,
                    archivedArrayList);
            listView.setAdapter(mProjectListAdapter);
        }
    }

    private void showArchiveProjectDialog(final ArrayList<Project> archiveProjectsList){

        final AlertDialog archiveDialog =
                new AlertDialog.Builder(this).setView(LayoutInflater.from(this)
                        .inflate(R.layout.dialog_archive_layout, null)).create();
        // The transparent background inset by 20 pixels on each side lets the dialog layout draw
        // its own shape.
        ColorDrawable back = new ColorDrawable(Color.TRANSPARENT);
        InsetDrawable inset = new InsetDrawable(back, 20);
        archiveDialog.getWindow().setBackgroundDrawable(inset);
        // The dialog's buttons and message are looked up once it is shown, when its inflated
        // content is in place.
        archiveDialog.setOnShowListener(dialog -> {
            Button btnCancel = archiveDialog.findViewById(R.id.btnCancel);
            Button btnYes = archiveDialog.findViewById(R.id.btnYes);
            TextView tvMessage = archiveDialog.findViewById(R.id.tvMessage);
            tvMessage.setText(getResources().getString(R.string.are_you_sure_n_you_want_to_unarchive_projects));
            btnYes.setOnClickListener(v -> {
                // Removes the selection and saves before the dialog closes; clearing the selection
                // there also ends edit mode.
                updateListView();
                dialog.dismiss();
            });
            btnCancel.setOnClickListener(v -> {
                // Cancel leaves edit mode, hides the action and clears the selection, so the next
                // long press starts a new one.
                tvUnarchiveProjects.setVisibility(View.GONE);
                editing = false;
                mProjectListAdapter.setEditing(editing);
                mProjectListAdapter.notifyDataSetChanged();
                clearSelected();
                dialog.dismiss();
            });
        });
        archiveDialog.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Project project = archivedArrayList.get(position);
        if (editing) {
            // Matching uses Project equality, so a second tap on the same row removes it from both
            // selections.
            if (projectSelected.contains(project)) {
                projectSelected.remove(projectSelected.indexOf(project));
                mProjectListAdapter.removeSelected(project);
                controlEditActions();
            } else {
                projectSelected.add(project);
                mProjectListAdapter.addSelected(project);
                controlEditActions();
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning false while already editing leaves the long press unhandled. Outside edit mode
        // it is consumed, so no click follows.
        if (editing) {
            return false;
        } else {
            Thread thread = new Thread(() -> {
                editing = true;
                mProjectListAdapter.setEditing(editing);
                // The first long-pressed row becomes the initial selection; the adapter is marked
                // and redrawn on the UI thread.
                projectSelected.add(archivedArrayList.get(position));

                runOnUiThread(() -> {
                    mProjectListAdapter.addSelected(archivedArrayList.get(position));
                    mProjectListAdapter.notifyDataSetChanged();
                    controlEditActions();
                });
            });
            thread.start();
        }
        return true;
    }

    private void updateListView(){

        saveArchivedProjectsList(projectSelected);

        // A fresh adapter over the trimmed list drops the old adapter's selection marks.
        if (archivedArrayList != null) { //If the archived list exists, set up the listview
            mProjectListAdapter = new ArchiveListAdapter(this, R.layout.list_row_projects,
                    archivedArrayList);

            listView.setAdapter(mProjectListAdapter);
            mProjectListAdapter.notifyDataSetChanged();
        }

    }

    private void saveArchivedProjectsList(ArrayList<Project> projectSelected) {
        //Delete all projects in project Selected from archived array
        for (Project project : projectSelected) {
            Iterator<Project> iterator = archivedArrayList.iterator();
            // Removal is by project name, so every archived entry sharing a selected project's
            // name is dropped. For example, selecting "A" from [A, B, A] leaves [B].
            while(iterator.hasNext())
                if (iterator.next().getProjectName().equals(project.getProjectName())) {
                    iterator.remove();
                }
        }

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPrefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(archivedArrayList);

        editor.putString(accountKey, json);
        // apply writes to disk in the background; the in-memory preferences already hold the new
        // JSON.
        editor.apply();
        // With the selection emptied, controlEditActions hides the unarchive action and leaves
        // edit mode.
        clearSelected();
    }

    public void clearSelected(){
        projectSelected.clear();
        mProjectListAdapter.clearSelected();
        controlEditActions();
    }

    /**
     * Control the various actions of the edit view (icon, title)
     */
    private void controlEditActions(){

        Drawable icon;
        // With 3 archived projects, 1 or 2 selected shows "select all" and an empty box, while 3
        // selected shows "deselect all" and a checked box.
        if (projectSelected.size() >= 1) {
            if (projectSelected.size() == archivedArrayList.size()) {
                setTitle(R.string.deselect_all);
                icon = getResources().getDrawable(R.drawable.ic_check_box_black);
            } else {
                setTitle(R.string.select_all);
                icon = getResources().getDrawable(R.drawable.ic_check_box_outline_blank_black);
            }
            getSupportActionBar().setHomeAsUpIndicator(icon);
            tvUnarchiveProjects.setVisibility(View.VISIBLE);
        }
        // Reaching zero, for example by untapping the last row, ends edit mode, so the next long
        // press starts a new selection.
        if (projectSelected.size() == 0) {
            tvUnarchiveProjects.setVisibility(View.GONE);
            editing = false;
            mProjectListAdapter.setEditing(editing);
        }
        mProjectListAdapter.notifyDataSetChanged();
    }
}
