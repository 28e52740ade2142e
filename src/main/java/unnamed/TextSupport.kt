package unnamed

import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.ParagraphStyle
import androidx.compose.ui.text.PlatformParagraphStyle
import androidx.compose.ui.text.PlatformSpanStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontSynthesis
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.intl.LocaleList
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextGeometricTransform
import androidx.compose.ui.text.style.TextIndent
import androidx.compose.ui.text.style.TextMotion
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType
import androidx.compose.ui.unit.dp

// Text styles. Value-class slots (text units, alignments, ...) arrive as their compiled Long or Int
// values; 0 in an Int slot is the placeholder for "not given".

/**
 * The constant among values whose compiled Int is raw (a value class hashes as its underlying
 * value), or fallback.
 */
private fun <T> valueOf(values: List<T>, raw: Int, fallback: T): T = values.firstOrNull { it.hashCode() == raw } ?: fallback

/** A TextUnit from its packed form: the unit type in bits 32-39 (1 sp, 2 em), the float value in the low 32 bits. */
internal fun textUnitOf(packed: Long): TextUnit {
    val value = java.lang.Float.intBitsToFloat((packed and 0xffffffffL).toInt())
    return when (packed and 0xff00000000L) {
        0x100000000L -> TextUnit(value, TextUnitType.Sp)
        0x200000000L -> TextUnit(value, TextUnitType.Em)
        else -> TextUnit.Unspecified
    }
}

typealias TextStyleSpec = TextStyle

val TextStyle.Companion.DEFAULT: TextStyle
    get() = Default

/**
 * style.copy(...) for the slots mask leaves given, in TextStyle.copy's bit order: 1 color,
 * 2 fontSize, 4 fontWeight, 8 fontStyle, 0x20 fontFamily, 0x80 letterSpacing, 0x8000 textAlign,
 * 0x20000 lineHeight. Every other slot keeps the style's value.
 */
fun TextStyle.Companion.copyWith(
    style: TextStyle,
    color: Long,
    fontSize: Long,
    fontWeight: FontWeight?,
    fontStyle: FontStyle?,
    letterSpacing: Long,
    fontFamily: FontFamily?,
    lineHeight: Long,
    textAlign: TextAlign?,
    mask: Int
): TextStyle = style.copy(
    color = if ((mask and 1) == 0) packedColor(color) else style.color,
    fontSize = if ((mask and 2) == 0) textUnitOf(fontSize) else style.fontSize,
    fontWeight = if ((mask and 4) == 0) fontWeight else style.fontWeight,
    fontStyle = if ((mask and 8) == 0) fontStyle else style.fontStyle,
    fontFamily = if ((mask and 0x20) == 0) fontFamily else style.fontFamily,
    letterSpacing = if ((mask and 0x80) == 0) textUnitOf(letterSpacing) else style.letterSpacing,
    textAlign = if ((mask and 0x8000) == 0 && textAlign != null) textAlign else style.textAlign,
    lineHeight = if ((mask and 0x20000) == 0) textUnitOf(lineHeight) else style.lineHeight
)

/** SpanStyle with a brush foreground and a packed background color. */
fun SpanStyleSpec(
    brush: Brush?,
    alpha: Float,
    fontSize: TextUnit,
    fontWeight: FontWeight?,
    fontStyle: FontStyle?,
    fontSynthesis: FontSynthesis?,
    fontFamily: FontFamily?,
    fontFeatureSettings: String?,
    letterSpacing: TextUnit,
    baselineShift: BaselineShift?,
    textGeometricTransform: TextGeometricTransform?,
    localeList: LocaleList?,
    background: Long,
    textDecoration: TextDecoration?,
    shadow: Shadow?,
    platformStyle: PlatformSpanStyle?
): SpanStyle = SpanStyle(
    brush, alpha, fontSize, fontWeight, fontStyle, fontSynthesis, fontFamily, fontFeatureSettings,
    letterSpacing, baselineShift, textGeometricTransform, localeList, packedColor(background),
    textDecoration, shadow, platformStyle
)

