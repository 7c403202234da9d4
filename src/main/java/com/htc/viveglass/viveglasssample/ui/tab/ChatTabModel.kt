/*
 * Holds the chat screen's state in one state flow. Three coroutines started at construction copy
 * the manager's simulator flag, transcribed text and transcription-started flag into that state.
 * onEvent turns user actions into work: it starts transcription, speaks the stored input text, or
 * stores new input.
 */
package com.htc.viveglass.viveglasssample.ui.tab

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.htc.viveglass.viveglasssample.ViveGlassKitManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChatTabModel(
    viveGlassKitManager: ViveGlassKitManager
) : ViewModel() {

    val manager: ViveGlassKitManager = viveGlassKitManager

    /**
     * uiState is the same flow as this one, viewed as read-only, so every update here reaches
     * observers.
     */
    val _uiState = MutableStateFlow(ChatUiState())
    val uiState: StateFlow<ChatUiState> = _uiState

    /**
     * Each collector runs in its own coroutine, so one slow or endless flow never blocks the
     * others, and all are cancelled when the view model is cleared.
     */
    init {
        viewModelScope.launch {
            manager.isSimulator.collect { isSimulator ->
                _uiState.update { it.copy(isSimulator = isSimulator) }
            }
        }
        viewModelScope.launch {
            manager.textTranscribed.collect { transcribed ->
                _uiState.update { it.copy(textTranscribed = transcribed) }
            }
        }
        viewModelScope.launch {
            manager.isStartTranscribe.collect { isStart ->
                _uiState.update { it.copy(isStartTranscribe = isStart) }
            }
        }
    }

    fun onEvent(event: ChatEvent) {
        when (event) {
            ChatEvent.STTReceivedMsgClicked -> {
                viewModelScope.launch {
                    manager.startTranscription()
                }
            }
            ChatEvent.SendTTSClicked -> {
                // Speaks the input exactly as the state holds it at the moment of the click.
                manager.speakText(uiState.value.textTTSInput)
            }
            is ChatEvent.TTSTextFieldChanged -> {
                _uiState.update { it.copy(textTTSInput = event.value) }
            }
        }
    }

}
