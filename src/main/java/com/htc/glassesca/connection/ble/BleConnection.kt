/*
 * Runs one GATT client link to the device and turns platform callbacks into state reports and
 * received data for the connection base class. connect() enters CONNECTING, and once the link is
 * up the services are discovered. A BleGattHandler is then built over the service, a larger MTU is
 * requested and CONNECTED is reported. Outgoing bytes pass to that handler, which chunks and paces
 * them, while its callback sends replies to onReceive and media to StreamingManager. A disconnect
 * from either side clears the handler and closes the client, so a new connect() is needed
 * afterwards.
 */
package com.htc.glassesca.connection.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.content.Context
import com.htc.glassesca.connection.BaseConnection
import com.htc.glassesca.connection.ConnectionState
import com.htc.glassesca.connection.StreamingManager
import com.htc.viveglass.sdk.Log
import java.util.UUID

private const val LOG_TAG = "BleConnection"

/**
 * Calls the hidden refresh method by reflection, which asks the platform to drop its cached
 * services for this device. Any failure, including the method being absent or blocked, is logged
 * and yields false.
 */
@SuppressLint("DiscouragedPrivateApi")
fun BluetoothGatt.refresh(): Boolean {
    try {
        val refresh = BluetoothGatt::class.java.getDeclaredMethod("refresh")
        refresh.isAccessible = true
        return refresh.invoke(this) as Boolean
    } catch (e: Exception) {
        Log.d(LOG_TAG, "BluetoothGatt.refresh exception $e")
    }
    return false
}

/**
 * The GATT link to the glasses. Commands go out on the write characteristic; replies and files
 * come back as notifications on the read characteristic, and media on the audio and video ones.
 * State changes and received bytes go to the registered callback.
 */
