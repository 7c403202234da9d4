/*
 * Runs one RFCOMM client link to a configured device, with the service UUID chosen by channel.
 * After setConfig, registerCallback reports CONNECTING and starts a send thread that connects the
 * socket, sizes buffers from its packet limits, starts a receive thread and reports CONNECTED.
 * write splits data into chunks on a blocking queue that the send thread drains to the socket,
 * while the receive thread passes each read to onReceive. A failed connect or a receive loop that
 * ends reports DISCONNECTING, releases threads and socket, then reports DISCONNECTED.
 */
package com.htc.glassesca.connection.bt

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context

import com.htc.glassesca.connection.BaseConnection
import com.htc.glassesca.connection.ConnectionState
import com.htc.glassesca.connection.IConnectionCallback
import com.htc.viveglass.sdk.Log

import java.io.IOException
import java.net.UnknownHostException
import java.util.UUID
import java.util.concurrent.BlockingDeque
import java.util.concurrent.LinkedBlockingDeque

class BtSppConnection(val context: Context) : BaseConnection() {

    private var mDevice: BluetoothDevice? = null
    private var mSecure: Boolean = false
    /**
     * Starts at -1, which start rejects without launching a thread, so setConfig must run before
     * registerCallback.
     */
    private var mChannel: Int = -1
    private var mIsRegistered = false

    private var mSocketThreadHandler: SocketThreadHandler? = null

    @Synchronized
    fun setConfig(device: BluetoothDevice?, secure: Boolean, channel: Int) {
        mDevice = device
        mSecure = secure
        mChannel = channel
    }

    /**
     * A null device skips the address check, and a non-null one fails if no device is stored yet.
     * Example: with stored channel 0 and secure true, a call with channel 1 gives false.
     */
    @Synchronized
    fun checkConfig(device: BluetoothDevice?, secure: Boolean, channel: Int): Boolean {
        if (device != null) {
            mDevice?.let {
                if (it.address != device.address)
                    return false
            } ?: return false
        }
        if (mSecure != secure)
            return false
        if (mChannel != channel)
            return false
        return true
    }

    @Synchronized
    override fun registerCallback(iConnectionCallback: IConnectionCallback) {
        super.registerCallback(iConnectionCallback)
        startSocketThreadHandler(null)
        mIsRegistered = true
    }

    /**
     * The callback is removed before release, so any disconnect reports from the receive thread as
     * the socket closes come after unregistration.
     */
    @Synchronized
    override fun unregisterCallback() {
        super.unregisterCallback()
        mIsRegistered = false
        stopSocketThreadHandler()
    }

    /**
     * Returns true once the data is handed to the handler's queue, or even with no handler; actual
     * sending happens later on the send thread.
     */
    @Synchronized
    override fun write(bytes: ByteArray): Boolean {
        if (bytes.isEmpty())
            return false
        mSocketThreadHandler?.sendBuffer(bytes)
        return true
    }

    @Synchronized
    override fun clear() {
        mSocketThreadHandler?.clear()
    }

    /**
     * CONNECTING is reported before any socket work; an existing handler is reused, and its
     * setSocket closes a socket that is still connected.
     */
    private fun startSocketThreadHandler(socket: BluetoothSocket?) {
        onConnectionChanged(ConnectionState.CONNECTING)
        if(mSocketThreadHandler == null)
            mSocketThreadHandler = SocketThreadHandler()
        mSocketThreadHandler?.apply{
            setSocket(socket)
            start()
        }
    }

    private fun stopSocketThreadHandler() {
        mSocketThreadHandler?.apply{
            release()
            mSocketThreadHandler = null
        }
    }

