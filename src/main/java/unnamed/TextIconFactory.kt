/*
 * Draws a square bitmap holding a filled circle, coloured from the trimmed name's hash, with the
 * name's first character in white over it, and wraps the bitmap as a drawable.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import java.util.Locale

/** Letter icons for lists without artwork: the first letter of a name on a circle coloured from the name. */
object TextIconFactory {
    private const val SIZE_DP = 48

    @JvmStatic
    fun create(context: Context, name: String?): Drawable {
        val size = (SIZE_DP * context.resources.displayMetrics.density).toInt()
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val text = name?.trim().orEmpty()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // Masking the sign bit keeps the remainder in 0..359, so a given name always gets the same
        // hue. A null name and a blank name both become the empty string.
        val hue = ((text.hashCode() and 0x7fffffff) % 360).toFloat()
        paint.color = Color.HSVToColor(floatArrayOf(hue, 0.5f, 0.7f))
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        if (text.isNotEmpty()) {
            paint.color = Color.WHITE
            paint.textSize = size / 2f
            paint.textAlign = Paint.Align.CENTER
            // Takes the whole first code point, so a character outside the BMP is not split in
            // half.
            val letter = text.substring(0, text.offsetByCodePoints(0, 1)).uppercase(Locale.getDefault())
            // Adding half of ascent plus descent centres the glyphs vertically on the circle.
            canvas.drawText(letter, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint)
        }
        return BitmapDrawable(context.resources, bitmap)
    }
}
