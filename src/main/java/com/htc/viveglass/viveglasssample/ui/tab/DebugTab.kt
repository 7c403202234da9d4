/*
 * A static screen with no state of its own: a title, a short note and one button whose click is
 * handed to the caller through onOpenSimulator.
 */
package com.htc.viveglass.viveglasssample.ui.tab

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.htc.viveglass.viveglasssample.R
import com.htc.viveglass.viveglasssample.ui.components.CustomButton
import com.htc.viveglass.viveglasssample.ui.components.CustomHorizontalDivider
import com.htc.viveglass.viveglasssample.ui.components.CustomText
import com.htc.viveglass.viveglasssample.ui.components.CustomTitleWithIcon
import com.htc.viveglass.viveglasssample.ui.theme.AppColors

/**
 * Usable while disconnected: the simulator's sheet powers and wears the simulated glasses.
 */
@Composable
fun DebugTab(onOpenSimulator: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Uses the same icon as the Debug tab in the bar.
        CustomTitleWithIcon(R.drawable.desktop_solid_full, fontSize = 25, color = AppColors.textBlue400, text = " Simulator Control", textLength = 23)
        CustomHorizontalDivider()
        CustomText("Power, wear and the AI button of the simulated glasses.", color = AppColors.textGray300)
        // What the click opens is decided entirely by the caller's lambda; nothing happens here.
        CustomButton("Open Simulator", 44, onClick = onOpenSimulator)
    }
}
