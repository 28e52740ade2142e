package unnamed

import android.util.Property
import android.view.View
import androidx.compose.runtime.State

/** The view an updater sets properties on. */
class PropertyState(@JvmField val target: View)

/** Sets properties of target, each keyed by an int id, from values. */
abstract class BaseUpdater() {
    @JvmField
    var target: View? = null

    constructor(state: PropertyState) : this() {
        target = state.target
    }

    abstract fun update(intId: Int, value: PropertyValue)
}

/** A property value held in Compose state; getValue reads its current content. */
class PropertyValue(private val state: State<*>) {
    fun getValue(): Any? = state.value
}

/** The float properties of a View, by id. */
object PropertyKeys {
    private val keys: List<Property<View, Float>> = listOf(
        View.ALPHA,
        View.TRANSLATION_X,
        View.TRANSLATION_Y,
        View.TRANSLATION_Z,
        View.SCALE_X,
        View.SCALE_Y,
        View.ROTATION,
        View.ROTATION_X,
        View.ROTATION_Y,
        View.X,
        View.Y,
        View.Z,
    )

    /** 0 alpha, 1-3 translation x/y/z, 4-5 scale x/y, 6-8 rotation, rotation x/y, 9-11 x/y/z. */
    @JvmStatic
    fun keyOf(id: Int): Property<View, Float> = keys[id]
}

object ViewProperties {
    /** Sets key on target to value, a Float. */
    @JvmStatic
    fun setProperty(target: View, key: Property<View, Float>, value: Any?) {
        key.set(target, value as Float)
    }
}
