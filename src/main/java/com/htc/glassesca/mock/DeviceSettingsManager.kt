/*
 * Exposes settings commands to the device as suspend functions and answers the device's ping
 * requests. Each query builds JSON with CommandHelper, passes it to the inherited dispatch with a
 * callback, and suspends until that callback parses the reply with Gson and resumes the caller.
 * The listener handed to the base class with "settings" reaches this class through getInstance, so
 * init must have run before a ping arrives.
 */
package com.htc.glassesca.mock

import android.content.Context

import com.google.gson.Gson
import com.htc.viveglass.sdk.Log

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

class DeviceSettingsManager(context: Context) : BaseDeviceManager(context, "settings", object :
    CommandListener {
    val LOG_TAG = "DeviceSettingsManager"
    /**
     * Only the "ping" action gets a reply; any other action is logged with its raw JSON and
     * dropped.
     */
    override fun onReceiveCommand(jsonStr: String) {
        val jObj = CommandHelper.parseJSON(jsonStr)
        when (jObj.action) {
            "ping" -> {
                Log.i(LOG_TAG, "PING received, rid: ${jObj.rid}")
                getInstance().ping(jObj.rid)
            }

            else -> {
                Log.i(LOG_TAG, "OTHER: $jsonStr")
            }
        }
    }
}) {

    override var LOG_TAG: String = "DeviceSettingsManager"

    // Fails with TimeoutCancellationException if no reply arrives within COMMAND_TIMEOUT_MSEC, and
    // returns null if dispatch reports that the command was not sent.
    suspend fun getDeviceInfo(): Commands.JsonGetDeviceInfoRes? = withTimeout(COMMAND_TIMEOUT_MSEC) {
        suspendCancellableCoroutine { cont ->
            val json = CommandHelper.genGetDeviceInfo()
            val sendResult = dispatch(json!!) { response -> // called when a corresponding response is received
                if (response is String) {
                    val res = Gson().fromJson(response, Commands.JsonGetDeviceInfoRes::class.java)
                    // The isActive check keeps a late or second reply from resuming a continuation
                    // that has already completed.
                    if (cont.isActive) cont.resume(res)
                }
                true
            }
            if (!sendResult) {
                if (cont.isActive) cont.resume(null)
            }
        }
    }

    // Follows the same flow as getDeviceInfo, except that a failed dispatch raises
    // Exception("dispatch failed") instead of returning null.
    suspend fun getLanguage() : Commands.JsonGetLanguageRes? = withTimeout(COMMAND_TIMEOUT_MSEC) {
        suspendCancellableCoroutine { cont ->
            val json = CommandHelper.genGetLanguage()
            val sendResult = dispatch(json!!) { response -> // called when a corresponding response is received
                if (response is String) {
                    val res = Gson().fromJson(response, Commands.JsonGetLanguageRes::class.java)
                    if (cont.isActive) cont.resume(res)
                }
                true
            }
            if (!sendResult) {
                if (cont.isActive) cont.resumeWithException(Exception("dispatch failed"))
            }
        }
    }

    // No timeout wraps this call or getSupportFeature. The caller stays suspended until a String
    // reply arrives, dispatch fails and null is returned, or the caller's coroutine is cancelled.
    suspend fun setAppInteractionMode(enable: Boolean, clientKey: String? = null): Commands.JsonSetAppInteractionModeRes? =
        suspendCancellableCoroutine { cont ->
            val json = CommandHelper.genSetAppInteractionMode(enable, clientKey)
            val sendResult = dispatch(json!!) { response ->
                if (response is String) {
                    val res = Gson().fromJson(response, Commands.JsonSetAppInteractionModeRes::class.java)
                    if (cont.isActive) cont.resume(res)
                }
                true
            }
            if (!sendResult) {
                if (cont.isActive) cont.resume(null)
            }
        }

    suspend fun getSupportFeature(): Commands.JsonGetDeviceSupportRes? =
        suspendCancellableCoroutine { cont ->
            val json = CommandHelper.genGetSupportFeature()
            val sendResult = dispatch(json!!) { response ->
                if (response is String) {
                    val res = Gson().fromJson(response, Commands.JsonGetDeviceSupportRes::class.java)
                    if (cont.isActive) cont.resume(res)
                }
                true
            }
            if (!sendResult) {
                if (cont.isActive) cont.resume(null)
            }
        }

    // Sent straight through CommandManager rather than dispatch, so no response callback is
    // registered.
    private fun ping(rid: Int) {
        val json = CommandHelper.genPing(rid)
        CommandManager.sendCommand(json!!)
    }

    companion object {
        @Volatile
        private var instance: DeviceSettingsManager? = null
        /**
         * Double-checked locking on the volatile field creates at most one instance; later calls
         * return it and ignore their context.
         */
        fun init(context: Context): DeviceSettingsManager {
            return instance ?: synchronized(this) {
                instance ?: DeviceSettingsManager(context).also { instance = it }
            }
        }

        /**
         * Throws NullPointerException until init has stored an instance.
         */
        fun getInstance() = instance!!
    }
}
