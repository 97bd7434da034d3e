/*
 * Fetches search suggestions for a query over HTTP and returns them as a list of strings.
 * fetchSuggestions picks a Google or Baidu endpoint from the configured search engine, reads the
 * whole response into a buffer, then parses it by that engine's format. The locale's country and
 * language are cached in the companion on the first Google request and shared by all instances.
 * Network and JSON errors are logged and give back whatever was collected, usually an empty list.
 */
package unnamed

import android.util.Log
import com.bratavex.android.utils.AppConfig
import com.bratavex.android.utils.NetUtils
import com.bratavex.mirroring.bigscreen.SearchEngine
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SuggestionFetcher {

    companion object {
        /**
         * Set once from the default locale; later locale changes are not picked up.
         */
        private var locale: Locale? = null
        private var country: String? = null
        private var language: String? = null

        private val TAG = SuggestionFetcher::class.java.getName()
    }

    fun fetchSuggestions(query: String?): ArrayList<String> {
        val ret = ArrayList<String>()

        val jsonResults = StringBuilder()

        var conn: HttpURLConnection? = null

        var reader: InputStreamReader? = null

        // An unset engine means Google; only BAIDU selects the Baidu endpoint and its
        // callback-wrapped reply.
        val defaultSearchEngine = AppSettings.getSearchEngine() ?: SearchEngine.GOOGLE

        val isZh = defaultSearchEngine === SearchEngine.BAIDU
        var baseUrl = "https://suggestqueries.google.com/complete/search?client=chrome&q="
        if (isZh) {
            baseUrl = "https://suggestion.baidu.com/su?cb=window.baidu.sug&wd="
        }
        try {
            val MY_URL = StringBuilder(baseUrl)
            MY_URL.append(URLEncoder.encode(query, "utf8"))
            // Only the Google URL gets region (gl) and language (hl) parameters, e.g.
            // "&gl=US&hl=en".
            if (baseUrl == "https://suggestqueries.google.com/complete/search?client=chrome&q=") {
                if (locale == null) {
                    locale = Locale.getDefault()
                    country = locale!!.getCountry()
                    language = locale!!.getLanguage()
                }
                if (country != null) {
                    MY_URL.append("&gl=" + country)
                }
                if (language != null) {
                    MY_URL.append("&hl=" + language)
                }
            }
            val url = URL(BrowserPreferences.serviceUrl(MY_URL.toString()))
            conn = url.openConnection() as HttpURLConnection
            // Sends the stored cookie for the full request URL unless cookies are turned off in
            // AppConfig.
            if (!AppConfig.skipCookies) {
                val strdomain = url.toString()
                conn.setRequestProperty(
                    "Cookie",
                    NetUtils.getCookie(strdomain)
                )
            }
            val istream: InputStream = conn.inputStream

            // get charset
            var charset = NetUtils.extractCharset(conn.getHeaderField("Content-Type"))
            // Used when the Content-Type header names no charset.
            if (charset == null) {
                charset = "ISO-8859-1"
            }
            reader = InputStreamReader(istream, charset)
            val buff = CharArray(1024)
            var read: Int
            // Reads up to 1024 chars per pass until read returns -1.
            while (reader.read(buff).also { read = it } != -1) {
                jsonResults.append(buff, 0, read)
            }
        } catch (e: MalformedURLException) {
            Log.e(TAG, "Error processing Places API URL", e)
            // Returns an empty list; the finally block still disconnects and closes the reader.
            return ret
        } catch (e: IOException) {
            Log.e(TAG, "Error connecting to Places API", e)
            return ret
        } finally {
            conn?.disconnect()
            IoUtils.closeQuietly(reader)
        }

        try {
            // Create a JSON object hierarchy from the results
            if (isZh) {
                val s = jsonResults.toString()
                // The Baidu body is JSON inside a callback call, so only the text from the first
                // "{" to the last "}" is parsed.
                val start = s.indexOf("{")
                val end = s.lastIndexOf("}")
                // A body with no usable braces yields an empty list.
                if (start < 0 || end < start) {
                    return ret
                }
                val jobj =
                    JSONObject(s.substring(start, end + 1))

                // A reply without an "s" array yields an empty list.
                if (jobj.has("s")) {
                    val temp = jobj.getJSONArray("s")
                    for (i in 0 until temp.length()) {
                        ret.add(temp.getString(i))
                    }
                }
            } else {
                // The Google reply is a top-level array whose second element holds the
                // suggestions, e.g. ["foo",["foo bar","food"],...] gives ["foo bar","food"].
                val jsonObj = JSONArray(jsonResults.toString())
                val temp = jsonObj.getJSONArray(1)
                for (i in 0 until temp.length()) {
                    ret.add(temp.getString(i))
                }
            }
        } catch (e: JSONException) {
            // Suggestions added before the parse error stay in the returned list.
            Log.e(TAG, "Cannot process JSON results $jsonResults", e)
            AppUtils.logException(e)
        }

        return ret
    }
}
