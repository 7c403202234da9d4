package com.htc.glassesca.mock

/**
 * Events of the app-interaction mode; notify_event values are the lowercase entry names.
 */
enum class AppInteractionModeEvent {
    APP_INTERACTION_ACTION_SINGLE_CLICK,
    APP_INTERACTION_CAMERA_SINGLE_CLICK,
    APP_INTERACTION_LAUNCH_APP1,
    APP_INTERACTION_LAUNCH_APP2,
    APP_INTERACTION_STOPPED_BY_CA,
    APP_INTERACTION_STOPPED_DEVICE_DOFFED,
    APP_INTERACTION_STOPPED_INCOMING_CALL,
    APP_INTERACTION_STOPPED_TRIGGER_WORD_DETECTED;

    companion object {
        fun fromValue(value: String): AppInteractionModeEvent? {
            return entries.find { it.name.lowercase() == value }
        }
    }
}
