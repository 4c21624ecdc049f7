/*
 * Builds and shows a list of profile visitors for the signed-in owner by copying users from
 * several local SQLite tables (followers, new followers, followers not followed back, story
 * viewers, likers) into the visitors table, then reading that table back. onCreateView starts one
 * synchronous chain in which each add step ends by calling the next: followers, new followers,
 * fans, story viewers, likers, then getVisitorsFromDB, then sayiKontrol. Every step shares the
 * owner id from preferences, the row list, its adapter and the progress bar, and each insert is
 * guarded by controlVisitors so a user is stored at most once per owner.
 */
package com.teltalin.forandroid.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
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
import com.teltalin.forandroid.actions.Keys;
import com.teltalin.forandroid.actions.Shareds;
import com.teltalin.forandroid.actions.teltaLinApp;
import com.teltalin.forandroid.adaps.AdapRSBlur;
import com.teltalin.forandroid.modeller.ModelUsers;

import java.util.ArrayList;

public class FragVisiteds extends Fragment {

    /**
     * Backing list for the adapter; it is cleared in onCreateView and filled only by
     * getVisitorsFromDB.
     */
    private final ArrayList<ModelUsers> modelUsersArrayList = new ArrayList<>();
    private AdapRSBlur adapRSBlur;
    /**
     * Made visible at the start of the chain and hidden in sayiKontrol once the list is loaded.
     */
    private ContentLoadingProgressBar contentLoadingProgressBar;

    /**
     * Fourth step: copies up to 5 followers that have no username match in followings, without
     * filtering either table by owner_id, and stamps each with the current owner id before moving
     * on to story viewers.
     */
    @SuppressLint("Range")
    private void addFromFans(View view,Context context){
        // followers that the owner does not follow back
        Cursor cc = teltaLinApp.liteDatabase.rawQuery("SELECT * FROM followers WHERE username NOT IN(SELECT username FROM followings WHERE username IS NOT NULL) LIMIT 5",null);
        if (cc.getCount() != 0) {
            while (cc.moveToNext()) {
                String user_id = cc.getString(cc.getColumnIndex("userid"));
                String username = cc.getString(cc.getColumnIndex("username"));
                String profile_pic_url = cc.getString(cc.getColumnIndex("profile_pic_url"));
                String fullname = cc.getString(cc.getColumnIndex("fullname"));
                // Read again on every row, but the value is the same for the whole loop.
                String owner_id = Shareds.getInstance(context).stringCek(Keys.prefUserId);
                // Because of this check, the insert only adds rows that are not yet present, even
                // though the statement allows replacing.
                if (controlVisitors(user_id, owner_id)){
                    teltaLinApp.liteDatabase.execSQL("INSERT or replace INTO visitors (" +
                            "userid, username, profile_pic_url," +
                            " fullname, owner_id) " +
                            "VALUES(?,?,?,?,?)",
                            new Object[]{user_id,username,profile_pic_url,fullname,owner_id});
                }
            }
        }
        cc.close();
        addFromStoryViewers(view,context);
    }

    /**
     * First step: shows the progress bar and copies up to 10 of the owner's followers into
     * visitors.
     */
    @SuppressLint("Range")
    private void addFromFollowers(View view,Context context){
        contentLoadingProgressBar.setVisibility(View.VISIBLE);
        String owner_id = Shareds.getInstance(context).stringCek(Keys.prefUserId);
        Cursor cc = teltaLinApp.liteDatabase.rawQuery("SELECT * FROM followers WHERE owner_id=? LIMIT 10",
                new String[]{owner_id});
        if (cc.getCount() != 0) {
            while (cc.moveToNext()) {
                String user_id = cc.getString(cc.getColumnIndex("userid"));
                String username = cc.getString(cc.getColumnIndex("username"));
                String profile_pic_url = cc.getString(cc.getColumnIndex("profile_pic_url"));
                // Only username is read here, so it is also written into the fullname column.
                if (controlVisitors(user_id, owner_id)){
                    teltaLinApp.liteDatabase.execSQL("INSERT or replace INTO visitors (" +
                            "userid, username, profile_pic_url," +
                            " fullname, owner_id) " +
                            "VALUES(?,?,?,?,?)",
                            new Object[]{user_id,username,profile_pic_url,username,owner_id});
                }
            }
        }
        cc.close();
        addFromNewFollowers(view,context);
    }

