package unnamed

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The app's dark palette, as packed Compose colors: deep navy surfaces, violet glows, a cyan
 * accent and a red error, with light text that stays readable on all of them.
 */
object Palette {
    @JvmField
    val SURFACE: Long = Color(0xFF10163A).packed()

    @JvmField
    val BORDER: Long = Color(0xFF2E3A70).packed()

    @JvmField
    val GLOW: Long = Color(0xFF6A5CFF).packed()

    @JvmField
    val PRESSED_GLOW: Long = Color(0xFF9C8FFF).packed()

    @JvmField
    val ERROR: Long = Color(0xFFFF4D5E).packed()

    @JvmField
    val ACCENT: Long = Color(0xFF22D3EE).packed()

    @JvmField
    val TEXT_SECONDARY: Long = Color(0xFFA9B4DA).packed()

    /** A faint top-lit sheen laid over a card's surface color. */
    @JvmField
    val CARD_BRUSH: Brush = Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.07f), Color.White.copy(alpha = 0.01f)))

    /** Indigo to violet; white labels on it keep a contrast above 5:1. */
    @JvmField
    val BUTTON_BRUSH: Brush = Brush.horizontalGradient(listOf(Color(0xFF4338CA), Color(0xFF6D28D9)))

    /** White into pale blue, for header titles. */
    @JvmField
    val HEADER_BRUSH: Brush = Brush.horizontalGradient(listOf(Color.White, Color(0xFFBCD0FF)))
}

/** The text styles the pieces use. */
class TypeScale(
    val bodyStyle: TextStyle = TextStyle(color = Color.White, fontSize = 15.sp, lineHeight = 21.sp),
    val buttonStyle: TextStyle = TextStyle(
        color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.4.sp
    ),
    val captionStyle: TextStyle = TextStyle(
        color = packedColor(Palette.TEXT_SECONDARY), fontSize = 13.sp, lineHeight = 18.sp
    ),
    val tagStyle: TextStyle = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp)
)

object TypographyLocals {
    @JvmField
    val LOCAL_TYPOGRAPHY: ProvidableCompositionLocal<TypeScale> = staticCompositionLocalOf { TypeScale() }
}
