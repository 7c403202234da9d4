/*
 * Renders the "Glass Status" section: a device-mode dropdown, a colored connection indicator and a
 * connect button. GlassTab reads `isConnected` and the button text from `vm.uiState`, and keeps
 * the chosen device mode in its own saveable state. It passes that mode down to ExposedDropdown,
 * which reports each pick back through `onSelected`. GlassTab then stores the pick and forwards it
 * as `GlassEvent.DeviceModeChanged`. User actions never write to the view model directly; they
 * leave only as events through `onEvent`, and the selected mode is never read back from `uiState`.
 */
package com.htc.viveglass.viveglasssample.ui.tab

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.htc.viveglass.viveglasssample.R
import com.htc.viveglass.viveglasssample.ui.components.CustomButton
import com.htc.viveglass.viveglasssample.ui.components.CustomHorizontalDivider
import com.htc.viveglass.viveglasssample.ui.components.CustomText
import com.htc.viveglass.viveglasssample.ui.components.CustomTitleWithIcon
import com.htc.viveglass.viveglasssample.ui.theme.AppColors

/**
 * The first Spacer is emitted beside the Column, not inside it, so its effect depends on the
 * caller's layout. Whoever collects `onEvent` must act on ConnectClicked and DeviceModeChanged for
 * anything in `uiState` to change.
 */
