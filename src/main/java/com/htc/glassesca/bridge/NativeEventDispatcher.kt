/*
 * Routes named native events to the listeners registered for them, keeping one listener list per
 * event name. addListener subscribes a listener to several names at once. Each dispatch overload
 * calls the same-typed onDispatch on every listener in that name's list, in registration order.
 */
package com.htc.glassesca.bridge

class NativeEventDispatcher private constructor() {
    companion object {
        /**
         * Created lazily on the first getInstance call, without any locking.
         */
        private var instance: NativeEventDispatcher? = null

        fun getInstance(): NativeEventDispatcher {
            if (instance != null) {
                return instance!!
            }

            instance = NativeEventDispatcher()
            return instance!!
        }
    }

    private val listenerMap = mutableMapOf<String, MutableList<NativeEventListener>>()

    fun addListener(nativeEvents: Array<String>, listener: NativeEventListener): Boolean {
        for (nativeEvent: String in nativeEvents) {
            // Adding a listener again under the same name puts it in the list twice, so it
            // receives each event twice.
            listenerMap.getOrPut(nativeEvent) { mutableListOf() }.add(listener)
        }
        return true
    }

    fun removeListener(listener: NativeEventListener): Boolean {
        var result = false
        for ((_, listeners) in listenerMap) {
            // remove drops only the first occurrence in each list; result becomes true if any list
            // held the listener.
            val removed = listeners.remove(listener)
            result = result || removed
        }
        return result
    }

    fun dispatch(nativeEvent: String, data: Map<String, String>) {
        listenerMap[nativeEvent]?.forEach { listener: NativeEventListener ->
            listener.onDispatch(nativeEvent, data)
        }
    }

    fun dispatch(nativeEvent: String, data: Int) {
        listenerMap[nativeEvent]?.forEach { listener: NativeEventListener ->
            listener.onDispatch(nativeEvent, data)
        }
    }

    fun dispatch(nativeEvent: String, data: String) {
        listenerMap[nativeEvent]?.forEach { listener: NativeEventListener ->
            listener.onDispatch(nativeEvent, data)
        }
    }
}
