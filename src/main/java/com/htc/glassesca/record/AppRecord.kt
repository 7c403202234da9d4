/*
 * Reads and writes device records that are kept as JSON strings in Settings properties. The paired
 * list is a JSON array of strings stored under one property, and slot RECORD_INDEX_EAE holds the
 * EAE record as a JSON object string. getPairedEae parses that slot, and setPairedEae rewrites it
 * while keeping the other slots. Each method that parses JSON catches its own exceptions, logs
 * them and falls back to an empty array or null. setPairedEae also catches every failure, so a
 * failed write shows up only in the log.
 */
package com.htc.glassesca.record

import android.content.Context
import com.htc.viveglass.sdk.DeviceInfo
import com.htc.viveglass.sdk.Log
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object AppRecord {
    const val LOG_TAG = "AppRecord"
    const val RECORD_INDEX_EAE = 0

    fun hasUnfinishedOobe(context: Context): Boolean {
        // Only the exact stored string "true" counts; any other value gives false.
        return Settings.getProperty(context, "has_unfinished_oobe") == "true"
    }

    fun hasPairedDevice(context: Context): Boolean {
        return getPairedDeviceIds(context).isNotEmpty()
    }

    fun getPairedDeviceIds(context: Context): Array<String> {
        return try {
            val str = Settings.getProperty(context, "paired_device_ids")
            // A stored value that is not a JSON array throws here, and the catch turns it into an
            // empty array.
            val array = JSONArray(str)
            val ids = Array(array.length()) { array.getString(it) }
            Log.d(LOG_TAG, "getPairedDeviceIds size: ${ids.size}")
            ids
        } catch (e: Exception) {
            Log.i(LOG_TAG, "getPairedDeviceIds failed: ${e.message}")
            emptyArray()
        }
    }

    fun getPairedEae(context: Context): PairedRecordEae? {
        var eae: PairedRecordEae? = null
        val ids = getPairedDeviceIds(context)
        if (ids.isNotEmpty()) {
            try {
                // The slot is expected to hold a JSON object; missing keys fall back to empty
                // strings and false rather than failing.
                val json = JSONObject(ids[RECORD_INDEX_EAE])
                val id = json.optString("id", "")
                val name = json.optString("name", "")
                val key = json.optString("key", "")
                val doMtkBleWA = json.optBoolean("do_mtk_ble_wa", false)
                eae = PairedRecordEae(id, name, key, doMtkBleWA)
            } catch (e: JSONException) {
                Log.i(LOG_TAG, "getPairedEae JSONException: ${e.message}")
                // Not a JSON object; treat the raw value as the id
                eae = PairedRecordEae(ids[RECORD_INDEX_EAE], "", "", false)
            } catch (e: Exception) {
                // Any other failure leaves eae null.
                Log.i(LOG_TAG, "getPairedEae failed: ${e.message}")
            }

            // An empty id, such as the "" padding written by setPairedEae or an object without
            // "id", is treated as no paired record.
            if (eae?.id?.isEmpty() == true) {
                eae = null
            }

            Log.i(LOG_TAG, "getPairedEae: $eae")
        }

        return eae
    }


    fun getDeviceInfo(context: Context): DeviceInfo? {
        return try {
            val str = Settings.getProperty(context, "device_info")
            // A value that is not a JSON object yields null, while missing fields inside a valid
            // object become empty strings.
            val json = JSONObject(str)
            val buildTaskId = json.optString("build_taskid", "")
            val cid = json.optString("cid", "")
            val mid = json.optString("mid", "")
            val sn = json.optString("sn", "")
            val romVersion = json.optString("rom_version", "")
            val model = json.optString("model", "")
            val btAddress = json.optString("bt_address", "")
            val wifiAddress = json.optString("wifi_address", "")
            val colorId = json.optString("colorid", "")
            DeviceInfo(
                buildTaskId,
                cid,
                mid,
                sn,
                romVersion,
                model,
                btAddress,
                wifiAddress,
                colorId
            )
        } catch (e: Exception) {
            Log.i(LOG_TAG, "getDeviceInfo failed: ${e.message}")
            null
        }
    }

    fun getAccountId(context: Context): String {
        return Settings.getProperty(context, "account_account_id")
    }

    fun setPairedEae(context: Context, record: PairedRecordEae) {
        try {
            // Load existing records
            val ids = getPairedDeviceIds(context).toMutableList()

            // Save new data to record
            val json = JSONObject()
            json.put("id", record.id)
            json.put("name", record.name)
            json.put("key", record.key)
            json.put("do_mtk_ble_wa", record.doMtkBleWA)

            // Pads the list so the EAE slot exists; with RECORD_INDEX_EAE 0, an empty list gets
            // one "" entry that is then overwritten.
            while (ids.size <= RECORD_INDEX_EAE) {
                ids.add("")
            }
            // Only the EAE slot is replaced, and any entries after it are written back unchanged.
            ids[RECORD_INDEX_EAE] = json.toString()

            val ary = JSONArray()
            for (id in ids) {
                ary.put(id)
            }
            // The whole array is stored again as one string, replacing the previous property
            // value.
            Settings.setProperty(context, "paired_device_ids", ary.toString())
            Log.i(LOG_TAG, "setPairedEae: $record")
        } catch (e: Exception) {
            Log.i(LOG_TAG, "setPairedEae failed: ${e.message}")
        }
    }
}
