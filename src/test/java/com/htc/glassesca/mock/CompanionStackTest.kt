package com.htc.glassesca.mock

import com.htc.glassesca.COMPANION_SANDBOX
import com.htc.glassesca.FrameSink
import com.htc.glassesca.GlassesRig
import com.htc.glassesca.bridge.NativeEventDispatcher
import com.htc.glassesca.mock.StreamingManagerBridge.StreamingError
import com.htc.viveglass.sdk.auth.AuthManager
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The managers, CommandManager and StreamingManagerBridge against the glasses stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = [COMPANION_SANDBOX])
class CompanionStackTest {
    private lateinit var rig: GlassesRig
    private val settings get() = DeviceSettingsManager.getInstance()
    private val status get() = DeviceStatusManager.getInstance()

    @Before
    fun setUp() {
        rig = GlassesRig()
        DeviceAssistantManager.init(rig.app)
        DeviceStatusManager.init(rig.app)
        DeviceSettingsManager.init(rig.app)
        DeviceMediaManager.init(rig.app)
        DeviceConnectionManager.init(rig.app)
        CommandManager.initializeBleListeners()
        rig.connect()
    }

    @After
    fun tearDown() = rig.close()

    /** Runs manager calls with a bound: setAppInteractionMode has no time-out of its own. */
    private fun <T> await(block: suspend CoroutineScope.() -> T): T = runBlocking { withTimeout(20_000, block) }

    /** What BleManager reports for a JSON the glasses sent. */
    private fun fromGlasses(json: String) = NativeEventDispatcher.getInstance().dispatch("event_ble_gatt_command_received", json)

    @Test
    fun eachManagersCommandIsAnsweredByRid() = await {
        rig.glasses.language = "fr-FR"
        rig.glasses.speechText = "bonjour"
        val res = settings.setAppInteractionMode(true, "client-key")!!.metadata[0]
        assertEquals(rig.glasses.serverKey, res.server_key)
        assertEquals("client-key", rig.glasses.clientKey)
        assertEquals("fr-FR", settings.getLanguage()!!.metadata[0].language)

        val files = LinkedBlockingQueue<String>()
        val fileSub = CommandManager.addFileListener(object : CommandManager.FileListener {
            override fun onFileReceived(rid: Int, filePath: String?) { files.add(filePath!!) }
            override fun onFileReceiveFailed(rid: Int, errorCode: Int) {}
        })
        assertEquals(0, DeviceMediaManager.getInstance().requestPhoto().metadata[0].result)
        assertArrayEquals(rig.glasses.photo, File(files.poll(5, SECONDS)!!).readBytes())
        fileSub.unsubscribe()

        assertTrue(DeviceConnectionManager.getInstance().requestBtSppConnection(BtSppChannelType.VIDEO, true))

        val assistant = DeviceAssistantManager.getInstance()
        assertTrue(assistant.notifyAiInform("hello", "en-US"))
        val heard = LinkedBlockingQueue<String>()
        val speechSub = assistant.addSpeechToTextListener { _, message -> heard.add(message!!) }
        assertEquals(0, assistant.requestSpeechToText(true)!!.metadata[0].result)
        assertEquals("bonjour", heard.poll(5, SECONDS))
        speechSub.remove()
    }

    @Test
    fun aReplyWithAnotherRidDoesNotResumeTheCaller() = await {
        rig.glasses.droppedActions.add("get_language")
        val pending = async(Dispatchers.IO) { settings.getLanguage() }
        val sent = { rig.glasses.receivedCommands.firstOrNull { CommandHelper.parseJSON(it).action == "get_language" } }
        assertTrue(rig.waitUntil { sent() != null })
        val rid = CommandHelper.parseRID(sent())
        fun reply(rid: Int, language: String) =
            fromGlasses("""{"msg_type":"settings","action":"get_language","rid":$rid,"metadata":[{"language":"$language"}]}""")
        reply(rid + 1, "xx")
        delay(200)
        assertTrue(pending.isActive)
        reply(rid, "de-DE")
        assertEquals("de-DE", pending.await()!!.metadata[0].language)
    }

    @Test
    fun notifyEventsReachTheirListeners() {
        val modes = LinkedBlockingQueue<AppInteractionModeEvent>()
        val overheat = LinkedBlockingQueue<OverheatState>()
        val modeSub = status.addAppInteractionModeListener { modes.add(it) }
        val notifySub = status.addNotifyEventListener(object : NotifyEventListener {
            override fun onOverheat(state: OverheatState) { overheat.add(state) }
        })
        rig.glasses.sendNotifyEvent("app_interaction_action_single_click")
        fromGlasses("""{"msg_type":"status","action":"update_device_status","rid":7,"metadata":[{"overheat":1}]}""")
        assertEquals(AppInteractionModeEvent.APP_INTERACTION_ACTION_SINGLE_CLICK, modes.poll(5, SECONDS))
        assertEquals(OverheatState.OVERHEAT, overheat.poll(5, SECONDS))
        modeSub.remove()
        notifySub.unsubscribe()
    }

    @Test
    fun videoStreamingStartsAndStopsEndToEnd() {
        await { settings.setAppInteractionMode(true, AuthManager.getClientKey()) }
        val stops = LinkedBlockingQueue<Pair<Boolean, StreamingError?>>()
        val sub = StreamingManagerBridge.addSdkEventListener { isVideo, error -> stops.add(isVideo to error) }
        val video = FrameSink()
        val audio = FrameSink()
        assertTrue(await {
            StreamingManagerBridge.startStreaming("video/avc", 640, 480, 1_000_000, 10, 64_000, 16_000, false, false, video, audio)
        })
        assertTrue(StreamingManagerBridge.isVideoStreaming(rig.app))
        assertTrue(rig.waitUntil(8000) { video.frames.size >= 2 && audio.frames.size >= 2 })

        await { StreamingManagerBridge.stopStreaming(rig.app) }
        assertEquals(true to null, stops.poll())
        assertFalse(StreamingManagerBridge.isVideoStreaming(rig.app))
        val actions = rig.glasses.receivedCommands.map { CommandHelper.parseJSON(it).action }
        assertEquals(listOf("stop_streaming", "stop_bt_spp", "stop_bt_spp"), actions.takeLast(3))
        sub.remove()
    }

    @Test
    fun glassesStopReachesStreamingListenersWithTheMappedError() {
        val stops = LinkedBlockingQueue<Pair<Boolean, StreamingError?>>()
        val sub = StreamingManagerBridge.addSdkEventListener { isVideo, error -> stops.add(isVideo to error) }
        val format = StreamingManagerBridge.AudioStreamingFormat(16_000, 64_000, false, false, 1)
        assertTrue(await { StreamingManagerBridge.startAudioStreaming(format, FrameSink()) })
        rig.glasses.sendNotifyEvent("livestreaming_stopped_lowbattery")
        assertTrue(rig.waitUntil { stops.isNotEmpty() })
        assertEquals(false to StreamingError.LOW_BATTERY, stops.poll())
        assertFalse(StreamingManagerBridge.isAudioStreaming(rig.app))
        sub.remove()
    }
}
