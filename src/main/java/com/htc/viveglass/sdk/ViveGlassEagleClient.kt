package com.htc.viveglass.sdk

import android.app.Activity
import android.content.Context
import com.htc.viveglass.sdk.auth.AuthManager
import com.htc.viveglass.sdk.client.StreamingBufferCallback
import com.htc.viveglass.sdk.client.StreamingEventCallback
import com.htc.viveglass.sdk.client.ViveGlassClient
import com.htc.viveglass.sdk.client.ViveGlassClientCallback
import java.util.Locale
import kotlin.concurrent.thread

/**
 * [ViveGlassClient] for the glasses: the host-app handshake ([AuthManager]), then
 * [EAEClientSdkImpl] and its AppInteractionManager over BLE and SPP.
 */
class ViveGlassEagleClient(context: Context) : ViveGlassClient {

    companion object {
        private const val TAG = "ViveGlassEagleClient"

        @Volatile
        private var mCallback: ViveGlassClientCallback? = null

        private var sdk: EAEClientSdkImpl? = null

        /**
         * One per process: EAEClientSdkImpl registers its listeners on the process-wide companion
         * stack (BluetoothModule, the managers) and never removes them, so a second one would get
         * every event again. It reports to the callback of the latest connect.
         */
        @Synchronized
        private fun sdk(context: Context): EAEClientSdkImpl = sdk ?: EAEClientSdkImpl(context, object : EAEClientSdkCallback {
            override fun onConnectionStateUpdate(connectionState: ConnectionState) {
                mCallback?.onConnectionStateChanged(connectionState)
            }

            override fun onImageCaptureResult(captureEvent: CaptureEvent, imagePayload: ImagePayload) {
                mCallback?.onImageCaptured(captureEvent, imagePayload)
            }

            override fun onTranscribed(transcribedEvent: TranscribedEvent, text: String) {
                mCallback?.onSpeechTranscribed(transcribedEvent, text)
            }

            override fun onSynthesisEvent(synthesisEvent: SynthesisEvent) {
                mCallback?.onTextSpoken(synthesisEvent)
            }

            override fun onKeyEvent(keyEvent: KeyEvent) {
                mCallback?.onKeyEvent(keyEvent)
            }
        }).also { sdk = it }
    }

    private val mContext: Context = context.applicationContext

    /**
     * Created on first use, because creating it initializes the companion stack (BluetoothModule
     * and the device managers).
     */
    private val mSdk: EAEClientSdkImpl by lazy { sdk(mContext) }

    /**
     * The handshake blocks until the host app answers, so it runs on a worker thread. A handshake
     * failure is reported as a connection state; otherwise EAEClientSdkImpl reports the link.
     */
    override fun connect(callback: ViveGlassClientCallback) {
        mCallback = callback
        val sdk = mSdk
        if (!sdk.isConnectable) {
            Log.d(TAG, "connect() skipped, not disconnected")
            return
        }
        thread(name = TAG) {
            try {
                AuthManager.performHandshakeSync(mContext)
                sdk.connect(callback)
            } catch (e: ViveGlassError) {
                Log.e(TAG, "connect() handshake failed", e)
                callback.onConnectionStateChanged(
                    when (e) {
                        is ViveGlassError.UnRegisteredAppException -> ConnectionState.ERROR_UNREGISTER_APP
                        is ViveGlassError.UnsupportedROMVersionException -> ConnectionState.ERROR_UNSUPPORTED_ROM_VERSION
                        else -> ConnectionState.ERROR
                    }
                )
            }
        }
    }

    override fun disconnect() {
        mSdk.disconnect()
    }

    override fun isConnected(): Boolean = mSdk.isConnected

    /**
     * Blocks until the glasses answer, so call it off the main thread. Null when unknown.
     */
    override fun getUserPreferredLocale(): Locale? = mSdk.getUserPreferredLocale()

    override fun checkPermission(permission: Permission): PermissionResult {
        val granted = when (permission) {
            Permission.CAMERA -> AuthManager.hasCameraPermission()
            Permission.MICROPHONE -> AuthManager.hasMicPermission()
        }
        return if (granted) PermissionResult.GRANT else PermissionResult.DENIED
    }

