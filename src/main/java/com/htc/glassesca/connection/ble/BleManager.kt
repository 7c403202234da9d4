/*
 * BleManager keeps one BleConnection at a time and turns its callbacks into NativeEventDispatcher
 * events. connect and startAutoConnectIfNeed replace the current BleConnection and its FileSender
 * together. Incoming bytes pass through DataBufferDecoder: JSON frames become command events, and
 * file chunks are written by one FileWriter at a time. Commands go out framed by DataBufferUtils,
 * and only while the link is CONNECTED. init must run before getInstance, and initProfiles must
 * run before the A2DP calls; until then those calls resolve false.
 */
package com.htc.glassesca.connection.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.htc.glassesca.bridge.NativeEventDispatcher
import com.htc.glassesca.connection.ConnectionState
import com.htc.glassesca.connection.IConnectionCallback
import com.htc.glassesca.data.DataBufferDecoder
import com.htc.glassesca.data.DataBufferUtils
import com.htc.glassesca.data.FileSender
import com.htc.glassesca.data.FileWriter
import com.htc.glassesca.mock.Promise
import com.htc.viveglass.sdk.Log
import java.io.File
import java.io.IOException

/**
 * Owns the one GATT link to the glasses. Sends framed commands and files over it, unframes what
 * comes back, and reports through NativeEventDispatcher: connection states, received commands
 * (JSON text), received files (stored under cacheDir/received) and RSSI readings.
 */
class BleManager private constructor(private val context: Context) {
    companion object {
        private const val LOG_TAG = "BleManager"
        private const val RECEIVED_DIR = "received"

        @Volatile
        private var instance: BleManager? = null

        fun init(context: Context): BleManager {
            // Double-checked locking: once the instance is set, the volatile read skips the lock.
            // The second check inside synchronized stops two racing threads from building two
            // managers.
            return instance ?: synchronized(this) {
                // The application context is kept, so the singleton never holds a shorter-lived
                // context such as an Activity.
                instance ?: BleManager(context.applicationContext).also { instance = it }
            }
        }

        /**
         * Throws NullPointerException if init has not run first.
         */
        fun getInstance(): BleManager = instance!!
    }

    /**
     * Fetched from the system service on every access rather than cached.
     */
    private val bluetoothAdapter: BluetoothAdapter
        get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    /**
     * These three fields are replaced together in connectDevice, under the object's lock, and read
     * without the lock elsewhere.
     */
    @Volatile
    private var bleConnection: BleConnection? = null
    @Volatile
    private var fileSender: FileSender? = null
    @Volatile
    private var a2dp: BluetoothA2dp? = null

    /**
     * Bound to the main looper, so every monitored RSSI read runs on the main thread.
     */
    private val rssiHandler = Handler(Looper.getMainLooper())
    private var rssiMonitor: Runnable? = null

    /**
     * The writer of the file now being received. Its first chunk creates it, and the file's end or
     * a failure clears it.
     */
    private var fileWriter: FileWriter? = null

    private val decoder = DataBufferDecoder(context, object : DataBufferDecoder.DecoderCallback {
        override fun onReceiveJsonData(jsonData: ByteArray) {
            NativeEventDispatcher.getInstance().dispatch("event_ble_gatt_command_received", String(jsonData))
        }

        // A chunk has length > 0; length 0 ends the file and -1 means it failed.
        override fun onReceiveFile(filename: String, data: ByteArray, offset: Int, length: Int, progress: Float) {
            // For example, length -1 closes and drops any open writer, and the error event carries
            // error_code "-1".
            if (length < 0) {
                fileWriter?.close()
                fileWriter = null
                NativeEventDispatcher.getInstance().dispatch(
                    "event_ble_gatt_file_received_error",
                    mapOf("file_name" to filename, "error_code" to length.toString())
                )
                return
            }
            val directory = File(context.cacheDir, RECEIVED_DIR).absolutePath
            // The first chunk of a file creates its writer. For a zero-byte file, the end marker
            // does this, and the writer is closed at once.
            val writer = fileWriter ?: FileWriter(directory, filename).also { fileWriter = it }
            if (length > 0) {
                writer.write(data, offset, length)
            } else {
                // The writer is dropped before any event is sent, so the next file starts with a
                // new writer.
                writer.close()
                fileWriter = null
                // A file that could not be stored whole is reported as failed.
                if (writer.isFailed) {
                    NativeEventDispatcher.getInstance().dispatch(
                        "event_ble_gatt_file_received_error",
                        mapOf("file_name" to filename, "error_code" to "-1")
                    )
                    return
                }
                NativeEventDispatcher.getInstance().dispatch(
                    "event_ble_gatt_file_received",
                    mapOf("file_name" to filename, "file_path" to File(directory, filename).absolutePath)
                )
            }
        }
    })

