/*
 * Functional listener for app-interaction mode events; a lambda can implement it.
 */
package com.htc.glassesca.mock

fun interface AppInteractionModeListener {
    fun onAppInteractionModeEvent(event: AppInteractionModeEvent)
}
