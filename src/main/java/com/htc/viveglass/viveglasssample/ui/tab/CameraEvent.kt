/*
 * Camera tab actions, each a singleton object that carries no data.
 */
package com.htc.viveglass.viveglasssample.ui.tab

sealed interface CameraEvent {
    data object StartRecordingClicked : CameraEvent
    data object StopRecordingClicked : CameraEvent
    data object TakePhotoClicked : CameraEvent
}
