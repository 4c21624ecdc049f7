/*
 * Lists users the signed-in account follows who do not follow it back, computed in SQLite from the
 * local followings and followers tables. onCreateView binds an AdapProfile to the field list,
 * empties it and calls getDataFromSqlite. That method loads the rows, refreshes the adapter and
 * then calls sonKontrol, even after a caught SQLiteException. sonKontrol shows an empty-state
 * message or a count taken from a second run of the same query.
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

public class FragUnfollowers extends Fragment {

    private AdapProfile adapter;
    private final ArrayList<ModelUsers> modelUsersArrayList=new ArrayList<>();

    @SuppressLint("Range")
    private void getDataFromSqlite(View view,Context context){
        try {
            String ownerId=Shareds.getInstance(context).stringCek(Keys.prefUserId);
            // The subquery keeps IS NOT NULL because NOT IN against a list holding a NULL gives no
            // true result for any row, which would empty the list. For example, followings a, b, c
            // and followers b leave a and c. Both ? arguments are the same owner id, so each table
            // is limited to the current account.
            Cursor cursor = teltaLinApp.liteDatabase.rawQuery("SELECT * FROM followings WHERE owner_id=? AND username NOT IN(SELECT username FROM followers WHERE owner_id=? AND username IS NOT NULL)",new String[]{ownerId,ownerId});
            while (cursor.moveToNext()){
                ModelUsers modelUsers=new ModelUsers();
                modelUsers.id =cursor.getInt(cursor.getColumnIndex("id"));
                modelUsers.userid =cursor.getString(cursor.getColumnIndex("userid"));
                modelUsers.username =cursor.getString(cursor.getColumnIndex("username"));
                modelUsers.fullname =cursor.getString(cursor.getColumnIndex("fullname"));
                modelUsers.profile_pic_url =cursor.getString(cursor.getColumnIndex("profile_pic_url"));
                modelUsersArrayList.add(modelUsers);
            }
            cursor.close();
            adapter.notifyDataSetChanged();

        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        // Outside the try, so the result view is updated even when the query failed.
        sonKontrol(view,context);
    }

    /**
     * With no rows, unfollowers_nodata and a goback button are shown. This fragment has no
     * progress bar to hide and does not set frgmntTitle.
     */
    private void sonKontrol(View view, Context context) {
        if (modelUsersArrayList.size() == 0) {
            TextView noData = view.findViewById(R.id.nodata);
            Button goBack= view.findViewById(R.id.goback);
            noData.setText(context.getString(R.string.unfollowers_nodata));
            noData.setVisibility(View.VISIBLE);
            goBack.setVisibility(View.VISIBLE);
            goBack.setOnClickListener(v -> ((ActivityHome)requireActivity()).offFragmentLittle());

        } else {
            // The count comes from its own query, kept to the current account like the list shown.
            String ownerId=Shareds.getInstance(context).stringCek(Keys.prefUserId);
            Cursor countCursor=teltaLinApp.liteDatabase.rawQuery("SELECT * FROM followings WHERE owner_id=? AND username NOT IN(SELECT username FROM followers WHERE owner_id=? AND username IS NOT NULL)",new String[]{ownerId,ownerId});
            // getCount of the repeated query matches the list size when the data has not changed
            // in between, for example 2 in the case above.
            view.<TextView>findViewById(R.id.frgmntCount).setText(String.valueOf(countCursor.getCount()));
            countCursor.close();
        }
    }



    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.frag_main,container,false);
        ListView listView=v.findViewById(R.id.listview);
        adapter=new AdapProfile(modelUsersArrayList,requireContext(),false);
        listView.setAdapter(adapter);
        // Emptied because the list field survives view recreation and would otherwise keep earlier
        // rows.
        if (modelUsersArrayList.size()!=0){
            modelUsersArrayList.clear();
            adapter.clear();
        }
        getDataFromSqlite(v,requireContext());
        v.<ImageView>findViewById(R.id.frgmntBack).setOnClickListener(v1 -> ((ActivityHome)requireActivity()).offFragmentLittle());
        return v;
    }
}
