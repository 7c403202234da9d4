/*
 * Merges three manager flows (sample audio playback, audio recording and the simulator flag) into
 * one AudioUiState flow for the UI, and turns audio tab events into manager calls. The init block
 * starts a separate collector for each flow. Each collector writes only its own field of the
 * shared state. onEvent reads that state to decide whether a click should start or stop playback
 * or streaming.
 */
package com.htc.viveglass.viveglasssample.ui.tab

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.htc.viveglass.viveglasssample.ViveGlassKitManager
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class AudioTabModel(
    viveGlassKitManager: ViveGlassKitManager
) : ViewModel() {
    private val manager = viveGlassKitManager
    private val _uiState = MutableStateFlow(AudioUiState())
    val uiState: StateFlow<AudioUiState> = _uiState

    init {
        // Each collector runs until viewModelScope is cancelled. Because update copies the latest
        // state, a collector changes only its own field and keeps the others.
        viewModelScope.launch {
            manager.isSampleAudioPlaying().collect { isAudioPlaying ->
                _uiState.update { currentState -> currentState.copy(isAudioPlaying = isAudioPlaying) }
            }
        }
        viewModelScope.launch {
            manager.isAudioRecording().collect { isRecording ->
                _uiState.update { currentState -> currentState.copy(isRecording = isRecording) }
            }
        }
        viewModelScope.launch {
            manager.isSimulator.collect { isSimulator ->
                _uiState.update { currentState -> currentState.copy(isSimulator = isSimulator) }
            }
        }
    }

    fun onEvent(event: AudioEvent) {
        when (event) {
            AudioEvent.PlaySampleAudioClick -> {
                // The toggle relies on the last value the manager flow emitted, so a second click
                // before that flow emits again repeats the same call.
                if (!uiState.value.isAudioPlaying) manager.playSampleAudio()
                else manager.stopSampleAudio()
            }
            AudioEvent.StartRecordingClick -> {
                if (!uiState.value.isRecording) {
                    // Starting runs inside viewModelScope and is cancelled together with the
                    // model, while stopping is called directly.
                    viewModelScope.launch { manager.startAudioStreaming() }
                } else manager.stopAudioStreaming()
            }
        }
    }
}
