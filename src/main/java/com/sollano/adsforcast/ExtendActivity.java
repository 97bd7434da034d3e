/*
 * Forwards the address from the "extra_url" extra to WebBrowser as intent data, then closes
 * itself.
 */
package com.sollano.adsforcast;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bratavex.mirroring.bigscreen.WebBrowser;

public class ExtendActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String sLink = getIntent().getStringExtra("extra_url");
        Intent intent= new Intent(getApplicationContext(), WebBrowser.class);
        intent.setData(Uri.parse(sLink));
        // setFlags overwrites rather than adds, so FLAG_ACTIVITY_NEW_TASK is the only flag on this
        // intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // Calling finish right after the launch keeps this screen off the back stack.
        finish();
    }
}
