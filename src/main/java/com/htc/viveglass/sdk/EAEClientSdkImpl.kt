/*
 * Connects the app to a pair of glasses over BLE and forwards glasses events to an
 * EAEClientSdkCallback listener. The constructor initializes the device managers and subscribes to
 * BLE connection-state events. connect() starts BLE auto-connect and a 30-second timeout. The
 * first BLE CONNECTED event creates an AppInteractionManager and requests AppInteraction mode with
 * the client key. The manager's callback reports CONNECTED, checks the server key, and then either
 * notifies the listener or tears the link down. mConnectState, connectTimeoutJob and
 * appInteractionManager are shared between the public calls and the main-thread coroutines
 * launched on scope.
 */
package com.htc.viveglass.sdk

import android.content.Context
import com.htc.glassesca.bridge.BluetoothModule
import com.htc.glassesca.bridge.StreamingModule
import com.htc.glassesca.connection.ConnectionState as BleConnectionState
import com.htc.glassesca.mock.CommandManager
import com.htc.glassesca.mock.DeviceAssistantManager
import com.htc.glassesca.mock.DeviceConnectionManager
import com.htc.glassesca.mock.DeviceMediaManager
import com.htc.glassesca.mock.DeviceSettingsManager
import com.htc.glassesca.mock.DeviceStatusManager
import com.htc.glassesca.mock.StreamingManagerBridge
import com.htc.viveglass.sdk.auth.AuthManager
import com.htc.viveglass.sdk.client.StreamingBufferCallback
import com.htc.viveglass.sdk.client.StreamingEventCallback
import com.htc.viveglass.sdk.client.ViveGlassClientCallback
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.runBlocking

