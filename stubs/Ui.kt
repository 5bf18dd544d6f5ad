// Host helpers for driving the app under Robolectric (its host here), shared by the start and the
// tests: the device's screen (every window's Compose semantics) and its user (taps, typing, keys, time).
package stubs

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import com.zenvevex.app.ui.Net
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

object Ui {
    /**
     * Tests share one process here, and statics keep the Application of the first activity: the
     * view-model factory's and FileProvider's path cache (its cache folder). Both are cleared, the
     * install permission withdrawn and the player's agent reset, as on a fresh start of the app.
     * Call before starting it.
     */
    fun freshProcess() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(false)
        Net.agent = Net.APP_AGENT
    }

    // One step of the main looper: runs what is due and moves the app's clock with real time,
    // so that results from the IO threads and ExoPlayer's timers come in.
    private fun step(ms: Long = 10, sleepMs: Long = ms) {
        // Frames follow the clock, so an animation that never stops cannot hold the looper forever
        ShadowChoreographer.setPaused(true)
        // Nothing draws here, so Compose lays out new content only on a layout pass: ask for one
        windows().flatMap { composeRoots(it) }.filter { it.hasPendingMeasureOrLayout }.forEach { it.view.requestLayout() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        Thread.sleep(sleepMs)
    }

    /** Waits until [condition] holds, idling the main looper; fails with the screen's texts. */
    fun waitFor(seconds: Double = 10.0, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out; the screen shows:\n" + screen())
            step()
        }
    }

    /** Waits until no spinner shows and the texts stop changing (at most [seconds]). */
    fun settle(seconds: Double = 15.0) {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        var last = screen(); var since = System.currentTimeMillis()
        while (System.currentTimeMillis() < end && (System.currentTimeMillis() - since < 800 || loading())) {
            step()
            val now = screen()
            if (now != last) { last = now; since = System.currentTimeMillis() }
        }
    }

    // Um indicador de progresso sem fim na tela (o app está carregando)
    private fun loading(): Boolean = nodes().flatMap { tree(it) }
        .any { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) == ProgressBarRangeInfo.Indeterminate }

    /**
     * Moves the app's clock forward [seconds], in small steps so that delayed work runs in order,
     * at the pace of real time: the player's media, Compose's delays (on the real clock here) and
     * the server keep up with the looper's clock, as on a device.
     */
    fun advance(seconds: Long) {
        repeat((seconds * 10).toInt()) { step(100) }
        settle(5.0)
    }

    // Every window's root (the activity first, then dialogs), and the Compose roots inside them
    private fun windows(): List<View> = WindowManagerGlobal.getInstance().let { g -> g.viewRootNames.map { g.getRootView(it) } }
        .filter { it.isShown }

    private fun composeRoots(v: View): List<ViewRootForTest> = when {
        v is ViewRootForTest -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { composeRoots(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun nodes(): List<SemanticsNode> = windows().flatMap { composeRoots(it) }.map { it.semanticsOwner.unmergedRootSemanticsNode }

    // Every node of a tree, level by level
    private fun tree(root: SemanticsNode) = generateSequence(listOf(root)) { l -> l.flatMap { it.children }.ifEmpty { null } }.flatten().toList()

    private fun own(n: SemanticsNode): List<String> = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun all(n: SemanticsNode): List<String> = own(n) + n.children.flatMap { all(it) }

    private fun editable(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.EditableText) != null

    // Lines of a subtree; a text field shows as "label: [value]", the focused element with "» "
    private fun lines(n: SemanticsNode, marks: Boolean, out: MutableList<String>) {
        if (!n.layoutInfo.isPlaced) return
        val start = out.size
        if (editable(n)) out += (n.children.flatMap { all(it) } + own(n)).joinToString(" ") + ": [" + n.config[SemanticsProperties.EditableText].text + "]"
        else { out += own(n); n.children.forEach { lines(it, marks, out) } }
        if (marks && n.config.getOrNull(SemanticsProperties.Focused) == true && out.size > start) out[start] = "» " + out[start]
    }

    /** The texts on screen, dialogs included. */
    fun texts(): List<String> = mutableListOf<String>().also { out -> nodes().forEach { lines(it, false, out) } }

    /** The screen as a person reads it: one line a text, windows apart, the focused element marked "» ". */
    fun screen(): String = windows().joinToString("\n---- janela ----\n") { w ->
        mutableListOf<String>().also { out -> composeRoots(w).forEach { lines(it.semanticsOwner.unmergedRootSemanticsNode, true, out) } }.joinToString("\n")
    }

    // The topmost node showing [text] (exactly, else as a part), dialogs first
    private fun find(text: String, where: (SemanticsNode) -> List<String>, ok: (SemanticsNode) -> Boolean): SemanticsNode {
        val found = nodes().reversed().flatMap { tree(it) }.filter { it.layoutInfo.isPlaced && ok(it) }
        return found.firstOrNull { text in where(it) } ?: found.firstOrNull { n -> where(n).any { it.contains(text, true) } }
            ?: throw AssertionError("\"$text\" is not on screen:\n" + screen())
    }

    // The click of the node or of the nearest clickable element holding it
    private fun click(n: SemanticsNode) = generateSequence(n) { it.parent }.firstNotNullOfOrNull { it.config.getOrNull(SemanticsActions.OnClick)?.action }

    /** Taps the element showing [text]: among the nodes showing it, one that is clickable or inside a clickable element. */
    fun tap(text: String) {
        find(text, ::own) { own(it).isNotEmpty() } // fails when the text is not on screen at all
        val n = runCatching { find(text, ::own) { own(it).isNotEmpty() && click(it) != null } }.getOrNull()
        (n?.let { click(it) } ?: throw AssertionError("\"$text\" cannot be tapped")).invoke()
        settle()
    }

    /** Types [text] into the field labelled [label] (replacing its value). */
    fun type(label: String, text: String) {
        find(label, ::all) { editable(it) }.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
        settle()
    }

    private val keys = mapOf("up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN,
        "left" to KeyEvent.KEYCODE_DPAD_LEFT, "right" to KeyEvent.KEYCODE_DPAD_RIGHT,
        "ok" to KeyEvent.KEYCODE_DPAD_CENTER, "back" to KeyEvent.KEYCODE_BACK)

    /** Presses a key on the topmost window: up/down/left/right/ok/back or a digit 0-9. */
    fun key(name: String) {
        val code = keys[name] ?: name.singleOrNull()?.digitToIntOrNull()?.let { KeyEvent.KEYCODE_0 + it }
            ?: throw IllegalArgumentException("Unknown key \"$name\"; use up/down/left/right/ok/back or 0-9")
        // Como num aparelho: a janela do topo tem o foco e a tecla passa pelo ViewRootImpl (sai do modo toque)
        val root = windows().last().viewRootImpl
        if (!windows().last().hasWindowFocus()) { root.windowFocusChanged(true); step() }
        root.dispatchInputEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        step()
        root.dispatchInputEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        settle()
    }
}
