/*
 * initializeBleListeners must run once before anything arrives. It makes BluetoothModule's
 * command, file and file-error events reach this object. Each command is parsed only for its
 * msg_type and handed, as the whole JSON string, to every listener registered under that type.
 * File outcomes go to every file listener. A command subscription removes exactly the entry it
 * added, so a listener registered twice under one type gets two calls and needs two unsubscribes.
 */
package com.htc.glassesca.mock

import com.htc.glassesca.bridge.BluetoothModule
import com.htc.glassesca.connection.ble.BleManager
import com.htc.viveglass.sdk.Log

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Routes the JSON commands received from the glasses by msg_type to the command listeners, and
 * received files to the file listeners. Listeners may be added and removed from any thread.
 */
object CommandManager {
    private const val LOG_TAG = "CommandManager"

    interface FileListener {
        fun onFileReceived(rid: Int, filePath: String?)

        fun onFileReceiveFailed(rid: Int, errorCode: Int)
    }

    private class CommandEntry(val msgType: String, val listener: CommandListener)

    private val commandListeners = CopyOnWriteArrayList<CommandEntry>()
    private val fileListeners = CopyOnWriteArrayList<FileListener>()
    /**
     * The compare-and-set lets only the first caller add listeners, even when several threads call
     * at once.
     */
    private val isInitialized = AtomicBoolean(false)

    /**
     * Subscribes to BluetoothModule's events once; later calls do nothing.
     */
    fun initializeBleListeners() {
        if (!isInitialized.compareAndSet(false, true)) {
            return
        }
        val module = BluetoothModule.getInstance()
        module.addListener("event_ble_gatt_command_received") { data ->
            if (data is String) {
                onCommandReceived(data)
            }
        }
        // A received file carries no rid, so the listeners get -1.
        module.addListener("event_ble_gatt_file_received") { data ->
            if (data is Map<*, *>) {
                // Without file_path in the event, listeners get null.
                val filePath = data["file_path"] as String?
                Log.i(LOG_TAG, "file received: ${data["file_name"]} $filePath")
                fileListeners.forEach { it.onFileReceived(-1, filePath) }
            }
        }
        module.addListener("event_ble_gatt_file_received_error") { data ->
            if (data is Map<*, *>) {
                // A missing or non-numeric error_code becomes -1. BleManager sends the code as
                // text, for example "-1", which parses to -1.
                val errorCode = data["error_code"]?.toString()?.toIntOrNull() ?: -1
                Log.i(LOG_TAG, "file receive failed: ${data["file_name"]} $errorCode")
                fileListeners.forEach { it.onFileReceiveFailed(-1, errorCode) }
            }
        }
    }

    fun addCommandListener(msgType: String, listener: CommandListener): Subscription {
        val entry = CommandEntry(msgType, listener)
        commandListeners.add(entry)
        return object : Subscription {
            override fun unsubscribe() {
                commandListeners.remove(entry)
            }
        }
    }

    fun addFileListener(listener: FileListener): Subscription {
        fileListeners.add(listener)
        return object : Subscription {
            override fun unsubscribe() {
                fileListeners.remove(listener)
            }
        }
    }

    fun sendCommand(json: String): Boolean {
        return BleManager.getInstance().sendCommand(json)
    }

    private fun onCommandReceived(json: String) {
        // When parsing yields null or there is no msg_type, the command is logged and dropped.
        val msgType = CommandHelper.parseJSON(json)?.msg_type
        if (msgType == null) {
            Log.w(LOG_TAG, "unparsable command: $json")
            return
        }
        // Matching is exact string equality, and a type with no listener drops the command
        // silently. filter copies the matches first, so listeners that unsubscribe during delivery
        // do not disturb this pass.
        commandListeners.filter { it.msgType == msgType }.forEach { it.listener.onReceiveCommand(json) }
    }
}
