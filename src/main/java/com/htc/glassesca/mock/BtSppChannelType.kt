package com.htc.glassesca.mock

/**
 * SPP channel numbers as BtManager uses them.
 */
enum class BtSppChannelType(val value: Int) {
    AUDIO(0),
    VIDEO(1),
}
