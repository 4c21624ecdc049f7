/*
 * Signs in to Instagram through a WebView that is the activity's whole content, and turns the
 * cookies of that login into a stored session. onCreate clears all cookies and loads the login
 * page only from the removal callback. The WebViewClient then checks the cookies after every
 * finished page until a sessionid appears. oturumuKaydet writes the cookies to Shareds, adds the
 * accounts row and moves on to ActivityHome, using cookieValue to pick single values out of the
 * cookie header.
 */
package com.teltalin.forandroid;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.teltalin.forandroid.actions.Keys;
import com.teltalin.forandroid.actions.Shareds;
import com.teltalin.forandroid.actions.teltaLinApp;
import com.teltalin.forandroid.request.GetDataRequest;

/**
 * Shows Instagram's login page, without the cookies of an earlier session. When a page finishes with
 * a sessionid cookie, the session is stored under its Keys, the account is added and ActivityHome opens.
 */
public class ActivityBrowser extends AppCompatActivity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUserAgentString(GetDataRequest.AGENT_WWW);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String cookies = CookieManager.getInstance().getCookie(GetDataRequest.IG_WWURL);
                // isFinishing stops a page that finishes after oturumuKaydet has called finish
                // from saving, inserting and starting ActivityHome a second time.
                if (cookies != null && cookieValue(cookies, "sessionid") != null && !isFinishing())
                    oturumuKaydet(cookies);
            }
        });
        // Loading from inside the removal callback keeps the login page from opening while the old
        // cookies are still present.
        CookieManager.getInstance().removeAllCookies(removed -> webView.loadUrl(GetDataRequest.IG_WWURL + "accounts/login/"));
    }

    private void oturumuKaydet(String cookies) {
        String userId = cookieValue(cookies, "ds_user_id");
        Shareds.getInstance(this).stringEkle(Keys.prefCookies, cookies);
        Shareds.getInstance(this).stringEkle(Keys.prefCsrfToken, cookieValue(cookies, "csrftoken"));
        Shareds.getInstance(this).stringEkle(Keys.prefUserId, userId);
        Shareds.getInstance(this).stringEkle(Keys.prefSessionId, cookieValue(cookies, "sessionid"));
        teltaLinApp.liteDatabase.execSQL("INSERT INTO accounts (user_id) VALUES (?)", new Object[]{userId});
        startActivity(new Intent(this, ActivityHome.class));
        finish();
    }

    /**
     * Takes the first name=value pair whose name matches, splitting only at the first equals sign:
     * in "a=1; sessionid=x=y", sessionid gives "x=y". Parts without an equals sign are skipped,
     * and null means no match.
     */
    private static String cookieValue(String cookies, String name) {
        for (String cookie : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(name))
                return pair[1];
        }
        return null;
    }
}
