package unnamed

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.materialize
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.ActivityOptionsCompat
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Callbacks are plain Kotlin functions, so any lambda can be passed ({ vm.signIn() }).

typealias Callback0 = () -> Any?

typealias Callback1 = (Any?) -> Any?

typealias Callback2 = (Any?, Any?) -> Any?

fun Callback1.call(argument: Any?): Any? = invoke(argument)

/**
 * A composable lambda: block (a (Composer, Int) or (scope, Composer, Int) function) wrapped by
 * Compose's composableLambdaInstance under key. A block that already is a composable lambda (what
 * the compiler makes of a @Composable lambda, e.g. a @Composable ColumnScope.() -> Unit written in a
 * composable function) is used as it is.
 */
open class ComposableBlock(key: Int, tracked: Boolean, block: Any) : Function2<Composer, Int, kotlin.Unit> {
    private val lambda: ComposableLambda = block as? ComposableLambda ?: composableLambdaInstance(key, tracked, block)

    override fun invoke(composer: Composer, changed: Int) {
        lambda.invoke(composer, changed)
    }

    fun invokeContent(composer: UiComposer, changed: Int) {
        lambda.invoke(composer.composer, changed)
    }

    /** Runs a scoped block (e.g. a column's content) with scope as its receiver. */
    fun invokeScoped(scope: Any?, composer: UiComposer, changed: Int) {
        lambda.invoke(scope, composer.composer, changed)
    }
}

/** ComposableBlock under the name MainActivity uses for its setContent content. */
class ComposableContent(key: Int, tracked: Boolean, block: Any) : ComposableBlock(key, tracked, block)

/** Cached content blocks: mode 3 shows the gradient badge, mode 4 the background canvas. */
class ContentLambda(private val mode: Int) : Function2<Composer, Int, kotlin.Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        if (mode == 3) {
            GradientBadge(Modifier, UiComposer(composer), 0)
        } else {
            BackgroundCanvas(Modifier, UiComposer(composer), 0)
        }
    }
}

/** Modifier element predicates. Mode 19 accepts elements that need no composition (not composed modifiers); mode 0 accepts all. */
class SelectorLambda(private val mode: Int) : (Modifier.Element) -> Boolean {
    override fun invoke(element: Modifier.Element): Boolean = mode != 19 || !isComposedModifier(element)
}

/**
 * Compose UI's private ComposedModifier class, looked up on first use (not when this file's class,
 * which also holds Callback1.call, loads); null if it can't be found, e.g. renamed by a shrinker.
 */
private val composedModifierClass: Class<*>? by lazy {
    try {
        Class.forName("androidx.compose.ui.ComposedModifier")
    } catch (e: ClassNotFoundException) {
        null
    }
}

/**
 * Modifier.composed elements, which must be materialized in a composition before use. Without the
 * class none is recognised, and every element is kept as it is.
 */
internal fun isComposedModifier(element: Modifier.Element): Boolean = composedModifierClass?.isInstance(element) == true

/**
 * The fold that materializes a modifier: composed elements are expanded by Compose's own
 * materialize on this composer, all others are kept as they are.
 */
class FoldLambda(private val composer: UiComposer, private val mode: Int) : (Modifier, Modifier.Element) -> Modifier {
    override fun invoke(accumulated: Modifier, element: Modifier.Element): Modifier =
        accumulated.then(
            if (isComposedModifier(element)) composer.composer.materialize(element) else element
        )
}

/** The default submit action of a text field: the keyboard action needs nothing further. */
class DefaultActionLambda(private val mode: Int) : () -> Any? {
    override fun invoke(): Any? = kotlin.Unit
}

/** Makes a fresh random key (a launcher's saveable registration key). */
class KeyFactoryLambda(private val mode: Int) : () -> Any? {
    override fun invoke(): Any? = UUID.randomUUID().toString()
}

/**
 * Canvas draw blocks (the argument is the DrawScope). Mode 4 paints the screen background: a
 * navy gradient with a violet glow at the top start and a cyan one at the bottom end. Mode 5 draws
 * the section header's shield mark in glowing accent strokes.
 */
class DrawLambda(private val mode: Int) : (Any?) -> Any? {
    override fun invoke(argument: Any?): Any? {
        val scope = argument as DrawScope
        val width = scope.size.width
        val height = scope.size.height
        if (mode == 4) {
            scope.drawRect(Brush.verticalGradient(listOf(Color(0xFF05071A), Color(0xFF0B1033), Color(0xFF060818))))
            drawGlow(scope, Palette.GLOW, SharedComposeFunctions.packOffset(width * 0.1f, height * 0.08f), 0.28f)
            drawGlow(scope, Palette.ACCENT, SharedComposeFunctions.packOffset(width * 0.95f, height * 0.9f), 0.14f)
        } else {
            drawGlowingStroke(scope, Palette.ACCENT) { path ->
                (path as Path).apply {
                    moveTo(width * 0.5f, height * 0.08f)
                    lineTo(width * 0.86f, height * 0.22f)
                    lineTo(width * 0.86f, height * 0.5f)
                    quadraticTo(width * 0.86f, height * 0.8f, width * 0.5f, height * 0.94f)
                    quadraticTo(width * 0.14f, height * 0.8f, width * 0.14f, height * 0.5f)
                    lineTo(width * 0.14f, height * 0.22f)
                    close()
                }
            }
        }
        return kotlin.Unit
    }
}

