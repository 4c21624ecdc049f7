/*
 * Runs app-wide startup and holds the process-wide database handle. onCreate records the screen
 * density as a string, makes sure the bundled database file exists, checks that it opens, keeps a
 * writable handle in the static liteDatabase, and then starts OneSignal. Other code reads
 * liteDatabase and deviceDpi statically, so both are only set once onCreate has run.
 */
package com.teltalin.forandroid.actions;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.multidex.MultiDex;

import com.google.firebase.FirebaseApp;
import com.onesignal.OneSignal;

public class teltaLinApp extends Application {
    public static String deviceDpi;
    public static SQLiteDatabase liteDatabase;

    /**
     * Removes every row tied to one account from twelve tables, matching user_id in accounts and
     * owner_id in the others. Each statement runs on its own, outside a transaction, so an
     * exception stops the sequence with the earlier deletes already applied. ownerId is bound as a
     * parameter rather than spliced into the SQL.
     */
    public static void hesabiTamamenSil(String ownerId) {
        Object[] args = new Object[]{ownerId};
        liteDatabase.execSQL("DELETE FROM posts WHERE owner_id=?", args);
        liteDatabase.execSQL("DELETE FROM likers WHERE owner_id=?", args);
        liteDatabase.execSQL("DELETE FROM stories WHERE owner_id=?", args);
        liteDatabase.execSQL("DELETE FROM accounts WHERE user_id=?", args);
        liteDatabase.execSQL("DELETE FROM visitors WHERE owner_id=?", args);
        liteDatabase.execSQL("DELETE FROM blockers WHERE owner_id=?", args);
        liteDatabase.execSQL("DELETE FROM followers WHERE owner_id=?", args);
        liteDatabase.execSQL("DELETE FROM followings WHERE owner_id=?", args);
        liteDatabase.execSQL("DELETE FROM lost_earned WHERE owner_id=?", args);
        liteDatabase.execSQL("DELETE FROM story_viewers WHERE owner_id=?", args);
        liteDatabase.execSQL("DELETE FROM first_followers WHERE owner_id=?", args);
        liteDatabase.execSQL("DELETE FROM first_followings WHERE owner_id=?", args);
    }

    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
    }

    public void onCreate() {
        super.onCreate();
        MultiDex.install(this);
        FirebaseApp.initializeApp(this);
        deviceDpi = String.valueOf(getResources().getDisplayMetrics().densityDpi);
        DBHelper dBHelper = new DBHelper(this);
        // The order matters: the file must exist before openDatabase checks it and before the
        // writable handle is taken.
        dBHelper.createDatabase();
        dBHelper.openDatabase();
        liteDatabase = dBHelper.getWritableDatabase();
        // OneSignal is initialized with the context before its app id is set.
        OneSignal.initWithContext(this);
        OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID");
    }
}
