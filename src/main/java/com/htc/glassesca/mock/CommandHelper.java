/*
 * Builds and reads the JSON command messages exchanged with the device, each shaped as a JsonBase
 * with a message type, an action, a request id and a metadata list. Outgoing requests take a fresh
 * request id from getRID. Replies to an incoming request reuse the caller's id so both sides can
 * match them. Builders fill a metadata map, wrap it in a one-element list, pass it through
 * genJsonBase and serialize it with one shared Gson. Most builders return null on any exception,
 * so callers must handle null. Incoming text goes the other way through parseJSON, and the two
 * classifier methods decide whether a parsed message needs a reply or carries a file.
 */
package com.htc.glassesca.mock;

import com.google.gson.Gson;
import com.htc.glassesca.connection.Utils;
import com.htc.glassesca.mock.Commands.JsonBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

public class CommandHelper {
    /**
     * One Gson instance is shared by every builder for serializing and by parseJSON for
     * deserializing, so output and parsing follow the same default settings.
     */
    private final static Gson gson = new Gson();
    /**
     * Rolling low part of each request id. It starts at 1, so the first id issued ends in 0001,
     * and it wraps back to 0 after 9999. It is atomic so concurrent callers each receive a
     * distinct value.
     */
    static AtomicInteger ridCounter = new AtomicInteger(1);
    /**
     * High part of each request id, drawn once when the class loads from 1000 to 9998, since the
     * upper bound of nextInt is exclusive. It gives ids from different process runs different
     * prefixes.
     */
    static AtomicInteger ridbase = new AtomicInteger(ThreadLocalRandom.current().nextInt(1000, 9999));
    static CommandHelper sInstance = null;
    /**
     * Lazily creates one shared instance on the first call. Every builder and parser here is
     * static, so callers can use them without this instance.
     */
    public static CommandHelper getInstance() {
        if (sInstance == null) sInstance = new CommandHelper();
        return sInstance;
    }

