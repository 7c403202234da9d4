/*
 * Exposes Bluetooth LE and classic Bluetooth operations as bridge methods, forwarding each call to
 * a BleManager or BtManager built when the module is constructed. The module is a process-wide
 * singleton: init creates it once under a lock, and getInstance returns it afterwards. Events
 * travel from NativeEventDispatcher to one NativeEventListener, which hands them to the sendEvent
 * overload matching the data type. From there they reach every callback stored under that event
 * name by addListener. enableEventListener must run before any of the seven listed events reach
 * those callbacks, and disableEventListener stops them again.
 */
package com.htc.glassesca.bridge

import android.content.Context
import com.htc.glassesca.connection.ble.BleManager
import com.htc.glassesca.connection.ble.ConnectMode
import com.htc.glassesca.connection.bt.BtManager
import com.htc.glassesca.mock.Promise
import com.htc.glassesca.mock.ReactContextBaseJavaModule
import com.htc.glassesca.mock.ReactMethod
import com.htc.viveglass.sdk.Log
import java.io.IOException

class BluetoothModule(reactContext: Context): ReactContextBaseJavaModule() {
    override val name: String
        get() = "BluetoothModule"

    companion object {
        private const val LOG_TAG = "BluetoothModule"

        /**
         * Volatile, so a thread reading instance outside the synchronized block sees the fully
         * assigned reference, which the double-checked init relies on.
         */
        @Volatile
        private var instance: BluetoothModule? = null

        /**
         * Double-checked creation: a non-null first read returns without locking, and the second
         * check inside the lock keeps two racing callers from each building a module. Once the
         * module exists, later calls ignore their context argument.
         */
        fun init(context: Context): BluetoothModule {
            return instance ?: synchronized(this) {
                instance ?: BluetoothModule(context).also { instance = it }
            }
        }

        /**
         * Only valid after init has run; before that, instance is null and the !! throws
         * NullPointerException.
         */
        fun getInstance(): BluetoothModule {
            return instance!!
        }
    }

    private val nativeEventListener: NativeEventListener
    /**
     * Maps an event name to its callbacks in the order they were added; a callback added twice is
     * kept twice and is called twice per event.
     */
    private val listeners : MutableMap<String, MutableList<(Any) -> Unit>> = mutableMapOf()

    private val bleManager: BleManager = BleManager.init(reactContext)
    private val btManager: BtManager = BtManager.init(reactContext)

    /**
     * A single listener object is kept in a field so that disableEventListener can remove the
     * exact instance that enableEventListener registered.
     */
    init {
        nativeEventListener = object : NativeEventListener {
            override fun onDispatch(nativeEvent: String, data: Map<String, String>) {
                // Process the event and call the corresponding listener
                sendEvent(reactContext, nativeEvent, data)
            }

            override fun onDispatch(nativeEvent: String, data: Int) {
                // Process the event and call the corresponding listener
                sendEvent(reactContext, nativeEvent, data)
            }

            override fun onDispatch(nativeEvent: String, data: String) {
                // Process the event and call the corresponding listener
                sendEvent(reactContext, nativeEvent, data)
            }
        }
    }

    @ReactMethod
    fun initProfiles() {
        bleManager.initProfiles()
    }

    @ReactMethod
    fun destroy() {
        bleManager.destroy()
    }

    @ReactMethod
    fun addListener(eventName: String, callback: (Any) -> Unit) {
        // Store the listeners for each event
        val eventListeners = listeners.getOrPut(eventName) { mutableListOf() }
        eventListeners.add(callback)
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        // Intentionally empty
    }

    @ReactMethod
    fun enableEventListener() {
        Log.d(LOG_TAG, "enableEventListener")
        // Registers the same nativeEventListener under each name; events whose names are not in
        // this array never reach the module's callbacks.
        NativeEventDispatcher.getInstance().addListener(
            arrayOf(
                "event_ble_connection_state_changed",
                "event_ble_gatt_command_received",
                "event_ble_gatt_file_received",
                "event_ble_gatt_file_received_error",
                "event_ble_gatt_rssi_received",
                "event_bt_spp_audio_connection_state_changed",
                "event_bt_spp_video_connection_state_changed"
            ), nativeEventListener
        )

    }

    @ReactMethod
    fun disableEventListener() {
        Log.d(LOG_TAG, "disableEventListener")
        NativeEventDispatcher.getInstance().removeListener(nativeEventListener)
    }

    @ReactMethod
    fun registerBluetoothStateReceiver() {
        bleManager.registerBluetoothStateReceiver()
    }

    @ReactMethod
    fun unregisterBluetoothStateReceiver() {
        bleManager.unregisterBluetoothStateReceiver()
    }

