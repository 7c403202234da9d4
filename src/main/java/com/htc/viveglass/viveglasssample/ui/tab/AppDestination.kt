package com.htc.viveglass.viveglasssample.ui.tab

import com.htc.viveglass.viveglasssample.R

/**
 * The tabs of the navigation bar, in bar order. An enum, so items never sees a half-built entry.
 */
enum class AppDestination(
    val route: String,
    val iconResId: Int,
    val iconContentDescription: Int,
    val labelResId: Int,
) {
    Glasses("glasses", R.drawable.glasses_tab, R.string.tab_glasses_icon, R.string.tab_glasses),
    Camera("camera", R.drawable.photo_tab, R.string.tab_camera_icon, R.string.tab_camera),
    Audio("audio", R.drawable.audio_tab, R.string.tab_audio_icon, R.string.tab_audio),
    Chat("chat", R.drawable.chat_tab, R.string.tab_chat_icon, R.string.tab_chat),
    Debug("debug", R.drawable.desktop_solid_full, R.string.tab_debug_icon, R.string.tab_debug);

    companion object {
        val items: List<AppDestination> = entries
    }
}
