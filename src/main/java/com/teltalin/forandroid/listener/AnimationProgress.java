/*
 * On each frame the animation framework calls applyTransformation with the interpolated time, and
 * the value derived from it is written into the TextProgress as text.
 */
package com.teltalin.forandroid.listener;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves a TextProgress from one value to another over the animation's duration and tells the
 * listener when it reaches the end.
 */
public class AnimationProgress extends Animation {
    private final TextProgress textProgress;
    private final float from;
    private final float to;
    private final boolean finished;
    private final IProgressBarAnimation listener;

    public AnimationProgress(TextProgress textProgress, float from, float to, boolean finished, IProgressBarAnimation listener) {
        this.textProgress = textProgress;
        this.from = from;
        this.to = to;
        this.finished = finished;
        this.listener = listener;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // Linear between from and to, truncated to int: from 0 to 80, time 0.5 shows 40%, and time
        // 0.99 gives 79.2, shown as 79%.
        textProgress.setProgress((int) (from + (to - from) * interpolatedTime));
        // The end call comes from the frame whose time is exactly 1; the finished flag given at
        // construction is passed through unchanged.
        if (interpolatedTime == 1f)
            listener.onAnimationEnd(finished);
    }

    public interface IProgressBarAnimation {
        void onAnimationEnd(boolean b);
    }
}
