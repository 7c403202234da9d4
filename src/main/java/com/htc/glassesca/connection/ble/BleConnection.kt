package com.htc.glassesca.connection.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import com.htc.viveglass.sdk.Log

private const val LOG_TAG = "BleConnection"

@SuppressLint("DiscouragedPrivateApi")
fun BluetoothGatt.refresh(): Boolean {
    try {
        // The hidden platform method is called through reflection. Any failure, including a
        // missing method, is logged and returns false.
        val refresh = BluetoothGatt::class.java.getDeclaredMethod("refresh")
        refresh.isAccessible = true
        return refresh.invoke(this) as Boolean
    } catch (e: Exception) {
        Log.d(LOG_TAG, "BluetoothGatt.refresh exception $e")
    }
    return false
}
