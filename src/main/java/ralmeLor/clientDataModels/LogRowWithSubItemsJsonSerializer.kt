/*
 * Gson serializer that rebuilds each row as a plain LogRow from its message, type and time and
 * hands that to the context for output.
 */
package ralmeLor.clientDataModels

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import ralmeLor.progress.log.LogRow
import ralmeLor.progress.log.LogRowWithSubItems

internal class LogRowWithSubItemsJsonSerializer : JsonSerializer<LogRowWithSubItems>
{
    override fun serialize(src: LogRowWithSubItems?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement
    {
        // Sub items are dropped; only the row itself is serialized
        return src?.let {
            val simpleRow = LogRow(it.Message, it.Type, it.Time)
            // A null context, like a null src, falls through to an empty JsonObject.
            context?.serialize(simpleRow)
        } ?: JsonObject()
    }
}
