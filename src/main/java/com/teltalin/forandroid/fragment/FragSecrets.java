/*
 * Builds a list from two local SQLite queries for the signed-in account and shows it through an
 * AdapRSBlur adapter. onCreateView clears the list, attaches the adapter and calls
 * addFromFollowings. That method shows the progress bar, adds up to ten followings rows and then
 * calls addFromMutuals. addFromMutuals adds up to two users found in both followings and followers
 * and ends in sayiKontrol, which hides the progress bar and shows a count or an empty-state
 * message. The chain is synchronous, so these steps run in this fixed order before the view is
 * returned.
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

public class FragSecrets extends Fragment {
    private AdapRSBlur adapRSBlur;
    private final ArrayList<ModelUsers> modelUsersArrayList=new ArrayList<>();
    private ContentLoadingProgressBar contentLoadingProgressBar;


    /**
     * Followings rows get username copied into fullname, and the row's id column is stored as
     * userid.
     */
    @SuppressLint("Range")
    private void addFromFollowings(View view, Context context){

        contentLoadingProgressBar.setVisibility(View.VISIBLE);
        Cursor cFollowings=teltaLinApp.liteDatabase.rawQuery("SELECT * FROM followings WHERE owner_id=? LIMIT 10",new String[]{Shareds.getInstance(context).stringCek(Keys.prefUserId)});

        if (cFollowings.getCount() != 0){
            while (cFollowings.moveToNext()){
                String  pk=cFollowings.getString(cFollowings.getColumnIndex("id"));
                String  username=cFollowings.getString(cFollowings.getColumnIndex("username"));
                String  url=cFollowings.getString(cFollowings.getColumnIndex("profile_pic_url"));

                ModelUsers modelUsers=new ModelUsers();
                modelUsers.userid=pk;
                modelUsers.username=username;
                modelUsers.profile_pic_url=url;
                modelUsers.fullname =username;
                modelUsersArrayList.add(modelUsers);
            }
        }
        cFollowings.close();

        addFromMutuals(view,context);
    }


    @SuppressLint("Range")
    private void addFromMutuals(View view, Context context){

        // Mutuals are users whose username appears in both followings and followers, with both
        // sides limited to the current owner id and capped at two rows. Nothing removes users
        // already added from followings, so one user can be listed twice. At most twelve entries
        // result; for example, 10 + 2 gives "12" in frgmntCount.
        Cursor cMutuals=teltaLinApp.liteDatabase.rawQuery("SELECT * FROM followings INNER JOIN followers ON followings.username = followers.username " +
                "WHERE followings.owner_id="+Shareds.getInstance(context).stringCek(Keys.prefUserId)+" " +
                "AND followers.owner_id="+Shareds.getInstance(context).stringCek(Keys.prefUserId)+" LIMIT 2",null);
        if (cMutuals.getCount() != 0){

            while (cMutuals.moveToNext()){
                String  pk=cMutuals.getString(cMutuals.getColumnIndex("userid"));
                String  username=cMutuals.getString(cMutuals.getColumnIndex("username"));
                String  url=cMutuals.getString(cMutuals.getColumnIndex("profile_pic_url"));
                String  fullname=cMutuals.getString(cMutuals.getColumnIndex("fullname"));



                ModelUsers modelUsers=new ModelUsers();
                modelUsers.userid=pk;
                modelUsers.username=username;
                modelUsers.profile_pic_url=url;
                modelUsers.fullname =fullname;
                modelUsersArrayList.add(modelUsers);
                // The followings rows were added without a refresh. Since all of this runs before
                // the view is attached, the ListView picks up the full list when it is first laid
                // out.
                adapRSBlur.notifyDataSetChanged();
            }
        }
        cMutuals.close();
        sayiKontrol(view,context);
    }

    /**
     * Hides the progress bar first. With an empty list it then shows no_data_default and a goback
     * button that closes the fragment through the host ActivityHome; otherwise the list size goes
     * to frgmntCount.
     */
    private void sayiKontrol(View view, Context context) {
        contentLoadingProgressBar.setVisibility(View.GONE);
        if (modelUsersArrayList.size() == 0) {
            TextView noData = view.findViewById(R.id.nodata);
            Button goBack= view.findViewById(R.id.goback);
            noData.setText(context.getString(R.string.no_data_default));
            noData.setVisibility(View.VISIBLE);
            goBack.setVisibility(View.VISIBLE);
            goBack.setOnClickListener(v -> ((ActivityHome)context).offFragmentLittle());
        } else {
            view.<TextView>findViewById(R.id.frgmntCount).setText(String.valueOf(modelUsersArrayList.size()));
        }
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.frag_main,container,false);
        contentLoadingProgressBar=v.findViewById(R.id.contentLoadingProgressBar);
        ListView listView=v.findViewById(R.id.listview);
        // The list is a field and can outlive the view, so it is emptied before reloading.
        modelUsersArrayList.clear();
        adapRSBlur=new AdapRSBlur(modelUsersArrayList,requireContext());
        listView.setAdapter(adapRSBlur);
        ((TextView)v.findViewById(R.id.frgmntTitle)).setText(requireContext().getString(R.string.menu_secret_list));
        // Must follow the adapter and progress bar setup, since the chain uses both.
        addFromFollowings(v,requireContext());
        v.<ImageView>findViewById(R.id.frgmntBack).setOnClickListener(v1 -> ((ActivityHome)requireContext()).offFragmentLittle());
        return v;
    }
}
