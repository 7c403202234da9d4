package com.htc.viveglass.sdk;

import android.app.Activity;
import android.content.Context;

import com.htc.viveglass.sdk.client.ViveGlassClientCallback;

import java.util.Locale;

class GlassesClientSdkImpl extends BaseClient {
    private static final String TAG = "GlassesClientSdkImpl";

    private static final String TARGET_INTERFACENAME="com.htc.viveglass.sdk.IViveGlassClient";

    public GlassesClientSdkImpl(Context ctx, String actionName, IViveGlassClientCallback.Stub listener) {
        // The interface name is handed to BaseClient, which dispatches every named call made
        // through run and its variants.
        super(ctx, TAG, actionName, TARGET_INTERFACENAME, listener);
        Log.d(TAG, "GlassesClientSdkImpl() actionName " + actionName);
        Log.d(TAG, "GlassesClientSdkImpl() interface " + TARGET_INTERFACENAME);
    }

    @Override
    public final void connect(ViveGlassClientCallback callback) {
        Log.d(TAG, "connect()++");
        super.connect(callback);
        Log.d(TAG, "connect()--");
    }

    /**
     * Capture the next image from the client.
     *
     * @param quality The quality of the image that the user wants.
     *
     * @return 0 if sending the operation to client is successful, -1 if not connected.
     */
    public int captureImage(ImageQuality quality) {
        // -1 comes only from this check. A return of 0 means the call was dispatched, not that the
        // glasses acted on it.
        if (!isConnected()) {
            return -1;
        }
        Log.d(TAG, "captureImage()++");
        run("captureImage",quality);
        Log.d(TAG, "captureImage()--");
        return 0;
    }

    /**
     * Start the audio streaming.
     *
     * @param microphone Microphone which should be used. {@link Microphone}
     *
     * @return 0 if the sending operation to the client is successful, -1 if not connected.
     */
    public int startAudioStreaming(Microphone microphone,
                                   int bitrate,
                                   int sampleRate,
                                   AudioChannel channel) {
        if (!isConnected()) {
            return -1;
        }
        Log.d(TAG, "startAudioStreaming()++");
        run("startAudioStreaming",microphone,bitrate,sampleRate,channel);
        Log.d(TAG, "startAudioStreaming()--");
        return 0;
    }

    /**
     * Stop the audio streaming
     *
     * It must be paired with startAudioStreaming.
     */
    public void stopAudioStreaming() {
        Log.d(TAG, "stopAudioStreaming()++");
        // No connection check is made here, unlike the start calls, so a stop is dispatched even
        // when disconnected and nothing is returned.
        run("stopAudioStreaming");
        Log.d(TAG, "stopAudioStreaming()--");
    }

    /**
     * Start the video streaming.
     *
     * @param videoQuality A value of {@link VideoQuality}.
     *
     * @return 0 if the sending operation to the client is succesful, -1 if not connected.
     */
    public int startVideoStreaming(VideoQuality videoQuality) {
        if (!isConnected()) {
            return -1;
        }
        run("startVideoStreaming",videoQuality);
        return 0;
    }

    /**
     * Stop the video streaming.
     *
     * It must be paired with {@link #startVideoStreaming(VideoQuality)}.
     */
    public void stopVideoStreaming() {
        run("stopVideoStreaming");
    }

    /**
     * This method will play the text on the headset.
     * @param text Text to be spoken on the headset
     * @param locale Locale
     * @return 0 upon success, -1 otherwise
     */
    public int speakText(String text, Locale locale) {
        if (!isConnected()) {
            return -1;
        }
        // The locale must be non-null. The connection check has already passed, so a null locale
        // throws here rather than returning -1.
        run("speakText",text,locale.toLanguageTag());
        return 0;
    }

    /**
     * Start transcription
     * @param bContinuous whether the transcription is continuous
     * @return 0 upon success, -1 otherwise
     */
    public int startTranscription(boolean bContinuous) {
        if (!isConnected()) {
            return -1;
        }
        run("startTranscription",bContinuous);
        return 0;
    }

