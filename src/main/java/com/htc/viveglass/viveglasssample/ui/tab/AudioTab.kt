/*
 * Reads AudioUiState from the model and sends a click event for each button; the labels, the
 * recording notice and the stop colour all follow the two flags in the state. The screen holds no
 * state of its own.
 */
package com.htc.viveglass.viveglasssample.ui.tab

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.htc.viveglass.viveglasssample.R
import com.htc.viveglass.viveglasssample.ui.components.CustomButton
import com.htc.viveglass.viveglasssample.ui.components.CustomHorizontalDivider
import com.htc.viveglass.viveglasssample.ui.components.CustomText
import com.htc.viveglass.viveglasssample.ui.components.CustomTitleWithIcon
import com.htc.viveglass.viveglasssample.ui.theme.AppColors

/**
 * Two toggle buttons: the sample audio on the phone and recording from the glasses' microphone.
 */
@Composable
fun AudioTab(onEvent: (AudioEvent) -> Unit, vm: AudioTabModel) {
    // Collection pauses while the lifecycle is below STARTED.
    val state by vm.uiState.collectAsStateWithLifecycle()
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The leading space in the title adds to the 6dp gap after the icon.
        CustomTitleWithIcon(R.drawable.audio_tab_audiocontrol, fontSize = 25, color = AppColors.textBlue400, text = " Audio Control", textLength = 23)
        CustomHorizontalDivider()
        // Any device other than the simulator is labelled Eagle.
        CustomText(if (state.isSimulator) "Device: Simulator" else "Device: Eagle", color = AppColors.textGray400)
        CustomTitleWithIcon(R.drawable.headphones_solid_full, fontSize = 20, color = AppColors.textBlue400, text = " Sample Audio", textLength = 23)
        // One button both starts and stops; only its label changes with isAudioPlaying.
        CustomButton(if (state.isAudioPlaying) "Stop Sample Audio" else "Play Sample Audio", 44,
            onClick = { onEvent(AudioEvent.PlaySampleAudioClick) })
        CustomHorizontalDivider()
        CustomTitleWithIcon(R.drawable.microphone_solid_full, fontSize = 20, color = AppColors.textBlue400, text = " Microphone", textLength = 23)
        // The notice appears only while recording, pushing the button down.
        if (state.isRecording) CustomText("Recording audio...", color = AppColors.textRed500)
        // Turns red while recording, so the same button reads as stop.
        CustomButton(if (state.isRecording) "Stop Recording" else "Start Recording", 44,
            onClick = { onEvent(AudioEvent.StartRecordingClick) },
            color = if (state.isRecording) AppColors.bgRed600 else AppColors.bgBlue600)
    }
}
