/*
 * Builds the sample's root screen: a navigation suite scaffold whose tabs come from
 * AppDestination.items and which hosts NavigationContent with a shared NavController. The
 * connection state from viveClientManager drives which tabs are enabled and a redirect to the
 * Glasses tab, while the current back-stack route decides which tab is selected. Key events from
 * the manager are collected only while the lifecycle is at least STARTED, and each one is handed
 * to KeyEventCollector. A tab click first passes the route being left to releasePreviousPage, then
 * navigates.
 */
package com.htc.viveglass.viveglasssample

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteDefaults
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteScaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.htc.viveglass.sdk.simulator.ViveGlassSimulator
import com.htc.viveglass.viveglasssample.ui.tab.AppDestination
import com.htc.viveglass.viveglasssample.ui.theme.AppColors

@Composable
fun SampleApp(
    viveClientManager: ViveGlassKitManager,
    simulator: ViveGlassSimulator,
    context: Context,
) {
    val navController = rememberNavController()
    val navItems = AppDestination.items
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle

    // Observed as Compose state, so every connection change recomposes tab enablement and colors
    // and re-keys the redirect effect below.
    val isConnected by viveClientManager.connection.collectAsStateWithLifecycle()
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // Null until the navigation host has a back-stack entry; a null route matches neither Glasses
    // nor Debug, so while disconnected it also triggers the redirect.
    val currentRoute = navBackStackEntry?.destination?.route

    // Without a connection only the Glasses and Debug tabs are usable.
    LaunchedEffect(isConnected, currentRoute) {
        if (!isConnected &&
            currentRoute != AppDestination.Glasses.route &&
            currentRoute != AppDestination.Debug.route
        ) {
            // Uses the same options as a tab click: popping to the start destination with
            // saveState, plus restoreState and launchSingleTop, keeps a single copy of each tab
            // and restores its saved state instead of growing the back stack.
            navController.navigate(AppDestination.Glasses.route) {
                popUpTo(navController.graph.startDestinationId) {
                    saveState = true
                }
                launchSingleTop = true
                restoreState = true
            }
        }
    }

    LaunchedEffect(viveClientManager, lifecycle) {
        // Collection is cancelled when the lifecycle drops below STARTED and restarted when it
        // returns, with a fresh KeyEventCollector each time; the whole effect restarts if the
        // manager or lifecycle instance changes.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            viveClientManager.keyEvents.collect(KeyEventCollector(context))
        }
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = AppColors.bgDarkPrimary,
    ) {
        // Shared by every tab item; with no connection the selected-tab indicator becomes
        // transparent.
        val myNavigationSuiteItemColors = NavigationSuiteDefaults.itemColors(
            navigationBarItemColors = NavigationBarItemDefaults.colors(
                selectedIconColor = AppColors.textBlue400,
                selectedTextColor = AppColors.textBlue400,
                indicatorColor = if(isConnected) AppColors.bgBlue500_30 else Color.Transparent,
                unselectedIconColor = AppColors.textGray400,
                unselectedTextColor = AppColors.textGray400,
                disabledIconColor = AppColors.bgDarkSecondary,
                disabledTextColor = AppColors.bgDarkSecondary
            ))
        NavigationSuiteScaffold(
            navigationSuiteItems = {
                navItems.forEach { destination ->
                    val selected = currentRoute == destination.route
                    // While disconnected, only Debug stays enabled; Glasses can still appear
                    // selected after the redirect but cannot be clicked.
                    val enabled = isConnected || destination == AppDestination.Debug
                    item(
                        selected = selected,
                        onClick = {
                            if (currentRoute != destination.route) {
                                // Clicking the tab that is already current does nothing; otherwise
                                // the route being left, if there is one, goes to
                                // releasePreviousPage before navigating.
                                currentRoute?.let { previousRoute ->
                                    viveClientManager.releasePreviousPage(previousRoute)
                                }
                                navController.navigate(destination.route) {
                                    popUpTo(navController.graph.startDestinationId) {
                                        saveState = true
                                    }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            }
                        },
                        icon = {
                            Icon(
                                painter = painterResource(id = destination.iconResId),
                                contentDescription = stringResource(id = destination.iconContentDescription),
                            )
                        },
                        label = { Text(stringResource(id = destination.labelResId)) },
                        enabled = enabled,
                        colors = myNavigationSuiteItemColors
                    )
                }
            },
            navigationSuiteColors = NavigationSuiteDefaults.colors(
                navigationBarContainerColor = AppColors.bgDarkPrimary,
                navigationBarContentColor = AppColors.textGray400,
            ),
            containerColor = AppColors.bgDarkPrimary,
            contentColor = AppColors.textGray400,
        ) {
            // Receives the same navController, so navigation from the tabs and from inside the
            // content shares one back stack, and currentRoute reflects both.
            NavigationContent(
                navController = navController,
                simulator = simulator,
                viveClientManager = viveClientManager,
                context = context,
            )
        }
    }
}
