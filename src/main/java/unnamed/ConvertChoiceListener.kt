package unnamed

/**
 * Answer of the HLS-to-TS convert question (ConvertPreferences.showConvertDialog), given at once
 * when the user stored a choice.
 */
interface ConvertChoiceListener {
    fun onConvert()
    fun onDontConvert()
}
