package com.teltalin.forandroid.listener;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation: scales the picture down by the sampling, then blurs it with a box blur
 * of the given radius, once across and once down.
 */
public class BlurTransforms implements Transformation {
    private final int radius;
    private final int sampling;

    public BlurTransforms(Context context, int radius, int sampling) {
        this.radius = radius;
        this.sampling = sampling;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = Math.max(1, source.getWidth() / sampling);
        int height = Math.max(1, source.getHeight() / sampling);
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        if (scaled != source)
            source.recycle();
        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        pixels = boxBlur(pixels, width, 1, width);
        pixels = boxBlur(pixels, height, width, 1);
        Bitmap blurred = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        scaled.recycle();
        return blurred;
    }

    /**
     * Averages each pixel with up to radius neighbours on both sides along lines of the given
     * length: step is the distance between neighbours, lineStep the distance between lines.
     */
    private int[] boxBlur(int[] in, int length, int step, int lineStep) {
        int lines = in.length / length;
        int[] out = new int[in.length];
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                long a = 0, r = 0, g = 0, b = 0;
                int from = Math.max(0, i - radius), to = Math.min(length - 1, i + radius);
                for (int j = from; j <= to; j++) {
                    int c = in[line * lineStep + j * step];
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                }
                int n = to - from + 1;
                out[line * lineStep + i * step] = (int) (a / n) << 24 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
            }
        }
        return out;
    }

    @Override
    public String key() {
        return "blur(radius=" + radius + ", sampling=" + sampling + ")";
    }
}
