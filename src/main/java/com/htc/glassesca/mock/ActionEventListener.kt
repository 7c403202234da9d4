package com.htc.glassesca.mock

/**
 * Action events of the glasses; each is called only when its field is in the event.
 */
interface ActionEventListener {
    fun onPutOn(putOn: Boolean) {}

    fun onRecordVideo(recordVideo: Boolean) {}

    fun onTouch(touchEvent: TouchEvent) {}
}
