/*
 * Shortens Bluetooth addresses, device names and UUIDs to short fragments for log output, and each
 * function returns the text "null" for a null input.
 */
package com.htc.glassesca.util

import java.util.UUID

fun maskBtAddress(address: String?): String {
    // Keeps the last three characters, for example "AA:BB:CC:DD:EE:FF" gives ":FF"; a shorter
    // input is replaced by its length, for example "AB" gives "2".
    return if (address == null) "null"
    else if (address.length >= 3) address.takeLast(3) else address.length.toString()
}

fun maskEaeName(name: String?): String {
    return when {
        name == null -> "null"
        name.startsWith("VIVE Eagle_") -> "VIVE Eagle_.." + name.takeLast(2)
        name.startsWith("VIVE EAE_") -> "VIVE EAE_.." + name.takeLast(2)
        else -> name.take(6)
    }
}

fun maskUuidString(uuidString: String?): String {
    return when {
        uuidString == null -> "null"
        else -> {
            val parts = uuidString.split("-")
            when {
                // Only input that splits into exactly five dash-separated parts is masked, for
                // example "12345678-aaaa-bbbb-cccc-0123456789ab" gives
                // "12345678-xxxx-xxxx-xxxx-xxxxxxxx89ab".
                parts.size != 5 -> "Invalid UUID format"
                else -> listOf(
                    parts[0],
                    "xxxx",
                    "xxxx",
                    "xxxx",
                    "xxxxxxxx" + parts[4].takeLast(4)
                ).joinToString("-")
            }
        }
    }
}

fun maskUuid(uuid: UUID?): String {
    return when {
        uuid == null -> "null"
        else -> maskUuidString(uuid.toString())
    }
}
