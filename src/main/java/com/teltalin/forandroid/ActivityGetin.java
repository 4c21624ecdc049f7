package com.teltalin.forandroid;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Sign-in screen: its login button opens the Instagram login page in ActivityBrowser.
 */
public class ActivityGetin extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_getin);
        findViewById(R.id.getinLogin).setOnClickListener(view -> {
            startActivity(new Intent(this, ActivityBrowser.class));
            finish();
        });
    }
}
