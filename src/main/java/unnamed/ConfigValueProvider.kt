/*
 * Returns a trimmed, Base64-decoded string, choosing its encoded input by whether debug mode is
 * on.
 */
package unnamed

import com.bratavex.android.utils.DebugFlags
import com.bratavex.android.utils.StringUtils

object ConfigValueProvider : () -> String {
    override fun invoke(): String {
        val prefix = if (DebugFlags.isDebugEnabled()) "" else ""
        return StringUtils.decodeBase64(prefix).trim()
    }
}
