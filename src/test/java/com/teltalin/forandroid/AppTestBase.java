/*
 * Base for the app's Robolectric tests, holding a stub Instagram server in static fields. Before
 * each test, startHost starts that server when none is running and sets the IG_WWURL and IG_IURL
 * properties to its base. stopStub and answerPlainTextError drop the server, and the next test
 * restarts it on the same port. Tests load data with serve and sign in with signIn or home. They
 * then pump the main looper with waitFor or idle until background work shows its results, and read
 * screens, dialogs, toasts and the database with the small helpers.
 */
package com.teltalin.forandroid;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;
import com.teltalin.forandroid.actions.Keys;
import com.teltalin.forandroid.actions.Shareds;
import com.teltalin.forandroid.actions.teltaLinApp;
import com.teltalin.forandroid.request.GetDataRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import instagramstub.InstagramStub;

/**
 * Runs the app under Robolectric against the Instagram stand-in. Users: me is id 100 with session
 * "s100"; ids 1..99 are named user1..user99.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Static so one server outlives each test; null means the next startHost must start one.
     */
    private static InstagramStub stub;
    /**
     * Read from the first server's base URL, then reused on every restart and by the plain-text
     * server.
     */
    private static int port;
    /**
     * Set only by answerPlainTextError, and stopped after the test.
     */
    private static HttpServer plainText;
    protected teltaLinApp app;

    @Before
    public void startHost() throws Exception {
        // Only the first test, or the first after stopStub, starts a server; otherwise the running
        // one keeps serving.
        if (stub == null) {
            stub = new InstagramStub(port, new File("stubs/media"));
            port = Integer.parseInt(stub.base().replaceAll("\\D+", " ").trim().split(" ")[4]);
            System.setProperty("IG_WWURL", stub.base());
            System.setProperty("IG_IURL", stub.base() + "api/v1/");
        }
        app = (teltaLinApp) RuntimeEnvironment.getApplication();
        Shareds.getInstance(app).setContext(app);
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @After
    public void closeDatabase() {
        // Closes the shared database after every test, and stops a plain-text server if one was
        // started.
        teltaLinApp.liteDatabase.close();
        if (plainText != null) {
            plainText.stop(0);
            plainText = null;
        }
    }

    /** Stops the stand-in, as a network that fails; the next test starts it again. */
    protected static void stopStub() {
        // Setting the field to null makes the next startHost start a fresh server on the same
        // port.
        stub.stop();
        stub = null;
    }

    /** Stops the stand-in and answers every request in its place with a plain-text 429 page. */
    protected static void answerPlainTextError() throws IOException {
        stopStub();
        // Binds the port that the server just left, on loopback, so the app's requests reach this
        // server instead.
        plainText = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        plainText.createContext("/", exchange -> {
            byte[] page = "Please wait a few minutes before you try again.".getBytes(StandardCharsets.UTF_8);
            // Every path gets status 429 with the fixed text body, so tests can check how a
            // non-JSON error is handled.
            exchange.sendResponseHeaders(429, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        plainText.start();
    }

    /** Runs the steps while the stand-in holds back its answers. */
    protected static <T> T withAnswersHeld(Callable<T> steps) throws Exception {
        // Holds the server object's monitor while the steps run, and releases it when they return
        // or throw.
        synchronized (stub) {
            return steps.call();
        }
    }

    /**
     * Serves me, users 1..99, the follow pairs given as "follower>followed" (space separated), and the
     * further data fields given as JSON members.
     */
    protected static void serve(String follows, String more) throws Exception {
        // Single-quoted JSON; me has id 100 and a media_count of 2, while the numbered users carry
        // no media_count.
        StringBuilder users = new StringBuilder("{'id':'100','username':'me','full_name':'Me Myself','profile_pic_url':'media/avatar.png','media_count':2}");
        for (int i = 1; i <= 99; i++)
            users.append(",{'id':'").append(i).append("','username':'user").append(i).append("','full_name':'User ").append(i)
                    .append("','profile_pic_url':'media/avatar.png'}");
        StringBuilder pairs = new StringBuilder();
        // Pairs such as "1>100 100>2" become ['1','100'],['100','2']; an empty string yields no
        // pairs, since its only split part is empty.
        for (String pair : follows.trim().split("\\s+"))
            if (!pair.isEmpty())
                pairs.append(pairs.length() == 0 ? "" : ",").append("['").append(pair.replace(">", "','")).append("']");
        // more is pasted after the sessions array, so it must start with a comma, as in ",'x':[]";
        // the single session ties s100 to user 100.
        stub.load("{'users':[" + users + "],'follows':[" + pairs + "],'sessions':[{'sessionid':'s100','user_id':'100'}]" + more + "}");
    }

    /** Signs in as the login page does, and returns the screen that opens. */
    protected Activity signIn() throws Exception {
        // setup runs onCreate, which begins the cookie removal before the login cookies below are
        // set.
        ActivityBrowser browser = Robolectric.buildActivity(ActivityBrowser.class).setup().get();
        CookieManager.getInstance().setCookie(GetDataRequest.IG_WWURL, "csrftoken=t100");
        CookieManager.getInstance().setCookie(GetDataRequest.IG_WWURL, "ds_user_id=100");
        CookieManager.getInstance().setCookie(GetDataRequest.IG_WWURL, "sessionid=s100");
        // ActivityBrowser's content is the bare WebView, so it is the only child of the content
        // frame.
        WebView webView = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        // Calling the installed client directly makes ActivityBrowser find the sessionid cookie,
        // save the session and start ActivityHome.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, GetDataRequest.IG_WWURL);
        return startNext();
    }

    /** Opens the screen the app started last, as the system would. */
    protected Activity startNext() throws Exception {
        // Takes the intent off Robolectric's record of started activities, so each intent is
        // opened only once.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        // Builds the named class with the same intent, and setup takes it through create, start
        // and resume.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** Signs in and waits until the home screen has finished its analysis. */
    protected ActivityHome home() throws Exception {
        ActivityHome home = (ActivityHome) signIn();
        // Waits on the analysing flag that the app keeps in Shareds.
        waitFor(() -> !analyzing());
        return home;
    }

    /** Swipes the home screen to refresh and waits until its analysis ends. */
    protected void swipeAndWait(ActivityHome home) throws InterruptedException {
        // The listener is private to SwipeRefreshLayout, so it is read by reflection below and
        // called as a swipe would call it.
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipeRefresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        waitFor(() -> !analyzing());
    }

    protected boolean analyzing() {
        return Shareds.getInstance(app).booleanCek(Keys.prefAnalyzing, false);
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Fifteen seconds of real time. Each round runs 20 ms of main-looper tasks, then sleeps 20
        // ms so background threads can progress.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    protected static void idle() throws InterruptedException {
        // Ten rounds of the same pump as waitFor, about 200 ms, for work that has no condition to
        // wait on.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    protected static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The dialog on screen: icon, title, message and the row of buttons. */
    protected static ViewGroup shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // For an AbsMaterialDialog this is its root LinearLayout, whose children are the icon,
        // title, message and button row in that order.
        return (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    protected static boolean toasted(int stringId) {
        // Compares the toast text with the text of the string resource.
        return ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(stringId));
    }

    protected static int count(String sql, String... args) {
        // Returns the number of rows the query yields, and closes the cursor.
        Cursor cursor = teltaLinApp.liteDatabase.rawQuery(sql, args);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
