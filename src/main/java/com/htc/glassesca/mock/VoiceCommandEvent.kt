package com.htc.glassesca.mock

/**
 * notify_event values are the lowercase entry names. No event of this kind is used yet.
 */
enum class VoiceCommandEvent {
    ;

    companion object {
        fun fromValue(value: String): VoiceCommandEvent? {
            return entries.find { it.name.lowercase() == value }
        }
    }
}
