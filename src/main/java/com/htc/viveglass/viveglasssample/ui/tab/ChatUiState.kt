/*
 * Screen state for ChatTab; textTTSInput holds the text field's current contents.
 */
package com.htc.viveglass.viveglasssample.ui.tab

data class ChatUiState(
    val isSimulator: Boolean = false,
    val textTranscribed: String = "",
    val isStartTranscribe: Boolean = false,
    val textTTSInput: String = "",
)
