package com.htc.viveglass.sdk.auth

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.Base64

import com.google.gson.Gson
import com.htc.viveglass.sdk.Log
import com.htc.viveglass.sdk.Permission
import com.htc.viveglass.sdk.ViveGlassError
import com.htc.viveglass.sdk.crypto.AesGcmCrypto
import com.htc.viveglass.sdk.crypto.ECDHUtil
import com.htc.viveglass.sdk.crypto.ECKeyPair

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.util.Arrays
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Manages the authentication handshake between the caller app and the host app (via [AuthProxyActivity]).
 *
 * Uses a CountDownLatch to block the calling thread in [performHandshakeSync] until the host app
 * result arrives. The proxy activity delivers the result back via [handleResult].
 */
object AuthManager {

    private const val TAG = "AuthManager"

    // Action used to look up the host app's auth activity via queryIntentActivities.
    const val ACTION_AUTH = "com.htc.viveglass.action.AUTH"

    // Request type extras
    const val EXTRA_REQUEST_TYPE = "extra_request_type"
    const val EXTRA_REQUEST_TYPE_APP_CONNECT = "app_connect"
    const val EXTRA_REQUEST_TYPE_GRANT_PERMISSION = "grant_permission"
    const val EXTRA_PERMISSION = "extra_permission"

    // Intent extras (input)
    const val EXTRA_CLIENT_PUBLIC_KEY = "extra_client_public_key"
    const val EXTRA_APP_NAME = "extra_app_name"
    const val EXTRA_APP_ICON = "extra_app_icon"

    // Result extras (output from host app)
    const val RESULT_STATUS = "result_status"
    const val RESULT_STATUS_CODE = "result_status_code"
    const val RESULT_EAE_KEY = "result_eae_key"
    const val RESULT_BLE_ADDRESS = "result_ble_address"
    const val RESULT_PERMISSIONS = "result_permissions"

    // Result status values
    const val RESULT_SUCCESS = "success"
    const val RESULT_FAILED = "failed"

    // Status codes
    const val RESULT_CODE_SUCCESS = "0"
    const val RESULT_CODE_ERROR = "-1"
    const val RESULT_CODE_ERROR_UNREGISTER_APP = "-2"
    const val RESULT_CODE_ERROR_UNSUPPORTED_ROM_VERSION = "-3"

    // Permission values
    const val PERMISSION_CAMERA = "camera"
    const val PERMISSION_MICROPHONE = "microphone"

    // Handshake timeout. If the host doesn't deliver a result within this
    // window (e.g. user ignored the dialog), we fail rather than block the
    // calling thread indefinitely.
    private const val HANDSHAKE_TIMEOUT_SECONDS = 30L

    // Salt for shared secret derivation
    private val SHARED_SECRET_SALT = "vive-glass-auth".toByteArray(StandardCharsets.UTF_8)

    // EC keypair.
    private var ecKeyPair: ECKeyPair? = null

    // CountDownLatch bridges [performHandshakeSync] (blocked on the caller's
    // worker thread) and [handleResult] (called from [AuthProxyActivity] on
    // the main thread once the host app finishes authorization).
    private var pendingLatch: CountDownLatch? = null
    private var pendingError: ViveGlassError? = null
    private var pendingContext: Context? = null

    // Current request type: "app_connect" or "grant_permission"
    private var pendingRequestType: String = EXTRA_REQUEST_TYPE_APP_CONNECT
    private var pendingPermission: String? = null

    // Permission state.
    private var hasCameraPermission: Boolean = false
    private var hasMicPermission: Boolean = false

    // Session state after successful auth. eaeKey and bleAddress are wiped
    // by clearSession().
    var eaeKey: String = ""
        @Synchronized get
        private set
    var bleAddress: String = ""
        @Synchronized get
        private set

    var aesGcmCrypto: AesGcmCrypto? = null
        @Synchronized get
        private set

    private var sessionToken: ByteArray? = null

    fun hasCameraPermission(): Boolean = hasCameraPermission

    fun hasMicPermission(): Boolean = hasMicPermission

    @Synchronized
    fun getClientKey(): String {
        val pub = ecKeyPair?.publicKeyBytes ?: return ""
        return Base64.encodeToString(pub, Base64.NO_WRAP)
    }

