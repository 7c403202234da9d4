/*
 * Routes command replies by request id. dispatch stores a callback under the rid parsed from the
 * outgoing JSON, then sends the command through BleManager. The listener registered at
 * construction passes each incoming message to the callback stored under its rid. Messages with no
 * stored callback go to the optional listener, and messages that fail to parse are dropped.
 */
package com.htc.glassesca.mock

import android.content.Context

import com.htc.glassesca.connection.ble.BleManager
import com.htc.viveglass.sdk.Log

open class BaseDeviceManager {


    open var LOG_TAG = "BaseDeviceManager"
    val COMMAND_TIMEOUT_MSEC = 15000L

    var subscription: Subscription? = null
    /**
     * Keyed by rid. A callback that returns false stays registered and receives every later
     * message with that rid.
     */
    var callbacks: MutableMap<Int, (message: Any) -> Boolean> = HashMap()

    lateinit var mContext: Context

    constructor()

    constructor(context: Context, msgType: String, listener: CommandListener?) {

        mContext = context
        subscription = CommandManager.addCommandListener(msgType, object : CommandListener {
            override fun onReceiveCommand(jsonStr: String) {

                val cmd = CommandHelper.parseJSON(jsonStr)
                if (cmd != null) {

                    val callback = callbacks.get(cmd.rid)
                    if (callback != null) {
                        val consumed = callback(jsonStr)
                        // if the callback consumed the message, remove it
                        if (consumed) {
                            callbacks.remove(cmd.rid);
                        }
                    } else if (listener != null) {
                        listener.onReceiveCommand(jsonStr)
                    }
                }
            }
        })
    }

    fun dispatch(
        jsonStr: String,
        callback: (message: Any) -> Boolean,
    ): Boolean {

        // The callback is stored before the command is sent, so a reply that arrives at once
        // already finds it. A negative rid stops the send entirely.
        val result = addCallback(jsonStr, callback)
        if (!result) {
            return false
        }

        BleManager.getInstance().sendCommand(jsonStr)
        return true
    }

    fun addCallback(
        jsonStr: String,
        callback: (message: Any) -> Boolean,
    ): Boolean {

        val rid = CommandHelper.parseRID(jsonStr)
        if (rid >= 0) {
            // A second command with the same rid replaces the earlier callback.
            callbacks.put(rid, callback);
        } else {
            Log.i(LOG_TAG, "addCallback: Invalid rid " + rid)
            return false
        }

        return true
    }
}
