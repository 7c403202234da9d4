/*
 * Simulates the glasses client on the phone itself. One shared instance, made by create(), tracks
 * simulated power, wear and connection flags and serves the client interface from local sources:
 * capture returns a sample image, streaming sends frames that MediaFrameExtractor pulls from
 * sample media, speech output uses Android TextToSpeech and transcription uses SpeechRecognizer.
 * Each sample comes from the app's files directory when a file of the expected name exists there,
 * and otherwise from a bundled raw resource. Start methods return ERROR_RESULT for problems found
 * at once, such as no connection, and report busy or duplicate requests through callbacks, many of
 * them posted on mHandler. Streaming, speaking and listening exclude one another, a video stream
 * also excludes a capture in progress, and the event callbacks at the end merge the two halves of
 * a video stream so the client sees STOPPED only after both halves end.
 */
package com.htc.viveglass.sdk.simulator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import androidx.fragment.app.FragmentManager;

import com.htc.viveglass.sdk.AudioChannel;
import com.htc.viveglass.sdk.AudioStreamingFormat;
import com.htc.viveglass.sdk.CaptureEvent;
import com.htc.viveglass.sdk.ConnectionState;
import com.htc.viveglass.sdk.ImagePayload;
import com.htc.viveglass.sdk.ImageQuality;
import com.htc.viveglass.sdk.KeyEvent;
import com.htc.viveglass.sdk.Microphone;
import com.htc.viveglass.sdk.Permission;
import com.htc.viveglass.sdk.PermissionResult;
import com.htc.viveglass.sdk.StreamingEvent;
import com.htc.viveglass.sdk.SynthesisEvent;
import com.htc.viveglass.sdk.TranscribedEvent;
import com.htc.viveglass.sdk.VideoQuality;
import com.htc.viveglass.sdk.VideoStreamingFormat;
import com.htc.viveglass.sdk.client.StreamingBufferCallback;
import com.htc.viveglass.sdk.client.StreamingEventCallback;
import com.htc.viveglass.sdk.client.ViveGlassClient;
import com.htc.viveglass.sdk.client.ViveGlassClientCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

public class ViveGlassSimulator implements ViveGlassClient {

    /**
     * The single shared instance; it stays null until create() runs, so instance() returns null
     * before that.
     */
    private static ViveGlassSimulator mSimulator = null;
    private static final String TAG = "ViveGlassSimulator";

    /**
     * Set by connect() and cleared by disconnect(), setPower(false) or setWear(false); every start
     * method checks it first.
     */
    private boolean mConnected = false;
    /**
     * Set as soon as startTranscription() starts the recognizer, and again on onReadyForSpeech;
     * cleared when speech ends, fails or yields results.
     */
    private boolean mIsListening = false;
    /**
     * The simulated wear and power flags start true, so connect() succeeds until the simulator UI
     * changes them.
     */
    private boolean mWear = true;
    private boolean mPower = true;
    /**
     * Volatile because the capture worker thread clears it while the caller's thread reads it in
     * captureImage() and startVideoStreaming().
     */
    private volatile boolean mCapturing = false;
    private final Context mContext;
    /**
     * Created in the constructor without a Looper argument, so it is bound to the thread that
     * calls create(), and that thread needs a Looper; posted callbacks run there.
     */
    private final Handler mHandler;
    /**
     * Stored by connect() before the power and wear checks, so the ERROR state can still be
     * delivered to the caller that just connected.
     */
    private ViveGlassClientCallback mClientCallback;
    private final TextToSpeech mTTS;
    private final SpeechRecognizer mRecognizer;
    private final Intent mRecognizerIntent;
    /**
     * The video and video-audio extractors serve the two halves of one video stream built from the
     * same sample file; mAudioExtractor serves audio-only streaming.
     */
    private MediaFrameExtractor mVideoExtractor;
    private MediaFrameExtractor mVideoAudioExtractor;
    private MediaFrameExtractor mAudioExtractor;
    private StreamingEventCallback mAudioStreamingEventCallback;
    private StreamingEventCallback mVideoStreamingEventCallback;

