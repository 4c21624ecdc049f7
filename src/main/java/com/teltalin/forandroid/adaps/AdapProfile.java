/*
 * Fills list rows from a list of user models, reusing row views through a cached holder. In viewer
 * mode a row shows the username and, when a count is present, a view-count badge. Otherwise it
 * shows either a follow or an unfollow button, chosen by checking the local SQLite followings
 * table for the signed-in owner id. Tapping a button sends a POST through the shared
 * GetDataRequest, and the result is posted to the main-side handler. That handler then updates the
 * followings table and the row, and a successful unfollow also drops the user from the list. Each
 * row loads its profile photo with Picasso, and tapping the photo opens that user's profile.
 */
package com.teltalin.forandroid.adaps;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.teltalin.forandroid.R;
import com.teltalin.forandroid.actions.Keys;
import com.teltalin.forandroid.actions.Shareds;
import com.teltalin.forandroid.actions.teltaLinApp;
import com.teltalin.forandroid.listener.CircleImageview;
import com.teltalin.forandroid.modeller.ModelUsers;
import com.teltalin.forandroid.request.GetDataRequest;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONObject;

public class AdapProfile extends ArrayAdapter<ModelUsers> {

    /**
     * Same list object handed to the superclass, so removeItem changes what getItem and getCount
     * see.
     */
    private final ArrayList<ModelUsers> modelUsers;
    private final Context mContext;
    /**
     * Created without a looper argument, so it posts to the thread that built the adapter; all
     * request results go through it before touching the database or views.
     */
    private final Handler handler = new Handler();
    private final boolean isViewer;
    private final GetDataRequest instance;

    public AdapProfile(ArrayList<ModelUsers> modList, Context con, boolean isViewer) {
        super(con, R.layout.adap_profiles, modList);
        modelUsers = modList;
        mContext = con;
        this.isViewer = isViewer;
        this.instance = GetDataRequest.getInstance(con);
    }

    @Override public int getCount() {
        return modelUsers.size();
    }

    @NonNull @Override public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        // Reads from the same list as modelUsers, so it reflects any removal made by removeItem.
        final ModelUsers modelUser = getItem(position);
        ViewHolder holder;

