/*
 * Shows one image page of a story pager. It reads a url argument, loads the image with Picasso,
 * hides the progress bar when loading ends and forwards taps on the next and previous areas to
 * ActivityTale. Views and url are captured in initViews and used in onActivityCreated.
 */
package com.teltalin.forandroid.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.Nullable;

import com.teltalin.forandroid.ActivityTale;
import com.teltalin.forandroid.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class FragLazyTaleImg extends FragLazyLoad {

    private ImageView imageFrag;
    private VideoView videoView;
    private View viewNext;
    private View viewPrev;
    private ProgressBar progressBar;

    private String url;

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
            // onActivityCreated needs this argument to be present.
            url = getArguments().getString("url");
        }
    }


    @Override
    protected void onLazyLoad() {
        // Nothing to do here
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        videoView.setVisibility(View.GONE);
        imageFrag.setVisibility(View.VISIBLE);

        // Only http and https addresses are loaded; for anything else nothing is requested and the
        // progress bar is not touched.
        if (url.startsWith("https://") || url.startsWith("http://")) {

            Picasso.get()
                    .load(url)
                    .error(R.drawable.png_resim)
                    .into(imageFrag, new Callback() {
                        @Override
                        public void onSuccess() {
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(Exception e) {
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(requireContext(), FragLazyTaleImg.this.getString(R.string.storie_load_error), Toast.LENGTH_LONG).show();
                        }
                    });
        }

        // The casts in both tap handlers need the host activity to be ActivityTale.
        viewNext.setOnClickListener(v -> {
            ActivityTale activityTale = (ActivityTale) requireActivity();
            activityTale.viewPagerNext();
        });

        viewPrev.setOnClickListener(v -> {
            ActivityTale activityTale = (ActivityTale) requireActivity();
            activityTale.viewPagerPrev();
        });
    }
}