/** An icon button's draw block: calls icon with the DrawScope and the button's packed color. */
class IconDrawLambda(private val icon: Callback2, private val color: Long) : (Any?) -> Any? {
    override fun invoke(scope: Any?): Any? = icon(scope, color)
}

// Restart lambdas: each recomposes its piece with the same arguments (Compose's restart contract).

/** The changed flags a restarted piece is called with: the caller's, marked as forced. */
private fun restartFlags(changed: Int): Int = ComposeUtils.updateChangedFlags(changed or 1)

class CardRestartLambda(
    private val modifier: UiModifier,
    private val color: ColorValue?,
    private val content: ComposableBlock,
    private val changed: Int,
    private val defaults: Int,
    private val kind: Int
) : (Composer, Int) -> kotlin.Unit {
    override fun invoke(composer: Composer, force: Int) {
        CardContainer(modifier, color, content, UiComposer(composer), restartFlags(changed), defaults)
    }
}

class ButtonRestartLambda(
    private val label: String,
    private val onClick: Callback0,
    private val modifier: UiModifier,
    private val enabled: Boolean,
    private val changed: Int,
    private val defaults: Int
) : (Composer, Int) -> kotlin.Unit {
    override fun invoke(composer: Composer, force: Int) {
        PrimaryButton(label, onClick, modifier, enabled, UiComposer(composer), restartFlags(changed), defaults)
    }
}

class FieldRestartLambda(
    private val state: TextInputState,
    private val label: String,
    private val modifier: UiModifier,
    private val isError: Boolean,
    private val secure: Boolean,
    private val keyboard: KeyboardSpec,
    private val onSubmit: Callback0,
    private val changed: Int,
    private val defaults: Int
) : (Composer, Int) -> kotlin.Unit {
    override fun invoke(composer: Composer, force: Int) {
        LabeledTextField(
            state, label, modifier, isError, secure, keyboard, onSubmit, UiComposer(composer),
            restartFlags(changed), defaults
        )
    }
}

class LinkRestartLambda(
    private val label: String,
    private val onClick: Callback0,
    private val modifier: UiModifier,
    private val changed: Int,
    private val kind: Int
) : (Composer, Int) -> kotlin.Unit {
    override fun invoke(composer: Composer, force: Int) {
        TextLink(label, onClick, modifier, UiComposer(composer), restartFlags(changed))
    }
}

/** Restarts an InfoBanner (kind 0) or, through the second constructor, a TagChip (kind 1). */
class BannerRestartLambda(
    private val text: String,
    private val modifier: UiModifier,
    private val color: Long,
    private val changed: Int,
    private val kind: Int
) : (Composer, Int) -> kotlin.Unit {
    constructor(label: String, color: Long, modifier: UiModifier, changed: Int) : this(label, modifier, color, changed, 1)

    override fun invoke(composer: Composer, force: Int) {
        val flags = restartFlags(changed)
        if (kind == 1) {
            TagChip(flags, color, UiComposer(composer), modifier, text)
        } else {
            InfoBanner(flags, color, UiComposer(composer), modifier, text)
        }
    }
}

class HeaderRestartLambda(
    private val kind: Int,
    private val changed: Int,
    private val title: String,
    private val modifier: UiModifier
) : (Composer, Int) -> kotlin.Unit {
    override fun invoke(composer: Composer, force: Int) {
        SectionHeader(title, modifier, UiComposer(composer), restartFlags(changed))
    }
}

class IconButtonRestartLambda(
    private val color: Long,
    private val label: String,
    private val onClick: Callback0,
    private val modifier: UiModifier,
    private val icon: Callback2,
    private val changed: Int
) : (Composer, Int) -> kotlin.Unit {
    override fun invoke(composer: Composer, force: Int) {
        GlowIconButton(color, label, onClick, modifier, icon, UiComposer(composer), restartFlags(changed))
    }
}

/** Restarts a modifier-only piece: kind 1 is BackgroundCanvas, kind 2 GradientBadge. */
class ModifierRestartLambda(
    private val modifier: UiModifier,
    private val changed: Int,
    private val kind: Int
) : (Composer, Int) -> kotlin.Unit {
    override fun invoke(composer: Composer, force: Int) {
        val flags = restartFlags(changed)
        if (kind == 2) {
            GradientBadge(modifier, UiComposer(composer), flags)
        } else {
            BackgroundCanvas(modifier, UiComposer(composer), flags)
        }
    }
}

