/*
 * The clip path is rebuilt on each size change and applied around the normal drawing.
 */
package com.teltalin.forandroid.listener;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView drawn inside the largest circle that fits it.
 */
public class CircleImageview extends AppCompatImageView {
    private final Path circle = new Path();

    public CircleImageview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        circle.reset();
        // A centred circle with the smaller side as its diameter: 200 by 100 gives centre (100,
        // 50) and radius 50, cutting off the sides.
        circle.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
    }

    @Override
    public void draw(Canvas canvas) {
        // save and restore keep the clip from reaching anything the canvas draws after this view.
        canvas.save();
        canvas.clipPath(circle);
        super.draw(canvas);
        canvas.restore();
    }
}
