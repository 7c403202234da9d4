package com.htc.glassesca.connection

/**
 * State of a link. The value travels in events and EAEClientSdkImpl reads it back as an ordinal,
 * so value must equal ordinal.
 */
enum class ConnectionState(val value: Int) {
    DISCONNECTED(0),
    CONNECTING(1),
    CONNECTED(2),
    DISCONNECTING(3)
}
