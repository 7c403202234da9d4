// Plain stand-in for a person using the sample app: the start. Robolectric hosts MainActivity;
// this prints what the screen shows and takes simple steps from -Dstart.steps ("; " separated):
//   tap <label>          tap the control showing <label> (text or content description)
//   type <text>          type into the text field on screen
//   pick <option>        choose <option> in the device-mode dropdown (Eagle, Simulator)
//   wait <seconds>       let time pass (SDK threads run, the main looper's clock advances)
//   sim power|wear|ai|close   tap a button of the simulator's control sheet
//   glasses ai_button|doffed|lowbattery|overheat   a notify event from the glasses stand-in
//   glasses event <name> any notify event, e.g. app_interaction_action_single_click
//   say <phrase>         what the speech recognizer / the glasses hear next
//   host refuse <code>   the host app refuses app_connect with code -1, -2 or -3; host accept undoes it
//   back                 press Back
//   show                 print the screen again
// The app starts without its runtime permissions; its request is answered as a user tapping Allow.
// Run: mvn test -Dtest=SampleAppStart -Dstart.steps="pick Simulator; tap Connect; show"
// (-Dstart.settle=<ms> after each step, default 600; -Dstart.log=true prints the app's log).
package com.htc.viveglass.stubs

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.htc.viveglass.sdk.simulator.R as SimR
import com.htc.viveglass.viveglasssample.MainActivity
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.CopyOnWriteArrayList

// Reading and working the Compose semantics tree; shared with the tests.
internal fun flatten(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { flatten(it) }

internal fun labels(node: SemanticsNode): List<String> =
    node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

internal fun clickable(node: SemanticsNode) = SemanticsActions.OnClick in node.config

internal fun disabled(node: SemanticsNode) = SemanticsProperties.Disabled in node.config

internal fun click(node: SemanticsNode) {
    node.config[SemanticsActions.OnClick].action?.invoke()
}

@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowGlassesDevice::class])
class SampleAppStart {

    private val host = StartHost()
    private val settleMs = System.getProperty("start.settle")?.toLongOrNull() ?: 600L
    private var toasts = 0
    private val files = mutableMapOf<String, Long>()
    // Compose windows (the activity's and popups such as the dropdown menu), in creation order.
    private val roots = CopyOnWriteArrayList<ViewRootForTest>()
    private var activity: ActivityController<MainActivity>? = null

    @After
    fun tearDown() {
        ViewRootForTest.onViewCreatedCallback = null
        activity?.let { runCatching { it.pause().stop().destroy() } }
        host.close()
    }

    @Test
    fun start() {
        if (System.getProperty("start.log") == "true") ShadowLog.stream = System.out
        host.install(grant = false)
        host.attachGlasses()
        ViewRootForTest.onViewCreatedCallback = { roots.add(it) }
        // Frames only as the clock moves (idleFor), so a running animation (a cursor blinking)
        // cannot keep idle() busy.
        ShadowChoreographer.setPaused(true)
        // The app runs as on a phone: coroutines on the main looper, which the host keeps turning.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().also { activity = it }
        host.allowPermissions(controller.get())
        settle()
        println("== start")
        printScreen()
        val steps = System.getProperty("start.steps").orEmpty()
            .split(';').map { it.trim() }.filter { it.isNotEmpty() }
        for (step in steps) {
            println("== $step")
            runCatching { run(step) }.onFailure { println("!! $step: $it") }
            settle()
            printScreen()
        }
    }

    private fun run(step: String) {
        val word = step.substringBefore(' ')
        val rest = step.substringAfter(' ', "").trim()
        when (word) {
            "tap" -> tap(rest)
            "type" -> type(rest)
            "pick" -> pick(rest)
            "wait" -> host.idleFor(((rest.toDoubleOrNull() ?: 1.0) * 1000).toLong())
            "sim" -> sim(rest)
            "glasses" -> host.glassesEvent(GLASSES_EVENTS[rest] ?: rest.removePrefix("event").trim())
            "say" -> host.speech = rest
            "host" -> HostAppStandIn.refuseCode = if (rest.startsWith("refuse")) rest.removePrefix("refuse").trim().ifEmpty { "-1" } else null
            "back" -> activity?.get()?.onBackPressedDispatcher?.onBackPressed()
            "show" -> Unit
            else -> println("!! unknown step: $step")
        }
    }

    private fun settle() = host.idleFor(settleMs)

    // ---- steps on the Compose screen ----

    private fun screens(): List<SemanticsNode> =
        roots.filter { it.view.isAttachedToWindow }.map { it.semanticsOwner.rootSemanticsNode }

    private fun nodes(): List<SemanticsNode> = screens().flatMap { flatten(it) }

