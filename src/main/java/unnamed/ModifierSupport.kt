package unnamed

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.DefaultShadowColor
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

// Colors travel as Compose's packed Color value (Color.value as a Long).

internal fun packedColor(value: Long): Color = Color(value.toULong())

internal fun Color.packed(): Long = value.toLong()

/** A color held as a packed Compose Color value. */
data class ColorValue(@JvmField val value: Long) {
    companion object {
        @JvmField
        val WHITE: Long = Color.White.packed()

        @JvmField
        val TRANSPARENT: Long = Color.Transparent.packed()

        @JvmField
        val UNSPECIFIED: Long = Color.Unspecified.packed()

        /** The color with its alpha replaced. */
        @JvmStatic
        fun withAlpha(color: Long, alpha: Float): Long = packedColor(color).copy(alpha = alpha).packed()
    }
}

/** A glow around a rounded box: strength scales its opacity and spread, cornerRadius is in dp. */
data class GlowSpec(val strength: Float, val cornerRadius: Float, val color: Long)

// Offsets and sizes are packed as two floats: x or width in the high 32 bits, y or height in the low 32.

object OffsetMath {
    fun xOf(packed: Long): Float = java.lang.Float.intBitsToFloat((packed shr 32).toInt())

    fun yOf(packed: Long): Float = java.lang.Float.intBitsToFloat((packed and 0xffffffffL).toInt())
}

internal fun offsetOf(packed: Long): Offset = Offset(OffsetMath.xOf(packed), OffsetMath.yOf(packed))

internal fun sizeOf(packed: Long): Size = Size(OffsetMath.xOf(packed), OffsetMath.yOf(packed))

typealias ValuePair = Pair<Any?, Any?>

typealias DpValue = androidx.compose.ui.unit.Dp

typealias ShapeSpec = Shape

typealias BrushSpec = Brush

typealias PathShape = GenericShape

typealias RoundedShape = RoundedCornerShape

/** A corner sized as a percentage (0..100) of the shape's shorter side, e.g. 50 for a pill. */
fun PercentCorner(percent: Float): CornerSize = CornerSize(percent.toInt())

fun SolidBrush(color: Long): Brush = SolidColor(packedColor(color))

/** A radial gradient through colors (ColorValue items), centred on a packed offset. */
fun RadialBrush(colors: List<Any?>, center: Long, radius: Float): Brush =
    Brush.radialGradient(colors.map { packedColor((it as ColorValue).value) }, offsetOf(center), radius)

object ShapeFactory {
    /** Percent corners (PercentCorner) count against 100 for the shorter side. */
    const val PERCENT_BASE: Int = 100

    fun rounded(radius: Float): Shape = RoundedCornerShape(radius.dp)
}

object PathFactory {
    fun create(): Path = Path()
}

/**
 * Builds a GenericShape outline. Mode 1 is the badge's flat-topped hexagon: a 60 x 52 box gives
 * sides of 30 along the top and bottom and points at mid-height on the left and right.
 */
class OutlineLambda(private val mode: Int) : (Path, Size, LayoutDirection) -> kotlin.Unit {
    override fun invoke(path: Path, size: Size, layoutDirection: LayoutDirection) {
        val w = size.width
        val h = size.height
        path.moveTo(w * 0.25f, 0f)
        path.lineTo(w * 0.75f, 0f)
        path.lineTo(w, h / 2f)
        path.lineTo(w * 0.75f, h)
        path.lineTo(w * 0.25f, h)
        path.lineTo(0f, h / 2f)
        path.close()
    }
}

object SentinelValue {
    @JvmField
    val DEFAULT_LIMITS: TextFieldLineLimits = TextFieldLineLimits.Default

    /** A diagonal gradient (top start to bottom end) through colors (ColorValue items). */
    fun gradientOf(colors: List<Any?>): Brush = Brush.linearGradient(colors.map { packedColor((it as ColorValue).value) })
}

// Modifier elements. Each returns the real Compose modifier for its slot in a chain.

