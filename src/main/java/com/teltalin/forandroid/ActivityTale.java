/*
 * Shows one user's story items as a swipeable pager that wraps around at both ends. onCreate wires
 * the pager to an adapter over the fragments list, reads the user and content id from the
 * launching intent, and calls getStorieById. The JSON reply is parsed into ModelTales entries, and
 * initViews turns each entry, in order, into an image or video fragment in that same list before
 * the adapter is told to refresh. A failed request, a parse error or an empty result shows a toast
 * and closes the activity. viewPagerNext and viewPagerPrev step through pages by index, relying on
 * page i matching entry i.
 */
package com.teltalin.forandroid;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.teltalin.forandroid.adaps.AdapViewPager;
import com.teltalin.forandroid.fragment.FragLazyTaleImg;
import com.teltalin.forandroid.fragment.FragLazyTaleVideo;
import com.teltalin.forandroid.listener.CircleImageview;
import com.teltalin.forandroid.modeller.ModelTales;
import com.teltalin.forandroid.request.GetDataRequest;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTale extends AppCompatActivity {
    /**
     * This is the same list object handed to the adapter in onCreate; initViews appends to it, so
     * the adapter sees the new pages only after notifyDataSetChanged.
     */
    private List<Fragment> fragments;
    private AdapViewPager fragmentAdapter;
    private GetDataRequest instance;
    /**
     * Parsed items in reply order; its indices match the pager's page indices, and its size sets
     * the wraparound point in viewPagerNext and viewPagerPrev.
     */
    private ArrayList<ModelTales> modelTalesArrList;
    private ProgressBar progressBar;
    String contentFullname;
    String contentId;
    String contentProfile;
    String contentUserId;
    String contentUsername;
    private ViewPager viewPager;

    /**
     * The progress bar stays visible until one of the callbacks hides it; every outcome except a
     * nonempty result also finishes the activity.
     */
    private void getStorieById(String storieId) {
        this.progressBar.setVisibility(View.VISIBLE);
        this.instance.doAStorieId(storieId, new GetDataRequest.ResponseHandler() {
            public void OnFailure(int statusCode, Throwable throwable, JSONObject errorResponse) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(ActivityTale.this, getString(R.string.storie_load_error) + ": " + "OnFailure", Toast.LENGTH_LONG).show();
                finish();
            }

            public void OnSuccess(JSONObject response) {
                try {
                    // Only the first reels_media entry is read; an empty array or any missing key
                    // throws JSONException and takes the catch path below.
                    JSONArray itemsArr = response.getJSONObject("data").getJSONArray("reels_media").getJSONObject(0).getJSONArray("items");
                    for (int j = 0; j < itemsArr.length(); j++) {
                        ModelTales models = new ModelTales();
                        String type = itemsArr.getJSONObject(j).getString("__typename");
                        JSONObject item = itemsArr.getJSONObject(j);
                        // Items are classed by __typename: GraphStoryVideo becomes type "2" with
                        // the first video resource's src and its duration, and every other
                        // typename becomes type "1" with display_url.
                        if (type.equals("GraphStoryVideo")) {
                            String videoUrl = item.getJSONArray("video_resources").getJSONObject(0).getString("src");
                            int seconds = item.getInt("video_duration");
                            models.setVideo(videoUrl);
                            models.setStorie_type("2");
                            models.setVideoTime(seconds);
                        } else {
                            models.setImage(item.getString("display_url"));
                            models.setStorie_type("1");
                        }
                        // Entries are appended, so a second call to this method would add to the
                        // items already loaded.
                        modelTalesArrList.add(models);
                    }
                    // initViews must run before notifyDataSetChanged so the adapter counts the new
                    // fragments; with zero items there is nothing to page, so the activity closes.
                    if (modelTalesArrList.size() != 0) {
                        initViews();
                        fragmentAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(ActivityTale.this, getString(R.string.storieanalyze_nodata), Toast.LENGTH_LONG).show();
                        finish();
                    }
                    progressBar.setVisibility(View.GONE);
                } catch (JSONException e) {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(ActivityTale.this, getString(R.string.storie_load_error) + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });
    }

    /**
     * Builds one fragment per item in list order. Because it appends and never clears, it should
     * run once per loaded list, or pages would be duplicated.
     */
    private void initViews() {
        for (int i = 0; i < this.modelTalesArrList.size(); i++) {
            if (this.modelTalesArrList.get(i).getStorie_type().equals("2")) {
                Fragment fragmentVideo = new FragLazyTaleVideo();
                this.fragments.add(fragmentVideo);
                Bundle args = new Bundle();
                args.putString("url", this.modelTalesArrList.get(i).getVideo());
                // The flag records whether the first item is a video, not this item, so every
                // video fragment gets the same value; for items [video, image, video] both video
                // fragments receive true.
                args.putBoolean("first_video", this.modelTalesArrList.get(0).getStorie_type().equals("2"));
                fragmentVideo.setArguments(args);
            } else {
                Fragment fragmentImg = new FragLazyTaleImg();
                this.fragments.add(fragmentImg);
                Bundle args = new Bundle();
                args.putString("url", this.modelTalesArrList.get(i).getImage());
                fragmentImg.setArguments(args);
            }
        }
    }

    /**
     * Like onDestroy, onPause and onResume below, this only delegates to the superclass.
     */
    public void onBackPressed() {
        super.onBackPressed();
    }

    protected void onCreate(Bundle savedInstanceState) {
        // The platform only accepts a window feature request before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tale);
        this.fragments = new ArrayList<>();
        this.instance = GetDataRequest.getInstance(this);
        this.modelTalesArrList = new ArrayList<>();
        this.viewPager = findViewById(R.id.trayViewPager);
        this.progressBar = findViewById(R.id.trayProgress);
        TextView tvUsername = findViewById(R.id.trayUsername);
        ImageView closeBtn = findViewById(R.id.trayImgClose);
        CircleImageview imgProfile = findViewById(R.id.trayProfilePic);
        // The adapter is created over the still-empty fragments list, so the pager starts with no
        // pages until the request fills it.
        this.fragmentAdapter = new AdapViewPager(getSupportFragmentManager(), this.fragments);
        this.viewPager.setAdapter(this.fragmentAdapter);
        // Passing true lets the tabs rebuild from the adapter when its data changes, giving one
        // tab indicator per item.
        this.<TabLayout>findViewById(R.id.trayTabLayout).setupWithViewPager(this.viewPager, true);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (getIntent() != null) {
            this.contentUserId = getIntent().getStringExtra("contentUserId");
            this.contentFullname = getIntent().getStringExtra("contentFullname");
            this.contentUsername = getIntent().getStringExtra("contentUsername");
            this.contentProfile = getIntent().getStringExtra("contentProfile");
            this.contentId = getIntent().getStringExtra("contentId");
            tvUsername.setText(this.contentUsername);
            closeBtn.setOnClickListener(view -> finish());
            // Only an http or https profile URL is loaded into the avatar through Picasso; both
            // branches then start the same request with contentId.
            if (this.contentProfile.startsWith("https://") || this.contentProfile.startsWith("http://")) {
                Picasso.get().load(this.contentProfile).into(imgProfile);
                getStorieById(this.contentId);
                return;
            }
            getStorieById(this.contentId);
            return;
        }
        // Without an intent there is no content id to load, so the activity closes straight away.
        Toast.makeText(this, getString(R.string.storieanalyze_nodata), Toast.LENGTH_LONG).show();
        finish();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public void onPause() {
        super.onPause();
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Advances one page and wraps from the last item to the first; with 3 items, page 2 goes to 0
     * and page 0 goes to 1.
     */
    public void viewPagerNext() {
        this.viewPager.setCurrentItem(this.viewPager.getCurrentItem() == this.modelTalesArrList.size() - 1 ? 0 : this.viewPager.getCurrentItem() + 1);
    }

    public void viewPagerPrev() {
        // Steps back one page and wraps from the first item to the last; with 3 items, page 0
        // becomes 3 - 1 = 2 and page 2 becomes 1.
        this.viewPager.setCurrentItem((this.viewPager.getCurrentItem() == 0 ? this.modelTalesArrList.size() : this.viewPager.getCurrentItem()) - 1);
    }
}
