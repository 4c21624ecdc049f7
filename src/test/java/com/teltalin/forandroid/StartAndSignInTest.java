/*
 * Tests the launch path and the sign-in. launch builds ActivitySplash and returns the activity it
 * starts next, which depends on the stored account state. Sign-in goes through the WebView in
 * ActivityBrowser: the tests set cookies in CookieManager, then call the shadow's
 * WebViewClient.onPageFinished themselves, as a finished page load would.
 */
package com.teltalin.forandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.teltalin.forandroid.actions.Keys;
import com.teltalin.forandroid.actions.Shareds;
import com.teltalin.forandroid.actions.teltaLinApp;
import com.teltalin.forandroid.request.GetDataRequest;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The launch and the sign-in. */
public class StartAndSignInTest extends AppTestBase {

    private Activity launch() throws Exception {
        Robolectric.buildActivity(ActivitySplash.class).setup();
        return startNext();
    }

    @Test
    public void freshInstallLandsOnSignInWithTheDatabaseInPlace() throws Exception {
        // The database file exists before any activity runs, and all twelve listed tables start
        // empty.
        assertTrue(app.getDatabasePath("MyDatabase.db").exists());
        for (String table : new String[]{"accounts", "followers", "followings", "first_followers", "first_followings",
                "lost_earned", "blockers", "visitors", "likers", "story_viewers", "posts", "stories"})
            assertEquals(0, count("SELECT * FROM " + table));
        assertTrue(launch() instanceof ActivityGetin);
    }

    @Test
    public void storedAccountLandsOnHome() throws Exception {
        serve("", "");
        // The stored user id, the cookies and an accounts row together send the splash screen
        // straight to ActivityHome.
        Shareds.getInstance(app).stringEkle(Keys.prefUserId, "100");
        Shareds.getInstance(app).stringEkle(Keys.prefCookies, "sessionid=s100");
        teltaLinApp.liteDatabase.execSQL("INSERT INTO accounts (user_id) VALUES ('100')");
        assertTrue(launch() instanceof ActivityHome);
    }

    @Test
    public void loginPageWithSessionCookieOpensHome() throws Exception {
        serve("", "");
        // A stale sessionid cookie is set before the browser opens.
        CookieManager.getInstance().setCookie(GetDataRequest.IG_WWURL, "sessionid=s-old");
        launch().findViewById(R.id.getinLogin).performClick();
        ActivityBrowser browser = (ActivityBrowser) startNext();
        WebView webView = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(GetDataRequest.IG_WWURL + "accounts/login/", shadowOf(webView).getLastLoadedUrl());

        shadowOf(webView).getWebViewClient().onPageFinished(webView, GetDataRequest.IG_WWURL);
        // The first page finish starts nothing, so the stale cookie alone does not count as a
        // sign-in.
        assertNull(shadowOf(app).getNextStartedActivity());

        // After csrftoken, ds_user_id and sessionid are set, a page finish copies them into
        // preferences, adds the account row, finishes the browser and opens home.
        CookieManager.getInstance().setCookie(GetDataRequest.IG_WWURL, "csrftoken=t100");
        CookieManager.getInstance().setCookie(GetDataRequest.IG_WWURL, "ds_user_id=100");
        CookieManager.getInstance().setCookie(GetDataRequest.IG_WWURL, "sessionid=s100");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, GetDataRequest.IG_WWURL);
        Shareds prefs = Shareds.getInstance(app);
        assertTrue(prefs.stringCek(Keys.prefCookies).contains("sessionid=s100"));
        assertEquals("t100", prefs.stringCek(Keys.prefCsrfToken));
        assertEquals("100", prefs.stringCek(Keys.prefUserId));
        assertEquals("s100", prefs.stringCek(Keys.prefSessionId));
        assertEquals(1, count("SELECT * FROM accounts WHERE user_id='100'"));
        assertTrue(browser.isFinishing());
        assertTrue(startNext() instanceof ActivityHome);
    }
}
