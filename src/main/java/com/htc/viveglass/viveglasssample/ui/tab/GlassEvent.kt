/*
 * Glass tab actions: choosing a device mode, which carries the chosen mode, or connecting.
 */
package com.htc.viveglass.viveglasssample.ui.tab

sealed interface GlassEvent {
    data class DeviceModeChanged(val mode: DeviceMode) : GlassEvent
    data object ConnectClicked : GlassEvent
}
