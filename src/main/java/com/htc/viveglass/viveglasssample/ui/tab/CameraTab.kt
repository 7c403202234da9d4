/*
 * Reads CameraUiState and sends one CameraEvent per button. The two recording buttons are enabled
 * in opposite states of isRecording, so exactly one of them can be pressed at a time.
 */
package com.htc.viveglass.viveglasssample.ui.tab

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.htc.viveglass.viveglasssample.R
import com.htc.viveglass.viveglasssample.ui.components.CustomButton
import com.htc.viveglass.viveglasssample.ui.components.CustomHorizontalDivider
import com.htc.viveglass.viveglasssample.ui.components.CustomTitleWithIcon
import com.htc.viveglass.viveglasssample.ui.theme.AppColors

/**
 * The last photo (or the preview placeholder before any), a capture button and the video
 * recording buttons; each recording button is enabled only in the state it changes. The column
 * scrolls on a small screen.
 */
@Composable
fun CameraTab(onEvent: (CameraEvent) -> Unit, vm: CameraTabModel) {
    // Collection pauses while the lifecycle is below STARTED.
    val state by vm.uiState.collectAsStateWithLifecycle()
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        CustomTitleWithIcon(R.drawable.photo_tab_camera, fontSize = 25, color = AppColors.textBlue400, text = " Photo & Video", textLength = 23)
        CustomHorizontalDivider()
        // Copied into a local so the null check smart-casts; a delegated property cannot be
        // smart-cast.
        val photo = state.photo
        // Photo and placeholder share one 120dp-high box, so the layout does not jump when the
        // first photo arrives.
        val imageModifier = Modifier.fillMaxWidth().height(120.dp)
        if (photo != null) {
            // Fit scales the whole photo into the box without cropping.
            Image(photo.asImageBitmap(), "Photo", imageModifier, contentScale = ContentScale.Fit)
        } else {
            Image(painterResource(R.drawable.photo_tab_preview), "Photo preview", imageModifier)
        }
        // Always enabled, even while a video records.
        CustomButton("Take Photo", 44, onClick = { onEvent(CameraEvent.TakePhotoClicked) })
        CustomButton("Start Recording", 44, onClick = { onEvent(CameraEvent.StartRecordingClicked) }, enable = !state.isRecording)
        CustomButton("Stop Recording", 44, onClick = { onEvent(CameraEvent.StopRecordingClicked) },
            color = AppColors.bgRed600, enable = state.isRecording)
    }
}
