package com.htc.glassesca.bridge

/**
 * Hears the events NativeEventDispatcher dispatches; one overload per kind of payload.
 */
interface NativeEventListener {
    fun onDispatch(nativeEvent: String, data: Map<String, String>)

    fun onDispatch(nativeEvent: String, data: Int)

    fun onDispatch(nativeEvent: String, data: String)
}