    /**
     * Template used by the simple requests: take a new id, build a message with an empty metadata
     * list, and serialize it. Any exception is printed and turned into a null return.
     */
    public static String genGetDeviceStatus() {
        try {
            int rid = getRID();
            JsonBase json = genJsonBase(
                    MsgType.STATUS,
                    Action.GET_DEVICE_STATUS,
                    rid
            );
            return gson.toJson(json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same shape as genGetDeviceStatus, under the status type but with the update action.
     */
    public static String genUpdateDeviceStatus() {
        try {
            int rid = getRID();
            JsonBase json = genJsonBase(
                    MsgType.STATUS,
                    Action.UPDATE_DEVICE_STATUS,
                    rid
            );
            return gson.toJson(json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Device info is requested under the settings message type, not status.
     */
    public static String genGetDeviceInfo() {
        try {
            int rid = getRID();
            JsonBase json = genJsonBase(
                    MsgType.SETTINGS,
                    Action.GET_DEVICE_INFO,
                    rid
            );
            return gson.toJson(json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Photo request with no parameters. Its metadata serializes as an empty array.
     */
    public static String genRequestPhoto() {
        try {
            int rid = getRID();
            JsonBase json = genJsonBase(
                    MsgType.MEDIA,
                    Action.REQUEST_PHOTO,
                    rid
            );
            return gson.toJson(json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The streaming format is flattened into a single metadata map, one key per getter, so the
     * JSON keys here must match what the receiver expects. A null format throws inside the try,
     * and the method then returns null.
     */
    public static String genStartStreaming(StreamingManagerBridge.StreamingFormat format) {
        try {
            int rid = getRID();
            Map<String, Object> metaItem = new HashMap<>();
            metaItem.put("video_type", format.getVideoType());
            metaItem.put("video_width", format.getVideoWidth());
            metaItem.put("video_height", format.getVideoHeight());
            metaItem.put("video_bitrate", format.getVideoBitrate());
            metaItem.put("video_frame_rate", format.getVideoFrameRate());
            metaItem.put("audio_bitrate", format.getAudioBitrate());
            metaItem.put("audio_sample_rate", format.getAudioSampleRate());
            metaItem.put("audio_is_stereo", format.getAudioIsStereo());
            metaItem.put("audio_user_only", format.getAudioUserOnly());
            // Always sent as false from this builder.
            metaItem.put("is_shortcut", false);
            List<Map<String, Object>> metadata = new ArrayList<>();
            metadata.add(metaItem);

            JsonBase json = genJsonBase(
                    MsgType.MEDIA,
                    Action.START_STREAMING,
                    rid,
                    metadata
            );
            return gson.toJson(json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Stop carries no metadata, so it does not name which stream to stop.
     */
    public static String genStopStreaming() {
        try {
            int rid = getRID();
            JsonBase json = genJsonBase(
                    MsgType.MEDIA,
                    Action.STOP_STREAMING,
                    rid
            );
            return gson.toJson(json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Audio-only counterpart of genStartStreaming. It sends a smaller key set and reads stereo
     * through isStereo rather than getAudioIsStereo.
     */
    public static String genStartAudioStreaming(StreamingManagerBridge.AudioStreamingFormat format) {
        try {
            int rid = getRID();
            Map<String, Object> metaItem = new HashMap<>();
            metaItem.put("audio_bitrate", format.getAudioBitrate());
            metaItem.put("audio_sample_rate", format.getAudioSampleRate());
            metaItem.put("audio_is_stereo", format.isStereo());
            metaItem.put("is_shortcut", false);
            metaItem.put("audio_user_only", format.getAudioUserOnly());
            // Always sent as 0 from this builder.
            metaItem.put("max_time", 0);
            List<Map<String, Object>> metadata = new ArrayList<>();
            metadata.add(metaItem);

            JsonBase json = genJsonBase(
                    MsgType.MEDIA,
                    Action.START_AUDIO_STREAMING,
                    rid,
                    metadata
            );
            return gson.toJson(json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Ends audio streaming with an empty metadata list and a fresh id.
     */
    public static String genStopAudioStreaming() {
        try {
            int rid = getRID();
            JsonBase json = genJsonBase(
                    MsgType.MEDIA,
                    Action.STOP_AUDIO_STREAMING,
                    rid
            );
            return gson.toJson(json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * This builder has no try/catch, unlike most here, so a serialization failure propagates to
     * the caller instead of becoming null. It takes a fresh id and can point back to an earlier
     * request through askRid.
     */
    public static String genAiInform(String message, String language, Boolean immediate, Integer askRid) {
        int rid = getRID();
        Map<String, Object> metaItem = new HashMap<>();
        metaItem.put("message", message);
        metaItem.put("language", language);
        // immediate is left out entirely when null. message, language and ask_rid are always put,
        // even when their values are null.
        if (immediate != null) {
            metaItem.put("immediate", immediate);
        }
        metaItem.put("ask_rid", askRid);
        List<Map<String, Object>> metadata = new ArrayList<>();
        metadata.add(metaItem);

        JsonBase json = genJsonBase(
                MsgType.ASSISTANT,
                Action.INFORM,
                rid,
                metadata
        );
        return gson.toJson(json);
    }

    /**
     * Channel and secure flag are sent as given. No range check is made on the channel number.
     */
    public static String genRequestBtSpp(int channel, boolean secure) {
        try {
            int rid = getRID();
            Map<String, Object> metaItem = new HashMap<>();
            metaItem.put("channel", channel);
            metaItem.put("secure", secure);
            List<Map<String, Object>> metadata = new ArrayList<>();
            metadata.add(metaItem);

            JsonBase json = genJsonBase(
                    MsgType.CONNECTION,
                    Action.REQUEST_BT_SPP,
                    rid,
                    metadata
            );
            return gson.toJson(json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only the channel is sent, so it must match the channel used in the earlier genRequestBtSpp
     * call.
     */
    public static String genStopBtSpp(int channel) {
        try {
            int rid = getRID();
            Map<String, Object> metaItem = new HashMap<>();
            metaItem.put("channel", channel);
            List<Map<String, Object>> metadata = new ArrayList<>();
            metadata.add(metaItem);

            JsonBase json = genJsonBase(
                    MsgType.CONNECTION,
                    Action.STOP_BT_SPP,
                    rid,
                    metadata
            );
            return gson.toJson(json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Both parameters are optional. With both null, the metadata becomes a list holding one empty
     * object, [{}], rather than an empty list.
     */
    public static String genRequestSpeechToText(Integer timeout, Boolean continuous) {
        try {
            int rid = getRID();
            Map<String, Object> metaItem = new HashMap<>();
            if (timeout != null) {
                metaItem.put("timeout", timeout);
            }
            if (continuous != null) {
                metaItem.put("continuous", continuous);
            }
            List<Map<String, Object>> metadata = new ArrayList<>();
            metadata.add(metaItem);

            JsonBase json = genJsonBase(
                    MsgType.ASSISTANT,
                    Action.REQUEST_SPEECH_TO_TEXT,
                    rid,
                    metadata
            );
            return gson.toJson(json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A reply, not a request: it reuses the incoming ask_ai rid instead of calling getRID. A null
     * rid throws when unboxed into genJsonBase's int parameter, and the method then returns null.
     * message and language are written as empty strings.
     */
    public static String genAskAiResReceived(Integer rid, String message, String language) {
        try {
            Map<String, Object> metaItem = new HashMap<>();
            metaItem.put("result", Utils.ErrorCode.AI_RES_RECEIVED);
            metaItem.put("message", "");
            metaItem.put("language", "");
            List<Map<String, Object>> metadata = new ArrayList<>();
            metadata.add(metaItem);

            JsonBase json = genJsonBase(
                    MsgType.ASSISTANT,
                    Action.ASK_AI,
                    rid,
                    metadata
            );
            return gson.toJson(json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Second reply to the same ask_ai rid, sent after genAskAiResReceived. Its result is the
     * played code and it has no message fields.
     */
    public static String genAskAiResPlayed(Integer rid) {
        try {
            Map<String, Object> metaItem = new HashMap<>();
            metaItem.put("result", Utils.ErrorCode.AI_RES_PLAYED);
            List<Map<String, Object>> metadata = new ArrayList<>();
            metadata.add(metaItem);

            JsonBase json = genJsonBase(
                    MsgType.ASSISTANT,
                    Action.ASK_AI,
                    rid,
                    metadata
            );
            return gson.toJson(json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Error reply to an ask_ai rid. Here result holds the raw integer code instead of an ErrorCode
     * constant, and message and language appear only when non-null.
     */
    public static String genAskAiError(Integer rid, Integer errorCode, String message, String language) {
        try {
            Map<String, Object> metaItem = new HashMap<>();
            metaItem.put("result", errorCode);
            if (message != null) {
                metaItem.put("message", message);
            }
            if (language != null) {
                metaItem.put("language", language);
            }
            List<Map<String, Object>> metadata = new ArrayList<>();
            metadata.add(metaItem);

            JsonBase json = genJsonBase(
                    MsgType.ASSISTANT,
                    Action.ASK_AI,
                    rid,
                    metadata
            );
            return gson.toJson(json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reply to a translation request, sent under the same rid, with the READY result and the file
     * source.
     */
    public static String genAskAiTransReady(Integer rid, Utils.FileSource source, String fileName, String message) {
        try {
            Map<String, Object> metaItem = new HashMap<>();
            metaItem.put("result", Utils.ErrorCode.READY);
            metaItem.put("source", source);
            List<Map<String, Object>> metadata = new ArrayList<>();
            metadata.add(metaItem);

            // The action "translation" is a literal with no Action constant.
            // isNeedToResponseCommand and isFileReceiveCommand match the same literal, so all of
            // them must change together.
            JsonBase json = genJsonBase(
                    MsgType.ASSISTANT,
                    "translation",
                    rid,
                    metadata
            );
            return gson.toJson(json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Translation counterpart of genAskAiResReceived, carrying the source but no message fields.
     */
    public static String genAskAiTransResReceived(Integer rid, Utils.FileSource source, String fileName, String message) {
        try {
            Map<String, Object> metaItem = new HashMap<>();
            metaItem.put("result", Utils.ErrorCode.AI_RES_RECEIVED);
            metaItem.put("source", source);
            List<Map<String, Object>> metadata = new ArrayList<>();
            metadata.add(metaItem);

            JsonBase json = genJsonBase(
                    MsgType.ASSISTANT,
                    "translation",
                    rid,
                    metadata
            );
            return gson.toJson(json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Translation error reply that carries only the result code.
     */
    public static String genAskAiTransError(Integer rid, Integer errorCode) {
        try {
            Map<String, Object> metaItem = new HashMap<>();
            metaItem.put("result", errorCode);
            List<Map<String, Object>> metadata = new ArrayList<>();
            metadata.add(metaItem);

            JsonBase json = genJsonBase(
                    MsgType.ASSISTANT,
                    "translation",
                    rid,
                    metadata
            );
            return gson.toJson(json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reply to an ask_persona request, which isNeedToResponseCommand marks as needing a response.
     * The caller's rid and the chosen ErrorCode are echoed back.
     */
    public static String genAskPersonaRes(Integer rid, Utils.ErrorCode result) {
        try {
            Map<String, Object> metaItem = new HashMap<>();
            metaItem.put("result", result);
            List<Map<String, Object>> metadata = new ArrayList<>();
            metadata.add(metaItem);

            JsonBase json = genJsonBase(
                    MsgType.ASSISTANT,
                    Action.ASK_PERSONA,
                    rid,
                    metadata
            );
            return gson.toJson(json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * enable is always put, even when null. client_key is added only when a key is given.
     */
    public static String genSetAppInteractionMode(Boolean enable, String clientKey) {
        try {
            int rid = getRID();
            Map<String, Object> metaItem = new HashMap<>();
            metaItem.put("enable", enable);
            if (clientKey != null) {
                metaItem.put("client_key", clientKey);
            }
            List<Map<String, Object>> metadata = new ArrayList<>();
            metadata.add(metaItem);

            JsonBase json = genJsonBase(
                    MsgType.SETTINGS,
                    Action.SET_APP_INTERACTION_MODE,
                    rid,
                    metadata
            );
            return gson.toJson(json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends one empty object in metadata, [{}], unlike the three-argument genJsonBase builders,
     * which send [].
     */
    public static String genGetSupportFeature() {
        try {
            int rid = getRID();
            Map<String, Object> metaItem = new HashMap<>();
            List<Map<String, Object>> metadata = new ArrayList<>();
            metadata.add(metaItem);

            JsonBase json = genJsonBase(
                    MsgType.SETTINGS,
                    Action.GET_SUPPORT_FEATURE,
                    rid,
                    metadata
            );
            return gson.toJson(json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same [{}] metadata shape as genGetSupportFeature.
     */
    public static String genGetLanguage() {
        try {
            int rid = getRID();
            Map<String, Object> metaItem = new HashMap<>();
            List<Map<String, Object>> metadata = new ArrayList<>();
            metadata.add(metaItem);

            JsonBase json = genJsonBase(
                    MsgType.SETTINGS,
                    Action.GET_LANGUAGE,
                    rid,
                    metadata
            );
            return gson.toJson(json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The caller supplies the rid, so a ping can reuse an id, for example one taken from parseRID.
     * There is no try/catch, so exceptions propagate.
     */
    public static String genPing(int rid) {
        Map<String, Object> metaItem = new HashMap<>();
        List<Map<String, Object>> metadata = new ArrayList<>();
        metadata.add(metaItem);

        JsonBase json = genJsonBase(
                MsgType.SETTINGS,
                Action.PING,
                rid,
                metadata
        );
        return gson.toJson(json);
    }

    /**
     * Central constructor for every message. A null metadata is replaced with an empty list, so
     * the serialized JSON always carries a metadata array. Gson's default settings would otherwise
     * drop a null field.
     */
    private static JsonBase genJsonBase(String msgType, String action, int rid, List<Map<String, Object>> metadata) {
        if (metadata == null) {
            metadata = new ArrayList<>();
        }

        return new JsonBase(msgType, action, rid, metadata);
    }

    /**
     * Used by requests with no parameters. It passes a new empty list so each message gets its own
     * list.
     */
    private static JsonBase genJsonBase(String msgType, String action, int rid) {
        return genJsonBase(msgType, action, rid, new ArrayList<>());
    }

    /**
     * Returns -1 when parseJSON yields null, so -1 acts as the sentinel for unreadable input. Real
     * ids from getRID are always at least 10,000,000.
     */
    public static Integer parseRID(String jsonString) {
        JsonBase json = parseJSON(jsonString);
        if (json == null) return -1;
        return json.getRid();
    }

    // request id = random base * 10000 + rolling counter (0..9999)
    public static int getRID() {
        // getAndUpdate returns the old value and stores (v + 1) % 10000 atomically. A counter at
        // 9999 returns 9999 and resets to 0.
        int counter = ridCounter.getAndUpdate(v -> (v + 1) % 10000);
        // Example: with a base of 4321 and a counter of 7, the id is 43,210,007. The largest
        // possible id is 9998 * 10000 + 9999 = 99,989,999, which stays well within int range.
        return ridbase.get() * 10000 + counter;
    }

    /**
     * Malformed JSON is swallowed and returns null. Gson also returns null for an empty string, so
     * callers must null-check either way.
     */
    public static JsonBase parseJSON(String jsonString) {
        JsonBase json;
        try {
            json = gson.fromJson(jsonString, JsonBase.class);
        } catch (Exception e) {
            return null;
        }

        return json;
    }

    /**
     * Marks the actions whose incoming messages expect a reply built with the same rid. The action
     * must be non-null, because a switch on a null String throws NullPointerException.
     */
    public static Boolean isNeedToResponseCommand(JsonBase json) {
        switch (json.getAction()) {
            case Action.RECORD_VIDEO:
            case Action.ASK_AI:
            case Action.ASK_PERSONA:
            case "translation":
                return true;
            default:
                return false;
        }
    }

    /**
     * Decides by message type and then action whether a parsed message announces a file transfer.
     * Every checked branch reads the first metadata entry as a Map, so that entry must exist and
     * be a map.
     */
    public static Boolean isFileReceiveCommand(JsonBase json) {
        switch (json.getMsg_type()) {
            case MsgType.ASSISTANT:
                switch (json.getAction()) {
                    case Action.ASK_AI:
                    case "translation":
                        // For ask_ai and translation, an incoming message without "result" is a
                        // new request that brings a file. One with "result" is a status reply.
                        return !((Map) json.getMetadata().get(0)).containsKey("result");
                    case Action.REQUEST_VOICE_DATA:
                        // For voice data the rule is reversed: the message carrying "result" is
                        // the one that delivers the file.
                        return ((Map) json.getMetadata().get(0)).containsKey("result");
                }
                break;
            case MsgType.FEEDBACK:
                switch (json.getAction()) {
                    case Action.GET_FILE:
                    case Action.GET_AUDIO_DUMP:
                        // The file and audio-dump responses count as file transfers only when they
                        // report a result.
                        return ((Map) json.getMetadata().get(0)).containsKey("result");
                }
                break;
            case MsgType.MEDIA:
                switch (json.getAction()) {
                    case Action.GET_VIDEO_P2P:
                    case Action.GET_THUMBNAIL:
                    case Action.GET_PHOTO_P2P:
                        // The same result-present rule applies to the peer-to-peer video, photo
                        // and thumbnail actions.
                        return ((Map) json.getMetadata().get(0)).containsKey("result");
                }
                break;
        }
        // Reached for any other message type, or an action not listed under a matched type, after
        // the inner switch breaks out.
        return false;
    }

    /**
     * Wire values for the msg_type field. The fields have package access, so only code in this
     * package can use them, even though the class is public.
     */
    public static class MsgType {
        final static String ASSISTANT = "assistant";
        final static String AI_MODEL = "ai_model";
        final static String CONNECTION = "connection";
        final static String MEDIA = "media";
        final static String SETTINGS = "settings";
        final static String STATUS = "status";
        final static String OOBE = "oobe";
        final static String FIND_MY_DEVICE = "find_my_device";
        final static String EXTERNAL_SERVICE = "external_service";
        final static String FOTA = "fota";
        final static String FEEDBACK = "feedback";
        static final String BI_COLLECTION = "bi_collection";
    }

    /**
     * Wire values for the action field, also with package access. Several constant names differ
     * from their string values, for example MEDIA_CHANGE is "notify_changed", so compare against
     * the value, not the name.
     */
    public static class Action {
        final static String GET_DEVICE_STATUS = "get_device_status";
        final static String UPDATE_DEVICE_STATUS = "update_device_status";
        final static String UPDATE_LOCATION = "update_location";
        final static String CHECK_STATUS = "check_status";
        final static String UNPAIR = "unpair";
        final static String CHECK_TTS = "check_tts";
        final static String PLAY_VOICE = "play_voice";
        final static String REQUEST_VOICE_DATA = "request_voice_data";
        final static String GET_VOICE_LIST = "get_voice_list";
        final static String GET_VOICE = "get_voice";
        final static String TOGGLE_FUNCTIONS = "toggle_functions";
        final static String SYNC_WEARING = "sync_wearing";
        final static String GENERATE = "generate";
        final static String SET_TIME = "set_time";
        static final String SET_LANGUAGE = "set_language";
        static final String INFORM = "inform";

        final static String GET_DEVICE_INFO = "get_device_info";
        final static String FACTORY_RESET = "factory_reset";
        final static String REBOOT = "reboot";
        final static String SHUTDOWN = "shutdown";
        final static String START_VIDEO_STREAMING = "start_video_streaming";
        final static String STOP_VIDEO_STREAMING = "stop_video_streaming";
        final static String TAKE_PHOTO = "take_photo";
        final static String SET_TRANSLATION_MODE = "set_translation_mode";
        final static String SET_VOICE = "set_voice";
        static final String GET_LANGUAGE = "get_language";
        final static String SET_PERSONA_MODE = "set_persona_mode";
        final static String GET_TTS_CHECKSUM = "get_tts_checksum";
        final static String GET_STT_VERSION = "get_stt_version";

        final static String REQUEST_SERVER = "request_server";
        final static String STOP_SERVER = "stop_server";
        final static String REQUEST_BT_SPP = "request_bt_spp";
        final static String STOP_BT_SPP = "stop_bt_spp";
        final static String PAIR_CONFIRM = "pair_confirm";
        final static String CONNECT_TO_HOTSPOT = "connect_to_hotspot";
        final static String IS_SOCKET_CONNECTED = "is_socket_connected";
        final static String PING = "ping";
        final static String SET_PHONE_INFO = "set_phone_info";
        final static String SEND_EXTRA_DATA = "send_extra_data";
        final static String REQUEST_L2CAP = "request_l2cap";
        final static String STOP_L2CAP = "stop_l2cap";

        final static String SET_MEDIA = "set_media";
        final static String GET_MEDIA = "get_media";
        final static String NOTIFY_MEDIA_PLAYBACK = "notify_media_playback";
        final static String SYNC_MEDIA = "sync_media";
        final static String MEDIA_CHANGE = "notify_changed";
        final static String START_STREAMING = "start_streaming";
        final static String STOP_STREAMING = "stop_streaming";
        final static String REQUEST_PHOTO = "request_photo";
        final static String GET_PHOTO_LIST = "get_photo_list";
        final static String REMOVE_PHOTO = "remove_photo";
        final static String GET_VIDEO_P2P = "get_video_p2p";
        final static String GET_PHOTO_P2P = "get_photo_p2p";
        final static String GET_THUMBNAIL = "get_thumbnail";
        final static String REMOVE_VIDEO = "remove_video";
        final static String SYNC_ACTION_EVENT = "sync_action_event";
        final static String ACTION_EVENT = "action_event";
        final static String SET_ACTION_EVENT = "set_action_event";
        final static String UPGRADE = "upgrade";
        final static String UPLOAD = "upload";
        final static String RECORD_VIDEO = "record_video";
        final static String START_AUDIO_STREAMING = "start_audio_streaming";
        final static String STOP_AUDIO_STREAMING = "stop_audio_streaming";
        final static String GET_FLICKER_REDUCTION = "get_flicker_reduction";
        final static String SET_FLICKER_REDUCTION = "set_flicker_reduction";

        final static String REQUEST_SPEECH_TO_TEXT = "request_speech_to_text";
        final static String ASK_AI = "ask_ai";
        final static String CANCEL_ASK = "cancel_ask";
        final static String NOTIFY_EVENT = "notify_event";
        final static String REQUEST_TRAIN_TRIGGER_WORD = "request_train_trigger_word";
        final static String NOTIFY_TRAIN_TRIGGER_WORD_RECORD_PROGRESS = "notify_train_trigger_word_record_progress";
        final static String ACCEPT_TRAIN_TRIGGER_WORD = "accept_train_trigger_word";
        final static String CANCEL_TRAIN_TRIGGER_WORD = "cancel_train_trigger_word";
        final static String RECORD_FORCE_UPGRADE = "record_force_upgrade";
        final static String SYSTEM_EVENT = "system_event";
        final static String START_ASK = "start_ask";

        final static String OOBE_STATE = "oobe_state";

        final static String WIFI_STATE_CHANGED = "wifi_state_changed";
        final static String GET_FILE = "get_file";
        final static String GET_AUDIO_DUMP = "get_audio_dump";
        final static String REMOVE_FILE = "remove_file";

        final static String ASK_PERSONA = "ask_persona";
        final static String ASK_SYSTEM_ASSISTANT = "ask_system_assistant";
        final static String HANG_UP_CALL = "hang_up_call";
        final static String CALL_STATE_CHANGE = "call_state_change";
        final static String SET_EXTERNAL_ACTION = "set_external_action";
        final static String EXTERNAL_ACTION = "external_action";
        /**
         * The wire value is the generic "get_state". The pairing with the ringing feature comes
         * only from the constant name.
         */
        final static String GET_RINGING_STATE = "get_state";
        final static String RINGING_STATE_CHANGE = "notify_state";
        final static String RINGING_REQUEST = "request_event";
        final static String SET_REC_TIMEOUT = "set_rec_timeout";
        final static String UPGRADE_STT = "upgrade_stt";
        final static String UPGRADE_TTS = "upgrade_tts";

        final static String SET_TRIGGER_WORD = "set_trigger_word";
        final static String GET_TRIGGER_WORD = "get_trigger_word";
        static final String REPORT_TIMESTAMPS = "report_timestamps";

        final static String SET_TURN_OFF_TIME = "set_turn_off_time";
        final static String GET_TURN_OFF_TIME = "get_turn_off_time";
        final static String GET_WIFI_BAND = "get_wifi_band";
        final static String SET_WIFI_BAND = "set_wifi_band";
        final static String GET_SHORTCUT = "get_shortcut";
        final static String SET_SHORTCUT = "set_shortcut";
        final static String SET_BI_COLLECTION = "set_bi_collection";
        final static String GET_WEAR_MEASURE = "get_wear_measure";
        final static String SET_WEARING_DETECTION = "set_wearing_detection";
        final static String GET_WEARING_DETECTION = "get_wearing_detection";
        final static String GET_SUPPORT_FEATURE = "get_support_feature";
        static final String SET_APP_INTERACTION_MODE = "set_app_interaction_mode";
    }
}
