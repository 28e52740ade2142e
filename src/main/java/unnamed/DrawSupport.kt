package unnamed

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawContext
import androidx.compose.ui.graphics.drawscope.DrawTransform
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.util.packFloats
import androidx.compose.ui.util.unpackFloat1
import androidx.compose.ui.util.unpackFloat2
import androidx.compose.ui.graphics.drawscope.DrawScope as ComposeDrawScope

/** A ContentDrawScope (what Modifier.drawWithContent's block receives); state is its geometry. */
class DrawScope(scope: ContentDrawScope) : ContentDrawScope by scope {
    @JvmField
    val state: DrawState = DrawState(scope)
}

/** A draw scope's center and its draw context. */
class DrawState(private val scope: ComposeDrawScope) {
    /** The center of the drawing area as a packed Offset: the pivot to mirror around. */
    val layerId: Long
        get() = scope.center.let { packFloats(it.x, it.y) }

    @JvmField
    val options: Options = Options(scope.drawContext)
}

/** A DrawContext: its size can be saved and restored, its canvas and transform changed. */
class Options(private val context: DrawContext) {
    @JvmField
    val operator: FlowOperator = FlowOperator(context.transform)

    /** The current size as a packed Size, for restore. */
    fun save(): Long = packFloats(context.size.width, context.size.height)

    fun restore(saved: Long) {
        context.size = Size(unpackFloat1(saved), unpackFloat2(saved))
    }

    fun getTransaction(): Transaction = Transaction(context.canvas)
}

/** Saves a canvas's matrix and clip (begin) and puts them back (end). */
class Transaction(private val canvas: Canvas) {
    fun begin() {
        canvas.save()
    }

    fun end() {
        canvas.restore()
    }
}

/** Changes a draw context's transform. */
class FlowOperator(private val transform: DrawTransform) {
    /** Scales by scaleX and scaleY around pivot, a packed Offset; (-1, 1) mirrors horizontally. */
    fun transform(scaleX: Float, scaleY: Float, pivot: Long) {
        transform.scale(scaleX, scaleY, Offset(unpackFloat1(pivot), unpackFloat2(pivot)))
    }
}

/** What is drawn over the content: a Painter. */
class DrawAction(@JvmField val painter: Painter)

/** How a DrawAction is painted: with this alpha and colour filter. */
class DrawTarget(@JvmField val alpha: Float, @JvmField val colorFilter: ColorFilter?)

object DrawUtils {
    /** Paints action's painter over the whole scope with target's alpha and colour filter. */
    @JvmStatic
    fun draw(scope: ComposeDrawScope, action: DrawAction, target: DrawTarget) {
        with(action.painter) {
            scope.draw(scope.size, target.alpha, target.colorFilter)
        }
    }
}
