/*
 * Central access point to the app's private settings file. Every helper goes through getPrefs,
 * which on its first call in the process converts a user-agent ID stored as an int into a long, so
 * later readers can fetch it as a long. Each put helper opens an editor, writes one value and
 * applies it asynchronously.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {

  public static SharedPreferences getPrefs(Context context) {
    final SharedPreferences prefs = context.getSharedPreferences("com.bratavex.mirroring.bigscreen.app_settings", Context.MODE_PRIVATE);
    // The flag is set before the check, so the migration is attempted once per process even when
    // no value needs converting.
    if (!migrationDone) {
      migrationDone = true;
      // migrate a user agent id stored as an int to a long
      Object userAgentId = prefs.getAll().get("webvideo.browser.useragent.id");
      if (userAgentId != null && userAgentId instanceof Integer) {
        // The int value is widened to a long under the same key; e.g. an Integer 3 is stored again
        // as the long 3.
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove("webvideo.browser.useragent.id").apply();
        edit.putLong("webvideo.browser.useragent.id", (Integer)userAgentId).apply();
      }
    }
    return prefs;
  }

  private static boolean migrationDone = false;

  /**
   * Each call returns a new editor, so changes made through separate getEditor calls must each be
   * applied.
   */
  public static SharedPreferences.Editor getEditor(Context context) {
    return getPrefs(context).edit();
  }

  public static boolean contains2(Context context, String key) {
    return getPrefs(context).contains(key);
  }

  /**
   * apply updates the in-memory preferences at once and writes to disk asynchronously.
   */
  public static void remove2(Context context, String key) {
    getPrefs(context).edit().remove(key).apply();
  }

  public static void putInt(Context context, String key, int value) {
    SharedPreferences.Editor edit = getEditor(context);
    edit.putInt(key, value);
    edit.apply();
  }

  public static void putLong(Context context, String key, long value) {
    SharedPreferences.Editor edit = getEditor(context);
    edit.putLong(key, value);
    edit.apply();
  }

  public static void putString(Context context, String key, String value) {
    SharedPreferences.Editor edit = getEditor(context);
    edit.putString(key, value);
    edit.apply();
  }

  public static void putBoolean(Context context, String key, boolean value) {
    SharedPreferences.Editor edit = getEditor(context);
    edit.putBoolean(key, value);
    edit.apply();
  }
}
