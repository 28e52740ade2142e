/*
 * Provides the badge's content block: a 28 dp canvas that draws a white power glyph.
 */
package unnamed

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** The badge's content: a white power glyph. */
private val badgeGlyph: @Composable () -> Unit = {
    Canvas(Modifier.size(28.dp)) {
        // 0.32 of the shorter side is 8.96 dp on this square canvas, and the color is passed as
        // its packed Long.
        drawPowerGlyph(this, Color.White.value.toLong(), size.minDimension * 0.32f, 2.5.dp.toPx())
    }
}

internal fun badgeContent(): ComposableBlock = ComposableBlock(0x62616467, false, badgeGlyph)
