/*
 * Lets a client app take over the device's interaction mode and run one exclusive activity at a
 * time: video streaming, audio streaming, text-to-speech or speech-to-text, with image capture
 * tracked separately. Enabling the mode through requestAppInteractionMode registers four device
 * listeners, and exiting removes them all together. The shared `state` field is set by each start
 * method before it calls the device. It is returned to IDLE by failures, by those listeners, or by
 * exitAppInteractionMode. Outcomes are mostly reported through callbacks. The Int returns are -1
 * for rejections and exceptions, but some device-reported failures still return 0 and surface only
 * through a callback.
 */
package com.htc.viveglass.sdk

import android.content.Context
import android.util.Log

import com.htc.glassesca.mock.AppInteractionModeEvent
import com.htc.glassesca.mock.CommandManager
import com.htc.glassesca.mock.DeviceAssistantManager
import com.htc.glassesca.mock.DeviceMediaManager
import com.htc.glassesca.mock.DeviceSettingsManager
import com.htc.glassesca.mock.DeviceStatusManager
import com.htc.glassesca.mock.StreamingManagerBridge
import com.htc.glassesca.mock.Subscription
import com.htc.viveglass.sdk.client.StreamingBufferCallback
import com.htc.viveglass.sdk.client.StreamingEventCallback

import java.io.File
import java.util.Locale

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * The callback receives every outcome: connection state, key presses, image results, synthesis and
 * transcription events. The context is only handed to the streaming bridge for its stop and status
 * calls.
 */