class BleConnection(
    private val context: Context,
    private val device: BluetoothDevice,
    private val autoConnect: Boolean
) : BaseConnection() {
    companion object {
        val SERVICE_UUID: UUID = UUID.fromString("3f1c0001-6a4b-4c7e-9b2d-1e5a7c0d9f10")
        val WRITE_UUID: UUID = UUID.fromString("3f1c0002-6a4b-4c7e-9b2d-1e5a7c0d9f10")
        val READ_UUID: UUID = UUID.fromString("3f1c0003-6a4b-4c7e-9b2d-1e5a7c0d9f10")
        val AUDIO_UUID: UUID = UUID.fromString("3f1c0004-6a4b-4c7e-9b2d-1e5a7c0d9f10")
        val VIDEO_UUID: UUID = UUID.fromString("3f1c0005-6a4b-4c7e-9b2d-1e5a7c0d9f10")

        /**
         * Requested after discovery. BleWriteHandler sends mtu - 5 bytes per write, so a granted
         * 512 gives 507-byte chunks; until the reply arrives, chunks stay at 20 bytes.
         */
        private const val MTU = 512
    }

    val address: String
        get() = device.address

    /**
     * Written under updateState's lock but read without it, so it is volatile to let callers and
     * callback threads see the latest value.
     */
    @Volatile
    var state = ConnectionState.DISCONNECTED
        private set

    /**
     * Set by connect() and cleared by clear(), which can run on the caller's thread or on the GATT
     * callback thread.
     */
    @Volatile
    private var gatt: BluetoothGatt? = null
    @Volatile
    private var gattHandler: BleGattHandler? = null

    /**
     * Held as a field so that each handler built after discovery reports into this same
     * connection.
     */
    private val handlerCallback = object : BleGattHandler.Callback {
        override fun onReadReceive(bytes: ByteArray, len: Int) {
            onReceive(bytes, len)
        }

        // Media notified over GATT joins the same pipeline as media read from the SPP channels.
        override fun onReadAudio(bytes: ByteArray) {
            StreamingManager.onReadAudio(bytes, bytes.size)
        }

        override fun onReadVideo(bytes: ByteArray) {
            StreamingManager.onReadVideo(bytes, bytes.size)
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            Log.i(LOG_TAG, "onConnectionStateChange status=$status newState=$newState")
            // The state stays CONNECTING here; CONNECTED is reported only after discovery finds
            // the service.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The client is closed on a remote or stack disconnect, so the same BluetoothGatt
                // is not reused. updateState reports DISCONNECTED only if disconnect() has not
                // already done so.
                clear()
                updateState(ConnectionState.DISCONNECTED)
            }
        }

        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            Log.i(LOG_TAG, "onServicesDiscovered status=$status")
            // BleGattHandler needs the service, so a device without it is dropped.
            if (status != BluetoothGatt.GATT_SUCCESS || gatt.getService(SERVICE_UUID) == null) {
                disconnect()
                return
            }
            // Built on each discovery, so every connection gets fresh characteristic references
            // and an empty write queue.
            gattHandler = BleGattHandler(
                context, gatt, SERVICE_UUID, WRITE_UUID, READ_UUID, AUDIO_UUID, VIDEO_UUID, handlerCallback
            )
            gatt.requestMtu(MTU)
            // CONNECTED is reported before the MTU reply arrives, so writes sent at once go out in
            // 20-byte chunks.
            updateState(ConnectionState.CONNECTED)
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A failed MTU exchange leaves the handler at its current chunk size.
                gattHandler?.onMtuChanged(mtu)
            }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // The handler uses this to release the in-flight chunk and send the next one.
            gattHandler?.onCharacteristicWrite(characteristic, status)
        }

        // The three-argument form of newer platforms calls this one by default.
        @Suppress("OVERRIDE_DEPRECATION")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            gattHandler?.onCharacteristicChanged(characteristic)
        }

        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Failed reads are dropped, so a caller of readRemoteRssi() hears nothing when the
                // status is not success.
                callback?.onReadRemoteRssi(rssi)
            }
        }
    }

    @Synchronized
    private fun updateState(newState: ConnectionState) {
        // Repeated states are filtered out. For example, disconnect() followed by the stack's own
        // disconnect callback yields only one DISCONNECTED notice.
        if (state != newState) {
            state = newState
            onConnectionChanged(newState)
        }
    }

    @SuppressLint("MissingPermission")
    fun connect() {
        updateState(ConnectionState.CONNECTING)
        // The results arrive on gattCallback, which runs on a platform binder thread rather than
        // the caller's thread.
        gatt = device.connectGatt(context, autoConnect, gattCallback)
    }

    /**
     * DISCONNECTED is reported even when the stack sends no disconnect callback, e.g. while still
     * connecting. A link already down reports nothing.
     */
    @SuppressLint("MissingPermission")
    fun disconnect() {
        if (state == ConnectionState.DISCONNECTED) {
            return
        }
        // DISCONNECTING is reported first, then the client is closed at once without waiting for
        // the stack's callback.
        updateState(ConnectionState.DISCONNECTING)
        gatt?.disconnect()
        clear()
        updateState(ConnectionState.DISCONNECTED)
    }

    /**
     * The RSSI value arrives later through onReadRemoteRssi. False means there is no client or the
     * request was not started.
     */
    @SuppressLint("MissingPermission")
    fun readRemoteRssi(): Boolean = gatt?.readRemoteRssi() ?: false

    @SuppressLint("MissingPermission")
    fun requestConnectionPriority(priority: Int): Boolean = gatt?.requestConnectionPriority(priority) ?: false

    /**
     * Returns false before discovery completes or after clear(), since no handler exists then.
     */
    override fun write(bytes: ByteArray): Boolean = gattHandler?.write(bytes) ?: false

    /**
     * Drops the handler (and its queued writes) and closes the GATT client.
     */
    @SuppressLint("MissingPermission")
    override fun clear() {
        // Notifications are disabled through the client, so the handler is cleared before the
        // client is closed.
        gattHandler?.clear()
        gattHandler = null
        gatt?.close()
        gatt = null
    }
}
