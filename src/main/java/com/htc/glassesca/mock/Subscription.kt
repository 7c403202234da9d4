package com.htc.glassesca.mock

/**
 * Handle returned by the add*Listener calls; remove() is the same as unsubscribe().
 */
interface Subscription {
    fun unsubscribe()

    fun remove() = unsubscribe()
}
