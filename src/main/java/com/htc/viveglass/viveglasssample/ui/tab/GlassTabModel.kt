/*
 * Mirrors the manager's connection flow into a GlassUiState and sends tab events back to the
 * manager. The init block collects manager.connection in viewModelScope for the model's lifetime,
 * so isConnected and the button label always change together. onEvent reads that same state to
 * choose between connect and disconnect.
 */
package com.htc.viveglass.viveglasssample.ui.tab

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.htc.viveglass.viveglasssample.ViveGlassKitManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class GlassTabModel(private val manager: ViveGlassKitManager) : ViewModel() {
    private val _uiState = MutableStateFlow(GlassUiState())
    val uiState: StateFlow<GlassUiState> = _uiState

    init {
        viewModelScope.launch {
            manager.connection.collect { connected ->
                _uiState.update {
                    it.copy(isConnected = connected, textConnectButton = if (connected) "Disconnect" else "Connect")
                }
            }
        }
    }

    fun onEvent(event: GlassEvent) {
        when (event) {
            is GlassEvent.DeviceModeChanged -> manager.setDeviceMode(event.mode)
            GlassEvent.ConnectClicked -> {
                // Decides from the last collected state, not from a fresh query. Before the first
                // emission isConnected is false, so a click calls connect.
                if (uiState.value.isConnected) manager.disconnect() else manager.connect()
            }
        }
    }
}
