/*
 * Lists the signed-in account's 'lostFollower' rows from the local lost_earned table. onCreateView
 * inflates frag_main, attaches an AdapProfile over the field list and calls getDataFromDB, which
 * reads the rows. sayiKontrol then shows either the count or an empty-state message and hides the
 * progress bar, and only after that is the adapter refreshed. The whole load is synchronous inside
 * onCreateView.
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

public class FragNewUnfollowers extends Fragment {


    /**
     * Must be assigned before getDataFromDB runs, because that method calls notifyDataSetChanged
     * on it.
     */
    private  AdapProfile adapProfile;
    private final ArrayList<ModelUsers> modelUsersArrayList=new ArrayList<>();
    private ContentLoadingProgressBar progressBar;

    /**
     * The type filter is the only difference from the new-followers query. On SQLiteException the
     * stack trace is printed, and neither sayiKontrol nor the refresh runs.
     */
    @SuppressLint("Range")
    private void getDataFromDB(View view,Context context){

        try {
            Cursor cursorLostEarned = teltaLinApp.liteDatabase.rawQuery("SELECT * FROM lost_earned WHERE owner_id=? AND type='lostFollower'",new String[]{Shareds.getInstance(context).stringCek(Keys.prefUserId)});
            while (cursorLostEarned.moveToNext()){
                ModelUsers modelUsers=new ModelUsers();
                modelUsers.id =cursorLostEarned.getInt(cursorLostEarned.getColumnIndex("id"));
                modelUsers.userid =cursorLostEarned.getString(cursorLostEarned.getColumnIndex("userid"));
                modelUsers.username =cursorLostEarned.getString(cursorLostEarned.getColumnIndex("username"));
                modelUsers.profile_pic_url =cursorLostEarned.getString(cursorLostEarned.getColumnIndex("profile_pic"));
                modelUsersArrayList.add(modelUsers);
            }
            cursorLostEarned.close();
            sayiKontrol(view,context);
            adapProfile.notifyDataSetChanged();

        } catch (SQLiteException e) {
            e.printStackTrace();
        }

    }

    /**
     * An empty list shows the newunfollowers_nodata text and a goback button whose click asks the
     * host activity to close this fragment through offFragmentLittle. Otherwise, with 5 rows for
     * example, frgmntCount reads "5".
     */
    private void sayiKontrol(View view, Context context) {
        if (modelUsersArrayList.size() == 0) {
            TextView noData = view.findViewById(R.id.nodata);
            Button goBack= view.findViewById(R.id.goback);
            noData.setText(context.getString(R.string.newunfollowers_nodata));
            noData.setVisibility(View.VISIBLE);
            goBack.setVisibility(View.VISIBLE);
            goBack.setOnClickListener(v -> ((ActivityHome)requireActivity()).offFragmentLittle());

        } else view.<TextView>findViewById(R.id.frgmntCount).setText(String.valueOf(modelUsersArrayList.size()));


        // Hidden on both branches, so the spinner stops once counting is done.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.frag_main,container,false);
        progressBar=v.findViewById(R.id.contentLoadingProgressBar);
        ListView listView=v.findViewById(R.id.listview);
        adapProfile=new AdapProfile(modelUsersArrayList,requireContext(),false);
        listView.setAdapter(adapProfile);
        // The list is a field kept across view recreation; clearing it prevents rows from a
        // previous load from being shown twice.
        if (modelUsersArrayList.size()!=0){
            modelUsersArrayList.clear();
            adapProfile.clear();
        }
        ((TextView)v.findViewById(R.id.frgmntTitle)).setText(requireContext().getString(R.string.menu_new_unfollowers));
        getDataFromDB(v,requireContext());
        v.<ImageView>findViewById(R.id.frgmntBack).setOnClickListener(v1 -> ((ActivityHome)requireContext()).offFragmentLittle());
        return v;
    }
}
