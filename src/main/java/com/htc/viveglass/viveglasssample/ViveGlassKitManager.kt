/*
 * Connection, key, photo, transcription and recording state live in flows here; the SDK callback
 * and the streaming callbacks write them, and the tab models collect them. setDeviceMode must run
 * before connect, because with mode NULL the client resolves to null and every call becomes a
 * no-op. A recording opens StreamFile sinks in filesDir and passes them to the client. Each sink
 * is closed on stop, on any event other than STARTED, or when the start call returns nonzero.
 * releasePreviousPage is called on a tab switch and stops whatever the page being left still has
 * running.
 */
package com.htc.viveglass.viveglasssample

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaCodec
import android.media.MediaPlayer
import com.htc.viveglass.sdk.AudioChannel
import com.htc.viveglass.sdk.AudioStreamingFormat
import com.htc.viveglass.sdk.CaptureEvent
import com.htc.viveglass.sdk.ConnectionState
import com.htc.viveglass.sdk.ImagePayload
import com.htc.viveglass.sdk.ImageQuality
import com.htc.viveglass.sdk.KeyEvent
import com.htc.viveglass.sdk.Log
import com.htc.viveglass.sdk.Microphone
import com.htc.viveglass.sdk.StreamingEvent
import com.htc.viveglass.sdk.SynthesisEvent
import com.htc.viveglass.sdk.TranscribedEvent
import com.htc.viveglass.sdk.VideoStreamingFormat
import com.htc.viveglass.sdk.ViveGlassEagleClient
import com.htc.viveglass.sdk.client.StreamingBufferCallback
import com.htc.viveglass.sdk.client.StreamingEventCallback
import com.htc.viveglass.sdk.client.ViveGlassClient
import com.htc.viveglass.sdk.client.ViveGlassClientCallback
import com.htc.viveglass.sdk.simulator.ViveGlassSimulator
import com.htc.viveglass.viveglasssample.ui.tab.AppDestination
import com.htc.viveglass.viveglasssample.ui.tab.DeviceMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.Locale

/**
 * Owns the ViveGlassClient of the chosen DeviceMode and turns its callbacks into flows for the
 * tab models. Callbacks arrive on worker threads, so every flow is a StateFlow or a buffered
 * SharedFlow. Recorded streams are written to files in context.filesDir.
 */
class ViveGlassKitManager(private val context: Context) {

    /**
     * Starts as NULL, so connect, capture, recording and speech calls do nothing until a mode is
     * chosen.
     */
    private var deviceMode = DeviceMode.NULL
    // Created on first use only, so the simulator mode never builds the glasses stack.
    private val eagleClient: ViveGlassClient by lazy { ViveGlassEagleClient(context) }
    /**
     * Re-evaluated on every access rather than stored, so each call goes to the client of the mode
     * current at that moment.
     */
    private val client: ViveGlassClient?
        get() = when (deviceMode) {
            DeviceMode.SIMULATOR -> ViveGlassSimulator.instance()
            DeviceMode.EAGLE -> eagleClient
            DeviceMode.NULL -> null
        }

    /**
     * Stays false until onConnectionStateChanged reports CONNECTED.
     */
    private val _connection = MutableStateFlow(false)
    val connection: StateFlow<Boolean> = _connection
    /**
     * There is no replay, so events emitted while nothing collects are lost. Up to 16 events can
     * wait for a slow collector before tryEmit starts failing.
     */
    private val _keyEvents = MutableSharedFlow<KeyEvent>(extraBufferCapacity = 16)
    val keyEvents: Flow<KeyEvent> = _keyEvents
    private val _isSimulator = MutableStateFlow(false)
    val isSimulator: StateFlow<Boolean> = _isSimulator
    /**
     * Keeps the last successful text; a failed transcription leaves the previous text in place.
     */
    private val _textTranscribed = MutableStateFlow("")
    val textTranscribed: StateFlow<String> = _textTranscribed
    private val _isStartTranscribe = MutableStateFlow(false)
    val isStartTranscribe: StateFlow<Boolean> = _isStartTranscribe
    private val _photo = MutableStateFlow<Bitmap?>(null)
    val photo: StateFlow<Bitmap?> = _photo
    private val _isVideoRecording = MutableStateFlow(false)
    val isVideoRecording: StateFlow<Boolean> = _isVideoRecording
    /**
     * These two are exposed only as plain Flow, through isSampleAudioPlaying and isAudioRecording.
     */
    private val sampleAudioPlaying = MutableStateFlow(false)
    private val audioRecording = MutableStateFlow(false)