    /**
     * Fifth and last copy step: takes the 2 likers with the highest like_count, then hands over to
     * the read-back.
     */
    @SuppressLint("Range")
    private void addFromLikers(View view,Context context){
        Cursor cc = teltaLinApp.liteDatabase.rawQuery("SELECT * FROM likers ORDER BY like_count DESC LIMIT 2",null);
        if (cc.getCount() != 0) {
            while (cc.moveToNext()) {
                String user_id = cc.getString(cc.getColumnIndex("userid"));
                String username = cc.getString(cc.getColumnIndex("username"));
                String fullname = cc.getString(cc.getColumnIndex("fullname"));
                String profile_pic = cc.getString(cc.getColumnIndex("profile_pic"));
                String owner_id = Shareds.getInstance(context).stringCek(Keys.prefUserId);
                if (controlVisitors(user_id, owner_id)){
                    teltaLinApp.liteDatabase.execSQL("INSERT or replace INTO visitors (" +
                            "userid, username, profile_pic_url," +
                            " fullname, owner_id) " +
                            "VALUES(?,?,?,?,?)",
                            new Object[]{user_id,username,profile_pic,fullname,owner_id});
                }
            }
        }
        cc.close();
        getVisitorsFromDB(view,context);
    }

    /**
     * Second step: copies every lost_earned row of type newFollowers for this owner, with no row
     * limit, using username as fullname.
     */
    @SuppressLint("Range")
    private void addFromNewFollowers(View view,Context context){
        contentLoadingProgressBar.setVisibility(View.VISIBLE);
        String owner_id = Shareds.getInstance(context).stringCek(Keys.prefUserId);
        Cursor cc = teltaLinApp.liteDatabase.rawQuery("SELECT * FROM lost_earned WHERE owner_id=? " +
                "AND type='newFollowers'",new String[]{owner_id});
        if (cc.getCount() != 0) {
            while (cc.moveToNext()) {
                String user_id = cc.getString(cc.getColumnIndex("userid"));
                String username = cc.getString(cc.getColumnIndex("username"));
                String profile_pic = cc.getString(cc.getColumnIndex("profile_pic"));
                if (controlVisitors(user_id, owner_id)){
                    teltaLinApp.liteDatabase.execSQL("INSERT or replace INTO visitors (" +
                            "userid, username, profile_pic_url," +
                            " fullname, owner_id) " +
                            "VALUES(?,?,?,?,?)",
                            new Object[]{user_id,username,profile_pic,username,owner_id});
                }
            }
        }
        cc.close();
        addFromFans(view,context);
    }

    /**
     * Sixth step: copies the single story viewer with the lowest view_count; this table names its
     * id column user_id rather than userid.
     */
    @SuppressLint("Range")
    private void addFromStoryViewers(View view,Context context){
        Cursor cc = teltaLinApp.liteDatabase.rawQuery("SELECT * FROM story_viewers ORDER BY view_count ASC LIMIT 1",null);
        if (cc.getCount() != 0) {
            while (cc.moveToNext()) {
                String user_id = cc.getString(cc.getColumnIndex("user_id"));
                String username = cc.getString(cc.getColumnIndex("username"));
                String profile_pic = cc.getString(cc.getColumnIndex("profile_pic"));
                String owner_id = Shareds.getInstance(context).stringCek(Keys.prefUserId);
                if (controlVisitors(user_id, owner_id)){
                    teltaLinApp.liteDatabase.execSQL("INSERT or replace INTO visitors (" +
                            "userid, username, profile_pic_url," +
                            " fullname, owner_id) " +
                            "VALUES(?,?,?,?,?)",
                            new Object[]{user_id,username,profile_pic,username,owner_id});
                }
            }
        }
        cc.close();
        addFromLikers(view,context);
    }

