/*
 * Builds the list of users who appear to block the signed-in owner and shows it with a count or an
 * empty message. getUsers picks people stored in first_followers who are missing from followers.
 * checkFriendship asks the server for each one's friendship status and stores those reported as
 * blocking in the blockers table. Each server reply, success or failure, calls getBlockersFromDB.
 * That method rereads blockers for this owner into modelUsersArrayList, which the adapter shares,
 * then calls sayiKontrol to set the count and hide the progress bar.
 */
package com.teltalin.forandroid.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;

import com.teltalin.forandroid.ActivityHome;
import com.teltalin.forandroid.R;
import com.teltalin.forandroid.actions.DBHelper;
import com.teltalin.forandroid.actions.Keys;
import com.teltalin.forandroid.actions.Shareds;
import com.teltalin.forandroid.actions.teltaLinApp;
import com.teltalin.forandroid.adaps.AdapRSBlur;
import com.teltalin.forandroid.modeller.ModelUsers;
import com.teltalin.forandroid.request.GetDataRequest;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FragBlocks extends Fragment {

    /**
     * Backing list handed to the adapter in onCreateView; every load mutates this same instance so
     * the adapter keeps seeing it.
     */
    private final ArrayList<ModelUsers> modelUsersArrayList = new ArrayList<>();
    private AdapRSBlur adapRSBlur;
    private GetDataRequest getDataRequest;
    private ContentLoadingProgressBar loadingProgressBar;

    /**
     * The name and picture arguments are only carried through to build the stored row; the request
     * itself needs just userId. Both handlers end by reloading from the table, so with three
     * candidate users the list and count are rebuilt three times, once per reply.
     */
    private void checkFriendship(final String userId, final String username, final String fullname, final String profilePicUrl, final Context context, final View view) {

        getDataRequest.doAFriendStat(userId, new GetDataRequest.ResponseHandler() {

            @Override
            public void OnSuccess(JSONObject response) {

                try {

                    // getBoolean throws JSONException when the key is missing or not a boolean;
                    // then nothing is stored, but the reload below still runs.
                    boolean blocked = response.getBoolean("blocking");

                    if (blocked) {

                        // This is true only when this owner has no row with this user_id, so a
                        // user already stored is not inserted again.
                        String ownerId = Shareds.getInstance(context).stringCek(Keys.prefUserId);
                        if (controlBlocker(userId, ownerId)) {

                            // Writes through the static teltaLinApp.liteDatabase, not the DBHelper
                            // opened in getUsers, so this step does not depend on that helper
                            // still being open.
                            teltaLinApp.liteDatabase.execSQL("INSERT or replace INTO blockers (user_id, username, fullname, profile_pic_url, owner_id) VALUES(?,?,?,?,?)",
                                    new Object[]{userId, username, fullname, profilePicUrl, ownerId});
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                getBlockersFromDB(view, context);
            }

            @Override
            public void OnFailure(int statusCode, Throwable error, JSONObject response) {

                getBlockersFromDB(view, context);

            }
        });

    }

    /**
     * Returns true when userId has no row in blockers for ownerId, and false when one or more rows
     * exist.
     */
    @SuppressLint("Recycle")
    private boolean controlBlocker(final String userId, final String ownerId) {

        boolean ok = true;
        Cursor c = teltaLinApp.liteDatabase.rawQuery("SELECT * FROM blockers WHERE user_id=? AND owner_id=?", new String[]{userId, ownerId});
        if (c.getCount() != 0) {
            ok = false;
        }
        c.close();

        return ok;
    }

    /**
     * Fills the list with the owner's stored blockers, newest id first, then shows either the
     * count or the empty message.
     */
    @SuppressLint("Range")
    private void getBlockersFromDB(final View view, final Context context) {

        // Cleared first because this runs once per server reply; without it each reload would
        // append every stored blocker again.
        modelUsersArrayList.clear();

        Cursor m = teltaLinApp.liteDatabase.rawQuery("SELECT * FROM blockers WHERE owner_id=? ORDER BY id DESC", new String[]{Shareds.getInstance(context).stringCek(Keys.prefUserId)});

        if (m.getCount() != 0) {
            while (m.moveToNext()) {

                ModelUsers modelUsers = new ModelUsers();
                modelUsers.id = m.getInt(m.getColumnIndex("id"));
                modelUsers.userid = m.getString(m.getColumnIndex("user_id"));
                modelUsers.username = m.getString(m.getColumnIndex("username"));
                modelUsers.fullname = m.getString(m.getColumnIndex("fullname"));
                modelUsers.profile_pic_url = m.getString(m.getColumnIndex("profile_pic_url"));

                modelUsersArrayList.add(modelUsers);
                adapRSBlur.notifyDataSetChanged();
            }
        }
        m.close();

        // Reached even when no rows were found, so the empty message and the hiding of the
        // progress bar follow every load.
        sayiKontrol(view, context);

    }

    @SuppressLint("Range")
    private void getUsers(final View view, final Context context) {

        // Hidden again only in sayiKontrol, which each path below reaches through
        // getBlockersFromDB, provided the request calls one of its handlers.
        loadingProgressBar.setVisibility(View.VISIBLE);
        DBHelper dbHelper = new DBHelper(context);
        // createDatabase and openDatabase run before getWritableDatabase; first_followers and
        // followers are read from this helper's database rather than from
        // teltaLinApp.liteDatabase.
        dbHelper.createDatabase();

        dbHelper.openDatabase();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        try {

            String ownerId = Shareds.getInstance(context).stringCek(Keys.prefUserId);
            // Picks people recorded as early followers who no longer appear among current
            // followers. The IS NOT NULL filter matters: NOT IN against a list holding a NULL is
            // never true, so one null username in followers would empty the result.
            Cursor c = db.rawQuery("SELECT * FROM first_followers WHERE owner_id=? AND username NOT IN(SELECT username FROM followers WHERE owner_id=? AND username IS NOT NULL)", new String[]{ownerId, ownerId});
            if (c.getCount() != 0) {
                while (c.moveToNext()) {

                    // This table names the id column userid, while blockers uses user_id.
                    String userId = c.getString(c.getColumnIndex("userid"));
                    String username = c.getString(c.getColumnIndex("username"));
                    String fullname = c.getString(c.getColumnIndex("fullname"));
                    String profilePicUrl = c.getString(c.getColumnIndex("profile_pic_url"));

                    // One request per candidate; when candidates exist, the list is loaded only
                    // from the reply handlers, not here.
                    checkFriendship(userId, username, fullname, profilePicUrl, context, view);
                }
            } else {
                // No candidates means no requests, so the stored blockers are shown directly.
                getBlockersFromDB(view, context);
            }

            c.close();

        } catch (SQLiteException ignored) {
            // A missing table or bad query still falls back to showing what blockers already
            // holds.
            getBlockersFromDB(view, context);
        }
        dbHelper.close();
    }

    /**
     * The back-button cast needs the host context to be ActivityHome. The empty branch leaves the
     * count text untouched.
     */
    private void sayiKontrol(final View view, final Context context) {

        if (modelUsersArrayList.size() == 0) {

            TextView noData = view.findViewById(R.id.nodata);
            Button goBack = view.findViewById(R.id.goback);
            noData.setText(context.getString(R.string.blockers_nodata));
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

        loadingProgressBar.setVisibility(View.GONE);

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frag_main, container, false);

        // Must be set before getUsers runs, since checkFriendship uses it.
        getDataRequest = GetDataRequest.getInstance(requireContext());
        ListView listView = view.findViewById(R.id.listview);
        loadingProgressBar = view.findViewById(R.id.contentLoadingProgressBar);

        adapRSBlur = new AdapRSBlur(modelUsersArrayList, requireContext());
        listView.setAdapter(adapRSBlur);

        // The list field survives a recreated view, so entries from an earlier view are dropped
        // before loading.
        if (modelUsersArrayList.size() != 0) {
            modelUsersArrayList.clear();
            adapRSBlur.clear();
        }

        TextView title = view.findViewById(R.id.frgmntTitle);
        title.setText(requireContext().getString(R.string.menu_blockedby));

        getUsers(view, requireContext());

        ImageView backButton = view.findViewById(R.id.frgmntBack);
        backButton.setOnClickListener(v -> {
            ActivityHome activity = (ActivityHome) requireActivity();
            activity.offFragmentLittle();
        });

        return view;
    }

}
