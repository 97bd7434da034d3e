package com.bratavex.android.utils;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the playing screens. The ad listeners record here, for the whole app, that the user
 * interacted with an ad and when an ad event last happened; leaving for an ad is then told apart
 * from leaving the app.
 */
public class BaseActivity extends AppCompatActivity {
    private static boolean adInteraction;
    private static long lastAdEventTime;

    public static void setAdInteraction(boolean interacted) {
        adInteraction = interacted;
    }

    public static void recordAdEvent() {
        lastAdEventTime = System.currentTimeMillis();
    }

    /** An ad shown or clicked: both the interaction and its time. */
    public static void notifyAdInteraction() {
        setAdInteraction(true);
        recordAdEvent();
    }
}
