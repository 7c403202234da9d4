package com.htc.glassesca.connection.ble

/**
 * BluetoothModule picks a mode by its position here. AUTO_RECONNECT connects whenever the glasses
 * become available (Android's GATT autoConnect); DIRECT connects to them now or fails.
 */
enum class ConnectMode {
    DIRECT,
    AUTO_RECONNECT
}
