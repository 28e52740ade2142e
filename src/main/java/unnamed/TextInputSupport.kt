package unnamed

import android.text.Editable
import android.text.Selection
import android.text.SpannableStringBuilder
import android.view.View
import android.view.WindowInsets
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import androidx.annotation.RequiresApi
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isUnspecified
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.PlatformTextInputMethodRequest
import androidx.compose.ui.platform.PlatformTextInputSession
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType
import kotlin.coroutines.CoroutineContext

typealias InputSessionHost = PlatformTextInputSession
typealias ImeOptionsSpec = ImeOptions
typealias ViewSettings = ViewConfiguration
typealias TextFieldStateHolder = TextFieldState
typealias ImeActionCallback = Callback1
typealias FocusCallback = Callback0
typealias CursorCallback = Callback1

/** The text layout of a field in an input session; the session reads nothing from it. */
class LayoutStateHolder

/** The rich content a field in an input session accepts; the session reads nothing from it. */
class ReceiveContentConfig

/**
 * One class in two roles: made with a view, the input method bridge of that view; made with a
 * save and a restore function, a state Saver. kind is the role's number (5 bridge, 24 saver).
 */
open class BridgeHandler private constructor(
    private val view: View?,
    private val saveBlock: Function2<SaverScope, Any?, Any?>?,
    private val restoreBlock: Function1<Any, Any?>?,
    @JvmField val kind: Int,
) : Saver<Any?, Any> {
    constructor(view: View, kind: Int) : this(view, null, null, kind)

    constructor(save: Function2<SaverScope, Any?, Any?>, restore: Function1<Any, Any?>, kind: Int) :
        this(null, save, restore, kind)

    /** The bridged view; only a view-based handler has one. */
    protected val targetView: View
        get() = view ?: throw IllegalStateException("This handler bridges no view")

    /** A bridge saves nothing (null is "nothing to save"). */
    override fun SaverScope.save(value: Any?): Any? = saveBlock?.invoke(this, value)

    override fun restore(value: Any): Any? = restoreBlock?.invoke(value)

    /** Asks the input method to show the keyboard for the view. */
    open fun showSoftInput() {
        val manager = targetView.context.getSystemService(InputMethodManager::class.java)
        manager?.showSoftInput(targetView, 0)
    }
}

/** Made on API 34 and later, where the keyboard is shown through the window's insets controller. */
@RequiresApi(34)
class BridgeHandlerApi34(view: View, kind: Int) : BridgeHandler(view, kind) {
    override fun showSoftInput() {
        val controller = targetView.windowInsetsController
        if (controller != null) {
            controller.show(WindowInsets.Type.ime())
        } else {
            super.showSoftInput()
        }
    }
}

/** The save halves of the value savers: 19 TextRange, 20 Offset, 21 TextUnit, 22 Color, 23 FontWeight. */
class SaveLambda(@JvmField val kind: Int) : Function2<SaverScope, Any?, Any?> {
    override fun invoke(scope: SaverScope, value: Any?): Any? = when (kind) {
        19 -> (value as TextRange).let { arrayListOf(it.start, it.end) }
        20 -> (value as Offset).let { if (it == Offset.Unspecified) false else arrayListOf(it.x, it.y) }
        21 -> (value as TextUnit).let { if (it == TextUnit.Unspecified) false else arrayListOf(it.value, it.type) }
        22 -> (value as Color).let { if (it.isUnspecified) false else it.toArgb() }
        23 -> (value as FontWeight).weight
        else -> throw IllegalArgumentException("Unknown saver kind $kind")
    }
}

