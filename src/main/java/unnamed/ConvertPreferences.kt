/*
 * Stores and applies the user's choice about converting, as two boolean flags ("always convert"
 * and "never convert") in the preferences from MirroringPrefs.getPrefs. showConvertDialog reads
 * these flags first, and if either is set it calls the listener at once without showing anything.
 * Otherwise it builds a CheckBoxDialog whose convert and don't-convert handlers save the choice
 * and then call the matching listener method. The dialog's checkbox decides whether the choice is
 * kept. The public query and setter functions read and write the same two keys.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import com.bratavex.mirroring.util.connectsdkhelper.R

object ConvertPreferences {

    /**
     * A missing key reads as false, so a fresh install has neither flag set and the dialog is
     * shown.
     */
    private fun readAlwaysConvert(preferences: SharedPreferences): Boolean {
        return preferences.getBoolean("ts.convert.always", false)
    }

    private fun readNeverConvert(preferences: SharedPreferences): Boolean {
        return preferences.getBoolean("ts.dont.convert.always", false)
    }

    /**
     * This only delegates to readAlwaysConvert, so isAlwaysConvert and isAlwaysConvertSet return
     * the same value.
     */
    private fun checkAlwaysConvert(preferences: SharedPreferences): Boolean {
        return readAlwaysConvert(preferences)
    }

    /**
     * Each flag is stored as its argument ANDed with apply, so apply=false clears both keys. For
     * example, a convert click with the box checked writes always=true and never=false. The same
     * click with the box unchecked writes both as false, and the dialog appears again next time.
     */
    private fun writeConvertChoice(
        preferences: SharedPreferences,
        apply: Boolean,
        alwaysConvert: Boolean,
        neverConvert: Boolean
    ) {
        val edit = preferences.edit()
        edit.putBoolean("ts.dont.convert.always", neverConvert && apply)
        edit.putBoolean("ts.convert.always", alwaysConvert && apply)
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read right after this sees the new choice.
        edit.apply()
    }

    @JvmStatic
    fun showConvertDialog(activity: Activity, callback: ConvertChoiceListener) {
        val preferences = MirroringPrefs.getPrefs(activity)
        // The always flag is checked before the never flag, so if both are true (possible through
        // setConvertChoice), onConvert wins.
        if (checkAlwaysConvert(preferences)) {
            callback.onConvert()
            return
        }
        if (readNeverConvert(preferences)) {
            callback.onDontConvert()
            return
        }
        // The positive button converts and the negative one does not.
        val builder = CheckBoxDialog.Builder(activity)
            .setNeutralButton(R.string.convert_dialog_neutral_button)
            .setPositiveButton(R.string.convert_dialog_convert_button) { dialog, which, checked ->
                onConvertClicked(preferences, callback, dialog, which, checked)
            }
            .setNegativeButton(R.string.convert_dialog_dont_convert_button) { dialog, which, checked ->
                onDontConvertClicked(preferences, callback, dialog, which, checked)
            }
            .setTitleRes(R.string.convert_dialog_title)
        // If the activity is not alive, no dialog is shown and the listener receives no call at
        // all.
        if (UiUtils.isActivityAlive(activity)) {
            builder.show()
        }
    }

    /**
     * The choice is saved before onConvert runs, so a listener that calls isAlwaysConvert already
     * sees the stored value.
     */
    private fun onConvertClicked(
        preferences: SharedPreferences,
        callback: ConvertChoiceListener,
        dialog: DialogInterface?,
        which: Int,
        checked: Boolean
    ) {
        writeConvertChoice(preferences, checked, true, false)
        callback.onConvert()
    }

    /**
     * Mirror of onConvertClicked: it stores never=checked and always=false, then calls
     * onDontConvert.
     */
    private fun onDontConvertClicked(
        preferences: SharedPreferences,
        callback: ConvertChoiceListener,
        dialog: DialogInterface?,
        which: Int,
        checked: Boolean
    ) {
        writeConvertChoice(preferences, checked, false, true)
        callback.onDontConvert()
    }

    @JvmStatic
    fun isAlwaysConvert(context: Context): Boolean {
        val preferences = MirroringPrefs.getPrefs(context)
        return checkAlwaysConvert(preferences)
    }

    @JvmStatic
    fun isNeverConvert(context: Context): Boolean {
        val preferences = MirroringPrefs.getPrefs(context)
        return readNeverConvert(preferences)
    }

    @JvmStatic
    fun isAlwaysConvertSet(context: Context): Boolean {
        val preferences = MirroringPrefs.getPrefs(context)
        return checkAlwaysConvert(preferences)
    }

    /**
     * Unlike the dialog path, this always applies and stores both arguments exactly as given.
     */
    @JvmStatic
    fun setConvertChoice(context: Context, alwaysConvert: Boolean, neverConvert: Boolean) {
        val preferences = MirroringPrefs.getPrefs(context)
        writeConvertChoice(preferences, true, alwaysConvert, neverConvert)
    }
}