// State and animation on the caller's composer.

object StateHelpers {
    /** interactions.collectIsPressedAsState() */
    fun collectPressedState(interactions: InteractionSource, composer: UiComposer): State<Boolean> =
        ComposableCalls.pressedState(interactions, composer.composer, 0)

    /** rememberUpdatedState(value) */
    fun rememberUpdated(value: Any?, composer: UiComposer): State<Any?> =
        ComposableCalls.updatedState(value, composer.composer)
}

object InteractionHelpers {
    /** interactions.collectIsFocusedAsState() */
    fun collectFocusedState(interactions: InteractionSource, composer: UiComposer, changed: Int): State<Boolean> =
        ComposableCalls.focusedState(interactions, composer.composer, changed)
}

object Animations {
    /** animateFloatAsState(target) with Compose's default spring. */
    fun animateFloat(target: Float, composer: UiComposer): State<Float> =
        ComposableCalls.animatedFloat(target, composer.composer)
}

// Effects, remembered by the pieces as Compose's DisposableEffect and LaunchedEffect remember theirs.

/** A DisposableEffect: runs effect when remembered and disposes its result when forgotten. */
class EffectHandle(private val effect: Callback1) : RememberObserver {
    private var result: DisposableEffectResult? = null

    override fun onRemembered() {
        result = effect(DisposableEffectScope()) as DisposableEffectResult
    }

    override fun onForgotten() {
        result?.dispose()
        result = null
    }

    override fun onAbandoned() {
        // Never remembered, so the effect never ran and there is nothing to dispose.
    }
}

/**
 * A LaunchedEffect: launches block (a suspend lambda taking the scope and a continuation) in the
 * composition's effect context when remembered, and cancels it when forgotten.
 */
class LaunchedTask(context: CoroutineContext, private val block: Callback2) : RememberObserver {
    private val scope = CoroutineScope(context)
    private var job: Job? = null

    override fun onRemembered() {
        job?.cancel()
        job = CoroutineLauncher.launch(scope, null, block, 1).job
    }

    override fun onForgotten() {
        job?.cancel()
        job = null
    }

    override fun onAbandoned() {
        job?.cancel()
        job = null
    }
}

// Activity results, as activity-compose's rememberLauncherForActivityResult does them.

object ResultRegistryLocals {
    @JvmField
    val LOCAL_OWNER: LocalActivityResultRegistryOwner = LocalActivityResultRegistryOwner
}

object PlatformLocals {
    @JvmField
    val LOCAL_CONTEXT: ProvidableCompositionLocal<android.content.Context> = LocalContext
}

typealias ResultRegistryOwner = ActivityResultRegistryOwner

typealias BaseActivity = ComponentActivity

val ComponentActivity.resultRegistry: ActivityResultRegistry
    get() = activityResultRegistry

/** The registry's launcher for the current registration, replaced when the effect re-registers. */
class LauncherHolder {
    var launcher: ActivityResultLauncher<Any?>? = null
    var contract: ActivityResultContract<Any?, *>? = null

    fun launch(input: Any?, options: ActivityOptionsCompat?) {
        val current = launcher ?: throw IllegalStateException("Launcher has not been initialized")
        current.launch(input, options)
    }

    fun unregister() {
        val current = launcher ?: throw IllegalStateException("Launcher has not been initialized")
        current.unregister()
    }
}

/** The launcher a composition keeps; registration and unregistration follow the composition. */
class ManagedLauncher(private val holder: LauncherHolder) : ActivityResultLauncher<Any?>() {
    override val contract: ActivityResultContract<Any?, *>
        get() = holder.contract ?: throw IllegalStateException("Launcher has not been initialized")

    override fun launch(input: Any?, options: ActivityOptionsCompat?) {
        holder.launch(input, options)
    }

    override fun unregister() {
        throw UnsupportedOperationException("Registration is automatically handled by rememberLauncherForActivityResult")
    }
}

/**
 * The launcher's DisposableEffect body: registers contract under key with a callback that hands
 * each result to the latest onResult, and unregisters when disposed.
 */
class RegisterEffectLambda(
    private val holder: LauncherHolder,
    private val registry: ActivityResultRegistry,
    private val key: String,
    private val contract: ResultContract,
    private val currentOnResult: State<Any?>,
    private val mode: Int
) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: Any?): Any? {
        holder.contract = contract
        holder.launcher = registry.register(key, contract) { result -> (currentOnResult.value as Callback1)(result) }
        return (scope as DisposableEffectScope).onDispose { holder.unregister() }
    }
}
