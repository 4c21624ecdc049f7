package com.teltalin.forandroid.listener;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView that shows a progress value as a percentage.
 */
public class TextProgress extends AppCompatTextView {

    public TextProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("SetTextI18n")
    public void setProgress(int progress) {
        setText(progress + "%");
    }
}
