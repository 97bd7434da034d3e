/*
 * Each invocation Base64-decodes a fixed string and returns it with surrounding whitespace
 * trimmed.
 */
package unnamed

import com.bratavex.android.utils.StringUtils

object DecodedStringTrimmerA : () -> String {
    override operator fun invoke(): String {
        return StringUtils.decodeBase64("").trim()}
}
