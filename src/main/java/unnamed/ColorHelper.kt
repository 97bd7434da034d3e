package unnamed

/**
 * Colours for the web receiver's subtitle style: a CSS "#RRGGBB" string (the alpha goes
 * separately as an opacity).
 */
object ColorHelper {
    @JvmStatic
    fun formatColor(color: Int): String = String.format("#%06X", 0xFFFFFF and color)
}
