/*
 * Exercises ViveGlassSimulator through its public calls and its control sheet, with StartHost
 * supplying the app, shadows and looper control. Each test starts from a new simulator created on
 * this test's app. Client callbacks are appended to events in arrival order. Each stream gets its
 * own Stream recorder, which keeps that stream's events and the concatenation of its bytes; those
 * bytes are compared with the raw sample resources. host.pump, idleFor and waitUntil advance the
 * loopers and poll for results instead of sleeping.
 */
package com.htc.viveglass.sdk.simulator

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.htc.viveglass.sdk.AudioChannel
import com.htc.viveglass.sdk.CaptureEvent
import com.htc.viveglass.sdk.ConnectionState
import com.htc.viveglass.sdk.ImagePayload
import com.htc.viveglass.sdk.ImageQuality
import com.htc.viveglass.sdk.KeyEvent
import com.htc.viveglass.sdk.Microphone
import com.htc.viveglass.sdk.StreamingEvent
import com.htc.viveglass.sdk.SynthesisEvent
import com.htc.viveglass.sdk.TranscribedEvent
import com.htc.viveglass.sdk.VideoQuality
import com.htc.viveglass.sdk.client.StreamingBufferCallback
import com.htc.viveglass.sdk.client.StreamingEventCallback
import com.htc.viveglass.sdk.client.ViveGlassClientCallback
import com.htc.viveglass.stubs.StartHost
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
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.channels.Channels
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The simulator through its public API and its control sheet. */
@RunWith(AndroidJUnit4::class)
class ViveGlassSimulatorTest {

    /**
     * The transcription test expects exactly this phrase back.
     */
    private val host = StartHost(speech = "Good morning")
    private lateinit var sim: ViveGlassSimulator
    private val events = CopyOnWriteArrayList<Any>()
    /**
     * A transcription is recorded as the string "$event $text" and a capture as an (event,
     * payload) pair. All other callbacks are recorded as the event itself.
     */
    private val callback = object : ViveGlassClientCallback {
        override fun onConnectionStateChanged(state: ConnectionState) { events.add(state) }
        override fun onSpeechTranscribed(event: TranscribedEvent, text: String?) { events.add("$event $text") }
        override fun onTextSpoken(event: SynthesisEvent) { events.add(event) }
        override fun onImageCaptured(event: CaptureEvent, payload: ImagePayload?) { events.add(event to payload) }
        override fun onKeyEvent(event: KeyEvent) { events.add(event) }
    }

    @Before
    fun setUp() {
        host.install()
        // A static singleton: a fresh one per test (powered, worn, disconnected) on this test's app and shadows.
        ReflectionHelpers.setStaticField(ViveGlassSimulator::class.java, "mSimulator", null)
        // instance() is read only after create, and pump runs whatever the creation posted.
        ViveGlassSimulator.create(host.app)
        sim = ViveGlassSimulator.instance()
        host.pump()
    }

    @After
    fun tearDown() {
        sim.disconnect()
        host.close()
    }

    @Test
    fun connectIsRefusedWhilePoweredOffOrTakenOff() {
        // A connect while powered off, and another while powered on but not worn, must each report
        // ERROR. pump runs both reports before the check.
        sim.setPower(false)
        sim.connect(callback)
        sim.setPower(true)
        sim.setWear(false)
        sim.connect(callback)
        host.pump()
        assertEquals(listOf(ConnectionState.ERROR, ConnectionState.ERROR), events)
        assertFalse(sim.isConnected)
        sim.setWear(true)
        // Once worn again, the same simulator connects, and a later disconnect leaves DISCONNECTED
        // last.
        connect()
        sim.disconnect()
        host.pump()
        assertEquals(ConnectionState.DISCONNECTED, events.last())
    }

