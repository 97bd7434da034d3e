package com.bratavex.mirroring.bigscreen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.sollano.adsforcast.HomeMainActivity;

/**
 * The start screen the onboarding hands on to: it opens the home screen and closes itself (and the
 * screen that launched it).
 */
public class SplashActivity extends AppCompatActivity {

    public static void launch(Activity activity) {
        activity.startActivity(new Intent(activity, SplashActivity.class));
        activity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, HomeMainActivity.class));
        finish();
    }
}
