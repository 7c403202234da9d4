package com.htc.glassesca.connection

/**
 * A link to the glasses with one registered callback, which hears its state changes and the bytes
 * it receives.
 */
abstract class BaseConnection {
    @Volatile
    protected var callback: IConnectionCallback? = null

    open fun registerCallback(iConnectionCallback: IConnectionCallback) {
        callback = iConnectionCallback
    }

    open fun unregisterCallback() {
        callback = null
    }

    abstract fun write(bytes: ByteArray): Boolean

    abstract fun clear()

    protected fun onConnectionChanged(state: ConnectionState, vararg params: String) {
        callback?.onConnectionStateChanged(state, *params)
    }

    protected fun onReceive(buffer: ByteArray, len: Int) {
        callback?.onReceive(buffer, len)
    }
}
