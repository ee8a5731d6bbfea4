/*
 * Binds Account objects to list_row_account rows for an ArrayAdapter-backed list, showing
 * username, creation date, an optional Base64 profile image and alternating image backgrounds. In
 * edit mode each row swaps its arrow for a checkbox whose state comes from the adapter's own
 * selection list, which callers fill through addSelected, removeSelected and clearSelected.
 * setEditing only stores the flag, so rows change the next time getView runs.
 */
package com.ixvetro.dropometer.UI.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvetro.dropometer.model.Account;
import com.ixvetro.dropometer.pendant.R;

import java.util.ArrayList;
import java.util.List;

public class AccountListAdapter extends ArrayAdapter<Account> {
    private LayoutInflater inflater;
    private List<Account> accountList;
    /**
     * Membership uses Account.equals through contains and remove; adding the same account twice
     * stores it twice, and removeSelected drops one copy.
     */
    private List<Account> selected;
    boolean editMode;
    private Context context;
    boolean isDetailActivity;

    public AccountListAdapter(Context context, int resource,
                              ArrayList<Account> accounts, boolean isDetailActivity) {
        super(context, resource, accounts);
        this.accountList = accounts;
        selected = new ArrayList<>();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        editMode = false;
        this.context = context;
        this.isDetailActivity = isDetailActivity;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // convertView is reused when given, so each property set below is set on every call to
        // overwrite values left from another row.
        if (v == null) {

            v = inflater.inflate(R.layout.list_row_account, null);
        }

        Account account = accountList.get(position);

        TextView nameView = v.findViewById(R.id.text_view_account_name);
        nameView.setText(account.getUsername());

        TextView dateView = v.findViewById(R.id.text_view_date);
        dateView.setText(account.getCreatedDate());

        ImageView arrow = v.findViewById(R.id.image_view_angle);
        CheckBox selectedBox = v.findViewById(R.id.checkbox_selected);
        ImageView imgUser = v.findViewById(R.id.imgUser);

        // An empty image string clears the picture; any other value is decoded as Base64 image
        // bytes.
        if (!account.getImageUri().equals("")) {
            byte[] imageBytes = Base64.decode(account.getImageUri(), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            imgUser.setImageBitmap(bitmap);
        } else {
            imgUser.setImageDrawable(null);
        }

        if(isDetailActivity){
            arrow.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_play_orange));
        }

        // Even positions get the orange background and odd ones the blue, so rows 0, 2 and 4 are
        // orange.
        if (position % 2 == 0) {
            imgUser.setBackground(getContext().getResources().getDrawable(R.drawable.recycler_orange_bg));
        } else {
            imgUser.setBackground(getContext().getResources().getDrawable(R.drawable.recycler_blue_bg));
        }

        if (editMode) {
            arrow.setVisibility(View.GONE);
            selectedBox.setVisibility(View.VISIBLE);
            if (selected.contains(account)) {
                selectedBox.setChecked(true);
            } else {
                selectedBox.setChecked(false);
            }
        } else {
            arrow.setVisibility(View.VISIBLE);
            selectedBox.setVisibility(View.GONE);
            // Outside edit mode the box is also unchecked, so a recycled row never shows a stale
            // tick.
            selectedBox.setChecked(false);
        }

        return v;
    }

    public void addSelected(Account account) {
        selected.add(account);
    }

    public void removeSelected(Account account) {
        selected.remove(account);
    }

    public void clearSelected() {
        selected.clear();
    }

    public void setEditing(boolean mode) {
        editMode = mode;
    }

}
