/*
 * Receives a connection's state changes, received byte buffers and remote RSSI readings.
 */
package com.htc.glassesca.connection

interface IConnectionCallback {
    fun onConnectionStateChanged(state: ConnectionState, vararg params: String)

    fun onReceive(buffer: ByteArray, len: Int)

    fun onReadRemoteRssi(rssi: Int)
}
