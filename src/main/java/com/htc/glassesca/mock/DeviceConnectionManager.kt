/*
 * Wraps two Bluetooth SPP channel commands as suspending calls on one shared manager instance.
 * Each call builds a command with CommandHelper and passes it to dispatch with a callback. The
 * coroutine stays suspended until that callback parses the JSON reply and resumes it, or until
 * COMMAND_TIMEOUT_MSEC elapses. init must run before getInstance.
 */
package com.htc.glassesca.mock

import android.content.Context
import com.google.gson.Gson
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

class DeviceConnectionManager(context: Context): BaseDeviceManager(context, "connection", null) {
    companion object {
        @Volatile private var instance: DeviceConnectionManager? = null

        fun init(context: Context): DeviceConnectionManager {
            // Double-checked locking: the volatile read skips the lock once the instance exists,
            // and the second check inside synchronized stops two threads from both constructing
            // one. Later calls ignore their context.
            return instance ?:synchronized(this) {
                instance ?: DeviceConnectionManager(context).also { instance = it}
            }
        }

        fun getInstance(): DeviceConnectionManager {
            // Throws NullPointerException if init has not run yet.
            return instance!!
        }
    }


    override var LOG_TAG: String  = "DeviceConnectionManager"


    suspend fun requestBtSppConnection(channel: BtSppChannelType, secure:Boolean): Boolean {
        // If no reply resumes the coroutine in time, withTimeout cancels the wait and throws
        // TimeoutCancellationException.
        return withTimeout(COMMAND_TIMEOUT_MSEC) {
            suspendCancellableCoroutine {
                continuation ->
                val command = CommandHelper.genRequestBtSpp(channel.value, secure)
                val result = dispatch(command) {
                        response ->

                    if ( response is String) {
                        // Only the first metadata entry is read. A result of 1 gives true; 0 or
                        // any other value, such as 2, gives false.
                        val json = Gson().fromJson(response, Commands.JsonRequestBtSppRes::class.java)
                        // result code 0 means failure, 1 means success
                        if (json.metadata[0].result == 0 && continuation.isActive) {
                            continuation.resume(false)
                        }
                        // After the failure branch resumes, isActive is false, so this check stops
                        // a second resume.
                        if (continuation.isActive) {
                            continuation.resume(json.metadata[0].result  == 1)
                        }
                    }
                    true
                }
                // A false return from dispatch fails the call at once instead of waiting for the
                // timeout.
                if (!result && continuation.isActive) {
                    continuation.resumeWithException(Exception("Error"))
                }
            }
        }


    }
    /**
     * Follows the same timeout, parsing and resume rules as requestBtSppConnection.
     */
    suspend fun stopBtSppConnection(channel: BtSppChannelType): Boolean {
        return withTimeout(COMMAND_TIMEOUT_MSEC) {
            suspendCancellableCoroutine {
                continuation ->
                val command = CommandHelper.genStopBtSpp(channel.value)
                val result = dispatch(command) {
                        response ->
                    if ( response is String) {
                        val json = Gson().fromJson(response, Commands.JsonStopBtSppRes::class.java)
                        // result code 0 means failure, 1 means success
                        if (json.metadata[0].result == 0 && continuation.isActive) {
                            continuation.invokeOnCancellation {
                            }
                            continuation.resume(false)
                        }
                        if (continuation.isActive) {
                            continuation.resume(json.metadata[0].result  == 1)
                        }
                    }
                    true
                }
                if (!result && continuation.isActive) {
                    continuation.resumeWithException(Exception("Error"))
                }
            }
        }

    }
}
