/*
 * Binds a RecyclerView list of story owners, showing each owner's profile picture in an item
 * layout that the caller chooses. A tap is checked against two flags in Shareds, in order. While
 * analyzing is set, the tap only shows a toast. With a subscription, it opens ActivityTale with
 * the owner's details and story id as extras. Otherwise it shows a purchase toast and switches the
 * home activity to the subscription fragment.
 */
package com.teltalin.forandroid.adaps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.teltalin.forandroid.ActivityHome;
import com.teltalin.forandroid.ActivityTale;
import com.teltalin.forandroid.R;
import com.teltalin.forandroid.actions.Keys;
import com.teltalin.forandroid.actions.Shareds;
import com.teltalin.forandroid.fragment.FragSubscription;
import com.teltalin.forandroid.modeller.ModelTales;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Objects;

public class AdapTales extends RecyclerView.Adapter<AdapTales.StoriesHolder> {

    private final Context mContext;
    private final ArrayList<ModelTales> users;
    /**
     * Item layout chosen by the caller, which must contain a view with id story_image.
     */
    private final int layoutId;

    public AdapTales(Context mContext, ArrayList<ModelTales> users, int layoutId) {
        this.mContext = mContext;
        this.users = users;
        this.layoutId = layoutId;
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(@NonNull StoriesHolder holder, int position) {
        // Only http or https URLs are loaded; other rows are cleared of an earlier picture.
        if (users.get(position).getProfile_pic().startsWith("http://") || users.get(position).getProfile_pic().startsWith("https://")) {
            Picasso.get().load(users.get(position).getProfile_pic()).into(holder.storyImage);
        } else {
            Picasso.get().cancelRequest(holder.storyImage);
            holder.storyImage.setImageDrawable(null);
        }

        // The listener reads users at the position captured at bind time, so the adapter must be
        // notified after the list changes or a tap may act on the wrong entry.
        holder.storyImage.setOnClickListener(v -> {
            // The analyzing check comes first, so it blocks opening a story even for subscribed
            // users.
            if (Shareds.getInstance(mContext).booleanCek(Keys.prefAnalyzing, false)) { Toast.makeText(mContext, mContext.getString(R.string.its_updating), Toast.LENGTH_LONG).show(); }
            else if (Shareds.getInstance(mContext).booleanCek(Keys.prefSubscription, false)) {
                Intent intent = new Intent(mContext, ActivityTale.class);
                intent.putExtra("contentUserId", users.get(position).getUserid());
                intent.putExtra("contentUsername", users.get(position).getUsername());
                intent.putExtra("contentFullname", users.get(position).getFullname());
                intent.putExtra("contentProfile", users.get(position).getProfile_pic());
                intent.putExtra("contentId", users.get(position).getStorie_pk());
                // NEW_TASK lets startActivity succeed even when mContext is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            } else {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.purchase_for_secret_storie), Toast.LENGTH_LONG).show();
                // The cast below requires mContext to be ActivityHome, the activity that hosts the
                // subscription fragment.
                FragSubscription frgSub = new FragSubscription();
                ((ActivityHome) Objects.requireNonNull(mContext)).getFragment(frgSub);
            }
        });
    }

    @NonNull
    @Override
    public StoriesHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with the parent for layout params but not attached, since RecyclerView attaches
        // item views itself.
        View view = LayoutInflater.from(mContext).inflate(layoutId, parent, false);
        return new StoriesHolder(view);
    }

    static class StoriesHolder extends RecyclerView.ViewHolder {
        ImageView storyImage;
        LinearLayout linearLayout;

        StoriesHolder(View v) {
            super(v);
            linearLayout = v.findViewById(R.id.linearLayout);
            storyImage = v.findViewById(R.id.story_image);
        }
    }
}
