package unnamed

import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.accessibility.AccessibilityViewCommand

typealias NodeInfoWrapper = AccessibilityNodeInfoCompat
typealias SemanticsNodeData = SemanticsNode
typealias AccessibilityActionSpec = AccessibilityAction<*>

/**
 * An accessibility action made from an action id and label. The leading platform action object
 * is always null here, so the action is built from id, label and command.
 */
class ActionCompat(action: Any?, id: Int, label: CharSequence?, command: AccessibilityViewCommand?) :
    AccessibilityNodeInfoCompat.AccessibilityActionCompat(id, label, command)

object SemanticsActionKeys {
    @JvmField
    val SET_PROGRESS: SemanticsPropertyKey<*> = SemanticsActions.SetProgress
}

/** A configuration's properties, looked up by key. */
val SemanticsConfiguration.props: SemanticsConfiguration
    get() = this

/** The value set for key, or null. */
@Suppress("UNCHECKED_CAST")
fun SemanticsConfiguration.lookup(key: SemanticsPropertyKey<*>): Any? =
    getOrElseNullable(key as SemanticsPropertyKey<Any?>) { null }
