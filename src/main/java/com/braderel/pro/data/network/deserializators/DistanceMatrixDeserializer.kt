/*
 * Turns distance-matrix JSON into a DistanceMatrixResponse by copying the Gson tree into an
 * org.json JSONObject and reading the first inner array under "results", where each entry supplies
 * integer id, duration and distance. A missing object, "results" key or inner array throws, but a
 * failure while reading the entries is reported through ErrorUtils and the response is returned
 * without results set.
 */
package com.braderel.pro.data.network.deserializators

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.braderel.pro.data.network.response.geo.DistanceMatrixResponse
import com.braderel.pro.data.network.response.geo.DurationResultItem
import com.braderel.pro.util.ErrorUtils
import java.lang.reflect.Type
import org.json.JSONObject

class DistanceMatrixDeserializer : JsonDeserializer<DistanceMatrixResponse> {

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): DistanceMatrixResponse {
        val obj = json?.asJsonObject ?: throw IllegalArgumentException("Unknown distance matrix format")
        val result = DistanceMatrixResponse()
        val rawData = JSONObject(obj.toString())
        val data = rawData.getJSONArray("results")
        val dataResult = ArrayList<DurationResultItem>()
        // Only results[0] is read, so {"results":[[{...},{...}]]} yields two items and any further
        // inner arrays are ignored.
        val dataItems = data.getJSONArray(0)
        runCatching {
            for (index in 0 until dataItems.length()) {
                val item = dataItems.getJSONObject(index)
                dataResult.add(
                    DurationResultItem(
                        item.getInt("id"),
                        item.getInt("duration"),
                        item.getInt("distance")
                    )
                )
            }
            // This assignment runs only after every entry parses, so one bad entry leaves results
            // unset rather than partial.
            result.results = dataResult
        }.onFailure {
            ErrorUtils.reportException(it, dataItems.toString())
        }
        return result
    }
}