    /**
     * Performs the full handshake synchronously. Starts [AuthProxyActivity]
     * which launches the host-app consent UI, then blocks the calling thread
     * (via CountDownLatch) until the host delivers the result or the timeout elapses.
     */
    @Throws(ViveGlassError::class)
    fun performHandshakeSync(context: Context) {
        check(Looper.myLooper() != Looper.getMainLooper()) {
            "connect() must not be called on the main thread — use a background thread."
        }

        val latch: CountDownLatch
        synchronized(this) {
            if (sessionToken != null) {
                Log.i(TAG, "performHandshakeSync: already authenticated, skipping")
                return
            }
            prepareHandshakeLocked(context)
            latch = pendingLatch!!
        }

        Log.i(TAG, "performHandshakeSync: handshake prepared")

        val intent = Intent(context, AuthProxyActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        Log.i(TAG, "performHandshakeSync: posting AuthProxyActivity start to main thread")
        try {
            Handler(Looper.getMainLooper()).post {
                try {
                    context.startActivity(intent)
                    Log.i(TAG, "performHandshakeSync: AuthProxyActivity started")
                } catch (e: Exception) {
                    Log.e(TAG, "performHandshakeSync: failed to start AuthProxyActivity", e)
                    setFailureAndRelease(latch, "failed to start auth activity: ${e.message}")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "performHandshakeSync: failed to post to main thread", e)
            throw ViveGlassError.GlassesPermissionDeniedException("failed to start auth activity: ${e.message}", e)
        }

        val timedOut: Boolean
        try {
            timedOut = !latch.await(HANDSHAKE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
            Log.e(TAG, "performHandshakeSync: latch interrupted", e)
            Thread.currentThread().interrupt()
            throw ViveGlassError.GlassesPermissionDeniedException("handshake interrupted", e)
        }

        if (timedOut) {
            Log.e(TAG, "performHandshakeSync: timed out after ${HANDSHAKE_TIMEOUT_SECONDS}s")
            synchronized(this) { clearPendingRequestLocked() }
            throw ViveGlassError.GlassesPermissionDeniedException("authentication timed out")
        }

        synchronized(this) {
            val error = pendingError
            pendingError = null
            if (error != null) throw error
        }
    }

    /**
     * Requests a new permission specifically. Blocks the calling thread until the result is received
     * or the timeout elapses.
     */
    fun performGrantPermissionSync(context: Context, permission: Permission) {
        check(Looper.myLooper() != Looper.getMainLooper()) {
            "performGrantPermissionSync() must not be called on the main thread."
        }

        val latch: CountDownLatch
        synchronized(this) {
            prepareGrantPermissionLocked(context, permission)
            latch = pendingLatch!!
        }

        Log.i(TAG, "performGrantPermissionSync: prepared for permission=$permission")

        val intent = Intent(context, AuthProxyActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            Handler(Looper.getMainLooper()).post {
                try {
                    context.startActivity(intent)
                    Log.i(TAG, "performGrantPermissionSync: AuthProxyActivity started")
                } catch (e: Exception) {
                    Log.e(TAG, "performGrantPermissionSync: failed to start AuthProxyActivity", e)
                    setFailureAndRelease(latch, "failed to start auth activity: ${e.message}")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "performGrantPermissionSync: failed to post to main thread", e)
            throw ViveGlassError.GlassesPermissionDeniedException("failed to start auth activity: ${e.message}", e)
        }

        val timedOut: Boolean
        try {
            timedOut = !latch.await(HANDSHAKE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
            Log.e(TAG, "performGrantPermissionSync: latch interrupted", e)
            Thread.currentThread().interrupt()
            throw ViveGlassError.GlassesPermissionDeniedException("grant permission interrupted", e)
        }

        if (timedOut) {
            Log.e(TAG, "performGrantPermissionSync: timed out after ${HANDSHAKE_TIMEOUT_SECONDS}s")
            synchronized(this) { clearPendingRequestLocked() }
            throw ViveGlassError.GlassesPermissionDeniedException("grant permission timed out")
        }

        synchronized(this) {
            val error = pendingError
            pendingError = null
            if (error != null) throw error
        }
    }

    /**
     * Builds the appropriate Intent based on the current pending request type.
     */
    @Synchronized
    fun buildPendingIntent(): Intent? {
        return when (pendingRequestType) {
            EXTRA_REQUEST_TYPE_GRANT_PERMISSION ->
                buildGrantPermissionIntent(pendingPermission ?: "")
            else -> buildAuthIntent()
        }
    }

    /**
     * Builds the Intent to launch the host app's auth activity, resolved via queryIntentActivities.
     */
    @Synchronized
    fun buildAuthIntent(): Intent? {
        ecKeyPair ?: run {
            Log.e(TAG, "buildAuthIntent: no pending handshake state ecKeyPair=${ecKeyPair != null} context=${pendingContext != null}")
            return null
        }
        val context = pendingContext ?: run {
            Log.e(TAG, "buildAuthIntent: no pending handshake state ecKeyPair=${ecKeyPair != null} context=${pendingContext != null}")
            return null
        }
        val pm = context.packageManager

        val queryIntent = Intent(ACTION_AUTH)
        val resolveInfoList = pm.queryIntentActivities(queryIntent, 0)
        Log.i(TAG, "buildAuthIntent: queryIntentActivities($ACTION_AUTH) returned ${resolveInfoList.size} result(s)")
        if (resolveInfoList.isEmpty()) {
            Log.e(TAG, "buildAuthIntent: no activity found for action $ACTION_AUTH. Check <queries> in consumer's AndroidManifest.xml and <intent-filter> in host app.")
            return null
        }
        // Pick the first matching activity.
        val resolveInfo = resolveInfoList[0]

        val hostPackage = resolveInfo.activityInfo.packageName
        val hostActivity = resolveInfo.activityInfo.name
        Log.i(TAG, "buildAuthIntent: resolved to $hostPackage/$hostActivity")

        return Intent(ACTION_AUTH).apply {
            setClassName(hostPackage, hostActivity)
            putExtra(EXTRA_REQUEST_TYPE, EXTRA_REQUEST_TYPE_APP_CONNECT)
            putExtra(EXTRA_CLIENT_PUBLIC_KEY, getClientKey())
            val appInfo = context.applicationInfo
            putExtra(EXTRA_APP_NAME, pm.getApplicationLabel(appInfo).toString())
            try {
                val iconBase64 = drawableToBase64(pm.getApplicationIcon(appInfo))
                if (iconBase64 != null) putExtra(EXTRA_APP_ICON, iconBase64)
            } catch (_: Exception) { }
        }
    }

    /**
     * Builds an Intent for requesting a specific permission grant.
     */
    @Synchronized
    fun buildGrantPermissionIntent(permission: String): Intent? {
        val context = pendingContext ?: run {
            Log.e(TAG, "buildGrantPermissionIntent: no pending context")
            return null
        }
        val pm = context.packageManager

        val queryIntent = Intent(ACTION_AUTH)
        val resolveInfoList = pm.queryIntentActivities(queryIntent, 0)
        if (resolveInfoList.isEmpty()) {
            Log.e(TAG, "buildGrantPermissionIntent: no activity found for action $ACTION_AUTH")
            return null
        }
        val resolveInfo = resolveInfoList[0]

        return Intent(ACTION_AUTH).apply {
            setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name)
            putExtra(EXTRA_REQUEST_TYPE, EXTRA_REQUEST_TYPE_GRANT_PERMISSION)
            putExtra(EXTRA_PERMISSION, permission)
        }
    }

    /**
     * Called by [AuthProxyActivity] when the host app returns a result.
     * Parses the result extras, derives the shared key for app_connect, and releases the latch.
     */
    fun handleResult(resultCode: Int, data: Intent?) {
        val pending: CountDownLatch?
        val currentRequestType: String
        synchronized(this) {
            pending = pendingLatch
            currentRequestType = pendingRequestType
            clearPendingRequestLocked()
        }
        val latch = pending ?: return

        if (resultCode != android.app.Activity.RESULT_OK || data == null) {
            setFailureAndRelease(latch, "host app returned non-OK result")
            return
        }

        // Parse permissions from result
        val permissionsJson = data.getStringExtra(RESULT_PERMISSIONS)
        try {
            val permissions = Gson().fromJson(permissionsJson, PermissionsResult::class.java)
            hasCameraPermission = permissions?.camera ?: false
            hasMicPermission = permissions?.microphone ?: false
        } catch (_: Exception) {
            Log.w(TAG, "handleResult: failed to parse permissions, defaulting to false")
            hasCameraPermission = false
            hasMicPermission = false
        }

        if (currentRequestType == EXTRA_REQUEST_TYPE_GRANT_PERMISSION) {
            latch.countDown()
            return
        }

        // Normal app_connect flow: parse status, eaeKey, bleAddress
        val status = data.getStringExtra(RESULT_STATUS)
        val statusCode = data.getStringExtra(RESULT_STATUS_CODE)

        if (status == RESULT_SUCCESS && statusCode == RESULT_CODE_SUCCESS) {
            val eaeKeyBase64 = data.getStringExtra(RESULT_EAE_KEY)
            val bleAddr = data.getStringExtra(RESULT_BLE_ADDRESS)

            if (eaeKeyBase64 != null && bleAddr != null) {
                val crypto: AesGcmCrypto
                try {
                    val hostPublicBytes = Base64.decode(eaeKeyBase64, Base64.NO_WRAP)
                    val privateKey = ecKeyPair!!.privateKeyBytes
                    val sharedKey = ECDHUtil.generateSharedSecret(privateKey, hostPublicBytes)
                    crypto = AesGcmCrypto(sharedKey)
                } catch (e: Exception) {
                    setFailureAndRelease(latch, "generate shared key failed: ${e.message}")
                    return
                }

                synchronized(this) {
                    eaeKey = eaeKeyBase64
                    bleAddress = bleAddr
                    aesGcmCrypto = crypto
                }
                latch.countDown()
            } else {
                setFailureAndRelease(latch, "missing required extras in host response")
            }
        } else if (statusCode == RESULT_CODE_ERROR_UNREGISTER_APP) {
            setFailureAndRelease(latch, ViveGlassError.UnRegisteredAppException())
        } else if (statusCode == RESULT_CODE_ERROR_UNSUPPORTED_ROM_VERSION) {
            setFailureAndRelease(latch, ViveGlassError.UnsupportedROMVersionException())
        } else {
            setFailureAndRelease(latch, "host app returned failure: status=$status code=$statusCode")
        }
    }

    /**
     * Clears all session state.
     */
    @Synchronized
    fun clearSession() {
        eaeKey = ""
        bleAddress = ""
        sessionToken?.let { Arrays.fill(it, 0.toByte()) }
        sessionToken = null
    }

    // Must be called within a synchronized(this) block.
    // Cancels any in-progress grant permission request before starting a new handshake.
    private fun prepareHandshakeLocked(context: Context) {
        if (pendingRequestType == EXTRA_REQUEST_TYPE_GRANT_PERMISSION) {
            val oldLatch = pendingLatch
            if (oldLatch != null && oldLatch.count > 0) {
                Log.w(TAG, "prepareHandshakeLocked: cancelling in-progress grant permission request")
                pendingError = ViveGlassError.GeneralErrorException("cancelled by new app connect request")
                oldLatch.countDown()
            }
        }
        pendingContext = context.applicationContext
        pendingRequestType = EXTRA_REQUEST_TYPE_APP_CONNECT
        pendingPermission = null
        ecKeyPair = ECDHUtil.generateKeyPair()
        Log.i(TAG, "prepareHandshakeLocked: EC keypair generated")
        // Reset latch. Caller will snapshot the latch reference before releasing
        // the lock so [handleResult] sees the same object we're blocking on.
        pendingLatch = CountDownLatch(1)
        pendingError = null
    }

    // Must be called within a synchronized(this) block.
    private fun prepareGrantPermissionLocked(context: Context, permission: Permission) {
        pendingContext = context.applicationContext
        pendingRequestType = EXTRA_REQUEST_TYPE_GRANT_PERMISSION
        pendingPermission = if (permission == Permission.CAMERA) PERMISSION_CAMERA else PERMISSION_MICROPHONE
        pendingLatch = CountDownLatch(1)
        pendingError = null
    }

    // Must be called within a synchronized(this) block.
    private fun clearPendingRequestLocked() {
        pendingContext = null
        pendingRequestType = EXTRA_REQUEST_TYPE_APP_CONNECT
        pendingPermission = null
    }

    // Sets pendingError and releases the latch so the blocked caller thread
    // can wake up and throw. Acquires the monitor before countDown to ensure
    // the blocked thread sees the error when it wakes.
    private fun setFailureAndRelease(latch: CountDownLatch, reason: String) {
        synchronized(this) {
            pendingError = ViveGlassError.GeneralErrorException(reason)
        }
        latch.countDown()
    }

    private fun setFailureAndRelease(latch: CountDownLatch, error: ViveGlassError) {
        synchronized(this) {
            pendingError = error
        }
        latch.countDown()
    }

    // Converts a Drawable to a Base64-encoded PNG string for cross-process transport.
    private fun drawableToBase64(drawable: Drawable): String {
        val bitmap = if (drawable is BitmapDrawable) {
            drawable.bitmap
        } else {
            val w = maxOf(drawable.intrinsicWidth, 1)
            val h = maxOf(drawable.intrinsicHeight, 1)
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { bmp ->
                val canvas = Canvas(bmp)
                drawable.setBounds(0, 0, w, h)
                drawable.draw(canvas)
            }
        }
        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
    }

}
