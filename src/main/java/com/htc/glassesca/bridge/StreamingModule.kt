/*
 * Forwards start and stop requests for video and audio streaming to StreamingManager, passing the
 * caller's buffer callbacks through unchanged; the audio callback for video streaming may be null.
 */
package com.htc.glassesca.bridge

import android.content.Context
import com.htc.glassesca.connection.StreamingManager
import com.htc.viveglass.sdk.client.StreamingBufferCallback

object StreamingModule {

    fun init(context: Context) {
        // No initialization required
    }
    
    fun startVideoStreaming(videoCallback: StreamingBufferCallback, audioCallback: StreamingBufferCallback?) {
        StreamingManager.startVideoStreaming(videoCallback, audioCallback)
    }
    
    fun stopVideoStreaming() {
        StreamingManager.stopVideoStreaming()
    }
    
    fun startAudioStreaming(audioCallback: StreamingBufferCallback) {
        StreamingManager.startAudioStreaming(audioCallback)
    }
    
    fun stopAudioStreaming() {
        StreamingManager.stopAudioStreaming()
    }
}
