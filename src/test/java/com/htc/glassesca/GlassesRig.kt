package com.htc.glassesca

import android.media.MediaCodec
import com.htc.glassesca.bridge.BluetoothModule
import com.htc.glassesca.bridge.StreamingModule
import com.htc.glassesca.connection.ConnectionState
import com.htc.glassesca.mock.Promise
import com.htc.glassesca.mock.StreamingManagerBridge
import com.htc.viveglass.sdk.auth.AuthManager
import com.htc.viveglass.sdk.client.StreamingBufferCallback
import com.htc.viveglass.stubs.StartHost
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking

/**
 * Robolectric keeps one sandbox (class loader) per configuration, so the singletons of the
 * companion stack outlive a test class. This package, already instrumented, gives the companion
 * tests a configuration of their own: the sdk clients of other test classes, which stay
 * registered on BluetoothModule and answer its events, live in another sandbox.
 */
const val COMPANION_SANDBOX = "com.htc.glassesca"

/**
 * The companion stack against the glasses stand-in, for one test, after the host-app handshake.
 * BluetoothModule and the managers are singletons shared by the tests of the sandbox, so each rig
 * registers only what it needs and [close] stops and takes back what it started.
 */
class GlassesRig {
    val host = StartHost().install()
    val app = host.app
    val glasses = host.attachGlasses()
    val address = glasses.address
    val module = BluetoothModule.init(app)
    private val events = ConcurrentLinkedQueue<Pair<String, Any>>()
    /** True until [close]: listeners this test adds to the module stay there, so they check it. */
    @Volatile var active = true
        private set

    init {
        // The dispatcher keeps every registration: close() takes this one back.
        module.enableEventListener()
        EVENTS.forEach { name -> module.addListener(name) { if (active) events.add(name to it) } }
        // As the glasses path always starts: the stream key and client key. It also keeps the
        // sdk clients of earlier tests, still listening to the module, from tearing the link
        // down over a server key that is not the host's.
        handshake()
    }

    fun values(event: String): List<Any> = events.filter { it.first == event }.map { it.second }

    fun states(): List<Any> = values("event_ble_connection_state_changed")

    fun waitUntil(timeoutMs: Long = 5000, done: () -> Boolean) = host.waitUntil(timeoutMs, done = done)

    fun connect() {
        module.connect(address, 1, promise())
        check(waitUntil { ConnectionState.CONNECTED.value in states() }) { "no CONNECTED: ${states()}" }
    }

    private fun handshake() {
        var error: Throwable? = null
        val t = thread { runCatching { AuthManager.performHandshakeSync(app) }.onFailure { error = it } }
        check(waitUntil(10000) { !t.isAlive }) { "handshake hangs" }
        error?.let { throw it }
    }

    fun close() {
        runBlocking {
            StreamingManagerBridge.stopStreaming(app)
            StreamingManagerBridge.stopAudioStreaming()
        }
        StreamingModule.stopVideoStreaming()
        StreamingModule.stopAudioStreaming()
        module.disconnectBtSpp()
        module.disconnect()
        module.disableEventListener()
        active = false
        host.close()
    }

    companion object {
        val EVENTS = listOf(
            "event_ble_connection_state_changed", "event_ble_gatt_command_received",
            "event_ble_gatt_file_received", "event_ble_gatt_file_received_error", "event_ble_gatt_rssi_received",
            "event_bt_spp_audio_connection_state_changed", "event_bt_spp_video_connection_state_changed"
        )

        fun promise() = Promise(object : Promise.PromiseCallback() {})

        /** Runs a @ReactMethod that settles its promise and returns the resolved value. */
        fun resolved(call: (Promise) -> Unit): Any? = promise().also(call).also { check(it.isResolved) }.resolvedValue
    }
}

/** A StreamingBufferCallback keeping a copy of every frame. */
class FrameSink : StreamingBufferCallback {
    val frames = CopyOnWriteArrayList<ByteArray>()
    val infos = CopyOnWriteArrayList<MediaCodec.BufferInfo>()

    override fun onReceiveBuffer(buffer: ByteBuffer, bufferInfo: MediaCodec.BufferInfo) {
        frames.add(ByteArray(buffer.remaining()).also { buffer.duplicate().get(it) })
        infos.add(bufferInfo)
    }
}
