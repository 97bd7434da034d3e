/*
 * Keeps an EditText holding a whole number from zero to max. The text is saved before each edit,
 * and an edit that leaves a value outside that range is reverted to the saved text.
 */
package com.bratavex.mirroring.util.connectsdkhelper.ui

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import unnamed.AppUtils

internal class MaxValueTextWatcher(val text: EditText, val max: Int) : TextWatcher {
    var previousText: String? = null

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        previousText = text.text.toString()
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        val newValue = try {
            s.toString().toInt()
        } catch (n: NumberFormatException) {
            AppUtils.logException(Exception("Got a non number $s"))
            -1
        }
        // Unparsable input becomes -1, so it is reverted too; for example, with max 100, typing
        // 150 restores the prior text.
        if (newValue > max || newValue < 0) {
            text.setText(previousText)
        }
    }

    override fun afterTextChanged(s: Editable) {
    }
}
