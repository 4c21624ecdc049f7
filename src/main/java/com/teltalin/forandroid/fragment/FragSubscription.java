/*
 * Shows the subscription plans with prices read from Shareds, lets the user pick one of three
 * plans and hands the choice to ActivityHome.satisBaslat when the purchase button is tapped.
 * onCreateView checks that an account exists and wires three plan layouts, each of which sets
 * secilenPlan and swaps backgrounds so one plan is highlighted. It also schedules a scroll to the
 * bottom of the page. The selected plan is the only state shared between these click handlers.
 */
package com.teltalin.forandroid.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.teltalin.forandroid.ActivityHome;
import com.teltalin.forandroid.ActivitySplash;
import com.teltalin.forandroid.R;
import com.teltalin.forandroid.actions.Keys;
import com.teltalin.forandroid.actions.Shareds;
import com.teltalin.forandroid.actions.teltaLinApp;

public class FragSubscription extends Fragment {

    /**
     * Holds "weekly", "mouthly" or "threeMouth". It is reset to "mouthly" on each onCreateView, so
     * that plan stays selected until another is tapped.
     */
    String secilenPlan;


    public FragSubscription() {}

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.frag_subscription, container, false);



        Handler handler=new Handler();
        NestedScrollView nestedScrollView = v.findViewById(R.id.nestedView);
        // After 2000 ms the inner post queues fullScroll on the scroll view itself, which then
        // jumps to the bottom of the plan list.
        handler.postDelayed(() -> nestedScrollView.post(() -> nestedScrollView.fullScroll(View.FOCUS_DOWN)), 2000);


        secilenPlan = "mouthly";

        TextView premium_weekly_price =v.findViewById(R.id.premium_weekly_prc);
        TextView premium_mouthly_price =v.findViewById(R.id.premium_mouthly_prc);
        TextView premium_three_mouths_price =v.findViewById(R.id.premium_three_prc);


        // Prices are shown exactly as the stored strings; no formatting is done here.
        premium_weekly_price.setText(Shareds.getInstance(requireContext()).stringCek(Keys.prefWeekPrice));
        premium_mouthly_price.setText(Shareds.getInstance(requireContext()).stringCek(Keys.prefMouthPrice));
        premium_three_mouths_price.setText(Shareds.getInstance(requireContext()).stringCek(Keys.pref3MouthsPrice));




        Cursor c2=teltaLinApp.liteDatabase.rawQuery("SELECT * FROM accounts",null);
        // No stored account, or an empty prefUserId, means no signed-in user. In that case a
        // login_in toast is shown, ActivitySplash is started and the host is finished. The method
        // still goes on to build and return the view afterwards.
        if (0 == c2.getCount() || Shareds.getInstance(requireContext()).stringCek(Keys.prefUserId).isEmpty()){
            Toast.makeText(requireContext(),getString(R.string.login_in), Toast.LENGTH_LONG).show();
            startActivity(new Intent(requireActivity(), ActivitySplash.class));
            requireActivity().finish();
        }
        c2.close();


        RelativeLayout premium_weekly_layout=v.findViewById(R.id.premium_weekly_layout);
        RelativeLayout premium_mouthly_layout=v.findViewById(R.id.premium_mouthly_layout);
        RelativeLayout premium_three_mouths_layout=v.findViewById(R.id.premium_three_layout);



        // Each of the three listeners sets the plan, gives png_sactive to its own layout and gives
        // png_sinactive to the other two, so the single highlight follows the choice.
        premium_weekly_layout.setOnClickListener(v1 -> {
            secilenPlan="weekly";
            premium_weekly_layout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.png_sactive,null));
            premium_mouthly_layout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.png_sinactive,null));
            premium_three_mouths_layout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.png_sinactive,null));
        });
        premium_mouthly_layout.setOnClickListener(v12 -> {
            secilenPlan="mouthly";
            premium_weekly_layout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.png_sinactive,null));
            premium_mouthly_layout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.png_sactive,null));
            premium_three_mouths_layout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.png_sinactive,null));
        });
        premium_three_mouths_layout.setOnClickListener(v13 -> {
            secilenPlan="threeMouth";
            premium_weekly_layout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.png_sinactive,null));
            premium_mouthly_layout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.png_sinactive,null));
            premium_three_mouths_layout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.png_sactive,null));
        });


        v.findViewById(R.id.premium_btn_purchase).setOnClickListener(view -> {
            // Maps each plan value to the same string for satisBaslat. A value outside the three
            // cases would do nothing, but the handlers above only ever set these three.
            switch (secilenPlan){
                case "weekly":
                    ((ActivityHome)requireActivity()).satisBaslat("weekly");
                    break;
                case "mouthly":
                    ((ActivityHome)requireActivity()).satisBaslat("mouthly");
                    break;
                case "threeMouth":
                    ((ActivityHome)requireActivity()).satisBaslat("threeMouth");
                    break;
            }
        });

        return v;
    }
}
