/*
 * Keeps one process-wide pair of SPP connections to one remote device, one per channel, and routes
 * their events. createSppForLiveStream resolves an address, configures and registers both
 * channels' connections, then points received data at StreamingManager. Each registered callback
 * sends state changes to the native event dispatcher under a per-channel event name and passes
 * received bytes to the listener. destroySppForLiveStream unregisters and drops both connections
 * and the listener, and getInstance stays null until init has run.
 */
package com.htc.glassesca.connection.bt

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context

import com.htc.glassesca.bridge.NativeEventDispatcher
import com.htc.glassesca.connection.ConnectionState
import com.htc.glassesca.connection.IConnectionCallback
import com.htc.glassesca.connection.StreamingDataListener
import com.htc.glassesca.connection.StreamingManager
import com.htc.glassesca.record.AppRecord
import com.htc.glassesca.record.PairedRecordEae
import com.htc.viveglass.sdk.Log

class BtManager private constructor(val context: Context) {

    private var streamingDataListener: StreamingDataListener? = null
    // index 0 is the audio channel, index 1 the video channel
    private val btSppConnectionArray: Array<BtSppConnection?> = arrayOfNulls(2)

    /**
     * Registering each channel starts its own send thread, so the audio and video connects proceed
     * concurrently and may finish in either order.
     */
    fun createSppForLiveStream(_address: String) {
        Log.i(TAG, "createSppForLiveStream()++")
        // Address priority is the argument if non-empty, then the first bonded device's address if
        // non-empty, then the stored paired record's id. Only the first entry of the bonded set is
        // looked at.
        val address = _address.takeIf { it.isNotEmpty() } ?:
            getPairedDevice()?.id?.takeIf { it.isNotEmpty() } ?:
            if(AppRecord.hasPairedDevice(context))
                AppRecord.getPairedEae(context)?.id ?: _address
            else
                _address

        Log.i(TAG, "createSppForLiveStream() address:$_address/$address")
        val bluetoothAdapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val device = bluetoothAdapter.getRemoteDevice(address)
        connectBtSppConnection(device, 0)
        connectBtSppConnection(device, 1)

        streamingDataListener?.let {
            streamingDataListener = null
        }
        // StreamingManager is used as the listener object itself, and bytes arriving before this
        // assignment are not delivered.
        streamingDataListener = StreamingManager
        Log.i(TAG, "createSppForLiveStream()--")
    }

    /**
     * Builds a record from whatever bonded device the set's iterator yields first, which is not
     * necessarily the intended one; an empty set or any exception, such as a refused Bluetooth
     * permission, gives null.
     */
    fun getPairedDevice(): PairedRecordEae? {
        try {
            val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            val pairedDevices = adapter.bondedDevices
            if (pairedDevices.isNotEmpty()) {
                val device = pairedDevices.iterator().next()
                val pairedDevice = PairedRecordEae(device.address, device.name, "", false)
                Log.i(TAG, "getPairedDevice() device: ${pairedDevice.name} ${pairedDevice.id}")
                return pairedDevice
            }
        } catch (ex: Exception) {
            // Ignore.
        }

        return null
    }

    /**
     * Unregistering closes each socket and stops its threads, and clearing the slots makes the
     * next connect build new BtSppConnection objects.
     */
    fun destroySppForLiveStream() {
        Log.d(TAG, "destroySppForLiveStream")
        btSppConnectionArray[0]?.unregisterCallback()
        btSppConnectionArray[0] = null
        btSppConnectionArray[1]?.unregisterCallback()
        btSppConnectionArray[1] = null
        streamingDataListener = null
    }

    /**
     * An existing connection is reused; only when its stored address, secure flag or channel
     * differ is its callback unregistered, closing the old link, before the new config is stored.
     */
    private fun connectBtSppConnection(device: BluetoothDevice, channel: Int) {
        if (btSppConnectionArray[channel] == null) {
            btSppConnectionArray[channel] = BtSppConnection(context)
        }

        val btSppConnection = btSppConnectionArray[channel]!!
        if (!btSppConnection.checkConfig(device, REQUEST_BTSPP_SERVER_SECURE, channel)) {
            btSppConnection.unregisterCallback()
            btSppConnection.setConfig(device, REQUEST_BTSPP_SERVER_SECURE, channel)
        }

        // Registering always reconnects: even with a matching config the handler's connected
        // socket is closed and replaced by null, so the new send thread opens a fresh one.
        btSppConnection.registerCallback(object : IConnectionCallback {

            override fun onConnectionStateChanged(state: ConnectionState, vararg params: String) {
                Log.d(TAG, "[SPP][$channel]onConnectionStateChanged, [$state] ${params.contentToString()}")
                when (channel) {
                    0 -> fireBtSppAudioConnectionStateChangedEvent(state.value)
                    1 -> fireBtSppVideoConnectionStateChangedEvent(state.value)
                    else -> Log.d(TAG, "onConnectionStateChanged, unknown channel: $channel")
                }
            }

            // buffer is already a copy trimmed to len by the receive thread, so its size equals
            // len.
            override fun onReceive(buffer: ByteArray, len: Int) {
                if (len > 0) {
                    if (channel == 0) {
                        streamingDataListener?.onReadAudio(buffer, buffer.size)
                    } else if (channel == 1) {
                        streamingDataListener?.onReadVideo(buffer, buffer.size)
                    }
                }
            }
            override fun onReadRemoteRssi(rssi: Int) {}
        })
    }

    /**
     * init uses double-checked locking on the volatile instance; after the first call, later calls
     * return the same manager and ignore their context.
     */
    companion object {
        private const val TAG = "BtManager"
        private const val REQUEST_BTSPP_SERVER_SECURE = true
        @Volatile
        private var instance: BtManager? = null
        fun init(context: Context): BtManager {
            return instance ?: synchronized(this) {
                instance ?: BtManager(context.applicationContext).also { instance = it }
            }
        }

        fun getInstance(): BtManager? = instance
    }

    private fun fireBtSppAudioConnectionStateChangedEvent(state: Int) {
        Log.i(TAG, "fireBtSppAudioConnectionStateChangedEvent: $state")
        NativeEventDispatcher.getInstance().dispatch("event_bt_spp_audio_connection_state_changed", state)
    }

    private fun fireBtSppVideoConnectionStateChangedEvent(state: Int) {
        Log.i(TAG, "fireBtSppVideoConnectionStateChangedEvent: $state")
        NativeEventDispatcher.getInstance().dispatch("event_bt_spp_video_connection_state_changed", state)
    }
}