/**
 * A graphics layer that clips to shape (Modifier.clip with the given alpha, origin, shadow colors
 * and compositing strategy).
 */
fun LayerElement(
    alpha: Float,
    origin: TransformOrigin,
    shape: Shape,
    ambientShadowColor: Color,
    spotShadowColor: Color,
    strategy: CompositingStrategy
): Modifier = Modifier.graphicsLayer(
    alpha = alpha,
    transformOrigin = origin,
    shape = shape,
    clip = true,
    ambientShadowColor = ambientShadowColor,
    spotShadowColor = spotShadowColor,
    compositingStrategy = strategy
)

/**
 * A rectangular background. Mask bit 1 marks the color as not given, bit 2 the brush; a given brush
 * wins over a given color.
 */
fun BackgroundElement(color: Long, brush: Brush?, mask: Int): Modifier = when {
    (mask and 2) == 0 && brush != null -> Modifier.background(brush)
    (mask and 1) == 0 -> Modifier.background(packedColor(color))
    else -> Modifier
}

fun BorderElement(width: Float, brush: Brush, shape: Shape): Modifier = Modifier.border(width.dp, brush, shape)

fun PaddingSpec(start: Float, top: Float, end: Float, bottom: Float): Modifier =
    Modifier.padding(start.dp, top.dp, end.dp, bottom.dp)

typealias OriginDefaults = TransformOrigin

val TransformOrigin.Companion.CENTER: TransformOrigin
    get() = Center

typealias LayerStrategy = CompositingStrategy

val CompositingStrategy.Companion.AUTO: CompositingStrategy
    get() = Auto

object ShadowDefaults {
    val COLOR: Color = DefaultShadowColor
}

typealias InteractionTracker = MutableInteractionSource

fun InteractionTracker(): MutableInteractionSource = MutableInteractionSource()

/**
 * The press indication of the clickable pieces: a faint white veil over the content while it is
 * pressed.
 */
class IndicationSpec : IndicationNodeFactory {
    override fun create(interactionSource: InteractionSource): DelegatableNode = PressVeilNode(interactionSource)

    override fun equals(other: Any?): Boolean = other is IndicationSpec

    override fun hashCode(): Int = IndicationSpec::class.hashCode()
}

private class PressVeilNode(private val source: InteractionSource) : Modifier.Node(), DrawModifierNode {
    private val presses = ArrayList<PressInteraction.Press>()

    override fun onAttach() {
        coroutineScope.launch {
            source.interactions.collect { interaction ->
                when (interaction) {
                    is PressInteraction.Press -> presses.add(interaction)
                    is PressInteraction.Release -> presses.remove(interaction.press)
                    is PressInteraction.Cancel -> presses.remove(interaction.press)
                }
                invalidateDraw()
            }
        }
    }

    override fun ContentDrawScope.draw() {
        drawContent()
        if (presses.isNotEmpty()) {
            drawRect(Color.White.copy(alpha = 0.08f))
        }
    }
}

object Semantics {
    fun withSemantics(modifier: Modifier, block: Callback1): Modifier =
        modifier.semantics { block(this) }
}

/** Mode 1 describes an icon button by its label. */
class SemanticsLambda(private val label: String, private val mode: Int) : (Any?) -> Any? {
    override fun invoke(receiver: Any?): Any? {
        (receiver as SemanticsPropertyReceiver).contentDescription = label
        return kotlin.Unit
    }
}

/**
 * The modifier and activity-result helpers the pieces share. As an activity result contract it
 * wraps a real one (e.g. ActivityResultContracts.StartActivityForResult()) for
 * rememberActivityResultLauncher.
 */
open class ResultContract(contract: ActivityResultContract<*, *>) : ActivityResultContract<Any?, Any?>() {
    @Suppress("UNCHECKED_CAST")
    private val delegate = contract as ActivityResultContract<Any?, Any?>

    override fun createIntent(context: Context, input: Any?): Intent = delegate.createIntent(context, input)

