package unnamed

import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocal
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.ScopeUpdateScope
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasurePolicy
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Job

/**
 * Compose's Composer as the helpers call it; each call goes to the real composer. Most differ from
 * Composer's own only in name or form (changedLong, isDefaultsInvalid, end(isNode), endRestartGroup
 * wrapped in a RestartScope). Some add a little: shouldExecute (which this Composer lacks) also
 * runs the group when its force flag is set, startGroup opens a replaceable group and drops its
 * slot-table fields, createNode supplies Compose UI's layout-node factory, and
 * consume(LocalActivityResultRegistryOwner) reads that local's current, which falls back to the
 * owner found from the context.
 */
class UiComposer(@JvmField val composer: Composer) {
    val inserting: Boolean
        get() = composer.inserting

    /** The compound key hash, widened without sign so that java.lang.Long.hashCode gives it back. */
    @OptIn(InternalComposeApi::class)
    val compoundKeyHash: Long
        get() = composer.compoundKeyHash.toLong() and 0xffffffffL

    /** The coroutine context effects launch in (LaunchedEffect's parent context). */
    @OptIn(InternalComposeApi::class)
    val effectContext: CoroutineContext
        get() = composer.applyCoroutineContext

    fun startRestartGroup(key: Int) {
        composer.startRestartGroup(key)
    }

    fun endRestartGroup(): RestartScope? = composer.endRestartGroup()?.let { RestartScope(it) }

    fun startReplaceGroup(key: Int) {
        composer.startReplaceGroup(key)
    }

    /** Opens a replaceable group; objectKey, kind and data are the slot-table fields callers leave empty. */
    fun startGroup(key: Int, objectKey: Any?, kind: Int, data: Any?) {
        composer.startReplaceGroup(key)
    }

    /** Closes a node (isNode) or a replaceable group. */
    fun end(isNode: Boolean) {
        if (isNode) composer.endNode() else composer.endReplaceGroup()
    }

    fun startNode() {
        composer.startNode()
    }

    /** Creates a Compose UI layout node (a LayoutNode) at the current position. */
    fun createNode() {
        composer.createNode(ComposableCalls.nodeConstructor())
    }

    fun useNode() {
        composer.useNode()
    }

    fun startDefaults() {
        composer.startDefaults()
    }

    fun isDefaultsInvalid(): Boolean = composer.defaultsInvalid

    fun endDefaults() {
        composer.endDefaults()
    }

    fun skipToGroupEnd() {
        composer.skipToGroupEnd()
    }

    /** True when the group must run: a parameter changed, or the composer is not skipping. */
    fun shouldExecute(forceFlags: Int, parametersChanged: Boolean): Boolean =
        parametersChanged || forceFlags != 0 || !composer.skipping

    fun changed(value: Any?): Boolean = composer.changed(value)

    fun changedBoolean(value: Boolean): Boolean = composer.changed(value)

    fun changedLong(value: Long): Boolean = composer.changed(value)

    fun changedInstance(value: Any?): Boolean = composer.changedInstance(value)

    fun rememberedValue(): Any? = composer.rememberedValue()

    fun updateRememberedValue(value: Any?) {
        composer.updateRememberedValue(value)
    }

    fun currentCompositionLocalMap(): CompositionLocalMap = composer.currentCompositionLocalMap

    @OptIn(InternalComposeApi::class)
    fun <T> consume(local: CompositionLocal<T>): T = composer.consume(local)

    /** LocalActivityResultRegistryOwner.current: the provided owner, else the one found from the context. */
    fun consume(local: LocalActivityResultRegistryOwner): ActivityResultRegistryOwner? =
        ComposableCalls.resultRegistryOwner(composer)
}

/** The scope endRestartGroup returns; setting updateBlock registers the restart lambda with it. */
class RestartScope(private val scope: ScopeUpdateScope) {
    var updateBlock: ((Composer, Int) -> Unit)? = null
        set(value) {
            field = value
            if (value != null) scope.updateScope(value)
        }
}

object Sentinels {
    /** The value rememberedValue returns for a slot that holds nothing yet. */
    @JvmField
    val EMPTY: Any? = Composer.Empty
}

/** The update steps of a layout node's ReusableComposeNode, as Compose UI's Layout performs them. */
object NodeUpdater {
    /** Applies value to the current node through setter when it was just inserted or the value changed. */
    fun set(setter: (Any?, Any?) -> kotlin.Unit, composer: UiComposer, value: Any?) {
        Updater<Any?>(composer.composer).set(value, setter)
    }

    /** Runs on every composition: the node being updated must not be a deactivated (reusable, parked) one. */
    fun updateCompositeHash(composer: UiComposer) {
        Updater<Any?>(composer.composer).reconcile {
            check(!ComposableCalls.isDeactivated(this)) { "Apply is called on deactivated node" }
        }
    }
}

object UiConstants {
    @JvmField
    val JOB_KEY: Job.Key = Job

    @JvmField
    val START_ALIGNMENT: Alignment.Horizontal = Alignment.Start

    @JvmField
    val BOX_ALIGNMENT: Alignment = Alignment.Center

    @JvmField
    val ROW_ALIGNMENT: Alignment.Vertical = Alignment.CenterVertically

    @JvmField
    val SET_MEASURE_POLICY: (Any?, Any?) -> kotlin.Unit = ComposableCalls.setMeasurePolicy()

    @JvmField
    val SET_LOCAL_MAP: (Any?, Any?) -> kotlin.Unit = ComposableCalls.setCompositionLocals()

    @JvmField
    val SET_COMPOSITE_HASH: (Any?, Any?) -> kotlin.Unit = ComposableCalls.setCompositeKeyHash()

    @JvmField
    val SET_MODIFIER: (Any?, Any?) -> kotlin.Unit = ComposableCalls.setModifier()
}

object ColumnLayout {
    fun measurePolicyOf(
        arrangement: Arrangement.Vertical,
        alignment: Alignment.Horizontal,
        composer: UiComposer,
        changed: Int
    ): MeasurePolicy = ComposableCalls.columnPolicy(arrangement, alignment, composer.composer, changed)
}

object RowLayout {
    fun measurePolicyOf(
        arrangement: Arrangement.Horizontal,
        alignment: Alignment.Vertical,
        composer: UiComposer,
        changed: Int
    ): MeasurePolicy = ComposableCalls.rowPolicy(arrangement, alignment, composer.composer, changed)
}

object BoxLayout {
    fun measurePolicyOf(alignment: Alignment, propagateMinConstraints: Boolean): MeasurePolicy =
        ComposableCalls.boxPolicy(alignment, propagateMinConstraints)
}

object ColumnScopeImpl {
    @JvmField
    val INSTANCE: ColumnScope = ComposableCalls.columnScope()
}

/** The empty modifier: Compose's Modifier companion. */
typealias EmptyModifier = Modifier.Companion

val Modifier.Companion.INSTANCE: Modifier
    get() = Modifier

typealias UiModifier = Modifier

/**
 * Folds a modifier with operation, starting from initial (the helpers pass the operation first).
 */
fun Modifier.foldIn(operation: FoldLambda, initial: Modifier): Modifier = foldIn(initial, operation)
