/*
 * Gson serializer that writes a RalmeLorResult as a JSON object holding the final result's enum
 * name and an array of its log rows; a null source yields an empty object.
 */
package ralmeLor.clientDataModels

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

internal class RalmeLorResultJsonSerializer : JsonSerializer<RalmeLorResult>
{
    override fun serialize(src: RalmeLorResult?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement
    {
        return JsonObject().also {
            if (src == null)
                return@also

            with(src) {
                it.addProperty("finalResult", finalResult.name)
                it.add("log", JsonArray().also {
                    // Each row from GetRows(0) is serialized by the context; if the context is
                    // null, Gson's JsonArray stores a JSON null for that row.
                    for (row in log.GetRows(0))
                        it.add(context?.serialize(row))
                })
            }
        }
    }
}
