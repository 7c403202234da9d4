/*
 * Drives ViveGlassEagleClient end to end on Robolectric. Each test installs the host through
 * StartHost, attaches a GlassesStandIn and builds a fresh client on host.app. Every client
 * callback and streaming event is appended to the shared seen list in arrival order. Audio and
 * video buffers are copied into their own frame lists. Assertions poll these lists through
 * host.waitUntil instead of sleeping. Most tests call connect() first, which waits for CONNECTED
 * before any request is sent; tearDown disconnects and waits for the BLE link to report down
 * before closing the host.
 */
package com.htc.viveglass.sdk

import android.app.Activity
import android.media.MediaCodec
import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.htc.glassesca.connection.ble.BleManager
import com.htc.glassesca.mock.Promise
import com.htc.viveglass.sdk.auth.AuthManager
import com.htc.viveglass.sdk.client.StreamingBufferCallback
import com.htc.viveglass.sdk.client.StreamingEventCallback
import com.htc.viveglass.sdk.client.ViveGlassClientCallback
import com.htc.viveglass.stubs.GlassesStandIn
import com.htc.viveglass.stubs.HostAppStandIn
import com.htc.viveglass.stubs.StartHost
import java.nio.ByteBuffer
import java.time.Duration
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The glasses path through ViveGlassEagleClient against the host-app and glasses stand-ins. */
@RunWith(AndroidJUnit4::class)
class ViveGlassEagleClientTest {

    /**
     * The speech text set here is the exact phrase the transcription tests expect back with
     * TranscribedEvent.SUCCESS.
     */
    private val host = StartHost(speech = "hello glasses")
    /**
     * Assigned in setUp, so each test gets a newly attached glasses object and a new client.
     */
    private lateinit var glasses: GlassesStandIn
    private lateinit var client: ViveGlassEagleClient

    /** Everything the client reported, in order: states, events, (event, payload) pairs. */
    private val seen = CopyOnWriteArrayList<Any>()
    /**
     * Each delivered buffer is stored as its own byte copy. Copy-on-write lists let await read
     * them while callbacks append to them.
     */
    private val audioFrames = CopyOnWriteArrayList<ByteArray>()
    private val videoFrames = CopyOnWriteArrayList<ByteArray>()

    /**
     * Connection states, synthesis events and key events are stored as themselves. A transcription
     * is stored as an (event, text) pair and a capture as an (event, bytes or null) pair. Tests
     * therefore tell captures apart from transcriptions by the type of the pair's first element.
     */
    private val callback = object : ViveGlassClientCallback {
        override fun onConnectionStateChanged(state: ConnectionState) { seen.add(state) }
        override fun onSpeechTranscribed(event: TranscribedEvent, text: String) { seen.add(event to text) }
        override fun onTextSpoken(event: SynthesisEvent) { seen.add(event) }
        override fun onImageCaptured(event: CaptureEvent, payload: ImagePayload?) { seen.add(event to payload?.byteArray) }
        override fun onKeyEvent(event: KeyEvent) { seen.add(event) }
    }
    /**
     * Streaming events go into the same seen list, so streaming tests pick them out with
     * filterIsInstance<StreamingEvent>.
     */
    private val events = StreamingEventCallback { seen.add(it) }

    /**
     * Builds a buffer callback that copies only the info window of each buffer into the given
     * list. For example, offset 4 and size 10 store bytes 4 through 13.
     */
    private fun into(frames: MutableList<ByteArray>) = StreamingBufferCallback { buffer: ByteBuffer, info: MediaCodec.BufferInfo ->
        val b = buffer.duplicate().apply { position(info.offset) }
        frames.add(ByteArray(info.size).also { b.get(it) })
    }

    /**
     * Fails the test unless done turns true within timeoutMs (10 s by default). The failure
     * message includes everything in seen, to show how far the flow got.
     */
    private fun await(what: String, timeoutMs: Long = 10_000, done: () -> Boolean) =
        assertTrue("$what; seen $seen", host.waitUntil(timeoutMs, done = done))

    /**
     * Allows 20 s for CONNECTED to appear anywhere in seen, twice the default wait.
     */
    private fun connect() {
        client.connect(callback)
        await("connected", 20_000) { ConnectionState.CONNECTED in seen }
    }

