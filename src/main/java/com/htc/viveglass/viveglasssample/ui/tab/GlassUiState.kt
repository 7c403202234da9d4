/*
 * Holds the glass tab's connection flag and its button label, which default to disconnected and
 * "Connect".
 */
package com.htc.viveglass.viveglasssample.ui.tab

data class GlassUiState(
    val isConnected: Boolean = false,
    val textConnectButton: String = "Connect",
)
