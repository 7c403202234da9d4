/*
 * Drives the sample app's real MainActivity on Robolectric. setUp resets the simulator singleton,
 * installs the host without granting permissions, and records every Compose view root as it is
 * created. It then pauses the Choreographer, builds the activity and lets the host answer its
 * permission requests. Tests find controls by their visible label in the semantics trees of the
 * attached roots, tap them, and poll with host.waitUntil. tearDown disconnects, waits for the BLE
 * link to drop, destroys the activity and idles, so the next test starts unlinked with Compose's
 * dispatcher drained.
 */
package com.htc.viveglass.viveglasssample

import android.Manifest
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.htc.viveglass.sdk.simulator.R as SimR
import com.htc.viveglass.sdk.simulator.ViveGlassSimulator
import com.htc.viveglass.stubs.ShadowGlassesDevice
import com.htc.viveglass.stubs.StartHost
import com.htc.viveglass.stubs.click
import com.htc.viveglass.stubs.clickable
import com.htc.viveglass.stubs.disabled
import com.htc.viveglass.stubs.flatten
import com.htc.viveglass.stubs.labels
import com.htc.glassesca.connection.ble.BleManager
import com.htc.glassesca.mock.Promise
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** The sample app's tabs, toast and simulator sheet through the real MainActivity, driven like the start (StartHost + semantics tree). */
@RunWith(AndroidJUnit4::class)
class SampleAppTest {

    private val host = StartHost(sampleAudioMs = 60_000)
    /**
     * Every root ever created stays in this list; nodes() reads only the ones still attached to a
     * window.
     */
    private val roots = CopyOnWriteArrayList<ViewRootForTest>()
    private lateinit var activity: ActivityController<MainActivity>
    /** The permissions the app asked its user for at start. */
    private lateinit var asked: List<String>

    @Before
    fun setUp() {
        // The simulator is a static singleton: a fresh one per test binds to this test's app and shadows.
        ReflectionHelpers.setStaticField(ViveGlassSimulator::class.java, "mSimulator", null)
        // Permissions start ungranted, so the app has to ask for them. allowPermissions below
        // grants them and returns the ones asked for.
        host.install(grant = false)
        ViewRootForTest.onViewCreatedCallback = { roots.add(it) }
        ShadowChoreographer.setPaused(true)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        asked = host.allowPermissions(activity.get())
        host.idleFor(300)
    }

    @After
    fun tearDown() {
        // Wrapped in runCatching so that a failing disconnect cannot skip the rest of the cleanup.
        runCatching { activity.get().manager.disconnect() }
        // The glasses link drops on the main looper: let it, so that the next test starts unlinked.
        host.waitUntil { runCatching { !BleManager.getInstance().isConnected(Promise(object : Promise.PromiseCallback() {})) }.getOrDefault(true) }
        ViewRootForTest.onViewCreatedCallback = null
        runCatching { activity.pause().stop().destroy() }
        host.close()
        // Compose's main dispatcher is static and posts once until its runnable runs: a runnable that
        // Robolectric drops at the end of a test would stall every later test's composition.
        host.idleFor(200)
    }

