/*
 * Callbacks through which AppInteractionManager reports the link state, captured images,
 * transcriptions, speech results and key presses to its owner.
 */
package com.htc.viveglass.sdk

/**
 * Events of [AppInteractionManager]. CONNECTED carries the glasses' server key.
 */
interface AppInteractionManagerCallback {
    /**
     * serverKey defaults to null, so states other than CONNECTED can be reported without it.
     */
    fun onConnectionStateUpdate(connectionState: ConnectionState, serverKey: String? = null)
    fun onImageCaptureResult(captureEvent: CaptureEvent, imagePayload: ImagePayload)
    fun onTranscribed(transcribedEvent: TranscribedEvent, text: String)
    fun onSynthesisEvent(synthesisEvent: SynthesisEvent)
    fun onKeyEvent(keyEvent: KeyEvent)
}