        // A recycled row already carries its holder as a tag, so findViewById runs only once per
        // inflated row.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.adap_profiles, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (modelUser != null) {
            if (this.isViewer) {
                holder.username.setText(modelUser.username);
                // Both text fields show the username in this mode; the full name is not used.
                holder.fullname.setText(modelUser.username);
                holder.btnUnfollow.setVisibility(View.GONE);
                // The string "NaN" marks a missing count and hides the badge; for viewercount "12"
                // the badge reads the viewed string with 12 in its format slot.
                if (modelUser.viewercount.equals("NaN")) holder.btnFollow.setVisibility(View.GONE);
                else {
                    holder.btnFollow.setVisibility(View.VISIBLE);
                    holder.btnFollow.setText(String.format(mContext.getString(R.string.viewed), modelUser.viewercount));
                }
            } else {
                // Both buttons are hidden first because a recycled row may still show the previous
                // user's state; the cursor check below then reveals exactly one.
                holder.btnFollow.setVisibility(View.GONE);
                holder.btnUnfollow.setVisibility(View.GONE);
                holder.username.setText(modelUser.username);
                holder.fullname.setText(modelUser.fullname);

                // The lookup matches on owner id and username, so the same user followed under a
                // different signed-in account does not count.
                Cursor c = teltaLinApp.liteDatabase.rawQuery("SELECT * FROM followings WHERE owner_id=? AND username = ?", new String[]{Shareds.getInstance(mContext).stringCek(Keys.prefUserId), String.valueOf(modelUser.username)});
                if (c.getCount() == 0) { holder.btnFollow.setVisibility(View.VISIBLE); } else { holder.btnUnfollow.setVisibility(View.VISIBLE); }
                c.close();

                // Old listeners are cleared because a recycled row would otherwise keep a previous
                // user's handlers when type is non-empty and no new listener is set.
                holder.btnFollow.setOnClickListener(null);
                holder.btnUnfollow.setOnClickListener(null);
                // Only users with a null or empty type get a working follow action.
                if (modelUser.type == null || modelUser.type.isEmpty()) {
                    holder.btnFollow.setOnClickListener(v -> {
                        // Hiding both buttons while the progress bar shows stops a second tap from
                        // sending a duplicate request.
                        holder.btnFollow.setVisibility(View.GONE);
                        holder.btnUnfollow.setVisibility(View.GONE);
                        holder.progressBar.setVisibility(View.VISIBLE);

                        instance.doAPost("follow", modelUser.userid, new GetDataRequest.ResponseHandler() {
                            @Override
                            public void OnSuccess(JSONObject object) {
                                handler.post(() -> {
                                    // Storing the user locally makes later binds of this row show
                                    // the unfollow button without asking the server.
                                    teltaLinApp.liteDatabase.execSQL("INSERT INTO followings (userid, username, profile_pic_url, fullname, owner_id) VALUES (?, ?, ?, ?, ?)", new Object[]{String.valueOf(modelUser.userid), String.valueOf(modelUser.username), String.valueOf(modelUser.profile_pic_url), String.valueOf(modelUser.fullname), Shareds.getInstance(mContext).stringCek(Keys.prefUserId)});
                                    holder.btnUnfollow.setVisibility(View.VISIBLE);
                                    holder.progressBar.setVisibility(View.GONE);
                                });
                            }

                            @Override
                            public void OnFailure(int statusCode, Throwable error, JSONObject object) {
                                handler.post(() -> {
                                    // On failure the row returns to its pre-tap state with the
                                    // follow button showing.
                                    holder.btnFollow.setVisibility(View.VISIBLE);
                                    holder.progressBar.setVisibility(View.GONE);
                                });
                            }
                        });
                    });
                }

                if (modelUser.type == null || modelUser.type.isEmpty()) {
                    holder.btnUnfollow.setOnClickListener(v -> {
                        holder.btnFollow.setVisibility(View.GONE);
                        holder.btnUnfollow.setVisibility(View.GONE);
                        holder.progressBar.setVisibility(View.VISIBLE);

                        instance.doAPost("unfollow", modelUser.userid, new GetDataRequest.ResponseHandler() {
                            @Override
                            public void OnSuccess(JSONObject object) {
                                handler.post(() -> {
                                    // Removes this row's user from the list wherever it stands now,
                                    // then deletes the local row by userid.
                                    removeItem(modelUsers.indexOf(modelUser));
                                    // The delete matches on userid, unlike the lookup above, which
                                    // matches on username.
                                    teltaLinApp.liteDatabase.execSQL("DELETE FROM followings WHERE owner_id=? AND userid =?", new Object[]{Shareds.getInstance(mContext).stringCek(Keys.prefUserId), String.valueOf(modelUser.userid)});

                                    holder.btnFollow.setVisibility(View.VISIBLE);
                                    holder.progressBar.setVisibility(View.GONE);
                                });
                            }

                            @Override
                            public void OnFailure(int statusCode, Throwable error, JSONObject object) {
                                handler.post(() -> {
                                    // On failure the unfollow button comes back and no local row
                                    // is touched.
                                    holder.btnUnfollow.setVisibility(View.VISIBLE);
                                    holder.progressBar.setVisibility(View.GONE);
                                });
                            }
                        });
                    });
                }
            }

            // Only URLs starting with "https" are loaded; other rows are cleared of an earlier photo.
            if(modelUser.profile_pic_url != null && modelUser.profile_pic_url.startsWith("https")) {
                Picasso.get().load(modelUser.profile_pic_url).into(holder.profilePic);
            } else {
                // Cancelling stops an earlier pending load from landing in this recycled view
                // after it has been cleared.
                Picasso.get().cancelRequest(holder.profilePic);
                holder.profilePic.setImageDrawable(null);
            }

            holder.profilePic.setOnClickListener(v -> {
                // The app-specific path is tried first with the intent limited to that package; if
                // no such app is installed, the catch opens the plain web profile URL.
                Uri uri = Uri.parse("http://instagram.com/_u/" + modelUser.username);
                Intent appIntent = new Intent(Intent.ACTION_VIEW, uri);
                appIntent.setPackage("com.instagram.android");

                try { mContext.startActivity(appIntent); }
                catch (ActivityNotFoundException e) { mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/" + modelUser.username))); }
            });
        }

        return convertView;
    }

    /**
     * Holds the row's child views, looked up once when the row is inflated and reused on every
     * later bind.
     */
    private static class ViewHolder {
        CircleImageview profilePic;
        TextView username, fullname, btnFollow, btnUnfollow;
        ProgressBar progressBar;
        ViewGroup layout;

        ViewHolder(View v) {
            profilePic = v.findViewById(R.id.itemProfilePic);
            username = v.findViewById(R.id.itemUsername);
            fullname = v.findViewById(R.id.itemFullname);
            btnFollow = v.findViewById(R.id.itemBtnFlw);
            btnUnfollow = v.findViewById(R.id.itemBtnUnf);
            progressBar = v.findViewById(R.id.itemProgressBar);
            layout = v.findViewById(R.id.itemLayout);
        }
    }

    /**
     * pos must be a valid index into modelUsers; remove shifts every later item down by one, and
     * notifyDataSetChanged makes the list rebind its rows.
     */
    public void removeItem(int pos) {
        modelUsers.remove(pos);
        notifyDataSetChanged();
    }
}