    private val connectionCallback = object : IConnectionCallback {
        override fun onConnectionStateChanged(state: ConnectionState, vararg params: String) {
            Log.i(LOG_TAG, "onConnectionStateChanged $state")
            // Nothing of a dropped link's partial frame is read as part of the next link's.
            if (state == ConnectionState.DISCONNECTED || state == ConnectionState.CONNECTING) {
                decoder.reset()
            }
            // Listeners get the state's Int value; for example, CONNECTED arrives as 2.
            NativeEventDispatcher.getInstance().dispatch("event_ble_connection_state_changed", state.value)
        }

        override fun onReceive(buffer: ByteArray, len: Int) {
            // A decode exception is logged and dropped here, so it never propagates into the
            // connection that delivered the bytes.
            try {
                decoder.addBuffer(buffer, len)
            } catch (e: Exception) {
                Log.i(LOG_TAG, "decode failed: ${e.message}")
            }
        }

        override fun onReadRemoteRssi(rssi: Int) {
            NativeEventDispatcher.getInstance().dispatch("event_ble_gatt_rssi_received", rssi)
        }
    }

    private val bluetoothStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra reads as BluetoothAdapter.ERROR, which matches no case below.
            val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
            Log.i(LOG_TAG, "Bluetooth state $state")
            // Turning Bluetooth off ends the link.
            if (state == BluetoothAdapter.STATE_OFF) {
                disconnect()
            }
        }
    }

    @SuppressLint("MissingPermission")
    fun initProfiles() {
        // The proxy arrives asynchronously in onServiceConnected. Until then, a2dp is null and
        // invokeA2dp returns false.
        bluetoothAdapter.getProfileProxy(context, object : BluetoothProfile.ServiceListener {
            override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                // Only A2DP is requested, so the proxy is always a BluetoothA2dp.
                a2dp = proxy as BluetoothA2dp
            }

            override fun onServiceDisconnected(profile: Int) {
                a2dp = null
            }
        }, BluetoothProfile.A2DP)
    }

    fun destroy() {
        // The monitor is cancelled first, so no further RSSI read is scheduled while the link is
        // being dropped.
        cancelRssiMonitor()
        disconnect()
        a2dp?.let { bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, it) }
        a2dp = null
    }

    fun registerBluetoothStateReceiver() {
        ContextCompat.registerReceiver(
            context, bluetoothStateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    fun unregisterBluetoothStateReceiver() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException. Because
        // it is caught, a second call only logs.
        try {
            context.unregisterReceiver(bluetoothStateReceiver)
        } catch (e: IllegalArgumentException) {
            Log.i(LOG_TAG, "receiver was not registered")
        }
    }

    /**
     * Resolves true once the attempt has started; the outcome arrives as connection state events.
     * A malformed address rejects.
     */
    fun connect(address: String, mode: ConnectMode, promise: Promise) {
        try {
            // The malformed-address exception comes from getRemoteDevice before the old link is
            // touched, so a bad address leaves the current link as it was.
            connectDevice(address, mode)
            promise.resolve(true)
        } catch (e: IllegalArgumentException) {
            promise.reject(e)
        }
    }

    /**
     * Any earlier link is dropped, without events, before the new one starts.
     */
    @Synchronized
    private fun connectDevice(address: String, mode: ConnectMode) {
        Log.i(LOG_TAG, "connect $mode")
        val device = bluetoothAdapter.getRemoteDevice(address)
        bleConnection?.let {
            // Unregistering first keeps the old link's later DISCONNECTED callback from sending an
            // event or resetting the decoder while the new link is in use.
            it.unregisterCallback()
            it.disconnect()
        }
        // AUTO_RECONNECT passes true to BleConnection and DIRECT passes false.
        val connection = BleConnection(context, device, mode == ConnectMode.AUTO_RECONNECT)
        connection.registerCallback(connectionCallback)
        bleConnection = connection
        // FileSender is rebuilt for each link, so files always go over the current one.
        fileSender = FileSender(context, connection)
        // The callback and the fields are set before connect, so the first state change is already
        // heard.
        connection.connect()
    }

    fun disconnect() {
        // The BleConnection and its callback stay in place, so its DISCONNECTED event still goes
        // out and its state stays readable.
        bleConnection?.disconnect()
    }

    /**
     * Connects unless a link to this address is already up or coming up.
     */
    @Synchronized
    fun startAutoConnectIfNeed(address: String) {
        val connection = bleConnection
        // A link to the same address that is DISCONNECTING or DISCONNECTED, or a link to another
        // address, is replaced by a new AUTO_RECONNECT link.
        if (connection != null && connection.address == address &&
            (connection.state == ConnectionState.CONNECTED || connection.state == ConnectionState.CONNECTING)
        ) {
            Log.i(LOG_TAG, "startAutoConnectIfNeed: already ${connection.state}")
            return
        }
        connectDevice(address, ConnectMode.AUTO_RECONNECT)
    }

    fun isConnected(promise: Promise): Boolean {
        // With no link, this is false, since null never equals CONNECTED.
        val connected = bleConnection?.state == ConnectionState.CONNECTED
        promise.resolve(connected)
        return connected
    }

    /**
     * Resolves the connected glasses' address, or null when none is connected.
     */
    fun getConnectedDeviceId(promise: Promise) {
        val connection = bleConnection
        promise.resolve(if (connection?.state == ConnectionState.CONNECTED) connection.address else null)
    }

    fun sendCommand(json: String): Boolean {
        val connection = bleConnection
        if (connection?.state != ConnectionState.CONNECTED) {
            Log.i(LOG_TAG, "sendCommand: not connected")
            return false
        }
        // The whole JSON is framed by DataBufferUtils and sent in one write; the result is that
        // write's result.
        return connection.write(DataBufferUtils.GetWrappedBuffersFromBuffer(json.toByteArray()))
    }

    @Throws(IOException::class)
    fun sendFile(filePath: String, customName: String): Boolean {
        // Returns false when no link has been made yet; an IOException from FileSender reaches the
        // caller.
        return fileSender?.sendFile(filePath, customName) ?: false
    }

    fun sendFileData(base64Str: String, fileName: String): Boolean {
        return fileSender?.sendFileData(base64Str, fileName) ?: false
    }

    fun connectA2dp(address: String, promise: Promise) {
        promise.resolve(invokeA2dp("connect", address))
    }

    fun disconnectA2dp(address: String, promise: Promise) {
        promise.resolve(invokeA2dp("disconnect", address))
    }

    /**
     * BluetoothA2dp.connect/disconnect are hidden platform methods, so they are called by
     * reflection. No profile proxy or any failure gives false.
     */
    private fun invokeA2dp(method: String, address: String): Boolean {
        val proxy = a2dp ?: return false.also { Log.i(LOG_TAG, "$method A2DP: no profile proxy") }
        return try {
            val device = bluetoothAdapter.getRemoteDevice(address)
            // The method is looked up by name with a BluetoothDevice parameter. A missing method,
            // an invocation error or a failed cast all land in the catch.
            BluetoothA2dp::class.java.getMethod(method, BluetoothDevice::class.java).invoke(proxy, device) as Boolean
        } catch (e: Exception) {
            Log.i(LOG_TAG, "$method A2DP failed: $e")
            false
        }
    }

    /**
     * removeBond is a hidden platform method, called by reflection.
     */
    fun unpairDevice(address: String, promise: Promise) {
        try {
            val device = bluetoothAdapter.getRemoteDevice(address)
            // A malformed address or any reflection failure resolves false instead of rejecting.
            promise.resolve(BluetoothDevice::class.java.getMethod("removeBond").invoke(device) as Boolean)
        } catch (e: Exception) {
            Log.i(LOG_TAG, "unpairDevice failed: $e")
            promise.resolve(false)
        }
    }

    /**
     * The reading arrives as event_ble_gatt_rssi_received.
     */
    fun readRssi() {
        bleConnection?.readRemoteRssi()
    }

    /**
     * Reads the RSSI now and then every intervalMs on the main looper, until cancelled.
     */
    fun runRssiMonitor(intervalMs: Int) {
        // Cancelling first means repeated calls never leave two loops posting reads.
        cancelRssiMonitor()
        val monitor = object : Runnable {
            override fun run() {
                readRssi()
                // Re-posts itself after each read, so the interval counts from the end of this
                // run.
                rssiHandler.postDelayed(this, intervalMs.toLong())
            }
        }
        rssiMonitor = monitor
        rssiHandler.post(monitor)
    }

    fun cancelRssiMonitor() {
        rssiMonitor?.let { rssiHandler.removeCallbacks(it) }
        rssiMonitor = null
    }

    /**
     * Resolves whether the request was accepted; an invalid priority rejects.
     */
    fun requestConnectionPriority(priority: Int, promise: Promise) {
        try {
            // With no link, this resolves false; an IllegalArgumentException from BleConnection
            // rejects.
            promise.resolve(bleConnection?.requestConnectionPriority(priority) ?: false)
        } catch (e: IllegalArgumentException) {
            promise.reject(e)
        }
    }
}
