package com.ixvetro.dropometer.UI;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixvetro.dropometer.UI.adapters.ProjectListAdapter;
import com.ixvetro.dropometer.Util.ProjectManager;
import com.ixvetro.dropometer.Util.SDCardHelper;
import com.ixvetro.dropometer.config.Config;
import com.ixvetro.dropometer.pendant.R;
import com.ixvetro.dropometer.processing.RotationManager;
import com.ixvetro.libdropometer.model.Project;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The signed-in account's projects, newest first, without the archived ones. A tap opens a
 * project; a long press starts selecting projects to edit, archive or delete.
 */
public class ProjectsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private ListView projectListView;
    private EditText searchText;
    private ProjectListAdapter adapter;
    private ArrayList<Project> selectedList;
    private boolean isEditing;
    private String account;
    private String accountEmail;
    private String accountFolderPath;
    private RotationManager mRotationManager;
    private ActivityResultLauncher<Intent> newProject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_projects);

        account = getIntent().getStringExtra("account");
        accountEmail = getIntent().getStringExtra("accountslist");
        // The same app folder as the accounts screen; the account's projects are its sub-folders.
        File sdDir = SDCardHelper.getSDDir(this, null);
        String appFolderPath;
        if (sdDir != null) {
            appFolderPath = sdDir.getAbsolutePath();
        } else {
            appFolderPath = Environment.getExternalStorageDirectory() + "//DropAngle";
        }
        accountFolderPath = new File(appFolderPath, account).getAbsolutePath();
        mRotationManager = new RotationManager(this);
        selectedList = new ArrayList<>();

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        TextView tvTitle = toolbar.findViewById(R.id.tvTitle);
        tvTitle.setText(account);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        projectListView = findViewById(R.id.projectList);
        adapter = new ProjectListAdapter(this, R.layout.list_row_projects, new ArrayList<>());
        projectListView.setAdapter(adapter);
        projectListView.setOnItemClickListener(this);
        projectListView.setOnItemLongClickListener(this);

        searchText = findViewById(R.id.searchText);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                adapter.getFilter().filter(s);
            }
        });

        // NewProjectActivity's own list refresh does nothing, so the list is reloaded here.
        newProject = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK) {
                updateListView();
            }
        });
        findViewById(R.id.btnAddProject).setOnClickListener(v -> {
            Intent intent = new Intent(this, NewProjectActivity.class);
            intent.putExtra("path", accountFolderPath);
            newProject.launch(intent);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mRotationManager.resumeSensorReading();
        // Picks up changes made on the other screens, e.g. projects unarchived in settings.
        updateListView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mRotationManager.pauseSensorReading();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_projects, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The selection actions show only while selecting; editing takes exactly one project.
        menu.findItem(R.id.editProject).setVisible(selectedList.size() == 1);
        menu.findItem(R.id.archiveProjects).setVisible(isEditing);
        menu.findItem(R.id.deleteProjects).setVisible(isEditing);
        menu.findItem(R.id.help_switch).setChecked(Config.isHelpActivated(this));
        menu.findItem(R.id.cloud_switch).setChecked(Config.isCloudActivated(this));
        menu.findItem(R.id.sd_switch).setChecked(Config.isSDActivated(this));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.editProject) {
            ProjectManager.editProject(selectedList.get(0), this, mRotationManager);
            return true;
        } else if (item.getItemId() == R.id.archiveProjects) {
            archiveSelected();
            return true;
        } else if (item.getItemId() == R.id.deleteProjects) {
            showDeleteDialog();
            return true;
        } else if (item.getItemId() == R.id.accountDetails) {
            Intent intent = new Intent(this, AccountDetailsActivity.class);
            intent.putExtra("account", account);
            intent.putExtra("accountslist", accountEmail);
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            intent.putExtra("comingfrom", "projects");
            intent.putExtra("account", account);
            intent.putExtra("accountslist", accountEmail);
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.help_switch || item.getItemId() == R.id.cloud_switch
                || item.getItemId() == R.id.cloudSelector || item.getItemId() == R.id.sd_switch) {
            Config.checkConfigMenu(this, item);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Project project = adapter.getItem(position);
        if (isEditing) {
            if (selectedList.contains(project)) {
                selectedList.remove(project);
                adapter.removeSelected(project);
            } else {
                selectedList.add(project);
                adapter.addSelected(project);
            }
            controlEditActions();
        } else {
            Intent intent = new Intent(this, IndividualProjectDetailActivity.class);
            intent.putExtra("project", project);
            intent.putExtra("account", account);
            startActivity(intent);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // While selecting, the press falls through to the tap that toggles the row.
        if (isEditing) {
            return false;
        }
        isEditing = true;
        adapter.setEditing(true);
        selectedList.add(adapter.getItem(position));
        adapter.addSelected(adapter.getItem(position));
        controlEditActions();
        return true;
    }

    /**
     * An empty selection leaves the selecting mode.
     */
    private void controlEditActions() {
        if (selectedList.isEmpty()) {
            isEditing = false;
            adapter.setEditing(false);
        }
        adapter.notifyDataSetChanged();
        invalidateOptionsMenu();
    }

    /**
     * Reads the account's projects again: every sub-folder holding its own config, less the
     * archived ones. The selection is dropped.
     */
    public void updateListView() {
        ArrayList<String> archivedNames = new ArrayList<>();
        for (Project p : getArchivedProjects()) {
            archivedNames.add(p.getProjectName());
        }
        ArrayList<Project> projects = new ArrayList<>();
        File[] folders = new File(accountFolderPath).listFiles();
        if (folders != null) {
            for (File folder : folders) {
                if (new File(folder, folder.getName() + Project.CONFIG).isFile() && !archivedNames.contains(folder.getName())) {
                    Project p = new Project();
                    p.setProjectName(folder.getName());
                    p.setProjectPath(folder.getAbsolutePath());
                    p.readFromJSON();
                    projects.add(p);
                }
            }
        }
        Collections.sort(projects);

        selectedList.clear();
        adapter.clearSelected();
        adapter.clear();
        adapter.addAll(projects);
        // The adapter shows the last search's result list, so the search runs again on the new one.
        if (searchText.length() > 0) {
            adapter.getFilter().filter(searchText.getText());
        }
        controlEditActions();
    }

    /**
     * The archive screen's list: a JSON list of projects in the default preferences under the
     * account's name.
     */
    private ArrayList<Project> getArchivedProjects() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Type type = new TypeToken<ArrayList<Project>>() {}.getType();
        ArrayList<Project> archived = new Gson().fromJson(sharedPrefs.getString(account, ""), type);
        if (archived == null) {
            archived = new ArrayList<>();
        }
        return archived;
    }

    private void archiveSelected() {
        ArrayList<Project> archived = getArchivedProjects();
        archived.addAll(selectedList);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        sharedPrefs.edit().putString(account, new Gson().toJson(archived)).apply();
        updateListView();
    }

    private void showDeleteDialog() {
        final AlertDialog deleteDialog = new AlertDialog.Builder(this)
                .setView(LayoutInflater.from(this).inflate(R.layout.dialog_archive_layout, null)).create();
        deleteDialog.getWindow().setBackgroundDrawable(new InsetDrawable(new ColorDrawable(Color.TRANSPARENT), 20));
        deleteDialog.setOnShowListener(dialog -> {
            TextView tvMessage = deleteDialog.findViewById(R.id.tvMessage);
            Button btnYes = deleteDialog.findViewById(R.id.btnYes);
            Button btnCancel = deleteDialog.findViewById(R.id.btnCancel);
            tvMessage.setText(R.string.are_you_sure_delete_projects);
            btnYes.setOnClickListener(v -> {
                ProjectManager.deleteProjects(selectedList, this);
                updateListView();
                dialog.dismiss();
            });
            btnCancel.setOnClickListener(v -> dialog.dismiss());
        });
        deleteDialog.show();
    }
}
