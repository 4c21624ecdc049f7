/*
 * Shows one video page of a story pager. It plays the url argument in a VideoView, advances the
 * pager when a clip ends and forwards next and previous taps to ActivityTale. Playback starts in
 * onActivityCreated only for the page flagged first_video. Other pages start in setUserVisibleHint
 * when the pager marks them visible, and stop when marked hidden.
 */
package com.teltalin.forandroid.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.annotation.Nullable;

import com.teltalin.forandroid.ActivityTale;
import com.teltalin.forandroid.R;

public class FragLazyTaleVideo extends FragLazyLoad {

    private ImageView imageFrag;
    private VideoView videoView;
    private View viewNext;
    private View viewPrev;
    private ProgressBar progressBar;
    private String url;
    /**
     * Taken from the first_video argument; false when that argument or all arguments are missing.
     */
    private boolean firstIsVideo;

    @Override
    protected boolean isVideo() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_viewpager;
    }

    @Override
    protected void initViews(final View view) {
        imageFrag = view.findViewById(R.id.sListImage);
        viewNext = view.findViewById(R.id.sListViewNext);
        viewPrev = view.findViewById(R.id.sListViewPrev);
        videoView = view.findViewById(R.id.sListVideoView);
        progressBar = view.findViewById(R.id.sListProgress);

        if (getArguments() != null) {
            url = getArguments().getString("url");
            firstIsVideo = getArguments().getBoolean("first_video");
        }
    }


    @Override
    protected void onLazyLoad() {
        // Nothing to do here
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        imageFrag.setVisibility(View.GONE);
        // The image and progress bar are hidden at once, so video pages show no loading indicator.
        progressBar.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);

        if (firstIsVideo) {
            videoView.setVideoPath(url);
            // When the clip finishes, the pager moves to the next page by itself.
            videoView.setOnCompletionListener(v -> {
                ActivityTale activityTale = (ActivityTale) requireActivity();
                activityTale.viewPagerNext();
            });
            videoView.start();
        } else {
            if (videoView != null && videoView.isPlaying()) {
                videoView.stopPlayback();
            }
        }

        viewNext.setOnClickListener(v -> {
            ActivityTale activityTale = (ActivityTale) requireActivity();
            activityTale.viewPagerNext();
        });

        viewPrev.setOnClickListener(v -> {
            ActivityTale activityTale = (ActivityTale) requireActivity();
            activityTale.viewPagerPrev();
        });
    }

    /**
     * These lifecycle overrides only call super.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Can be called before the views exist, hence the null checks; videoView is assigned only in
     * initViews.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            if (videoView != null) {
                // The path is set again each time the page becomes visible, so playback begins
                // from the start of the clip.
                videoView.setVideoPath(url);
                videoView.setOnCompletionListener(v -> {
                    ActivityTale activityTale = (ActivityTale) requireActivity();
                    activityTale.viewPagerNext();
                });
                videoView.start();
            }
        } else {
            if (videoView != null && videoView.isPlaying()) {
                // A page that is scrolled away stops playing here.
                videoView.stopPlayback();
            }
        }
    }
}