    @Before
    fun setUp() {
        // The host is installed before glasses are attached and before the client is built on
        // host.app.
        host.install()
        glasses = host.attachGlasses()
        client = ViveGlassEagleClient(host.app)
    }

    @After
    fun tearDown() {
        client.disconnect()
        // Only the Boolean result of isConnected is used; the empty Promise callback is there only
        // because the call requires one.
        host.waitUntil { !BleManager.getInstance().isConnected(Promise(object : Promise.PromiseCallback() {})) }
        host.close()
    }

    // Connect

    @Test
    fun connectAndDisconnect() {
        connect()
        assertTrue(client.isConnected)
        // A completed handshake leaves the glasses' client key stored in AuthManager.
        assertEquals(glasses.clientKey, AuthManager.getClientKey())
        client.disconnect()
        // Checks the last entry, not mere presence, because CONNECTED and earlier states precede
        // DISCONNECTED in seen.
        await("disconnected") { seen.last() == ConnectionState.DISCONNECTED }
        assertFalse(client.isConnected)
    }

    @Test
    fun refusedHandshakeReportsTheHostsError() {
        // Each refusal code the host returns must map to its own state: -1 gives ERROR, -2 gives
        // ERROR_UNREGISTER_APP and -3 gives ERROR_UNSUPPORTED_ROM_VERSION.
        for ((code, state) in listOf(
            "-1" to ConnectionState.ERROR,
            "-2" to ConnectionState.ERROR_UNREGISTER_APP,
            "-3" to ConnectionState.ERROR_UNSUPPORTED_ROM_VERSION,
        )) {
            HostAppStandIn.refuseCode = code
            // seen is cleared each round so that the same client, reconnecting after a refusal, is
            // judged only on that round's report.
            seen.clear()
            client.connect(callback)
            await("refused $code") { seen.isNotEmpty() }
            // Exactly one state means the refusal produced no CONNECTED or DISCONNECTED around the
            // error.
            assertEquals(listOf(state), seen)
        }
    }

    @Test
    fun noHostAppReportsError() {
        // Removing the host app's activity from the package manager leaves the client nothing to
        // connect to.
        shadowOf(host.app.packageManager).removeActivity(HostAppStandIn.COMPONENT)
        client.connect(callback)
        await("error") { seen.isNotEmpty() }
        assertEquals(listOf(ConnectionState.ERROR), seen)
    }

    @Test
    fun serverKeyMismatchNeverConnects() {
        // Reversing the host's public key string gives the glasses a server key that no longer
        // matches the host's.
        glasses.serverKey = HostAppStandIn.publicKeyBase64().reversed()
        client.connect(callback)
        // Waits until the handshake reaches the app-interaction step. The 1 s idle that follows
        // gives a late CONNECTED time to show.
        await("app interaction asked") { glasses.receivedCommands.any { "set_app_interaction_mode" in it } }
        host.idleFor(1000)
        assertFalse(ConnectionState.CONNECTED in seen)
        assertFalse(client.isConnected)
    }

    @Test
    fun unansweredAppInteractionTimesOutWithError() {
        // Dropping this action means the glasses never answer the app-interaction request.
        glasses.droppedActions.add("set_app_interaction_mode")
        client.connect(callback)
        await("app interaction asked") { glasses.receivedCommands.any { "set_app_interaction_mode" in it } }
        // Advances the main looper clock by 30 s so that a timeout scheduled on it can fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        await("error") { ConnectionState.ERROR in seen }
        assertFalse(ConnectionState.CONNECTED in seen)
    }

    @Test
    fun serviceClientWithoutServiceReportsErrorAndCanConnectAgain() {
        // The action string matches no service, so binding cannot succeed.
        val service = GlassesClientSdkImpl(host.app, "com.htc.viveglass.action.NONE", null)
        service.connect(callback)
        await("error") { ConnectionState.ERROR in seen }
        // After the ERROR report the client must still be connectable, so a failed attempt does
        // not block a retry.
        assertTrue(service.isConnectable)
    }

    // Capture image

    @Test
    fun captureImageDeliversThePhoto() {
        connect()
        client.captureImage(ImageQuality.DEFAULT)
        // Waits for any pair whose first element is a CaptureEvent. The size check below then
        // asserts that only one capture reached the callback.
        await("captured") { seen.any { it is Pair<*, *> && it.first is CaptureEvent } }
        val captures = seen.filterIsInstance<Pair<*, *>>()
        assertEquals("$seen", 1, captures.size)
        val (event, bytes) = captures.single()
        assertEquals(CaptureEvent.SUCCESS, event)
        assertArrayEquals(glasses.photo, bytes as ByteArray)
    }

