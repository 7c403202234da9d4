/*
 * Collects ChatUiState and sends ChatEvents: one for starting a transcription, one for each edit
 * of the text field, and one for Speak. The listening flag disables the start button and swaps the
 * label above the transcribed text.
 */
package com.htc.viveglass.viveglasssample.ui.tab

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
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
 * Speech to text (a button and the last transcribed text) and text to speech (a field and Speak).
 */
@Composable
fun ChatTab(onEvent: (ChatEvent) -> Unit, vm: ChatTabModel) {
    // Collection pauses while the lifecycle is below STARTED.
    val state by vm.uiState.collectAsStateWithLifecycle()
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        CustomTitleWithIcon(R.drawable.chat_tab_microphone, fontSize = 25, color = AppColors.textBlue400, text = " Speech to Text", textLength = 23)
        CustomHorizontalDivider()
        // Disabled while listening, so a second request cannot start before the first ends.
        CustomButton("Start Transcription", 44, onClick = { onEvent(ChatEvent.STTReceivedMsgClicked) },
            enable = !state.isStartTranscribe)
        // Shows Listening while the flag is set, otherwise the label for the last result.
        if (state.isStartTranscribe) CustomText("Listening...", color = AppColors.textGreen400)
        else CustomText("Transcribed text:", color = AppColors.textGray300)
        // Empty until the first successful transcription.
        CustomText(state.textTranscribed)
        CustomHorizontalDivider()
        CustomTitleWithIcon(R.drawable.chat_tab_send, fontSize = 25, color = AppColors.textBlue400, text = " Text to Speech", textLength = 23)
        // The field shows only state.textTTSInput, so typed text appears once the model writes it
        // back into the state.
        OutlinedTextField(
            value = state.textTTSInput,
            onValueChange = { onEvent(ChatEvent.TTSTextFieldChanged(it)) },
            label = { Text("Text to speak") },
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = AppColors.textWhite,
                unfocusedTextColor = AppColors.textWhite,
                focusedLabelColor = AppColors.textBlue400,
                unfocusedLabelColor = AppColors.textGray400,
            ),
            modifier = Modifier.fillMaxWidth(),
        )
        // Sends the event only; the text to speak is read from the state, not passed here.
        CustomButton("Speak", 44, onClick = { onEvent(ChatEvent.SendTTSClicked) })
    }
}
