/*
 * Keeps the most recent 100 JSON command strings and looks them up by request id plus optional
 * filters. add evicts the oldest entry once the pool exceeds its cap. find parses each entry with
 * Gson and returns the first match. removeJson deletes one string equal to the one given.
 */
package com.htc.glassesca.connection

import com.google.gson.Gson
import com.htc.glassesca.mock.Commands

class RequestPool {
    val MAX_POOL_SIZE = 100
    private val dataPool = mutableListOf<String>()
    val LOG_TAG = "RequestPool"

    fun add(jsonString: String) {
        dataPool.add(jsonString)
        // The list keeps insertion order, so adding the 101st string drops index 0, the oldest.
        if (dataPool.size > MAX_POOL_SIZE) {
            dataPool.removeAt(0)
        }
    }

    fun find(
        rid: Int,
        msgType: String?,
        action: String?,
        fileName: String?,
        metadata: Any,
        useAndCondition: Boolean?
    ): String {
        // Entries are parsed again on every call, the first match in insertion order wins, and no
        // match gives an empty string rather than null.
        val matchedCmd = dataPool.find { jsonString ->
            val json = Gson().fromJson(jsonString, Commands.JsonBase::class.java)

            // first metadata entry, or an empty map if there is none
            val metadataFirst = json.metadata?.firstOrNull() ?: emptyMap()

            // match the given entries against metadataFirst (all of them or any of them);
            // a null value only requires the key to be present
            fun matchMetadata(given: Map<String, Any?>): Boolean {
                // Null or false selects any-match. With an empty given map, all() is true and
                // any() is false, so an empty filter passes only in AND mode.
                return if (useAndCondition == true) {
                    given.all { (key, value) ->
                        if (value == null) metadataFirst.containsKey(key)
                        else metadataFirst[key] == value
                    }
                } else {
                    given.any { (key, value) ->
                        if (value == null) metadataFirst.containsKey(key)
                        else metadataFirst[key] == value
                    }
                }
            }

            // check matches
            json.rid == rid &&
                    (msgType == null || json.msg_type == msgType) &&
                    (action == null || json.action == action) &&
                    (fileName == null || metadataFirst["photo_name"] == fileName ||
                            metadataFirst["video_name"] == fileName ||
                            metadataFirst["voice_name"] == fileName || metadataFirst["name"] == fileName) &&
                    matchMetadata(metadata as Map<String, Any?>)
        }

        return matchedCmd ?: ""
    }

    fun removeJson(json: String): Boolean {
        // Equality lookup, so only the first of several identical strings is removed.
        val index = dataPool.indexOf(json)
        return if (index >= 0) {
            dataPool.removeAt(index) != null // true if remove elements successfully
        } else {
            false
        }
    }
}
