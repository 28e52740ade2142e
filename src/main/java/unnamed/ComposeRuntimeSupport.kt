package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.RecomposeScope
import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.mutableStateOf

/** The composer a composable runs with. */
class ComposeScope(@JvmField val composer: Composer)

/** Keeps the RecomposeScope of ComposeRunner.run's group (RecomposeAction passes it back on each restart). */
class ScopeRef {
    @JvmField
    var scope: RecomposeScope? = null
}

/** A value in snapshot state: a composition that read it recomposes when it is set. */
class StateHolder(initial: Any?) {
    private val state = mutableStateOf(initial)

    var value: Any?
        get() = state.value
        set(value) {
            state.value = value
        }
}

/** Hears each value ComposeRunner.run has composed with, once that composition is applied. */
fun interface EventHandler {
    fun onEvent(value: Any?)
}

/** Runs when ComposeRunner.run's group leaves the composition. */
fun interface Callback {
    fun invoke()
}

/** A composable block that shows one value. */
class ComposableLambda(@JvmField val content: @Composable (Any?) -> Unit) {
    fun invoke(value: Any?, composer: Composer, changed: Int) {
        // A compiled composable (T) -> Unit is a Function3 of (T, Composer, changed). Kotlin's checked
        // cast to a function type would reject Compose's lambdas, which also implement Function2.
        asComposeFunction(content).invoke(value, composer, changed)
    }
}

private fun asComposeFunction(content: Any): (Any?, Composer, Int) -> Unit = erasedCast(content)

/** A cast the JVM checks only against the erased class (here Function3). */
@Suppress("UNCHECKED_CAST")
private fun <T> erasedCast(value: Any): T = value as T

/** Runs callback once the composition forgets (or abandons) this remembered object. */
private class ForgetObserver(private val callback: Callback) : RememberObserver {
    override fun onRemembered() {}

    override fun onForgotten() {
        callback.invoke()
    }

    override fun onAbandoned() {
        callback.invoke()
    }
}

object ComposeRunner {
    private const val GROUP_KEY = 0x2a61c0de

    /**
     * A restartable composable: composes content with state's value. The group reads the state, so
     * setting it recomposes the group; ref keeps the group's RecomposeScope. Each applied composition
     * hands its value to handler, and callback runs when the group leaves the composition. To
     * recompose, the group's RecomposeAction calls run again.
     */
    @OptIn(InternalComposeApi::class)
    @JvmStatic
    fun run(
        ref: ScopeRef,
        state: StateHolder,
        handler: EventHandler,
        callback: Callback,
        content: ComposableLambda,
        scope: ComposeScope,
        changed: Int,
    ) {
        val composer = scope.composer.startRestartGroup(GROUP_KEY)
        ref.scope = composer.recomposeScope
        val value = state.value
        // remember(callback) { ForgetObserver(callback) }
        val callbackChanged = composer.changed(callback)
        // Always read the slot: updateRememberedValue writes the slot rememberedValue() just read.
        val remembered = composer.rememberedValue()
        if (callbackChanged || remembered === Composer.Empty) {
            composer.updateRememberedValue(ForgetObserver(callback))
        }
        composer.recordSideEffect { handler.onEvent(value) }
        content.invoke(value, composer, 0)
        composer.endRestartGroup()?.updateScope { restartComposer, _ ->
            RecomposeAction(ref, state, handler, callback, content, changed).invoke(ComposeScope(restartComposer), 0)
        }
    }
}