/** The restore halves matching SaveLambda: 27 TextRange, 28 Offset, 29 TextUnit, 30 Color, 31 FontWeight. */
open class RestoreLambda(@JvmField val kind: Int) : Function1<Any, Any?> {
    override fun invoke(value: Any): Any? = when (kind) {
        27 -> (value as List<*>).let { TextRange(it[0] as Int, it[1] as Int) }
        28 -> if (value == false) Offset.Unspecified else (value as List<*>).let { Offset(it[0] as Float, it[1] as Float) }
        29 -> if (value == false) TextUnit.Unspecified else (value as List<*>).let { TextUnit(it[0] as Float, it[1] as TextUnitType) }
        30 -> if (value == false) Color.Unspecified else Color(value as Int)
        31 -> FontWeight(value as Int)
        else -> throw IllegalArgumentException("Unknown restore kind $kind")
    }
}

/** Restore kinds numbered from 0: 0 Color, 1 FontWeight. */
class RestoreLambdaAlt(kind: Int) : RestoreLambda(30 + kind)

/**
 * The body of an input session, a suspend lambda run with the session's scope: it shows the
 * keyboard, then serves the input method with a connection that edits fieldState, reports IME
 * actions to onImeAction and cursor-update requests to onCursor, and calls onFocus whenever an
 * input method connects. It never returns; cancelling its scope ends it.
 */
class SessionBlock(
    private val receiveContent: ReceiveContentConfig,
    private val fieldState: TextFieldStateHolder,
    private val layoutState: LayoutStateHolder,
    private val handler: BridgeHandler,
    private val host: InputSessionHost,
    private val imeOptions: ImeOptionsSpec,
    private val onImeAction: Callback1,
    private val onFocus: Callback0,
    private val viewSettings: ViewSettings,
    private val onCursor: Callback1,
    completion: Resumable?,
) : SuspendBody(2, completion), BinaryFunction {
    override fun copy(completion: Resumable?): SuspendBody = SessionBlock(
        receiveContent, fieldState, layoutState, handler, host, imeOptions,
        onImeAction, onFocus, viewSettings, onCursor, completion
    )

    override fun invoke(p1: Any?, p2: Any?): Any? = start(p1, p2)

    override suspend fun body(argument: Any?): Any? = runSession()

    private suspend fun runSession(): Nothing {
        handler.showSoftInput()
        host.startInputMethod(object : PlatformTextInputMethodRequest {
            override fun createInputConnection(outAttributes: EditorInfo): InputConnection {
                outAttributes.applyOptions(imeOptions, fieldState)
                onFocus.invoke()
                return SessionConnection(host.view, fieldState, onImeAction, onCursor)
            }
        })
    }
}

/**
 * The frame of a session function. Its one resumption point (label 1) follows a call that never
 * returns normally, so resuming rethrows that call's failure, or else reports that it returned;
 * either way the outcome goes to completion.
 */
open class SessionFrame(@JvmField val completion: Cont) : Continuation<Any?> {
    @JvmField
    var label = 0

    @JvmField
    var result: Any? = null

    override val context: CoroutineContext
        get() = completion.context

    override fun resumeWith(result: Result<Any?>) {
        this.result = result.getOrElse { FailureResult(it) }
        completion.resumeWith(runCatching {
            MiscFunctions.throwOnFailure(this.result)
            Failures.nothingReturned()
        })
    }
}

/** The frame of startInputSession, resumed after the session it delegated to. */
class StartSessionFrame(completion: Cont) : SessionFrame(completion)

/** ImeAction and the matching EditorInfo action codes. */
private val imeActionCodes = listOf(
    ImeAction.None to EditorInfo.IME_ACTION_NONE,
    ImeAction.Go to EditorInfo.IME_ACTION_GO,
    ImeAction.Search to EditorInfo.IME_ACTION_SEARCH,
    ImeAction.Send to EditorInfo.IME_ACTION_SEND,
    ImeAction.Previous to EditorInfo.IME_ACTION_PREVIOUS,
    ImeAction.Next to EditorInfo.IME_ACTION_NEXT,
    ImeAction.Done to EditorInfo.IME_ACTION_DONE,
)

