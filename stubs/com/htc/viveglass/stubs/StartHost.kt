// Plain stand-in for what the phone and its user give the sample app under Robolectric: the host's
// part of the start, shared by tests. It feeds the platform shadows from its input (text-to-speech
// done, recognised speech, a media player that plays, the simulator's sample media as extractor
// tracks), routes AuthProxyActivity's request to HostAppStandIn and its result back, answers the
// app's permission request as its user, and holds the glasses stand-in. Robolectric's main looper
// is paused: call pump()/idleFor() while waiting.
package com.htc.viveglass.stubs

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaFormat
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.htc.viveglass.sdk.auth.AuthManager
import com.htc.viveglass.sdk.auth.AuthProxyActivity
import com.htc.viveglass.sdk.simulator.R as SimR
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.util.Locale

class StartHost(
    speech: String? = "Hello from the glasses",
    /** Duration (ms) the media player reports for the app's sample audio. */
    val sampleAudioMs: Int = 1000,
) {
    /** What the speech recognizer hears (simulator) and the glasses transcribe; null: no answer. */
    @Volatile var speech: String? = speech
        set(value) {
            field = value
            glasses?.speechText = value
        }

    val app: Application = ApplicationProvider.getApplicationContext()

    /** Lines describing what the host did (auth answers, speech delivered), for the start to print. */
    val log = java.util.concurrent.ConcurrentLinkedQueue<String>()

    /** The glasses stand-in, once attached. */
    var glasses: GlassesStandIn? = null
        private set

    private val proxies = mutableListOf<ActivityController<AuthProxyActivity>>()
    private var initialisedTts: TextToSpeech? = null
    private var spoken = 0

    /**
     * Feeds the shadows and registers the host app; call once per test, before the app starts.
     * [grant] gives the app its permissions beforehand, as a library's caller holds its own;
     * without it the app asks its user (see [allowPermissions]).
     */
    fun install(grant: Boolean = true): StartHost {
        if (grant) shadowOf(app).grantPermissions(*APP_PERMISSIONS)
        HostAppStandIn.reset()
        HostAppStandIn.register(app)
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)

        // MediaPlayer.create(context, resId) sets the source "android.resource://<package>/<resId>".
        val sampleAudio = com.htc.viveglass.viveglasssample.R.raw.default_audio_256kbps
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource("android.resource://${app.packageName}/$sampleAudio"),
            ShadowMediaPlayer.MediaInfo(sampleAudioMs, 0))

        // The simulator opens its samples with openRawResourceFd; the extractor shadow keys tracks by
        // the descriptor's offset and length, so the same resource finds them again.
        val audio = rawBytes(SimR.raw.audio_sample)
        addTrack(SimR.raw.audio_sample, "audio/mp4a-latm", audio)
        addTrack(SimR.raw.video_sample, "video/avc", rawBytes(SimR.raw.video_sample))
        addTrack(SimR.raw.video_sample, "audio/mp4a-latm", audio)
        return this
    }

    /**
     * Attaches the glasses stand-in (needs @Config(shadows = [ShadowGlassesDevice::class])) with the
     * host's key pair, the image sample as its photo, [speech], and the simulator's samples as the
     * media it streams; the host app hands its address to the app.
     */
    fun attachGlasses(address: String = GLASSES_ADDRESS): GlassesStandIn {
        val g = GlassesStandIn(
            address = address,
            name = "Glasses stand-in",
            hostKeyPair = HostAppStandIn.keyPair,
            language = "en-US",
            photo = rawBytes(SimR.raw.image_sample),
            photoName = "image_sample.png",
            speechText = speech,
            audio = MediaInput.of(adtsFrames(rawBytes(SimR.raw.audio_sample)), AAC_FRAME_US),
            // Not decoded by anyone: the mp4 cut into 10 slices stands for 1 s of video at 10 fps.
            video = MediaInput.of(slices(rawBytes(SimR.raw.video_sample), 10), 100_000),
        )
        g.attach(app)
        HostAppStandIn.bleAddress = address
        glasses = g
        return g
    }

    /** A notify event from the glasses, e.g. "app_interaction_action_single_click" (the AI button). */
    fun glassesEvent(event: String) = (glasses ?: attachGlasses()).sendNotifyEvent(event)

    /** One round: routes auth, answers TTS init and speech, runs what is due on the main looper. */
    fun pump() {
        shadowOf(Looper.getMainLooper()).idle()
        routeAuth()
        feedTextToSpeech()
        feedSpeechRecognizer()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Lets [millis] pass: real time for the SDK's worker threads and the same on the main looper's
     * clock, in short slices; [slice] runs after each (e.g. a Compose rule's waitForIdle).
     */
    fun idleFor(millis: Long, slice: () -> Unit = {}) {
        var left = millis
        do {
            val step = minOf(left, SLICE_MS)
            pump()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            slice()
            Thread.sleep(step)
            left -= step
        } while (left > 0)
        pump()
    }

    /** Pumps until [done] holds or [timeoutMs] passes; returns whether it held. */
    fun waitUntil(timeoutMs: Long = 5000, slice: () -> Unit = {}, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            idleFor(SLICE_MS, slice)
        }
        return true
    }

    /**
     * Answers [activity]'s last permission request as a user tapping Allow: grants what it asked
     * for and delivers the result. Returns what was asked (empty: no request).
     */
    fun allowPermissions(activity: Activity): List<String> {
        val request = shadowOf(activity).lastRequestedPermission ?: return emptyList()
        val asked = request.requestedPermissions
        shadowOf(app).grantPermissions(*asked)
        activity.onRequestPermissionsResult(request.requestCode, asked, IntArray(asked.size) { PackageManager.PERMISSION_GRANTED })
        log.add("permission request: ${asked.joinToString()} -> allowed")
        return asked.toList()
    }

    // ---- the simulator's control sheet (SimulatorDialog) ----

    /** The sheet's root view while it shows, else null. */
    fun simulatorSheet(): View? {
        val d = ShadowDialog.getLatestDialog() ?: return null
        return if (d.isShowing) d.findViewById<View>(SimR.id.btnPower)?.rootView else null
    }

    /** Taps a sheet button (SimR.id.btnPower, btnPutOnOff, btnAI, btnClose) as a user would: not when disabled. */
    fun tapSimulator(id: Int): Boolean {
        val v = simulatorSheet()?.findViewById<View>(id) ?: return false
        if (!v.isEnabled) return false
        v.performClick()
        return true
    }

    fun close() {
        proxies.forEach { runCatching { it.pause().stop().destroy() } }
        proxies.clear()
        glasses?.let { runCatching { it.detach() } }
    }

    // ---- AuthProxyActivity <-> HostAppStandIn ----

    private fun routeAuth() {
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedActivity ?: break
            // The proxy's own request is answered below from the for-result record.
            if (intent.component?.className == AuthProxyActivity::class.java.name) {
                proxies.add(Robolectric.buildActivity(AuthProxyActivity::class.java, intent).setup())
            }
        }
        val iterator = proxies.iterator()
        while (iterator.hasNext()) {
            val controller = iterator.next()
            val proxy = shadowOf(controller.get())
            val request = proxy.nextStartedActivityForResult
            if (request != null) {
                val (code, data) = runHostApp(request.intent)
                log.add("host app: ${request.intent.getStringExtra(AuthManager.EXTRA_REQUEST_TYPE)} -> " +
                    "${data.getStringExtra(AuthManager.RESULT_STATUS) ?: "permissions"} " +
                    "${data.getStringExtra(AuthManager.RESULT_STATUS_CODE) ?: ""} " +
                    "${data.getStringExtra(AuthManager.RESULT_PERMISSIONS)}")
                proxy.receiveResult(request.intent, code, data)
                shadowOf(Looper.getMainLooper()).idle()
            }
            if (controller.get().isFinishing) {
                controller.pause().stop().destroy()
                iterator.remove()
            }
        }
    }

    /** Runs HostAppStandIn on the request like the system would and reads back its result. */
    private fun runHostApp(request: Intent): Pair<Int, Intent> {
        val controller = Robolectric.buildActivity(HostAppStandIn::class.java, request).setup()
        val host = shadowOf(controller.get())
        val answer = host.resultCode to (host.resultIntent ?: Intent())
        controller.pause().stop().destroy()
        return answer
    }

    // ---- text-to-speech and speech recognition ----

    /** The shadow never calls OnInitListener; the engine is reported ready here (onDone then follows each speak). */
    private fun feedTextToSpeech() {
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return
        val shadow = shadowOf(tts)
        if (tts !== initialisedTts) {
            initialisedTts = tts
            spoken = 0
            shadow.onInitListener?.onInit(TextToSpeech.SUCCESS)
        }
        val texts = shadow.spokenTextList
        while (spoken < texts.size) log.add("text-to-speech spoke: ${texts[spoken++]}")
    }

    /**
     * After each startListening the recognizer hears [speech] once. The shadow keeps the last
     * intent; it is cleared through the shadow's state (no public setter) to see the next start.
     */
    private fun feedSpeechRecognizer() {
        val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer() ?: return
        val shadow = shadowOf(recognizer)
        val state = ReflectionHelpers.callInstanceMethod<Any>(shadow, "getState")
        val intent = ReflectionHelpers.getField<Intent?>(state, "recognizerIntent") ?: return
        ReflectionHelpers.getField<Any?>(state, "recognitionListener") ?: return
        val phrase = speech ?: return
        ReflectionHelpers.setField(state, "recognizerIntent", null)
        log.add("speech recognizer heard: $phrase (${intent.action})")
        shadow.triggerOnReadyForSpeech(Bundle())
        shadow.triggerOnEndOfSpeech()
        shadow.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(phrase))
        })
    }

    // ---- media ----

    private fun rawBytes(id: Int): ByteArray = app.resources.openRawResource(id).use { it.readBytes() }

    /** One track whose whole sample is [data]: the extractor shadow reads up to the buffer's capacity. */
    private fun addTrack(id: Int, mime: String, data: ByteArray) {
        val format = MediaFormat().apply {
            setString(MediaFormat.KEY_MIME, mime)
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, data.size)
        }
        app.resources.openRawResourceFd(id).use {
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(it), format, data)
        }
    }

    /** The ADTS frames of an .aac file (13-bit frame length in header bytes 3..5). */
    private fun adtsFrames(aac: ByteArray): List<ByteArray> {
        val frames = mutableListOf<ByteArray>()
        var i = 0
        while (i + 7 <= aac.size) {
            val length = ((aac[i + 3].toInt() and 0x03) shl 11) or ((aac[i + 4].toInt() and 0xFF) shl 3) or
                ((aac[i + 5].toInt() and 0xE0) ushr 5)
            if (length < 7 || i + length > aac.size) break
            frames.add(aac.copyOfRange(i, i + length))
            i += length
        }
        return frames
    }

    private fun slices(data: ByteArray, count: Int): List<ByteArray> {
        val size = (data.size + count - 1) / count
        return (0 until count).map { data.copyOfRange(minOf(it * size, data.size), minOf((it + 1) * size, data.size)) }
    }

    companion object {
        /** The runtime permissions the sample app asks for. */
        val APP_PERMISSIONS = arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.RECORD_AUDIO)
        const val SLICE_MS = 50L
        const val GLASSES_ADDRESS = "00:11:22:33:44:55"
        /** 1024 samples at 16 kHz. */
        const val AAC_FRAME_US = 64_000L
    }
}
