/*
 * User actions on the chat tab, which ChatTabModel.onEvent turns into manager calls or state
 * edits.
 */
package com.htc.viveglass.viveglasssample.ui.tab

sealed interface ChatEvent {
    data object STTReceivedMsgClicked : ChatEvent
    data object SendTTSClicked : ChatEvent
    data class TTSTextFieldChanged(val value: String) : ChatEvent
}