    /**
     * Non-null only while the sample plays; stopSampleAudio releases it and sets it back to null.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var audioFile: StreamFile? = null
    /**
     * Holds the video and audio sinks of the latest recording, so stopVideoRecording can close
     * both.
     */
    private var videoFiles: List<StreamFile> = emptyList()

    /**
     * Handed to client.connect; every state change below is driven by these calls from the SDK.
     */
    private val clientCallback = object : ViveGlassClientCallback {
        override fun onConnectionStateChanged(state: ConnectionState) {
            Log.i(TAG, "onConnectionStateChanged $state")
            // Any state other than CONNECTED counts as disconnected.
            val connected = state == ConnectionState.CONNECTED
            _connection.value = connected
            // A request cut off by the disconnection never reports its result.
            if (!connected) _isStartTranscribe.value = false
        }

        override fun onSpeechTranscribed(event: TranscribedEvent, text: String?) {
            Log.i(TAG, "onSpeechTranscribed $event")
            // A null text on success becomes the empty string, and any event, failed or not, ends
            // the listening state.
            if (event == TranscribedEvent.SUCCESS) _textTranscribed.value = text ?: ""
            _isStartTranscribe.value = false
        }

        override fun onTextSpoken(event: SynthesisEvent) {
            Log.i(TAG, "onTextSpoken $event")
        }

        override fun onImageCaptured(event: CaptureEvent, payload: ImagePayload?) {
            Log.i(TAG, "onImageCaptured $event")
            if (event == CaptureEvent.SUCCESS && payload != null) {
                // Only the first payload.length bytes are decoded. If decoding fails,
                // decodeByteArray returns null and the photo resets to null.
                _photo.value = BitmapFactory.decodeByteArray(payload.byteArray, 0, payload.length)
            }
        }

        override fun onKeyEvent(event: KeyEvent) {
            // tryEmit never suspends the SDK thread; a false result, when the buffer is full, is
            // ignored and the event is dropped.
            _keyEvents.tryEmit(event)
        }
    }

    /**
     * Switching modes ends the link of the previous client first.
     */
    fun setDeviceMode(mode: DeviceMode) {
        // Choosing the current mode again keeps the existing connection.
        if (mode == deviceMode) return
        // Must come before deviceMode changes, because client still resolves to the old mode's
        // client here.
        if (_connection.value) disconnect()
        deviceMode = mode
        _isSimulator.value = mode == DeviceMode.SIMULATOR
    }

    fun connect() {
        // Nothing is returned; the outcome arrives later through
        // clientCallback.onConnectionStateChanged.
        client?.connect(clientCallback)
    }

    fun disconnect() {
        client?.disconnect()
    }

    /**
     * The page being left stops what it started.
     */
    fun releasePreviousPage(route: String) {
        // Routes other than Camera, Audio and Chat release nothing.
        when (route) {
            AppDestination.Camera.route -> if (_isVideoRecording.value) stopVideoRecording()
            AppDestination.Audio.route -> {
                // Runs even when nothing plays; with no player it only resets the flag.
                stopSampleAudio()
                if (audioRecording.value) stopAudioStreaming()
            }
            // The flag is cleared directly instead of waiting for onSpeechTranscribed.
            AppDestination.Chat.route -> if (_isStartTranscribe.value) {
                client?.stopTranscription()
                _isStartTranscribe.value = false
            }
        }
    }

    fun captureImage() {
        client?.captureImage(ImageQuality.DEFAULT)
    }

    fun startVideoRecording() {
        // Without a client, no files are opened and the previous videoFiles stay as they were.
        val c = client ?: return
        // FileOutputStream truncates an existing file, so each recording replaces the previous
        // one.
        val video = StreamFile(File(context.filesDir, VIDEO_RECORD_FILE))
        val audio = StreamFile(File(context.filesDir, VIDEO_AUDIO_RECORD_FILE))
        videoFiles = listOf(video, audio)
        val result = c.startVideoStreaming(
            VideoStreamingFormat(VideoStreamingFormat.TYPE_H264, 1280, 720, 4_000_000, 30),
            AudioStreamingFormat(Microphone.MIC_DIRECTION_SURROUNDING, AudioStreamingFormat.DEFAULT_BITRATE,
                AudioStreamingFormat.DEFAULT_SAMPLE_RATE_VIDEO, AudioChannel.MONO),
            video, audio,
            StreamingEventCallback { event ->
                Log.i(TAG, "video streaming $event")
                // Any event other than STARTED ends the recording state and closes both sinks, so
                // later buffers are dropped.
                _isVideoRecording.value = event == StreamingEvent.STARTED
                if (event != StreamingEvent.STARTED) {
                    video.close()
                    audio.close()
                }
            })
        // A nonzero result counts as failure: both sinks close at once and isVideoRecording is
        // left unchanged.
        if (result != 0) videoFiles.forEach { it.close() }
    }

