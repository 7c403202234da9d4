/*
 * Maps handshake result codes to named states; fromValue returns null for any code not listed,
 * such as 3.
 */
package com.htc.glassesca.connection.ble

enum class BleHandshakeState(val value: Int) {
    NO_BOND(-3),
    OLD_BINDING(-2),
    FAILED(-1),
    CONNECTED(0),
    PAIRED_TO_OTHERS(1),
    CONNECTED_TO_OTHERS(2);

    companion object {
        private val map: Map<Int, BleHandshakeState> by lazy { values().associateBy(BleHandshakeState::value) }
        fun fromValue(value: Int) = map[value]
    }
}