/** ParagraphStyle from compiled values; 0 (or any unknown value) in textAlign, textDirection, lineBreak or hyphens means unspecified. */
fun ParagraphStyleSpec(
    textAlign: Int,
    textDirection: Int,
    lineHeight: TextUnit,
    textIndent: TextIndent?,
    platformStyle: PlatformParagraphStyle?,
    lineHeightStyle: LineHeightStyle?,
    lineBreak: Int,
    hyphens: Int,
    textMotion: TextMotion?
): ParagraphStyle = ParagraphStyle(
    textAlign = valueOf(TextAlign.values(), textAlign, TextAlign.Unspecified),
    textDirection = valueOf(
        listOf(TextDirection.Ltr, TextDirection.Rtl, TextDirection.Content, TextDirection.ContentOrLtr, TextDirection.ContentOrRtl),
        textDirection, TextDirection.Unspecified
    ),
    lineHeight = lineHeight,
    textIndent = textIndent,
    platformStyle = platformStyle,
    lineHeightStyle = lineHeightStyle,
    lineBreak = valueOf(listOf(LineBreak.Simple, LineBreak.Heading, LineBreak.Paragraph), lineBreak, LineBreak.Unspecified),
    hyphens = valueOf(listOf(Hyphens.None, Hyphens.Auto), hyphens, Hyphens.Unspecified),
    textMotion = textMotion
)

object FontDefaults {
    @JvmField
    val DEFAULT_FAMILY: FontFamily = FontFamily.Default
}

typealias FontWeightSpec = FontWeight

/** The weight of section header titles. */
val FontWeight.Companion.HEADER_WEIGHT: FontWeight
    get() = Bold

typealias TextUnits = TextUnit

val TextUnit.Companion.UNSPECIFIED: TextUnit
    get() = Unspecified

/** The text a field edits, held in Compose state. */
class TextInputState(initial: String = "") {
    var text: String by mutableStateOf(initial)
}

typealias KeyboardSpec = KeyboardOptions

/** Plain text input that moves on to the next field. */
val KeyboardOptions.Companion.TEXT: KeyboardOptions
    get() = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Next)

/** Password input that finishes the form. */
val KeyboardOptions.Companion.PASSWORD: KeyboardOptions
    get() = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done)

typealias KeyboardActionWrapper = KeyboardActions

/** Keyboard actions whose done, go, search and send actions submit; next and previous keep moving focus. */
fun KeyboardActionWrapper(submit: Callback0): KeyboardActions {
    val onSubmit: androidx.compose.foundation.text.KeyboardActionScope.() -> kotlin.Unit = { submit() }
    return KeyboardActions(onDone = onSubmit, onGo = onSubmit, onSearch = onSubmit, onSend = onSubmit)
}

/** The decoration a field may be wrapped in; null draws the bare field. */
typealias FieldDecorator = @Composable (innerTextField: @Composable () -> kotlin.Unit) -> kotlin.Unit

object TextViews {
    /**
     * Text with Material Text's compiled parameters, drawn by foundation's BasicText. defaults
     * marks the parameters not given (bit 2 modifier, 4 color, 0x10 fontSize, 0x100 letterSpacing,
     * 0x800 lineHeight, 0x1000 overflow, 0x2000 softWrap, 0x4000 maxLines, 0x8000 minLines,
     * 0x20000 style). The color falls back to the style's color or brush, then to white.
     */
    fun text(
        text: String,
        modifier: Modifier?,
        color: Long,
        fontSize: Long,
        letterSpacing: Long,
        lineHeight: Long,
        overflow: Int,
        softWrap: Boolean,
        maxLines: Int,
        minLines: Int,
        style: TextStyle?,
        composer: UiComposer,
        changed: Int,
        changed1: Int,
        defaults: Int
    ) {
        val baseStyle = if ((defaults and 0x20000) != 0 || style == null) TextStyle.Default else style
        val givenColor = if ((defaults and 4) != 0) Color.Unspecified else packedColor(color)
        val textColor = when {
            givenColor != Color.Unspecified -> givenColor
            baseStyle.color != Color.Unspecified || baseStyle.brush != null -> Color.Unspecified
            else -> Color.White
        }
        val mergedStyle = baseStyle.merge(
            TextStyle(
                color = textColor,
                fontSize = if ((defaults and 0x10) != 0) TextUnit.Unspecified else textUnitOf(fontSize),
                letterSpacing = if ((defaults and 0x100) != 0) TextUnit.Unspecified else textUnitOf(letterSpacing),
                lineHeight = if ((defaults and 0x800) != 0) TextUnit.Unspecified else textUnitOf(lineHeight)
            )
        )
        val resolvedModifier = if ((defaults and 2) != 0 || modifier == null) Modifier else modifier
        val resolvedOverflow = valueOf(listOf(TextOverflow.Clip, TextOverflow.Ellipsis, TextOverflow.Visible), if ((defaults and 0x1000) != 0) 0 else overflow, TextOverflow.Clip)
        val resolvedSoftWrap = (defaults and 0x2000) != 0 || softWrap
        val resolvedMaxLines = if ((defaults and 0x4000) != 0) Int.MAX_VALUE else maxLines
        val resolvedMinLines = if ((defaults and 0x8000) != 0) 1 else minLines
        val content: @Composable () -> kotlin.Unit = {
            BasicText(
                text = text,
                modifier = resolvedModifier,
                style = mergedStyle,
                overflow = resolvedOverflow,
                softWrap = resolvedSoftWrap,
                maxLines = resolvedMaxLines,
                minLines = resolvedMinLines
            )
        }
        runComposable(content, composer)
    }
}