    /**
     * Stop transcription
     */
    void stopTranscription() {
        run("stopTranscription");
    }

    /**
     * Check if video streaming is active.
     */
    public boolean isVideoStreaming() {
        // No connection check is made, so the result when disconnected is whatever runAndBoolean
        // yields.
        return runAndBoolean("isVideoStreaming");
    }

    /**
     * Check if audio streaming is active.
     */
    public boolean isAudioStreaming() {
        return runAndBoolean("isAudioStreaming");
    }

    /**
     * Check if head gear is put on
     */
    public boolean isPutOn() {
        return runAndBoolean("isPutOn");
    }

    /**
     * Get the user preferred locale
     *
     * @return Locale
     */
    public Locale getUserPreferredLocale() {
        String languageTag = runAndString("getUserPreferredLocale");
        // The reply is read as a language tag, the same form speakText sends with toLanguageTag().
        return Locale.forLanguageTag(languageTag);
    }

    /**
     * get battery level
     */
    public int getBatteryLevel() {
        return runAndInt("getBatteryLevel");
    }

    /**
     * Get information of connected gear.
     * @return information of connected device, or null
     */
    public DeviceInfo getDeviceInfo() {
        Log.i(TAG, "getDeviceInfo()++");
        DeviceInfo deviceInfo = null;
        Object obj = runAndObject("getDeviceInfo");
        // A null reply or one of another type leaves deviceInfo null, so callers must handle null.
        if (obj instanceof DeviceInfo) deviceInfo = (DeviceInfo)obj;
        Log.i(TAG, "getDeviceInfo()--" + deviceInfo);
        return deviceInfo;
    }

    /**
     * check permission whether granted, withdrawn or denied
     *
     * @param permission - it should be MICROPHONE or CAMERA
     * @return the permission result, DENIED when no result is available
     */
    public PermissionResult checkPermission(Permission permission) {
        Log.i(TAG, "checkPermission(" + permission + ")++");
        Object obj = runAndObject("checkPermission",permission);
        // Any reply that is not a PermissionResult, including null, falls through to DENIED. The
        // exit log is written only for a typed reply.
        if (obj instanceof PermissionResult) {
            PermissionResult permissionResult = (PermissionResult) obj;
            Log.i(TAG, "checkPermission(" + permission + ")--" + permissionResult);
            return permissionResult;
        }
        return PermissionResult.DENIED;
    }

    /**
     * request permission from user
     */
    public void requestPermission(Activity activity, Permission permission) {

        // The format string takes one argument, the label of the permission being requested.
        final String fmt = mContext.getString(R.string.alert_grantpermission_description);
        // Any permission other than CAMERA ends up with the microphone label, since this default
        // is kept unless CAMERA matches.
        String who = mContext.getString(R.string.permission_microphone);
        if (permission == Permission.MICROPHONE) {
            who = mContext.getString(R.string.permission_microphone);
        }
        else if (permission == Permission.CAMERA) {
            who = mContext.getString(R.string.permission_camera);
        }
        DialogUtils.showConfirmationDialog(activity,R.string.alert_grantpermission_title,String.format(fmt,who),
                new DialogUtils.DialogResultListener() {
            @Override
            public void onResult(boolean bOK) {
                // Only a confirmed dialog sends the grant. Cancelling sends nothing and leaves the
                // current state as it is.
                if(bOK){
                    grantPermission(permission);
                }
            }
        });
    }

    /**
     * response to permission request from app by granting or withdrawing
     *
     * @return the permission result, DENIED when no result is available
     */
    public PermissionResult grantPermission(Permission permission) {

        Log.i(TAG, "grantPermission(" + permission + ")++");
        Object obj = runAndObject("grantPermission",permission);
        // Same mapping as checkPermission: a reply of any other type, or none, is reported as
        // DENIED.
        if (obj instanceof PermissionResult) {
            PermissionResult permissionResult = (PermissionResult) obj;
            Log.i(TAG, "grantPermission(" + permission + ")--" + permissionResult);
            return permissionResult;
        }
        return PermissionResult.DENIED;
    }


}