    @Test
    fun sheetTogglesPowerAndWearAndSendsTheAIButton() {
        connect()
        // The sheet needs a real AppCompatActivity's fragment manager to be shown.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        sim.showUI(activity.supportFragmentManager)
        host.pump()
        val sheet = host.simulatorSheet()!!
        fun text(id: Int) = sheet.findViewById<TextView>(id)!!.text.toString()
        fun enabled(id: Int) = sheet.findViewById<View>(id)!!.isEnabled
        // Labels name the action a tap would take, so a powered, worn simulator shows "Power off"
        // and "Take off".
        assertEquals(listOf("Power off", "Take off"), listOf(text(R.id.power), text(R.id.glasses_wear)))

        assertTrue(host.tapSimulator(R.id.btnAI))
        assertEquals(KeyEvent.AIBUTTON, events.last())

        // Taking the glasses off flips the label to "Put on" and drops the connection.
        assertTrue(host.tapSimulator(R.id.btnPutOnOff))
        host.pump()
        assertEquals("Put on", text(R.id.glasses_wear))
        assertEquals(ConnectionState.DISCONNECTED, events.last())

        // Powering off disables both the wear and AI buttons. Powering on and putting the glasses
        // back on restores the labels and enables the buttons again.
        assertTrue(host.tapSimulator(R.id.btnPower))
        assertEquals("Power on", text(R.id.power))
        assertFalse(enabled(R.id.btnPutOnOff) || enabled(R.id.btnAI))
        assertTrue(host.tapSimulator(R.id.btnPower))
        assertTrue(host.tapSimulator(R.id.btnPutOnOff))
        assertEquals(listOf("Power off", "Take off"), listOf(text(R.id.power), text(R.id.glasses_wear)))
        assertTrue(enabled(R.id.btnPutOnOff) && enabled(R.id.btnAI))
    }

    @Test
    fun captureReturnsTheImage() {
        connect()
        // 0 means the request was accepted; the image itself arrives later through
        // onImageCaptured.
        assertEquals(0, sim.captureImage(ImageQuality.DEFAULT))
        assertTrue(host.waitUntil { events.any { it is Pair<*, *> } })
        val (event, payload) = events.last() as Pair<*, *>
        assertEquals(CaptureEvent.SUCCESS, event)
        // The payload must be byte for byte the simulator's raw image sample.
        assertArrayEquals(raw(R.raw.image_sample), (payload as ImagePayload).byteArray)
    }

    @Test
    fun audioAndVideoStreamingDeliverBuffersAndEvents() {
        connect()
        val audio = Stream()
        // Audio streaming plays the whole sample once and stops by itself. The received bytes,
        // concatenated, must equal the raw audio sample.
        assertEquals(0, sim.startAudioStreaming(Microphone.MIC_DIRECTION_TOWARD_USER, 32000, 16000, AudioChannel.MONO,
            audio.buffers, audio.events))
        assertTrue(host.waitUntil { StreamingEvent.STOPPED in audio.received })
        assertEquals(listOf(StreamingEvent.STARTED, StreamingEvent.STOPPED), audio.received)
        assertArrayEquals(raw(R.raw.audio_sample), audio.bytes.toByteArray())

        val video = Stream()
        val videoAudio = Stream()
        // The caller is still handling STARTED when the audio half ends: that is not the stream's STOPPED.
        val slowStart = StreamingEventCallback { event ->
            video.events.onStreamingEvent(event)
            if (event == StreamingEvent.STARTED) {
                // Waits up to 50 × 10 ms = 500 ms for the first audio bytes, then 200 ms more.
                // This way the audio half finishes while STARTED is still being handled.
                repeat(50) { if (videoAudio.bytes.size() == 0) Thread.sleep(10) }
                Thread.sleep(200)
            }
        }
        assertEquals(0, sim.startVideoStreaming(VideoQuality.DEFAULT, video.buffers, videoAudio.buffers, slowStart))
        // After STOPPED, a 200 ms idle gives any extra event time to arrive before checking that
        // exactly STARTED and STOPPED were reported.
        assertTrue(host.waitUntil { StreamingEvent.STOPPED in video.received && !sim.isVideoStreaming })
        host.idleFor(200)
        assertEquals(listOf(StreamingEvent.STARTED, StreamingEvent.STOPPED), video.received)
        assertArrayEquals(raw(R.raw.video_sample), video.bytes.toByteArray())
        assertArrayEquals(raw(R.raw.audio_sample), videoAudio.bytes.toByteArray())
    }

