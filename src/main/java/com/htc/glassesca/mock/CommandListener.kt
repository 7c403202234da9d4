/*
 * Hears received JSON commands of its subscribed msg_type, as raw text.
 */
package com.htc.glassesca.mock

interface CommandListener {
    fun onReceiveCommand(jsonStr: String)
}