    /**
     * Asks the host app on a worker thread; checkPermission reads the answer afterwards.
     */
    override fun requestPermission(activity: Activity, permission: Permission) {
        if (checkPermission(permission) == PermissionResult.GRANT) {
            return
        }
        thread(name = TAG) {
            try {
                AuthManager.performGrantPermissionSync(activity, permission)
            } catch (e: ViveGlassError) {
                Log.e(TAG, "requestPermission($permission) failed", e)
            }
        }
    }

    override fun speakText(text: String, locale: Locale): Int = mSdk.speakText(text, locale)

    override fun captureImage(quality: ImageQuality): Int = mSdk.captureImage(quality)

    override fun startVideoStreaming(
        format: VideoStreamingFormat,
        audioFormat: AudioStreamingFormat,
        videoCallback: StreamingBufferCallback,
        audioCallback: StreamingBufferCallback,
        streamingEventCallback: StreamingEventCallback
    ): Int = mSdk.startVideoStreaming(
        format, audioFormat.validateForVideoStream(), videoCallback, audioCallback, streamingEventCallback
    )

    @Deprecated("Use the VideoStreamingFormat overload")
    override fun startVideoStreaming(
        quality: VideoQuality,
        audioFormat: AudioStreamingFormat,
        videoCallback: StreamingBufferCallback,
        audioCallback: StreamingBufferCallback,
        streamingEventCallback: StreamingEventCallback
    ): Int = startVideoStreaming(
        quality.toStreamingFormat(), audioFormat, videoCallback, audioCallback, streamingEventCallback
    )

    override fun startVideoStreaming(
        format: VideoStreamingFormat,
        videoCallback: StreamingBufferCallback,
        streamingEventCallback: StreamingEventCallback
    ): Int = mSdk.startVideoStreaming(format, videoCallback, streamingEventCallback)

    /**
     * Without an audio callback the stream is video only; with one, the audio uses the default
     * video-stream audio format.
     */
    @Deprecated("Use the VideoStreamingFormat overload")
    override fun startVideoStreaming(
        quality: VideoQuality,
        videoCallback: StreamingBufferCallback,
        audioCallback: StreamingBufferCallback?,
        streamingEventCallback: StreamingEventCallback
    ): Int {
        if (audioCallback == null) {
            return startVideoStreaming(quality.toStreamingFormat(), videoCallback, streamingEventCallback)
        }
        val audioFormat = AudioStreamingFormat(
            Microphone.MIC_DIRECTION_SURROUNDING,
            AudioStreamingFormat.DEFAULT_BITRATE,
            AudioStreamingFormat.DEFAULT_SAMPLE_RATE_VIDEO,
            AudioChannel.MONO
        )
        return startVideoStreaming(
            quality.toStreamingFormat(), audioFormat, videoCallback, audioCallback, streamingEventCallback
        )
    }

    override fun startTranscription(autoLanguageDetection: Boolean): Int =
        // The flag selects continuous transcription, as on the simulator.
        mSdk.startTranscription(autoLanguageDetection)

    override fun stopTranscription() {
        mSdk.stopTranscription()
    }

    override fun isVideoStreaming(): Boolean = mSdk.isVideoStreaming()

    override fun stopVideoStreaming() {
        mSdk.stopVideoStreaming()
    }

    override fun startAudioStreaming(
        format: AudioStreamingFormat,
        bufferCallback: StreamingBufferCallback,
        eventCallback: StreamingEventCallback
    ): Int = mSdk.startAudioStreaming(format.validateForAudioStream(), bufferCallback, eventCallback)

    @Deprecated("Use the AudioStreamingFormat overload")
    override fun startAudioStreaming(
        microphone: Microphone,
        sampleRate: Int,
        bitRate: Int,
        channel: AudioChannel,
        bufferCallback: StreamingBufferCallback,
        eventCallback: StreamingEventCallback
    ): Int = startAudioStreaming(
        AudioStreamingFormat(microphone, bitRate, sampleRate, channel), bufferCallback, eventCallback
    )

    override fun isAudioStreaming(): Boolean = mSdk.isAudioStreaming()

    override fun stopAudioStreaming() {
        mSdk.stopAudioStreaming()
    }
}
