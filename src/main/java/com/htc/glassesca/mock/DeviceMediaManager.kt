/*
 * Sends media commands (start and stop video or audio streaming, request a photo) to a device over
 * the "media" channel of the base manager, and turns each reply into a suspend result. Each
 * suspend method builds a command, passes it to dispatch with a reply callback, parses the JSON
 * reply with Gson and resumes the waiting coroutine. If no reply arrives within
 * COMMAND_TIMEOUT_MSEC, withTimeout cancels the wait. One shared instance is created by init, and
 * getInstance only works after that.
 */
package com.htc.glassesca.mock

import android.content.Context
import com.google.gson.Gson
import com.htc.viveglass.sdk.Log
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class DeviceMediaManager(context: Context) : BaseDeviceManager(context, "media", object : CommandListener {
    val LOG_TAG = "DeviceMediaManager"
    override fun onReceiveCommand(jsonStr: String) {
        val cmd = CommandHelper.parseJSON(jsonStr)
        // Only "notify_changed" gets its own log tag; every other action is logged under OTHER,
        // and neither branch acts on the command.
        when (cmd.action) {
            "notify_changed" -> {
                Log.i(LOG_TAG, "GET_DEVICE_STATUS: $jsonStr")
            }
            else -> {
                Log.i(LOG_TAG, "OTHER: $jsonStr")
            }
        }
    }
}) {

    override var LOG_TAG = "DeviceMediaManager"

    // Load the singleton
    companion object {
        @Volatile
        private var INSTANCE: DeviceMediaManager? = null
        /**
         * The first check skips the lock once an instance exists, and the second check under the
         * lock stops two concurrent callers from each building one; a later call with another
         * context returns the existing instance.
         */
        fun init(context: Context) =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: DeviceMediaManager(context).also { INSTANCE = it }
            }
        /**
         * Throws NullPointerException if init has not been called yet.
         */
        fun getInstance() = INSTANCE!!
    }

    // Resolves to the result field of the first metadata entry in the reply, fails with "dispatch
    // failed" when dispatch returns false, and throws TimeoutCancellationException when no reply
    // comes in time.
    suspend fun startStreaming(format: StreamingManagerBridge.StreamingFormat,
                               isShortcut: Boolean)
    : Int {
        return withTimeout(COMMAND_TIMEOUT_MSEC) {
            suspendCancellableCoroutine<Int> { continuation ->
                if (!dispatch(CommandHelper.genStartStreaming(format)!!) { msg ->
                        if (msg is String) {
                            val jsonRes: Commands.JsonBaseRes = Gson().fromJson(msg, Commands.JsonBaseRes::class.java)
                            // The isActive guard stops a second reply, or one arriving after the
                            // timeout cancelled the wait, from resuming again; resuming an already
                            // resumed continuation throws.
                            if (continuation.isActive) continuation.resume(jsonRes.metadata[0].result)
                        }
                        true
                    } && continuation.isActive) continuation.resumeWithException(Exception("dispatch failed"))
            }
        }
    }

    // Uses the same dispatch-and-await pattern as startStreaming, with a command that takes no
    // format.
    suspend fun stopStreaming(): Int {
        return withTimeout(COMMAND_TIMEOUT_MSEC) {
            suspendCancellableCoroutine<Int> { continuation ->
                if (!dispatch(CommandHelper.genStopStreaming()!!) { msg ->
                        if (msg is String) {
                            val jsonRes: Commands.JsonBaseRes = Gson().fromJson(msg, Commands.JsonBaseRes::class.java)
                            if (continuation.isActive) continuation.resume(jsonRes.metadata[0].result)
                        }
                        true
                    } && continuation.isActive) continuation.resumeWithException(Exception("dispatch failed"))
            }
        }
    }

    // Sends the audio format command and returns the first metadata result code, as startStreaming
    // does for video.
    suspend fun startAudioStreaming(format: StreamingManagerBridge.AudioStreamingFormat,
                               isShortcut: Boolean)
            : Int {
        return withTimeout(COMMAND_TIMEOUT_MSEC) {
            suspendCancellableCoroutine<Int> { continuation ->
                if (!dispatch(CommandHelper.genStartAudioStreaming(format)!!) { msg ->
                        if (msg is String) {
                            val jsonRes: Commands.JsonBaseRes = Gson().fromJson(msg, Commands.JsonBaseRes::class.java)
                            if (continuation.isActive) continuation.resume(jsonRes.metadata[0].result)
                        }
                        true
                    } && continuation.isActive) continuation.resumeWithException(Exception("dispatch failed"))
            }
        }
    }

    suspend fun stopAudioStreaming(): Int {
        return withTimeout(COMMAND_TIMEOUT_MSEC) {
            suspendCancellableCoroutine<Int> { continuation ->
                if (!dispatch(CommandHelper.genStopAudioStreaming()!!) { msg ->
                        if (msg is String) {
                            val jsonRes: Commands.JsonBaseRes = Gson().fromJson(msg, Commands.JsonBaseRes::class.java)
                            if (continuation.isActive) continuation.resume(jsonRes.metadata[0].result)
                        }
                        true
                    } && continuation.isActive) continuation.resumeWithException(Exception("dispatch failed"))
            }
        }
    }

    // Returns the whole parsed photo reply rather than a single result code.
    suspend fun requestPhoto(): Commands.JsonRequestPhotoRes {
        return withTimeout(COMMAND_TIMEOUT_MSEC) {
            suspendCancellableCoroutine<Commands.JsonRequestPhotoRes> { continuation ->
                if (!dispatch(CommandHelper.genRequestPhoto()!!) { msg ->
                        if (msg is String) {
                            val jsonRes: Commands.JsonRequestPhotoRes = Gson().fromJson(msg, Commands.JsonRequestPhotoRes::class.java)
                            if (continuation.isActive) continuation.resume(jsonRes)
                        }
                        true
                    } && continuation.isActive) continuation.resumeWithException(Exception("dispatch failed"))
            }
        }
    }
}
