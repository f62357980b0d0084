/*
 * Gson deserializer that builds a Log by reading sqn, name and ts directly and turning info into
 * null, a list or a string.
 */
package z9.drivers.fath.tanlock.api.om

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class LogDeserializer : JsonDeserializer<Log> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): Log {
        val obj = json.asJsonObject
        // A missing or mistyped sqn, name or ts key throws here rather than defaulting.
        val sqn = obj["sqn"].asInt
        val name = obj["name"].asString
        val ts = obj["ts"].asInt

        val infoElement = obj["info"]
        val info: Any? = when {
            infoElement == null || infoElement.isJsonNull -> null
            infoElement.isJsonArray -> {
                context.deserialize<List<Any>>(infoElement, object : TypeToken<List<Any>>() {}.type)
            }
            // Numbers and booleans become strings and lose their type, and JSON objects fall to
            // null.
            infoElement.isJsonPrimitive -> infoElement.asString
            else -> null
        }
        return Log(sqn, name, ts, info)
    }
}