    private fun tap(label: String) {
        val matches = nodes().filter { n -> labels(n).any { it.trim() == label } }
            .mapNotNull { n -> generateSequence(n) { it.parent }.firstOrNull { clickable(it) } }
        val target = matches.firstOrNull { !disabled(it) }
        when {
            target != null -> click(target)
            matches.isNotEmpty() -> println("!! \"$label\" is disabled")
            !tapSheet(label) -> println("!! nothing to tap shows \"$label\"")
        }
    }

    private fun type(text: String) {
        val field = nodes().firstOrNull { n ->
            SemanticsActions.SetText in n.config && !disabled(n) &&
                generateSequence(n) { it.parent }.none { it.config.getOrNull(SemanticsProperties.Role) == Role.DropdownList }
        } ?: return println("!! no text field on screen")
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
    }

    private fun pick(option: String) {
        if (nodes().none { n -> clickable(n) && labels(n).any { it.trim() == option } }) {
            val dropdown = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.Role) == Role.DropdownList }
                ?: return println("!! no dropdown on screen")
            click(dropdown)
            settle()
        }
        tap(option)
    }

    // ---- the simulator's control sheet ----

    private fun sim(button: String) {
        val id = when (button) {
            "power" -> SimR.id.btnPower
            "wear" -> SimR.id.btnPutOnOff
            "ai" -> SimR.id.btnAI
            "close" -> SimR.id.btnClose
            else -> return println("!! sim power|wear|ai|close")
        }
        if (host.simulatorSheet() == null) println("!! the simulator sheet is not open (tap Open Simulator)")
        else if (!host.tapSimulator(id)) println("!! sim $button is disabled")
    }

    private fun tapSheet(label: String): Boolean {
        val sheet = host.simulatorSheet() ?: return false
        val view = views(sheet).firstOrNull { it is TextView && it.isClickable && it.text.toString() == label } ?: return false
        if (!view.isEnabled) println("!! \"$label\" is disabled") else view.performClick()
        return true
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    // ---- printing ----

    private fun printScreen() {
        host.log.let { while (true) println("   host: " + (it.poll() ?: break)) }
        runCatching {
            screens().forEachIndexed { i, root ->
                if (i > 0) println("   -- popup")
                printNode(root, 1)
            }
        }.onFailure { println("!! screen: $it") }
        host.simulatorSheet()?.let { sheet ->
            println("   -- simulator sheet")
            views(sheet).filterIsInstance<TextView>().filter { it.text.isNotEmpty() }.forEach { v ->
                val colour = (v.background as? GradientDrawable)?.color?.defaultColor?.let { SHEET_COLOURS[it] ?: "#%08X".format(it) }
                println("     " + (if (v.isClickable) "[button] " else "") + "\"${v.text}\"" +
                    (colour?.let { " ($it)" } ?: "") + (if (!v.isEnabled) " (disabled)" else ""))
            }
        }
        // Recordings and received files the app keeps, as they grow.
        host.app.filesDir.listFiles().orEmpty().sortedBy { it.name }.forEach { f ->
            if (files.put(f.name, f.length()) != f.length()) println("   file: ${f.name} (${f.length()} bytes)")
        }
        val shown = ShadowToast.shownToastCount()
        if (shown > toasts) println("   toast: ${ShadowToast.getTextOfLatestToast()}")
        toasts = shown
    }

    private fun printNode(node: SemanticsNode, depth: Int) {
        val c = node.config
        val texts = labels(node).filter { it.isNotBlank() }
        val editable = c.getOrNull(SemanticsProperties.EditableText)?.text
        val shown = texts.isNotEmpty() || editable != null
        if (shown) {
            val role = c.getOrNull(SemanticsProperties.Role)
            val parts = mutableListOf<String>()
            if (role != null) parts += "[$role]" else if (clickable(node)) parts += "[clickable]"
            if (editable != null) parts += "[field \"$editable\"]"
            texts.forEach { parts += "\"$it\"" }
            if (c.getOrNull(SemanticsProperties.Selected) == true) parts += "(selected)"
            if (disabled(node)) parts += "(disabled)"
            println("  ".repeat(depth) + parts.joinToString(" "))
        }
        node.children.forEach { printNode(it, if (shown) depth + 1 else depth) }
    }

    companion object {
        val GLASSES_EVENTS = mapOf(
            "ai_button" to "app_interaction_action_single_click",
            "doffed" to "app_interaction_stopped_device_doffed",
            "lowbattery" to "livestreaming_stopped_lowbattery",
            "overheat" to "livestreaming_stopped_overheat",
        )
        // The sheet's button shapes (res/drawable/button_shape_*).
        val SHEET_COLOURS = mapOf(
            0xFFD32F2F.toInt() to "red", 0xFF757575.toInt() to "gray", 0xFF1E88E5.toInt() to "blue",
            0xFF43A047.toInt() to "green", 0xFFFDD835.toInt() to "yellow",
        )
    }
}
