/*
 * Sends authenticated HTTP requests to a web endpoint and an API endpoint, and passes each JSON
 * reply to the caller's ResponseHandler. getInstance creates one shared instance. Every public
 * request first calls doAHeader, which builds a new AsyncHttpClient from the cookie and CSRF token
 * held in Shareds, and then issues a GET or POST. Replies arrive asynchronously through the loopj
 * callbacks: parsed JSON on success goes to OnSuccess, and both failure callbacks go to OnFailure.
 * The private follower and following helpers use the client that their public wrappers have just
 * built.
 */
package com.teltalin.forandroid.request;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import com.teltalin.forandroid.actions.Keys;
import com.teltalin.forandroid.actions.Shareds;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The singleton keeps a Context in a static field, and the user agent is formatted once at class
 * load; these lint checks would otherwise flag both.
 */
@SuppressLint({"ConstantLocale", "StaticFieldLeak"})
public class GetDataRequest {

    // Created on the first getInstance call and kept for the life of the process; later calls
    // ignore their Context argument.
    private static GetDataRequest getDataRequest;
    private final Context mContext;

    // Each address can be pointed elsewhere with a system property of the same name.
    public static final String IG_IURL = System.getProperty("IG_IURL", "https://i.instagram.com/api/v1/");
    public static final String IG_WWURL = System.getProperty("IG_WWURL", "https://www.instagram.com/");
    // The device release and model are read once and inserted into AGENT_WWW.
    private static final String DISPLAY_RELEASE = Build.VERSION.RELEASE;
    private static final String DISPLAY_MODEL = Build.MODEL;

    // A browser-style user agent sent by every client that doAHeader builds; only the two device
    // values change from one device to another.
    public static final String AGENT_WWW = String.format("Mozilla/5.0 (Linux; Android %s; %s) AppleWebKit/537.36 (KHTML, likess Gecko) Chrome/90.0.4430.82 Mobile Safari/537.36", DISPLAY_RELEASE, DISPLAY_MODEL);
    // Replaced on each doAHeader call. Before the first such call it is null, so the private
    // helpers depend on their wrappers calling doAHeader first.
    private AsyncHttpClient asyncHttpClient;

    private GetDataRequest(Context context){
        mContext = context;
    }