class AppInteractionManager(
    private val context: Context,
    private val callback: AppInteractionManagerCallback
) {
    companion object {
        private const val TAG = "AppInteractionManager"

        /**
         * Passed as the sole argument to the single-shot requestSpeechToText overload; continuous
         * mode uses the Boolean overload instead.
         */
        private const val SINGLE_STT_TIMEOUT = 10 // timeout for single mode stt

        /**
         * Used when the caller's sample rate is not in AUDIO_STREAMING_SAMPLE_RATE.
         */
        const val DEFAULT_AUDIO_STREAMING_SAMPLE_RATE = 16000
        /**
         * Together with the minimum this forms an inclusive range; any bitrate outside it is
         * replaced by DEFAULT_AUDIO_STREAMING_BITRATE.
         */
        const val AUDIO_STREAMING_BITRATE_MAX = 96000
        const val AUDIO_STREAMING_BITRATE_MIN = 4000
        const val DEFAULT_AUDIO_STREAMING_BITRATE = 32000

        /**
         * Only these exact values pass validation; there is no rounding to the nearest entry.
         */
        val AUDIO_STREAMING_SAMPLE_RATE = intArrayOf(
            8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100, 48000
        )

        /**
         * Exact-match lookup: 44100 is kept, while 44000 or 0 becomes 16000.
         */
        fun getValidAudioStreamingSampleRate(
            userSampleRate: Int
        ): Int {
            return if (AUDIO_STREAMING_SAMPLE_RATE.contains(userSampleRate)) {
                userSampleRate
            } else {
                DEFAULT_AUDIO_STREAMING_SAMPLE_RATE
            }
        }

        /**
         * The range is inclusive, so 4000 and 96000 pass as given. 3999, 128000 or a negative
         * value all become 32000.
         */
        fun getValidAudioStreamingBitrate(
            userBitrate: Int
        ): Int {
            return if (userBitrate in (AUDIO_STREAMING_BITRATE_MIN..AUDIO_STREAMING_BITRATE_MAX)) {
                userBitrate
            } else {
                DEFAULT_AUDIO_STREAMING_BITRATE
            }
        }
    }

    /**
     * Only one of these activities can be active; image capture is tracked separately by
     * isCapturingImage. Capture may overlap speech, transcription or audio streaming, but not
     * video streaming.
     */
    enum class State {
        IDLE,
        VIDEO_STREAMING,
        AUDIO_STREAMING,
        SPEAK_TEXT,
        STT_SINGLE, // single shot stt mode
        STT_CONTINUOUS // continuous stt mode
    }

    /**
     * Written by the start methods before their device calls and reset by failures, by the stop
     * and speech listeners, and by exitAppInteractionMode.
     */
    private var state: State = State.IDLE
    /**
     * Changed only by enterAppInteractionMode and exitAppInteractionMode. It makes repeated enable
     * or disable requests no-ops, and both streaming starts require it.
     */
    private var isAppInteractionModeEnabled: Boolean = false
    /**
     * A non-empty list means the listeners are registered, so registration is skipped;
     * unregistering empties it again.
     */
    private var appInteractionModeSubscriptions: MutableList<Subscription> = mutableListOf()
    /**
     * Needed because the device-status listener is a plain lambda and cannot call the suspend
     * exitAppInteractionMode directly.
     */
    private val scope = MainScope()

    /**
     * Set before the photo request and cleared by the file listener, a failed request or
     * exitAppInteractionMode. The file listener only acts while it is true.
     */
    private var isCapturingImage = false

    /**
     * Assigned only after a successful start, so stop events from the listener and from
     * exitAppInteractionMode go to the caller whose stream actually started.
     */
    private var videoStreamingEventCallback: StreamingEventCallback? = null
    private var audioStreamingEventCallback: StreamingEventCallback? = null

    /**
     * Set when a duplicate start request stops the running stream, so that stream's stop event is
     * reported as ERROR rather than STOPPED. It is cleared on the next start or when the stop
     * listener consumes it.
     */
    private var isForceVideoStreamingError = false
    private var isForceAudioStreamingError = false

    val isInAppInteractionMode: Boolean
        get() = isAppInteractionModeEnabled

    /**
     * A request for the current mode returns at once. Enabling counts as success only when the
     * first metadata entry's result equals 0. A null response, empty metadata or null result all
     * count as failure and produce ConnectionState.ERROR.
     */
    suspend fun requestAppInteractionMode(enabled: Boolean, clientKey: String? = null) {
        if (isAppInteractionModeEnabled == enabled) {
            Log.i(
                TAG,
                "App interaction mode already ${if (enabled) "enabled" else "disabled"}, ignore"
            )
            return
        }

        Log.i(
            TAG,
            "requestAppInteractionMode enabled=$enabled"
        )

        if (enabled) {
            var success: Boolean = false
            var serverKey: String? = null
            try {
                val res = DeviceSettingsManager.getInstance()
                    .setAppInteractionMode(true, clientKey)
                // For example, a result of 0 gives true, a result of 1 gives false, and a missing
                // first entry falls through to false.
                success = res?.metadata?.getOrNull(0)?.result?.let { it == 0 } ?: false
                // Read from the same first entry and forwarded with CONNECTED, so the client
                // receives whatever key the device returned, or null.
                serverKey = res?.metadata?.getOrNull(0)?.server_key
            } catch (e: Exception) {
                Log.e(TAG, "setAppInteractionMode true failed", e)
                success = false
            }

            if (success) {
                enterAppInteractionMode(serverKey)
            } else {
                Log.i(TAG, "setAppInteractionMode true failed")
                callback.onConnectionStateUpdate(ConnectionState.ERROR)
            }
        } else {
            // Local teardown runs before the device call, so active sessions are reported and
            // DISCONNECTED is sent even if the device call below throws; that failure is only
            // logged.
            exitAppInteractionMode()

            try {
                DeviceSettingsManager
                    .getInstance()
                    .setAppInteractionMode(false)
                Log.i(TAG, "setAppInteractionMode false success")
            } catch (e: Exception) {
                Log.e(TAG, "setAppInteractionMode false failed", e)
            }
        }
    }

    /**
     * The flag is set before the listeners are registered, and CONNECTED is sent last, so the
     * client is told only after events can already be received.
     */
    private fun enterAppInteractionMode(serverKey: String?) {
        if (isAppInteractionModeEnabled) {
            Log.i(TAG, "App interaction mode already enabled, ignore")
            return
        }

        Log.i(TAG, "Entering app interaction mode")

        isAppInteractionModeEnabled = true
        registerAppInteractionModeListeners()

        callback.onConnectionStateUpdate(ConnectionState.CONNECTED, serverKey)
    }

    /**
     * Called both by clients and, via the scope, by the device-status listener when the device
     * ends the mode. Listeners are removed first, so the bridge's own stop events are no longer
     * delivered; this method reports the final event for the active state itself.
     */
    suspend fun exitAppInteractionMode() {
        if (!isAppInteractionModeEnabled) {
            Log.i(TAG, "App interaction mode already disabled, ignore")
            return
        }

        Log.i(TAG, "Exiting app interaction mode")

        isAppInteractionModeEnabled = false
        unregisterAppInteractionModeListeners()

        // Streams are stopped and reported as STOPPED to their stored callbacks, while an
        // interrupted speech or transcription is reported as an error with an empty text.
        when (state) {
            State.VIDEO_STREAMING -> {
                StreamingManagerBridge.stopStreaming(context)
                Log.i(TAG, "Sending video streaming end event due to exit app interaction mode")
                videoStreamingEventCallback?.onStreamingEvent(StreamingEvent.STOPPED)
            }

            State.AUDIO_STREAMING -> {
                StreamingManagerBridge.stopAudioStreaming()
                Log.i(TAG, "Sending audio streaming end event due to exit app interaction mode")
                audioStreamingEventCallback?.onStreamingEvent(StreamingEvent.STOPPED)
            }

            State.SPEAK_TEXT -> {
                Log.i(TAG, "Sending synthesis error event due to exit app interaction mode")
                callback.onSynthesisEvent(SynthesisEvent.ERROR)
            }

            State.STT_SINGLE, State.STT_CONTINUOUS -> {
                Log.i(TAG, "Sending transcription error event due to exit app interaction mode")
                callback.onTranscribed(TranscribedEvent.ERROR, "")
            }

            State.IDLE -> {}
        }

        // A pending capture cannot complete once the file listener is gone, so it is failed here
        // with an empty payload of size 0.
        if (isCapturingImage) {
            isCapturingImage = false
            callback.onImageCaptureResult(CaptureEvent.ERROR, ImagePayload(0, ByteArray(0)))
            Log.i(TAG, "Sending image capture error event due to exit app interaction mode")
        }

        // Reset only after the notifications so the `when` above still sees the interrupted
        // activity.
        state = State.IDLE

        callback.onConnectionStateUpdate(ConnectionState.DISCONNECTED)
    }

    /**
     * Returns 0 once the photo request is accepted; the image itself arrives later through the
     * file listener and handleImageFileReceived. A duplicate request returns -1 without any
     * callback. A video-streaming conflict or a failed request returns -1 and reports an error
     * through the callback.
     */
    suspend fun captureImage(quality: ImageQuality): Int {
        Log.i(TAG, "captureImage() quality=$quality")

        if (isCapturingImage) {
            Log.i(TAG, "Already capturing image, ignore capture image request")
            return -1
        }

        if (state == State.VIDEO_STREAMING) {
            callback.onImageCaptureResult(CaptureEvent.ERROR_RESOURCE_CONFLICT, ImagePayload(0, ByteArray(0)))
            return -1
        }

        // Must be set before requesting the photo, because the file listener discards files while
        // this flag is false.
        isCapturingImage = true
        try {
            val res = DeviceMediaManager.getInstance().requestPhoto()
            // An empty metadata list throws here and is handled by the catch below, giving the
            // same ERROR result as a non-zero code.
            if (res.metadata[0].result != 0) {
                isCapturingImage = false
                callback.onImageCaptureResult(CaptureEvent.ERROR, ImagePayload(0, ByteArray(0)))
                return -1
            }
        } catch (ex: Exception) {
            isCapturingImage = false
            Log.e(TAG, "captureImage failed", ex)
            callback.onImageCaptureResult(CaptureEvent.ERROR, ImagePayload(0, ByteArray(0)))
            return -1
        }

        return 0
    }

    /**
     * The checks run in a fixed order: mode enabled, then a duplicate start, then other busy
     * states, then a direct query to the bridge. After that, out-of-range format values are
     * replaced with defaults. Every early rejection returns -1.
     */
    suspend fun startAudioStreaming(
        microphone: Microphone,
        bitrate: Int,
        sampleRate: Int,
        audioChannel: AudioChannel,
        audioCallback: StreamingBufferCallback,
        eventCallback: StreamingEventCallback
    ): Int {
        Log.i(
            TAG,
            "startAudioStreaming microphone=$microphone bitrate=$bitrate sampleRate=$sampleRate audioChannel=$audioChannel"
        )

        if (!isAppInteractionModeEnabled) {
            Log.i(TAG, "startAudioStreaming not in app interaction mode")
            eventCallback.onStreamingEvent(StreamingEvent.ERROR)
            return -1
        }

        // streaming async duplication
        if (state == State.AUDIO_STREAMING) {
            // The duplicate request stops the current stream and gets no callback of its own. The
            // stop listener later reports ERROR to the callback stored by the earlier successful
            // start.
            isForceAudioStreamingError = true
            StreamingManagerBridge.stopAudioStreaming()
            Log.i(TAG, "Duplicate start audio streaming request, stop audio streaming")
            return -1
        } else if (state != State.IDLE) {
            eventCallback.onStreamingEvent(StreamingEvent.ERROR_RESOURCE_CONFLICT)
            return -1
        }

        // streaming module sync request
        if (StreamingManagerBridge.isAudioStreaming(context) ||
            StreamingManagerBridge.isVideoStreaming(context)) {
            // Even when state is IDLE, the bridge may still report an audio or video stream, and
            // that also blocks a new start.
            eventCallback.onStreamingEvent(StreamingEvent.ERROR)
            Log.i(TAG, "Something is streaming, cannot start audio streaming")
            return -1
        }

        isForceAudioStreamingError = false
        // Set before the suspending start call, so any start arriving meanwhile sees a busy state
        // instead of IDLE.
        state = State.AUDIO_STREAMING

        // Invalid values are replaced silently: sampleRate 44000 becomes 16000 and bitrate 200000
        // becomes 32000. The codec is fixed at 0.
        val format = StreamingManagerBridge.AudioStreamingFormat(
            audioSampleRate = getValidAudioStreamingSampleRate(sampleRate),
            audioBitRate = getValidAudioStreamingBitrate(bitrate),
            audioIsStereo = (audioChannel == AudioChannel.STEREO),
            audioUserOnly = (microphone == Microphone.MIC_DIRECTION_TOWARD_USER),
            audioCodec = 0
        )
        try {
            val success = StreamingManagerBridge.startAudioStreaming(
                audioFormat = format,
                callback = audioCallback
            )

            if (success) {
                audioStreamingEventCallback = eventCallback
                eventCallback.onStreamingEvent(StreamingEvent.STARTED)
                Log.i(TAG, "startAudioStreaming success")
            } else {
                // A false result resets state and reports ERROR, but the method still returns 0;
                // only an exception returns -1 here.
                state = State.IDLE
                eventCallback.onStreamingEvent(StreamingEvent.ERROR)
                Log.i(TAG, "startAudioStreaming failed")
            }
        } catch (e: Exception) {
            state = State.IDLE
            eventCallback.onStreamingEvent(StreamingEvent.ERROR)
            Log.e(TAG, "startAudioStreaming exception", e)
            return -1
        }

        return 0
    }

    /**
     * State is not changed here. It stays AUDIO_STREAMING until the bridge's stop event reaches
     * the streaming listener, which resets it and reports the result.
     */
    suspend fun stopAudioStreaming() {
        Log.i(TAG, "stopAudioStreaming()")
        StreamingManagerBridge.stopAudioStreaming()
    }

    /**
     * Follows the same check order and state handling as startAudioStreaming, with two
     * differences. The video and audio parameters go to the bridge unvalidated, and a pending
     * image capture also counts as a resource conflict.
     */
    suspend fun startVideoStreaming(
        videoType: String,
        videoWidth: Int,
        videoHeight: Int,
        videoBitrate: Int,
        videoFrameRate: Int,
        audioBitrate: Int,
        audioSampleRate: Int,
        audioIsStereo: Boolean,
        audioUserOnly: Boolean,
        videoCallback: StreamingBufferCallback,
        audioCallback: StreamingBufferCallback?,
        eventCallback: StreamingEventCallback
    ): Int {
        Log.i(
            TAG,
            "startVideoStreaming"
        )

        if (!isAppInteractionModeEnabled) {
            Log.i(TAG, "startVideoStreaming not in app interaction mode")
            eventCallback.onStreamingEvent(StreamingEvent.ERROR)
            return -1
        }

        // streaming async duplication
        if (state == State.VIDEO_STREAMING) {
            // The running stream is stopped and marked so its stop event reports ERROR to the
            // earlier caller's callback; this request returns -1 with no callback.
            isForceVideoStreamingError = true
            StreamingManagerBridge.stopStreaming(context)
            Log.i(TAG, "Duplicate start video streaming request, stop video streaming")
            return -1
        } else if (state != State.IDLE || isCapturingImage) {
            eventCallback.onStreamingEvent(StreamingEvent.ERROR_RESOURCE_CONFLICT)
            return -1
        }

        // streaming module sync request
        if (StreamingManagerBridge.isAudioStreaming(context) ||
            StreamingManagerBridge.isVideoStreaming(context)) {
            eventCallback.onStreamingEvent(StreamingEvent.ERROR)
            Log.i(TAG, "Something is streaming, cannot start video streaming")
            return -1
        }

        isForceVideoStreamingError = false
        state = State.VIDEO_STREAMING

        try {
            val success = StreamingManagerBridge.startStreaming(
                videoType = videoType,
                videoWidth = videoWidth,
                videoHeight = videoHeight,
                videoBitRate = videoBitrate,
                videoFrameRate = videoFrameRate,
                audioBitRate = audioBitrate,
                audioSampleRate = audioSampleRate,
                audioIsStereo = audioIsStereo,
                audioUserOnly = audioUserOnly,
                videoCallback = videoCallback,
                audioCallback = audioCallback
            )

            if (success) {
                videoStreamingEventCallback = eventCallback
                eventCallback.onStreamingEvent(StreamingEvent.STARTED)
                Log.i(TAG, "startVideoStreaming success")
            } else {
                state = State.IDLE
                eventCallback.onStreamingEvent(StreamingEvent.ERROR)
                Log.i(TAG, "startVideoStreaming failed")
            }
        } catch (e: Exception) {
            state = State.IDLE
            eventCallback.onStreamingEvent(StreamingEvent.ERROR)
            Log.e(TAG, "startVideoStreaming exception", e)
            return -1
        }

        return 0
    }

    /**
     * Like stopAudioStreaming, this only asks the bridge to stop; the stop listener resets state
     * and notifies the stored callback.
     */
    suspend fun stopVideoStreaming() {
        Log.i(TAG, "stopVideoStreaming()")
        StreamingManagerBridge.stopStreaming(context)
    }

    /**
     * Runs synchronously, staying in SPEAK_TEXT only while notifyAiInform suspends. A repeat
     * request during that time returns -1 silently. Any other busy state gets
     * ERROR_RESOURCE_CONFLICT, and empty text or an empty locale language gets ERROR.
     */
    suspend fun speakText(text: String, locale: Locale): Int {
        Log.i(TAG, "speakText text=$text locale=${locale.language}")

        if (state == State.SPEAK_TEXT) {
            Log.i(TAG, "Already in SPEAK_TEXT mode, ignore speak text request")
            return -1
        } else if (state != State.IDLE) {
            callback.onSynthesisEvent(SynthesisEvent.ERROR_RESOURCE_CONFLICT)
            return -1
        }

        val language = locale.language
        if (text.isEmpty() || language.isEmpty()) {
            callback.onSynthesisEvent(SynthesisEvent.ERROR)
            return -1
        }

        var isSuccess: Boolean

        // Set before the suspending call, so concurrent requests see a conflict and an exit during
        // playback reports a synthesis ERROR.
        state = State.SPEAK_TEXT

        try {
            isSuccess = DeviceAssistantManager.getInstance().notifyAiInform(text, language)
            // A false result reports ERROR but still returns 0; only an exception returns -1.
            if (isSuccess) {
                Log.i(TAG, "speakText success")
                callback.onSynthesisEvent(SynthesisEvent.SUCCESS)
            } else {
                Log.i(TAG, "speakText failed")
                callback.onSynthesisEvent(SynthesisEvent.ERROR)
            }
            state = State.IDLE
        } catch (e: Exception) {
            state = State.IDLE
            Log.e(TAG, "speakText exception", e)
            callback.onSynthesisEvent(SynthesisEvent.ERROR)
            return -1
        }

        return 0
    }

    /**
     * Results arrive later through the speech listener. Continuous mode stays active until
     * stopTranscription. Single mode returns to IDLE after its first result or its first error
     * event that is mapped to a callback.
     */
    suspend fun startTranscription(continuous: Boolean): Int {
        Log.i(TAG, "startTranscription continuous=$continuous")

        if (state == State.STT_SINGLE || state == State.STT_CONTINUOUS) {
            Log.i(TAG, "Already in STT mode, ignore start transcription request")
            return -1
        } else if (state != State.IDLE) {
            callback.onTranscribed(TranscribedEvent.ERROR_RESOURCE_CONFLICT, "")
            return -1
        }

        if (continuous) {
            state = State.STT_CONTINUOUS
            try {
                // The Boolean overload with true starts continuous recognition; stopTranscription
                // sends false to end it.
                val res = DeviceAssistantManager.getInstance().requestSpeechToText(true)
                // Same success rule as enabling the mode: the first metadata entry must exist and
                // have result 0, otherwise state is reset and ERROR sent.
                val success = res?.metadata?.getOrNull(0)?.result?.let { it == 0 } ?: false
                if (!success) {
                    state = State.IDLE
                    callback.onTranscribed(TranscribedEvent.ERROR, "")
                }
            } catch (e: Exception) {
                state = State.IDLE
                callback.onTranscribed(TranscribedEvent.ERROR, "")
                Log.e(TAG, "startTranscription continuous exception", e)
                return -1
            }
        } else {
            state = State.STT_SINGLE
            try {
                val res = DeviceAssistantManager.getInstance()
                    .requestSpeechToText(SINGLE_STT_TIMEOUT)
                val success = res?.metadata?.getOrNull(0)?.result?.let { it == 0 } ?: false
                if (!success) {
                    state = State.IDLE
                    callback.onTranscribed(TranscribedEvent.ERROR, "")
                }
            } catch (e: Exception) {
                state = State.IDLE
                callback.onTranscribed(TranscribedEvent.ERROR, "")
                Log.e(TAG, "startTranscription single exception", e)
                return -1
            }
        }

        return 0
    }

    /**
     * Only continuous mode is stopped here; a single-shot session ends through the listener. If
     * the request throws, state stays STT_CONTINUOUS and no error is sent.
     */
    suspend fun stopTranscription() {
        Log.i(TAG, "stopTranscription()")

        if (state == State.STT_CONTINUOUS) {
            try {
                DeviceAssistantManager.getInstance().requestSpeechToText(false)
                state = State.IDLE
            } catch (e: Exception) {
                Log.e(TAG, "stopTranscription exception", e)
                // Note: do not notify error event here
            }
        }
    }

    /**
     * This runs for a file received while a capture is pending.
     */
    private fun handleImageFileReceived(filePath: String) {
        // The whole file is read into memory, and the payload size is its byte count. The flag is
        // cleared before the SUCCESS callback, and the file is deleted only after delivery. A read
        // failure reports ERROR with an empty payload.
        try {
            val file = File(filePath)

            val imageBytes = file.readBytes()
            val imageData = ImagePayload(imageBytes.size, imageBytes)

            isCapturingImage = false
            callback.onImageCaptureResult(CaptureEvent.SUCCESS, imageData)
            Log.i(TAG, "Image capture success: $filePath")

            try {
                file.delete()
                Log.i(TAG, "Image file deleted: $filePath")
            } catch (e: Exception) {
                Log.w(TAG, "Failed to delete image file: $filePath, e: $e")
            }
        } catch (e: Exception) {
            isCapturingImage = false
            callback.onImageCaptureResult(CaptureEvent.ERROR, ImagePayload(0, ByteArray(0)))
            Log.e(TAG, "Failed to handle image file", e)
        }
    }

    /**
     * Registers four listeners, for device mode events, received files, speech results and
     * streaming stops. Each subscription is kept so unregisterAppInteractionModeListeners can
     * remove them all at once.
     */
    private fun registerAppInteractionModeListeners() {
        if (appInteractionModeSubscriptions.isNotEmpty()) {
            Log.d(TAG, "App interaction mode listeners already registered, ignore")
            return
        }

        Log.d(TAG, "Registering app interaction mode listeners")

        // register app interaction mode services event listener
        val appInteractionModeSubscription = DeviceStatusManager.getInstance().addAppInteractionModeListener { event ->
            Log.i(TAG, "onAppInteractionModeEvent: $event")
            when (event) {
                // Only the action-button click is forwarded to the client; the camera click and
                // app-launch events are consumed without effect.
                AppInteractionModeEvent.APP_INTERACTION_ACTION_SINGLE_CLICK -> {
                    callback.onKeyEvent(KeyEvent.AIBUTTON)
                }

                AppInteractionModeEvent.APP_INTERACTION_CAMERA_SINGLE_CLICK -> {
                    // ignored
                }

                AppInteractionModeEvent.APP_INTERACTION_LAUNCH_APP1,
                AppInteractionModeEvent.APP_INTERACTION_LAUNCH_APP2 -> {
                    // do nothing
                }

                AppInteractionModeEvent.APP_INTERACTION_STOPPED_BY_CA,
                AppInteractionModeEvent.APP_INTERACTION_STOPPED_DEVICE_DOFFED,
                AppInteractionModeEvent.APP_INTERACTION_STOPPED_INCOMING_CALL,
                AppInteractionModeEvent.APP_INTERACTION_STOPPED_TRIGGER_WORD_DETECTED -> {
                    // Each of these stop reasons ends the mode locally, reporting active sessions
                    // and DISCONNECTED, without calling setAppInteractionMode(false).
                    scope.launch {
                        exitAppInteractionMode()
                    }
                }
            }
        }
        appInteractionModeSubscriptions.add(appInteractionModeSubscription)

        // register file receive event listener
        val fileSubscription = CommandManager.addFileListener(object :
            CommandManager.FileListener {
            override fun onFileReceived(rid: Int, filePath: String?) {
                // Any file that arrives while a capture is pending is taken as the captured image;
                // the request id is not checked.
                if (filePath != null && isCapturingImage) {
                    handleImageFileReceived(filePath)
                }
            }

            // The failure is reported only when a capture is pending, and the flag is cleared so a
            // new capture can start.
            override fun onFileReceiveFailed(rid: Int, errorCode: Int) {
                if (isCapturingImage) {
                    isCapturingImage = false
                    callback.onImageCaptureResult(CaptureEvent.ERROR, ImagePayload(0, ByteArray(0)))
                }
            }
        })
        appInteractionModeSubscriptions.add(fileSubscription)

        // register stt event listener
        val speechToTextSubscription = DeviceAssistantManager.getInstance().addSpeechToTextListener {
                event: Int?, message: String? ->

            if (state == State.STT_SINGLE || state == State.STT_CONTINUOUS) {
                if (message != null) {
                    // create SUCCESS when message is not null
                    callback.onTranscribed(TranscribedEvent.SUCCESS, message)
                    // In single mode the first result ends the session; in continuous mode state
                    // is unchanged and further results keep arriving.
                    finishSingleSttModeIfNeeded()

                } else if (event == null) {
                    // skip if event is null
                    Log.i(TAG, "onSpeechToText event is undefined")
                
                } else {
                    // create error event mapping
                    when(event) {
                        // Code 8 is reported as a resource conflict; every other code is judged by
                        // the threshold below.
                        8 ->  {
                            callback.onTranscribed(TranscribedEvent.ERROR_RESOURCE_CONFLICT, "")
                            finishSingleSttModeIfNeeded() 
                        }
                        else -> if (event >= 3) { // default ERROR
                            callback.onTranscribed(TranscribedEvent.ERROR, "")
                            finishSingleSttModeIfNeeded()
                        }
                    }
                }

            } else {
                Log.i(TAG, "Not in STT mode, ignore onSpeechToText event")
            }
        }
        appInteractionModeSubscriptions.add(speechToTextSubscription)

        // register streaming event listener
        val streamingStopSubscription = StreamingManagerBridge.addSdkEventListener { isVideo, error ->
            Log.i(TAG, "onStopStreaming isVideo=$isVideo error=$error")

            if (isVideo) {
                if (state != State.VIDEO_STREAMING) {
                    Log.i(TAG, "Not in video streaming mode, ignore onStopStreaming")
                    return@addSdkEventListener
                }
            } else {
                if (state != State.AUDIO_STREAMING) {
                    Log.i(TAG, "Not in audio streaming mode, ignore onStopStreaming")
                    return@addSdkEventListener
                }
            }

            // State is reset before the event is chosen and delivered, so the client may start a
            // new stream from within its callback.
            state = State.IDLE
            // LOW_BATTERY maps to BATTERY_LOW and OVERHEAT to GLASS_OVERHEATING. Any other error
            // gives STOPPED, unless the force flag for that stream type is set, in which case it
            // gives ERROR and the flag is consumed.
            val event = when (error) {
                StreamingManagerBridge.StreamingError.LOW_BATTERY -> {
                    StreamingEvent.BATTERY_LOW
                }

                StreamingManagerBridge.StreamingError.OVERHEAT -> {
                    StreamingEvent.GLASS_OVERHEATING
                }

                else -> {
                    if (isVideo && isForceVideoStreamingError) {
                        isForceVideoStreamingError = false
                        StreamingEvent.ERROR
                    } else if (!isVideo && isForceAudioStreamingError) {
                        isForceAudioStreamingError = false
                        StreamingEvent.ERROR
                    } else {
                        StreamingEvent.STOPPED
                    }
                }
            }

            // Delivered to the callback stored at the last successful start of that stream type.
            if (isVideo) {
                videoStreamingEventCallback?.onStreamingEvent(event)
            } else {
                audioStreamingEventCallback?.onStreamingEvent(event)
            }
        }
        appInteractionModeSubscriptions.add(streamingStopSubscription)
    }

    /**
     * Each subscription is removed and the list cleared, so the next enterAppInteractionMode
     * registers fresh listeners instead of skipping.
     */
    private fun unregisterAppInteractionModeListeners() {
        Log.d(TAG, "Unregistering app interaction mode listeners")

        appInteractionModeSubscriptions.forEach {
            it.remove()
        }
        appInteractionModeSubscriptions.clear()
    }

    /**
     * Continuous sessions are left running; only a single-shot session returns to IDLE here.
     */
    private fun finishSingleSttModeIfNeeded() {
        if (state == State.STT_SINGLE) {
            state = State.IDLE
        }
    }
}
