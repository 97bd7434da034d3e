/*
 * Static helpers over one private SharedPreferences file, giving typed access to a few casting
 * flags plus generic save and remove methods keyed by caller-supplied strings. Reads go through
 * getPrefs and writes through edit, and each save and remove helper commits its change with
 * apply().
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public class MirroringPrefs {

    /**
     * MODE_PRIVATE limits the file to this app, and every helper here reads and writes this same
     * named file.
     */
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("com.bratavex.mirroring.prefs", Context.MODE_PRIVATE);
    }

    /**
     * Returns a new editor whose changes take effect only once apply or commit is called on it.
     */
    public static SharedPreferences.Editor edit(Context context) {
        return getPrefs(context).edit();
    }

    public static boolean contains(Context context, String key) {
        return getPrefs(context).contains(key);
    }

    /**
     * Shared by isDontUseSubtitles and setDontUseSubtitles so both touch the same entry.
     */
    public static String dontUseSubtitlesKey = "cast.dontusesubtitles";

    public static boolean isDontUseSubtitles(Context context) {
        // Returns false until the key has been written.
        return getPrefs(context).getBoolean(dontUseSubtitlesKey, false);
    }

    public static boolean isShowedDozeHint(Context context) {
        return getPrefs(context).getBoolean("cast.showed_doze_hint", false);
    }

    public static boolean isShowedDozeMiniHint(Context context) {
        return getPrefs(context).getBoolean("cast.showed_doze_mini_hint", false);
    }

    public static void removePref(Context context, String pref) {
        SharedPreferences.Editor editor = MirroringPrefs.edit(context);
        editor.remove(pref);
        // apply updates the in-memory values at once and writes to disk in the background,
        // reporting no failure to the caller.
        editor.apply();
    }

    public static void setDontUseSubtitles(Context context, boolean dontUseSubtitles) {
        savePrefBoolean(context, dontUseSubtitlesKey, dontUseSubtitles);
    }
    public static void savePrefInt(Context context, String key, int value) {
        edit(context).putInt(key, value).apply();
    }
    public static void savePrefLong(Context context, String key, long value) {
        edit(context).putLong(key, value).apply();
    }


    public static void savePrefString(Context context, String key, String value) {
        SharedPreferences.Editor editor = edit(context);
        editor.putString(key, value);
        editor.apply();
    }

    public static void savePrefBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = edit(context);
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void setShowedDozeHint(Context context, boolean value) {
        savePrefBoolean(context, "cast.showed_doze_hint", value);
    }

    public static void setShowedDozeMiniHint(Context context, boolean value) {
        savePrefBoolean(context, "cast.showed_doze_mini_hint", value);
    }
}
