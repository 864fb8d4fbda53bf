/*
 * Gson hooks map NameId to and from a JSON string, and deserialization returns a non-null value
 * even when the input element is absent.
 */
package ralmeLor.common

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

// Writes a NameId as its plain string identifier and reads it back
class NameIdJsonAdapter : JsonSerializer<NameId>, JsonDeserializer<NameId> {

    override fun serialize(src: NameId?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
        // A null NameId is written as an empty string rather than JSON null, so the output is
        // always a string primitive.
        val srcString = src?.toString() ?: ""
        return JsonPrimitive(srcString)
    }

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): NameId {
        val res = json?.asString?.let {
            NameId.fromString(it)
        }
        // A missing element or a null from fromString falls back to UNKNOWN_DEVICE_NAME_ID.
        return res ?: NameId.UNKNOWN_DEVICE_NAME_ID
    }

}
