package com.htc.glassesca.connection

/**
 * Receives the raw (still encrypted) media bytes read from the audio and video channels.
 */
interface StreamingDataListener {
    fun onReadAudio(data: ByteArray, size: Int)

    fun onReadVideo(data: ByteArray, size: Int)
}
