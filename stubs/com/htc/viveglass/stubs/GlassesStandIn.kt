/*
 * Plain stand-in for the glasses device, built on Robolectric's Bluetooth shadows. It is not the
 * product's firmware: it offers the GATT service (write/read/audio/video characteristics) and the
 * two SPP sockets the companion stack uses, and answers from the input it is given.
 *
 * - GATT: attach() makes the device known to the adapter (bonded, named) and intercepts every
 *   connectGatt to it: the service becomes discoverable, the link is reported connected from the
 *   stand-in's own thread, and every write of the phone to the write characteristic is unframed
 *   (DataBufferDecoder) and answered on that thread. Answers and files go back as notifications on
 *   the read characteristic (onCharacteristicChanged), cut to the negotiated MTU.
 * - Commands: same rid, msg_type and action; metadata[0].result 0 (request_bt_spp/stop_bt_spp: 1);
 *   set_app_interaction_mode returns serverKey and keeps the client_key; get_language returns
 *   language; request_photo is followed by the photo as a file frame; request_speech_to_text (but
 *   not its continuous=false stop) by an assistant/speech_to_text message with speechText (none
 *   while it is null); start_streaming / start_audio_streaming start feeding the SPP sockets,
 *   stop_* stop it. droppedActions are not answered. "ping" is the phone's own reply: never answered.
 * - SPP: Robolectric's ShadowBluetoothDevice hands out ONE static socket for every
 *   createRfcommSocketToServiceRecord call, so the two channels would share one stream. The
 *   ShadowGlassesDevice below gives each call its own socket (ShadowBluetoothSocket with its piped
 *   streams); register it with @Config(shadows = [ShadowGlassesDevice::class]) or robolectric.properties.
 *   Media goes in as connection.StreamingManager and util.StreamingDataDecoder read it: packets
 *   00000000 | length | MediaFrame, cut into 4096-byte blocks, each sent encrypted (AesGcmCrypto
 *   from the host private key and the client key).
 * - A2DP: attach() hands the phone's A2DP profile proxy to the adapter, as the Bluetooth stack
 *   would; ShadowGlassesA2dp below links and unlinks the stand-in's glasses on connect/disconnect.
 */
@file:Suppress("DEPRECATION")

package com.htc.viveglass.stubs

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.htc.glassesca.connection.ble.BleConnection
import com.htc.glassesca.data.DataBufferDecoder
import com.htc.glassesca.data.DataBufferUtils
import com.htc.viveglass.sdk.crypto.AesGcmCrypto
import com.htc.viveglass.sdk.crypto.ECDHUtil
import com.htc.viveglass.sdk.crypto.ECKeyPair
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothA2dp
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothSocket

