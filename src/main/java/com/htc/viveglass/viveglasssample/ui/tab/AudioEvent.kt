package com.htc.viveglass.viveglasssample.ui.tab

/**
 * Each click toggles: AudioTabModel starts or stops by the current AudioUiState.
 */
sealed interface AudioEvent {
    data object PlaySampleAudioClick : AudioEvent
    data object StartRecordingClick : AudioEvent
}