    // Requests one page of followers for id through a fixed GraphQL query hash. The variables ask
    // for 50 entries after endCursor, and the same values are repeated as plain query parameters.
    private void doAFollowers(String id, String endCursor, final ResponseHandler handler){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", id);
            jsonObject.put("include_reel", true);
            jsonObject.put("fetch_mutual", true);
            jsonObject.put("first", 50);
            // With a null cursor, put removes the key, so the variables for a first page carry no
            // after entry.
            jsonObject.put("after", endCursor);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The variables object is inserted as its JSON text, for example
        // {"id":"123","include_reel":true,...}.
        String url = IG_WWURL + "graphql/query/?query_hash=5aefa9893005572d237da5068082d8d5&variables=" + jsonObject + "&id=" + id + "&include_reel=true&fetch_mutual=true&first=50&after=" + endCursor;

        asyncHttpClient.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handler.OnFailure(statusCode, throwable, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                handler.OnFailure(statusCode, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                handler.OnSuccess(response);
            }
        });
    }

    // The same paged request as doAFollowers, but with a different query hash and only the
    // variables parameter.
    private void doAFollowings(String id, String endCursor, final ResponseHandler handler){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", id);
            jsonObject.put("include_reel", true);
            jsonObject.put("fetch_mutual", true);
            jsonObject.put("first", 50);
            jsonObject.put("after", endCursor);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = IG_WWURL + "graphql/query/?query_hash=d04b0a864b4b54837c0d870b0e77e076&variables=" + jsonObject;

        asyncHttpClient.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handler.OnFailure(statusCode, throwable, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                handler.OnFailure(statusCode, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                handler.OnSuccess(response);
            }
        });
    }

    // Creates a fresh client carrying the stored session cookie and CSRF token.
    private void doAHeader(){
        String cookies = Shareds.getInstance(mContext).stringCek(Keys.prefCookies);
        String csrfToken = Shareds.getInstance(mContext).stringCek(Keys.prefCsrfToken);

        // Building a new client on each request means the request uses the cookie and token stored
        // most recently, even if they changed since the last call.
        asyncHttpClient = new AsyncHttpClient();

        asyncHttpClient.addHeader("accept", "*/*");
        asyncHttpClient.addHeader("accept-encoding", "gzip, deflate, br");
        asyncHttpClient.addHeader("accept-language", "en-us,en;q=0.5");
        // The stored cookie string is sent unchanged and carries the logged-in session, and the
        // CSRF token goes in x-csrftoken below.
        asyncHttpClient.addHeader("cookie", cookies);
        asyncHttpClient.addHeader("origin", "https://www.instagram.com");
        asyncHttpClient.addHeader("referer", "https://www.instagram.com/");
        asyncHttpClient.addHeader("sec-fetch-dest", "empty");
        asyncHttpClient.addHeader("sec-fetch-mode", "cors");
        asyncHttpClient.addHeader("sec-fetch-site", "same-site");
        asyncHttpClient.addHeader("sec-gpc", "1");
        asyncHttpClient.addHeader("user-agent", AGENT_WWW);
        asyncHttpClient.addHeader("x-asbd-id", "198387");
        asyncHttpClient.addHeader("x-csrftoken", csrfToken);
        asyncHttpClient.addHeader("x-ig-app-id", "YOUR_IG_APP_ID");
        asyncHttpClient.addHeader("x-instagram-ajax", "1006259645");
    }

    // The first call's Context is kept, and contexts passed in later calls are ignored.
    public static GetDataRequest getInstance(Context context){
        if (getDataRequest == null)
            getDataRequest = new GetDataRequest(context);
        return getDataRequest;
    }

    // Fetches the relationship with the user id. For example, id 123 requests IG_IURL +
    // "friendships/show/123/".
    public void doAFriendStat(String id, final ResponseHandler handler){
        doAHeader();
        String path = String.format("friendships/show/%s/", id);

        asyncHttpClient.get(IG_IURL+path, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A plain-text failure is wrapped into JSON: the body goes under message when
                // present and skip is set to true, so on this path the handler always receives a
                // non-null object.
                JSONObject object = new JSONObject();
                if (responseString != null)
                    try {
                        object.put("message", responseString);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                try {
                    object.put("skip", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                handler.OnFailure(statusCode, throwable, object);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                handler.OnFailure(statusCode, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                handler.OnSuccess(response);
            }
        });
    }

    // Posts a friendship action for id, with action as the last path segment. For example, id 42
    // and action "follow" give web/friendships/42/follow/. No parameters are sent with the POST.
    public void doAPost(String action, String id, final ResponseHandler handler){
        doAHeader();
        String path = String.format("web/friendships/%s/%s/", id, action);
        asyncHttpClient.post(IG_IURL+ path, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handler.OnFailure(statusCode, throwable, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                handler.OnFailure(statusCode, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                handler.OnSuccess(response);
            }
        });
    }

    // Looks up stories for the reel id through a fixed GraphQL query hash, asking for viewer lists
    // with up to 50 viewers each.
    public void doAStorieId(String id, final ResponseHandler handler){
        doAHeader();
        JSONObject json = new JSONObject();
        try {
            json.put("reel_ids", id);
            json.put("precomposed_overlay", false);
            json.put("show_story_viewer_list", true);
            json.put("story_viewer_fetch_count", 50);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        asyncHttpClient.get(IG_WWURL+"graphql/query/?query_hash=eb1918431e946dd39bf8cf8fb870e426&variables=" + json, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handler.OnFailure(statusCode, throwable, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                handler.OnFailure(statusCode, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                handler.OnSuccess(response);
            }
        });
    }

    // Fetches the story tray from feed/reels_tray/; it takes no input other than the handler.
    public void doAStories(final ResponseHandler handler){
        doAHeader();
        asyncHttpClient.get(IG_IURL+"feed/reels_tray/", new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handler.OnFailure(statusCode, throwable, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                handler.OnFailure(statusCode, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                handler.OnSuccess(response);
            }
        });
    }

    // Builds the client first, because doAFollowers uses asyncHttpClient without creating it.
    public void doAUserFollowers(String id, String endCursor, final ResponseHandler handler){
        doAHeader();
        doAFollowers(id, endCursor, handler);
    }

    public void doAUserFollowings(String id, String endCursor, final ResponseHandler handler){
        doAHeader();
        doAFollowings(id, endCursor, handler);
    }

    // Delegates to Shareds.herseyiTemizle; it sends no request and does not touch the client.
    public void doClean(){
        Shareds.getInstance(mContext).herseyiTemizle();
    }

    // Fetches profile info. For example, id 123 requests IG_IURL + "users/123/info/".
    public void doUserInfo(String id, final ResponseHandler handler){
        doAHeader();
        String path = String.format("users/%s/info/", id);
        asyncHttpClient.get(IG_IURL+path, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handler.OnFailure(statusCode, throwable, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                handler.OnFailure(statusCode, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                handler.OnSuccess(response);
            }
        });
    }

    // The callback pair used by every request. OnFailure's object is null for plain-text failures,
    // except in doAFriendStat, which builds one instead.
    public interface ResponseHandler {
         void OnSuccess(JSONObject jsonObject);
         void OnFailure(int statusCode, Throwable error, JSONObject jsonObject);
    }

}