    private inner class SocketThreadHandler {
        private var mSocket: BluetoothSocket? = null
        private var mSendThread: Thread? = null
        private var mReceiveThread: Thread? = null

        /**
         * Both start at DEFAULT_BUFFER_SIZE until the socket reports positive packet limits, so
         * chunks queued before connect are 1024 bytes.
         */
        private var mSendBufferSize = DEFAULT_BUFFER_SIZE
        private var mReceiveBufferSize = DEFAULT_BUFFER_SIZE

        private val mBytesDeque: BlockingDeque<ByteArray> = LinkedBlockingDeque()

        /**
         * The interrupts end the send thread's blocking take and flag the receive loop, and
         * closing the socket aborts a blocking read; both threads call this on failure, so it can
         * run more than once.
         */
        fun release() {
            mSendThread?.interrupt()
            mReceiveThread?.interrupt()
            try {
                mSocket?.close()
            } catch (ex:Exception) {
                Log.i(TAG, "Error when closing server socket.")
            }
        }

        fun setSocket(socket: BluetoothSocket?) {
            Log.d(TAG, "setSocket being called.")
            if(socket == null)
                Log.d(TAG, "Setting a null socket.")

            if(mSocket != null && mSocket!!.isConnected) {
                try {
                    mSocket!!.close()
                } catch (e: Exception) {
                    Log.i(TAG, "[setSocket] IOException, $e")
                }
            }
            mSocket = socket
        }

        fun start() {
            val channelUUID = when (mChannel) {
                0 -> MY_SPP_AUDIO_UUID
                1 -> MY_SPP_VIDEO_UUID
                else -> {
                    Log.i(TAG, "invalid channel");
                    return
                }
            }
            mSendThread = createSendThread(channelUUID).apply { start() }
        }

        /**
         * Example with a 1024 limit and 2500 bytes: chunks 0 to 1024 and 1024 to 2048 are queued,
         * the loop stops when to reaches 3072, and 2048 to 2500 is queued last. Input at or under
         * the limit is queued whole, uncopied.
         */
        fun sendBuffer(bytes: ByteArray) {
            if (bytes.size > mSendBufferSize) {
                var from = 0
                var to = mSendBufferSize
                while (to < bytes.size) {
                    mBytesDeque.add(bytes.copyOfRange(from, to))
                    from += mSendBufferSize
                    to += mSendBufferSize
                }
                if (from < bytes.size)
                    mBytesDeque.add(bytes.copyOfRange(from, bytes.size))
            } else {
                mBytesDeque.add(bytes)
            }
        }

        fun clear() {
            mBytesDeque.clear()
        }

        /**
         * Any failure calls release, closing the socket, so the send loop stops at its next
         * isConnected check or interrupted take.
         */
        fun writeBuffer(bytes: ByteArray) {
            try {
                if (mSocket == null) {
                    Log.i(TAG, "Socket is null")
                    return
                }
                val output = mSocket!!.outputStream
                if (output == null) {
                    Log.i(TAG, "Socket output stream is null")
                    return
                }
                output.write(bytes)
            } catch (e: UnknownHostException) {
                Log.i(TAG, "Unknown Host, $e")
                release()
            } catch (e: IOException) {
                Log.i(TAG, "IOException, $e")
                release()
            } catch (e: Exception) {
                Log.i(TAG, "Error, $e")
                release()
            }
        }

        fun createSendThread(channelUUID: UUID): Thread {
            return Thread {
                try {
                    // The handler's socket is non-null here only if one was set before this thread
                    // ran; startSocketThreadHandler always passes null.
                    if (mSocket != null) {
                        Log.d(TAG, "Socket already initialized. skipping!")
                    } else {
                        Log.d(TAG, "createClientThread, $mDevice $mSecure")
                        val socket = if (mSecure) {
                            mDevice!!.createRfcommSocketToServiceRecord(channelUUID)
                        } else {
                            mDevice!!.createInsecureRfcommSocketToServiceRecord(channelUUID)
                        }
                        // connect blocks until the link is up or fails, which is why the whole
                        // setup runs on the send thread. The socket is kept first, so a release
                        // meanwhile or a failed connect closes it.
                        setSocket(socket)
                        socket.connect() // start to connect to remote
                        Log.d(TAG, "Client-side socket initialized.")
                    }

                    // A limit of zero or below keeps the current size.
                    if (mSocket!!.maxTransmitPacketSize > 0) {
                        mSendBufferSize = mSocket!!.maxTransmitPacketSize
                    }
                    if (mSocket!!.maxReceivePacketSize > 0) {
                        mReceiveBufferSize = mSocket!!.maxReceivePacketSize
                    }
                    Log.d(TAG, "createClientThread, send/receive = $mSendBufferSize/$mReceiveBufferSize")

                    if (mSendBufferSize == 0) {
                        mSendBufferSize = DEFAULT_BUFFER_SIZE
                        Log.d(TAG, "[SPP]Gets Max Send Packet Size is 0, makes it to DEFAULT_BUFFER_SIZE")
                    }

                    if (mReceiveBufferSize == 0) {
                        mReceiveBufferSize = DEFAULT_BUFFER_SIZE
                        Log.d(TAG, "[SPP]Gets Max Receive Packet Size is 0, makes it to DEFAULT_BUFFER_SIZE")
                    }

                    // The receive thread starts before CONNECTED is reported, so onReceive can
                    // fire first.
                    mReceiveThread = createReceiveThread().apply { start() }
                    onConnectionChanged(ConnectionState.CONNECTED)

                } catch (e: Exception) {
                    Log.i(TAG, "Initializing socket failed, UHE: $e")
                    // Any setup failure, including a null device or a refused connect, closes the
                    // socket kept by setSocket and ends the thread without entering the send loop.
                    onConnectionChanged(ConnectionState.DISCONNECTING)
                    release()
                    onConnectionChanged(ConnectionState.DISCONNECTED)
                    return@Thread
                }

                try {
                    // Runs until release interrupts the take; that InterruptedException ends the
                    // thread here with no state report.
                    writeBufferFromQueue()
                } catch (e: Exception) {
                    Log.i(TAG, "Message sending loop interrupted, exiting")
                }
            }
        }

        @Throws(InterruptedException::class)
        fun writeBufferFromQueue() {
            while (mSocket!!.isConnected) {
                writeBuffer(mBytesDeque.take())
            }
        }

        fun createReceiveThread(): Thread {
            return Thread {
                try {
                    val input = mSocket!!.inputStream
                    val buffer = ByteArray(mReceiveBufferSize)

                    while (!Thread.currentThread().isInterrupted) {
                        val len = input.read(buffer)
                        if (len <= 0) {
                            Log.d(TAG, "Get empty buffer")
                            break
                        }
                        // One buffer is reused for every read, so each read is copied to exactly
                        // len bytes; a 300-byte read on a 1024 buffer passes a new 300-byte array.
                        onReceive(buffer.copyOfRange(0, len), len)
                    }
                    input.close()

                } catch (e: Exception) {
                    Log.i(TAG, "ReceiveThread loop error: $e")
                }
                // Reached on end of stream, error or interrupt; release also interrupts the send
                // thread, so losing the receive side tears down both.
                onConnectionChanged(ConnectionState.DISCONNECTING)
                release()
                onConnectionChanged(ConnectionState.DISCONNECTED)
            }
        }
    }

    companion object {
        private const val DEFAULT_BUFFER_SIZE = 1024
        private const val MY_SPP_SERVICE_NAME = "BT_SPP_EAGLE_SERVICE"
        private const val TAG = "BTSppConnection"
        private const val TEST_SEND_FAKE_DATA = false

        private val MY_SPP_UUID = UUID.fromString("7D11EC36-B160-4D39-8940-D139D783912E")

        private const val MY_SPP_AUDIO_SERVICE_NAME = "BT_SPP_EAGLE_AUDIO_SERVICE"
        /**
         * These service record UUIDs are looked up on the remote device when the socket connects,
         * so the remote side must advertise the one for the channel.
         */
        private val MY_SPP_AUDIO_UUID = UUID.fromString("F4712959-6FFC-4AD0-B816-A70CD2A15A1E")
        private const val MY_SPP_VIDEO_SERVICE_NAME = "BT_SPP_EAGLE_VIDEO_SERVICE"
        private val MY_SPP_VIDEO_UUID = UUID.fromString("48FB70CC-1B7A-40C5-B163-2687058E9A14")
    }
}
