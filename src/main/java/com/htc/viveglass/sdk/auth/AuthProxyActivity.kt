package com.htc.viveglass.sdk.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.htc.viveglass.sdk.Log

/**
 * Activity without UI used to launch the host app's auth activity
 * and receive its result via startActivityForResult.
 *
 * Lifecycle:
 * 1. AuthManager starts this activity; it builds the host Intent via AuthManager.buildPendingIntent
 * 2. This activity launches the host auth activity via startActivityForResult
 * 3. Host responds with result → this activity forwards it to AuthManager
 * 4. AuthManager releases its CountDownLatch so the blocked worker thread can resume
 */
class AuthProxyActivity : Activity() {

    companion object {
        private const val TAG = "AuthProxyActivity"
        private const val REQUEST_CODE_AUTH = 1001
    }

    private var resultReceived = false
    private var hostActivityStarted = false
    private var hasBeenPaused = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Guard against recreation: finish instead of relaunching the host activity.
        if (savedInstanceState != null) {
            Log.d(TAG, "onCreate: recreated from saved state, finishing")
            finish()
            return
        }

        val authIntent = AuthManager.buildPendingIntent()
        if (authIntent == null) {
            Log.e(TAG, "onCreate: buildPendingIntent returned null — no host found or no pending request")
            AuthManager.handleResult(Activity.RESULT_CANCELED, null)
            finish()
            return
        }

        try {
            @Suppress("DEPRECATION")
            startActivityForResult(authIntent, REQUEST_CODE_AUTH)
            hostActivityStarted = true
        } catch (e: Exception) {
            Log.e(TAG, "onCreate: startActivityForResult failed", e)
            AuthManager.handleResult(Activity.RESULT_CANCELED, null)
            finish()
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        Log.i(TAG, "onActivityResult: requestCode=$requestCode resultCode=$resultCode hasData=${data != null}")

        if (requestCode == REQUEST_CODE_AUTH) {
            resultReceived = true
            try {
                AuthManager.handleResult(resultCode, data)
            } catch (e: Exception) {
                Log.e(TAG, "onActivityResult: handleResult failed", e)
            }
        }

        finish()
    }

    override fun onResume() {
        super.onResume()
        // If the host activity was launched but we returned here (Pause → Resume)
        // without a result, treat it as a cancellation so the latch unblocks.
        if (hostActivityStarted && !resultReceived && hasBeenPaused) {
            Log.w(TAG, "onResume: returned to foreground without result")
            AuthManager.handleResult(Activity.RESULT_CANCELED, null)
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
        hasBeenPaused = true
    }

}
