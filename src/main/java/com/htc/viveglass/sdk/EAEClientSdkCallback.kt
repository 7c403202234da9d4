/*
 * Callbacks EAEClientSdkImpl uses to report link state, captures, transcriptions, speech results
 * and key presses to its owner; the connection update carries no server key.
 */
package com.htc.viveglass.sdk

/**
 * Events of [EAEClientSdkImpl] for its owner.
 */
interface EAEClientSdkCallback {
    fun onConnectionStateUpdate(connectionState: ConnectionState)
    fun onImageCaptureResult(captureEvent: CaptureEvent, imagePayload: ImagePayload)
    fun onTranscribed(transcribedEvent: TranscribedEvent, text: String)
    fun onSynthesisEvent(synthesisEvent: SynthesisEvent)
    fun onKeyEvent(keyEvent: KeyEvent)
}
