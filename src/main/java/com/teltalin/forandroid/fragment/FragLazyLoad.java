package com.teltalin.forandroid.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * A pager page that inflates its layout, lets the subclass find its views, and calls onLazyLoad
 * once, the first time the page is visible with its view made.
 */
public abstract class FragLazyLoad extends Fragment {
    private boolean viewCreated;
    private boolean loaded;

    protected abstract boolean isVideo();

    protected abstract int getLayoutId();

    protected abstract void initViews(View view);

    protected abstract void onLazyLoad();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        initViews(view);
        viewCreated = true;
        lazyLoad();
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        lazyLoad();
    }

    private void lazyLoad() {
        if (viewCreated && !loaded && getUserVisibleHint()) {
            loaded = true;
            onLazyLoad();
        }
    }
}