class GlassesStandIn(
    val address: String,
    val name: String,
    private val hostKeyPair: ECKeyPair,
    @Volatile var language: String,
    @Volatile var photo: ByteArray,
    @Volatile var photoName: String,
    @Volatile var speechText: String?,
    @Volatile var audio: MediaInput,
    @Volatile var video: MediaInput,
) {
    companion object {
        val AUDIO_CHANNEL_UUID: UUID = UUID.fromString("F4712959-6FFC-4AD0-B816-A70CD2A15A1E")
        val VIDEO_CHANNEL_UUID: UUID = UUID.fromString("48FB70CC-1B7A-40C5-B163-2687058E9A14")

        private const val BLOCK_SIZE = 4096
        private const val DEFAULT_MTU = 23

        /** Attached stand-ins by address, for ShadowGlassesDevice. */
        internal val attached = ConcurrentHashMap<String, GlassesStandIn>()
    }

    /** The server key set_app_interaction_mode returns; by default the host public key, Base64. */
    @Volatile
    var serverKey: String = Base64.getEncoder().encodeToString(hostKeyPair.publicKeyBytes)

    /** Actions that get no answer. */
    val droppedActions: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** The JSON commands the phone wrote, in order. */
    val receivedCommands: MutableList<String> = CopyOnWriteArrayList()

    /** The files the phone sent, by name. */
    val receivedFiles: MutableMap<String, ByteArray> = ConcurrentHashMap()

    /** The client_key of the last set_app_interaction_mode that enabled the mode. */
    @Volatile
    var clientKey: String? = null
        private set

    private val service = BluetoothGattService(BleConnection.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val writeCharacteristic = characteristic(
        BleConnection.WRITE_UUID,
        BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
        BluetoothGattCharacteristic.PERMISSION_WRITE
    )
    private val readCharacteristic = notifyCharacteristic(BleConnection.READ_UUID)
    private val audioCharacteristic = notifyCharacteristic(BleConnection.AUDIO_UUID)
    private val videoCharacteristic = notifyCharacteristic(BleConnection.VIDEO_UUID)

    private val rid = AtomicInteger(1)

    /** The SPP sockets the phone opened, by channel UUID. */
    val sockets = ConcurrentHashMap<UUID, BluetoothSocket>()

    /** While true, each SPP connect of the phone waits for [releaseConnects], as over a slow link. */
    @Volatile
    var holdConnects = false

    private val feeders = CopyOnWriteArrayList<Feeder>()

    private lateinit var context: Context
    private lateinit var device: BluetoothDevice
    private lateinit var worker: ExecutorService

    @Volatile
    private var link: Link? = null

    private class Link(val gatt: BluetoothGatt, val shadow: ShadowBluetoothGatt, val app: BluetoothGattCallback) {
        @Volatile
        var mtu = DEFAULT_MTU
        lateinit var decoder: DataBufferDecoder
        var file: ByteArrayOutputStream? = null
    }

    private fun characteristic(uuid: UUID, properties: Int, permissions: Int) =
        BluetoothGattCharacteristic(uuid, properties, permissions).also { service.addCharacteristic(it) }

    private fun notifyCharacteristic(uuid: UUID) = characteristic(
        uuid,
        BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_READ,
        BluetoothGattCharacteristic.PERMISSION_READ
    )

    /**
     * Makes the glasses known to the phone's Bluetooth adapter: bonded, named, GATT connections
     * intercepted, sockets served.
     */
    fun attach(context: Context) {
        this.context = context
        worker = Executors.newSingleThreadExecutor { Thread(it, "GlassesStandIn").apply { isDaemon = true } }
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        device = adapter.getRemoteDevice(address)
        val shadowDevice = Shadow.extract<ShadowBluetoothDevice>(device)
        shadowDevice.setName(name)
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED)
        shadowDevice.setCreatedBond(true)
        val shadowAdapter = Shadow.extract<ShadowBluetoothAdapter>(adapter)
        shadowAdapter.setBondedDevices(adapter.bondedDevices + device)
        shadowAdapter.setProfileProxy(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp::class.java))
        shadowDevice.setGattConnectionInterceptor { gatt -> onNewGatt(gatt) }
        attached[address] = this
    }

    /** Stops answering and feeding; the phone's link objects are left as they are. */
    fun detach() {
        attached.remove(address, this)
        Shadow.extract<ShadowBluetoothDevice>(device).setGattConnectionInterceptor(null)
        stopFeeding()
        worker.shutdownNow()
        link = null
    }

    /** The phone's Bluetooth stack rejects (true) or takes its GATT writes, as when it is busy. */
    fun rejectWrites(reject: Boolean) {
        link?.shadow?.setWriteCharacteristicResult(if (reject) BluetoothStatusCodes.ERROR_UNKNOWN else BluetoothStatusCodes.SUCCESS)
    }

    /** Sends a status/notify_event with this event name, e.g. "app_interaction_action_single_click". */
    fun sendNotifyEvent(event: String) {
        worker.execute {
            sendMessage("status", "notify_event", rid.getAndIncrement(), JsonObject().apply { addProperty("event", event) })
        }
    }

    // GATT

    private fun onNewGatt(gatt: BluetoothGatt) {
        val shadow = Shadow.extract<ShadowBluetoothGatt>(gatt)
        val newLink = Link(gatt, shadow, shadow.gattCallback)
        newLink.decoder = DataBufferDecoder(context, PhoneDataCallback(newLink))
        shadow.setGattCallback(LinkCallback(newLink))
        shadow.addDiscoverableService(service)
        listOf(readCharacteristic, audioCharacteristic, videoCharacteristic).forEach {
            shadow.allowCharacteristicNotification(it)
        }
        link = newLink
        worker.execute { shadow.notifyConnection(address) }
    }

    /**
     * Sees the GATT operations of the phone on their way to its own callback. A write is queued
     * for the stand-in's thread before the phone hears it completed, which keeps chunks in order.
     */
    private inner class LinkCallback(private val link: Link) : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && !worker.isShutdown) {
                worker.execute { stopFeeding() }
            }
            link.app.onConnectionStateChange(gatt, status, newState)
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            link.app.onServicesDiscovered(gatt, status)
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            link.mtu = mtu
            link.app.onMtuChanged(gatt, mtu, status)
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (characteristic.uuid == BleConnection.WRITE_UUID) {
                val bytes = characteristic.value.copyOf()
                worker.execute { link.decoder.addBuffer(bytes, bytes.size) }
            }
            link.app.onCharacteristicWrite(gatt, characteristic, status)
        }

        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
            link.app.onReadRemoteRssi(gatt, rssi, status)
        }
    }

    private inner class PhoneDataCallback(private val link: Link) : DataBufferDecoder.DecoderCallback {
        override fun onReceiveJsonData(jsonData: ByteArray) {
            val json = String(jsonData)
            receivedCommands.add(json)
            answer(JsonParser.parseString(json).asJsonObject)
        }

        override fun onReceiveFile(filename: String, data: ByteArray, offset: Int, length: Int, progress: Float) {
            val file = link.file ?: ByteArrayOutputStream().also { link.file = it }
            when {
                length > 0 -> file.write(data, offset, length)
                length == 0 -> {
                    receivedFiles[filename] = file.toByteArray()
                    link.file = null
                }
                else -> link.file = null
            }
        }
    }

    /** Notifies bytes on the read characteristic in MTU-sized pieces, while the link is up. */
    @Synchronized
    private fun notifyPhone(bytes: ByteArray) {
        val link = link ?: return
        val chunkSize = link.mtu - 3
        var offset = 0
        while (offset < bytes.size && link.shadow.isConnected) {
            readCharacteristic.value = bytes.copyOfRange(offset, minOf(offset + chunkSize, bytes.size))
            link.app.onCharacteristicChanged(link.gatt, readCharacteristic)
            offset += chunkSize
        }
    }

    private fun sendMessage(msgType: String, action: String, rid: Int, meta: JsonObject) {
        val message = JsonObject().apply {
            addProperty("msg_type", msgType)
            addProperty("action", action)
            addProperty("rid", rid)
            add("metadata", JsonArray().apply { add(meta) })
        }
        notifyPhone(DataBufferUtils.GetWrappedBuffersFromBuffer(message.toString().toByteArray()))
    }

    private fun sendFile(fileName: String, data: ByteArray) {
        val tag = DataBufferUtils.GetTagBytesToSendFile()
        notifyPhone(DataBufferUtils.GetHeaderToSendFile(tag, fileName, data.size.toLong()) + data + tag)
    }

    // Commands

    private fun answer(command: JsonObject) {
        val msgType = command.get("msg_type").asString
        val action = command.get("action").asString
        val meta = command.getAsJsonArray("metadata")?.firstOrNull()?.asJsonObject ?: JsonObject()
        if (action == "ping" || action in droppedActions) {
            return
        }
        val result = if (action == "request_bt_spp" || action == "stop_bt_spp") 1 else 0
        val reply = JsonObject().apply { addProperty("result", result) }
        val enable = meta.get("enable")?.asBoolean == true
        if (action == "set_app_interaction_mode" && enable) {
            clientKey = meta.get("client_key")?.asString
            reply.addProperty("server_key", serverKey)
        } else if (action == "get_language") {
            reply.addProperty("language", language)
        }
        sendMessage(msgType, action, command.get("rid").asInt, reply)
        when (action) {
            "request_photo" -> sendFile(photoName, photo)
            "request_speech_to_text" -> speechText?.let { text ->
                if (meta.get("continuous")?.asBoolean != false) {
                    sendMessage("assistant", "speech_to_text", rid.getAndIncrement(), JsonObject().apply {
                        addProperty("message", text)
                    })
                }
            }
            "start_streaming" -> startFeeding(listOf(AUDIO_CHANNEL_UUID to audio, VIDEO_CHANNEL_UUID to video))
            "start_audio_streaming" -> startFeeding(listOf(AUDIO_CHANNEL_UUID to audio))
            "stop_streaming", "stop_audio_streaming" -> stopFeeding()
        }
    }

    // SPP

    /** Called by ShadowGlassesDevice: every RFCOMM socket the phone creates is a new one. */
    internal fun openSocket(uuid: UUID): BluetoothSocket =
        Shadow.newInstanceOf(BluetoothSocket::class.java).also {
            if (holdConnects) Shadow.extract<ShadowBluetoothSocket>(it).blockConnect()
            sockets[uuid] = it
        }

    /** Lets the connects held by [holdConnects] go on. */
    fun releaseConnects() = sockets.values.forEach { Shadow.extract<ShadowBluetoothSocket>(it).unblockConnect() }

    private fun startFeeding(channels: List<Pair<UUID, MediaInput>>) {
        stopFeeding()
        val key = clientKey ?: return
        val crypto = AesGcmCrypto(
            ECDHUtil.generateSharedSecret(hostKeyPair.privateKeyBytes, Base64.getDecoder().decode(key))
        )
        channels.forEach { (uuid, input) -> feeders.add(Feeder(uuid, input, crypto).apply { start() }) }
    }

    private fun stopFeeding() {
        feeders.forEach { it.running = false; it.interrupt() }
        feeders.clear()
    }

    /**
     * Waits for the phone's socket of its channel to connect, then writes the samples in a loop,
     * in real time by their presentation times, which keep increasing from loop to loop. Ends when
     * stopped or when the phone closes its side.
     */
    private inner class Feeder(
        private val uuid: UUID,
        private val input: MediaInput,
        private val crypto: AesGcmCrypto
    ) : Thread("GlassesStandIn-$uuid") {
        @Volatile
        var running = true

        init {
            isDaemon = true
        }

        override fun run() {
            try {
                var socket = sockets[uuid]
                while (running && socket?.isConnected != true) {
                    sleep(5)
                    socket = sockets[uuid]
                }
                val output = Shadow.extract<ShadowBluetoothSocket>(socket ?: return).inputStreamFeeder
                val first = input.samples.first().presentationTimeUs
                val loopSpan = input.samples.last().presentationTimeUs - first + input.frameDurationUs
                val startNanos = System.nanoTime()
                var plaintext = ByteArray(0)
                var loop = 0L
                while (running && socket.isConnected) {
                    for (sample in input.samples) {
                        val timeUs = sample.presentationTimeUs - first + loop * loopSpan
                        val waitMs = (startNanos + timeUs * 1000 - System.nanoTime()) / 1_000_000
                        if (waitMs > 0) sleep(waitMs)
                        plaintext += packet(sample, timeUs)
                        while (plaintext.size >= BLOCK_SIZE) {
                            output.write(crypto.encrypt(plaintext.copyOfRange(0, BLOCK_SIZE)))
                            output.flush()
                            plaintext = plaintext.copyOfRange(BLOCK_SIZE, plaintext.size)
                        }
                    }
                    loop++
                }
            } catch (e: Exception) {
                // Stopped (interrupt) or the phone's side is gone (pipe IOException).
            }
        }

        private fun packet(sample: MediaSample, timeUs: Long): ByteArray {
            val frameSize = 20 + sample.data.size
            return ByteBuffer.allocate(8 + frameSize)
                .putInt(0).putInt(frameSize)
                .putInt(0).putInt(sample.data.size).putLong(timeUs).putInt(sample.flags).put(sample.data)
                .array()
        }
    }
}