    // Audio streaming

    @Test
    fun audioStreamingDeliversFramesUntilStopped() {
        connect()
        val format = AudioStreamingFormat(Microphone.MIC_DIRECTION_TOWARD_USER, 32000, 16000, AudioChannel.MONO)
        client.startAudioStreaming(format, into(audioFrames), events)
        // Three frames show that streaming keeps flowing, not only that it started.
        await("audio frames") { audioFrames.size >= 3 }
        assertEquals(StreamingEvent.STARTED, seen.filterIsInstance<StreamingEvent>().first())
        assertTrue(client.isAudioStreaming)
        val sent = glasses.audio.samples.map { it.data }
        // Every received frame must equal, byte for byte, some sample the glasses sent; neither
        // order nor count is checked.
        assertTrue(audioFrames.all { frame -> sent.any { it.contentEquals(frame) } })
        client.stopAudioStreaming()
        await("stopped") { StreamingEvent.STOPPED in seen }
        assertFalse(client.isAudioStreaming)
    }

    @Test
    fun audioStreamingOutsideAppInteractionModeIsRefused() {
        connect()
        // A separate manager that was never put into app-interaction mode. Its callbacks do
        // nothing, because only the streaming callbacks are checked.
        val outside = AppInteractionManager(host.app, object : AppInteractionManagerCallback {
            override fun onConnectionStateUpdate(connectionState: ConnectionState, serverKey: String?) {}
            override fun onImageCaptureResult(captureEvent: CaptureEvent, imagePayload: ImagePayload) {}
            override fun onTranscribed(transcribedEvent: TranscribedEvent, text: String) {}
            override fun onSynthesisEvent(synthesisEvent: SynthesisEvent) {}
            override fun onKeyEvent(keyEvent: KeyEvent) {}
        })
        var result: Int? = null
        // The suspending start runs in runBlocking on a worker thread, so the test thread stays
        // free to poll with await until result is set.
        thread { result = runBlocking { outside.startAudioStreaming(Microphone.MIC_DIRECTION_TOWARD_USER, 32000, 16000, AudioChannel.MONO, into(audioFrames), events) } }
        await("answered") { result != null }
        // A refused start both returns -1 and reports a single StreamingEvent.ERROR.
        assertEquals(-1, result)
        assertEquals(listOf(StreamingEvent.ERROR), seen.filterIsInstance<StreamingEvent>())
    }

    // Video streaming

    @Test
    fun videoStreamingDeliversFramesAndBlocksCapture() {
        connect()
        startVideo()
        // single() asserts that starting video together with its audio reports STARTED only once.
        assertEquals(StreamingEvent.STARTED, seen.filterIsInstance<StreamingEvent>().single())
        val sent = glasses.video.samples.map { it.data }
        assertTrue(videoFrames.all { frame -> sent.any { it.contentEquals(frame) } })
        client.captureImage(ImageQuality.DEFAULT)
        // While video streams, a photo request is refused with ERROR_RESOURCE_CONFLICT instead of
        // a capture.
        await("capture refused") { seen.any { it is Pair<*, *> && it.first == CaptureEvent.ERROR_RESOURCE_CONFLICT } }
        client.stopVideoStreaming()
        await("stopped") { StreamingEvent.STOPPED in seen }
        assertFalse(client.isVideoStreaming)
    }

    @Test
    fun secondVideoStartEndsTheStreamWithError() {
        connect()
        startVideo()
        // The second start is issued without waiting for frames. The ERROR it causes also ends the
        // first stream, so isVideoStreaming turns false.
        startVideo(wait = false)
        await("error") { StreamingEvent.ERROR in seen }
        assertFalse(client.isVideoStreaming)
    }

    @Test
    fun lowBatteryNotifyEndsVideoStreaming() {
        connect()
        startVideo()
        // A low-battery notify from the glasses must end the stream with BATTERY_LOW.
        glasses.sendNotifyEvent("livestreaming_stopped_lowbattery")
        await("battery low") { StreamingEvent.BATTERY_LOW in seen }
        assertFalse(client.isVideoStreaming)
    }

