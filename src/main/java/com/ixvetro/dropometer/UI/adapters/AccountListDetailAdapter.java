/*
 * Shows accounts in a RecyclerView with the same list_row_account layout as the list adapter, but
 * without an edit mode. onCreateViewHolder inflates a row and caches its four views in a
 * ViewHolder, and onBindViewHolder hands the account at each position to setData, which fills
 * them. The list is stored by reference, so changes to it appear once the caller notifies the
 * adapter.
 */
package com.ixvetro.dropometer.UI.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvetro.dropometer.model.Account;
import com.ixvetro.dropometer.pendant.R;

import java.util.List;

public class AccountListDetailAdapter extends RecyclerView.Adapter<AccountListDetailAdapter.ViewHolder> {

    private List<Account> accountList;
    private Context context;

    public AccountListDetailAdapter(Context ctx, List<Account> accountList) {
        this.context = ctx;
        this.accountList = accountList;
    }

    @NonNull
    @Override
    public AccountListDetailAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with the parent for layout parameters but not attached, because RecyclerView
        // attaches rows itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_account, parent, false);
        return new AccountListDetailAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(AccountListDetailAdapter.ViewHolder holder, int position) {
        holder.setData(accountList.get(position), position);
    }

    @Override
    public int getItemCount() {
        return accountList.size();
    }

    /**
     * Non-static so setData can read the outer adapter's context for drawables.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView userName;
        public TextView date;
        public ImageView userProfileImage;
        public ImageView arrow;

        public ViewHolder(View v) {
            super(v);
            userName = v.findViewById(R.id.text_view_account_name);
            date = v.findViewById(R.id.text_view_date);
            userProfileImage = v.findViewById(R.id.imgUser);
            arrow = v.findViewById(R.id.image_view_angle);

        }

        /**
         * position is the bind position and only picks the background: even is orange, odd is
         * blue.
         */
        public void setData(Account account, int position) {
            userName.setText(account.getUsername());
            date.setText(account.getCreatedDate());

            // An empty string clears the image, which also resets a recycled holder; other values
            // are decoded as Base64.
            if (!account.getImageUri().equals("")) {
                byte[] imageBytes = Base64.decode(account.getImageUri(), Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                userProfileImage.setImageBitmap(bitmap);
            } else {
                userProfileImage.setImageDrawable(null);
            }
            // Always the play arrow here; the list adapter uses it only when isDetailActivity is
            // set.
            arrow.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_play_orange));

            if (position % 2 == 0) {
                userProfileImage.setBackground(context.getResources().getDrawable(R.drawable.recycler_orange_bg));
            } else {
                userProfileImage.setBackground(context.getResources().getDrawable(R.drawable.recycler_blue_bg));
            }
        }
    }
}
