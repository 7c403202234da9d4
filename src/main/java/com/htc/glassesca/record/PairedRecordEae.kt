package com.htc.glassesca.record

/**
 * The paired glasses: id is the Bluetooth address.
 */
data class PairedRecordEae(val id: String, val name: String, val key: String, val doMtkBleWA: Boolean)