    @ReactMethod
    @Synchronized
    fun connect(address: String, connectMode: Int, promise: Promise) {
        Log.i(LOG_TAG, "connect($address,$connectMode)")
        val modes = ConnectMode.values()
        var mode = ConnectMode.AUTO_RECONNECT

        // Any connectMode outside 0 until modes.size, for example -1 or modes.size itself, keeps
        // AUTO_RECONNECT; 0 selects the first constant declared in ConnectMode.
        if (connectMode in 0 until modes.size) {
            mode = modes[connectMode]
        }
        bleManager.connect(address, mode, promise)
    }

    @ReactMethod
    @Synchronized
    fun disconnect() {
        bleManager.disconnect()
    }

    @ReactMethod
    fun connectA2dp(address: String, promise: Promise) {
        bleManager.connectA2dp(address, promise)
    }

    @ReactMethod
    fun disconnectA2dp(address: String, promise: Promise) {
        bleManager.disconnectA2dp(address, promise)
    }

    @ReactMethod
    fun unpairDevice(address: String, promise: Promise) {
        bleManager.unpairDevice(address, promise)
    }

    @ReactMethod
    fun isConnected(promise: Promise) {
        // The promise is handed to bleManager to settle; the value returned here is only logged.
        Log.i(LOG_TAG, "isConnected() ${bleManager.isConnected(promise)}")
    }

    @ReactMethod
    fun getConnectedDeviceId(promise: Promise) {
        bleManager.getConnectedDeviceId(promise)
    }

    @ReactMethod
    fun sendCommand(command: String, promise: Promise) {
        // The Boolean result always resolves the promise; unlike sendFile, nothing here rejects
        // it.
        val isSuccess: Boolean = bleManager.sendCommand(command)
        promise.resolve(isSuccess)
    }

    @ReactMethod
    fun sendFile(filePath: String, customName: String, promise: Promise) {
        // An IOException from bleManager rejects the promise.
        try {
            val isSuccess: Boolean = bleManager.sendFile(filePath, customName)
            promise.resolve(isSuccess)
        } catch (e: IOException) {
            promise.reject(e)
        }
    }

    @ReactMethod
    fun sendFileData(base64Str: String, fileName: String, promise: Promise) {
        val isSuccess: Boolean = bleManager.sendFileData(base64Str, fileName)
        promise.resolve(isSuccess)
    }

    @ReactMethod
    fun runRssiMonitor(intervalMs: Int) {
        bleManager.runRssiMonitor(intervalMs)
    }

    @ReactMethod
    fun cancelRssiMonitor() {
        bleManager.cancelRssiMonitor()
    }

    @ReactMethod
    fun readRssi() {
        bleManager.readRssi()
    }

    @ReactMethod
    fun requestConnectionPriority(priority: Int, promise: Promise) {
        bleManager.requestConnectionPriority(priority, promise)
    }

    @ReactMethod
    fun startAutoConnectIfNeed(address: String) {
        bleManager.startAutoConnectIfNeed(address)
    }

    @ReactMethod
    fun connectBtSpp(address: String): Boolean {
        Log.i(LOG_TAG, "connectBtSpp()")
        // Any exception from createSppForLiveStream is logged and turned into a false return
        // instead of reaching the caller.
        try {
            btManager.createSppForLiveStream(address)
        } catch (e: Exception) {
            Log.i(LOG_TAG, "connectBtSpp failed: ${e.message}")
            return false
        }
        return true
    }

    @ReactMethod
    fun disconnectBtSpp() {
        btManager.destroySppForLiveStream()
    }

    /**
     * Passes an event to the listeners registered for it
     *
     * @param reactContext - context of the RN
     * @param eventName - name of the event
     * @param params - event params to pass on
     */
    private fun sendEvent(reactContext: Context, eventName: String, params: Map<String, String>) {
        Log.d(LOG_TAG, "sendEvent 1 ${eventName} ${params}")
        // An event with no registered callbacks is dropped, because the null-safe lookup skips the
        // loop.
        listeners[eventName]?.forEach { callback ->
            Log.d(LOG_TAG, "sendEvent 1 ${eventName} ${params} ${callback}")
            callback(params)
        }
    }

    /**
     * Same delivery as the map overload, for the integer payloads forwarded by onDispatch(String,
     * Int).
     */
    private fun sendEvent(reactContext: Context, eventName: String, param: Int) {
        Log.d(LOG_TAG, "sendEvent 2 ${eventName} ${param}")
        listeners[eventName]?.forEach { callback ->
            Log.d(LOG_TAG, "sendEvent 2 ${eventName} ${param} ${callback}")
            callback(param)
        }
    }

    private fun sendEvent(reactContext: Context, eventName: String, param: String) {
        Log.d(LOG_TAG, "sendEvent 3 ${eventName} ${param}")
        listeners[eventName]?.forEach { callback ->
            Log.d(LOG_TAG, "sendEvent 3 ${eventName} ${param} ${callback}")
            callback(param)
        }
    }
}
