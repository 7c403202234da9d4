/*
 * Receives encrypted audio and video byte streams and cuts each into fixed 4124-byte chunks. Each
 * chunk is decrypted with the session's AES-GCM helper, and the plaintext goes to a decoder for
 * that media type, whose output a dispatcher passes to the registered buffer callback. Each type
 * has its own single-thread executor, so its reads are handled in arrival order on one thread.
 * startVideoStreaming registers both video and audio callbacks; startAudioStreaming registers only
 * the audio one. A start call must set the crypto helper before any chunk can be decrypted; stop
 * calls shut down dispatchers, clear callbacks and buffers, and drop that helper.
 */
package com.htc.glassesca.connection

import com.htc.glassesca.data.MediaType
import com.htc.glassesca.util.MediaFrameDispatcher
import com.htc.glassesca.util.StreamingDataDecoder
import com.htc.viveglass.sdk.Log
import com.htc.viveglass.sdk.auth.AuthManager
import com.htc.viveglass.sdk.client.StreamingBufferCallback
import com.htc.viveglass.sdk.crypto.AesGcmCrypto
import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object StreamingManager : StreamingDataListener {
    private const val LOG_TAG = "StreamingManager"

    /**
     * Reads of any size are concatenated and cut at this boundary, so each decrypt call gets
     * exactly this many bytes.
     */
    private const val CHUNK_SIZE = 4124

    private var videoBufferCallback: StreamingBufferCallback? = null
    private var audioBufferCallback: StreamingBufferCallback? = null

    // ByteArrayOutputStream = ByteArray + offset index
    private val audioBuffer = ByteArrayOutputStream()
    private val videoBuffer = ByteArrayOutputStream()

    private var aesGcmCrypto: AesGcmCrypto? = null

    private val audioDecryptExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val videoDecryptExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Decoded containers are passed on only while an audio callback is registered, so output
     * produced after a stop is discarded.
     */
    private val audioDataDecoder = StreamingDataDecoder(MediaType.AUDIO, callback = { mediaContainer ->
        // check audio data should be decoded
        if (audioBufferCallback != null) {
            audioFrameDispatcher.addFrame(mediaContainer)
        }
    })

    private val videoDataDecoder = StreamingDataDecoder(MediaType.VIDEO, callback = { mediaContainer ->
        // check video data should be decoded
        if (videoBufferCallback != null) {
            videoFrameDispatcher.addFrame(mediaContainer)
        }
    })

    // dispatchers forward decoded frames to the registered callbacks
    private val audioFrameDispatcher = MediaFrameDispatcher(MediaType.AUDIO) { byteBuffer, bufferInfo ->
        audioBufferCallback?.onReceiveBuffer(byteBuffer, bufferInfo)
    }

    private val videoFrameDispatcher = MediaFrameDispatcher(MediaType.VIDEO) { byteBuffer, bufferInfo ->
        videoBufferCallback?.onReceiveBuffer(byteBuffer, bufferInfo)
    }

    /**
     * Separate guards make each start or stop run its body once per state change; a repeated start
     * or stop does nothing.
     */
    private val isSdkVideoStreaming = AtomicBoolean(false)
    private val isSdkAudioStreaming = AtomicBoolean(false)

    fun startVideoStreaming(videoCallback: StreamingBufferCallback?,
                            audioCallback: StreamingBufferCallback?) {
        if (isSdkVideoStreaming.compareAndSet(false, true)) {
            videoBufferCallback = videoCallback
            audioBufferCallback = audioCallback
            videoDataDecoder.reset()
            // Audio state is reset here too, which also restarts decoding for an audio stream
            // started earlier by startAudioStreaming.
            audioDataDecoder.reset()
            videoBuffer.reset()
            audioBuffer.reset()
            aesGcmCrypto = AuthManager.aesGcmCrypto
        }
    }

    fun stopVideoStreaming() {
        if (isSdkVideoStreaming.compareAndSet(true, false)) {
            videoFrameDispatcher.shutdown()
            audioFrameDispatcher.shutdown()
            videoBufferCallback = null
            audioBufferCallback = null
            videoBuffer.reset()
            audioBuffer.reset()
            aesGcmCrypto = null
        }
    }

    fun startAudioStreaming(audioCallback: StreamingBufferCallback) {
        if (isSdkAudioStreaming.compareAndSet(false, true)) {
            audioBufferCallback = audioCallback
            audioDataDecoder.reset()
            audioBuffer.reset()
            aesGcmCrypto = AuthManager.aesGcmCrypto
        }
    }

    fun stopAudioStreaming() {
        if (isSdkAudioStreaming.compareAndSet(true, false)) {
            audioFrameDispatcher.shutdown()
            audioBufferCallback = null
            audioBuffer.reset()
            // A running video stream still decrypts with it.
            if (!isSdkVideoStreaming.get()) {
                aesGcmCrypto = null
            }
        }
    }

    /**
     * Returns null when no helper is set or when decrypt throws; the caller then skips that chunk.
     */
    private fun decrypt(byteArray: ByteArray): ByteArray? {
        val crypto = aesGcmCrypto
        var decryptedByteArray: ByteArray? = null
        if (crypto == null) {
            Log.i(LOG_TAG, "decrypt failed: aesGcmCrypto is null")
            return null
        }
        try {
            decryptedByteArray = crypto.decrypt(byteArray)
        } catch (e: Exception) {
            Log.i(LOG_TAG, "decrypt failed: ${e.message}")
        }
        return decryptedByteArray
    }

    private fun processAndDecrypt(type: MediaType, rawData: ByteArray) {
        val streamBuffer = if (type == MediaType.AUDIO) audioBuffer else videoBuffer
        val dataDecoder = if (type == MediaType.AUDIO) audioDataDecoder else videoDataDecoder

        // append it into the Buffer
        streamBuffer.write(rawData)

        // If it not enough to get one chunk, just return
        if (streamBuffer.size() < CHUNK_SIZE) {
            return
        }

        // get byte array and offset index
        val bytes = streamBuffer.toByteArray()
        var offset = 0

        // processing the whole buffer data
        while (offset + CHUNK_SIZE <= bytes.size) {
            val chunk = bytes.copyOfRange(offset, offset + CHUNK_SIZE)

            // do decrypt
            val decryptedData = decrypt(chunk)
            // A failed chunk is dropped but the offset still advances, so later chunks stay on
            // their boundaries.
            if (decryptedData == null) {
                Log.i(LOG_TAG, "processAndDecrypt $type decrypt failed")
            } else {
                // send data to data decoders
                dataDecoder.addData(decryptedData)
            }

            offset += CHUNK_SIZE
        }

        // clean out the consumed data and just keeps the remaining
        streamBuffer.reset()
        if (offset < bytes.size) {
            streamBuffer.write(bytes, offset, bytes.size - offset)
        }
    }

    override fun onReadAudio(data: ByteArray, size: Int) {
        audioDecryptExecutor.execute {
            // The callback is checked when the task runs, so reads queued before a stop are
            // skipped once the callback has been cleared.
            if (audioBufferCallback != null) {
                processAndDecrypt(MediaType.AUDIO, data)
            }
        }
    }

    override fun onReadVideo(data: ByteArray, size: Int) {
        videoDecryptExecutor.execute {
            // Same check for video: data queued before a video stop is ignored once the video
            // callback is null.
            if (videoBufferCallback != null) {
                processAndDecrypt(MediaType.VIDEO, data)
            }
        }
    }
}