/** One encoded media sample the glasses stream. */
class MediaSample(val data: ByteArray, val presentationTimeUs: Long, val flags: Int = 0)

/**
 * Samples the glasses stream in a loop; frameDurationUs is the time from the last sample to the
 * first one of the next loop.
 */
class MediaInput(val samples: List<MediaSample>, val frameDurationUs: Long) {
    companion object {
        /** Frames evenly spaced by frameDurationUs, all with the same flags. */
        fun of(frames: List<ByteArray>, frameDurationUs: Long, flags: Int = 0) =
            MediaInput(frames.mapIndexed { i, data -> MediaSample(data, i * frameDurationUs, flags) }, frameDurationUs)
    }
}

/**
 * Shadow of BluetoothDevice that gives each RFCOMM socket request to an attached GlassesStandIn
 * its own socket; other devices keep Robolectric's behaviour.
 */
@Implements(BluetoothDevice::class)
class ShadowGlassesDevice : ShadowBluetoothDevice() {
    @RealObject
    private lateinit var realDevice: BluetoothDevice

    @Implementation
    override fun createRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket =
        GlassesStandIn.attached[realDevice.address]?.openSocket(uuid) ?: super.createRfcommSocketToServiceRecord(uuid)
}

/**
 * Shadow of the phone's A2DP profile proxy: the audio link to an attached GlassesStandIn. The
 * hidden connect/disconnect link and unlink the stand-in's glasses (getConnectionState and
 * getConnectedDevices then show it) and answer true; other devices answer false.
 */
@Implements(BluetoothA2dp::class)
class ShadowGlassesA2dp : ShadowBluetoothA2dp() {
    @Implementation
    fun connect(device: BluetoothDevice): Boolean {
        if (!GlassesStandIn.attached.containsKey(device.address)) return false
        addDevice(device, BluetoothProfile.STATE_CONNECTED)
        return true
    }

    @Implementation
    fun disconnect(device: BluetoothDevice): Boolean {
        if (!GlassesStandIn.attached.containsKey(device.address)) return false
        removeDevice(device)
        return true
    }
}
