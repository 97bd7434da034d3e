/*
 * Fetches a remote ad configuration for this app and then always opens HomeMainActivity. The
 * request URL is a stored base URL with the package name appended. On success, the JSON fields are
 * copied into Logx on the UI thread before moving on. A failed request or unparseable reply skips
 * the saving step but still leads to the home screen. This activity finishes itself on every path.
 */
package com.sollano.adsforcast.movix;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.sollano.adsforcast.HomeMainActivity;
import com.sollano.adsforcast.Logx;
import com.sollano.adsforcast.R;
import com.sollano.adsforcast.movix.util.RequestUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class NovaSplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nova_activity_splash);


        RequestUtil req = new RequestUtil();
        String id = getPackageName();
        // The package name is appended as the id value, so the base URL must end right where the
        // id belongs, e.g. base "...?id=" plus "com.sollano.adsforcast".
        String url_admob = new Logx(getApplicationContext()).getString("config_url", "https://config.vendor.example/my_mod.php?id=")+id;
        req.Get(url_admob, new RequestUtil.CallbackRequest() {
            @Override
            public void onSuccess(String data) {
                // Posting to the UI thread keeps the Logx writes and the activity switch on the
                // main thread, whichever thread RequestUtil calls back on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject obj = new JSONObject(data);
                            // optString returns an empty string for a missing key, so a reply
                            // without a field overwrites any earlier stored value with "".
                            new Logx(getApplicationContext()).setString("admob_full",obj.optString("admob_full"));
                            new Logx(getApplicationContext()).setString("admob_banner",obj.optString("admob_banner"));
                            new Logx(getApplicationContext()).setString("max_native",obj.optString("max_native"));
                            new Logx(getApplicationContext()).setString("max_inter",obj.optString("max_inter"));
                            new Logx(getApplicationContext()).setString("max_banner",obj.optString("max_banner"));
                            new Logx(getApplicationContext()).setString("showbanner",obj.optString("showbanner"));
                            new Logx(getApplicationContext()).setString("domain",obj.optString("domain"));
                            startActivity(new Intent(getApplicationContext(), HomeMainActivity.class));
                            finish();
                        } catch (JSONException e) {
                            startActivity(new Intent(getApplicationContext(), HomeMainActivity.class));
                            finish();
                            e.printStackTrace();
                        }

                    }
                });
            }

            @Override
            public void onFail() {
                // A failed request leaves all previously stored ad values untouched.
                startActivity(new Intent(getApplicationContext(), HomeMainActivity.class));
                finish();
            }
        });
    }
}
