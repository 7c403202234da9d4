/*
 * Drives BluetoothModule against the glasses on the other end of the rig and checks both sides. It
 * covers connection states, commands and files in both directions, storage failures and link
 * drops, RSSI, priority, A2DP and unpairing, write-queue clearing and SPP streaming into
 * FrameSinks. setUp builds a fresh GlassesRig, which runs the handshake, and tearDown closes it so
 * the shared singletons stop streaming and drop the rig's listener. Tests that need a link call
 * rig.connect first. The streaming tests go through startStreaming, which sets the app-interaction
 * mode, opens both SPP channels and then sends the start command.
 */
package com.htc.glassesca.connection

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import android.content.Context
import com.htc.glassesca.COMPANION_SANDBOX
import com.htc.glassesca.FrameSink
import com.htc.glassesca.GlassesRig
import com.htc.glassesca.GlassesRig.Companion.promise
import com.htc.glassesca.GlassesRig.Companion.resolved
import com.htc.glassesca.bridge.StreamingModule
import com.htc.glassesca.connection.ConnectionState.CONNECTED
import com.htc.glassesca.connection.ConnectionState.CONNECTING
import com.htc.glassesca.connection.ConnectionState.DISCONNECTED
import com.htc.glassesca.connection.ConnectionState.DISCONNECTING
import com.htc.glassesca.connection.ble.BleManager
import com.htc.glassesca.connection.ble.BleWriteHandler
import com.htc.glassesca.mock.CommandHelper
import com.htc.glassesca.mock.StreamingManagerBridge
import com.htc.viveglass.sdk.auth.AuthManager
import java.io.File
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/** The GATT and SPP transport against the glasses stand-in, through BluetoothModule. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = [COMPANION_SANDBOX])
class TransportTest {
    /**
     * A new rig for each test. The module and managers behind it are singletons shared with the
     * other tests in the sandbox.
     */
    private lateinit var rig: GlassesRig

    @Before
    fun setUp() {
        rig = GlassesRig()
    }

    @After
    fun tearDown() = rig.close()

    /**
     * True once a received-command event carries the same rid as the given command. A reply is
     * matched by rid, not by its content.
     */
    private fun repliedTo(command: String) =
        rig.values("event_ble_gatt_command_received").any { CommandHelper.parseRID(it as String) == CommandHelper.parseRID(command) }

    /** BleManager keeps the context of the test that first made it, so received files go under its cache. */
    private fun receivedDir() = File(ReflectionHelpers.getField<Context>(BleManager.getInstance(), "context").cacheDir, "received")

    @Test
    fun connectReportsStates_autoConnectOnlyWhenDown_disconnect() {
        val m = rig.module
        assertEquals(true, resolved { m.connect(rig.address, 1, it) })
        assertTrue(rig.waitUntil { CONNECTED.value in rig.states() })
        // distinct() collapses repeated reports, so the check is only on the order: CONNECTING,
        // then CONNECTED.
        assertEquals(listOf(CONNECTING.value, CONNECTED.value), rig.states().distinct())
        assertEquals(true, resolved { m.isConnected(it) })

        // Only the states after this index are checked below, so the states from the first connect
        // are left out.
        val seen = rig.states().size
        m.startAutoConnectIfNeed(rig.address) // already up: no new attempt
        m.disconnect()
        assertEquals(listOf(DISCONNECTING.value, DISCONNECTED.value), rig.states().drop(seen).distinct())
        assertEquals(false, resolved { m.isConnected(it) })

        // The link is down now, so auto-connect starts a new attempt and the last reported state
        // must come back to CONNECTED.
        m.startAutoConnectIfNeed(rig.address)
        assertTrue(rig.waitUntil { rig.states().last() == CONNECTED.value })
    }

    @Test
    fun commandsAndFilesTravelFramedBothWays() {
        rig.connect()
        val command = CommandHelper.genGetLanguage()!!
        assertEquals(true, resolved { rig.module.sendCommand(command, it) })
        assertTrue(rig.waitUntil { repliedTo(command) })
        // Both sides are checked: the reply reached the module, and the command reached the
        // glasses unchanged.
        assertTrue(command in rig.glasses.receivedCommands)

        // The photo comes back as a file frame, stored as a file.
        rig.module.sendCommand(CommandHelper.genRequestPhoto()!!, promise())
        assertTrue(rig.waitUntil { rig.values("event_ble_gatt_file_received").isNotEmpty() })
        // The event value is a map holding file_name and file_path. The bytes read back from
        // file_path must equal the glasses' photo.
        val received = rig.values("event_ble_gatt_file_received").first() as Map<*, *>
        assertEquals(rig.glasses.photoName, received["file_name"])
        assertArrayEquals(rig.glasses.photo, File(received["file_path"] as String).readBytes())

        // Files to the glasses: from a path under a custom name, and from Base64 data.
        val bytes = ByteArray(3000) { (it * 7).toByte() }
        // The same 3000 bytes go out from a file here. They go out reversed through Base64 below,
        // so the two received files differ and a mix-up between them would fail the asserts.
        val file = File(rig.app.cacheDir, "out.bin").apply { writeBytes(bytes) }
        assertEquals(true, resolved { rig.module.sendFile(file.path, "custom.bin", it) })
        assertEquals(true, resolved { rig.module.sendFileData(Base64.getEncoder().encodeToString(bytes.reversedArray()), "data.bin", it) })
        // Both files are sent before the wait, so the count of 2 shows that both transfers
        // finished.
        assertTrue(rig.waitUntil { rig.glasses.receivedFiles.size == 2 })
        assertArrayEquals(bytes, rig.glasses.receivedFiles["custom.bin"])
        assertArrayEquals(bytes.reversedArray(), rig.glasses.receivedFiles["data.bin"])
    }

    @Test
    fun aFileThatCannotBeStoredIsReportedAsFailed() {
        rig.connect()
        // Deletes the received folder and writes a plain file at its path, so the photo cannot be
        // stored. An error event must come, and no success event.
        val blocker = receivedDir().apply { deleteRecursively(); writeText("a file where the folder goes") }
        try {
            rig.module.sendCommand(CommandHelper.genRequestPhoto()!!, promise())
            // A longer timeout than the default 5000 ms, to give the failed transfer time to
            // report.
            assertTrue(rig.waitUntil(15_000) { rig.values("event_ble_gatt_file_received_error").isNotEmpty() })
            assertTrue(rig.values("event_ble_gatt_file_received").isEmpty())
        } finally {
            // Removed in finally, so later tests sharing BleManager's context can store received
            // files again.
            blocker.delete()
        }
    }

    @Test
    fun aFileCutOffByADropFailsAndTheNextLinkGetsItsReplies() {
        rig.connect()
        // The photo's target file. It is deleted first, so a length above zero shows that this
        // transfer has started writing.
        val partial = File(receivedDir(), rig.glasses.photoName).apply { delete() }
        // A 3,000,000-byte photo keeps the transfer going long enough to disconnect in the middle
        // of it.
        rig.glasses.photo = ByteArray(3_000_000)
        rig.module.sendCommand(CommandHelper.genRequestPhoto()!!, promise())
        assertTrue(rig.waitUntil { partial.length() > 0 })
        rig.module.disconnect()
        assertTrue(rig.waitUntil { rig.values("event_ble_gatt_file_received_error").isNotEmpty() })

        rig.module.connect(rig.address, 1, promise())
        assertTrue(rig.waitUntil { rig.states().last() == CONNECTED.value })
        val command = CommandHelper.genGetLanguage()!!
        rig.module.sendCommand(command, promise())
        assertTrue(rig.waitUntil { repliedTo(command) })
        // After the new link answers, there is still no success event, so the cut-off file was
        // never reported as complete.
        assertTrue(rig.values("event_ble_gatt_file_received").isEmpty())
    }

    @Test
    fun a2dpUnpairIdRssiAndPriority() {
        val m = rig.module
        // Before any link there is no connected device, so the promise resolves to null.
        assertEquals(null, resolved { m.getConnectedDeviceId(it) })
        rig.connect()
        assertEquals(rig.address, resolved { m.getConnectedDeviceId(it) })

        m.readRssi()
        assertTrue(rig.waitUntil { rig.values("event_ble_gatt_rssi_received").isNotEmpty() })
        assertEquals(-50, rig.values("event_ble_gatt_rssi_received").first()) // the shadow's default reading
        // Monitoring every 100 ms over 450 idled ms should give at least four readings. The bound
        // leaves room for when the first reading lands.
        m.runRssiMonitor(100)
        rig.host.idleFor(450)
        val monitored = rig.values("event_ble_gatt_rssi_received").size
        assertTrue("monitor readings: $monitored", monitored >= 4)
        m.cancelRssiMonitor()
        rig.host.idleFor(300)
        // After cancelRssiMonitor, 300 idle ms must add no reading.
        assertEquals(monitored, rig.values("event_ble_gatt_rssi_received").size)

        assertEquals(true, resolved { m.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH, it) })
        // 9 is not a priority the call accepts, so the promise is rejected and not resolved.
        assertTrue(promise().also { m.requestConnectionPriority(9, it) }.isRejected)

        // The A2DP link to the glasses, through the profile proxy the stand-in's phone offers.
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val device = adapter.getRemoteDevice(rig.address)
        var a2dp: BluetoothA2dp? = null
        // Gets the A2DP proxy directly from the adapter, so the link state can be checked without
        // going through the module.
        adapter.getProfileProxy(rig.app, object : BluetoothProfile.ServiceListener {
            override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) { a2dp = proxy as BluetoothA2dp }
            override fun onServiceDisconnected(profile: Int) {}
        }, BluetoothProfile.A2DP)
        // initProfiles and then idleFor(50) let the module's profile proxy connect before
        // connectA2dp runs.
        m.initProfiles()
        rig.host.idleFor(50)
        assertEquals(true, resolved { m.connectA2dp(rig.address, it) })
        assertEquals(listOf(device), a2dp!!.connectedDevices)
        assertEquals(true, resolved { m.disconnectA2dp(rig.address, it) })
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, a2dp!!.getConnectionState(device))
        // An address that is not the glasses' address gives false.
        assertEquals(false, resolved { m.connectA2dp("AA:BB:CC:DD:EE:FF", it) })
        // destroy comes after the A2DP checks, and unpairDevice is checked after it.
        m.destroy()

        assertEquals(true, resolved { m.unpairDevice(rig.address, it) })
        assertEquals(BluetoothDevice.BOND_NONE, adapter.getRemoteDevice(rig.address).bondState)
    }

    @Test
    fun writeHandlerClearedMidArraySendsNoStaleTail() {
        // After one poll, the 30-byte array is only partly sent. clear must drop the rest, so the
        // next poll returns exactly the 10 fresh bytes and no leftover 1s.
        val handler = BleWriteHandler(20)
        handler.offerBytes(ByteArray(30) { 1 })
        handler.pollBuffer()
        handler.clear()
        val fresh = ByteArray(10) { 2 }
        handler.offerBytes(fresh)
        assertArrayEquals(fresh, handler.pollBuffer())
    }

    @Test
    fun aWriteTheStackRejectsDoesNotStallLaterCommands() {
        rig.connect()
        // While the glasses reject writes, sendCommand resolves to false. Turning rejection off
        // must then let the next command through, so the failed write did not block the queue.
        rig.glasses.rejectWrites(true)
        assertEquals(false, resolved { rig.module.sendCommand(CommandHelper.genGetLanguage()!!, it) })
        rig.glasses.rejectWrites(false)
        val command = CommandHelper.genGetLanguage()!!
        rig.module.sendCommand(command, promise())
        assertTrue(rig.waitUntil { command in rig.glasses.receivedCommands })
    }

    /** App-interaction mode, StreamingModule, both SPP channels to the glasses, then the stream. */
    private fun startStreaming(video: FrameSink, audio: FrameSink) {
        rig.connect()
        // Sends the client key with the mode command. The wait below confirms that the glasses
        // took it before streaming starts.
        rig.module.sendCommand(CommandHelper.genSetAppInteractionMode(true, AuthManager.getClientKey())!!, promise())
        assertTrue(rig.waitUntil { rig.glasses.clientKey == AuthManager.getClientKey() })

        StreamingModule.startVideoStreaming(video, audio)
        // connectBtSpp returns true once it starts. The audio and video channels each report their
        // own state event, and both must reach CONNECTED.
        assertTrue(rig.module.connectBtSpp(rig.address))
        val spp = listOf("event_bt_spp_audio_connection_state_changed", "event_bt_spp_video_connection_state_changed")
        assertTrue(rig.waitUntil { spp.all { CONNECTED.value in rig.values(it) } })
        val format = StreamingManagerBridge.StreamingFormat("video/avc", 640, 480, 1_000_000, 10, 64_000, 16_000, false, false)
        // The start command goes last, after both channels are up.
        rig.module.sendCommand(CommandHelper.genStartStreaming(format)!!, promise())
    }

    @Test
    fun sppChunksComeOutOfStreamingManagerAsFrames() {
        val video = FrameSink()
        val audio = FrameSink()
        startStreaming(video, audio)

        assertTrue(rig.waitUntil(8000) { video.frames.size >= 3 && audio.frames.size >= 3 })
        // The first frame of each sink must equal the glasses' first sample byte for byte. The
        // second BufferInfo's size must equal the second sample's length.
        assertArrayEquals(rig.glasses.video.samples[0].data, video.frames[0])
        assertArrayEquals(rig.glasses.audio.samples[0].data, audio.frames[0])
        assertEquals(rig.glasses.video.samples[1].data.size, video.infos[1].size)

        // Closed channels: the frames stop (once the paced queue has drained).
        rig.module.disconnectBtSpp()
        // Idles 1 s and is true if no video frame came in meanwhile. It is retried for up to 8 s,
        // so frames already queued can drain first.
        fun stillFor1s() = video.frames.size.let { n -> rig.host.idleFor(1000); video.frames.size == n }
        assertTrue(rig.waitUntil(8000) { stillFor1s() })
    }

    @Test
    fun audioStreamStartedAndStoppedBesideVideoLeavesVideoGoing() {
        val video = FrameSink()
        startStreaming(video, FrameSink())
        assertTrue(rig.waitUntil(8000) { video.frames.size >= 3 })
        // Starting and then stopping audio on its own must not stop video: ten more video frames
        // must follow.
        StreamingModule.startAudioStreaming(FrameSink())
        StreamingModule.stopAudioStreaming()
        val seen = video.frames.size
        assertTrue(rig.waitUntil(8000) { video.frames.size >= seen + 10 })
    }

    @Test
    fun sppGoesToTheGivenAddressThoughAnotherDeviceIsBondedFirst() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // A second bonded device is put first in the bonded set, ahead of the glasses. Frames
        // arriving show that SPP used the given address and not the first bonded device.
        val headset = adapter.getRemoteDevice("66:77:88:99:AA:BB").also { shadowOf(it).setName("Headset") }
        shadowOf(adapter).setBondedDevices(setOf(headset) + adapter.bondedDevices)
        val video = FrameSink()
        startStreaming(video, FrameSink())
        assertTrue(rig.waitUntil(8000) { video.frames.size >= 3 })
    }

    @Test
    fun sppTornDownWhileConnectingClosesItsSockets() {
        // holdConnects keeps the glasses from finishing the connects until releaseConnects is
        // called. The teardown runs in between, and afterwards no socket may stay connected.
        rig.glasses.holdConnects = true
        assertTrue(rig.module.connectBtSpp(rig.address))
        assertTrue(rig.waitUntil { rig.glasses.sockets.size == 2 && rig.glasses.sockets.values.all { it.isConnected } })
        rig.module.disconnectBtSpp()
        rig.glasses.releaseConnects()
        assertTrue(rig.waitUntil { rig.glasses.sockets.values.none { it.isConnected } })
    }
}
