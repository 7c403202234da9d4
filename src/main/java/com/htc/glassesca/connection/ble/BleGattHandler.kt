/*
 * Wraps the service's characteristics on an open GATT client. Outgoing bytes are queued in a
 * BleWriteHandler and sent one chunk at a time on the write characteristic. Notifications from the
 * read, audio and video characteristics are routed to the Callback by UUID. Sending is driven both
 * by write() and by onCharacteristicWrite: sending a chunk marks the writer busy, and only the
 * write-complete callback frees it and sends the next chunk. The public methods lock this object
 * because both the sender's thread and the GATT callback thread call them.
 */
package com.htc.glassesca.connection.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.htc.glassesca.util.maskUuid
import com.htc.viveglass.sdk.Log
import java.util.UUID

class BleGattHandler(
    private val context: Context,
    private val gatt: BluetoothGatt,
    private val serviceUUID: UUID,
    private val txUUID: UUID,
    private val rxUUID: UUID,
    private val audioUUID: UUID?,
    private val videoUUID: UUID?,
    private val callback: Callback,
    private val requirePairingApproval: Boolean = false
) {
    /**
     * Each method receives the current value array of the characteristic that notified.
     */
    interface Callback {
        fun onReadReceive(bytes: ByteArray, len: Int)
        fun onReadAudio(bytes: ByteArray)
        fun onReadVideo(bytes: ByteArray)
    }

    companion object {
        private const val LOG_TAG = "BleGattHandler"
    }

    /**
     * Chunks start at 20 bytes until onMtuChanged sets a new size.
     */
    private val writeHandler = BleWriteHandler(20)

    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    private var readCharacteristic: BluetoothGattCharacteristic? = null
    private var audioCharacteristic: BluetoothGattCharacteristic? = null
    private var videoCharacteristic: BluetoothGattCharacteristic? = null
    private var setNotificationRet = false

    private var mainHandler: Handler? = null
    private lateinit var handlerThread: HandlerThread

    init {
        initialize()
    }

    private fun initialize() {
        Log.i(LOG_TAG, "initialize, requirePairingApproval=$requirePairingApproval")
        writeHandler.clear()

        handlerThread = HandlerThread("GattHandlerThread")
        handlerThread.start()

        mainHandler = Handler(Looper.getMainLooper())

        // The service must exist on the client, or the getCharacteristic call below throws;
        // BleConnection checks for it before building this handler.
        val service = gatt.getService(serviceUUID)
        writeCharacteristic = service.getCharacteristic(txUUID)
        // The platform still delivers onCharacteristicWrite for writes without response once the
        // stack accepts the packet, and that callback is what paces the next chunk.
        writeCharacteristic?.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE

        readCharacteristic = service.getCharacteristic(rxUUID)
        Log.d(LOG_TAG, "readCharacteristic: $readCharacteristic")
        if (readCharacteristic != null) {
            // setCharacteristicNotification only enables local delivery on this client; it writes
            // nothing to the peer's descriptor.
            setNotificationRet = gatt.setCharacteristicNotification(readCharacteristic, true)
            Log.i(LOG_TAG, "setCharacteristicNotification for read: $setNotificationRet")
        }

        // Audio and video are optional. A null UUID or an absent characteristic just leaves that
        // stream unrouted.
        if (audioUUID != null) {
            audioCharacteristic = service.getCharacteristic(audioUUID)
            Log.d(LOG_TAG, "audioCharacteristic: $audioCharacteristic")
            if (audioCharacteristic != null) {
                val setAudioNotifyRet = gatt.setCharacteristicNotification(audioCharacteristic, true)
                Log.i(LOG_TAG, "setCharacteristicNotification for audio: $setAudioNotifyRet")
            }
        }

        if (videoUUID != null) {
            videoCharacteristic = service.getCharacteristic(videoUUID)
            Log.d(LOG_TAG, "videoCharacteristic: $videoCharacteristic")
            if (videoCharacteristic != null) {
                val setVideoNotifyRet = gatt.setCharacteristicNotification(videoCharacteristic, true)
                Log.i(LOG_TAG, "setCharacteristicNotification for video: $setVideoNotifyRet")
            }
        }
    }
    
    /**
     * Disables the three notifications, stops the helper thread and drops any queued or partly
     * sent bytes. The client itself stays open, and the caller closes it.
     */
    fun clear() {
        Log.d(LOG_TAG, "clear")
        
        // Disable notifications on cleanup
        if (readCharacteristic != null) {
            gatt.setCharacteristicNotification(readCharacteristic, false)
            Log.d(LOG_TAG, "Disabled notification for read characteristic")
        }
        if (audioCharacteristic != null) {
            gatt.setCharacteristicNotification(audioCharacteristic, false)
            Log.d(LOG_TAG, "Disabled notification for audio characteristic")
        }
        if (videoCharacteristic != null) {
            gatt.setCharacteristicNotification(videoCharacteristic, false)
            Log.d(LOG_TAG, "Disabled notification for video characteristic")
        }
        
        handlerThread.quit()
        handlerThread.interrupt()
        writeHandler.clear()
    }

    /**
     * Queues the bytes, then tries to send. True means a chunk went out or the bytes are waiting
     * behind the in-flight chunk; false means the stack refused the chunk twice.
     */
    @Synchronized
    fun write(bytes: ByteArray): Boolean {
        Log.d(LOG_TAG, "write size: ${bytes.size}")
        writeHandler.offerBytes(bytes)
        return tryWrite()
    }

    @Synchronized
    fun onMtuChanged(mtu: Int) {
        Log.i(LOG_TAG, "onMtuChanged, $mtu")
        writeHandler.setMTU(mtu)
    }

    /**
     * Any write callback on the matching UUID frees the writer whatever its status, so a failed
     * write is not resent and the next chunk follows.
     */
    @Synchronized
    fun onCharacteristicWrite(characteristic: BluetoothGattCharacteristic, status: Int) {
        if (writeCharacteristic?.uuid == characteristic.uuid) {
            writeHandler.onWriteFinish()
            tryWrite()
        }
    }

    @Synchronized
    @SuppressLint("MissingPermission")
    fun onCharacteristicChanged(characteristic: BluetoothGattCharacteristic) {
        // The target is chosen by UUID alone, and notifications from any other characteristic are
        // dropped. The value array is passed on here without a copy.
        if (readCharacteristic?.uuid == characteristic.uuid) {
            val bytes = characteristic.value!!
            callback.onReadReceive(bytes, bytes.size)
        } else if (audioCharacteristic?.uuid == characteristic.uuid) {
            val bytes = characteristic.value!!
            callback.onReadAudio(bytes)
        } else if (videoCharacteristic?.uuid == characteristic.uuid) {
            val bytes = characteristic.value!!
            callback.onReadVideo(bytes)
        }
    }

    @SuppressLint("MissingPermission")
    @Synchronized
    fun tryWrite(): Boolean {
        // Returns null while a chunk is in flight or when nothing is queued; tryWrite then returns
        // true without writing.
        val bytes = writeHandler.pollBuffer()
        Log.d(LOG_TAG, "tryWrite ${bytes?.size ?: "null"} writeCharacteristic: ${maskUuid(writeCharacteristic?.uuid)}")
        if (bytes != null) {
            // The value must be set again before each attempt, because the one-argument
            // writeCharacteristic sends whatever value the characteristic holds.
            writeCharacteristic?.setValue(bytes)
            var isSuccess = gatt.writeCharacteristic(writeCharacteristic)
            Log.d(LOG_TAG, "tryWrite isSuccess: $isSuccess")
            if (!isSuccess) {
                // Sleeps 500 ms while holding this object's lock, then retries once. The chunk is
                // not requeued if the retry fails, and as no write-complete follows, the next
                // chunk may go at once.
                Thread.sleep(500)
                writeCharacteristic?.setValue(bytes)
                isSuccess = gatt.writeCharacteristic(writeCharacteristic)
                Log.i(LOG_TAG, "retryWrite isSuccess: $isSuccess")
                if (!isSuccess) {
                    writeHandler.onWriteFinish()
                }
            }
            // On success, isWriting stays set until onCharacteristicWrite arrives.
            return isSuccess
        }
        return true
    }
}
