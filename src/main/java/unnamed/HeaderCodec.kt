package unnamed

import androidx.room.TypeConverter
import org.json.JSONException
import org.json.JSONObject

/**
 * Stores a map of request headers in one text column as a JSON object, {"User-Agent":"A"}, and
 * reads it back. Null stays null both ways.
 */
class HeaderCodec {

    @TypeConverter
    fun encode(headers: Map<String, String>?): String? {
        return if (headers == null) null else JSONObject(headers).toString()
    }

    @TypeConverter
    fun decode(value: String?): Map<String, String>? {
        if (value == null) {
            return null
        }
        val headers = LinkedHashMap<String, String>()
        try {
            val json = JSONObject(value)
            for (key in json.keys()) {
                headers[key] = json.getString(key)
            }
        } catch (e: JSONException) {
            android.util.Log.w("HeaderCodec", "Unreadable headers $value", e)
        }
        return headers
    }
}