class EAEClientSdkImpl(context: Context, listener: EAEClientSdkCallback) {
    /**
     * Receives uncaught exceptions from coroutines launched on scope, so they do not reach the
     * thread's uncaught-exception handler. Only the exception's class name is logged, without its
     * message or stack trace.
     */
    private val exceptionHandler = object : CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler) {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Log.e(TAG, "Unhandled coroutine exception: ${exception::class.simpleName}")
        }
    }
    /**
     * MainScope pairs a SupervisorJob with Dispatchers.Main, so every launch below runs on the
     * main thread. A failing child does not cancel its siblings.
     */
    private val scope = MainScope() + exceptionHandler

    /** SDK 內部連線狀態 */
    private enum class ConnectState {
        DISCONNECTED,               // 未連線（初始狀態）
        CONNECTING_BLE,             // BLE 搜索/配對中
        CONNECTING_APP_INTERACTION, // BLE 已連接，正在進行 AppInteraction
        CONNECTED,                  // AppInteraction 完成，完全連接
        DISCONNECTING               // 正在斷開中
    }

    /**
     * DISCONNECTED is the only state from which connect() proceeds, and the only one that makes
     * isConnectable true. connect() sets CONNECTING_BLE, handleBleConnected sets
     * CONNECTING_APP_INTERACTION, and the AppInteraction callback sets CONNECTED. disconnect()
     * holds DISCONNECTING until its teardown coroutine resets the state.
     */
    private val mConnectState = AtomicReference(ConnectState.DISCONNECTED)
    private val mListener: EAEClientSdkCallback
    private val mContext: Context
    /**
     * Created lazily on the first BLE CONNECTED event and kept across disconnects, so later
     * connections reuse the same instance and callback. Until then it is null, and every feature
     * method below does nothing.
     */
    private var appInteractionManager: AppInteractionManager? = null
    /**
     * Set by connect(). It is cancelled and cleared on AppInteraction CONNECTED or in
     * disconnect(), and the timeout body clears it itself when it fires.
     */
    private var connectTimeoutJob: Job? = null

    companion object {
        /**
         * One 30 000 ms budget, counted from connect(), covers both the BLE phase and the
         * AppInteraction phase together.
         */
        private const val CONNECT_TIMEOUT_MS = 30000L
        private const val TAG = "EAEClientSdkImpl"
        private const val isDebug = true
    }

    /**
     * initializeManagers runs BluetoothModule.init before setupBleConnectionListener calls
     * BluetoothModule.getInstance().
     */
    init {
        Log.d(TAG, "EAEClientSdkImpl init")
        mListener = listener
        mContext = context
        initializeManagers(context)
        setupBleConnectionListener()
    }

    /**
     * Runs on every construction with the given context. The Bluetooth event listener and
     * CommandManager's BLE listeners are enabled only after BluetoothModule.init.
     */
    private fun initializeManagers(context: Context) {
        // 初始化所有 Manager
        DeviceAssistantManager.init(context)
        DeviceStatusManager.init(context)
        DeviceSettingsManager.init(context)
        DeviceMediaManager.init(context)
        DeviceConnectionManager.init(context)

        // 其他需要的初始化
        StreamingModule.init(context)
        BluetoothModule.init(context)

        // 啟用 Bluetooth event listener
        BluetoothModule.getInstance().enableEventListener()
        CommandManager.initializeBleListeners()
    }

    /**
     * Events whose extras are not an Int are ignored. The handling is launched on scope because
     * handleBleConnected suspends. A non-CONNECTED BLE state only leaves AppInteraction mode and
     * never changes mConnectState.
     */
    private fun setupBleConnectionListener() {
        BluetoothModule.getInstance().addListener("event_ble_connection_state_changed") { extras ->
            if (extras is Int) {
                // The Int is used as an ordinal into BleConnectionState.entries, so the sender
                // must index states in the same order as this enum.
                val connectionState = BleConnectionState.entries[extras]
                // Handle the BLE state change in a coroutine
                scope.launch {
                    if (connectionState == BleConnectionState.CONNECTED) {
                        // BLE connected: create AppInteractionManager if needed and start AppInteraction
                        handleBleConnected()
                    } else {
                        // BLE not connected: exit AppInteraction mode if active
                        appInteractionManager?.let {
                            if (it.isInAppInteractionMode) {
                                it.exitAppInteractionMode()
                            }
                        }
                    }
                }
                // This log runs right after the launch call, before the launched block runs.
                Log.d(TAG, "BLE_CONNECTION_STATE_CHANGED: $connectionState")
            }
        }
    }

    /**
     * 處理 BLE 連接成功
     * 建立 AppInteractionManager (如果尚未建立) 並啟動 AppInteraction
     */
    private suspend fun handleBleConnected() {
        // Runs on every BLE CONNECTED event, even when connect() was not called. Any exception,
        // including an empty client key, is logged and sent to disconnect(). disconnect() does
        // nothing if the state is still DISCONNECTED.
        try {
            // 檢查 AppInteractionManager 是否已存在
            if (appInteractionManager == null) {
                // Built only once; the anonymous callback holds scope, mConnectState and mListener
                // for the life of this object.
                appInteractionManager = AppInteractionManager(
                    mContext,
                    object : AppInteractionManagerCallback {
                        // Hops onto scope, so state changes and listener calls for connection
                        // updates happen on the main thread, in launch order.
                        override fun onConnectionStateUpdate(
                            connectionState: ConnectionState,
                            serverKey: String?
                        ) {
                            scope.launch {
                                when (connectionState) {
                                    // CONNECTED is stored whatever the current state is, including
                                    // DISCONNECTING.
                                    ConnectionState.CONNECTED -> {
                                        // 直接設定 CONNECTED，跳過 CONNECTING_APP_INTERACTION
                                        mConnectState.set(ConnectState.CONNECTED)

                                        // cancel timeout timer（連接成功，不需要 timeout）
                                        connectTimeoutJob?.cancel()
                                        connectTimeoutJob = null

                                        // CONNECTED is stored before this check on purpose. If the
                                        // server key is null, empty or differs from
                                        // AuthManager.eaeKey, disconnect() then passes its
                                        // guard and tears the link down, and the listener never
                                        // receives CONNECTED.
                                        if (serverKey.isNullOrEmpty() || serverKey != AuthManager.eaeKey) {
                                            Log.e(TAG, "server key mismatch")
                                            disconnect()
                                        } else {
                                            mListener.onConnectionStateUpdate(connectionState)
                                        }
                                    }

                                    // The BLE link is dropped, and the state goes straight to
                                    // DISCONNECTED without calling disconnect(), so
                                    // requestAppInteractionMode(false) is not sent. The timeout
                                    // job is not cancelled here; if it fires later, it sees
                                    // DISCONNECTED and only clears the field.
                                    ConnectionState.DISCONNECTED, ConnectionState.ERROR -> {
                                        BluetoothModule.getInstance().disconnect()
                                        mConnectState.set(ConnectState.DISCONNECTED)
                                        mListener.onConnectionStateUpdate(connectionState)
                                    }

                                    else -> {
                                        // Any other AppInteraction state is passed to the listener
                                        // without changing mConnectState.
                                        mListener.onConnectionStateUpdate(connectionState)
                                    }
                                }
                            }
                        }

                        // These four callbacks forward on whatever thread AppInteractionManager
                        // calls them, with no hop onto scope.
                        override fun onImageCaptureResult(
                            captureEvent: CaptureEvent,
                            imagePayload: ImagePayload
                        ) {
                            mListener.onImageCaptureResult(captureEvent, imagePayload)
                        }

                        override fun onTranscribed(
                            transcribedEvent: TranscribedEvent,
                            text: String
                        ) {
                            mListener.onTranscribed(transcribedEvent, text)
                        }

                        override fun onSynthesisEvent(synthesisEvent: SynthesisEvent) {
                            mListener.onSynthesisEvent(synthesisEvent)
                        }

                        override fun onKeyEvent(keyEvent: KeyEvent) {
                            mListener.onKeyEvent(keyEvent)
                        }
                    }
                )
            }

            // 使用 AuthManager 的 clientKey
            val clientKey = AuthManager.getClientKey()

            // An empty key throws into the catch below, which ends in disconnect().
            if (clientKey.isEmpty()) {
                throw IllegalStateException("clientKey is empty")
            }

            // 啟動 AppInteraction (async)
            mConnectState.set(ConnectState.CONNECTING_APP_INTERACTION)
            // The outcome comes back asynchronously through onConnectionStateUpdate above. The
            // 30-second timeout keeps running until that reports CONNECTED.
            appInteractionManager?.requestAppInteractionMode(true, clientKey)
        } catch (e: Exception) {
            Log.e(TAG, "handleBleConnected failed", e)
            disconnect()
        }
    }

    /**
     * False while DISCONNECTING, until disconnect()'s teardown coroutine has finished.
     */
    val isConnectable: Boolean
        get() = mConnectState.get() == ConnectState.DISCONNECTED

    fun connect(callback: ViveGlassClientCallback) {
        // 原子地從 DISCONNECTED 轉換到 CONNECTING_BLE，防止重複呼叫
        if (!mConnectState.compareAndSet(ConnectState.DISCONNECTED, ConnectState.CONNECTING_BLE)) {
            Log.d(TAG, "connect() skipped, state=${mConnectState.get()}")
            return
        }

        // The address is read only after the compareAndSet succeeds. For an empty address, the
        // listener receives ERROR and the state returns to DISCONNECTED, so connect() can be
        // called again.
        val bleAddress = AuthManager.bleAddress

        if (bleAddress.isEmpty()) {
            Log.e(TAG, "connect() failed, bleAddress is empty")
            mListener.onConnectionStateUpdate(ConnectionState.ERROR)
            mConnectState.set(ConnectState.DISCONNECTED)
            return
        }

        // Progress is reported through the "event_ble_connection_state_changed" listener
        // registered in init.
        BluetoothModule.getInstance().startAutoConnectIfNeed(bleAddress)

        // 啟動 30 秒 timeout timer（無論 BLE 還是 AppInteraction）
        connectTimeoutJob = scope.launch {
            // Example: connect() runs at t=0 and BLE connects at 5 s, but AppInteraction never
            // reports CONNECTED. At 30 s the state is CONNECTING_APP_INTERACTION, so the second
            // branch runs.
            delay(CONNECT_TIMEOUT_MS)

            val currentState = mConnectState.get()
            Log.w(TAG, "connect() timeout, state=$currentState")

            when (currentState) {
                // BLE never reported CONNECTED within the budget.
                ConnectState.CONNECTING_BLE -> {
                    BluetoothModule.getInstance().disconnect()
                    mListener.onConnectionStateUpdate(ConnectionState.ERROR)
                    mConnectState.set(ConnectState.DISCONNECTED)
                    connectTimeoutJob = null
                }
                ConnectState.CONNECTING_APP_INTERACTION -> {
                    // BLE 已連接，cleanup AppInteractionManager（與 disconnect 相同邏輯）
                    appInteractionManager?.requestAppInteractionMode(false)
                    BluetoothModule.getInstance().disconnect()
                    mListener.onConnectionStateUpdate(ConnectionState.ERROR)
                    mConnectState.set(ConnectState.DISCONNECTED)
                    connectTimeoutJob = null
                }
                else -> {
                    // 狀態已改變（如 CONNECTED）
                    Log.d(TAG, "connect() timeout, but current state is $currentState, ignore")
                    // Reached when the state changed without this job being cancelled, for example
                    // DISCONNECTED set by the AppInteraction DISCONNECTED/ERROR branch.
                    connectTimeoutJob = null
                }
            }
        }
    }

    /**
     * 主動斷開連接
     * 依次調用：
     * 1. appInteractionManager.requestAppInteractionMode(false) - 釋放 AppInteraction bind
     * 2. BluetoothModule.disconnect() - 斷開 BLE 連接
     */
    fun disconnect() {
        // Proceeds from CONNECTING_BLE, CONNECTING_APP_INTERACTION or CONNECTED. The listener is
        // not notified by this method.
        val current = mConnectState.get()
        if (current == ConnectState.DISCONNECTED || current == ConnectState.DISCONNECTING) {
            Log.d(TAG, "disconnect() skipped, state=$current")
            return
        }
        // While DISCONNECTING, repeated disconnect() calls return early and connect() is refused
        // until the launched teardown resets the state.
        mConnectState.set(ConnectState.DISCONNECTING)

        // cancel timeout timer
        connectTimeoutJob?.cancel()
        connectTimeoutJob = null

        // The BLE disconnect below can also raise a non-CONNECTED BLE event, whose handler exits
        // AppInteraction mode if it is still active.
        scope.launch {
            // 1. 釋放 AppInteraction bind（如果存在）
            appInteractionManager?.requestAppInteractionMode(false)

            // 2. 斷開 BLE 連接
            BluetoothModule.getInstance().disconnect()

            // AppInteractionManager 保留，下次 reconnect 可 re-bind
            mConnectState.set(ConnectState.DISCONNECTED)
        }
    }

    /**
     * True from the AppInteraction CONNECTED callback onward. On a server-key mismatch,
     * disconnect() replaces it with DISCONNECTING in the same main-thread step.
     */
    val isConnected: Boolean
        get() = mConnectState.get() == ConnectState.CONNECTED

    /**
     * 拍照
     */
    fun captureImage(quality: ImageQuality): Int {
        // The work is launched and 0 is returned at once, so the return value says nothing about
        // the outcome. Results arrive through the listener's onImageCaptureResult.
        scope.launch {
            appInteractionManager?.captureImage(quality)
        }
        return 0
    }

    /**
     * 開始音頻串流
     */
    fun startAudioStreaming(
        audioStreamingFormat: AudioStreamingFormat,
        audioBufferCallback: StreamingBufferCallback,
        streamingEventCallback: StreamingEventCallback
    ): Int {
        scope.launch {
            // The format is split into its fields, and all three callbacks are handed to
            // AppInteractionManager as they are.
            appInteractionManager?.startAudioStreaming(
                audioStreamingFormat.microphone,
                audioStreamingFormat.bitrate,
                audioStreamingFormat.sampleRate,
                audioStreamingFormat.audioChannel,
                audioBufferCallback,
                streamingEventCallback
            )
        }
        return 0
    }

    /**
     * 停止音頻串流
     */
    fun stopAudioStreaming() {
        scope.launch {
            appInteractionManager?.stopAudioStreaming()
        }
    }

    /**
     * 開始視頻串流 (with audio)
     */
    fun startVideoStreaming(
        videoStreamingFormat: VideoStreamingFormat,
        audioStreamingFormat: AudioStreamingFormat,
        videoBufferCallback: StreamingBufferCallback,
        audioBufferCallback: StreamingBufferCallback,
        streamingEventCallback: StreamingEventCallback
    ): Int {
        scope.launch {
            // The audio format is flattened here: audioChannel becomes a stereo flag, and
            // microphone becomes a flag that is true only for MIC_DIRECTION_TOWARD_USER.
            appInteractionManager?.startVideoStreaming(
                videoStreamingFormat.type,
                videoStreamingFormat.width,
                videoStreamingFormat.height,
                videoStreamingFormat.bitrate,
                videoStreamingFormat.frameRate,
                audioStreamingFormat.bitrate,
                audioStreamingFormat.sampleRate,
                audioStreamingFormat.audioChannel == AudioChannel.STEREO,
                audioStreamingFormat.microphone == Microphone.MIC_DIRECTION_TOWARD_USER,
                videoBufferCallback,
                audioBufferCallback,
                streamingEventCallback
            )
        }
        return 0
    }

    /**
     * 開始視頻串流 (without audio)
     */
    fun startVideoStreaming(
        videoStreamingFormat: VideoStreamingFormat,
        videoBufferCallback: StreamingBufferCallback,
        streamingEventCallback: StreamingEventCallback
    ): Int {
        scope.launch {
            // With no audio, this passes audio bitrate 0,
            // AudioStreamingFormat.DEFAULT_SAMPLE_RATE_VIDEO, mono, no toward-user microphone and
            // a null audio callback.
            appInteractionManager?.startVideoStreaming(
                videoStreamingFormat.type,
                videoStreamingFormat.width,
                videoStreamingFormat.height,
                videoStreamingFormat.bitrate,
                videoStreamingFormat.frameRate,
                0,
                AudioStreamingFormat.DEFAULT_SAMPLE_RATE_VIDEO,
                false,
                false,
                videoBufferCallback,
                null,
                streamingEventCallback
            )
        }
        return 0
    }

    /**
     * 停止視頻串流
     */
    fun stopVideoStreaming() {
        scope.launch {
            appInteractionManager?.stopVideoStreaming()
        }
    }

    /**
     * TTS - 發送文字合成
     */
    fun speakText(text: String, locale: Locale): Int {
        // Synthesis progress arrives through the listener's onSynthesisEvent.
        scope.launch {
            appInteractionManager?.speakText(text, locale)
        }
        return 0
    }

    /**
     * STT - 開始語音識別
     */
    fun startTranscription(continuous: Boolean): Int {
        // Recognized text arrives through the listener's onTranscribed.
        scope.launch {
            appInteractionManager?.startTranscription(continuous)
        }
        return 0
    }

    /**
     * STT - 停止語音識別
     */
    fun stopTranscription() {
        scope.launch {
            appInteractionManager?.stopTranscription()
        }
    }

    /**
     * 檢查視頻串流狀態
     */
    fun isVideoStreaming(): Boolean {
        // Asks StreamingManagerBridge synchronously with the context, rather than going through
        // appInteractionManager.
        return StreamingManagerBridge.isVideoStreaming(mContext)
    }

    /**
     * 檢查音頻串流狀態
     */
    fun isAudioStreaming(): Boolean {
        return StreamingManagerBridge.isAudioStreaming(mContext)
    }

    /**
     * Return the user preferred locale
     * @return <Locale> the user preferred locale or null
     */
    suspend fun getUserPreferredLocaleSuspend(): Locale? {
        // Takes the language of the first metadata entry as a BCP 47 tag; for example, "zh-TW"
        // gives Locale zh_TW. A missing or empty language, or any exception, gives null.
        try {
            val languageRes = DeviceSettingsManager.getInstance().getLanguage()

            val language = languageRes?.metadata?.firstOrNull()?.language
            return if (language.isNullOrEmpty()) null else Locale.forLanguageTag(language)
        } catch (e: Exception) {
            Log.e(TAG, "getUserPreferredLocale failed", e)
        }
        return null
    }

    fun getUserPreferredLocale(): Locale? {
        // runBlocking blocks the calling thread until the suspend version returns.
        return runBlocking {
            getUserPreferredLocaleSuspend()
        }
    }
}
