package com.htc.viveglass.viveglasssample

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import com.htc.viveglass.sdk.simulator.ViveGlassSimulator

/**
 * The launcher. A FragmentActivity, since the simulator's sheet needs a FragmentManager.
 */
class MainActivity : AppCompatActivity() {

    lateinit var manager: ViveGlassKitManager
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On the main thread: the simulator binds its Handler to this looper.
        ViveGlassSimulator.create(applicationContext)
        manager = ViveGlassKitManager(applicationContext)
        // The glasses' GATT link and SPP sockets need BLUETOOTH_CONNECT, the simulator's speech
        // recognizer RECORD_AUDIO; only those not granted yet are asked for.
        val missing = arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.RECORD_AUDIO)
            .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), PERMISSIONS_REQUEST)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                SampleApp(manager, ViveGlassSimulator.instance(), this)
            }
        }
    }

    companion object {
        private const val PERMISSIONS_REQUEST = 1
    }
}
