/*
 * Fills rows from a list of user models and shows the real or a hidden version of each user,
 * depending on the subscription flag stored in Shareds. With the flag set, a row shows the names
 * and profile photo, and a tap opens that user's profile. Without it, the names are masked, the
 * photo is blurred, and a tap switches the home activity to the subscription fragment. Row views
 * are reused through a cached holder.
 */
package com.teltalin.forandroid.adaps;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.teltalin.forandroid.ActivityHome;
import com.teltalin.forandroid.R;
import com.teltalin.forandroid.actions.Keys;
import com.teltalin.forandroid.actions.Shareds;
import com.teltalin.forandroid.fragment.FragSubscription;
import com.teltalin.forandroid.listener.BlurTransforms;
import com.teltalin.forandroid.listener.CircleImageview;
import com.teltalin.forandroid.modeller.ModelUsers;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Objects;

public class AdapRSBlur extends ArrayAdapter<ModelUsers> {

    /**
     * Same list handed to the superclass, so getCount and getItem read the same data.
     */
    private final ArrayList<ModelUsers> modelUsers;
    private final Context mContext;

    public AdapRSBlur(ArrayList<ModelUsers> modList, Context con) {
        super(con, R.layout.adap_profiles, modList);
        mContext = con;
        modelUsers = modList;
    }

    @Override
    public int getCount() {
        return modelUsers.size();
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        final ModelUsers modelUser = getItem(position);
        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.adap_profiles, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (modelUser != null) {
            // This adapter offers no follow actions, so the buttons and progress bar from the
            // shared row layout are always hidden.
            holder.btnFollow.setVisibility(View.GONE);
            holder.btnUnfollow.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);

            // The flag is read on every bind, so a change in subscription shows once the rows are
            // redrawn.
            if (Shareds.getInstance(mContext).booleanCek(Keys.prefSubscription, false)) {
                holder.username.setText(modelUser.username);
                holder.fullname.setText(modelUser.fullname);

                if (modelUser.profile_pic_url != null && modelUser.profile_pic_url.startsWith("https")) {
                    // The photo stays invisible for 400 ms and is then shown by a main-looper
                    // handler, whether or not the Picasso load has finished by then.
                    holder.profilePic.setVisibility(View.INVISIBLE);
                    new Handler(Looper.getMainLooper()).postDelayed(() -> holder.profilePic.setVisibility(View.VISIBLE), 400);
                    // The callback only logs load errors; success needs no extra work.
                    Picasso.get().load(modelUser.profile_pic_url).into(holder.profilePic, new Callback() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onError(Exception e) {
                                    e.printStackTrace();
                                }
                            }
                    );
                }

                holder.layout.setOnClickListener(v -> {
                    // Opens the app-specific profile path in the named package, and falls back to
                    // the web profile URL when no such app is installed.
                    Uri uri = Uri.parse("http://instagram.com/_u/" + modelUser.username);
                    Intent appIntent = new Intent(Intent.ACTION_VIEW, uri);
                    appIntent.setPackage("com.instagram.android");

                    try {
                        mContext.startActivity(appIntent);
                    } catch (ActivityNotFoundException e) {
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/" + modelUser.username)));
                    }
                });
            } else {
                // The masked text replaces the real names so that nothing identifying is shown.
                holder.fullname.setText("********");
                holder.username.setText("@********");

                // The photo goes through BlurTransforms before display, and load errors are only
                // logged.
                Picasso.get().load(modelUser.profile_pic_url).transform(new BlurTransforms(mContext, 25, 2)).into(holder.profilePic, new Callback() {
                    @Override
                    public void onSuccess() { }

                    @Override
                    public void onError(Exception e) {
                        e.printStackTrace();
                    }
                });

                // A new fragment is made on each bind. The click casts the context to
                // ActivityHome, so the adapter must be built with that activity as its context.
                FragSubscription frgSub = new FragSubscription();
                holder.layout.setOnClickListener(v -> ((ActivityHome) Objects.requireNonNull(mContext)).getFragment(frgSub));
            }
        }

        return convertView;
    }

    /**
     * Caches the row's child views from the shared profile layout, so each is looked up only once
     * per inflated row.
     */
    private static class ViewHolder  {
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
}
