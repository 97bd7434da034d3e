package com.sollano.adsforcast;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small key/value store of the movix screens (remote config, "vip", site paths), kept in its own
 * SharedPreferences file.
 */
public class Logx {
    private final SharedPreferences prefs;

    public Logx(Context context) {
        prefs = context.getSharedPreferences("logx", Context.MODE_PRIVATE);
    }

    public void setString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public void setBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }
}