    /**
     * Video buffers go to videoFrames and the paired audio buffers to audioFrames. With wait set,
     * returns only after at least three video frames and one audio frame have arrived.
     */
    private fun startVideo(wait: Boolean = true) {
        client.startVideoStreaming(
            VideoStreamingFormat(VideoStreamingFormat.TYPE_H264, 1280, 720, 2_000_000, 30),
            AudioStreamingFormat(Microphone.MIC_DIRECTION_SURROUNDING, 32000, 44100, AudioChannel.MONO),
            into(videoFrames), into(audioFrames), events,
        )
        if (wait) await("video and audio frames") { videoFrames.size >= 3 && audioFrames.isNotEmpty() }
    }

    // Speak text, transcription

    @Test
    fun speakTextReachesTheGlasses() {
        connect()
        client.speakText("Good morning", Locale.US)
        await("spoken") { SynthesisEvent.SUCCESS in seen }
        // The spoken text must appear inside a command the glasses received.
        assertTrue(glasses.receivedCommands.any { "Good morning" in it })
    }

    @Test
    fun singleTranscriptionGivesTheGlassesText() {
        connect()
        // false asks for a single transcription. The continuous test below passes true and must
        // stop it explicitly.
        client.startTranscription(false)
        await("transcribed") { (TranscribedEvent.SUCCESS to "hello glasses") in seen }
    }

    @Test
    fun continuousTranscriptionRunsUntilStopped() {
        connect()
        client.startTranscription(true)
        await("transcribed") { (TranscribedEvent.SUCCESS to "hello glasses") in seen }
        client.stopTranscription()
        // Stopping is seen on the glasses side as a command carrying "continuous":false.
        await("stop sent") { glasses.receivedCommands.any { "\"continuous\":false" in it } }
        // Back to idle: speaking is no longer a resource conflict.
        client.speakText("done", Locale.US)
        await("spoken") { SynthesisEvent.SUCCESS in seen }
    }

    // Locale, permissions

    @Test
    fun userPreferredLocaleIsTheGlassesLanguage() {
        glasses.language = "fr-FR"
        connect()
        var locale: Locale? = null
        // The getter is read on a worker thread, so await can keep polling until the worker ends.
        val worker = thread { locale = client.userPreferredLocale }
        await("locale") { !worker.isAlive }
        // The glasses' language tag "fr-FR" must come back as Locale.FRANCE.
        assertEquals(Locale.FRANCE, locale)
    }

    @Test
    fun permissionsComeFromTheHostAndCanBeRequested() {
        // The host reports camera denied, while the microphone stays granted, as the assertions
        // below show.
        HostAppStandIn.camera = false
        connect()
        assertEquals(PermissionResult.DENIED, client.checkPermission(Permission.CAMERA))
        assertEquals(PermissionResult.GRANT, client.checkPermission(Permission.MICROPHONE))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The request runs against a real Robolectric activity. The test then polls
        // checkPermission until the camera reads GRANT.
        client.requestPermission(activity, Permission.CAMERA)
        await("granted") { client.checkPermission(Permission.CAMERA) == PermissionResult.GRANT }
    }

    @Test
    fun unansweredPermissionRequestGivesUpAfterTheTimeout() {
        var error: Exception? = null
        // A daemon thread cannot keep the JVM alive if the call never returns. join gives it up to
        // 40 s to finish on its own.
        val worker = thread(isDaemon = true) {
            try { AuthManager.performGrantPermissionSync(host.app, Permission.CAMERA) } catch (e: ViveGlassError) { error = e }
        }
        worker.join(40_000)
        assertFalse(worker.isAlive)
        // With no answer, the synchronous request must end by throwing
        // GlassesPermissionDeniedException, not by hanging or by any other error.
        assertTrue("$error", error is ViveGlassError.GlassesPermissionDeniedException)
    }

    // Key and interaction-mode events

    @Test
    fun aiButtonAndDoffedEventsReachTheApp() {
        connect()
        // A single click arrives as KeyEvent.AIBUTTON. The doffed notify ends the session, leaving
        // DISCONNECTED last and the client unconnected.
        glasses.sendNotifyEvent("app_interaction_action_single_click")
        await("AI button") { KeyEvent.AIBUTTON in seen }
        glasses.sendNotifyEvent("app_interaction_stopped_device_doffed")
        await("session ended") { seen.last() == ConnectionState.DISCONNECTED }
        assertFalse(client.isConnected)
    }
}
