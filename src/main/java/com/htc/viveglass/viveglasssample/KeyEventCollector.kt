/*
 * Collects key events from a flow and shows a short toast only when the event equals
 * KeyEvent.AIBUTTON; every other event is ignored.
 */
package com.htc.viveglass.viveglasssample

import android.content.Context
import android.widget.Toast
import com.htc.viveglass.sdk.KeyEvent
import kotlinx.coroutines.flow.FlowCollector

class KeyEventCollector(private val context: Context) : FlowCollector<KeyEvent> {
    override suspend fun emit(value: KeyEvent) {
        if (value == KeyEvent.AIBUTTON) {
            Toast.makeText(context, "KeyEvent received: $value", Toast.LENGTH_SHORT).show()
        }
    }
}
