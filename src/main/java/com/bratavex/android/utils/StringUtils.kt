/*
 * Gathers stateless string helpers used across the app: Base64 round trips, whitespace tests and
 * trimming, title sanitizing, checksums and hashes, random tokens, and e-mail, digit and URL
 * matching. Each method is a static entry point for Java callers. The only shared state is a
 * single CRC32 instance, guarded by a lock, and one Random.
 */
package com.bratavex.android.utils

import android.text.TextUtils
import android.util.Base64
import android.util.Patterns
import java.io.UnsupportedEncodingException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.Random
import java.util.regex.Pattern
import java.util.zip.CRC32
import java.util.zip.Checksum

object StringUtils {
    /**
     * One checksum object is reused by every call, so crc32Of must reset it and read its value
     * while holding the lock.
     */
    private val crc: Checksum = CRC32()
    private val random = Random()
    /**
     * The star also matches an empty string, so isNumeric is true for "" and for input that trims
     * to "".
     */
    private val digitsPattern = Pattern.compile("^[0-9]*$")

    @JvmStatic
    @Throws(UnsupportedEncodingException::class)
    fun decodeBase64(input: String): String {
        // Decodes the Base64 text first and then reads the bytes as UTF-8, the reverse of
        // encodeBase64.
        return String(Base64.decode(input, Base64.DEFAULT), Charsets.UTF_8)
    }

    @JvmStatic
    @Throws(UnsupportedEncodingException::class)
    fun encodeBase64(input: String): String {
        // Base64.DEFAULT adds line breaks to long output, and decodeBase64 accepts them.
        return String(Base64.encode(input.toByteArray(charset("UTF-8")), Base64.DEFAULT), Charsets.UTF_8)
    }

    @JvmStatic
    fun isBlank(s: String?): Boolean {
        val str: String? = s
        // A null string counts as blank and goes straight to the final return.
        if (str != null) {
            // trim characters <= ' ' from both ends
            var flag = false
            var i = 0
            var length = str.length - 1
            // First advances i past leading characters at or below ' '. Once a visible character
            // sets flag, it walks length back over trailing ones. Example: " \tab\n" gives i=2,
            // length=3 and tmp "ab".
            while (i <= length) {
                val c = if (!flag) str[i] else str[length]
                val match = c <= ' '
                if (!flag) {
                    if (!match) {
                        flag = true
                    } else {
                        i++
                    }
                } else if (match) {
                    length--
                } else {
                    break
                }
            }
            val tmp = str.subSequence(i, length + 1).toString()
            // tmp is empty only when every character is at or below ' ', so "\t \n" returns true
            // and " a " returns false.
            if (!TextUtils.isEmpty(tmp) && !TextUtils.isEmpty(
                    str.replace("\t", "")
                )) {
                return false
            }
        }
        return true
    }

    @JvmStatic
    fun sanitizeTitle(title: String): String {
        var `val`: String? = title
        // Empty input is returned unchanged.
        if (TextUtils.isEmpty(`val`)) {
            return `val`!!
        }
        `val` = `val`!!.replace("[^\\x00-\\x7F]".toRegex(), "")
        `val` = `val`.replace("[\\p{Cntrl}&&[^\r\n\t]]".toRegex(), "")
        // After the three passes, only printable ASCII 0x20 to 0x7E is left. \p{C} also matches
        // \r, \n and \t, and DEL was removed by the Cntrl pass.
        `val` = `val`.replace("\\p{C}".toRegex(), "")
        return `val`
    }

    @JvmStatic
    fun crc32Of(str: String): Long {
        val chars = str.toByteArray(Charsets.UTF_8)

        synchronized(crc) {
            crc.reset()
            // The bytes are UTF-8, so a non-ASCII character adds several bytes to the checksum.
            crc.update(chars, 0, chars.size)

            return crc.value
        }
    }

    @JvmStatic
    fun randomAlphanumeric(length: Int): String {
        val AB = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890"

        val sb = StringBuffer()
        // A length of zero or less returns "". Otherwise it draws exactly length characters from
        // the 62-character alphabet.
        if (length > 0) {
            var i = 0
            while (true) {
                sb.append(AB[random.nextInt(AB.length)])
                i++
                if (i >= length) {
                    break
                }
            }
        }
        return sb.toString()
    }

    @JvmStatic
    fun isValidEmail(emailStr: String): Boolean {
        // Lowercases with the device locale and trims control characters and spaces before
        // matching Android's built-in address pattern.
        val email = emailStr.lowercase(Locale.getDefault()).trim { it <= ' ' }
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    @JvmStatic
    fun isNumeric(string: String): Boolean {
        // Accepts ASCII digits only: "-1", "1.5" and " 12a" are false, while " 42 " is true after
        // the trim.
        return digitsPattern.matcher(string.trim { it <= ' ' }).matches()
    }

    @JvmStatic
    fun extractUrls(input: String?): ArrayList<String> {
        val result = ArrayList<String>()
        val pattern = "\\(?\\b((http|https|rtmp|rtsp)://|www[.])[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]"
        val m = Pattern.compile(pattern).matcher(input ?: "")
        while (m.find()) {
            var urlStr = m.group()
            if (urlStr.startsWith("(") && urlStr.endsWith(")")) {
                urlStr = urlStr.substring(1, urlStr.length - 1)
            }
            result.add(urlStr)
        }
        return result
    }

    @JvmStatic
    fun trimOrNull(s: String?): String? {
        val str: String? = s
        // Uses the same two-ended scan as isBlank. An all-whitespace string ends with i past
        // length and yields "", and only null input returns null.
        if (str != null) {
            // trim characters <= ' ' from both ends
            var flag = false
            var i = 0
            var length = str.length - 1
            while (i <= length) {
                val c = if (!flag) str[i] else str[length]
                val match = c <= ' '
                if (!flag) {
                    if (!match) {
                        flag = true
                    } else {
                        i++
                    }
                } else if (match) {
                    length--
                } else {
                    return str.subSequence(i, length + 1).toString()
                }
            }
            return str.subSequence(i, length + 1).toString()
        }
        return null
    }

    fun md5(s: String): String {
        try {
            // Create MD5 Hash
            val digest = MessageDigest
                .getInstance("MD5")
            digest.update(s.toByteArray(Charsets.UTF_8))
            val messageDigest = digest.digest()

            // Create Hex String
            val hexString = StringBuilder()
            for (aMessageDigest in messageDigest) {
                // Masks the signed byte to 0..255 and left-pads it, so 0x0A becomes "0a". The
                // result is always 32 lowercase hex characters.
                var h = Integer.toHexString(0xFF and aMessageDigest.toInt())
                while (h.length < 2)
                    h = "0$h"
                hexString.append(h)
            }
            return hexString.toString()

        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }

        // Returns "" only when the platform lacks an MD5 provider.
        return ""
    }
}
