package com.bratavex.mirroring.bigscreen

import androidx.appcompat.app.AppCompatDelegate
import unnamed.AppSettings

/**
 * Three choices:
 * - light mode
 * - dark mode
 * - follow system
 * */
enum class ThemeMode(val value: Int) {
    /**
     * The fromValue function maps these ints back, so renumbering changes which mode a stored int
     * selects.
     */
    SYSTEM(0), DARK(1), LIGHT(2);

    companion object {
        /**
         * @return the [ThemeMode] with the given value, or [SYSTEM] if none matches
         * */
        fun fromValue(value: Int): ThemeMode {
            // Unknown values, for example 7 or -1, fall back to SYSTEM.
            return when (value) {
                SYSTEM.value -> SYSTEM
                LIGHT.value -> LIGHT
                DARK.value -> DARK
                else -> SYSTEM
            }
        }

        /**
         * Sets the default night mode to the selected [ThemeMode]
         * */
        fun applyNightMode() {
            // Every constant needs a branch here, or selecting it would leave the default night
            // mode unchanged.
            when (AppSettings.getAppMode()) {
                SYSTEM ->
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                LIGHT ->
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                DARK ->
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        }
    }
}
