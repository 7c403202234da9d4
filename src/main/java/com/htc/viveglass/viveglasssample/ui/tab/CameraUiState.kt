package com.htc.viveglass.viveglasssample.ui.tab

import android.graphics.Bitmap

/**
 * photo stays null until the first capture arrives; the screen shows a placeholder until then.
 */
data class CameraUiState(
    val photo: Bitmap? = null,
    val isRecording: Boolean = false,
)