object TextFieldViews {
    /**
     * A BasicTextField editing state.text. The Boolean is readOnly; lineLimits chooses single or
     * multi-line input.
     */
    fun plainField(
        state: TextInputState,
        modifier: Modifier,
        readOnly: Boolean,
        textStyle: TextStyle,
        keyboard: KeyboardOptions,
        actions: KeyboardActions,
        lineLimits: TextFieldLineLimits,
        interactions: MutableInteractionSource,
        cursorBrush: Brush,
        decorator: FieldDecorator?,
        composer: UiComposer,
        changed: Int
    ) {
        val multiLine = lineLimits as? TextFieldLineLimits.MultiLine
        val content: @Composable () -> kotlin.Unit = {
            InputField(
                state, modifier, readOnly, textStyle, keyboard, actions, multiLine == null,
                multiLine?.maxHeightInLines ?: 1, multiLine?.minHeightInLines ?: 1,
                VisualTransformation.None, interactions, cursorBrush, decorator
            )
        }
        runComposable(content, composer)
    }
}

object ComposeFunctions {
    /** A semantics node is enabled unless it carries the Disabled property. */
    fun isNodeEnabled(node: SemanticsNode): Boolean = !node.config.contains(SemanticsProperties.Disabled)

    fun borderOf(modifier: Modifier, width: Float, color: Long, shape: Shape): Modifier =
        modifier.border(width.dp, packedColor(color), shape)

    /**
     * A single-line password field editing state.text, shown masked with obfuscationCharacter
     * ('\u0000' means the default bullet). Obfuscation mode 2 shows the text; the others mask every
     * character. The Boolean is readOnly.
     */
    fun passwordField(
        state: TextInputState,
        modifier: Modifier,
        readOnly: Boolean,
        textStyle: TextStyle,
        keyboard: KeyboardOptions,
        actions: KeyboardActions,
        interactions: MutableInteractionSource,
        cursorBrush: Brush,
        obfuscationMode: Int,
        obfuscationCharacter: Char,
        decorator: FieldDecorator?,
        composer: UiComposer,
        changed: Int
    ) {
        val transformation = if (obfuscationMode == 2) {
            VisualTransformation.None
        } else {
            PasswordVisualTransformation(if (obfuscationCharacter == '\u0000') '\u2022' else obfuscationCharacter)
        }
        val passwordKeyboard = keyboard.copy(keyboardType = KeyboardType.Password, autoCorrectEnabled = false)
        val content: @Composable () -> kotlin.Unit = {
            InputField(
                state, modifier, readOnly, textStyle, passwordKeyboard, actions, true, 1, 1,
                transformation, interactions, cursorBrush, decorator
            )
        }
        runComposable(content, composer)
    }
}

@Composable
private fun InputField(
    state: TextInputState,
    modifier: Modifier,
    readOnly: Boolean,
    textStyle: TextStyle,
    keyboard: KeyboardOptions,
    actions: KeyboardActions,
    singleLine: Boolean,
    maxLines: Int,
    minLines: Int,
    transformation: VisualTransformation,
    interactions: MutableInteractionSource,
    cursorBrush: Brush,
    decorator: FieldDecorator?
) {
    BasicTextField(
        value = state.text,
        onValueChange = { state.text = it },
        modifier = modifier,
        readOnly = readOnly,
        textStyle = textStyle,
        keyboardOptions = keyboard,
        keyboardActions = actions,
        singleLine = singleLine,
        maxLines = if (singleLine) 1 else maxLines,
        minLines = minLines,
        visualTransformation = transformation,
        interactionSource = interactions,
        cursorBrush = cursorBrush,
        decorationBox = decorator ?: { innerTextField -> innerTextField() }
    )
}

/** Runs a composable lambda on the caller's composer, as compiled code calls one. */
@Suppress("UNCHECKED_CAST")
internal fun runComposable(content: @Composable () -> kotlin.Unit, composer: UiComposer) {
    (content as (Composer, Int) -> kotlin.Unit).invoke(composer.composer, 0)
}
