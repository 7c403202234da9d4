/*
 * Unit checks of the helpers under reply matching and logging: CommandHelper's rids and command
 * checks, RequestPool lookup, ThreadHelper's background queue, the log masks, and the paired
 * record stored through Settings. None of them needs a link. The record test clears the database
 * before and after, so its state does not leak into other tests.
 */
package com.htc.glassesca.mock

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.htc.glassesca.COMPANION_SANDBOX
import com.htc.glassesca.connection.RequestPool
import com.htc.glassesca.connection.ble.BleConnection
import com.htc.glassesca.record.AppRecord
import com.htc.glassesca.record.PairedRecordEae
import com.htc.glassesca.record.Settings
import com.htc.glassesca.util.maskBtAddress
import com.htc.glassesca.util.maskEaeName
import com.htc.glassesca.util.maskUuid
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Reply matching (rids, request pool), the command checks, the background worker, the log masks and the paired record. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = [COMPANION_SANDBOX])
class HelpersTest {
    @Test
    fun rids_uniqueAcrossThreads_rollOverWithinTheirBase_readBack() {
        val ids = ConcurrentHashMap.newKeySet<Int>()
        (1..4).map { thread { repeat(2000) { ids.add(CommandHelper.getRID()) } } }.forEach { it.join() }
        // 4 threads times 2000 calls must give 8000 distinct rids.
        assertEquals(8000, ids.size)

        // With the counter at 9999, the next rid is the last one in its base. The one after rolls
        // back by 9999, for example from base + 9999 to base, so rids wrap within their block of
        // 10000.
        CommandHelper.ridCounter.set(9999)
        val last = CommandHelper.getRID()
        assertEquals(last - 9999, CommandHelper.getRID())
        // Every rid drawn earlier shares the same base, the quotient by 10000.
        assertTrue(ids.all { it / 10000 == last / 10000 })
        assertEquals(last, CommandHelper.parseRID(CommandHelper.genPing(last)))
        // Input that is not JSON gives -1, not an exception.
        assertEquals(-1, CommandHelper.parseRID("not json"))
    }

    @Test
    fun requestPool_findsARequestWithoutMetadataEntries() {
        val pool = RequestPool()
        val stored = """{"msg_type":"media","action":"request_photo","rid":5,"metadata":[]}"""
        pool.add(stored)
        // A stored request with an empty metadata list is still found by rid and msg_type when an
        // empty map is given.
        assertEquals(stored, pool.find(5, "media", null, null, emptyMap<String, Any?>(), true))
    }

    @Test
    fun fileReceiveCommands_readTheResultKey() {
        fun check(msgType: String, action: String, meta: String) = CommandHelper.isFileReceiveCommand(
            CommandHelper.parseJSON("""{"msg_type":"$msgType","action":"$action","rid":1,"metadata":[$meta]}"""))
        // The result key makes get_photo_p2p a file-receive command. For ask_ai, a result key
        // means it is not one, while text content means it is.
        assertTrue(check("media", "get_photo_p2p", """{"result":0}"""))
        assertFalse(check("assistant", "ask_ai", """{"result":0}"""))
        assertTrue(check("assistant", "ask_ai", """{"text":"hi"}"""))
    }

    @Test
    fun threadHelper_runsLaterJobsAfterOneThrows() {
        val ran = CountDownLatch(1)
        // The first job throws. The second must still run within 5 s, so the worker survives a
        // failed job.
        ThreadHelper.postToBackGround({ throw IllegalStateException("job failed") }, "failing")
        ThreadHelper.postToBackGround({ ran.countDown() }, "next")
        assertTrue(ran.await(5, SECONDS))
    }

    @Test
    fun logMasks() {
        // Only the last byte of the address is kept.
        assertEquals(":55", maskBtAddress("00:11:22:33:44:55"))
        // The UUID keeps its first group and its last four characters, and the rest is masked.
        assertEquals("3f1c0002-xxxx-xxxx-xxxx-xxxxxxxx9f10", maskUuid(BleConnection.WRITE_UUID))
        // The name is cut to its first six characters.
        assertEquals("Glasse", maskEaeName("Glasses stand-in"))
    }

    @Test
    fun pairedRecordAndDeviceInfo_roundTripThroughSettings() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        val db = MockReactDatabaseSupplier.getInstance(app)
        // Cleared first, so getPairedEae starts from no record.
        db.clearAndCloseDatabase()
        try {
            assertNull(AppRecord.getPairedEae(app))
            val record = PairedRecordEae("00:11:22:33:44:55", "Glasses", "key", true)
            AppRecord.setPairedEae(app, record)
            assertEquals(record, AppRecord.getPairedEae(app))

            Settings.setProperty(app, "device_info", """{"sn":"SN1","model":"M1"}""")
            val info = AppRecord.getDeviceInfo(app)!!
            // The stored JSON has no cid, which reads back as an empty string, not null.
            assertEquals(listOf("SN1", "M1", ""), listOf(info.sn, info.model, info.cid))
        } finally {
            db.clearAndCloseDatabase()
        }
    }
}
