/*
 * Covers two paths against the connected glasses: replies routed to a waiting caller by rid, and a
 * status notify reaching the notify listeners. setUp needs its order: the rig and handshake, then
 * both managers' init, the BLE listeners of CommandManager, and the link. Messages from the
 * glasses are injected by dispatching the received-command event directly, so a test decides the
 * rid and the content.
 */
package com.htc.glassesca.mock

import com.htc.glassesca.COMPANION_SANDBOX
import com.htc.glassesca.GlassesRig
import com.htc.glassesca.bridge.NativeEventDispatcher
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * What the other tests do not reach in the managers and CommandManager, against the glasses
 * stand-in: reply routing by rid and the notify events that no other test sends.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = [COMPANION_SANDBOX])
class CompanionStackTest {
    private lateinit var rig: GlassesRig
    /**
     * Getters, not fields, so each use reads the shared instance after init has run in setUp.
     */
    private val settings get() = DeviceSettingsManager.getInstance()
    private val status get() = DeviceStatusManager.getInstance()

    @Before
    fun setUp() {
        rig = GlassesRig()
        DeviceStatusManager.init(rig.app)
        DeviceSettingsManager.init(rig.app)
        CommandManager.initializeBleListeners()
        rig.connect()
    }

    @After
    fun tearDown() = rig.close()

    /** What BleManager reports for a JSON the glasses sent. */
    private fun fromGlasses(json: String) = NativeEventDispatcher.getInstance().dispatch("event_ble_gatt_command_received", json)

    @Test
    fun aReplyWithAnotherRidDoesNotResumeTheCaller() = runBlocking {
        withTimeout(20_000) {
            // The glasses drop get_language, so the only replies are the ones the test injects.
            rig.glasses.droppedActions.add("get_language")
            // Runs on IO because getLanguage suspends until its reply comes back.
            val pending = async(Dispatchers.IO) { settings.getLanguage() }
            val sent = { rig.glasses.receivedCommands.firstOrNull { CommandHelper.parseJSON(it).action == "get_language" } }
            assertTrue(rig.waitUntil { sent() != null })
            // The rid of the request actually sent, read back from the glasses' side.
            val rid = CommandHelper.parseRID(sent())
            fun reply(rid: Int, language: String) =
                fromGlasses("""{"msg_type":"settings","action":"get_language","rid":$rid,"metadata":[{"language":"$language"}]}""")
            reply(rid + 1, "xx")
            delay(200)
            // A reply with rid + 1 must leave the caller waiting.
            assertTrue(pending.isActive)
            reply(rid, "de-DE")
            // Only the reply with the matching rid resumes the caller, with that reply's language.
            assertEquals("de-DE", pending.await()!!.metadata[0].language)
        }
    }

    @Test
    fun deviceStatusOverheatReachesNotifyListeners() {
        val overheat = LinkedBlockingQueue<OverheatState>()
        // Kept in a queue, since the listener may run on another thread. The subscription is
        // removed at the end, so the shared manager does not keep it.
        val notifySub = status.addNotifyEventListener(object : NotifyEventListener {
            override fun onOverheat(state: OverheatState) { overheat.add(state) }
        })
        fromGlasses("""{"msg_type":"status","action":"update_device_status","rid":7,"metadata":[{"overheat":1}]}""")
        assertEquals(OverheatState.OVERHEAT, overheat.poll(5, SECONDS))
        notifySub.unsubscribe()
    }
}