    /**
     * Start methods also return SUCCESS_RESULT when they turn a request down, because the refusal
     * reaches the client through a callback.
     */
    private final int SUCCESS_RESULT = 0;
    private final int ERROR_RESULT = -1;

    /**
     * Only the first call builds the instance; later calls keep it and ignore their context.
     */
    public static void create(Context context) {
        if(mSimulator == null) {
            mSimulator = new ViveGlassSimulator(context);
        }
    }

    public static ViveGlassSimulator instance() {
        return mSimulator;
    }

    private ViveGlassSimulator(Context context) {
        mContext = context;
        // A Handler with no Looper argument takes the current thread's Looper.
        mHandler = new Handler();
        // TextToSpeech starts asynchronously; mTTSInit finishes the setup once the engine reports
        // its status.
        mTTS = new TextToSpeech(mContext, mTTSInit);
        mRecognizer = SpeechRecognizer.createSpeechRecognizer(mContext);
        RecognitionListener recognitionListener = new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle bundle) {
                // startTranscription() has already set this flag, so this only confirms it.
                mIsListening = true;
            }

            @Override
            public void onBeginningOfSpeech() {

            }

            @Override
            public void onRmsChanged(float rmsDB) {

            }

            @Override
            public void onBufferReceived(byte[] bytes) {

            }

            @Override
            public void onEndOfSpeech() {
                mIsListening = false;
            }

            @Override
            public void onError(int error) {
                mIsListening = false;
                // Failures are reported with empty text; the recognizer's error code is not passed
                // on.
                mClientCallback.onSpeechTranscribed(TranscribedEvent.ERROR, "");
            }

            @Override
            public void onResults(Bundle bundle) {
                mIsListening = false;
                // The recognizer ranks its hypotheses, and only the first one is passed on; an
                // absent list yields empty text.
                ArrayList<String> data = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                mClientCallback.onSpeechTranscribed(TranscribedEvent.SUCCESS,
                        (data != null) ? data.get(0) : "");
            }

            @Override
            public void onPartialResults(Bundle bundle) {

            }