    // true when the user is not yet stored as a visitor of this owner
    @SuppressLint("Recycle")
    private boolean controlVisitors(String user_id, String owner_id){
        // String.valueOf maps a null id to the text "null", so the query still runs and looks for
        // that literal value.
        Cursor cc = teltaLinApp.liteDatabase.rawQuery("SELECT * FROM visitors WHERE userid=? AND owner_id=?",
                new String[]{String.valueOf(user_id), String.valueOf(owner_id)});
        boolean absent = cc.getCount() == 0;
        cc.close();
        return absent;
    }

    /**
     * Loads every visitor row of this owner, highest id first, so the rows inserted last appear at
     * the top.
     */
    @SuppressLint("Range")
    private void getVisitorsFromDB(View view,Context context){
        String owner_id = Shareds.getInstance(context).stringCek(Keys.prefUserId);
        Cursor cc = teltaLinApp.liteDatabase.rawQuery("SELECT * FROM visitors  WHERE owner_id=? ORDER BY id DESC",
                new String[]{owner_id});
        if (cc.getCount() != 0) {
            while (cc.moveToNext()) {
                ModelUsers modelUsers = new ModelUsers();
                modelUsers.id =cc.getInt(cc.getColumnIndex("id"));
                modelUsers.userid =cc.getString(cc.getColumnIndex("userid"));
                modelUsers.username =cc.getString(cc.getColumnIndex("username"));
                modelUsers.profile_pic_url =cc.getString(cc.getColumnIndex("profile_pic_url"));
                modelUsers.fullname =cc.getString(cc.getColumnIndex("fullname"));
                modelUsersArrayList.add(modelUsers);
                // Refreshes the adapter after each added row rather than once after the loop.
                adapRSBlur.notifyDataSetChanged();
            }
        }
        cc.close();
        sayiKontrol(view,context);
    }

    /**
     * Ends the chain: hides the progress bar, then shows either the empty-state text with a back
     * button or the number of visitors.
     */
    private void sayiKontrol(View view,Context context){
        contentLoadingProgressBar.setVisibility(View.GONE);
            if (modelUsersArrayList.size() == 0) {
                TextView textView = view.findViewById(R.id.nodata);
                Button button = view.findViewById(R.id.goback);

                textView.setText(context.getString(R.string.no_data_default));

                textView.setVisibility(View.VISIBLE);
                button.setVisibility(View.VISIBLE);
                // The cast requires the hosting context to be an ActivityHome; any other context
                // throws ClassCastException on click.
                button.setOnClickListener(v -> ((ActivityHome) context).offFragmentLittle());
            } else {
                TextView textView = view.findViewById(R.id.frgmntCount);
                // The header shows the row count as text; for example, 18 loaded visitors display
                // "18".
                textView.setText(String.valueOf(modelUsersArrayList.size()));
            }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_main, container, false);
        contentLoadingProgressBar = view.findViewById(R.id.contentLoadingProgressBar);
        ListView listView = view.findViewById(R.id.listview);
        // The list is a field and can outlive the view, so it is emptied before reloading.
        modelUsersArrayList.clear();
        // The adapter holds this same list instance, so rows added later appear after
        // notifyDataSetChanged.
        adapRSBlur = new AdapRSBlur(modelUsersArrayList,requireContext());
        listView.setAdapter(adapRSBlur);

        TextView textView = view.findViewById(R.id.frgmntTitle);
        textView.setText(requireContext().getString(R.string.menu_visitors));

        // The whole insert and load chain runs here, synchronously, before the view is returned.
        addFromFollowers(view,requireContext());

        ImageView imageView = view.findViewById(R.id.frgmntBack);
        // Same ActivityHome cast as the empty-state back button.
        imageView.setOnClickListener(view1 -> ((ActivityHome) requireContext()).offFragmentLittle());

        return view;
    }

}
