/*
 * Hears notify events by kind; each method defaults to nothing, so implementers override only what
 * they need.
 */
package com.htc.glassesca.mock

interface NotifyEventListener {
    fun onGeneral(event: GeneralEvent) {}

    fun onActionKey(event: ActionKeyEvent) {}

    fun onVoiceCommand(event: VoiceCommandEvent) {}

    fun onException(event: ExceptionEvent) {}

    fun onOverheat(state: OverheatState) {}
}
