/*
 * Lists projects for an ArrayAdapter, each row showing name, creation date and a thumbnail from
 * the project's first trial, with alternating row and image backgrounds. As in the account list,
 * edit mode swaps the arrow for a checkbox that is checked when the project is in the adapter's
 * selected list. Callers manage that list through addSelected, removeSelected and clearSelected,
 * and switch modes with setEditing, which only stores the flag until the rows are drawn again.
 */
package com.ixvetro.dropometer.UI.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvetro.dropometer.pendant.R;
import com.ixvetro.libdropometer.model.IndividualProjectDetail;
import com.ixvetro.libdropometer.model.Project;
import com.ixvetro.libdropometer.model.TrialJSON;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Archive List Adapter
 */
public class ArchiveListAdapter extends ArrayAdapter<Project> {
    /**
     * mProjectList and allProjects refer to the same list the constructor receives and passes to
     * the superclass.
     */
    List<Project> mProjectList;

    boolean editing;
    /**
     * Matched with Project.equals through contains and remove; adding a project twice keeps both
     * copies.
     */
    ArrayList<Project> selected = new ArrayList<>();

    LayoutInflater mLayoutInflater;

    ArrayList<Project> allProjects;

    public ArchiveListAdapter(Context context, int resource, ArrayList<Project> projects) {
        super(context, resource, projects);
        this.mProjectList = projects;
        this.allProjects = projects;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return mProjectList.size();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fontawesome-webfont.ttf");

        if (v == null) {
            v = mLayoutInflater.inflate(R.layout.list_row_projects, null);
        }

        // The row background alternates: even positions are blue and odd ones light blue.
        if (position % 2 == 0) {
            v.setBackground(getContext().getResources().getDrawable(R.drawable.project_recycler_blue_bg));
        } else {
            v.setBackground(getContext().getResources().getDrawable(R.drawable.project_recycler_light_blue_bg));
        }

        Project project = mProjectList.get(position);

        TextView projectName = v.findViewById(R.id.projectNameText);
        TextView createdOnDate = v.findViewById(R.id.createdOnText);

        ImageView rightArrow = v.findViewById(R.id.rightArrowText_p);
        ImageView imgProject = v.findViewById(R.id.imgUser);
        CheckBox selectedBox = v.findViewById(R.id.checkBoxSelected);

        // Reads and parses the project's trial file on every row bind, on the calling thread. The
        // first trial's thumbnail is used, and the image is cleared when there are no trials.
        ArrayList<IndividualProjectDetail> trialArray = TrialJSON.getTrialArray(new File(project.getTrialFilePath()));
        if (trialArray.size() >= 1){
            Bitmap thumbnail = BitmapFactory.decodeFile(trialArray.get(0).getmImageThumbnail());
            imgProject.setImageBitmap(thumbnail);
        } else {
            imgProject.setImageBitmap(null);
        }

        // The thumbnail background alternates separately from the row colour, orange on even
        // positions.
        if (position % 2 == 0) {
            imgProject.setBackground(getContext().getResources().getDrawable(R.drawable.recycler_orange_bg));
        } else {
            imgProject.setBackground(getContext().getResources().getDrawable(R.drawable.project_list_img_bg));
        }

        // The checkbox cannot take focus or clicks, so taps on the row reach the list's item click
        // handling rather than the box.
        selectedBox.setFocusable(false);
        selectedBox.setClickable(false);

        if (editing) {
            rightArrow.setVisibility(View.GONE);
            selectedBox.setVisibility(View.VISIBLE);
            if (selected.contains(project)) {
                selectedBox.setChecked(true);
            } else {
                selectedBox.setChecked(false);
            }
        } else {
            rightArrow.setVisibility(View.VISIBLE);
            selectedBox.setVisibility(View.GONE);
            // Unchecked outside edit mode so a recycled view shows no stale tick.
            selectedBox.setChecked(false);
        }

        projectName.setText(project.getProjectName());
        createdOnDate.setText(project.getCreatedDate());
        return v;
    }

    public void addSelected(Project p) {
        selected.add(p);
    }

    public void removeSelected(Project p) {
        selected.remove(p);
    }

    public void clearSelected() {
        selected.clear();
    }

    public void setEditing(boolean b) {
        editing = b;
    }
}
