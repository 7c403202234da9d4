/*
 * Audio tab flags, all false until the model's collectors emit.
 */
package com.htc.viveglass.viveglasssample.ui.tab

data class AudioUiState(
    val isRecording: Boolean = false,
    val isAudioPlaying: Boolean = false,
    val isSimulator: Boolean = false,
)
