/*
 * Maps each touch gesture to a one-byte code, and fromValue turns a byte back into its gesture or
 * null when none matches.
 */
package com.htc.glassesca.mock

enum class TouchEvent(val value: Byte) {
    ONE_TAP(0x00.toByte()),
    SWIPE_FORWARD(0x10.toByte()),
    SWIPE_BACKWARD(0x11.toByte()),
    SWIPE_UPWARD(0x12.toByte()),
    SWIPE_DOWNWARD(0x13.toByte()),
    ;

    companion object {
        fun fromValue(value: Byte): TouchEvent? {
            return entries.firstOrNull { it.value == value }
        }
    }
}