    override fun parseResult(resultCode: Int, intent: Intent?): Any? = delegate.parseResult(resultCode, intent)

    override fun getSynchronousResult(context: Context, input: Any?): SynchronousResult<Any?>? =
        delegate.getSynchronousResult(context, input)

    companion object {
        /** Starts an Intent for an ActivityResult (e.g. VpnService.prepare's consent screen). */
        @JvmField
        val START_ACTIVITY_FOR_RESULT: ResultContract = ResultContract(ActivityResultContracts.StartActivityForResult())

        @JvmField
        val FILL_MAX_SIZE: Modifier = Modifier.fillMaxSize()

        /** A packed Color from a 0xAARRGGBB value. */
        fun colorOf(argb: Long): Long = Color(argb).packed()

        fun fillMaxWidth(modifier: Modifier, fraction: Float): Modifier = modifier.fillMaxWidth(fraction)

        fun paddingOf(modifier: Modifier, horizontal: Float, vertical: Float): Modifier =
            modifier.padding(horizontal.dp, vertical.dp)

        /** padding(horizontal, vertical) where mask bit 1 leaves horizontal at 0 and bit 2 vertical. */
        fun paddingDefault(modifier: Modifier, horizontal: Float, vertical: Float, mask: Int): Modifier =
            modifier.padding(
                if ((mask and 1) != 0) 0.dp else horizontal.dp,
                if ((mask and 2) != 0) 0.dp else vertical.dp
            )

        fun bottomPadding(bottom: Int): Modifier = Modifier.padding(bottom = bottom.dp)

        fun heightOf(modifier: Modifier, height: Float): Modifier = modifier.height(height.dp)

        fun sizeOf(modifier: Modifier, width: Float, height: Float): Modifier = modifier.size(width.dp, height.dp)

        fun squareSize(modifier: Modifier, size: Float): Modifier = modifier.size(size.dp)
    }
}

object ComposeStatics {
    @JvmField
    val ARRANGEMENT_TOP: androidx.compose.foundation.layout.Arrangement.Vertical =
        androidx.compose.foundation.layout.Arrangement.Top

    @JvmField
    val ARRANGEMENT_START: androidx.compose.foundation.layout.Arrangement.Horizontal =
        androidx.compose.foundation.layout.Arrangement.Start

    @JvmField
    val AUTO_SAVER: androidx.compose.runtime.saveable.Saver<Any?, Any> = androidx.compose.runtime.saveable.autoSaver()

    /** Packed color-model ids compare as plain values. */
    @JvmStatic
    fun packedEquals(model: Long, packed: Long): Boolean = model == packed

    /**
     * Draws a soft glow behind the box: a transparent rounded rect casting a shadow of glow.color,
     * whose opacity and blur grow with glow.strength. A strength of 0 draws nothing.
     */
    fun withGlow(modifier: Modifier, glow: GlowSpec): Modifier = modifier.drawBehind {
        if (glow.strength <= 0f) return@drawBehind
        val shadow = packedColor(glow.color).copy(alpha = (glow.strength * 0.5f).coerceAtMost(1f))
        val paint = Paint().asFrameworkPaint()
        paint.color = android.graphics.Color.TRANSPARENT
        paint.setShadowLayer((10f * glow.strength).dp.toPx(), 0f, 0f, shadow.toArgb())
        val corner = glow.cornerRadius.dp.toPx()
        drawIntoCanvas { canvas ->
            canvas.nativeCanvas.drawRoundRect(0f, 0f, size.width, size.height, corner, corner, paint)
        }
    }
}

object MixedHelpers {
    fun <T> listOfItems(items: Array<T>): List<T> = items.asList()

    /**
     * Modifier.clickable with the piece's interactions and indication. Mask bit 4 leaves enabled at
     * its default (true); bit 16 leaves the role unset, otherwise the element is a button.
     */
    fun clickableModifier(
        modifier: Modifier,
        interactions: MutableInteractionSource,
        enabled: Boolean,
        indication: IndicationSpec,
        onClick: Callback0,
        mask: Int
    ): Modifier = modifier.clickable(
        interactionSource = interactions,
        indication = indication,
        enabled = (mask and 4) != 0 || enabled,
        role = if ((mask and 16) != 0) null else Role.Button,
        onClick = { onClick() }
    )