    @Test
    fun secondStartGivesErrorAndAStartDuringAnotherActivityAConflict() {
        connect()
        // The latch blocks every buffer of the running stream for up to 5 s, keeping the audio
        // stream busy while the other starts are tried.
        val hold = CountDownLatch(1)
        val running = Stream(hold)
        sim.startAudioStreaming(Microphone.MIC_DIRECTION_TOWARD_USER, 32000, 16000, AudioChannel.MONO,
            running.buffers, running.events)
        assertTrue(host.waitUntil { running.bytes.size() > 0 })

        val video = Stream()
        // This start returns 0 yet is refused through its event callback with
        // ERROR_RESOURCE_CONFLICT, because audio is already running.
        assertEquals(0, sim.startVideoStreaming(VideoQuality.DEFAULT, video.buffers, null, video.events))
        val second = Stream()
        // A second audio start also returns 0 but reports only ERROR. Once released, the simulator
        // is no longer audio streaming.
        assertEquals(0, sim.startAudioStreaming(Microphone.MIC_DIRECTION_TOWARD_USER, 32000, 16000, AudioChannel.MONO,
            second.buffers, second.events))
        hold.countDown()
        host.idleFor(200)
        assertEquals(listOf(StreamingEvent.ERROR_RESOURCE_CONFLICT), video.received)
        assertEquals(listOf(StreamingEvent.ERROR), second.received)
        assertFalse(sim.isAudioStreaming)
    }

    @Test
    fun aSecondProcessFramesWhilePlayingLeavesThePlaybackAlone() {
        val hold = CountDownLatch(1)
        val stream = Stream(hold)
        // Uses MediaFrameExtractor directly on the raw audio resource's file descriptor, without a
        // connected simulator.
        val extractor = MediaFrameExtractor(host.app.resources.openRawResourceFd(R.raw.audio_sample), "audio/",
            stream.buffers, stream.events)
        assertTrue(extractor.processFrames())
        assertTrue(host.waitUntil { stream.bytes.size() > 0 })
        ShadowMediaExtractor.reset() // as on a device, the descriptor the first setup closed gives nothing again
        // The second call returns false while the first playback keeps running and later delivers
        // the full sample.
        assertFalse(extractor.processFrames())
        assertTrue(extractor.isRunning)
        hold.countDown()
        assertTrue(host.waitUntil { StreamingEvent.STOPPED in stream.received })
        assertEquals(listOf(StreamingEvent.STARTED, StreamingEvent.STOPPED), stream.received)
        assertArrayEquals(raw(R.raw.audio_sample), stream.bytes.toByteArray())
    }

    @Test
    fun aVideoSampleThatCannotBeOpenedFailsTheStart() {
        connect()
        File(host.app.filesDir, "video_sample.mp4").mkdirs() // there, but no file to open
        val video = Stream()
        // The failure shows in the return value, -1, and leaves no stream running.
        assertEquals(-1, sim.startVideoStreaming(VideoQuality.DEFAULT, video.buffers, null, video.events))
        assertFalse(sim.isVideoStreaming)
    }

    @Test
    fun speakTextAndTranscriptionReportTheirResults() {
        connect()
        // The spoken text must reach the shadowed TextToSpeech unchanged.
        assertEquals(0, sim.speakText("Hello glasses", java.util.Locale.US))
        assertTrue(host.waitUntil { SynthesisEvent.SUCCESS in events })
        assertEquals("Hello glasses", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)

        assertEquals(0, sim.startTranscription(false))
        // Matches the "$event $text" string the callback records for a transcription.
        assertTrue(host.waitUntil { "${TranscribedEvent.SUCCESS} Good morning" in events })
    }

    private fun connect() {
        sim.connect(callback)
        assertTrue(host.waitUntil { ConnectionState.CONNECTED in events })
        assertTrue(sim.isConnected)
    }

    /**
     * Reads a whole raw resource, for comparing against streamed or captured bytes.
     */
    private fun raw(id: Int) = host.app.resources.openRawResource(id).use { it.readBytes() }

    /** Records a stream's events and bytes; with [hold], each buffer waits for it (the stream keeps running). */
    private class Stream(hold: CountDownLatch? = null) {
        val received = CopyOnWriteArrayList<StreamingEvent>()
        val bytes = ByteArrayOutputStream()
        val events = StreamingEventCallback { received.add(it) }
        val buffers = StreamingBufferCallback { buffer, info ->
            val data = buffer.duplicate().apply { clear(); position(info.offset); limit(info.offset + info.size) }
            // Writes under the lock on bytes, so appends from concurrent buffer callbacks do not
            // interleave.
            synchronized(bytes) { Channels.newChannel(bytes).write(data) }
            // await gives up after 5 s, so a stream is never held longer than that per buffer.
            // runCatching swallows an interruption of the wait.
            runCatching { hold?.await(5, TimeUnit.SECONDS) }
        }
    }
}
