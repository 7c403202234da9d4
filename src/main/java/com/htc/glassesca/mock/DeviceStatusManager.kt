/*
 * Turns "status" messages from the device into typed events for registered listeners and forwards
 * streaming stop reasons to StreamingManagerBridge. The listener given to the base class reads
 * each message's action, parses it with Gson, and calls private dispatch methods on the singleton
 * from getInstance. Those methods fan the event out over one of three HashSet listener sets.
 * Exception events reach listeners synchronously, then go to a MainScope coroutine that maps
 * streaming stops to a StreamingError. getDeviceStatus sends its own request through the inherited
 * dispatch and suspends until a reply arrives or COMMAND_TIMEOUT_MSEC runs out.
 */
package com.htc.glassesca.mock

import android.content.Context

import com.google.gson.Gson
import com.htc.viveglass.sdk.Log

import java.util.HashSet

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

/**
 * Matches the lowercased constant name, not any value property, and compares case-sensitively. For
 * ExceptionEvent, "charger_unplugged" gives true, while "CHARGER_UNPLUGGED" and "charger" give
 * false.
 */
inline fun <reified T : Enum<T>> isValueInEnum(value: String): Boolean {
    return enumValues<T>().any {
        it.name.lowercase() == value
    }
}

class DeviceStatusManager (context : Context) : BaseDeviceManager(context = context, msgType = "status", listener = object : CommandListener {
    val LOG_TAG = "DeviceStatusManager"
    override fun onReceiveCommand(jsonStr: String ) {
        val cmd = CommandHelper.parseJSON(jsonStr)
        // Every parsed branch reads only metadata[0], so an empty metadata list throws
        // IndexOutOfBoundsException.
        when (cmd.action) {
            "get_device_status" -> {
                Log.i(LOG_TAG, "GET_DEVICE_STATUS: $jsonStr")
                // Both status actions go to the overloaded dispatchDeviceStatus, whose only effect
                // is an overheat notification.
                val json = Gson().fromJson(jsonStr, Commands.JsonGetDeviceStatusRes::class.java)
                getInstance().dispatchDeviceStatus(json)
            }

            "update_device_status" -> {
                Log.i(LOG_TAG, "UPDATE_DEVICE_STATUS: $jsonStr")
                val json = Gson().fromJson(jsonStr, Commands.JsonUpdateDeviceStatusReq::class.java)
                getInstance().dispatchDeviceStatus(json)
            }

            "action_event" -> {
                val json = Gson().fromJson(jsonStr, Commands.JsonActionEventReq::class.java)
                // touch_event must be present, since !! throws on null before any listener is
                // called. put_on and record_video may be null and are then skipped.
                getInstance().dispatchActionEvent(
                    putOn = json.metadata[0].put_on,
                    recordVideo = json.metadata[0].record_video,
                    touchEvent = TouchEvent.fromValue(json.metadata[0].touch_event!!.toByte())
                )
            }

            "notify_event" -> {
                Log.i(LOG_TAG, "NOTIFY_EVENT: $jsonStr")
                val json = Gson().fromJson(jsonStr, Commands.JsonNotifyEventReq::class.java)
                val eventValue =
                    json.metadata[0].event
                // The enums are tried in this fixed order against lowercased constant names, so a
                // string that matches constants in two enums reaches only the first. fromValue
                // then looks up the same string by its value, and !! throws if that lookup finds
                // nothing.
                if (ExceptionEvent.values().any { it.name.lowercase() == eventValue }) {
                    getInstance().dispatchExceptionEvent(ExceptionEvent.fromValue(eventValue)!!)
                } else if (ActionKeyEvent.values().any { it.name.lowercase() == eventValue }) {
                    getInstance().dispatchActionKeyEvent(ActionKeyEvent.fromValue(eventValue)!!)
                } else if (VoiceCommandEvent.values().any { it.name.lowercase() == eventValue }) {
                    getInstance().dispatchVoiceCommandEvent(VoiceCommandEvent.fromValue(eventValue)!!)
                } else if (GeneralEvent.values().any { it.name.lowercase() == eventValue }) {
                    getInstance().dispatchGeneralEvent(GeneralEvent.fromValue(eventValue)!!)
                } else if (AppInteractionModeEvent.values().any { it.name.lowercase() == eventValue }) {
                    getInstance().dispatchAppInteractionModeEvent(AppInteractionModeEvent.fromValue(eventValue)!!)
                } else {
                    Log.i(LOG_TAG, "NOTIFY_EVENT: $eventValue is not handle")
                }
            }

            else -> {
                Log.i(LOG_TAG, "OTHER: $jsonStr")
            }
        }
    }
}) {
    // These are plain HashSets with no locking, iterated directly during dispatch in no guaranteed
    // order. A callback must not add or remove listeners, or the iteration throws
    // ConcurrentModificationException.
    val actionEventListeners: MutableSet<ActionEventListener> = HashSet()

    val notifyEventListeners: MutableSet<NotifyEventListener> = HashSet()

    val appInteractionModeListeners: MutableSet<AppInteractionModeListener> = HashSet()

    override var LOG_TAG = "DeviceStatusManager"

    // MainScope runs launched work on the main thread; only dispatchExceptionEvent uses it here.
    private val scope: CoroutineScope = MainScope()

    fun addActionEventListener(listener: ActionEventListener): Subscription {
        actionEventListeners.add(listener)

        // Because it is a HashSet, adding the same listener twice registers it once, and one
        // unsubscribe removes it.
        return object : Subscription {
            override fun unsubscribe() {
                actionEventListeners.remove(listener)
            }
        }
    }

    fun addNotifyEventListener(listener: NotifyEventListener): Subscription {
        notifyEventListeners.add(listener)

        return object : Subscription {
            override fun unsubscribe() {
                notifyEventListeners.remove(listener)
            }
        }
    }

    fun addAppInteractionModeListener(listener: AppInteractionModeListener): Subscription {
        appInteractionModeListeners.add(listener)

        return object : Subscription {
            override fun unsubscribe() {
                appInteractionModeListeners.remove(listener)
            }
        }
    }

    // Each listener gets onPutOn, onRecordVideo and onTouch, in that order, for just the non-null
    // values, so one message triggers zero to three calls per listener.
    private fun dispatchActionEvent(putOn: Boolean?, recordVideo: Boolean?, touchEvent: TouchEvent?) {
        for (listener in actionEventListeners) {
            if (putOn != null) listener.onPutOn(putOn)
            if (recordVideo != null) listener.onRecordVideo(recordVideo)
            if (touchEvent != null) listener.onTouch(touchEvent)
        }
    }

    private fun dispatchDeviceStatus(json: Commands.JsonGetDeviceStatusRes) {
        notifyDeviceStatusUpdate(json)
    }

    private fun dispatchDeviceStatus(json: Commands.JsonUpdateDeviceStatusReq) {
        notifyDeviceStatusUpdate(json)
    }

    private fun dispatchGeneralEvent(event: GeneralEvent) {
        for (listener in notifyEventListeners) {
            listener.onGeneral(event)
        }
    }

    private fun dispatchActionKeyEvent(event: ActionKeyEvent) {
        for (listener in notifyEventListeners) {
            listener.onActionKey(event)
        }
    }

    private fun dispatchVoiceCommandEvent(event: VoiceCommandEvent) {
        for (listener in notifyEventListeners) {
            listener.onVoiceCommand(event)
        }
    }

    // Listeners are notified before the bridge work starts. launch returns at once, so
    // notifyException runs later on the main thread and its failures are only logged.
    private fun dispatchExceptionEvent(event: ExceptionEvent) {
        // Dispatch to listeners synchronously
        for (listener in notifyEventListeners) {
            listener.onException(event)
        }

        // Handle streaming exceptions in a coroutine
        scope.launch {
            try {
                notifyException(event)
            } catch (e: Exception) {
                Log.e(LOG_TAG, "Uncaught exception in notifyException: ${e.message}")
            }
        }
    }
    /**
     * Handles exception events from the device.
     *
     * Streaming-related exception events from LiveStreaming and MeetingNotes
     * are forwarded to [StreamingManagerBridge] to stop streaming with the matching error.
     */
    private suspend fun  notifyException(event: ExceptionEvent) {
        // For LiveStreaming/MeetingNotes events, notify error to the bridge
        when (event) {
            // Both streaming families share StreamingError values. OVERHEAT, LOW_BATTERY,
            // DEVICE_DOFFED and INCOMING_CALL come from either prefix, P_SENSOR_COVERED only from
            // LiveStreaming, and REACH_MAX_TIME only from MeetingNotes.
            ExceptionEvent.LIVESTREAMING_STOPPED_LOWBATTERY ->
                StreamingManagerBridge.onStopStreaming(StreamingManagerBridge.StreamingError.LOW_BATTERY)
            ExceptionEvent.LIVESTREAMING_STOPPED_OVERHEAT ->
                StreamingManagerBridge.onStopStreaming(StreamingManagerBridge.StreamingError.OVERHEAT)
            ExceptionEvent.LIVESTREAMING_STOPPED_DEVICE_DOFFED ->
                StreamingManagerBridge.onStopStreaming(StreamingManagerBridge.StreamingError.DEVICE_DOFFED)
            ExceptionEvent.LIVESTREAMING_STOPPED_P_SENSOR_COVERED ->
                StreamingManagerBridge.onStopStreaming(StreamingManagerBridge.StreamingError.P_SENSOR_COVERED)
            ExceptionEvent.LIVESTREAMING_STOPPED_INCOMING_CALL ->
                StreamingManagerBridge.onStopStreaming(StreamingManagerBridge.StreamingError.INCOMING_CALL)

            // MeetingNotes-specific errors
            ExceptionEvent.MEETING_MINUTES_STREAMING_STOPPED_OVERHEAT ->
                StreamingManagerBridge.onStopStreaming(StreamingManagerBridge.StreamingError.OVERHEAT)
            ExceptionEvent.MEETING_MINUTES_STREAMING_STOPPED_LOWBATTERY ->
                StreamingManagerBridge.onStopStreaming(StreamingManagerBridge.StreamingError.LOW_BATTERY)
            ExceptionEvent.MEETING_MINUTES_STREAMING_STOPPED_DEVICE_DOFFED ->
                StreamingManagerBridge.onStopStreaming(StreamingManagerBridge.StreamingError.DEVICE_DOFFED)
            ExceptionEvent.MEETING_MINUTES_STREAMING_STOPPED_INCOMING_CALL ->
                StreamingManagerBridge.onStopStreaming(StreamingManagerBridge.StreamingError.INCOMING_CALL)
            ExceptionEvent.MEETING_MINUTES_STREAMING_STOPPED_REACH_MAX_TIME ->
                StreamingManagerBridge.onStopStreaming(StreamingManagerBridge.StreamingError.REACH_MAX_TIME)
            // A generic MeetingNotes exception becomes UNKNOWN. The local start, the local stop
            // results and all non-streaming events fall through to else.
            ExceptionEvent.MEETING_MINUTES_STREAMING_STOPPED_EXCEPTION ->
                StreamingManagerBridge.onStopStreaming(StreamingManagerBridge.StreamingError.UNKNOWN)

            else ->
                // Log other events for debugging
                Log.i(LOG_TAG, "dispatchExceptionEvent: $event - no specific handling")
        }
    }

    // Logs every event before notifying, even when no listener is registered.
    private fun dispatchAppInteractionModeEvent(event: AppInteractionModeEvent) {
        Log.i(LOG_TAG,"dispatchAppInteractionModeEvent $event")
        for (listener in appInteractionModeListeners) {
            listener.onAppInteractionModeEvent(event)
        }
    }

    companion object {
        @Volatile
        private var instance: DeviceStatusManager? = null

        /**
         * Uses the same double-checked singleton as DeviceSettingsManager: one instance, with
         * later context arguments ignored.
         */
        fun init(context: Context) : DeviceStatusManager {
            return instance ?: synchronized(this) {
                instance ?: DeviceStatusManager(context).also { instance = it }
            }
        }

        /**
         * Throws NullPointerException before init, and the message listener calls this for every
         * handled action.
         */
        fun getInstance() : DeviceStatusManager {
            return instance!!
        }
    }

    /**
     * Sends a request to get the current device status.
     *
     * This suspends function will send a "get device status" command to the device and then wait for the response.
     * The command timeout is set by [COMMAND_TIMEOUT_MSEC].
     *
     * Example usage:
     * ```
     * val deviceStatus = getDeviceStatus()
     * // use deviceStatus
     * ```
     *
     * @return the [Commands.JsonGetDeviceStatusRes] that contains the device status info.
     */
    suspend fun getDeviceStatus(): Commands.JsonGetDeviceStatusRes {
        return withTimeout(COMMAND_TIMEOUT_MSEC) {
            suspendCancellableCoroutine {
                continuation ->
                val jsonStr = CommandHelper.genGetDeviceStatus()
                // Resumes the waiting caller with the parsed response
                val callback: (Any) -> Boolean = { response ->
                    if (continuation.isActive) {
                        // Unlike the settings queries, this accepts any response type and converts
                        // it with toString before parsing.
                        continuation.resume(Gson().fromJson(response.toString(), Commands.JsonGetDeviceStatusRes::class.java))
                    }
                    true
                }
                val dispatchRet = dispatch(jsonStr!!, callback)
                // A failed dispatch surfaces as Exception("dispatch failed"), and no reply within
                // the timeout surfaces as TimeoutCancellationException.
                if (!dispatchRet && continuation.isActive) {
                    continuation.resumeWithException(Exception("dispatch failed"))
                }
            }
        }
    }

    // overheat is used as an ordinal: 0 maps to the first OverheatState constant and 1 to the
    // second. A null value notifies nobody, and a value outside the entries range throws
    // IndexOutOfBoundsException.
    private fun notifyDeviceStatusUpdate(json: Commands.JsonGetDeviceStatusRes) {
        json.metadata[0].overheat?.let { overheat ->
            for (listener in notifyEventListeners) {
                listener.onOverheat(OverheatState.entries[overheat])
            }
        }
    }

    private fun notifyDeviceStatusUpdate(json: Commands.JsonUpdateDeviceStatusReq) {
        json.metadata[0].overheat?.let { overheat ->
            for (listener in notifyEventListeners) {
                listener.onOverheat(OverheatState.entries[overheat])
            }
        }
    }
}
