package unnamed

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Composes a foundation Canvas whose draw pass hands its DrawScope to block. */
internal fun drawCanvasContent(modifier: UiModifier, block: Callback1, composer: UiComposer, changed: Int) {
    val content: @Composable () -> Unit = {
        Canvas(modifier) { block.invoke(this) }
    }
    // The captured modifier and block are not tracked by change flags, so the lambda always runs.
    @Suppress("UNCHECKED_CAST")
    (content as (Composer, Int) -> Unit).invoke(composer.composer, 0)
}

internal fun fadeModifier(modifier: UiModifier, alpha: Float): UiModifier = modifier.alpha(alpha)

/** The badge's content: a white power glyph. */
private val badgeGlyph: @Composable () -> Unit = {
    Canvas(Modifier.size(28.dp)) {
        drawPulse(this, Color.White.value.toLong(), size.minDimension * 0.32f, 2.5.dp.toPx())
    }
}

internal fun badgeContent(): ComposableBlock = ComposableBlock(0x62616467, false, badgeGlyph)
