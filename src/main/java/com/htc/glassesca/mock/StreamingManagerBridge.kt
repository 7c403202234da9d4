package com.htc.glassesca.mock

import android.content.Context

import com.htc.glassesca.bridge.BluetoothModule
import com.htc.glassesca.bridge.StreamingModule
import com.htc.viveglass.sdk.Log
import com.htc.viveglass.sdk.auth.AuthManager
import com.htc.viveglass.sdk.client.StreamingBufferCallback

import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Starts and stops the glasses' video (with audio) or audio-only stream for the SDK. A start asks
 * the glasses for the SPP channels, opens them, starts StreamingModule and then the stream on the
 * glasses; a stop, asked for or reported by the glasses, undoes that and tells the sdk listeners.
 * Starts and stops run one at a time.
 */
object StreamingManagerBridge {
    private const val LOG_TAG = "StreamingManagerBridge"

    data class StreamingFormat(
        val videoType: String,
        val videoWidth: Int,
        val videoHeight: Int,
        val videoBitrate: Int,
        val videoFrameRate: Int,
        val audioBitrate: Int,
        val audioSampleRate: Int,
        val audioIsStereo: Boolean,
        val audioUserOnly: Boolean
    )

    data class AudioStreamingFormat(
        val audioSampleRate: Int,
        @get:JvmName("getAudioBitrate") val audioBitRate: Int,
        @get:JvmName("isStereo") val audioIsStereo: Boolean,
        val audioUserOnly: Boolean,
        val audioCodec: Int
    )

    /** Why the glasses stopped a stream. */
    enum class StreamingError {
        LOW_BATTERY,
        OVERHEAT,
        DEVICE_DOFFED,
        P_SENSOR_COVERED,
        INCOMING_CALL,
        REACH_MAX_TIME,
        UNKNOWN,
    }

    private val mutex = Mutex()
    private val sdkEventListeners = CopyOnWriteArrayList<(isVideo: Boolean, error: StreamingError?) -> Unit>()

    @Volatile
    private var isVideoActive = false
    @Volatile
    private var isAudioActive = false

    fun isVideoStreaming(context: Context): Boolean = isVideoActive

    fun isAudioStreaming(context: Context): Boolean = isAudioActive

    /**
     * The listener hears every stop of a started stream: isVideo tells which, error is null for a
     * stop that was asked for.
     */
    fun addSdkEventListener(listener: (isVideo: Boolean, error: StreamingError?) -> Unit): Subscription {
        sdkEventListeners.add(listener)
        return object : Subscription {
            override fun unsubscribe() {
                sdkEventListeners.remove(listener)
            }
        }
    }

    suspend fun startStreaming(
        videoType: String,
        videoWidth: Int,
        videoHeight: Int,
        videoBitRate: Int,
        videoFrameRate: Int,
        audioBitRate: Int,
        audioSampleRate: Int,
        audioIsStereo: Boolean,
        audioUserOnly: Boolean,
        videoCallback: StreamingBufferCallback,
        audioCallback: StreamingBufferCallback?
    ): Boolean = mutex.withLock {
        if (isVideoActive || isAudioActive) {
            Log.i(LOG_TAG, "startStreaming: already streaming")
            return@withLock false
        }
        val format = StreamingFormat(
            videoType, videoWidth, videoHeight, videoBitRate, videoFrameRate,
            audioBitRate, audioSampleRate, audioIsStereo, audioUserOnly
        )
        isVideoActive = start(
            true,
            { StreamingModule.startVideoStreaming(videoCallback, audioCallback) },
            { DeviceMediaManager.getInstance().startStreaming(format, false) }
        )
        isVideoActive
    }

    suspend fun startAudioStreaming(audioFormat: AudioStreamingFormat, callback: StreamingBufferCallback): Boolean =
        mutex.withLock {
            if (isVideoActive || isAudioActive) {
                Log.i(LOG_TAG, "startAudioStreaming: already streaming")
                return@withLock false
            }
            isAudioActive = start(
                false,
                { StreamingModule.startAudioStreaming(callback) },
                { DeviceMediaManager.getInstance().startAudioStreaming(audioFormat, false) }
            )
            isAudioActive
        }

    suspend fun stopStreaming(context: Context) {
        stop(true, null)
    }

    suspend fun stopAudioStreaming() {
        stop(false, null)
    }

    /**
     * The glasses stopped the running stream on their own (e.g. low battery).
     */
    suspend fun onStopStreaming(error: StreamingError?) {
        Log.i(LOG_TAG, "onStopStreaming $error")
        stop(isVideoActive || !isAudioActive, error)
    }

    // Video streams carry audio too, so they use both channels.
    private fun channels(isVideo: Boolean): List<BtSppChannelType> =
        if (isVideo) listOf(BtSppChannelType.AUDIO, BtSppChannelType.VIDEO) else listOf(BtSppChannelType.AUDIO)

    /**
     * Runs the start steps; if one fails, the steps already done are undone in reverse order.
     * StreamingModule starts before the glasses send anything, so no media byte is missed.
     */
    private suspend fun start(isVideo: Boolean, startModule: () -> Unit, startOnGlasses: suspend () -> Int): Boolean {
        val undo = mutableListOf<suspend () -> Unit>()
        try {
            for (channel in channels(isVideo)) {
                check(DeviceConnectionManager.getInstance().requestBtSppConnection(channel, true)) {
                    "request_bt_spp $channel refused"
                }
                undo.add { DeviceConnectionManager.getInstance().stopBtSppConnection(channel) }
            }
            check(BluetoothModule.getInstance().connectBtSpp(AuthManager.bleAddress)) { "connectBtSpp failed" }
            undo.add { BluetoothModule.getInstance().disconnectBtSpp() }
            startModule()
            undo.add { stopModule(isVideo) }
            val result = startOnGlasses()
            check(result == 0) { "glasses refused to stream: $result" }
            Log.i(LOG_TAG, "streaming started, isVideo=$isVideo")
            return true
        } catch (e: Exception) {
            Log.e(LOG_TAG, "start streaming failed, isVideo=$isVideo", e)
            for (step in undo.asReversed()) {
                runStep(step)
            }
            return false
        }
    }

    private suspend fun stop(isVideo: Boolean, error: StreamingError?) {
        val stopped = mutex.withLock {
            if (if (isVideo) !isVideoActive else !isAudioActive) {
                Log.i(LOG_TAG, "stop: not streaming, isVideo=$isVideo")
                return@withLock false
            }
            if (isVideo) isVideoActive = false else isAudioActive = false
            stopModule(isVideo)
            // When the glasses stopped on their own this may fail; that is ignored.
            runStep {
                val result = if (isVideo) DeviceMediaManager.getInstance().stopStreaming()
                else DeviceMediaManager.getInstance().stopAudioStreaming()
                Log.i(LOG_TAG, "stop on glasses: $result")
            }
            for (channel in channels(isVideo)) {
                runStep { DeviceConnectionManager.getInstance().stopBtSppConnection(channel) }
            }
            BluetoothModule.getInstance().disconnectBtSpp()
            true
        }
        if (stopped) {
            Log.i(LOG_TAG, "streaming stopped, isVideo=$isVideo error=$error")
            for (listener in sdkEventListeners) {
                listener(isVideo, error)
            }
        }
    }

    private fun stopModule(isVideo: Boolean) {
        if (isVideo) StreamingModule.stopVideoStreaming() else StreamingModule.stopAudioStreaming()
    }

    private suspend fun runStep(step: suspend () -> Unit) {
        try {
            step()
        } catch (e: Exception) {
            Log.w(LOG_TAG, "stop step failed: $e")
        }
    }
}
