/*
 * Device mode choices, each paired with a display label.
 */
package com.htc.viveglass.viveglasssample.ui.tab

enum class DeviceMode(val label: String) {
    EAGLE("Eagle"),
    SIMULATOR("Simulator"),
    NULL("");
}
