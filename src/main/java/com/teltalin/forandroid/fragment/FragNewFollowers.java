/*
 * Lists the signed-in account's 'newFollowers' rows from the local lost_earned table. onCreateView
 * inflates frag_main, binds an AdapProfile to the field list and calls getDataFromDB. That method
 * fills the list from SQLite and passes control to sayiKontrol, which shows a count or an
 * empty-state message and hides the progress bar. Everything runs synchronously before the view is
 * returned, and the back controls assume the host is an ActivityHome.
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
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;

import com.teltalin.forandroid.ActivityHome;
import com.teltalin.forandroid.R;
import com.teltalin.forandroid.actions.Keys;
import com.teltalin.forandroid.actions.Shareds;
import com.teltalin.forandroid.actions.teltaLinApp;
import com.teltalin.forandroid.adaps.AdapProfile;
import com.teltalin.forandroid.modeller.ModelUsers;

import java.util.ArrayList;

public class FragNewFollowers extends Fragment {


    private AdapProfile adapProfile;
    private final ArrayList<ModelUsers> Users=new ArrayList<>();
    private ContentLoadingProgressBar progressBar;

    /**
     * Range is suppressed because getColumnIndex returns -1 for an absent column. A
     * SQLiteException is only printed, which also skips sayiKontrol and the adapter refresh.
     */
    @SuppressLint("Range")
    private void getDataFromDB(View rootView,Context context){

        try {
            // The owner id from Shareds is bound as an argument, which keeps the list to the
            // current account.
            Cursor cursor=teltaLinApp.liteDatabase.rawQuery("SELECT * FROM lost_earned WHERE owner_id=? AND type='newFollowers'",new String[]{Shareds.getInstance(context).stringCek(Keys.prefUserId)});
            while (cursor.moveToNext()){
                ModelUsers modelUsers=new ModelUsers();
                modelUsers.id =cursor.getInt(cursor.getColumnIndex("id"));
                modelUsers.userid =cursor.getString(cursor.getColumnIndex("userid"));
                modelUsers.username =cursor.getString(cursor.getColumnIndex("username"));
                modelUsers.profile_pic_url =cursor.getString(cursor.getColumnIndex("profile_pic"));
                Users.add(modelUsers);
            }
            cursor.close();
            sayiKontrol(rootView,context);
            adapProfile.notifyDataSetChanged();

        } catch (SQLiteException e) {
            e.printStackTrace();
        }

    }

    /**
     * With 0 rows it shows the nodata text and a goback button; with 3 rows it writes "3" to
     * frgmntCount. The progress bar is hidden in both cases.
     */
    private void sayiKontrol(View view,Context context) {
        if (Users.size() == 0) {
            TextView noData = view.findViewById(R.id.nodata);
            Button goBack= view.findViewById(R.id.goback);
            noData.setText(context.getString(R.string.newfollowers_nodata));
            noData.setVisibility(View.VISIBLE);
            goBack.setVisibility(View.VISIBLE);
            goBack.setOnClickListener(v -> ((ActivityHome)context).offFragmentLittle());

        } else view.<TextView>findViewById(R.id.frgmntCount).setText(String.valueOf(Users.size()));

        progressBar.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.frag_main,container,false);
        progressBar=v.findViewById(R.id.contentLoadingProgressBar);
        ListView listView=v.findViewById(R.id.listview);
        adapProfile=new AdapProfile(Users,requireContext(),false);
        listView.setAdapter(adapProfile);
        // Users outlives the view, so it is emptied here to keep a recreated view from listing the
        // same rows twice.
        if (Users.size()!=0){
            Users.clear();
            adapProfile.clear();
        }
        ((TextView)v.findViewById(R.id.frgmntTitle)).setText(requireContext().getString(R.string.menu_new_followers));
        getDataFromDB(v,requireContext());
        v.<ImageView>findViewById(R.id.frgmntBack).setOnClickListener(v1 -> ((ActivityHome)requireContext()).offFragmentLittle());
        return v;
    }
}
