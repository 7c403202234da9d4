/*
 * Defines the exception event codes carried in the device's notify_event messages and a lookup
 * from the message string to the constant. DeviceStatusManager recognises these events and routes
 * the streaming stops among them to StreamingManagerBridge.
 */
package com.htc.glassesca.mock

/**
 * Each value is the exact string expected in a message. For most constants it equals the
 * lowercased name, but the MEETING_MINUTES_ constants use an mm_ prefix:
 * MEETING_MINUTES_STREAMING_STOPPED_OVERHEAT carries "mm_streaming_stopped_overheat".
 */
enum class ExceptionEvent(val value: String) {
    FACTORY_RESET_FAIL_LOWBATTERY("factoryreset_fail_lowbattery"),
    LIVESTREAMING_STOPPED_LOWBATTERY("livestreaming_stopped_lowbattery"),
    LIVESTREAMING_STOPPED_OVERHEAT("livestreaming_stopped_overheat"),
    LIVESTREAMING_STOPPED_DEVICE_DOFFED("livestreaming_stopped_device_doffed"),
    LIVESTREAMING_STOPPED_P_SENSOR_COVERED("livestreaming_stopped_p_sensor_covered"),
    LIVESTREAMING_STOPPED_INCOMING_CALL("livestreaming_stopped_incoming_call"),
    TUTORIALS_AI_QUERY_FAIL("tutorials_ai_query_fail"),
    TUTORIALS_CAMERA_KEY_FAIL("tutorials_camera_key_fail"),
    CHARGING_PAUSED_OVERHEAT("charging_paused_overheat"),
    INVALID_CHARGER_PLUGGED("invalid_charger_plugged"),
    CHARGER_UNPLUGGED("charger_unplugged"),
    MEETING_MINUTES_STREAMING_STOPPED_OVERHEAT("mm_streaming_stopped_overheat"),
    MEETING_MINUTES_STREAMING_STOPPED_LOWBATTERY("mm_streaming_stopped_lowbattery"),
    MEETING_MINUTES_STREAMING_STOPPED_DEVICE_DOFFED("mm_streaming_stopped_device_doffed"),
    MEETING_MINUTES_STREAMING_STOPPED_INCOMING_CALL("mm_streaming_stopped_incoming_call"),
    MEETING_MINUTES_STREAMING_STOPPED_REACH_MAX_TIME("mm_streaming_stopped_reach_max_time"),
    MEETING_MINUTES_STREAMING_STOPPED_EXCEPTION("mm_streaming_stopped_exception"),
    /**
     * Unlike the other MEETING_MINUTES_ stop constants, the local start and the local stop results
     * are not mapped to a StreamingError by DeviceStatusManager.
     */
    MEETING_MINUTES_STREAMING_STARTED_LOCAL("mm_streaming_started_local"),
    MEETING_MINUTES_STREAMING_STOPPED_LOCAL_SUCCESS("mm_streaming_stopped_local_success"),
    MEETING_MINUTES_STREAMING_STOPPED_LOCAL_FAIL("mm_streaming_stopped_local_fail"),
    PERSONA_MODE_STOPPED_ANSWER_CALL("persona_mode_stopped_answer_call"),
    PERSONA_MODE_STOPPED_VIDEO_RECORDING("persona_mode_stopped_video_recording"),
    PERSONA_MODE_STOPPED_ACTION_CLICK("persona_mode_stopped_action_click"),
    PERSONA_MODE_STOPPED_OVERHEAT("persona_mode_stopped_overheat"),
    PERSONA_MODE_STOPPED_LOWBATTERY("persona_mode_stopped_lowbattery"),
    PERSONA_MODE_INTERRUPT_RESPONDING("persona_mode_interrupt_responding"),
    F2F_TRANSLATION_MODE_STOPPED_ANSWER_CALL("f2f_translation_mode_stopped_answer_call"),
    F2F_TRANSLATION_MODE_STOPPED_VIDEO_RECORDING("f2f_translation_mode_stopped_video_recording"),
    F2F_TRANSLATION_MODE_STOPPED_ACTION_CLICK("f2f_translation_mode_stopped_action_click"),
    F2F_TRANSLATION_MODE_STOPPED_OVERHEAT("f2f_translation_mode_stopped_overheat"),
    F2F_TRANSLATION_MODE_STOPPED_LOWBATTERY("f2f_translation_mode_stopped_lowbattery"),
    F2F_TRANSLATION_MODE_INTERRUPT_RESPONDING("f2f_translation_mode_interrupt_responding");

    companion object {
        /**
         * Scans entries linearly, comparing value and not name, case-sensitively, and returns null
         * for unknown or differently cased strings. "charger_unplugged" gives CHARGER_UNPLUGGED,
         * but "CHARGER_UNPLUGGED" gives null.
         */
        fun fromValue(value: String): ExceptionEvent? {
            return ExceptionEvent.entries.find { it.value == value }
        }
    }
}