    fun stopVideoRecording() {
        client?.stopVideoStreaming()
        // Closes the sinks even if an event closes them too; a second close does nothing because
        // out is already null.
        videoFiles.forEach { it.close() }
    }

    fun isSampleAudioPlaying(): Flow<Boolean> = sampleAudioPlaying

    fun isAudioRecording(): Flow<Boolean> = audioRecording

    /**
     * Plays the bundled sample on the phone from the start.
     */
    fun playSampleAudio() {
        // Releasing the old player first makes a second play restart from the beginning instead of
        // overlapping.
        mediaPlayer?.release()
        // MediaPlayer.create returns null on failure, which leaves the playing flag false. On
        // completion, stopSampleAudio releases the player.
        mediaPlayer = MediaPlayer.create(context, R.raw.default_audio_256kbps)?.apply {
            setOnCompletionListener { stopSampleAudio() }
            start()
        }
        sampleAudioPlaying.value = mediaPlayer != null
    }

    fun stopSampleAudio() {
        mediaPlayer?.release()
        mediaPlayer = null
        sampleAudioPlaying.value = false
    }

    suspend fun startAudioStreaming() {
        val c = client ?: return
        // As with video, the previous recording in the same file is truncated.
        val file = StreamFile(File(context.filesDir, AUDIO_RECORD_FILE))
        audioFile = file
        val format = AudioStreamingFormat(Microphone.MIC_DIRECTION_TOWARD_USER, AudioStreamingFormat.DEFAULT_BITRATE,
            AudioStreamingFormat.DEFAULT_SAMPLE_RATE_AUDIO, AudioChannel.MONO)
        val result = c.startAudioStreaming(format, file, StreamingEventCallback { event ->
            Log.i(TAG, "audio streaming $event")
            audioRecording.value = event == StreamingEvent.STARTED
            // Same rule as video: any event other than STARTED ends recording and closes the sink.
            if (event != StreamingEvent.STARTED) file.close()
        })
        if (result != 0) file.close()
    }

    fun stopAudioStreaming() {
        client?.stopAudioStreaming()
        // audioFile is not cleared, but closing it again is a no-op.
        audioFile?.close()
    }

    /**
     * Single transcription; the result arrives through onSpeechTranscribed.
     */
    suspend fun startTranscription() {
        val c = client ?: return
        // Set before the call so the button disables immediately. A nonzero return resets it;
        // otherwise onSpeechTranscribed or a disconnection clears it.
        _isStartTranscribe.value = true
        if (c.startTranscription(false) != 0) _isStartTranscribe.value = false
    }

    fun speakText(text: String) {
        // The locale is always US English, whatever the phone's setting.
        client?.speakText(text, Locale.US)
    }

    /**
     * Appends each received buffer to a file; buffers arriving after close are dropped.
     */
    private class StreamFile(file: File) : StreamingBufferCallback {
        /**
         * Becomes null on close, which turns later writes and closes into no-ops.
         */
        private var out: FileOutputStream? = FileOutputStream(file)

        /**
         * Synchronized with close so a buffer is never written while another thread closes the
         * stream.
         */
        @Synchronized
        override fun onReceiveBuffer(buffer: ByteBuffer, bufferInfo: MediaCodec.BufferInfo) {
            // The duplicate shares content but has its own position and limit, so the caller's
            // buffer is untouched. clear first sets the limit to capacity, so position(offset)
            // cannot exceed it. With offset 16 and size 100, bytes 16 to 115 are written.
            val data = buffer.duplicate()
            data.clear()
            data.position(bufferInfo.offset)
            data.limit(bufferInfo.offset + bufferInfo.size)
            out?.channel?.write(data)
        }

        @Synchronized
        fun close() {
            out?.close()
            out = null
        }
    }

    companion object {
        /**
         * Log tag for this manager.
         */
        private const val TAG = "ViveGlassKitManager"
        /**
         * Every name is resolved inside context.filesDir; each start overwrites its file.
         */
        const val AUDIO_RECORD_FILE = "audio_record.aac"
        const val VIDEO_RECORD_FILE = "video_record.h264"
        const val VIDEO_AUDIO_RECORD_FILE = "video_record_audio.aac"
    }
}