            @Override
            public void onEvent(int eventType, Bundle bundle) {

            }
        };

        mRecognizer.setRecognitionListener(recognitionListener);
        // Built once and reused by every startTranscription() call, asking for the free-form
        // language model.
        mRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        mRecognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        mRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    }

    /**
     * Instance field initializers run before the constructor body, so this listener already exists
     * when the constructor passes it to TextToSpeech.
     */
    private TextToSpeech.OnInitListener mTTSInit = new TextToSpeech.OnInitListener() {
        @Override
        public void onInit(int status) {
            // The language and progress listener are set only after a successful init; if init
            // fails, onTextSpoken is never called.
            if (status == TextToSpeech.SUCCESS) {
                mTTS.setLanguage(Locale.US);
                mTTS.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {

                    }

                    @Override
                    public void onDone(String utteranceId) {
                        // The utterance callbacks call the client directly on the speech engine's
                        // callback thread rather than posting through mHandler.
                        mClientCallback.onTextSpoken(SynthesisEvent.SUCCESS);
                    }

                    @Override
                    public void onError(String utteranceId) {
                        mClientCallback.onTextSpoken(SynthesisEvent.ERROR);
                    }
                });
            }
        }
    };

    /**
     * A null callback is ignored with no event. Otherwise the client gets ERROR when the glasses
     * are off or not worn, and CONNECTED on the first successful call. A repeat call while
     * connected stays silent.
     */
    @Override
    public void connect(final ViveGlassClientCallback viveGlassesClientCallback) {
        Log.i(TAG, "connect");
        if(viveGlassesClientCallback == null) {
            Log.i(TAG, "Callback is null");
            return;
        }

        mClientCallback = viveGlassesClientCallback;
        if(!mPower || !mWear) {
            Log.i(TAG, "Glasses is not power on or put on");
            mHandler.post(() -> {
                mClientCallback.onConnectionStateChanged(ConnectionState.ERROR);
            });
            return;
        }

        if(mConnected) {
            Log.i(TAG, "Already connected");
            return;
        }

        // The flag is set before the event is posted, so isConnected() is already true when
        // connect() returns, before CONNECTED arrives.
        mConnected = true;
        mHandler.post(() -> {
            mClientCallback.onConnectionStateChanged(ConnectionState.CONNECTED);
        });
    }

    /**
     * Runs the same teardown that setPower(false) and setWear(false) run: posts DISCONNECTED, then
     * stops any running streams, the recognizer and speech output.
     */
    @Override
    public void disconnect() {
        Log.i(TAG, "disconnect");
        // A second disconnect posts nothing, so the client gets one DISCONNECTED event per
        // connection.
        if(!mConnected) {
            Log.i(TAG, "Already disconnected");
            return;
        }

        mConnected = false;
        mHandler.post(() -> {
            mClientCallback.onConnectionStateChanged(ConnectionState.DISCONNECTED);
        });

        if(isVideoStreaming()) {
            stopVideoStreaming();
        }

        if(isAudioStreaming()) {
            stopAudioStreaming();
        }

        mRecognizer.stopListening();
        mTTS.stop();
    }

    @Override
    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Returns ERROR_RESULT only when not connected. The image or error arrives later through
     * onImageCaptured, called on the worker thread rather than through mHandler.
     */
    @Override
    public int captureImage(final ImageQuality imageQuality) {
        Log.i(TAG, "captureImage");
        if(!mConnected) {
            Log.i(TAG, "Not connected");
            return ERROR_RESULT;
        }

        // Capture and video streaming exclude each other, so a capture during video reports
        // ERROR_RESOURCE_CONFLICT.
        if(isVideoStreaming()) {
            mHandler.post(() -> {
                mClientCallback.onImageCaptured(CaptureEvent.ERROR_RESOURCE_CONFLICT, null);
            });
            return SUCCESS_RESULT;
        }

        // While a capture is running, another request returns at once and gets no callback of its
        // own; only the running capture reports.
        if(mCapturing) {
            return SUCCESS_RESULT;
        }

        mCapturing = true;
        new Thread(() -> {
            // A file named image_sample.heic in the app's files directory takes priority over the
            // bundled raw image.
            File imageSample = new File(mContext.getFilesDir(), "image_sample.heic");
            InputStream inputStream;
            if(imageSample.exists()) {
                try {
                    inputStream = new FileInputStream(imageSample);
                } catch (FileNotFoundException e) {
                    Log.i(TAG, "image sample not found");
                    mCapturing = false;
                    mClientCallback.onImageCaptured(CaptureEvent.ERROR, null);
                    return;
                }
            } else {
                inputStream = mContext.getResources().openRawResource(R.raw.image_sample);
            }

            // Try-with-resources closes whichever input stream was chosen above, on success and on
            // failure.
            try (InputStream is = inputStream;
                 ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                int len;
                byte data[] = new byte[1024];
                // Copies the whole stream in 1024-byte chunks; a 2500-byte image takes reads of
                // 1024, 1024 and 452 before read returns -1.
                while ((len = is.read(data)) != -1) {
                    buffer.write(data, 0, len);
                }

                mClientCallback.onImageCaptured(CaptureEvent.SUCCESS,
                        new ImagePayload(buffer.size(), buffer.toByteArray()));
                // The flag clears only after the success callback returns, so a
                // startVideoStreaming() call made inside onImageCaptured still sees the capture
                // and gets ERROR_RESOURCE_CONFLICT.
                mCapturing = false;
            } catch (IOException ex) {
                Log.i(TAG, "Fail to load resource");
                // On the error paths the flag clears before the callback, so the client may retry
                // from inside it.
                mCapturing = false;
                mClientCallback.onImageCaptured(CaptureEvent.ERROR, null);
            }
        }).start();

        return SUCCESS_RESULT;
    }

    /**
     * Returns ERROR_RESULT when not connected, when the sample cannot be opened or when the
     * extractor fails to start; busy cases return SUCCESS_RESULT and are reported through the
     * event callback.
     */
    @Override
    public int startAudioStreaming(Microphone microphone, int bitrate, int sampleRate, AudioChannel channelCount,
                                   StreamingBufferCallback audioBufferCallback, StreamingEventCallback streamingEventCallback) {
        Log.i(TAG, "startAudioStreaming");
        if(!mConnected)
        {
            Log.i(TAG, "Not connected");
            return ERROR_RESULT;
        }

        // A second start while audio streams is treated as an error. The new callback gets ERROR,
        // the state is marked ERROR so mAudioEventCallback drops the running extractor's remaining
        // events, and the running stream is stopped.
        if(isAudioStreaming()) {
            Log.i(TAG, "Already streaming");
            mHandler.post(() -> {
                streamingEventCallback.onStreamingEvent(StreamingEvent.ERROR);
            });
            mAudioStreamingEvent = StreamingEvent.ERROR;
            stopAudioStreaming();
            return SUCCESS_RESULT;
        }

        // Unlike video streaming, this check does not include an image capture in progress.
        if(isVideoStreaming() || mTTS.isSpeaking() || (mIsListening)) {
            mHandler.post(() -> {
                streamingEventCallback.onStreamingEvent(StreamingEvent.ERROR_RESOURCE_CONFLICT);
            });
            return SUCCESS_RESULT;
        }

        // Resetting from ERROR to STOPPED lets the new extractor's events reach the client again.
        mAudioStreamingEvent = StreamingEvent.STOPPED;
        mAudioStreamingEventCallback = streamingEventCallback;

        AssetFileDescriptor assetFileDescriptor;

        // A file named audio_sample.aac in the files directory overrides the raw resource and is
        // wrapped whole, from offset 0 with unknown length.
        File audioSample = new File(mContext.getFilesDir(), "audio_sample.aac");
        if (audioSample.exists()) {
            ParcelFileDescriptor descriptor;
            try {
                descriptor = ParcelFileDescriptor.open(audioSample, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (FileNotFoundException e) {
                Log.i(TAG, "audio sample not found");
                return ERROR_RESULT;
            }
            assetFileDescriptor = new AssetFileDescriptor(descriptor, 0,
                    AssetFileDescriptor.UNKNOWN_LENGTH);
        }
        else {
            assetFileDescriptor = mContext.getResources().openRawResourceFd(R.raw.audio_sample);
        }

        // The extractor's events go through mAudioEventCallback, which forwards them to the stored
        // client callback unless the stream was marked ERROR.
        mAudioExtractor = new MediaFrameExtractor(assetFileDescriptor, "audio/",
                audioBufferCallback,
                mAudioEventCallback);

        if(!mAudioExtractor.processFrames()) {
            return ERROR_RESULT;
        }

        return SUCCESS_RESULT;
    }

    @Override
    public int startAudioStreaming(AudioStreamingFormat audioStreamingFormat,
                                   StreamingBufferCallback audioBufferCallback,
                                   StreamingEventCallback streamingEventCallback) {
        // Only unpacks the format's fields into the detailed overload.
        return startAudioStreaming(audioStreamingFormat.microphone,
                audioStreamingFormat.bitrate,
                audioStreamingFormat.sampleRate,
                audioStreamingFormat.audioChannel,
                audioBufferCallback, streamingEventCallback);
    }

    /**
     * Does nothing before the first start; afterwards it asks the last audio extractor to stop.
     */
    @Override
    public void stopAudioStreaming() {
        Log.i(TAG, "stopAudioStreaming");
        if(mAudioExtractor != null)
        {
            mAudioExtractor.stopExtract();
        }
    }

    /**
     * One sample file feeds both halves: a video extractor, and an audio extractor only when an
     * audio buffer callback is given. Errors found at once return ERROR_RESULT, while duplicate or
     * conflicting starts are reported through the event callback.
     */
    @Override
    public int startVideoStreaming(VideoQuality videoQuality,
                                   StreamingBufferCallback videoBufferCallback,
                                   StreamingBufferCallback audioBufferCallback,
                                   StreamingEventCallback streamingEventCallback) {
        Log.i(TAG, "startVideoStreaming");
        if(!mConnected)
        {
            Log.i(TAG, "Not connected");
            return ERROR_RESULT;
        }

        // As with audio, a duplicate start posts ERROR to the new callback and marks both halves
        // ERROR, so the merging callbacks drop the running extractors' later events before they
        // are stopped.
        if(isVideoStreaming()) {
            Log.i(TAG, "Already streaming");
            mHandler.post(() -> {
                streamingEventCallback.onStreamingEvent(StreamingEvent.ERROR);
            });
            mVideoStreamingEvent = StreamingEvent.ERROR;
            mVideoAudioStreamingEvent = StreamingEvent.ERROR;
            stopVideoStreaming();
            return SUCCESS_RESULT;
        }

        // Video is the only stream that also refuses while an image capture is in progress.
        if(isAudioStreaming() || mTTS.isSpeaking() || mIsListening || mCapturing) {
            mHandler.post(() -> {
                streamingEventCallback.onStreamingEvent(StreamingEvent.ERROR_RESOURCE_CONFLICT);
            });
            return SUCCESS_RESULT;
        }

        // Each half that will run starts as STARTED, which clears an earlier ERROR and keeps a half
        // that ends first from reporting STOPPED for the other; a video-only stream's audio state
        // stays STOPPED, so video reports STOPPED by itself.
        mVideoStreamingEvent = StreamingEvent.STARTED;
        mVideoAudioStreamingEvent = audioBufferCallback != null ? StreamingEvent.STARTED : StreamingEvent.STOPPED;

        AssetFileDescriptor assetFileDescriptor, audioAssetFileDescriptor;

        // The sample file, or the raw resource, is opened twice so each extractor gets its own
        // descriptor.
        File videoSample = new File(mContext.getFilesDir(), "video_sample.mp4");
        if (videoSample.exists()) {
            ParcelFileDescriptor videoDescriptor = null, audioDescriptor = null;
            try {
                videoDescriptor = ParcelFileDescriptor.open(videoSample, ParcelFileDescriptor.MODE_READ_ONLY);
                audioDescriptor = ParcelFileDescriptor.open(videoSample, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (FileNotFoundException e) {
                Log.i(TAG, "video sample not found");
                return ERROR_RESULT;
            }
            assetFileDescriptor = new AssetFileDescriptor(videoDescriptor, 0,
                    AssetFileDescriptor.UNKNOWN_LENGTH);
            audioAssetFileDescriptor = new AssetFileDescriptor(audioDescriptor, 0,
                    AssetFileDescriptor.UNKNOWN_LENGTH);
        }
        else {
            assetFileDescriptor = mContext.getResources().openRawResourceFd(R.raw.video_sample);
            audioAssetFileDescriptor = mContext.getResources().openRawResourceFd(R.raw.video_sample);
        }

        // Stored before the extractors are built, because mVideoEventCallback forwards merged
        // events to this callback.
        mVideoStreamingEventCallback = streamingEventCallback;

        mVideoExtractor = new MediaFrameExtractor(assetFileDescriptor, "video/",
                videoBufferCallback,
                mVideoEventCallback);

        // The audio descriptor has not been handed to an extractor yet, so it is closed here when
        // the video half fails to start.
        if(!mVideoExtractor.processFrames()) {
            closeDescriptor(audioAssetFileDescriptor);
            return ERROR_RESULT;
        }

        // With no audio callback only the video track is extracted, and the audio state stays
        // STOPPED; the descriptor opened for audio is closed unused.
        if(audioBufferCallback != null) {
            mVideoAudioExtractor = new MediaFrameExtractor(audioAssetFileDescriptor, "audio/",
                    audioBufferCallback,
                    mVideoAudioEventCallback);

            if (!mVideoAudioExtractor.processFrames()) {
                // Recording the audio half as STOPPED lets the video half's STOPPED reach the
                // client. If video had already recorded STOPPED, this call forwards STOPPED
                // itself.
                mVideoAudioEventCallback.onStreamingEvent(StreamingEvent.STOPPED);
                mVideoExtractor.stopExtract();
                return ERROR_RESULT;
            }
        } else {
            closeDescriptor(audioAssetFileDescriptor);
        }

        return SUCCESS_RESULT;
    }

    /**
     * Closes a descriptor that was opened but never given to an extractor; a failure to close is
     * ignored.
     */
    private void closeDescriptor(AssetFileDescriptor descriptor) {
        try {
            descriptor.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public int startVideoStreaming(VideoQuality videoQuality,
                                   AudioStreamingFormat audioStreamingFormat,
                                   StreamingBufferCallback videoBufferCallback,
                                   StreamingBufferCallback audioBufferCallback,
                                   StreamingEventCallback streamingEventCallback) {
        // The audio format is not passed on; only the callbacks reach the main overload.
        return startVideoStreaming(videoQuality, videoBufferCallback, audioBufferCallback, streamingEventCallback);
    }

    @Override
    public int startVideoStreaming(VideoStreamingFormat videoStreamingFormat,
                                   AudioStreamingFormat audioStreamingFormat,
                                   StreamingBufferCallback videoBufferCallback,
                                   StreamingBufferCallback audioBufferCallback,
                                   StreamingEventCallback streamingEventCallback) {
        // The video format is replaced by VideoQuality.DEFAULT before delegating.
        return startVideoStreaming(VideoQuality.DEFAULT, videoBufferCallback, audioBufferCallback,
                streamingEventCallback);
    }

    @Override
    public int startVideoStreaming(VideoStreamingFormat videoStreamingFormat,
                                   StreamingBufferCallback videoBufferCallback,
                                   StreamingEventCallback streamingEventCallback) {
        // A null audio callback makes the stream video-only, so only one extractor starts and the
        // audio half stays STOPPED.
        return startVideoStreaming(VideoQuality.DEFAULT, videoBufferCallback, null,
                streamingEventCallback);
    }

    /**
     * Stops both halves; each extractor reference may still hold a finished earlier stream.
     */
    @Override
    public void stopVideoStreaming() {
        Log.i(TAG, "stopVideoStreaming");
        if(mVideoExtractor != null)
        {
            mVideoExtractor.stopExtract();
        }

        if(mVideoAudioExtractor != null)
        {
            mVideoAudioExtractor.stopExtract();
        }
    }

    /**
     * Returns ERROR_RESULT only when not connected. The spoken result comes through the utterance
     * listener set in mTTSInit.
     */
    @Override
    public int speakText(String text, Locale locale) {
        Log.i(TAG, "speakText");
        if(!mConnected)
        {
            Log.i(TAG, "Not connected");
            return ERROR_RESULT;
        }

        // While speech is already playing, the new text is dropped and no callback is sent for it.
        if(mTTS.isSpeaking()) {
            Log.i(TAG, "Already speak");
            return SUCCESS_RESULT;
        }

        if(isAudioStreaming() || isVideoStreaming() || mIsListening) {
            mHandler.post(() -> {
                mClientCallback.onTextSpoken(SynthesisEvent.ERROR_RESOURCE_CONFLICT);
            });
            return SUCCESS_RESULT;
        }

        // QUEUE_FLUSH would replace queued speech, but the check above means nothing is playing by
        // this point.
        mTTS.speak(text, TextToSpeech.QUEUE_FLUSH, null, "Simulator");
        return SUCCESS_RESULT;
    }

    /**
     * Returns ERROR_RESULT only when not connected; recognized text or an error arrives through
     * onSpeechTranscribed from the recognition listener.
     */
    @Override
    public int startTranscription(boolean bContinuous) {
        Log.i(TAG, "startTranscription");
        if(!mConnected)
        {
            Log.i(TAG, "Not connected");
            return ERROR_RESULT;
        }
        if(mIsListening) {
            Log.i(TAG, "Already transcription");
            return SUCCESS_RESULT;
        }

        if(isAudioStreaming() || isVideoStreaming() || mTTS.isSpeaking()) {
            mHandler.post(() -> {
                mClientCallback.onSpeechTranscribed(TranscribedEvent.ERROR_RESOURCE_CONFLICT, "");
            });
            return SUCCESS_RESULT;
        }

        // The flag is set before the recognizer reports ready, so speech or streaming started in
        // the meantime already sees the conflict.
        mIsListening = true;
        mRecognizer.startListening(mRecognizerIntent);
        return SUCCESS_RESULT;
    }

    /**
     * Only logs; listening ends when the recognizer reports an end, an error or results, or
     * through the teardown run on disconnect.
     */
    @Override
    public void stopTranscription() {
        Log.i(TAG, "stopTranscription");
    }

    /**
     * True while either half runs, so a video stream whose audio half ended early still counts as
     * streaming.
     */
    @Override
    public boolean isVideoStreaming() {
        return (mVideoExtractor != null && mVideoExtractor.isRunning())
                || (mVideoAudioExtractor != null && mVideoAudioExtractor.isRunning());
    }

    @Override
    public boolean isAudioStreaming() {
        return (mAudioExtractor != null && mAudioExtractor.isRunning());
    }

    /**
     * These fixed answers keep callers' locale and permission checks working without a device.
     */
    @Override
    public Locale getUserPreferredLocale() {
        return Locale.US;
    }

    @Override
    public PermissionResult checkPermission(Permission permission) {
        return PermissionResult.GRANT;
    }

    @Override
    public void requestPermission(Activity activity, Permission permission) {
    }

    /**
     * The package-private members below are reachable only from classes in this package.
     */
    public void showUI(FragmentManager fragmentManager) {
        SimulatorDialog.newInstance().show(fragmentManager, "simulator");
    }

    boolean isPowerOn() {
        return mPower;
    }

    /**
     * Switching power off while connected runs the same teardown as disconnect(). Switching it
     * back on does not reconnect; the client must call connect() again. Switching it off while
     * disconnected only records the flag, so the next connect() posts ERROR.
     */
    void setPower(boolean power) {
        if(mPower != power) {
            mPower = power;
        }

        if(mConnected && !mPower) {
            mConnected = false;
            mHandler.post(() -> {
                mClientCallback.onConnectionStateChanged(ConnectionState.DISCONNECTED);
            });

            if(isVideoStreaming()) {
                stopVideoStreaming();
            }

            if(isAudioStreaming()) {
                stopAudioStreaming();
            }

            mRecognizer.stopListening();
            mTTS.stop();
        }
    }

    boolean isPutOn() {
        return mWear;
    }

    /**
     * Works like setPower(): taking the glasses off while connected disconnects and tears down,
     * putting them on does not reconnect, and a later connect() fails while they are off.
     */
    void setWear(boolean wear) {
        if(mWear != wear) {
            mWear = wear;
        }

        if(mConnected && !mWear) {
            mConnected = false;
            mHandler.post(() -> {
                mClientCallback.onConnectionStateChanged(ConnectionState.DISCONNECTED);
            });

            if(isVideoStreaming()) {
                stopVideoStreaming();
            }

            if(isAudioStreaming()) {
                stopAudioStreaming();
            }

            mRecognizer.stopListening();
            mTTS.stop();
        }
    }

    /**
     * The key event is delivered directly on the caller's thread, not through mHandler, and only
     * while connected.
     */
    void sendAIButton() {
        if(mConnected)
        {
            mClientCallback.onKeyEvent(KeyEvent.AIBUTTON);
        }
    }

    /**
     * The last event recorded for each stream half. ERROR marks a half whose later events must be
     * dropped, and a new start resets it.
     */
    private StreamingEvent mVideoStreamingEvent = StreamingEvent.STOPPED;

    private StreamingEvent mVideoAudioStreamingEvent = StreamingEvent.STOPPED;

    private StreamingEvent mAudioStreamingEvent = StreamingEvent.STOPPED;

    /**
     * Merges the video half into the client's events. STARTED is forwarded at once, but STOPPED
     * only once the audio half has recorded STOPPED. For example, if audio ends first it records
     * STOPPED silently, and when video ends this callback forwards STOPPED. Other events are
     * recorded without being forwarded.
     */
    private StreamingEventCallback mVideoEventCallback = new StreamingEventCallback() {
        @Override
        public void onStreamingEvent(StreamingEvent event) {
            // The halves end on their own threads; one lock makes each check and record a single step.
            synchronized (ViveGlassSimulator.this) {
                if(mVideoStreamingEvent == StreamingEvent.ERROR) {
                    return;
                }

                if(event == StreamingEvent.STARTED) {
                    if(mVideoStreamingEventCallback != null)
                        mVideoStreamingEventCallback.onStreamingEvent(StreamingEvent.STARTED);
                } else if(event == StreamingEvent.STOPPED) {
                    // stopped when video and audio event stopped
                    if(mVideoAudioStreamingEvent == StreamingEvent.STOPPED
                            && mVideoStreamingEventCallback != null) {
                        mVideoStreamingEventCallback.onStreamingEvent(StreamingEvent.STOPPED);
                    }
                }

                mVideoStreamingEvent = event;
            }
        }
    };

    /**
     * The audio half never forwards STARTED; it only decides whether its own STOPPED completes the
     * stream. Other events are recorded, and an ERROR silences this half.
     */
    private StreamingEventCallback mVideoAudioEventCallback = new StreamingEventCallback() {
        @Override
        public void onStreamingEvent(StreamingEvent event) {
            // The same lock as the video half's callback.
            synchronized (ViveGlassSimulator.this) {
                // Once marked ERROR, this callback ignores events until the next start resets the
                // state.
                if(mVideoAudioStreamingEvent == StreamingEvent.ERROR) {
                    return;
                }

                if(event == StreamingEvent.STOPPED) {
                    // stopped when video and audio event stopped
                    if(mVideoStreamingEvent == StreamingEvent.STOPPED
                            && mVideoStreamingEventCallback != null) {
                        mVideoStreamingEventCallback.onStreamingEvent(StreamingEvent.STOPPED);
                    }
                }

                mVideoAudioStreamingEvent = event;
            }
        }
    };

    /**
     * Forwards every event of the audio-only stream, including errors, then records it. This needs
     * no lock because only one extractor reports here. After an ERROR, nothing passes until the
     * next startAudioStreaming() resets the state to STOPPED.
     */
    private StreamingEventCallback mAudioEventCallback = new StreamingEventCallback() {
        @Override
        public void onStreamingEvent(StreamingEvent event) {
            if(mAudioStreamingEvent == StreamingEvent.ERROR) {
                return;
            }

            if(mAudioStreamingEventCallback != null)
                mAudioStreamingEventCallback.onStreamingEvent(event);

            mAudioStreamingEvent = event;
        }
    };
}