    /** The restore marker of an undispatched resume; the restore itself uses context and oldValue at the call site. */
    @Suppress("UNUSED_PARAMETER")
    fun undispatchedCompletion(continuation: ContImpl, context: TaskContext, oldValue: Any?): UndispatchedCompletion =
        UndispatchedCompletion()
}

object SharedComposeFunctions {
    fun packOffset(x: Float, y: Float): Long =
        (java.lang.Float.floatToRawIntBits(x).toLong() shl 32) or
            (java.lang.Float.floatToRawIntBits(y).toLong() and 0xffffffffL)

    /** rememberSaveable(*inputs, saver = saver, init = init) on the caller's composer. */
    fun rememberSaveable(
        inputs: Array<Any?>,
        saver: androidx.compose.runtime.saveable.Saver<Any?, Any>,
        init: Callback0,
        composer: UiComposer,
        changed: Int
    ): Any? = ComposableCalls.saveable(inputs, saver, init, composer.composer, changed)
}

// Drawing: CanvasScope is Compose's DrawScope.

typealias CanvasScope = DrawScope

/** The drawing area's size, packed. */
fun DrawScope.currentSize(): Long = SharedComposeFunctions.packOffset(size.width, size.height)

/** The drawing area's centre, packed. */
fun DrawScope.center(): Long = SharedComposeFunctions.packOffset(center.x, center.y)

fun DrawScope.toPx(dp: Float): Float = dp * density

/**
 * An arc from startAngle clockwise to its mirror image about the vertical axis, so the gap is
 * centred on the top: a start of -60 degrees sweeps 300 degrees and leaves 60 open.
 */
fun DrawScope.drawSweep(color: Long, startAngle: Float, topLeft: Long, size: Long, style: Stroke) {
    drawArc(packedColor(color), startAngle, 180f - 2f * startAngle, false, offsetOf(topLeft), sizeOf(size), style = style)
}

/** drawCircle(brush, radius, center); the defaults mask covers the slots not passed here. */
fun DrawScope.Companion.drawCircleDefault(scope: DrawScope, brush: Brush, radius: Float, center: Long, defaults: Int) {
    scope.drawCircle(brush, radius, offsetOf(center))
}

/** drawPath(path, color, style = style); the defaults mask covers the slots not passed here. */
fun DrawScope.Companion.drawPathDefault(scope: DrawScope, path: Path, color: Long, style: Stroke, defaults: Int) {
    scope.drawPath(path, packedColor(color), style = style)
}

/** drawLine with a round cap, matching the strokes drawn with it. */
fun DrawScope.Companion.drawLineDefault(scope: DrawScope, color: Long, start: Long, end: Long, width: Float, defaults: Int) {
    scope.drawLine(packedColor(color), offsetOf(start), offsetOf(end), width, StrokeCap.Round)
}

/**
 * A stroke of width px. cap is 0 butt, 1 round, 2 square; join 0 miter, 1 round, 2 bevel. Mask
 * bits 2 (miter), 4 (cap) and 8 (join) leave those at their defaults.
 */
fun StrokeStyle(width: Float, miter: Float, cap: Int, join: Int, mask: Int): Stroke = Stroke(
    width = width,
    miter = if ((mask and 2) != 0) Stroke.DefaultMiter else miter,
    cap = if ((mask and 4) != 0) Stroke.DefaultCap else when (cap) {
        1 -> StrokeCap.Round
        2 -> StrokeCap.Square
        else -> StrokeCap.Butt
    },
    join = if ((mask and 8) != 0) Stroke.DefaultJoin else when (join) {
        1 -> StrokeJoin.Round
        2 -> StrokeJoin.Bevel
        else -> StrokeJoin.Miter
    }
)
