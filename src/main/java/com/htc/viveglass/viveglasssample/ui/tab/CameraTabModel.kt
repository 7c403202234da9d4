package com.htc.viveglass.viveglasssample.ui.tab

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.htc.viveglass.viveglasssample.ViveGlassKitManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Merges the manager's photo and recording flows into one CameraUiState and forwards button events
 * to the manager.
 */
class CameraTabModel(private val manager: ViveGlassKitManager) : ViewModel() {
    private val _uiState = MutableStateFlow(CameraUiState())
    val uiState: StateFlow<CameraUiState> = _uiState

    /**
     * Each StateFlow collect never returns, so each source needs its own coroutine. update copies
     * one field, leaving the other intact.
     */
    init {
        viewModelScope.launch {
            manager.photo.collect { photo -> _uiState.update { it.copy(photo = photo) } }
        }
        viewModelScope.launch {
            manager.isVideoRecording.collect { recording -> _uiState.update { it.copy(isRecording = recording) } }
        }
    }

    /**
     * Calls the manager only; the state changes later, when the manager's flows emit.
     */
    fun onEvent(event: CameraEvent) {
        when (event) {
            CameraEvent.TakePhotoClicked -> manager.captureImage()
            CameraEvent.StartRecordingClicked -> manager.startVideoRecording()
            CameraEvent.StopRecordingClicked -> manager.stopVideoRecording()
        }
    }
}
