package com.galmetec.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import java.time.Duration
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Drives MainActivity's Compose screen through its semantics, as a person would through the views. */
class Screen {
    init {
        // AndroidViewModelFactory keeps the first Application of the JVM; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()

    init {
        idle()
    }

    /**
     * Ends the activity and lets its last frames run: a frame still pending when Robolectric resets
     * the looper would keep Compose from recomposing in later tests.
     */
    fun close() {
        controller.pause().stop().destroy()
        idle()
    }

    /** Runs what is due on the main looper and lets a frame's time pass, so Compose recomposes. */
    fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }

    /** Runs the main looper until the condition holds; work on other threads gets its time. */
    fun waitFor(what: String, timeoutMs: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what; the screen shows ${texts()}" }
            Thread.sleep(20)
        }
    }

    private fun root(view: View = activity.window.decorView): RootForTest? {
        if (view is RootForTest) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) root(view.getChildAt(i))?.let { return it }
        return null
    }

    fun nodes(): List<SemanticsNode> {
        val all = ArrayList<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            all.add(node)
            node.children.forEach(::walk)
        }
        walk(root()!!.semanticsOwner.unmergedRootSemanticsNode)
        return all
    }

    private fun textOf(node: SemanticsNode): String? =
        node.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }
            ?: node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString("")

    /** Every text the screen shows, in order; an editable field as its text in brackets. */
    fun texts(): List<String> = nodes().mapNotNull { node ->
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[${it.text}]" } ?: textOf(node)
    }

    fun has(text: String) = texts().any { it.equals(text, ignoreCase = true) }

    /** The node showing this text, or the clickable or editable node that holds it. */
    fun node(text: String): SemanticsNode {
        val shown = nodes().firstOrNull { textOf(it).equals(text, ignoreCase = true) }
            ?: error("No \"$text\" on the screen: ${texts()}")
        var node: SemanticsNode? = shown
        while (node != null) {
            if (SemanticsActions.OnClick in node.config || SemanticsActions.SetText in node.config) return node
            node = node.parent
        }
        return shown
    }

    fun click(text: String) {
        node(text).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types into the n-th editable field of the screen. */
    fun type(field: Int, text: String) {
        val editable = nodes().filter { SemanticsActions.SetText in it.config }
        editable[field].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    /** Whether the n-th editable field, or a node around it, is marked as in error. */
    fun isError(field: Int): Boolean {
        var node: SemanticsNode? = nodes().filter { SemanticsActions.SetText in it.config }[field]
        while (node != null) {
            if (SemanticsProperties.Error in node.config) return true
            node = node.parent
        }
        return false
    }
}
