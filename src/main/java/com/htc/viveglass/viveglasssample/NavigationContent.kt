/*
 * Builds the sample app's navigation graph: the NavHost starts on the Glasses route and maps each
 * AppDestination route to its tab composable. The Glasses, Camera, Audio and Chat tabs each get a
 * view model made by viewModel with the shared ViveGlassKitManager. Each model is scoped to its
 * back stack entry, so it survives recomposition and configuration changes and is cleared when the
 * entry is popped. The Debug tab has no model and only opens the simulator's UI.
 */
package com.htc.viveglass.viveglasssample

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.htc.viveglass.sdk.simulator.ViveGlassSimulator
import com.htc.viveglass.viveglasssample.ui.tab.AppDestination
import com.htc.viveglass.viveglasssample.ui.tab.AudioTab
import com.htc.viveglass.viveglasssample.ui.tab.AudioTabModel
import com.htc.viveglass.viveglasssample.ui.tab.CameraTab
import com.htc.viveglass.viveglasssample.ui.tab.CameraTabModel
import com.htc.viveglass.viveglasssample.ui.tab.ChatTab
import com.htc.viveglass.viveglasssample.ui.tab.ChatTabModel
import com.htc.viveglass.viveglasssample.ui.tab.DebugTab
import com.htc.viveglass.viveglasssample.ui.tab.GlassTab
import com.htc.viveglass.viveglasssample.ui.tab.GlassTabModel

/**
 * One screen per AppDestination; each model lives in its back stack entry.
 */
@Composable
fun NavigationContent(
    navController: NavHostController,
    simulator: ViveGlassSimulator,
    viveClientManager: ViveGlassKitManager,
    context: Context,
) {
    NavHost(navController = navController, startDestination = AppDestination.Glasses.route) {
        composable(AppDestination.Glasses.route) {
            // The factory lambda runs only when this back stack entry has no GlassTabModel yet;
            // later recompositions get the same instance.
            val vm = viewModel { GlassTabModel(viveClientManager) }
            // The tab sends events to the model through the method reference and reads state from
            // the same vm.
            GlassTab(onEvent = vm::onEvent, vm = vm)
        }
        composable(AppDestination.Camera.route) {
            val vm = viewModel { CameraTabModel(viveClientManager) }
            CameraTab(onEvent = vm::onEvent, vm = vm)
        }
        composable(AppDestination.Audio.route) {
            val vm = viewModel { AudioTabModel(viveClientManager) }
            AudioTab(onEvent = vm::onEvent, vm = vm)
        }
        composable(AppDestination.Chat.route) {
            val vm = viewModel { ChatTabModel(viveClientManager) }
            ChatTab(onEvent = vm::onEvent, vm = vm)
        }
        composable(AppDestination.Debug.route) {
            // context must be a FragmentActivity, whose supportFragmentManager shows the
            // simulator's UI; any other Context makes the cast throw ClassCastException when the
            // callback runs.
            DebugTab(onOpenSimulator = {
                simulator.showUI((context as FragmentActivity).supportFragmentManager)
            })
        }
    }
}
