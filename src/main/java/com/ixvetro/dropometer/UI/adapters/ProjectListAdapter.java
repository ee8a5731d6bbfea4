/*
 * Shows projects as rows with name, creation date and the first trial's thumbnail, on alternating
 * backgrounds, with a checkbox in place of the arrow while editing. CustomFilter searches
 * allProjects by name on a worker thread, and publishResults then swaps the matches in as
 * mProjectList on the UI thread. getCount, getItem and getView all read mProjectList, so after a
 * search, positions refer to the filtered rows.
 */
package com.ixvetro.dropometer.UI.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixvetro.dropometer.pendant.R;
import com.ixvetro.libdropometer.model.IndividualProjectDetail;
import com.ixvetro.libdropometer.model.Project;
import com.ixvetro.libdropometer.model.TrialJSON;
import com.ixvetro.libdropometer.service.IxvetroLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists projects with a name search. mProjectList is what is displayed, and allProjects is the full
 * list that every search runs against.
 */
public class ProjectListAdapter extends ArrayAdapter<Project> implements Filterable {
     List<Project> mProjectList;
    LayoutInflater mLayoutInflater;
    ArrayList<Project> allProjects;
    CustomFilter customFilter;
    boolean editing;
    ArrayList<Project> selected;


        public ProjectListAdapter(Context context, int resource, ArrayList<Project> projects) {
            super(context, resource, projects);
            selected = new ArrayList<>();
            mProjectList=projects;
            // Both fields start as the same list the ArrayAdapter holds. Filtering replaces only
            // mProjectList, so allProjects always keeps the full set.
            allProjects=projects;
            mLayoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Ignores the ArrayAdapter's own list, so after a search the row count is the number of
         * matches.
         */
        @Override
        public int getCount() {
            return mProjectList.size();
        }

        @Override
        public Project getItem(int position) {
            // Indexes the displayed list, as getCount and getView do.
            return mProjectList.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {



            View currentItemView = convertView;
            Typeface.createFromAsset(getContext().getAssets(), "fontawesome-webfont.ttf");

            if (currentItemView == null) {
                //first time being displayed
                currentItemView = mLayoutInflater.inflate(R.layout.list_row_projects, null);
            }
            // Set on every bind because rows are recycled: position 0 gets blue, 1 light blue, 2
            // blue again.
            if (position % 2 == 0) {
                currentItemView.setBackground(this.getContext().getResources().getDrawable(R.drawable.project_recycler_blue_bg));
            } else {
                currentItemView.setBackground(this.getContext().getResources().getDrawable(R.drawable.project_recycler_light_blue_bg));
            }

            Project project = mProjectList.get(position);
            TextView nametxt=currentItemView.findViewById(R.id.projectNameText);
            TextView dateTxt=currentItemView.findViewById(R.id.createdOnText);
            ImageView arrow=currentItemView.findViewById(R.id.rightArrowText_p);
            ImageView imgUser=currentItemView.findViewById(R.id.imgUser);
            CheckBox selectedCB= currentItemView.findViewById(R.id.checkBoxSelected);
            IxvetroLogger.writeLine("PLA", "Getting trials: " + project.getTrialFilePath());

            // Reads the project's trial file each time a row is bound and uses the first trial's
            // thumbnail as the project image, or none without trials.
            ArrayList<IndividualProjectDetail> trials =   TrialJSON.getTrialArray(new File(project.getTrialFilePath()));
            // decodeFile returns null for a thumbnail it cannot read, which leaves the image
            // empty, as with no trials.
            if(trials.size()>=1) {
                imgUser.setImageBitmap(BitmapFactory.decodeFile(trials.get(0).getmImageThumbnail()));


            } else {
                imgUser.setImageBitmap(null);
            }
            // Neither focusable nor clickable, so the box only reflects the selected list and taps
            // go to the row.
            selectedCB.setFocusable(false);
            selectedCB.setClickable(false);

            if(editing){
                    arrow.setVisibility(View.GONE);
                selectedCB.setVisibility(View.VISIBLE);
                // Uses Project equals, so the box is checked when an equal project was added
                // through addSelected.
                if(selected.contains(project)){
                    selectedCB.setChecked(true);
                }else{
                    selectedCB.setChecked(false);
                }
            }else{

                arrow.setVisibility(View.VISIBLE);
                selectedCB.setVisibility(View.GONE);
                // Unchecked too, since a recycled row may still be checked from edit mode.
                selectedCB.setChecked(false);
            }




            nametxt.setText(project.getProjectName());
            dateTxt.setText(project.getCreatedDate());



            return currentItemView;

        }

    @NonNull
    @Override
    public Filter getFilter() {
        // Created once and reused, so every search goes through the same filter instance.
        if(customFilter==null)
        {
            customFilter=new CustomFilter();
        }
        return customFilter;
    }

    public void addSelected(Project p){
        // Duplicates are allowed, and removeSelected drops one equal entry per call.
        selected.add(p);
    }

    public void removeSelected(Project p){
        selected.remove(p);
    }

    public void clearSelected(){
        selected.clear();
    }

    public void setEditing(boolean editing){
            this.editing=editing;
    }

//class for implementing search
    class CustomFilter extends Filter
    {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults=new FilterResults();

            if(constraint!=null && constraint.length()>0)
            {
                // Both sides are upper-cased in the default locale, so the match ignores case:
                // "ab" finds "Lab test" because "LAB TEST" contains "AB".
                constraint=constraint.toString().toUpperCase();
                ArrayList<Project> filters=new ArrayList<Project>();

                //get specific items
                for(int i=0;i<allProjects.size();i++)
                {
                    if(allProjects.get(i).getProjectName().toUpperCase().contains(constraint))
                    {

                        filters.add(allProjects.get(i));
                    }
                }

                filterResults.count=filters.size();
                filterResults.values=filters;
            }else
            {
                // Null or empty text returns allProjects itself, which restores the full list.
                filterResults.count=allProjects.size();
                filterResults.values=allProjects;
            }


            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // Replaces only the displayed list; allProjects and the ArrayAdapter's list are
            // unchanged, so clearing the search brings every project back.
            mProjectList=(ArrayList<Project>) results.values;
                notifyDataSetChanged();
        }
    }

}