    @Test
    fun tabsNeedTheLinkAndTheAppReturnsToGlasses() {
        // The app must ask for exactly Bluetooth connect and record audio, in that order.
        assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.RECORD_AUDIO), asked)
        // Before any link exists, only Debug is enabled among the five tabs.
        assertEquals(listOf(false, false, false, false, true),
            listOf("Glasses", "Camera", "Audio", "Chat", "Debug").map { enabled(it) })
        tap("Debug")
        await("Open Simulator")
        // Back from the Debug screen returns to the connect screen.
        activity.get().onBackPressedDispatcher.onBackPressed()
        assertTrue(host.waitUntil { shows("Connect") && !shows("Open Simulator") })
        connect("Simulator")
        tap("Camera")
        await("Take Photo")
        // Disconnecting from the simulator side must send the app back to the Glasses tab, with
        // Glasses selected and Camera disabled again.
        ViveGlassSimulator.instance().disconnect()
        // shows() trims both labels, so the leading space does not affect the match.
        await(" Glass Status")
        assertTrue(host.waitUntil { !shows("Take Photo") })
        assertEquals(true, control("Glasses")?.config?.getOrNull(SemanticsProperties.Selected))
        assertFalse(enabled("Camera"))
    }

    @Test
    fun connectWaitsForAModeAndStatusFollowsTheLink() {
        // Connect stays disabled until a mode is picked.
        assertFalse(enabled("Connect"))
        pick("Simulator")
        assertTrue(enabled("Connect"))
        tap("Connect")
        await("Connected")
        tap("Disconnect")
        await("Disconnected")
        assertTrue(enabled("Connect"))
    }

    @Test
    fun cameraShowsThePhotoAndRecordsVideo() {
        connect("Simulator")
        tap("Camera")
        await("Photo preview")
        tap("Take Photo")
        await("Photo")
        tap("Start Recording")
        // The simulator's sample is one buffer per track: the stream ends by itself once written.
        val video = File(host.app.filesDir, ViveGlassKitManager.VIDEO_RECORD_FILE)
        // Done when the record file is as long as the raw video sample and Start Recording is
        // enabled again.
        assertTrue(host.waitUntil { video.length() == raw(SimR.raw.video_sample).size.toLong() && enabled("Start Recording") })
    }

    @Test
    fun audioPlaysTheSampleAndRecordsTheMicrophone() {
        connect("Simulator")
        tap("Audio")
        tap("Play Sample Audio")
        // Starting playback turns the button into Stop Sample Audio, and stopping it turns it
        // back.
        await("Stop Sample Audio")
        tap("Stop Sample Audio")
        await("Play Sample Audio")
        tap("Start Recording")
        val audio = File(host.app.filesDir, ViveGlassKitManager.AUDIO_RECORD_FILE)
        // The recorded audio file must reach the length of the raw audio sample.
        assertTrue(host.waitUntil { audio.length() == raw(SimR.raw.audio_sample).size.toLong() })
        await("Start Recording")
    }

    @Test
    fun chatShowsTheRecognisedPhraseAndSpeaksTheTypedText() {
        connect("Simulator")
        tap("Chat")
        // Set before tapping, so that the transcription returns this phrase.
        host.speech = "Good morning"
        tap("Start Transcription")
        await("Good morning")
        // The text field is taken as the first node offering SetText. Invoking SetText types into
        // it, and the idle lets the new text settle before Speak is tapped.
        val field = nodes().first { SemanticsActions.SetText in it.config }
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString("Hello glasses"))
        host.idleFor(200)
        tap("Speak")
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        assertEquals("Hello glasses", shadowOf(tts).lastSpokenText)
    }

    @Test
    fun simulatorAIButtonShowsAToast() {
        connect("Simulator")
        tap("Debug")
        tap("Open Simulator")
        assertTrue(host.tapSimulator(SimR.id.btnAI))
        // The AI button on the sheet must surface in the app as this toast text.
        assertTrue(host.waitUntil { ShadowToast.getTextOfLatestToast() == "KeyEvent received: AIBUTTON" })
    }

    @Test
    fun debugTabOpensTheSimulatorSheetThatControlsTheLink() {
        connect("Simulator")
        tap("Debug")
        tap("Open Simulator")
        assertNotNull(host.simulatorSheet())
        // Powering off from the sheet must disable the Camera tab and leave the simulator
        // unconnected.
        assertTrue(host.tapSimulator(SimR.id.btnPower))
        assertTrue(host.waitUntil { !enabled("Camera") })
        assertFalse(ViveGlassSimulator.instance().isConnected)
    }

    @Test
    @Config(shadows = [ShadowGlassesDevice::class])
    fun eagle_connectsTakesAPhotoRecordsAndShowsTheAIToast() {
        // This test alone goes through the glasses path: attachGlasses and ShadowGlassesDevice
        // stand behind the Eagle mode, and the link gets 20 s.
        host.attachGlasses()
        connect("Eagle", 20_000)
        tap("Camera")
        tap("Take Photo")
        await("Photo", 10_000)
        tap("Start Recording")
        assertTrue(host.waitUntil(10_000) { enabled("Stop Recording") })
        // Lets recording run for 500 ms before stopping, so the file check below finds data.
        host.idleFor(500)
        tap("Stop Recording")
        assertTrue(host.waitUntil(10_000) { enabled("Start Recording") })
        assertTrue(File(host.app.filesDir, ViveGlassKitManager.VIDEO_RECORD_FILE).length() > 0)
        // The AI button event is sent from the glasses side and must produce the same toast as the
        // simulator's.
        host.glassesEvent("app_interaction_action_single_click")
        assertTrue(host.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "KeyEvent received: AIBUTTON" })
    }

    // ---- the screen ----

    private fun nodes(): List<SemanticsNode> =
        roots.filter { it.view.isAttachedToWindow }.flatMap { flatten(it.semanticsOwner.rootSemanticsNode) }

    /**
     * Compares labels with both sides trimmed.
     */
    private fun shows(label: String) = nodes().any { n -> labels(n).any { it.trim() == label.trim() } }

    /** The clickable node showing [label] (a tab, button or menu item). */
    private fun control(label: String): SemanticsNode? = nodes()
        .filter { n -> labels(n).any { it.trim() == label } }
        .firstNotNullOfOrNull { n -> generateSequence(n) { it.parent }.firstOrNull { clickable(it) } }

    /**
     * A label with no clickable control counts as disabled.
     */
    private fun enabled(label: String) = control(label)?.let { !disabled(it) } ?: false

    /**
     * Asserts that the control exists and is enabled before clicking, then idles 300 ms so the UI
     * can respond.
     */
    private fun tap(label: String) {
        val node = control(label)
        assertNotNull("nothing to tap shows \"$label\"", node)
        assertFalse("\"$label\" is disabled", disabled(node!!))
        click(node)
        host.idleFor(300)
    }

    private fun await(label: String, timeoutMs: Long = 5000) =
        assertTrue("\"$label\" never showed", host.waitUntil(timeoutMs) { shows(label) })

    /**
     * Opens the first dropdown in the tree, waits for the mode item to become a control, and taps
     * it.
     */
    private fun pick(mode: String) {
        click(nodes().first { it.config.getOrNull(SemanticsProperties.Role) == Role.DropdownList })
        assertTrue(host.waitUntil { control(mode) != null })
        tap(mode)
    }

    /**
     * Picks the mode, taps Connect and waits up to timeoutMs for "Connected" to show.
     */
    private fun connect(mode: String, timeoutMs: Long = 5000) {
        pick(mode)
        tap("Connect")
        await("Connected", timeoutMs)
    }

    private fun raw(id: Int) = host.app.resources.openRawResource(id).use { it.readBytes() }
}
