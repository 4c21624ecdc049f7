/*
 * Reads the stored user id from Shareds, counts the matching accounts rows and starts ActivityHome
 * or ActivityGetin before finishing itself.
 */
package com.teltalin.forandroid;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.teltalin.forandroid.actions.Keys;
import com.teltalin.forandroid.actions.Shareds;
import com.teltalin.forandroid.actions.teltaLinApp;

/**
 * Launcher. A stored user id whose account row exists goes to ActivityHome, anyone else signs in
 * through ActivityGetin.
 */
public class ActivitySplash extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cursor cursor = teltaLinApp.liteDatabase.rawQuery("SELECT * FROM accounts WHERE user_id=?",
                new String[]{Shareds.getInstance(this).stringCek(Keys.prefUserId)});
        boolean signedIn = cursor.getCount() != 0;
        cursor.close();
        startActivity(new Intent(this, signedIn ? ActivityHome.class : ActivityGetin.class));
        // finish takes the launcher off the back stack, so Back from the next screen doesn't
        // return here.
        finish();
    }
}
