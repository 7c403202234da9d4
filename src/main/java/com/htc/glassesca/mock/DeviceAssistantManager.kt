/*
 * One manager exists per process, created by init. The CommandListener handed to the base class
 * handles speech_to_text actions by calling getInstance, so init must have run before such a
 * message arrives. notifyAiInform and both requestSpeechToText overloads send one command through
 * the base class's dispatch. They then suspend until its reply callback receives a String or
 * COMMAND_TIMEOUT_MSEC passes; on timeout, withTimeout throws TimeoutCancellationException.
 */
package com.htc.glassesca.mock

import android.content.Context

import com.google.gson.Gson
import com.htc.viveglass.sdk.Log

import java.util.concurrent.CopyOnWriteArrayList

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

/**
 * Speaks text on the glasses and asks them for speech-to-text. The transcribed results arrive
 * later as "speech_to_text" messages with their own rid and go to the speech-to-text listeners.
 */
class DeviceAssistantManager(context: Context) : BaseDeviceManager(context, "assistant", object : CommandListener {
    /**
     * The listener object is built while the superclass constructor's arguments are evaluated,
     * before this manager exists, so it keeps its own tag.
     */
    val LOG_TAG = "DeviceAssistantManager"
    override fun onReceiveCommand(jsonStr: String) {
        val cmd = CommandHelper.parseJSON(jsonStr)
        when (cmd.action) {
            "speech_to_text" -> {
                Log.i(LOG_TAG, "SPEECH_TO_TEXT: $jsonStr")
                val json = Gson().fromJson(jsonStr, Commands.JsonSpeechToTextReq::class.java)
                // Only the first metadata entry is read, so an empty metadata list throws here.
                getInstance().dispatchSpeechToText(json.metadata[0].event, json.metadata[0].message)
            }

            else -> {
                Log.i(LOG_TAG, "OTHER: $jsonStr")
            }
        }
    }
}) {

    override var LOG_TAG = "DeviceAssistantManager"

    // Copy-on-write, so dispatchSpeechToText can iterate while other threads subscribe or
    // unsubscribe.
    private val speechToTextListeners = CopyOnWriteArrayList<(event: Int?, message: String?) -> Unit>()

    companion object {
        @Volatile
        private var instance: DeviceAssistantManager? = null

        // Double-checked locking: the volatile read skips the lock once the manager is set, and
        // the inner check stops a second manager from being created.
        fun init(context: Context): DeviceAssistantManager {
            return instance ?: synchronized(this) {
                instance ?: DeviceAssistantManager(context).also { instance = it }
            }
        }

        /**
         * Throws NullPointerException if init() has not run yet.
         */
        fun getInstance() = instance!!
    }

    fun addSpeechToTextListener(listener: (event: Int?, message: String?) -> Unit): Subscription {
        speechToTextListeners.add(listener)
        return object : Subscription {
            override fun unsubscribe() {
                speechToTextListeners.remove(listener)
            }
        }
    }

    private fun dispatchSpeechToText(event: Int?, message: String?) {
        // Listeners run in registration order, on the thread that delivered the command.
        for (listener in speechToTextListeners) {
            listener(event, message)
        }
    }

    /**
     * Asks the glasses to speak text; true when they reply with result 0.
     */
    suspend fun notifyAiInform(text: String, language: String): Boolean = withTimeout(COMMAND_TIMEOUT_MSEC) {
        // The isActive checks stop a reply that arrives after a timeout, or after an earlier
        // resume, from resuming the continuation a second time.
        suspendCancellableCoroutine { cont ->
            val json = CommandHelper.genAiInform(text, language, null, null)
            // If dispatch reports false, the call fails at once with an exception instead of
            // waiting for the timeout. A reply that is not a String is ignored and leaves the call
            // waiting.
            if (!dispatch(json) { msg ->
                    if (msg is String) {
                        val res = Gson().fromJson(msg, Commands.JsonBaseRes::class.java)
                        // Result 0 gives true and any other value false; for example, metadata
                        // [{result: 1}] resolves false.
                        if (cont.isActive) cont.resume(res.metadata[0].result == 0)
                    }
                    true
                } && cont.isActive) cont.resumeWithException(Exception("dispatch failed"))
        }
    }

    /**
     * Starts (true) or stops (false) continuous speech-to-text.
     */
    suspend fun requestSpeechToText(continuous: Boolean): Commands.JsonBaseRes? =
        sendSpeechToTextRequest(CommandHelper.genRequestSpeechToText(null, continuous))

    /**
     * Starts a single speech-to-text that ends by itself within timeout.
     */
    suspend fun requestSpeechToText(timeout: Int): Commands.JsonBaseRes? =
        sendSpeechToTextRequest(CommandHelper.genRequestSpeechToText(timeout, null))

    // Returns null if dispatch fails.
    private suspend fun sendSpeechToTextRequest(json: String): Commands.JsonBaseRes? = withTimeout(COMMAND_TIMEOUT_MSEC) {
        suspendCancellableCoroutine { cont ->
            val sendResult = dispatch(json) { msg ->
                if (msg is String) {
                    val res = Gson().fromJson(msg, Commands.JsonBaseRes::class.java)
                    if (cont.isActive) cont.resume(res)
                }
                true
            }
            // Unlike notifyAiInform, a failed send resolves null instead of throwing, though a
            // timeout still throws.
            if (!sendResult && cont.isActive) cont.resume(null)
        }
    }
}
