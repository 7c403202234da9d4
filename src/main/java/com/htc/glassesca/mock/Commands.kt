package com.htc.glassesca.mock

/**
 * Gson models of the JSON commands exchanged with the glasses. Field names are the wire names.
 * Replies carry the request's rid, msg_type and action; only the fields read here are modelled.
 */
object Commands {

    data class JsonBase(
        val msg_type: String?,
        val action: String?,
        val rid: Int,
        val metadata: List<Map<String, Any?>>?
    )

    /** metadata[0].result: 0 on success. */
    data class JsonBaseResMeta(val result: Int)

    data class JsonBaseRes(val metadata: List<JsonBaseResMeta>)

    data class JsonRequestPhotoRes(val metadata: List<JsonBaseResMeta>)

    /** Unlike other replies, result 1 means success and 0 failure. */
    data class JsonRequestBtSppRes(val metadata: List<JsonBaseResMeta>)

    data class JsonStopBtSppRes(val metadata: List<JsonBaseResMeta>)

    data class JsonSetAppInteractionModeResMeta(val result: Int?, val server_key: String?)

    data class JsonSetAppInteractionModeRes(val metadata: List<JsonSetAppInteractionModeResMeta>)

    data class JsonGetLanguageResMeta(val language: String?)

    data class JsonGetLanguageRes(val metadata: List<JsonGetLanguageResMeta>)

    data class JsonGetDeviceInfoRes(val metadata: List<Map<String, Any?>>)

    data class JsonGetDeviceSupportRes(val metadata: List<Map<String, Any?>>)

    data class JsonGetDeviceStatusResMeta(val overheat: Int?)

    data class JsonGetDeviceStatusRes(val metadata: List<JsonGetDeviceStatusResMeta>)

    data class JsonUpdateDeviceStatusReqMeta(val overheat: Int?)

    data class JsonUpdateDeviceStatusReq(val metadata: List<JsonUpdateDeviceStatusReqMeta>)

    data class JsonActionEventReqMeta(val put_on: Boolean?, val record_video: Boolean?, val touch_event: Int?)

    data class JsonActionEventReq(val metadata: List<JsonActionEventReqMeta>)

    data class JsonNotifyEventReqMeta(val event: String)

    data class JsonNotifyEventReq(val metadata: List<JsonNotifyEventReqMeta>)

    /** A speech-to-text result sent by the glasses: a transcribed message or an event code. */
    data class JsonSpeechToTextReqMeta(val event: Int?, val message: String?)

    data class JsonSpeechToTextReq(val metadata: List<JsonSpeechToTextReqMeta>)
}