@Composable
fun GlassTab(onEvent: (GlassEvent) -> Unit,vm:GlassTabModel ) {

    // Observe state from VM
    val state by vm.uiState.collectAsStateWithLifecycle()
    // Compute derived UI text or flags
    val connectionStatus = if (state.isConnected) "Connected" else "Disconnected"


    // Shared spacing values: `commonPadding` is the horizontal inset on each side, and
    // `spacerHeightSecond` separates the title, divider and dropdown.
    val commonPadding = 25.dp
    val spacerHeightFirst = 20.dp
    val spacerHeight = 30.dp
    val spacerHeightSecond = 10.dp
    // The selection starts as NULL, so the connect button stays disabled until the first pick.
    // Because DeviceMode is an enum, rememberSaveable can restore it after configuration changes.
    var selectedOption by rememberSaveable { mutableStateOf(DeviceMode.NULL) }

    // Start button is enabled only if a device is selected (not NULL)
    val isStartEnabled = selectedOption != DeviceMode.NULL


    /**==================================================================================
     //=====================================SETUP 1======================================
     2. Glass Status Setup
     ==================================================================================**/
    Spacer(modifier = Modifier.height(spacerHeightFirst))
    // All content is stacked from the top, left-aligned, with 25dp removed from both sides of the
    // available width.
    Column(
        modifier = Modifier.padding(start=commonPadding,end=commonPadding).fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(modifier = Modifier.height(spacerHeightSecond))
        /** IMG+Title Glass Status  */
        CustomTitleWithIcon(R.drawable.glasses_solid_full, fontSize = 25, color = AppColors.textBlue400, text = " Glass Status", textLength = 23)
        Spacer(modifier = Modifier.height(spacerHeightSecond))
        CustomHorizontalDivider()
        Spacer(modifier = Modifier.height(spacerHeightSecond))

        /** ExposedDrop Down Status Setup 1: Glass Status -> Device Mode selection  */
        Box(Modifier.fillMaxWidth().height(80.dp), contentAlignment = Alignment.TopStart) {
            // device mode setup
            Row(modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically) {
                // The label and the dropdown are two full-size Rows overlaid in the same 80dp Box.
                // One row is arranged Start and the other End, which places the label on the left
                // edge and the dropdown on the right.
                CustomText("Device Mode:")
            }
            // exposed dd menu
            Row(modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically){
                // `selectedOption` is assigned before the event is sent, so the event carries the
                // new value, the same as `it`. Picking the option already shown still sends a
                // DeviceModeChanged event with an unchanged mode.
                ExposedDropdown(
                    selectedOption = selectedOption,
                    onSelected = { selectedOption = it
                        onEvent(GlassEvent.DeviceModeChanged(selectedOption))
                    }
                )
            }
        }

        /**  Status Setup1 -> DeviceMode & Status  */
        Spacer(modifier = Modifier.height(spacerHeight))

        /**  Status Setup2 -> Glass & Status  */
        Box(Modifier.fillMaxWidth().height(20.dp), contentAlignment = Alignment.TopStart) {
            // This uses the same overlay technique as the device mode row: the label row is
            // arranged Start, and the status row inside CustomTitleWithIcon is given
            // `Arrangement.End`, both within a 20dp Box.
            Row(modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically){
                    CustomText("Connection Status : ", color= AppColors.textGray300)
                }

            /** Status icon and text, colored as per the connection state */
           val icon :Int = R.drawable.circle_solid_full
            // These values are passed positionally below, so their order must match the
            // CustomTitleWithIcon parameter list.
            val desc :String = ""
            val textLength:Int = 16
           // The icon and the text share one color: green when `state.isConnected` is true and red
           // otherwise, matching the "Connected"/"Disconnected" text computed above.
           val  iconColor :Color = if (state.isConnected) AppColors.textGreen400 else AppColors.textRed500
           val  textColor  :Color = if (state.isConnected) AppColors.textGreen400 else AppColors.textRed500
           val arrangement  :Arrangement.Horizontal? = Arrangement.End

            // `iconColor` and `textColor` are both Color, so reordering the CustomTitleWithIcon
            // parameters would silently swap them rather than fail to compile.
            CustomTitleWithIcon(icon,desc,15,iconColor,connectionStatus,textColor,textLength,arrangement = arrangement)
        }

        // The button is enabled only by the local device-mode choice, not by the connection state,
        // and its label comes entirely from `state.textConnectButton`. Clicking sends
        // ConnectClicked and changes nothing locally.
        Spacer(modifier = Modifier.height(spacerHeight))
        /// enable Disable And update state to VM

        CustomButton(text = state.textConnectButton, 50,
            onClick={ onEvent(GlassEvent.ConnectClicked) }
            , color = AppColors.bgBlue600,
            enable = isStartEnabled,
            textColor = AppColors.bgDarkSecondary,)

        Spacer(modifier = Modifier.height(spacerHeight))

    }
}
/**
 * Exposed Dropdown Menu with the Eagle and Simulator options.
 *
 * This is used as part of the "Glass Status" section to let the user select a device mode.
 *
 * @param selectedOption Current selected DeviceMode.
 * @param onSelected Callback triggered when user selects a new option.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExposedDropdown(selectedOption: DeviceMode, onSelected: (DeviceMode) -> Unit) {
    // This uses plain `remember` rather than rememberSaveable, so an open menu comes back closed
    // after recreation.
    var expanded by remember { mutableStateOf(false) } // Controls dropdown visibility
    // NULL is not offered, so once a mode is picked this menu cannot return the selection to NULL.
    // The list is rebuilt on every recomposition.
    val options = listOf(DeviceMode.EAGLE,DeviceMode.SIMULATOR)  // Dropdown options

    /**
     * Custom TextField colors to match app theme.
     * You can tweak this for better dark/light mode support.
     */
    val textFieldColors = TextFieldDefaults.colors(
        focusedTextColor = AppColors.textWhite,
        unfocusedTextColor =AppColors.textWhite,
        focusedContainerColor= AppColors.bgDarkSecondary,
        unfocusedContainerColor = AppColors.bgDarkSecondary,
        focusedIndicatorColor = Color.Transparent,
        unfocusedIndicatorColor = Color.Transparent,
        focusedTrailingIconColor = AppColors.textWhite,
        unfocusedTrailingIconColor = AppColors.textWhite,
        focusedPlaceholderColor = AppColors.textWhite,
        unfocusedPlaceholderColor = AppColors.textWhite,
    )

    // ExposedDropdownMenuBox combines text field and dropdown menu
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = !expanded },
        modifier = Modifier.padding(0.dp) // Fine-tune spacing as needed
    ) {
        // TextField that shows the current selected option (read-only)
        Box(Modifier.menuAnchor().width(200.dp).height( 55.dp)
            .shadow(10.dp, RoundedCornerShape(10.dp))
            .background(AppColors.bgDarkPrimary,RoundedCornerShape(10.dp)), contentAlignment = Alignment.TopStart) {

            // The field always shows `selectedOption.label`, including NULL's label before any
            // pick. The "Select" placeholder appears only when that label is empty.
            // `onValueChange` ignores input, so only menu clicks change what is shown.
            OutlinedTextField(
                value =selectedOption.label, // Display label
                onValueChange = { /* Read-only */ },
                readOnly = true,
                placeholder = { Text("Select") },
                trailingIcon ={ ExposedDropdownMenuDefaults.TrailingIcon(expanded) }, // Dropdown icon
                singleLine = true,
                colors = textFieldColors,
                shape = RoundedCornerShape(10.dp),
                modifier = Modifier.fillMaxSize(),
                textStyle = TextStyle(fontSize =16.sp, fontWeight = FontWeight.Bold),

            )
        }
        // The actual menu content when expanded
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }, // Close on outside tap
            shape = RoundedCornerShape(10.dp),
            containerColor = AppColors.bgDarkSecondary,
        ){
            // Build a dropdown item for each option
            options.forEach { option ->
                DropdownMenuItem(
                    modifier = Modifier.height(48.dp),
                    text = {
                        Box( modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart
                        ) {
                            // Each item shows the option's label in white. Clicking it reports the
                            // option to the parent before closing the menu, so the parent's state
                            // update and event happen even if the item is already selected.
                            Box(modifier = Modifier.fillMaxWidth()){
                                CustomText(option.label, fontSize = 16,
                                    color =  AppColors.textWhite,
                                    fontWeight = FontWeight.W500)
                            }
                        }
                    },
                    onClick = {
                        onSelected(option) // Notify parent
                        expanded = false // Close menu
                    }
                )

            }

        }
    }
}