private fun EditorInfo.applyOptions(options: ImeOptions, state: TextFieldState) {
    var action = imeActionCodes.firstOrNull { it.first == options.imeAction }?.second
        ?: if (options.singleLine) EditorInfo.IME_ACTION_DONE else EditorInfo.IME_ACTION_UNSPECIFIED
    inputType = when (options.keyboardType) {
        KeyboardType.Number -> EditorInfo.TYPE_CLASS_NUMBER
        KeyboardType.Phone -> EditorInfo.TYPE_CLASS_PHONE
        KeyboardType.Uri -> EditorInfo.TYPE_CLASS_TEXT or EditorInfo.TYPE_TEXT_VARIATION_URI
        KeyboardType.Email -> EditorInfo.TYPE_CLASS_TEXT or EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        KeyboardType.Password -> EditorInfo.TYPE_CLASS_TEXT or EditorInfo.TYPE_TEXT_VARIATION_PASSWORD
        KeyboardType.NumberPassword -> EditorInfo.TYPE_CLASS_NUMBER or EditorInfo.TYPE_NUMBER_VARIATION_PASSWORD
        KeyboardType.Decimal -> EditorInfo.TYPE_CLASS_NUMBER or EditorInfo.TYPE_NUMBER_FLAG_DECIMAL
        else -> EditorInfo.TYPE_CLASS_TEXT
    }
    if (options.keyboardType == KeyboardType.Ascii) {
        action = action or EditorInfo.IME_FLAG_FORCE_ASCII
    }
    if (inputType and EditorInfo.TYPE_MASK_CLASS == EditorInfo.TYPE_CLASS_TEXT) {
        if (!options.singleLine) {
            inputType = inputType or EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE
        }
        if (options.autoCorrect) {
            inputType = inputType or EditorInfo.TYPE_TEXT_FLAG_AUTO_CORRECT
        }
    }
    imeOptions = action or EditorInfo.IME_FLAG_NO_FULLSCREEN
    initialSelStart = state.selection.start
    initialSelEnd = state.selection.end
}

/** An input connection whose editable starts as the field's text and writes every edit back to it. */
private class SessionConnection(
    view: View,
    private val state: TextFieldState,
    private val onImeAction: Callback1,
    private val onCursor: Callback1,
) : BaseInputConnection(view, true) {
    private val editable: Editable = SpannableStringBuilder(state.text).also {
        Selection.setSelection(it, state.selection.start, state.selection.end)
    }

    override fun getEditable(): Editable = editable

    override fun commitText(text: CharSequence?, newCursorPosition: Int): Boolean =
        writeBack(super.commitText(text, newCursorPosition))

    override fun setComposingText(text: CharSequence?, newCursorPosition: Int): Boolean =
        writeBack(super.setComposingText(text, newCursorPosition))

    override fun setComposingRegion(start: Int, end: Int): Boolean = writeBack(super.setComposingRegion(start, end))

    override fun finishComposingText(): Boolean = writeBack(super.finishComposingText())

    override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean =
        writeBack(super.deleteSurroundingText(beforeLength, afterLength))

    override fun setSelection(start: Int, end: Int): Boolean = writeBack(super.setSelection(start, end))

    override fun performEditorAction(editorAction: Int): Boolean {
        val action = imeActionCodes.firstOrNull { it.second == editorAction }?.first ?: ImeAction.Default
        onImeAction.invoke(action)
        return true
    }

    override fun requestCursorUpdates(cursorUpdateMode: Int): Boolean {
        onCursor.invoke(cursorUpdateMode)
        return true
    }

    private fun writeBack(handled: Boolean): Boolean {
        val text = editable.toString()
        val start = Selection.getSelectionStart(editable).coerceAtLeast(0)
        val end = Selection.getSelectionEnd(editable).coerceAtLeast(0)
        state.edit {
            if (toString() != text) {
                replace(0, length, text)
            }
            selection = TextRange(start, end)
        }
        return handled
    }
}
