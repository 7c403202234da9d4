// Plain stand-in for the companion host app: its activity for action com.htc.viveglass.action.AUTH
// and its EC key pair. Robolectric runs no other app, so tests and the start register it with
// register() and route AuthProxyActivity's request to it (see StartHost).
package com.htc.viveglass.stubs

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Base64
import com.htc.viveglass.sdk.auth.AuthManager
import com.htc.viveglass.sdk.crypto.ECDHUtil
import com.htc.viveglass.sdk.crypto.ECKeyPair
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

class HostAppStandIn : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val (code, data) = answer(intent)
        setResult(code, data)
        finish()
    }

    companion object {
        const val PACKAGE = "org.example.companionhost"
        val COMPONENT = ComponentName(PACKAGE, HostAppStandIn::class.java.name)

        /** The host's key pair; the glasses stand-in derives the stream key from its private half. */
        @Volatile var keyPair: ECKeyPair = ECDHUtil.generateKeyPair()
        /** The glasses' BLE address handed to the app (the glasses stand-in's address). */
        @Volatile var bleAddress: String = "00:11:22:33:44:55"
        @Volatile var camera = true
        @Volatile var microphone = true
        /** null answers success; "-1", "-2" or "-3" refuses app_connect with status "failed" and that code. */
        @Volatile var refuseCode: String? = null

        /** Back to a fresh key pair, accepting, both permissions granted. */
        fun reset() {
            keyPair = ECDHUtil.generateKeyPair()
            bleAddress = "00:11:22:33:44:55"
            camera = true
            microphone = true
            refuseCode = null
        }

        /** Makes queryIntentActivities(Intent(ACTION_AUTH)) find this activity. */
        fun register(context: Context) {
            val pm = shadowOf(context.packageManager)
            pm.addActivityIfNotPresent(COMPONENT)
            pm.addIntentFilterForActivity(COMPONENT, IntentFilter(AuthManager.ACTION_AUTH))
        }

        /** The public key as the app reads RESULT_EAE_KEY: raw 65 bytes, Base64 NO_WRAP. */
        fun publicKeyBase64(): String = Base64.encodeToString(keyPair.publicKeyBytes, Base64.NO_WRAP)

        /** The result code and data the activity gives for [request]. */
        fun answer(request: Intent): Pair<Int, Intent> {
            val data = Intent()
            when (request.getStringExtra(AuthManager.EXTRA_REQUEST_TYPE)) {
                AuthManager.EXTRA_REQUEST_TYPE_GRANT_PERMISSION -> {
                    when (request.getStringExtra(AuthManager.EXTRA_PERMISSION)) {
                        AuthManager.PERMISSION_CAMERA -> camera = true
                        AuthManager.PERMISSION_MICROPHONE -> microphone = true
                    }
                    data.putExtra(AuthManager.RESULT_PERMISSIONS, permissionsJson())
                }
                else -> {
                    val refuse = refuseCode
                    if (refuse != null) {
                        data.putExtra(AuthManager.RESULT_STATUS, AuthManager.RESULT_FAILED)
                        data.putExtra(AuthManager.RESULT_STATUS_CODE, refuse)
                    } else {
                        data.putExtra(AuthManager.RESULT_STATUS, AuthManager.RESULT_SUCCESS)
                        data.putExtra(AuthManager.RESULT_STATUS_CODE, AuthManager.RESULT_CODE_SUCCESS)
                        data.putExtra(AuthManager.RESULT_EAE_KEY, publicKeyBase64())
                        data.putExtra(AuthManager.RESULT_BLE_ADDRESS, bleAddress)
                    }
                    data.putExtra(AuthManager.RESULT_PERMISSIONS, permissionsJson())
                }
            }
            return RESULT_OK to data
        }

        private fun permissionsJson(): String =
            JSONObject().put(AuthManager.PERMISSION_CAMERA, camera)
                .put(AuthManager.PERMISSION_MICROPHONE, microphone).toString()
    }
}
