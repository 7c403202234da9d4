package com.htc.viveglass.viveglasssample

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
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                SampleApp(manager, ViveGlassSimulator.instance(), this)
            }
        }
    }
}
