/*
 * Lists users the owner both follows and is followed by, matched by username in the local
 * followings and followers tables, with a count or an empty message. onCreateView links
 * AdapProfile to modelUsersArrayList. getMutualsFromDB fills it, and sayiKontrol shows the count
 * or the message with a back button.
 */
package com.teltalin.forandroid.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.teltalin.forandroid.ActivityHome;
import com.teltalin.forandroid.R;
import com.teltalin.forandroid.actions.Keys;
import com.teltalin.forandroid.actions.Shareds;
import com.teltalin.forandroid.actions.teltaLinApp;
import com.teltalin.forandroid.adaps.AdapProfile;
import com.teltalin.forandroid.modeller.ModelUsers;

import java.util.ArrayList;

public class FragMutuals extends Fragment {

    /**
     * Shared with the adapter and only appended to by getMutualsFromDB.
     */
    private final ArrayList<ModelUsers> modelUsersArrayList = new ArrayList<>();
    private AdapProfile adapter;

    @SuppressLint("Range")
    private void getMutualsFromDB(final View view, Context context) {

        try {

            String ownerId = Shareds.getInstance(context).stringCek(Keys.prefUserId);
            // The inner join keeps usernames present in both tables for this owner. A username
            // stored twice in either table yields one row per matching pair, so it can be listed
            // more than once.
            Cursor c = teltaLinApp.liteDatabase.rawQuery("SELECT * FROM followings INNER JOIN followers ON followings.username = followers.username WHERE followings.owner_id=? AND followers.owner_id=? ", new String[]{ownerId, ownerId});
            while (c.moveToNext()) {

                ModelUsers modelUsers = new ModelUsers();
                modelUsers.id = c.getInt(c.getColumnIndex("id"));
                modelUsers.userid = c.getString(c.getColumnIndex("userid"));
                modelUsers.username = c.getString(c.getColumnIndex("username"));
                modelUsers.fullname = c.getString(c.getColumnIndex("fullname"));
                modelUsers.profile_pic_url = c.getString(c.getColumnIndex("profile_pic_url"));

                modelUsersArrayList.add(modelUsers);

            }

            // The adapter is notified once, after the whole result is in the list.
            c.close();
            adapter.notifyDataSetChanged();
            sayiKontrol(view, context);

        } catch (SQLiteException e) {
            // A query error only logs the trace; sayiKontrol is not reached, so neither the count
            // nor the empty message is set.
            e.printStackTrace();
        }
    }

    /**
     * The back-button cast needs the host context to be ActivityHome.
     */
    private void sayiKontrol(final View view, final Context context) {

        if (modelUsersArrayList.size() == 0) {

            TextView noData = view.findViewById(R.id.nodata);
            Button goBack = view.findViewById(R.id.goback);
            noData.setText(context.getString(R.string.mutuals_nodata));
            noData.setVisibility(View.VISIBLE);
            goBack.setVisibility(View.VISIBLE);

            goBack.setOnClickListener(v -> {
                ActivityHome activity = (ActivityHome) context;
                activity.offFragmentLittle();
            });

        } else {
            TextView counter = view.findViewById(R.id.frgmntCount);
            counter.setText(String.valueOf(modelUsersArrayList.size()));
        }

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frag_main, container, false);

        ListView listView = view.findViewById(R.id.listview);

        adapter = new AdapProfile(modelUsersArrayList, requireContext(), false);
        listView.setAdapter(adapter);

        // The list field outlives a recreated view, so earlier entries are removed before
        // getMutualsFromDB appends again.
        if (modelUsersArrayList.size() != 0) {
            modelUsersArrayList.clear();
            adapter.clear();
        }

        TextView title = view.findViewById(R.id.frgmntTitle);
        title.setText(requireContext().getString(R.string.menu_mutual));

        getMutualsFromDB(view, requireContext());

        ImageView backButton = view.findViewById(R.id.frgmntBack);
        // requireContext is cast here, so the fragment must be attached to ActivityHome when the
        // button is tapped.
        backButton.setOnClickListener(v -> {
            ActivityHome activity = (ActivityHome) requireContext();
            activity.offFragmentLittle();
        });

        return view;

    }

}
