/*
 * Runs the app headless from the launcher to whatever screen it settles on, with InstagramStub
 * answering its network calls. The stub is loaded and its address set in system properties before
 * the splash activity is built. Every activity started along the way is then built in turn. Only
 * after about a second of looper and real time does the code read the last screen's texts and draw
 * it.
 */
package com.teltalin.forandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import instagramstub.InstagramStub;

/**
 * The start: plays the device's part under Robolectric. It starts the Instagram stand-in with
 * stubs/sample.json, points the app at it, opens the launcher activity as a user opening the app,
 * follows the screens it starts, then prints the screen that shows with its visible texts and
 * saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which base() then reports.
        InstagramStub stub = new InstagramStub(0, new File("stubs/media"));
        stub.load(new String(Files.readAllBytes(new File("stubs/sample.json").toPath()), StandardCharsets.UTF_8));
        System.setProperty("IG_WWURL", stub.base());
        System.setProperty("IG_IURL", stub.base() + "api/v1/");
        // Registers Picasso's provider by hand; that provider is how Picasso.get() obtains its
        // context.
        Robolectric.setupContentProvider(PicassoProvider.class);

        Activity activity = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        Intent next;
        // getNextStartedActivity hands out started intents one at a time, in order. Setting up
        // each one may start another. The loop ends when none is left, so activity holds the last
        // screen started.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(screen, next).setup().get();
        }
        // Fifty rounds of 20 ms advance the paused main looper and also sleep in real time. This
        // lets work on other threads, such as requests to the stub, post back and run.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        printTexts(root);
        // Exact 1080 by 1920 measure and layout make the view tree fill the bitmap of the same
        // size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; if the target folder does not exist,
        // FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
        stub.stop();
    }

    /**
     * Walks depth first and skips any view that is not shown, together with its subtree. It prints
     * each non-empty TextView text, which includes buttons and other TextView subclasses.
     */
    private static void printTexts(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
