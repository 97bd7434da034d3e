/*
 * Each invocation Base64-decodes a fixed string and returns it with surrounding whitespace
 * trimmed.
 */
package unnamed

import com.bratavex.android.utils.StringUtils

object DecodedStringTrimmerD : () -> String {
    override operator fun invoke(): String {
        return StringUtils.decodeBase64("").trim()}
}
