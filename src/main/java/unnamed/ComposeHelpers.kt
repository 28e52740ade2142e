/*
 * Gathers top-level helpers that call into one another. writeProfile emits a binary profile of
 * per-dex entries in one of several versions through encodeProfileEntries and the write* helpers;
 * readProfileLines parses the line layout back, and the metadata readers fill class ids into
 * existing entries, both decoding ascending ids with readDeltaIndices. Column-major 3x3 matrix
 * helpers feed computeColorMatrix and adaptToWhitePoint. Continuation helpers claim, resume and
 * describe continuations through Unsafe volatile access. The composable functions share one
 * sequence: restart group, dirty bits from changed, shouldExecute, remembered slots read in fixed
 * order, a node emitted through NodeUpdater, and a restart lambda stored in the scope.
 */
@file:JvmName("ComposeHelpers")

package unnamed

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.os.Build
import android.view.View
import sun.misc.Unsafe
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.BitSet
import java.util.Collections
import java.util.Locale
import java.util.TreeMap

var localOwner: OwnerRegistry? = null
val defaultKey: SelectorLambda = SelectorLambda(0)
/**
 * Built once when the file's class loads, so every reference shares these two blocks, each with
 * its own integer key, its own ContentLambda index and the flag false.
 */
val headerCacheA: ComposableBlock = ComposableBlock(954879418, false, ContentLambda(3))
val headerCacheB: ComposableBlock = ComposableBlock(1918065384, false, ContentLambda(4))
/**
 * Zero-length arrays have no elements to change, so one instance of each is shared.
 */
val emptyIntArray: IntArray = IntArray(0)
val emptyLongArray: LongArray = LongArray(0)
val emptyObjectArray: Array<Any?> = arrayOfNulls<Any>(0)
val emptyState: PlaceholderState = PlaceholderState()
val defaultIdentity: IdentityLambda = IdentityLambda(2)
/**
 * The path shape GradientBadge both clips to and draws its border in.
 */
val defaultProvider: PathShape = PathShape(OutlineLambda(1))
val emptyStackTrace: Array<StackTraceElement> = arrayOf()
val profileMagicA: ByteArray = byteArrayOf(112, 114, 111, 0)
val profileMagicB: ByteArray = byteArrayOf(112, 114, 109, 0)
/**
 * The five savers share the trailing 24 and differ in the indices of their save and restore
 * lambdas; colorSaver and fontWeightSaver take their restore side from RestoreLambdaAlt.
 */
val textRangeSaver: BridgeHandler = BridgeHandler(SaveLambda(19), RestoreLambda(27), 24)
val offsetSaver: BridgeHandler = BridgeHandler(SaveLambda(20), RestoreLambda(28), 24)
val textUnitSaver: BridgeHandler = BridgeHandler(SaveLambda(21), RestoreLambda(29), 24)
val colorSaver: BridgeHandler = BridgeHandler(SaveLambda(22), RestoreLambdaAlt(0), 24)
val fontWeightSaver: BridgeHandler = BridgeHandler(SaveLambda(23), RestoreLambdaAlt(1), 24)
/**
 * An empty store: size 0 with zero-length key and value arrays.
 */
val emptyRenderState: LongKeyedStore = LongKeyedStore(0, LongArray(0), arrayOf<Any>())
val emptyLayoutCache: LayoutCache = LayoutCache()

/**
 * Serializes entries into one uncompressed body and checks it against a size computed beforehand.
 * Each entry needs its key bytes plus 16 header bytes, 2 bytes per class id, hotMethodRegionSize
 * bytes of method ids and a bitmap of 2 bits per method rounded up to whole bytes. The hot region
 * size is taken from the entry, not measured, so it must equal what writeMethodIds emits (4 bytes
 * per method with flag bit 1), and classSetSize must equal classIds.size; otherwise the final
 * check throws.
 */
@Throws(IOException::class)
fun encodeProfileEntries(entries: Array<DexEntry>, version: ByteArray): ByteArray {
    var expectedSize = 0
    for (entry in entries) {
        // The 16 fixed bytes are the 2 + 2 + 4 + 4 + 4 header fields that writeLineHeader writes
        // before the key.
        val keySize = profileKey(entry.apkName, entry.dexName, version).toByteArray(StandardCharsets.UTF_8).size + 16
        val lineSize = entry.classSetSize * 2 + keySize + entry.hotMethodRegionSize
        // Rounds 2 bits per method up to whole bytes: with numMethodIds = 10, (20 + 7) and -8 = 24
        // and 24 / 8 = 3 bytes; with 4 methods, (8 + 7) and -8 = 8 gives 1 byte.
        expectedSize += ((entry.numMethodIds * 2 + 7) and 7.inv()) / 8 + lineSize
    }
    val byteArrayOutputStream = ByteArrayOutputStream(expectedSize)
    // The interleaved version writes each entry's header directly followed by its data; every
    // other version writes all headers first and then all data blocks, in the same entry order.
    if (version.contentEquals(SharedUtils.VERSION_COMPRESSED_INTERLEAVED)) {
        for (entry in entries) {
            writeLineHeader(byteArrayOutputStream, entry, profileKey(entry.apkName, entry.dexName, version))
            writeLineData(byteArrayOutputStream, entry)
        }
    } else {
        for (entry in entries) {
            writeLineHeader(byteArrayOutputStream, entry, profileKey(entry.apkName, entry.dexName, version))
        }
        for (entry in entries) {
            writeLineData(byteArrayOutputStream, entry)
        }
    }
    // A mismatch means an entry's stored sizes disagree with its contents; throwing here stops a
    // body whose header sizes would misdirect a reader.
    if (byteArrayOutputStream.size() != expectedSize) {
        throw IllegalStateException("The bytes saved do not match expectation. actual=" + byteArrayOutputStream.size() + " expected=" + expectedSize)
    }
    return byteArrayOutputStream.toByteArray()
}

/**
 * Chooses a connector: the identity connector with tag 1 when both sides are the same instance,
 * the RGB-specific connector when both models equal the packed RGB id, and a generic connector
 * with tag 0 otherwise.
 */
fun connectColorSpaces(source: ColorSpaceDef, destination: ColorSpaceDef): SpaceConnector {
    // Reference equality only: two distinct but equal spaces go on to the model checks.
    return if (source === destination) {
        IdentityConnector(source, source, 1)
    } else if (ComposeStatics.packedEquals(source.model, 12884901888L) && ComposeStatics.packedEquals(destination.model, 12884901888L)) {
        // Both casts require spaces carrying this model id to be RgbSpace instances; any other
        // class throws ClassCastException.
        RgbSpaceConnector(source as RgbSpace, destination as RgbSpace)
    } else {
        SpaceConnector(source, destination, 0)
    }
}

/**
 * Builds the key stored for a dex entry. The two plain versions separate with ':' and all others
 * with '!'. An empty apkName returns dexName with the other separator swapped in; classes.dex
 * returns apkName alone; a bare dexName is joined to apkName; a dexName already holding a
 * separator is normalized to this version's separator. For example base.apk with classes2.dex
 * gives base.apk!classes2.dex for a non-plain version and base.apk:classes2.dex for a plain one.
 */
fun profileKey(apkName: String, dexName: String, version: ByteArray): String {
    val plainByteCount = SharedUtils.VERSION_PLAIN_BYTE_COUNT
    val plainShortCount = SharedUtils.VERSION_PLAIN_SHORT_COUNT
    val delimiter =
        if (version.contentEquals(plainShortCount) || version.contentEquals(plainByteCount)) ":" else "!"
    // Exactly one of the two delimiter checks below matches, so an empty apkName always returns
    // from this branch.
    if (apkName.length <= 0) {
        if ("!" == delimiter) {
            return dexName.replace(":", "!")
        }
        if (":" == delimiter) {
            return dexName.replace("!", ":")
        }
    } else {
        // The primary dex is keyed by the apk name alone, for example base.apk with no suffix.
        if (dexName == "classes.dex") {
            return apkName
        }
        if (!dexName.contains("!") && !dexName.contains(":")) {
            // A bare name ending in .apk is not joined and falls through to be returned unchanged.
            if (!dexName.endsWith(".apk")) {
                return StringBuilder(apkName)
                    .append(if (version.contentEquals(plainShortCount) || version.contentEquals(plainByteCount)) ":" else "!")
                    .append(dexName)
                    .toString()
            }
        } else {
            if ("!" == delimiter) {
                return dexName.replace(":", "!")
            }
            if (":" == delimiter) {
                return dexName.replace("!", ":")
            }
        }
    }
    // Reached only when apkName is non-empty and dexName is a separator-free name ending in .apk.
    return dexName
}

/**
 * Reads the platform's emoji consistency set by reflection so the code also runs where
 * android.text.EmojiConsistency does not exist. A null result, a set holding anything other than
 * IntArray elements, or any Throwable (missing class or method, failed invoke, failed cast) yields
 * the shared immutable Collections.EMPTY_SET.
 */
fun loadEmojiConsistencySet(): Set<*> {
    return try {
        val result = Class.forName("android.text.EmojiConsistency").getMethod("getEmojiConsistencySet")
            .invoke(null) ?: return Collections.EMPTY_SET
        val set = result as Set<*>
        // all on an empty set is true, so an empty platform set is returned as itself.
        if (set.all { element -> element is IntArray }) set else Collections.EMPTY_SET
    } catch (e: Throwable) {
        Collections.EMPTY_SET
    }
}

/**
 * Uses System.identityHashCode, so the text ignores any overridden hashCode; an identity hash of
 * 255 gives ff.
 */
fun identityHexString(obj: Any?): String {
    return Integer.toHexString(System.identityHashCode(obj))
}

/**
 * Claims the cancellable continuation cached in a DispatchedCont's reusable slot, or creates one.
 * The slot is read and swapped with Unsafe volatile operations at DispatchedCont.REUSABLE_OFFSET.
 * A continuation that is not a DispatchedCont gets a new CancellableCont(1, ...); an empty slot,
 * or a cached continuation completed with an idempotent resume, leads to a new CancellableCont(2,
 * ...). The only null return follows Failures.failState on a slot value of an unexpected kind.
 */
fun claimReusableCancellableCont(continuation: ContImpl): CancellableCont? {
    if (continuation !is DispatchedCont) {
        return CancellableCont(1, continuation)
    }
    val dispatched = continuation
    val claimed = SharedConstants.REUSABLE_CLAIMED
    val reusableOffset = DispatchedCont.REUSABLE_OFFSET
    var unsafe: Unsafe = UnsafeAccess.UNSAFE
    var result: CancellableCont? = null
    var previous: CancellableCont? = null
    outer@ while (true) {
        unsafe = UnsafeAccess.UNSAFE
        val current = unsafe.getObjectVolatile(dispatched, reusableOffset)
        result = null
        // An empty slot is marked with the claimed sentinel and nothing is reused, so the code
        // after the loop creates a new continuation.
        if (current == null) {
            unsafe.putObjectVolatile(dispatched, reusableOffset, claimed)
            previous = null
            break
        }
        // The CAS retries as long as the slot still holds the same cached continuation; once
        // another thread has changed it, the outer loop re-reads the slot.
        if (current is CancellableCont) {
            do {
                unsafe = UnsafeAccess.UNSAFE
                if (unsafe.compareAndSwapObject(dispatched, DispatchedCont.REUSABLE_OFFSET, current, claimed)) {
                    previous = current
                    break@outer
                }
            } while (unsafe.getObjectVolatile(dispatched, reusableOffset) === current)
            continue
        }
        // The claimed sentinel or a Throwable in the slot matches no case here, so the loop
        // re-reads the slot until it holds null or a continuation.
        if (current !== claimed && current !is Throwable) {
            Failures.failState(current, "Inconsistent state ")
            return null
        }
    }
    // A reused continuation is reset before being handed out, unless its state is a completed
    // result with an idempotent resume token; that one is detached from its parent and a new
    // continuation is created instead.
    if (previous != null) {
        val stateOffset = CancellableCont.STATE_OFFSET
        val state = unsafe.getObjectVolatile(previous, stateOffset)
        if (state is CompletedCont && state.idempotentResume != null) {
            previous.detachChild()
        } else {
            // Reset the reused continuation to its initial decision and active state
            unsafe.putIntVolatile(previous, CancellableCont.DECISION_OFFSET, 536870911)
            unsafe.putObjectVolatile(previous, stateOffset, ActiveMarker.INSTANCE)
            result = previous
        }
        if (result != null) {
            return result
        }
    }
    return CancellableCont(2, continuation)
}

/**
 * Appends one LayerElement to modifier. Only alpha and shape depend on the arguments; origin is
 * the center default, both shadow colors are ShadowDefaults.COLOR and the strategy is AUTO on
 * every call.
 */
fun clippingLayer(modifier: UiModifier, alpha: Float, shape: ShapeSpec, mask: Int): UiModifier {
    // Mask bit 4 forces full alpha, and bit 0x800 forces the rectangle shape. clipToShape
    // passes 0xFE7FF, which has bit 4 set and bit 0x800 clear, so its 0 alpha becomes 1.0 and its
    // shape is kept.
    val resolvedAlpha = if ((mask and 4) != 0) 1.0f else alpha
    val origin = OriginDefaults.CENTER
    val resolvedShape = if ((mask and 0x800) != 0) SharedConstants.RECTANGLE_SHAPE else shape
    val shadowColor = ShadowDefaults.COLOR
    val strategy = LayerStrategy.AUTO
    return modifier.then(LayerElement(resolvedAlpha, origin, resolvedShape, shadowColor, shadowColor, strategy))
}

/**
 * Draws a radial glow: a circle whose brush fades from color at the given alpha at center to
 * transparent at the radius.
 */
fun drawGlow(scope: CanvasScope, color: Long, center: Long, alpha: Float) {
    val size: Long = scope.currentSize()
    // size packs width in the high 32 bits and height in the low 32 bits as float bits; masking
    // with 0x7fffffff clears each sign bit. The radius is 0.6 of the larger side, so a 200 by 100
    // area gives 120.
    val radius = Math.max(
        java.lang.Float.intBitsToFloat(((size shr 32) and 0x7fffffffL).toInt()),
        java.lang.Float.intBitsToFloat((size and 0x7fffffffL).toInt())
    ) * 0.6f
    val stops = arrayOf(
        ColorValue(ColorValue.withAlpha(color, alpha)),
        ColorValue(ColorValue.TRANSPARENT)
    )
    val colors = MixedHelpers.listOfItems(stops)
    CanvasScope.drawCircleDefault(scope, RadialBrush(colors, center, radius), radius, center, 120)
}

/**
 * Inverts a 3x3 matrix stored column-major (indices 0 to 2 are the first column) by dividing the
 * adjugate by the determinant. For the identity, det is 1 and the result is the identity again.
 */
fun invertMatrix3(matrix: FloatArray): FloatArray {
    val m0: Float = matrix[0]
    val m3: Float = matrix[3]
    val m6: Float = matrix[6]
    val m1: Float = matrix[1]
    val m4: Float = matrix[4]
    val m7: Float = matrix[7]
    val m2: Float = matrix[2]
    val m5: Float = matrix[5]
    val m8: Float = matrix[8]
    // c0 to c2 are the cofactors of the first row; the determinant expands along that row, and
    // divided by it they become the first column of the inverse.
    val c0: Float = (m4 * m8) - (m7 * m5)
    val c1: Float = (m7 * m2) - (m1 * m8)
    val c2: Float = (m1 * m5) - (m4 * m2)
    // When det is 0, every division below gives an infinity or NaN.
    val det: Float = (m0 * c0) + (m3 * c1) + (m6 * c2)
    // The result has matrix.size entries with only the first 9 written; an input shorter than 9
    // has already thrown when its entries were read above.
    val inverse: FloatArray = FloatArray(matrix.size)
    inverse[0] = c0 / det
    inverse[1] = c1 / det
    inverse[2] = c2 / det
    inverse[3] = ((m6 * m5) - (m3 * m8)) / det
    inverse[4] = ((m8 * m0) - (m6 * m2)) / det
    inverse[5] = ((m2 * m3) - (m5 * m0)) / det
    inverse[6] = ((m3 * m7) - (m6 * m4)) / det
    inverse[7] = ((m6 * m1) - (m7 * m0)) / det
    inverse[8] = ((m0 * m4) - (m3 * m1)) / det
    return inverse
}

/**
 * A context without a job element counts as active.
 */
fun isJobActive(scope: TaskScope): Boolean {
    val job = scope.scopeContext().getElement(UiConstants.JOB_KEY) as JobHandle?
    return if (job != null) {
        job.active()
    } else {
        true
    }
}

/**
 * Returns modifier itself when every element passes SelectorLambda(19), without opening any group;
 * otherwise folds it through FoldLambda, starting from the empty modifier, inside a group keyed
 * 1219399079.
 */
fun materializeModifier(composer: UiComposer, modifier: UiModifier): UiModifier {
    if (modifier.all(SelectorLambda(19))) {
        return modifier
    }
    composer.startGroup(1219399079, null, 0, null)
    val folded = modifier.foldIn(FoldLambda(composer, 4), EmptyModifier.INSTANCE) as UiModifier
    composer.end(false)
    return folded
}

/**
 * Every call opens and closes one replace group, so the slot layout is the same whether or not
 * materializeModifier opens its inner group.
 */
fun materializeInGroup(composer: UiComposer, modifier: UiModifier): UiModifier {
    composer.startReplaceGroup(439770924)
    val wrapped = materializeModifier(composer, modifier)
    composer.end(false)
    return wrapped
}

/**
 * Multiplies two column-major 3x3 matrices as lhs times rhs, so product[col * 3 + row] is that row
 * of lhs dotted with that column of rhs. With lhs the identity the product equals rhs.
 */
fun multiplyMatrix3(lhs: FloatArray, rhs: FloatArray): FloatArray {
    val product: FloatArray = FloatArray(9)
    // If either array has fewer than 9 entries the all-zero matrix is returned instead of
    // throwing.
    if (lhs.size >= 9 && rhs.size >= 9) {
        val a0: Float = lhs[0]
        val b0: Float = rhs[0]

        val a3: Float = lhs[3]
        val b1: Float = rhs[1]
        val a6: Float = lhs[6]
        val b2: Float = rhs[2]
        product[0] = (a0 * b0) + (a3 * b1) + (a6 * b2)
        val a1: Float = lhs[1]
        val a4: Float = lhs[4]
        val a7: Float = lhs[7]
        val a2: Float = lhs[2]
        val a5: Float = lhs[5]
        val a8: Float = lhs[8]
        product[1] = (a1 * b0) + (a4 * b1) + (a7 * b2)
        product[2] = (a2 * b0) + (a5 * b1) + (a8 * b2)
        val b3: Float = rhs[3]
        val b4: Float = rhs[4]
        val b5: Float = rhs[5]
        product[3] = (a0 * b3) + (a3 * b4) + (a6 * b5)
        product[4] = (a1 * b3) + (a4 * b4) + (a7 * b5)
        product[5] = (b3 * a2) + (b4 * a5) + (b5 * a8)
        val b6: Float = rhs[6]
        val b7: Float = rhs[7]
        val b8: Float = rhs[8]
        product[6] = (a0 * b6) + (a3 * b7) + (a6 * b8)
        product[7] = (a1 * b6) + (a4 * b7) + (a7 * b8)
        product[8] = (b6 * a2) + (b7 * a5) + (b8 * a8)
    }
    return product
}

/**
 * Multiplies a column-major 3x3 matrix by a column vector and writes the result back into vector,
 * which is also returned. The caller's array is therefore changed; computeColorMatrix relies on
 * this for its white points.
 */
fun transformVector3(matrix: FloatArray, vector: FloatArray): FloatArray {
    // Short inputs return vector untouched.
    if (matrix.size < 9 || vector.size < 3) {
        return vector
    }
    // The three components are copied first because vector is overwritten in place.
    val x: Float = vector[0]
    val y: Float = vector[1]
    val z: Float = vector[2]
    vector[0] = (matrix[0] * x) + (matrix[3] * y) + (matrix[6] * z)
    vector[1] = (x * matrix[1]) + (y * matrix[4]) + (z * matrix[7])
    vector[2] = (x * matrix[2]) + (y * matrix[5]) + (z * matrix[8])
    return vector
}

/**
 * Builds one path through buildPath and strokes it four times in the same color: widths 18, 10, 5
 * and 1.5 at alphas 0.05, 0.09, 0.16 and 0.75. The widest and faintest stroke is drawn first, so
 * each narrower, stronger stroke lands on top.
 */
fun drawGlowingStroke(scope: CanvasScope, color: Long, buildPath: Callback1) {
    val path = PathFactory.create()
    buildPath.call(path)
    val layers = arrayOf(
        ValuePair(DpValue(18.0f), 0.05f),
        ValuePair(DpValue(10.0f), 0.09f),
        ValuePair(DpValue(5.0f), 0.16f),
        ValuePair(DpValue(1.5f), 0.75f)
    )
    for (item in MixedHelpers.listOfItems(layers)) {
        val layer = item as ValuePair
        // Widths are DpValue amounts converted to pixels on each draw through scope.toPx.
        val width: Float = (layer.first as DpValue).value
        CanvasScope.drawPathDefault(
            scope,
            path,
            ColorValue.withAlpha(color, (layer.second as Number).toFloat()),
            StrokeStyle(scope.toPx(width), 0.0f, 1, 0, 26),
            52
        )
    }
}

/**
 * Hand-written suspend state machine. Label 0 builds a SessionBlock from the arguments and runs it
 * through runScopedCoroutine; label 1 is the resume point after that call finishes; any other
 * label fails.
 */
fun runInputSession(
    host: InputSessionHost,
    fieldState: TextFieldStateHolder,
    layoutState: LayoutStateHolder,
    imeOptions: ImeOptionsSpec,
    onImeAction: Callback1,
    onFocus: Callback0,
    handler: BridgeHandler,
    receiveContent: ReceiveContentConfig,
    viewSettings: ViewSettings,
    onCursor: Callback1,
    continuation: Cont
) {
    // A frame whose label has the sign bit set is being re-entered after a suspension, so the bit
    // is cleared and the frame reused; any other continuation is wrapped in a new SessionFrame
    // starting at label 0.
    val frame = if (continuation is SessionFrame && (continuation.label and Int.MIN_VALUE) != 0) {
        continuation.label -= Int.MIN_VALUE
        continuation
    } else {
        SessionFrame(continuation)
    }
    val result = frame.result
    when (frame.label) {
        0 -> {
            MiscFunctions.throwOnFailure(result)
            val block = SessionBlock(
                receiveContent, fieldState, layoutState, handler, host, imeOptions,
                onImeAction, onFocus, viewSettings, onCursor, null
            )
            // The label is advanced before the call so that a later resume enters branch 1 instead
            // of rerunning the block.
            frame.label = 1
            // On suspension control returns at once; the frame is resumed later.
            if (runScopedCoroutine(block, frame) === SuspendMarker.COROUTINE_SUSPENDED) {
                return
            }
        }
        1 -> MiscFunctions.throwOnFailure(result)
        else -> {
            Failures.fail("call to 'resume' before 'invoke' with coroutine")
            return
        }
    }
    // Both an immediate completion at label 0 and a resume at label 1 end here.
    Failures.nothingReturned()
}

/**
 * Picks the API 34 handler when available and then hands its own frame to runInputSession as
 * the continuation. Resuming at label 1 means that call has finished.
 */
fun startInputSession(
    host: InputSessionHost,
    fieldState: TextFieldStateHolder,
    layoutState: LayoutStateHolder,
    imeOptions: ImeOptionsSpec,
    onImeAction: ImeActionCallback,
    onFocus: FocusCallback,
    receiveContent: ReceiveContentConfig,
    viewSettings: ViewSettings,
    onCursor: CursorCallback,
    continuation: Cont
) {
    // Same re-entry scheme as runInputSession: a sign-bit label marks a frame being resumed,
    // anything else gets a new StartSessionFrame.
    val frame = if (continuation is StartSessionFrame && (continuation.label and Int.MIN_VALUE) != 0) {
        continuation.label -= Int.MIN_VALUE
        continuation
    } else {
        StartSessionFrame(continuation)
    }
    val result = frame.result
    // Label 1 only rethrows a failed result and then ends as runInputSession does; any label other
    // than 0 and 1 fails.
    if (frame.label != 0) {
        if (frame.label != 1) {
            Failures.fail("call to 'resume' before 'invoke' with coroutine")
            return
        }
        MiscFunctions.throwOnFailure(result)
        Failures.nothingReturned()
        return
    }
    MiscFunctions.throwOnFailure(result)
    val view: View = host.view
    val handler: BridgeHandler =
        if (Build.VERSION.SDK_INT >= 34) BridgeHandlerApi34(view, 5) else BridgeHandler(view, 5)
    frame.label = 1
    runInputSession(
        host, fieldState, layoutState, imeOptions, onImeAction, onFocus, handler,
        receiveContent, viewSettings, onCursor, frame
    )
}

/**
 * Draws an arc of the given radius around the scope's center and a vertical line above the center,
 * both with strokeWidth. Points and sizes are packed with x or width in the high 32 bits and y or
 * height in the low 32 bits as raw float bits.
 */
fun drawPowerGlyph(scope: CanvasScope, color: Long, radius: Float, strokeWidth: Float) {
    val left = java.lang.Float.intBitsToFloat((scope.center() shr 32).toInt()) - radius
    val top = java.lang.Float.intBitsToFloat((scope.center() and 0xffffffffL).toInt()) - radius
    val topLeft: Long = (java.lang.Float.floatToRawIntBits(left).toLong() shl 32) or
        (java.lang.Float.floatToRawIntBits(top).toLong() and 0xffffffffL)
    // The arc's bounds are a square of side 2 * radius around the center: center (100, 100) with
    // radius 20 gives top-left (80, 80) and size 40 by 40.
    val diameter = 2.0f * radius
    val size: Long = (java.lang.Float.floatToRawIntBits(diameter).toLong() shl 32) or
        (java.lang.Float.floatToRawIntBits(diameter).toLong() and 0xffffffffL)
    scope.drawSweep(color, -60.0f, topLeft, size, StrokeStyle(strokeWidth, 0.0f, 1, 0, 26))
    val startX = java.lang.Float.intBitsToFloat((scope.center() shr 32).toInt())
    // The line runs along the center's x from 1.3 * radius above the center down to 0.1 * radius
    // above it; with the numbers above, from y = 74 to y = 98.
    val startY = java.lang.Float.intBitsToFloat((scope.center() and 0xffffffffL).toInt()) - 1.3f * radius
    val start: Long = (java.lang.Float.floatToRawIntBits(startX).toLong() shl 32) or
        (java.lang.Float.floatToRawIntBits(startY).toLong() and 0xffffffffL)
    val endX = java.lang.Float.intBitsToFloat((scope.center() shr 32).toInt())
    val endY = java.lang.Float.intBitsToFloat((scope.center() and 0xffffffffL).toInt()) - 0.1f * radius
    CanvasScope.drawLineDefault(
        scope,
        color,
        start,
        (java.lang.Float.floatToRawIntBits(endX).toLong() shl 32) or
            (java.lang.Float.floatToRawIntBits(endY).toLong() and 0xffffffffL),
        strokeWidth,
        480
    )
}

/**
 * Decodes count delta-encoded values into running totals, so deltas 3, 2, 5 become 3, 5, 10. A
 * count of 0 returns an empty array without reading. The encoders in this file write the same
 * deltas from ascending ids.
 */
@Throws(IOException::class)
fun readDeltaIndices(stream: ByteArrayInputStream, count: Int): IntArray {
    val indices = IntArray(count)
    var current = 0
    for (index in 0 until count) {
        current += SharedUtils.readUInt(stream, 2).toInt()
        indices[index] = current
    }
    return indices
}

/**
 * Reads the metadata block matching metadataVersion and fills class ids into the entries already
 * read from the profile. Both versions share a layout: a dex count (1 byte in version 1, 2 bytes
 * in version 2), the uncompressed size, the compressed size, then the compressed payload, which is
 * inflated and parsed from memory. Failure paths call Failures.fail and then return null.
 */
@Throws(IOException::class)
fun readProfileMetadata(
    stream: FileInputStream,
    metadataVersion: ByteArray,
    profileVersion: ByteArray,
    entries: Array<DexEntry>
): Array<DexEntry>? {
    val metadataVersionOne = SharedUtils.METADATA_VERSION_1
    if (metadataVersion.contentEquals(metadataVersionOne)) {
        // Version 1 metadata is rejected for sectioned profiles.
        if (!SharedUtils.VERSION_SECTIONED.contentEquals(profileVersion)) {
            if (metadataVersion.contentEquals(metadataVersionOne)) {
                val dexCount = SharedUtils.readUInt(stream, 1).toInt()
                val uncompressedSize = SharedUtils.readUInt(stream, 4)
                val data = SharedUtils.readCompressed(stream, SharedUtils.readUInt(stream, 4).toInt(), uncompressedSize.toInt())
                // read() returns -1 at end of stream, so a stream that ends here passes; a further
                // byte above zero is reported as content after the end.
                if (stream.read() <= 0) {
                    // use closes the in-memory stream even though the block returns from inside
                    // it.
                    ByteArrayInputStream(data).use { input ->
                        return readVersionOneMetadata(input, dexCount, entries)
                    }
                }
                Failures.fail("Content found after the end of file")
                return null
            }
            Failures.fail("Unsupported meta version")
            return null
        }
        Failures.fail("Requires new Baseline Profile Metadata. Please rebuild the APK with Android Gradle Plugin 7.2 Canary 7 or higher")
        return null
    }
    if (metadataVersion.contentEquals(SharedUtils.METADATA_VERSION_2)) {
        val dexCount = SharedUtils.readUInt(stream, 2).toInt()
        val uncompressedSize = SharedUtils.readUInt(stream, 4)
        val data = SharedUtils.readCompressed(stream, SharedUtils.readUInt(stream, 4).toInt(), uncompressedSize.toInt())
        if (stream.read() <= 0) {
            ByteArrayInputStream(data).use { input ->
                return readVersionTwoMetadata(input, profileVersion, dexCount, entries)
            }
        }
        Failures.fail("Content found after the end of file")
        return null
    }
    Failures.fail("Unsupported meta version")
    return null
}

/**
 * Version 1 metadata lists, for every dex, a name length, a class count and the name, and only
 * then the delta-encoded class ids of each dex in the same order. Entries are matched strictly by
 * position and must carry the same dex names as the metadata.
 */
@Throws(IOException::class)
fun readVersionOneMetadata(stream: ByteArrayInputStream, dexCount: Int, entries: Array<DexEntry>): Array<DexEntry>? {
    val available = stream.available()
    // An empty payload returns an empty array, not the given entries.
    if (available == 0) {
        return emptyArray()
    }
    if (dexCount == entries.size) {
        // All headers are read before any class ids because the ids follow the full header list.
        val names = arrayOfNulls<String>(dexCount)
        val classCounts = IntArray(dexCount)
        for (index in 0 until dexCount) {
            val nameLength = SharedUtils.readUInt(stream, 2).toInt()
            classCounts[index] = SharedUtils.readUInt(stream, 2).toInt()
            names[index] = String(SharedUtils.readBytes(stream, nameLength), StandardCharsets.UTF_8)
        }
        for (index in 0 until dexCount) {
            val entry = entries[index]
            if (entry.dexName != names[index]) {
                Failures.fail("Order of dexfiles in metadata did not match baseline")
                return null
            }
            // classSetSize is overwritten from the metadata and then decides how many deltas are
            // read.
            entry.classSetSize = classCounts[index]
            entry.classIds = readDeltaIndices(stream, entry.classSetSize)
        }
        return entries
    }
    Failures.fail("Mismatched number of dex files found in metadata")
    return null
}

/**
 * Version 2 metadata holds one record per dex: a 2-byte field that is read and discarded, the key
 * length, the key, a 4-byte type id count, a class count and that many class id deltas. Records
 * are matched to entries by dex name, not by position, and typeIdCount is stored for every match.
 */
@Throws(IOException::class)
fun readVersionTwoMetadata(
    stream: ByteArrayInputStream,
    profileVersion: ByteArray,
    dexCount: Int,
    entries: Array<DexEntry>
): Array<DexEntry>? {
    if (stream.available() == 0) {
        return emptyArray()
    }
    if (dexCount == entries.size) {
        for (index in 0 until dexCount) {
            SharedUtils.readUInt(stream, 2)
            val nameLength = SharedUtils.readUInt(stream, 2).toInt()
            val key = String(SharedUtils.readBytes(stream, nameLength), StandardCharsets.UTF_8)
            val typeIdCount = SharedUtils.readUInt(stream, 4)
            val classCount = SharedUtils.readUInt(stream, 2).toInt()
            var match: DexEntry? = null
            if (entries.isNotEmpty()) {
                // The dex name is the part of the key after the first '!', or after the first ':'
                // when there is no '!'; base.apk!classes2.dex yields classes2.dex. A separator at
                // index 0, or none at all, keeps the whole key.
                var separator = key.indexOf("!")
                if (separator < 0) {
                    separator = key.indexOf(":")
                }
                val dexName = if (separator > 0) key.substring(separator + 1) else key
                // The first entry with an equal dexName wins.
                for (candidate in entries) {
                    if (candidate.dexName == dexName) {
                        match = candidate
                        break
                    }
                }
            }
            if (match == null) {
                Failures.fail("Missing profile key: " + key)
                return null
            }
            match.typeIdCount = typeIdCount
            // The class ids are read for every record so the stream stays aligned, but stored only
            // for the plain short-count profile version; other versions keep the class data they
            // already have.
            val classIds = readDeltaIndices(stream, classCount)
            if (profileVersion.contentEquals(SharedUtils.VERSION_PLAIN_SHORT_COUNT)) {
                match.classSetSize = classCount
                match.classIds = classIds
            }
        }
        return entries
    }
    Failures.fail("Mismatched number of dex files found in metadata")
    return null
}

/**
 * Parses a compressed-version profile body: a 1-byte dex count, the uncompressed and compressed
 * sizes, then a compressed payload handed to readProfileLines, which puts apkName on every entry.
 * Other versions fail.
 */
@Throws(IOException::class)
fun readVersionOneProfile(stream: FileInputStream, version: ByteArray, apkName: String): Array<DexEntry>? {
    if (version.contentEquals(SharedUtils.VERSION_COMPRESSED)) {
        val dexCount = SharedUtils.readUInt(stream, 1).toInt()
        val uncompressedSize = SharedUtils.readUInt(stream, 4)
        val data = SharedUtils.readCompressed(stream, SharedUtils.readUInt(stream, 4).toInt(), uncompressedSize.toInt())
        if (stream.read() <= 0) {
            ByteArrayInputStream(data).use { input ->
                return readProfileLines(input, apkName, dexCount)
            }
        }
        Failures.fail("Content found after the end of file")
        return null
    }
    Failures.fail("Unsupported version")
    return null
}

/**
 * Parses the body encodeProfileEntries writes in grouped order: every line header first, then each
 * entry's data. A header carries name length, class count, hot region size, checksum and method
 * count before the name, the order writeLineHeader uses. An empty payload gives an empty array.
 */
@Throws(IOException::class)
fun readProfileLines(stream: ByteArrayInputStream, apkName: String, dexCount: Int): Array<DexEntry>? {
    if (stream.available() == 0) {
        return emptyArray()
    }
    val entries = Array(dexCount) {
        val nameLength = SharedUtils.readUInt(stream, 2).toInt()
        val classSetSize = SharedUtils.readUInt(stream, 2).toInt()
        val hotMethodRegionSize = SharedUtils.readUInt(stream, 4)
        val dexChecksum = SharedUtils.readUInt(stream, 4)
        val numMethodIds = SharedUtils.readUInt(stream, 4)
        DexEntry(
            apkName,
            String(SharedUtils.readBytes(stream, nameLength), StandardCharsets.UTF_8),
            dexChecksum,
            classSetSize,
            hotMethodRegionSize.toInt(),
            numMethodIds.toInt(),
            IntArray(classSetSize),
            TreeMap<Int, Int>()
        )
    }
    for (entry in entries) {
        val available = stream.available()
        val hotMethodRegionSize = entry.hotMethodRegionSize
        val numMethodIds = entry.numMethodIds
        val methods = entry.methods
        // regionEnd is the number of bytes that should remain once this entry's hot method region
        // is consumed; reading stops when available() reaches it, which relies on
        // ByteArrayInputStream reporting the exact remaining byte count.
        val regionEnd = available - hotMethodRegionSize
        var methodIndex = 0
        while (stream.available() > regionEnd) {
            // Method indices are deltas from the previous hot method, and every method read here
            // gets flag 1.
            methodIndex += SharedUtils.readUInt(stream, 2).toInt()
            methods.put(methodIndex, 1)
            // Inline cache data is skipped
            var inlineCacheCount = SharedUtils.readUInt(stream, 2).toInt()
            // Inline cache entries are consumed without being stored; a per-pc count of 6 or 7
            // carries no further bytes in this parser.
            while (inlineCacheCount > 0) {
                SharedUtils.readUInt(stream, 2)
                var dexPcCount = SharedUtils.readUInt(stream, 1).toInt()
                if (dexPcCount != 6 && dexPcCount != 7) {
                    while (dexPcCount > 0) {
                        SharedUtils.readUInt(stream, 1)
                        var typeCount = SharedUtils.readUInt(stream, 1).toInt()
                        while (typeCount > 0) {
                            SharedUtils.readUInt(stream, 2)
                            typeCount--
                        }
                        dexPcCount--
                    }
                }
                inlineCacheCount--
            }
        }
        // Overshooting the region means the encoded sizes and the data disagree, so parsing stops
        // with null.
        if (stream.available() != regionEnd) {
            Failures.fail("Read too much data during profile line parse")
            return null
        }
        entry.classIds = readDeltaIndices(stream, entry.classSetSize)
        // The bitmap holds 2 bits per method rounded up to whole bytes. BitSet.valueOf numbers
        // bits from the low bit of byte 0 upward, matching how writeLineData sets them.
        val bits = BitSet.valueOf(SharedUtils.readBytes(stream, ((numMethodIds * 2 + 7) and 7.inv()) / 8))
        for (index in 0 until numMethodIds) {
            // Bit i adds flag 2 and bit i + numMethodIds adds flag 4, merged with flag 1 from the
            // hot region. With 10 methods, a hot method 4 with bits 4 and 14 set ends with flags
            // 7.
            var flags = if (bits.get(index)) 2 else 0
            if (bits.get(index + numMethodIds)) {
                flags = flags or 4
            }
            if (flags != 0) {
                val existing: Int = methods.get(index) ?: 0
                methods.put(index, flags or existing)
            }
        }
    }
    return entries
}

/**
 * Returns a launcher bound to the owner's activity result registry, registering under a key kept
 * by rememberSaveable. Its own remembered slots are read in a fixed order (key factory, holder,
 * launcher, registration lambda, effect), which has to stay the same across compositions. Without
 * any registry owner it calls Failures.fail and returns null.
 */
fun rememberActivityResultLauncher(contract: ResultContract, onResult: Callback1, composer: UiComposer): ManagedLauncher? {
    StateHelpers.rememberUpdated(contract, composer)
    val currentOnResult = StateHelpers.rememberUpdated(onResult, composer)
    val inputs = arrayOfNulls<Any>(0)
    var keyFactory = composer.rememberedValue()
    val empty = Sentinels.EMPTY
    if (keyFactory === empty) {
        keyFactory = KeyFactoryLambda(1)
        composer.updateRememberedValue(keyFactory)
    }
    val key = SharedComposeFunctions.rememberSaveable(
        inputs.copyOf(0), ComposeStatics.AUTO_SAVER, keyFactory as Callback0, composer, 3456
    ) as String
    // The owner comes from the composition local first, otherwise from the context chain; each
    // branch opens its own replace group key, so the two paths keep separate slot groups.
    var owner = composer.consume(ResultRegistryLocals.LOCAL_OWNER) as ResultRegistryOwner?
    if (owner == null) {
        composer.startReplaceGroup(1213380307)
        var context = composer.consume(PlatformLocals.LOCAL_CONTEXT) as Context?
        while (true) {
            // Follows baseContext while the context is a ContextWrapper that is not an owner; the
            // first owner found ends the walk, and reaching a non-wrapper gives null.
            if (context is ContextWrapper) {
                if (context !is ResultRegistryOwner) {
                    context = context.baseContext
                    continue
                }
            } else {
                context = null
            }
            owner = context as ResultRegistryOwner?
            break
        }
    } else {
        composer.startReplaceGroup(1213379439)
    }
    composer.end(false)
    if (owner != null) {
        // The owner is cast to BaseActivity to reach its registry, so an owner of any other class
        // throws ClassCastException.
        val registry = (owner as BaseActivity).resultRegistry
        var holder = composer.rememberedValue()
        if (holder === empty) {
            holder = LauncherHolder()
            composer.updateRememberedValue(holder)
        }
        val launcherHolder = holder as LauncherHolder
        var launcher = composer.rememberedValue()
        if (launcher === empty) {
            launcher = ManagedLauncher(launcherHolder)
            composer.updateRememberedValue(launcher)
        }
        val managedLauncher = launcher as ManagedLauncher
        // The registration lambda is rebuilt when the holder, registry, key, contract or current
        // callback state changes; the effect handle below only when registry, key or contract
        // changes.
        val registrationChanged = composer.changedInstance(launcherHolder) or composer.changedInstance(registry) or
            composer.changed(key) or composer.changedInstance(contract) or composer.changed(currentOnResult)
        var registration = composer.rememberedValue()
        if (registrationChanged || registration === empty) {
            registration = RegisterEffectLambda(launcherHolder, registry, key, contract, currentOnResult, 0)
            composer.updateRememberedValue(registration)
        }
        val registerEffect = registration as Callback1
        val effectChanged = composer.changed(registry) or composer.changed(key) or composer.changed(contract)
        var effect = composer.rememberedValue()
        if (effectChanged || effect === empty) {
            effect = EffectHandle(registerEffect)
            composer.updateRememberedValue(effect)
        }
        effect as EffectHandle
        return managedLauncher
    }
    Failures.fail("No ActivityResultRegistryOwner was provided via LocalActivityResultRegistryOwner")
    return null
}

/**
 * Resumes delegate with the outcome of task's current state: a FailedResult wrapping the exception
 * when the state holds one, otherwise the successful value. In dispatched mode the delegate's
 * resumeWithResult takes over.
 */
fun dispatchResume(task: CancellableCont, delegate: ContImpl, undispatched: Boolean) {
    val state = task.takeState()
    val exception = task.exceptionalResult(state)
    val result: Any? = if (exception != null) {
        FailedResult(exception)
    } else {
        task.successfulResult(state)
    }
    // In undispatched mode the inner continuation is resumed on the current thread, with the
    // thread context set from countOrElement for the duration of the call.
    if (undispatched) {
        val dispatched = delegate as DispatchedCont
        val continuation = dispatched.continuation
        val countOrElement = dispatched.countOrElement
        val context = continuation.currentContext()
        val oldValue = SharedConstants.updateThreadContext(context, countOrElement)
        // A completion object exists only when updateThreadContext returned something other than
        // NO_THREAD_ELEMENTS.
        val completion: UndispatchedCompletion? = if (oldValue !== SharedConstants.NO_THREAD_ELEMENTS) {
            MixedHelpers.undispatchedCompletion(continuation, context, oldValue)
        } else {
            null
        }
        try {
            continuation.resumeWith(result)
        } catch (e: Throwable) {
            // On a throw the context is restored unless a completion exists and clearThreadContext
            // reports false; the exception is then rethrown.
            if (completion == null || completion.clearThreadContext()) {
                SharedConstants.restoreThreadContext(context, oldValue)
            }
            throw e
        }
        // After a normal resume the same rule holds: restoration is skipped only when a completion
        // exists and clearThreadContext returns false.
        if (completion != null && !completion.clearThreadContext()) {
            return
        }
        SharedConstants.restoreThreadContext(context, oldValue)
        return
    }
    delegate.resumeWithResult(result)
}

/**
 * Adds a new ScopeJob when context has no job, so the returned scope can be cancelled through
 * cancelScope and isJobActive checks a real job.
 */
fun createScope(context: TaskContext): ContextScope {
    return ContextScope(if (context.getElement(UiConstants.JOB_KEY) == null) context.plusContext(ScopeJob(null)) else context)
}

/**
 * Codes 0 to 4 map to the listed configs; any other code, negative ones included, falls back to
 * ARGB_8888.
 */
fun bitmapConfigOf(config: Int): Bitmap.Config {
    return when (config) {
        0 -> Bitmap.Config.ARGB_8888
        1 -> Bitmap.Config.ALPHA_8
        2 -> Bitmap.Config.RGB_565
        3 -> Bitmap.Config.RGBA_F16
        4 -> Bitmap.Config.HARDWARE
        else -> Bitmap.Config.ARGB_8888
    }
}

/**
 * Keeps one EffectHandle in the next remembered slot, replacing it on first composition or when
 * key differs from the previous composition; otherwise the earlier handle and its effect stay.
 */
fun disposableEffect(key: Any?, effect: Callback1, composer: UiComposer) {
    val changed = composer.changed(key)
    var remembered = composer.rememberedValue()
    if (changed || remembered === Sentinels.EMPTY) {
        remembered = EffectHandle(effect)
        composer.updateRememberedValue(remembered)
    }
    remembered as EffectHandle
}

/**
 * Describes a continuation for logs: a DispatchedCont uses its own toString; others get toString
 * plus '@' plus the identity hash in hex, such as Foo@1a2b. If toString throws, the text falls
 * back to the class name, '@' and the same hash.
 */
fun debugString(continuation: ContImpl): String {
    if (continuation is DispatchedCont) {
        return continuation.toString()
    }
    // The try yields either the String or a FailedResult carrying the exception, and
    // ResultOps.exceptionOf tells the two apart.
    val text: Any = try {
        continuation.toString() + "@" + identityHexString(continuation)
    } catch (e: Throwable) {
        FailedResult(e)
    }
    return (if (ResultOps.exceptionOf(text) != null)
        StringBuilder(continuation.javaClass.name).append('@').append(identityHexString(continuation)).toString()
    else text) as String
}

/**
 * Card layout: a full-width column with an optional glow in glowColor, clipped to a rounded shape
 * of 16, a surface fill at 55% alpha, the card brush, a 1-wide border in glowColor or
 * Palette.BORDER, and padding 18 on all sides, with content run in column scope. The body builds
 * from EmptyModifier and does not read modifier; the restart block gets EmptyModifier after a run
 * and the caller's modifier after a skip.
 */
fun CardContainer(
    modifier: UiModifier,
    glowColor: ColorValue?,
    content: ComposableBlock,
    composer: UiComposer,
    changed: Int,
    defaults: Int
) {
    composer.startRestartGroup(-1303884095)
    // Bits 1 and 2 (value 6) are always set for the first parameter, so modifier is never
    // compared. glowColor adds 32 when changed and 16 when not, or 0x36 in total when bit 1 of
    // defaults marks it defaulted.
    val dirtyBase = changed or 6
    val colorDefaulted = defaults and 2
    val dirty: Int
    var color: ColorValue?
    if (colorDefaulted != 0) {
        dirty = changed or 0x36
        color = glowColor
    } else {
        color = glowColor
        dirty = dirtyBase or (if (composer.changed(glowColor)) 32 else 16)
    }
    val restartModifier: UiModifier
    // The second argument is false only when dirty masked with 0x93 equals 146. With changed = 0
    // and an unchanged color, dirty is 0x16 and the masked value 0x12 (18), so it is true;
    // reaching 146 also needs bit 7 from the caller's changed and bit 0 clear.
    if (composer.shouldExecute(dirty and 1, (dirty and 0x93) != 146)) {
        // A defaulted glowColor becomes null, so no glow is added and the border uses
        // Palette.BORDER.
        if (colorDefaulted != 0) {
            color = null
        }
        val shape = ShapeFactory.rounded(16.0f)
        val empty = EmptyModifier.INSTANCE
        val fullWidth = ResultContract.fillMaxWidth(empty, 1.0f)
        val glow: UiModifier = if (color != null) {
            ComposeStatics.withGlow(empty, GlowSpec(0.7f, 16.0f, color.value))
        } else {
            empty
        }
        val clipped = clipToShape(fullWidth.then(glow), shape)
        val styled = ComposeFunctions.borderOf(
            brushBackground(colorBackground(ColorValue.withAlpha(Palette.SURFACE, 0.55f), clipped), Palette.CARD_BRUSH),
            1.0f,
            if (color != null) color.value else Palette.BORDER,
            shape
        ).then(PaddingSpec(18.0f, 18.0f, 18.0f, 18.0f))
        val measurePolicy = ColumnLayout.measurePolicyOf(ComposeStatics.ARRANGEMENT_TOP, UiConstants.START_ALIGNMENT, composer, 0)
        val compositeHash = java.lang.Long.hashCode(composer.compoundKeyHash)
        val localMap = composer.currentCompositionLocalMap()
        val materialized = materializeInGroup(composer, styled)
        // Node emission, repeated in the other layouts here: start the node, create it while
        // inserting or reuse the existing one otherwise, then set measure policy, local map,
        // composite hash and the materialized modifier before emitting children and closing with
        // end(true).
        composer.startNode()
        if (composer.inserting) {
            composer.createNode()
        } else {
            composer.useNode()
        }
        NodeUpdater.set(UiConstants.SET_MEASURE_POLICY, composer, measurePolicy)
        NodeUpdater.set(UiConstants.SET_LOCAL_MAP, composer, localMap)
        NodeUpdater.set(UiConstants.SET_COMPOSITE_HASH, composer, compositeHash)
        NodeUpdater.updateCompositeHash(composer)
        NodeUpdater.set(UiConstants.SET_MODIFIER, composer, materialized)
        content.invokeScoped(ColumnScopeImpl.INSTANCE, composer, 54)
        composer.end(true)
        restartModifier = empty
    } else {
        composer.skipToGroupEnd()
        restartModifier = modifier
    }
    val scope = composer.endRestartGroup()
    if (scope != null) {
        // The stored block captures the resolved color, which is null after defaulting.
        scope.updateBlock = CardRestartLambda(restartModifier, color, content, changed, defaults, 1)
    }
}

/**
 * Replaces a NaN x or y with 0 and keeps the other component, so (NaN, 3) becomes (0, 3);
 * infinities pass through unchanged.
 */
fun zeroNaNComponents(offset: Long): Long {
    return SharedComposeFunctions.packOffset(
        if (OffsetMath.xOf(offset).isNaN()) 0.0f else OffsetMath.xOf(offset),
        if (!OffsetMath.yOf(offset).isNaN()) OffsetMath.yOf(offset) else 0.0f
    )
}

/**
 * Button of height 56 with a rounded shape of 12, an animated glow and a click handler sharing one
 * remembered InteractionTracker; label is drawn as white text in the typography's button style. A
 * disabled button fades to alpha 0.45, has glow target 0 and passes enabled false to
 * clickableModifier; a pressed one raises its glow, switches to Palette.PRESSED_GLOW and gains a
 * white border at 60% alpha.
 */
fun PrimaryButton(
    label: String,
    onClick: Callback0,
    modifier: UiModifier,
    enabled: Boolean,
    composer: UiComposer,
    changed: Int,
    defaults: Int
) {
    composer.startRestartGroup(-1420826125)
    // The composer is asked about a parameter only when the caller's changed leaves that
    // parameter's bits zero (6 for label, 0x30 for onClick, 0x180 for modifier, 0xc00 for
    // enabled); it then adds 4, 32, 256 or 2048 when changed and 2, 16, 128 or 1024 when not.
    var dirty = if ((changed and 6) == 0) {
        (if (composer.changed(label)) 4 else 2) or changed
    } else {
        changed
    }
    if ((changed and 0x30) == 0) {
        dirty = dirty or (if (composer.changedInstance(onClick)) 32 else 16)
    }
    if ((changed and 0x180) == 0) {
        dirty = dirty or (if (composer.changed(modifier)) 256 else 128)
    }
    val enabledDefaulted = defaults and 8
    // A defaulted enabled sets 0xc00, and the body then uses true.
    if (enabledDefaulted != 0) {
        dirty = dirty or 0xc00
    } else if ((changed and 0xc00) == 0) {
        dirty = dirty or (if (composer.changedBoolean(enabled)) 2048 else 1024)
    }
    var isEnabled = enabled
    // The flag is false only when dirty masked with 0x493 equals 1170: bits 1, 4, 7 and 10 set and
    // bit 0 clear, meaning every parameter reported unchanged. A changed label adds 4 instead of
    // 2, the masked value becomes 1168, and the flag is true.
    if (composer.shouldExecute(dirty and 1, (dirty and 0x493) != 1170)) {
        if (enabledDefaulted != 0) {
            isEnabled = true
        }
        var remembered = composer.rememberedValue()
        if (remembered === Sentinels.EMPTY) {
            remembered = InteractionTracker()
            composer.updateRememberedValue(remembered)
        }
        val interactions = remembered as InteractionTracker
        val pressed = StateHelpers.collectPressedState(interactions, composer)
        // Glow target: 0 when disabled, 1.8 while pressed, 0.7 otherwise, animated by
        // animateFloat.
        val glowStrength = Animations.animateFloat(
            if (!isEnabled) 0.0f else if (pressed.value) 1.8f else 0.7f,
            composer
        )
        val shape = ShapeFactory.rounded(12.0f)
        val faded = SharedUtils.fadedModifier(modifier, if (isEnabled) 1.0f else 0.45f)
        val glowColor = if (pressed.value) Palette.PRESSED_GLOW else Palette.GLOW
        val strength = glowStrength.value
        val background = brushBackground(
            clipToShape(ComposeStatics.withGlow(faded, GlowSpec(strength, 12.0f, glowColor)), shape),
            Palette.BUTTON_BRUSH
        )
        val isPressed = pressed.value
        val empty = EmptyModifier.INSTANCE
        // Order of the chain: fade, glow, clip, brush fill, optional pressed border, click
        // handling with the shared interactions, then height 56 and padding 22 and 14 applied
        // last.
        val buttonModifier = ResultContract.paddingOf(
            ResultContract.heightOf(
                MixedHelpers.clickableModifier(
                    background.then(
                        if (isPressed) ComposeFunctions.borderOf(empty, 1.0f, ColorValue.withAlpha(ColorValue.WHITE, 0.6f), shape)
                        else empty
                    ),
                    interactions, isEnabled, IndicationSpec(), onClick, 8
                ),
                56.0f
            ),
            22.0f, 14.0f
        )
        val measurePolicy = BoxLayout.measurePolicyOf(UiConstants.BOX_ALIGNMENT, false)
        val compositeHash = java.lang.Long.hashCode(composer.compoundKeyHash)
        val localMap = composer.currentCompositionLocalMap()
        val materialized = materializeInGroup(composer, buttonModifier)
        composer.startNode()
        if (composer.inserting) {
            composer.createNode()
        } else {
            composer.useNode()
        }
        NodeUpdater.set(UiConstants.SET_MEASURE_POLICY, composer, measurePolicy)
        NodeUpdater.set(UiConstants.SET_LOCAL_MAP, composer, localMap)
        NodeUpdater.set(UiConstants.SET_COMPOSITE_HASH, composer, compositeHash)
        NodeUpdater.updateCompositeHash(composer)
        NodeUpdater.set(UiConstants.SET_MODIFIER, composer, materialized)
        val style = composer.consume(TypographyLocals.LOCAL_TYPOGRAPHY).buttonStyle
        // (dirty and 0xe) forwards label's change bits to the text's first parameter, with 0x180
        // added.
        TextViews.text(
            label, null, ColorValue.WHITE, 0L, 0L, 0L, 0, false, 0, 0, style, composer,
            (dirty and 0xe) or 0x180, 0, 131066
        )
        composer.end(true)
    } else {
        composer.skipToGroupEnd()
    }
    val scope = composer.endRestartGroup()
    if (scope != null) {
        // The restart block gets the resolved isEnabled, which is true after a run with enabled
        // defaulted.
        scope.updateBlock = ButtonRestartLambda(label, onClick, modifier, isEnabled, changed, defaults)
    }
}

/**
 * Writes entries in the layout of version and reports whether the version is known. Sectioned
 * output is a section table followed by the section payloads; the compressed and interleaved
 * versions wrap an encodeProfileEntries body; the two plain versions write uncompressed lines with
 * absolute ids. An unrecognized version returns false before anything is written.
 */
fun writeProfile(stream: ByteArrayOutputStream, version: ByteArray, entries: Array<DexEntry>): Boolean {
    val plainShortCount = SharedUtils.VERSION_PLAIN_SHORT_COUNT
    val plainByteCount = SharedUtils.VERSION_PLAIN_BYTE_COUNT
    val sectioned = SharedUtils.VERSION_SECTIONED
    if (version.contentEquals(sectioned)) {
        val sections = ArrayList<ProfileSection>(3)
        val payloads = ArrayList<ByteArray>(3)
        // Dex table section: a 2-byte entry count, then per entry checksum, type id count and
        // method count (4 bytes each), a 2-byte key length and the key. Two entries with 12- and
        // 20-byte keys give 2 + 26 + 34 = 62 bytes.
        val dexSection = ByteArrayOutputStream().use { out ->
            SharedUtils.writeUInt16(out, entries.size)
            var expectedSize = 2
            for (entry in entries) {
                SharedUtils.writeUInt(out, entry.dexChecksum, 4)
                SharedUtils.writeUInt(out, entry.typeIdCount, 4)
                SharedUtils.writeUInt(out, entry.numMethodIds.toLong(), 4)
                val key = profileKey(entry.apkName, entry.dexName, sectioned)
                expectedSize += 14
                val keyLength = key.toByteArray(StandardCharsets.UTF_8).size
                SharedUtils.writeUInt16(out, keyLength)
                expectedSize += keyLength
                out.write(key.toByteArray(StandardCharsets.UTF_8))
            }
            val data = out.toByteArray()
            if (expectedSize != data.size) {
                throw IllegalStateException("Expected size " + expectedSize + ", does not match actual size " + data.size)
            }
            ProfileSection(1, data, false)
        }
        sections.add(dexSection)
        // Class section: per entry its 2-byte index and 2-byte class count, then the ids as deltas
        // from the previous id, so 3, 5, 10 are written as 3, 2, 5. classSetSize must equal
        // classIds.size or the size check throws; ids are expected ascending so every delta is
        // non-negative.
        val classSection = ByteArrayOutputStream().use { out ->
            var expectedSize = 0
            for (index in entries.indices) {
                val entry = entries[index]
                SharedUtils.writeUInt16(out, index)
                expectedSize += 4
                SharedUtils.writeUInt16(out, entry.classSetSize)
                expectedSize += entry.classSetSize * 2
                var previous = 0
                for (classId in entry.classIds) {
                    SharedUtils.writeUInt16(out, classId - previous)
                    previous = classId
                }
            }
            val data = out.toByteArray()
            if (expectedSize != data.size) {
                throw IllegalStateException("Expected size " + expectedSize + ", does not match actual size " + data.size)
            }
            ProfileSection(3, data, true)
        }
        sections.add(classSection)
        val methodSection = ByteArrayOutputStream().use { out ->
            var expectedSize = 0
            for (index in entries.indices) {
                val entry = entries[index]
                var flags = 0
                for (value in entry.methods.values) {
                    flags = flags or value
                }
                val bitmap = ByteArrayOutputStream().use { inner ->
                    writeMethodBitmap(inner, flags, entry)
                    inner.toByteArray()
                }
                val methodIds = ByteArrayOutputStream().use { inner ->
                    writeMethodIds(inner, entry)
                    inner.toByteArray()
                }
                SharedUtils.writeUInt16(out, index)
                val lineSize = bitmap.size + 2 + methodIds.size
                expectedSize += 6
                SharedUtils.writeUInt(out, lineSize.toLong(), 4)
                SharedUtils.writeUInt16(out, flags)
                out.write(bitmap)
                out.write(methodIds)
                expectedSize += lineSize
            }
            val data = out.toByteArray()
            if (expectedSize != data.size) {
                throw IllegalStateException("Expected size " + expectedSize + ", does not match actual size " + data.size)
            }
            ProfileSection(4, data, true)
        }
        sections.add(methodSection)
        // The header holds 12 bytes plus 16 bytes per section before the payloads start
        var offset = 12L + sections.size * 16
        // After the count come, per section, a type id, its payload offset, its stored length and
        // its uncompressed length, 4 bytes each. With three sections the first payload starts at
        // 60, so a 62-byte dex table puts the next payload at 122.
        SharedUtils.writeUInt(stream, sections.size.toLong(), 4)
        for (section in sections) {
            val data = section.data
            // Section types 1 to 5 are written as 0 to 4.
            val typeId = when (section.type) {
                1 -> 0
                2 -> 1
                3 -> 2
                4 -> 3
                5 -> 4
                else -> throw NullPointerException()
            }
            SharedUtils.writeUInt(stream, typeId.toLong(), 4)
            SharedUtils.writeUInt(stream, offset, 4)
            val length: Int
            // The class and method sections are stored compressed and the dex table raw, with 0 in
            // the uncompressed-length field. Offsets advance by the stored length, so they match
            // the payloads either way.
            if (section.compressed) {
                val rawSize = data.size.toLong()
                val compressed = SharedUtils.compress(data)
                payloads.add(compressed)
                SharedUtils.writeUInt(stream, compressed.size.toLong(), 4)
                SharedUtils.writeUInt(stream, rawSize, 4)
                length = compressed.size
            } else {
                payloads.add(data)
                SharedUtils.writeUInt(stream, data.size.toLong(), 4)
                SharedUtils.writeUInt(stream, 0L, 4)
                length = data.size
            }
            offset += length.toLong()
        }
        // Payloads follow the whole table in section order, the order the offsets were computed
        // in.
        for (payload in payloads) {
            stream.write(payload)
        }
    } else {
        val compressedVersion = SharedUtils.VERSION_COMPRESSED
        // Compressed version: a 1-byte entry count, the body's uncompressed size and its
        // compressed size (4 bytes each), then the compressed encodeProfileEntries body in grouped
        // order.
        if (version.contentEquals(compressedVersion)) {
            val body = encodeProfileEntries(entries, compressedVersion)
            SharedUtils.writeUInt(stream, entries.size.toLong(), 1)
            SharedUtils.writeUInt(stream, body.size.toLong(), 4)
            val compressed = SharedUtils.compress(body)
            SharedUtils.writeUInt(stream, compressed.size.toLong(), 4)
            stream.write(compressed)
            return true
        }
        // Plain byte-count version: a 1-byte entry count, then per entry key length, class count,
        // a 4-byte method region size of 4 bytes per method, checksum and key, followed by each
        // method index with a 0 word and the class ids, all absolute rather than delta-encoded.
        if (version.contentEquals(plainByteCount)) {
            SharedUtils.writeUInt(stream, entries.size.toLong(), 1)
            for (entry in entries) {
                val methodsSize = entry.methods.size * 4
                val key = profileKey(entry.apkName, entry.dexName, plainByteCount)
                SharedUtils.writeUInt16(stream, key.toByteArray(StandardCharsets.UTF_8).size)
                SharedUtils.writeUInt16(stream, entry.classIds.size)
                SharedUtils.writeUInt(stream, methodsSize.toLong(), 4)
                SharedUtils.writeUInt(stream, entry.dexChecksum, 4)
                stream.write(key.toByteArray(StandardCharsets.UTF_8))
                for (methodIndex in entry.methods.keys) {
                    SharedUtils.writeUInt16(stream, methodIndex)
                    SharedUtils.writeUInt16(stream, 0)
                }
                for (classId in entry.classIds) {
                    SharedUtils.writeUInt16(stream, classId)
                }
            }
        } else {
            val interleaved = SharedUtils.VERSION_COMPRESSED_INTERLEAVED
            // Same framing as the compressed version, but the body interleaves each header with
            // its data.
            if (version.contentEquals(interleaved)) {
                val body = encodeProfileEntries(entries, interleaved)
                SharedUtils.writeUInt(stream, entries.size.toLong(), 1)
                SharedUtils.writeUInt(stream, body.size.toLong(), 4)
                val compressed = SharedUtils.compress(body)
                SharedUtils.writeUInt(stream, compressed.size.toLong(), 4)
                stream.write(compressed)
                return true
            }
            // Any version left other than plain short-count is unknown, and nothing has been
            // written yet at this point.
            if (!version.contentEquals(plainShortCount)) {
                return false
            }
            // Plain short-count version: a 2-byte entry count, then per entry key length, method
            // count, class count, checksum and key, followed by absolute method indices and
            // absolute class ids.
            SharedUtils.writeUInt16(stream, entries.size)
            for (entry in entries) {
                val methods = entry.methods
                val key = profileKey(entry.apkName, entry.dexName, plainShortCount)
                SharedUtils.writeUInt16(stream, key.toByteArray(StandardCharsets.UTF_8).size)
                SharedUtils.writeUInt16(stream, methods.size)
                SharedUtils.writeUInt16(stream, entry.classIds.size)
                SharedUtils.writeUInt(stream, entry.dexChecksum, 4)
                stream.write(key.toByteArray(StandardCharsets.UTF_8))
                for (methodIndex in methods.keys) {
                    SharedUtils.writeUInt16(stream, methodIndex)
                }
                for (classId in entry.classIds) {
                    SharedUtils.writeUInt16(stream, classId)
                }
            }
        }
    }
    return true
}

/**
 * Badge of 60 by 52 clipped to the shared defaultProvider shape, filled with a two-color gradient
 * and outlined with a 1.5-wide gradient border in the same shape; BADGE_CONTENT is drawn inside a
 * box. Apart from changed, the only input is modifier, which the body does not read.
 */
fun GradientBadge(modifier: UiModifier, composer: UiComposer, changed: Int) {
    val content = SharedConstants.BADGE_CONTENT
    composer.startRestartGroup(-1006018255)
    val dirty = changed or 6
    var restartModifier = modifier
    // dirty is changed with 6 added, so only the caller's bits decide the flag: it is false only
    // when dirty masked with 0x13 equals 18, which needs bit 4 from changed and bit 0 clear.
    if (composer.shouldExecute(dirty and 1, (dirty and 0x13) != 18)) {
        val empty = EmptyModifier.INSTANCE
        val sized = ResultContract.sizeOf(empty, 60.0f, 52.0f)
        val badgeShape = defaultProvider
        val clipped = clipToShape(sized, badgeShape)
        val fillColors = arrayOf(
            ColorValue(ResultContract.colorOf(4284641965L)),
            ColorValue(ResultContract.colorOf(4280230992L))
        )
        val filled = brushBackground(clipped, SentinelValue.gradientOf(MixedHelpers.listOfItems(fillColors)))
        val borderColors = arrayOf(
            ColorValue(ResultContract.colorOf(4290564351L)),
            ColorValue(ResultContract.colorOf(4285160703L))
        )
        val borderBrush = SentinelValue.gradientOf(MixedHelpers.listOfItems(borderColors))
        val bordered = filled.then(BorderElement(1.5f, borderBrush, badgeShape))
        val measurePolicy = BoxLayout.measurePolicyOf(UiConstants.BOX_ALIGNMENT, false)
        val compositeHash = java.lang.Long.hashCode(composer.compoundKeyHash)
        val localMap = composer.currentCompositionLocalMap()
        val materialized = materializeInGroup(composer, bordered)
        composer.startNode()
        if (composer.inserting) {
            composer.createNode()
        } else {
            composer.useNode()
        }
        NodeUpdater.set(UiConstants.SET_MEASURE_POLICY, composer, measurePolicy)
        NodeUpdater.set(UiConstants.SET_LOCAL_MAP, composer, localMap)
        NodeUpdater.set(UiConstants.SET_COMPOSITE_HASH, composer, compositeHash)
        NodeUpdater.updateCompositeHash(composer)
        NodeUpdater.set(UiConstants.SET_MODIFIER, composer, materialized)
        content.invokeContent(composer, 6)
        composer.end(true)
        restartModifier = empty
    } else {
        composer.skipToGroupEnd()
    }
    val scope = composer.endRestartGroup()
    if (scope != null) {
        // A run stores EmptyModifier for the restart and a skip the caller's modifier, as in the
        // other layouts.
        scope.updateBlock = ModifierRestartLambda(restartModifier, changed, 2)
    }
}

/**
 * Writes one entry's data block: hot method ids, class id deltas, then a bitmap of 2 bits per
 * method, where bit i marks flag 2 and bit i + numMethodIds marks flag 4, numbered from the low
 * bit of byte 0. With 10 methods, method 4 with flags 6 sets bit 4 of byte 0 and bit 6 of byte 1
 * (bit 14). readProfileLines reads the block back in this order.
 */
@Throws(IOException::class)
fun writeLineData(stream: ByteArrayOutputStream, entry: DexEntry) {
    writeMethodIds(stream, entry)
    val numMethodIds = entry.numMethodIds
    var previous = 0
    for (classId in entry.classIds) {
        SharedUtils.writeUInt16(stream, classId - previous)
        previous = classId
    }
    // Same size formula as encodeProfileEntries, so the byte count there matches what is written
    // here.
    val bitmap = ByteArray(((numMethodIds * 2 + 7) and 7.inv()) / 8)
    for ((methodIndex, flags) in entry.methods) {
        if ((flags and 2) != 0) {
            bitmap[methodIndex / 8] = (bitmap[methodIndex / 8].toInt() or (1 shl (methodIndex % 8))).toByte()
        }
        if ((flags and 4) != 0) {
            val bit = methodIndex + numMethodIds
            val byteIndex = bit / 8
            bitmap[byteIndex] = ((1 shl (bit % 8)) or bitmap[byteIndex].toInt()).toByte()
        }
    }
    stream.write(bitmap)
}

/**
 * Renders a 48 dp square icon button whose glow and fill follow the pressed state. The
 * label is used only for semantics.
 */
fun GlowIconButton(
    color: Long,
    label: String,
    onClick: Callback0,
    modifier: UiModifier,
    icon: Callback2,
    composer: UiComposer,
    changed: Int
) {
    composer.startRestartGroup(1359237697)
    var dirty = if ((changed and 6) == 0) {
        (if (composer.changedLong(color)) 4 else 2) or changed
    } else {
        changed
    }
    if ((changed and 0x30) == 0) {
        dirty = dirty or (if (composer.changed(label)) 32 else 16)
    }
    // onClick is compared only when the caller left bits 0x180 zero; modifier's bits are always
    // forced to 0xc00, so it is never compared; icon adds 16384 when changed and 8192 when not.
    var flags = (if ((changed and 0x180) == 0) dirty or (if (composer.changedInstance(onClick)) 256 else 128) else dirty) or 0xc00
    if ((changed and 0x6000) == 0) {
        flags = flags or (if (composer.changedInstance(icon)) 16384 else 8192)
    }
    val restartModifier: UiModifier
    // False only when flags masked with 0x2493 equal 9362, meaning every compared parameter
    // reported unchanged and bit 0 is clear.
    if (composer.shouldExecute(flags and 1, (flags and 0x2493) != 9362)) {
        var remembered = composer.rememberedValue()
        val empty = Sentinels.EMPTY
        if (remembered === empty) {
            remembered = InteractionTracker()
            composer.updateRememberedValue(remembered)
        }
        val interactions = remembered as InteractionTracker
        val pressed = StateHelpers.collectPressedState(interactions, composer)
        val glowStrength = Animations.animateFloat(if (pressed.value) 1.6f else 0.35f, composer)
        val shape = ShapeFactory.rounded(12.0f)
        val emptyModifier = EmptyModifier.INSTANCE
        val sized = ResultContract.squareSize(emptyModifier, 48.0f)
        val strength = glowStrength.value
        val clipped = clipToShape(ComposeStatics.withGlow(sized, GlowSpec(strength, 12.0f, color)), shape)
        val bordered = ComposeFunctions.borderOf(
            colorBackground(ColorValue.withAlpha(color, if (pressed.value) 0.3f else 0.12f), clipped),
            1.5f, color, shape
        )
        val clickable = MixedHelpers.clickableModifier(bordered, interactions, false, IndicationSpec(), onClick, 12)
        // Label bits equal to 32 mean the label changed, so the semantics lambda is rebuilt;
        // otherwise the remembered one is kept.
        val labelChanged = (flags and 0x70) == 32
        var semanticsBlock = composer.rememberedValue()
        if (labelChanged || semanticsBlock === empty) {
            semanticsBlock = SemanticsLambda(label, 1)
            composer.updateRememberedValue(semanticsBlock)
        }
        val labeled = Semantics.withSemantics(clickable, semanticsBlock as Callback1)
        val measurePolicy = BoxLayout.measurePolicyOf(UiConstants.BOX_ALIGNMENT, false)
        val compositeHash = java.lang.Long.hashCode(composer.compoundKeyHash)
        val localMap = composer.currentCompositionLocalMap()
        val materialized = materializeInGroup(composer, labeled)
        composer.startNode()
        if (composer.inserting) {
            composer.createNode()
        } else {
            composer.useNode()
        }
        NodeUpdater.set(UiConstants.SET_MEASURE_POLICY, composer, measurePolicy)
        NodeUpdater.set(UiConstants.SET_LOCAL_MAP, composer, localMap)
        NodeUpdater.set(UiConstants.SET_COMPOSITE_HASH, composer, compositeHash)
        NodeUpdater.updateCompositeHash(composer)
        NodeUpdater.set(UiConstants.SET_MODIFIER, composer, materialized)
        val iconSize = ResultContract.squareSize(emptyModifier, 22.0f)
        // The draw lambda is rebuilt when color's bits show a change (4) or icon's bits do
        // (16384).
        val drawChanged = (if ((flags and 0xe) == 4) 1 else 0) or (if ((flags and 0xe000) == 16384) 1 else 0)
        var drawBlock = composer.rememberedValue()
        if (drawChanged != 0 || drawBlock === empty) {
            drawBlock = IconDrawLambda(icon, color)
            composer.updateRememberedValue(drawBlock)
        }
        SharedUtils.drawCanvas(iconSize, drawBlock as Callback1, composer, 6)
        composer.end(true)
        restartModifier = emptyModifier
    } else {
        composer.skipToGroupEnd()
        restartModifier = modifier
    }
    val scope = composer.endRestartGroup()
    if (scope != null) {
        scope.updateBlock = IconButtonRestartLambda(color, label, onClick, restartModifier, icon, changed)
    }
}

/**
 * Writes the 16 fixed header bytes (key length, class count, hot region size, checksum, method
 * count) and then the UTF-8 key, the order readProfileLines parses.
 */
@Throws(IOException::class)
fun writeLineHeader(stream: ByteArrayOutputStream, entry: DexEntry, key: String) {
    SharedUtils.writeUInt16(stream, key.toByteArray(StandardCharsets.UTF_8).size)
    SharedUtils.writeUInt16(stream, entry.classSetSize)
    SharedUtils.writeUInt(stream, entry.hotMethodRegionSize.toLong(), 4)
    SharedUtils.writeUInt(stream, entry.dexChecksum, 4)
    SharedUtils.writeUInt(stream, entry.numMethodIds.toLong(), 4)
    stream.write(key.toByteArray(StandardCharsets.UTF_8))
}

/**
 * Keeps one LaunchedTask built from the composer's effect context and block, replacing it when key
 * changes; an unchanged key keeps the remembered instance.
 */
fun launchedEffect(block: Callback2, composer: UiComposer, key: Any?) {
    val context = composer.effectContext
    val changed = composer.changed(key)
    var remembered = composer.rememberedValue()
    if (changed || remembered === Sentinels.EMPTY) {
        remembered = LaunchedTask(context, block)
        composer.updateRememberedValue(remembered)
    }
    remembered as LaunchedTask
}

/**
 * Writes the method flag bitmap for the method section. Each flag in flags other than 1 gets its
 * own slot of numMethodIds bits, in order of increasing flag value, and a method sets bit slot *
 * numMethodIds + methodIndex when it carries that flag. With flags 6 and 10 methods there are 2
 * slots and 3 bytes; method 4 with flag 4 sets bit 14.
 */
@Throws(IOException::class)
fun writeMethodBitmap(stream: ByteArrayOutputStream, flags: Int, entry: DexEntry) {
    val numMethodIds = entry.numMethodIds
    // Flag 1 is left out of the slot count; methods carrying it are written as ids by
    // writeMethodIds instead.
    val bitmap = ByteArray(((Integer.bitCount(flags and 1.inv()) * numMethodIds + 7) and 7.inv()) / 8)
    for ((methodIndex, methodFlags) in entry.methods) {
        var slot = 0
        var flag = 1
        while (flag <= 4) {
            // slot advances for every flag present in flags whether or not this method carries it,
            // so slot positions are the same for all methods.
            if (flag != 1 && (flag and flags) != 0) {
                if ((flag and methodFlags) == flag) {
                    val bit = slot * numMethodIds + methodIndex
                    val byteIndex = bit / 8
                    bitmap[byteIndex] = ((1 shl (bit % 8)) or bitmap[byteIndex].toInt()).toByte()
                }
                slot++
            }
            flag = flag shl 1
        }
    }
    stream.write(bitmap)
}

/**
 * Draws a full-size canvas with DrawLambda(4), kept in a remembered slot created once; the body
 * does not read modifier.
 */
fun BackgroundCanvas(modifier: UiModifier, composer: UiComposer, changed: Int) {
    composer.startRestartGroup(-2005785130)
    val dirty = changed or 6
    var restartModifier = modifier
    // dirty always has bit 1, so the flag is false exactly when changed has bit 0 clear.
    if (composer.shouldExecute(dirty and 1, (dirty and 3) != 2)) {
        val fillModifier = ResultContract.FILL_MAX_SIZE
        var drawBlock = composer.rememberedValue()
        if (drawBlock === Sentinels.EMPTY) {
            drawBlock = DrawLambda(4)
            composer.updateRememberedValue(drawBlock)
        }
        SharedUtils.drawCanvas(fillModifier, drawBlock as Callback1, composer, 48)
        restartModifier = EmptyModifier.INSTANCE
    } else {
        composer.skipToGroupEnd()
    }
    val scope = composer.endRestartGroup()
    if (scope != null) {
        scope.updateBlock = ModifierRestartLambda(restartModifier, changed, 1)
    }
}

/**
 * Writes the methods with flag bit 1 as 2-byte deltas from the previous such index, each followed
 * by a 2-byte 0, so 4 bytes per method. Indices 2, 7, 9 produce 2, 0, 5, 0, 2, 0. Deltas stay
 * non-negative only when methods iterates keys in ascending order, as the TreeMap built by
 * readProfileLines does.
 */
@Throws(IOException::class)
fun writeMethodIds(stream: ByteArrayOutputStream, entry: DexEntry) {
    var previous = 0
    for ((methodIndex, flags) in entry.methods) {
        if ((flags and 1) == 0) {
            continue
        }
        SharedUtils.writeUInt16(stream, methodIndex - previous)
        SharedUtils.writeUInt16(stream, 0)
        previous = methodIndex
    }
}

/**
 * Labeled text field: a column with a caption-style label above either a password field or a plain
 * field, sharing one remembered InteractionTracker. Border and glow use Palette.ERROR when
 * isError, Palette.ACCENT when focused and Palette.BORDER otherwise, with glow 0.7 whenever
 * focused or in error. secure defaults to false and onSubmit to a remembered
 * DefaultActionLambda(20).
 */
fun LabeledTextField(
    state: TextInputState,
    label: String,
    modifier: UiModifier,
    isError: Boolean,
    secure: Boolean,
    keyboard: KeyboardSpec,
    onSubmit: Callback0,
    composer: UiComposer,
    changed: Int,
    defaults: Int
) {
    composer.startRestartGroup(1683987860)
    // label and isError are always compared through the composer, state only when the caller left
    // bits 6 zero, and modifier's bits are forced to 0x180; keyboard gets no bits of its own, so
    // its share of the comparison comes only from changed.
    var dirty = (if ((changed and 6) == 0) (if (composer.changed(state)) 4 else 2) or changed else changed) or
        (if (composer.changed(label)) 32 else 16) or 0x180 or
        (if (composer.changedBoolean(isError)) 2048 else 1024)
    val secureDefaulted = defaults and 0x10
    if (secureDefaulted != 0) {
        dirty = dirty or 0x6000
    } else if ((changed and 0x6000) == 0) {
        dirty = dirty or (if (composer.changedBoolean(secure)) 16384 else 8192)
    }
    val submitDefaulted = defaults and 0x40
    val flags: Int
    var submit: Callback0
    if (submitDefaulted != 0) {
        flags = dirty or 0x180000
        submit = onSubmit
    } else {
        submit = onSubmit
        flags = dirty or (if (composer.changedInstance(onSubmit)) 1048576 else 524288)
    }
    var isSecure = secure
    val restartModifier: UiModifier
    // False only when flags masked with 0x92493 equal 599186, which needs every compared parameter
    // unchanged and bit 0 clear.
    if (composer.shouldExecute(flags and 1, (0x92493 and flags) != 599186)) {
        if (secureDefaulted != 0) {
            isSecure = false
        }
        val empty = Sentinels.EMPTY
        // A defaulted onSubmit is replaced by a DefaultActionLambda created once and remembered in
        // its own slot.
        if (submitDefaulted != 0) {
            var defaultAction = composer.rememberedValue()
            if (defaultAction === empty) {
                defaultAction = DefaultActionLambda(20)
                composer.updateRememberedValue(defaultAction)
            }
            submit = defaultAction as Callback0
        }
        var remembered = composer.rememberedValue()
        if (remembered === empty) {
            remembered = InteractionTracker()
            composer.updateRememberedValue(remembered)
        }
        val interactions = remembered as InteractionTracker
        val focused = InteractionHelpers.collectFocusedState(interactions, composer, 6)
        val borderColor: Long = if (isError) {
            Palette.ERROR
        } else if (focused.value) {
            Palette.ACCENT
        } else {
            Palette.BORDER
        }
        val glowStrength = Animations.animateFloat(if (!focused.value && !isError) 0.0f else 0.7f, composer)
        val shape = ShapeFactory.rounded(12.0f)
        val emptyModifier = EmptyModifier.INSTANCE
        val fullWidth = ResultContract.fillMaxWidth(emptyModifier, 1.0f)
        val strength = glowStrength.value
        val clipped = clipToShape(ComposeStatics.withGlow(fullWidth, GlowSpec(strength, 12.0f, borderColor)), shape)
        val fieldModifier = ResultContract.paddingOf(
            ComposeFunctions.borderOf(
                colorBackground(ColorValue.withAlpha(ResultContract.colorOf(4278453522L), 0.75f), clipped),
                1.0f, borderColor, shape
            ),
            16.0f, 16.0f
        )
        val typographyLocal = TypographyLocals.LOCAL_TYPOGRAPHY
        val fieldStyle = TextStyleSpec.copyWith(
            composer.consume(typographyLocal).bodyStyle,
            ColorValue.WHITE, 0L, null, null, 0L, null, 0L, null, 16777214
        )
        // submit's bits equal to 1048576 mean it changed, so the keyboard action wrapper is
        // rebuilt; a defaulted submit sets 0x180000, which keeps the remembered wrapper.
        val submitChanged = (0x380000 and flags) == 1048576
        var actions = composer.rememberedValue()
        if (submitChanged || actions === empty) {
            actions = KeyboardActionWrapper(submit)
            composer.updateRememberedValue(actions)
        }
        val keyboardActions = actions as KeyboardActionWrapper
        val measurePolicy = ColumnLayout.measurePolicyOf(ComposeStatics.ARRANGEMENT_TOP, UiConstants.START_ALIGNMENT, composer, 0)
        val compositeHash = java.lang.Long.hashCode(composer.compoundKeyHash)
        val localMap = composer.currentCompositionLocalMap()
        val materialized = materializeInGroup(composer, emptyModifier)
        composer.startNode()
        if (composer.inserting) {
            composer.createNode()
        } else {
            composer.useNode()
        }
        NodeUpdater.set(UiConstants.SET_MEASURE_POLICY, composer, measurePolicy)
        NodeUpdater.set(UiConstants.SET_LOCAL_MAP, composer, localMap)
        NodeUpdater.set(UiConstants.SET_COMPOSITE_HASH, composer, compositeHash)
        NodeUpdater.updateCompositeHash(composer)
        NodeUpdater.set(UiConstants.SET_MODIFIER, composer, materialized)
        val labelStyle = composer.consume(typographyLocal).captionStyle
        val labelColor = Palette.TEXT_SECONDARY
        // (flags shr 3) and 0xe moves label's bits (0x70) into the text's first parameter slot: a
        // changed label's 32 becomes 4.
        TextViews.text(
            label, ResultContract.bottomPadding(7), labelColor, 0L, 0L, 0L, 0, false, 0, 0, labelStyle, composer,
            ((flags shr 3) and 0xe) or 0x30, 0, 131064
        )
        // Each field kind has its own replace group key, so the two branches keep separate slot
        // groups.
        if (isSecure) {
            composer.startReplaceGroup(-1352791451)
            ComposeFunctions.passwordField(
                state, fieldModifier, false, fieldStyle, keyboard, keyboardActions, interactions,
                SolidBrush(Palette.ACCENT), 0, '\u0000', null, composer, (flags and 0xe) or 0x30180000
            )
            composer.end(false)
        } else {
            composer.startReplaceGroup(-1352411794)
            val cursorBrush = SolidBrush(Palette.ACCENT)
            TextFieldViews.plainField(
                state, fieldModifier, false, fieldStyle, keyboard, keyboardActions, SentinelValue.DEFAULT_LIMITS,
                interactions, cursorBrush, null, composer, (flags and 0xe) or 0x6180000
            )
            composer.end(false)
        }
        composer.end(true)
        restartModifier = emptyModifier
    } else {
        composer.skipToGroupEnd()
        restartModifier = modifier
    }
    val scope = composer.endRestartGroup()
    if (scope != null) {
        scope.updateBlock = FieldRestartLambda(state, label, restartModifier, isError, isSecure, keyboard, submit, changed, defaults)
    }
}

/**
 * Clamps value into [0, 1] and stores the result at target[index]. If clamping moved the value by
 * more than 1.05e-6, NaN is stored and 0 returned; otherwise 1. So 0.5 stores 0.5, 1.0000005
 * stores 1.0, and 1.2 or -0.1 store NaN. A NaN input stays NaN through every comparison and
 * returns 0.
 */
fun clampUnitInto(value: Float, target: FloatArray, index: Int): Int {
    var clamped = 0.0f
    // The negated comparison lets NaN through as the value, since NaN < 0 is false.
    if (!(value < 0.0f)) {
        clamped = value
    }
    if (clamped > 1.0f) {
        clamped = 1.0f
    }
    if (Math.abs(clamped - value) > 1.05e-06f) {
        clamped = Float.NaN
    }
    target[index] = clamped
    return if (!clamped.isNaN()) 1 else 0
}

/**
 * Clickable text link of height 48: label in the body style, Palette.ACCENT while pressed and
 * Palette.TEXT_SECONDARY otherwise, padded with 0 and 12. modifier's bits are forced to 0x180 and
 * the body does not read it; label's bits reach the text as flags and 0xe.
 */
fun TextLink(label: String, onClick: Callback0, modifier: UiModifier, composer: UiComposer, changed: Int) {
    composer.startRestartGroup(751407621)
    val dirty = if ((changed and 6) == 0) {
        changed or (if (composer.changed(label)) 4 else 2)
    } else {
        changed
    }
    val flags = (if ((changed and 0x30) == 0) dirty or (if (composer.changedInstance(onClick)) 32 else 16) else dirty) or 0x180
    val restartModifier: UiModifier
    if (composer.shouldExecute(flags and 1, (flags and 0x93) != 146)) {
        var remembered = composer.rememberedValue()
        if (remembered === Sentinels.EMPTY) {
            remembered = InteractionTracker()
            composer.updateRememberedValue(remembered)
        }
        val interactions = remembered as InteractionTracker
        val pressed = StateHelpers.collectPressedState(interactions, composer)
        val style = composer.consume(TypographyLocals.LOCAL_TYPOGRAPHY).bodyStyle
        val textColor = if (pressed.value) Palette.ACCENT else Palette.TEXT_SECONDARY
        val indication = IndicationSpec()
        val emptyModifier = EmptyModifier.INSTANCE
        TextViews.text(
            label,
            ResultContract.paddingDefault(
                ResultContract.heightOf(MixedHelpers.clickableModifier(emptyModifier, interactions, false, indication, onClick, 12), 48.0f),
                0.0f, 12.0f, 1
            ),
            textColor, 0L, 0L, 0L, 0, false, 0, 0, style, composer, flags and 0xe, 0, 131064
        )
        restartModifier = emptyModifier
    } else {
        composer.skipToGroupEnd()
        restartModifier = modifier
    }
    val scope = composer.endRestartGroup()
    if (scope != null) {
        scope.updateBlock = LinkRestartLambda(label, onClick, restartModifier, changed, 6)
    }
}

/**
 * Banner text in the caption style over a color fill at 8% alpha with a 1-wide border at 50%
 * alpha, clipped to a rounded shape of 12 and padded 16 and 12. message and color are always
 * compared through the composer; modifier's bits are forced to 0x30.
 */
fun InfoBanner(changed: Int, color: Long, composer: UiComposer, modifier: UiModifier, message: String) {
    composer.startRestartGroup(742299088)
    val dirty = changed or (if (composer.changed(message)) 4 else 2) or 0x30 or (if (composer.changedLong(color)) 256 else 128)
    val resolvedModifier: UiModifier
    if (composer.shouldExecute(dirty and 1, (dirty and 0x93) != 146)) {
        composer.startDefaults()
        // modifier is kept only when changed has bit 0 set and the defaults are still valid, in
        // which case the defaults group is skipped; in every other run the body starts from
        // EmptyModifier, and that value is also what the restart block receives.
        if ((changed and 1) != 0 && !composer.isDefaultsInvalid()) {
            composer.skipToGroupEnd()
            resolvedModifier = modifier
        } else {
            resolvedModifier = EmptyModifier.INSTANCE
        }
        composer.endDefaults()
        val shape = ShapeFactory.rounded(12.0f)
        val style = composer.consume(TypographyLocals.LOCAL_TYPOGRAPHY).captionStyle
        val textColor = Palette.TEXT_SECONDARY
        val clipped = clipToShape(ResultContract.fillMaxWidth(resolvedModifier, 1.0f), shape)
        TextViews.text(
            message,
            ResultContract.paddingOf(
                ComposeFunctions.borderOf(
                    colorBackground(ColorValue.withAlpha(color, 0.08f), clipped),
                    1.0f, ColorValue.withAlpha(color, 0.5f), shape
                ),
                16.0f, 12.0f
            ),
            textColor, 0L, 0L, 0L, 0, false, 0, 0, style, composer, dirty and 0xe, 0, 131064
        )
    } else {
        composer.skipToGroupEnd()
        resolvedModifier = modifier
    }
    val scope = composer.endRestartGroup()
    if (scope != null) {
        scope.updateBlock = BannerRestartLambda(message, resolvedModifier, color, changed, 0)
    }
}

/**
 * Pill-shaped tag with 50 percent corners: label uppercased and drawn in color with the tag style,
 * over a color fill at 8% alpha and a 1-wide border in color.
 */
fun TagChip(changed: Int, color: Long, composer: UiComposer, modifier: UiModifier, label: String) {
    composer.startRestartGroup(-594477981)
    val dirty = changed or (if (composer.changed(label)) 4 else 2) or (if (composer.changedLong(color)) 32 else 16) or 0x180
    val restartModifier: UiModifier
    if (composer.shouldExecute(dirty and 1, (dirty and 0x93) != 146)) {
        val corner = PercentCorner(50.0f)
        val shape = RoundedShape(corner, corner, corner, corner)
        val upperLabel = label.uppercase(Locale.ROOT)
        val style = composer.consume(TypographyLocals.LOCAL_TYPOGRAPHY).tagStyle
        val emptyModifier = EmptyModifier.INSTANCE
        val clipped = clipToShape(emptyModifier, shape)
        // (dirty shl 3) and 0x380 moves color's bits (0x70) into the text's third parameter slot,
        // its color argument: a changed color's 32 becomes 256, while label's bits fall outside
        // the mask.
        TextViews.text(
            upperLabel,
            ResultContract.paddingOf(
                ComposeFunctions.borderOf(colorBackground(ColorValue.withAlpha(color, 0.08f), clipped), 1.0f, color, shape),
                12.0f, 5.0f
            ),
            color, 0L, 0L, 0L, 0, false, 1, 0, style, composer, (dirty shl 3) and 0x380, 24576, 114680
        )
        restartModifier = emptyModifier
    } else {
        composer.skipToGroupEnd()
        restartModifier = modifier
    }
    val scope = composer.endRestartGroup()
    if (scope != null) {
        scope.updateBlock = BannerRestartLambda(label, color, restartModifier, changed)
    }
}

/**
 * Header row: a 34-square canvas drawn by DrawLambda(5), remembered once, followed by the title
 * uppercased with Locale.ROOT and drawn with the header brush at spOf(21), the header weight,
 * spOf(1.6) letter spacing and bottom padding 14.
 */
fun SectionHeader(title: String, modifier: UiModifier, composer: UiComposer, changed: Int) {
    composer.startRestartGroup(2013567928)
    val dirty = changed or (if (composer.changed(title)) 4 else 2) or 0x30
    val restartModifier: UiModifier
    if (composer.shouldExecute(dirty and 1, (dirty and 0x13) != 18)) {
        val rowAlignment = UiConstants.ROW_ALIGNMENT
        val measurePolicy = RowLayout.measurePolicyOf(ComposeStatics.ARRANGEMENT_START, rowAlignment, composer, 48)
        val compositeHash = java.lang.Long.hashCode(composer.compoundKeyHash)
        val localMap = composer.currentCompositionLocalMap()
        val emptyModifier = EmptyModifier.INSTANCE
        val materialized = materializeInGroup(composer, emptyModifier)
        composer.startNode()
        if (composer.inserting) {
            composer.createNode()
        } else {
            composer.useNode()
        }
        NodeUpdater.set(UiConstants.SET_MEASURE_POLICY, composer, measurePolicy)
        NodeUpdater.set(UiConstants.SET_LOCAL_MAP, composer, localMap)
        NodeUpdater.set(UiConstants.SET_COMPOSITE_HASH, composer, compositeHash)
        NodeUpdater.updateCompositeHash(composer)
        NodeUpdater.set(UiConstants.SET_MODIFIER, composer, materialized)
        val iconSize = ResultContract.squareSize(emptyModifier, 34.0f)
        var drawBlock = composer.rememberedValue()
        if (drawBlock === Sentinels.EMPTY) {
            drawBlock = DrawLambda(5)
            composer.updateRememberedValue(drawBlock)
        }
        SharedUtils.drawCanvas(iconSize, drawBlock as Callback1, composer, 54)
        val upperTitle = title.uppercase(Locale.ROOT)
        val titleModifier = ResultContract.bottomPadding(14)
        val brush = Palette.HEADER_BRUSH
        val fontFamily = FontDefaults.DEFAULT_FAMILY
        val fontWeight = FontWeightSpec.HEADER_WEIGHT
        val fontSize = MiscFunctions.spOf(21)
        val letterSpacing = MiscFunctions.spOf(1.6)
        val unspecifiedColor = ColorValue.UNSPECIFIED
        val lineHeight = TextUnits.UNSPECIFIED
        val spanStyle = SpanStyleSpec(
            brush, Float.NaN, fontSize, fontWeight, null, null, fontFamily, null, letterSpacing,
            null, null, null, unspecifiedColor, null, null, null
        )
        val paragraphStyle = ParagraphStyleSpec(0, 0, lineHeight, null, null, null, 0, 0, null)
        TextViews.text(
            upperTitle, titleModifier, 0L, 0L, 0L, 0L, 0, false, 0, 0,
            TextStyleSpec(spanStyle, paragraphStyle, null), composer, 48, 0, 131068
        )
        composer.end(true)
        restartModifier = emptyModifier
    } else {
        composer.skipToGroupEnd()
        restartModifier = modifier
    }
    val scope = composer.endRestartGroup()
    if (scope != null) {
        scope.updateBlock = HeaderRestartLambda(6, changed, title, restartModifier)
    }
}

/**
 * Returns space re-targeted to SharedUtils.REFERENCE_WHITE_POINT: for an RGB space whose white
 * point differs by 0.001 or more in x or y, a new RgbSpace with an adapted transform and id -1; in
 * every other case the same instance.
 */
fun adaptToWhitePoint(space: ColorSpaceDef): ColorSpaceDef {
    val target = SharedUtils.REFERENCE_WHITE_POINT
    // 12884901888L is the packed id of the RGB color model
    if (ComposeStatics.packedEquals(space.model, 12884901888L)) {
        val rgb = space as RgbSpace
        val whitePoint = rgb.whitePoint
        if (!isNearlyEqual(whitePoint, target)) {
            val targetXyz = target.toXyz()
            // The new transform is the adaptation matrix times rgb.transform, so a color vector
            // goes through the space's own transform first and the adaptation second.
            val transform = multiplyMatrix3(
                computeColorMatrix(ChromaticAdaptation.DEFAULT_ADAPTATION.matrix, whitePoint.toXyz(), targetXyz),
                rgb.transform
            )
            return RgbSpace(
                rgb.name, rgb.primaries, target, transform, rgb.oetf, rgb.eotf,
                rgb.min, rgb.max, rgb.transferParameters, -1
            )
        }
    }
    return space
}

/**
 * Adds the platform set-progress accessibility action, labeled from the semantics action, only
 * when the node is enabled and its config holds a SET_PROGRESS action.
 */
fun addProgressSemantics(info: NodeInfoWrapper, node: SemanticsNodeData) {
    if (ComposeFunctions.isNodeEnabled(node)) {
        val config = node.config
        val key = SemanticsActionKeys.SET_PROGRESS
        val action = config.props.lookup(key) as AccessibilityActionSpec?
        if (action != null) {
            info.addAction(ActionCompat(null, android.R.id.accessibilityActionSetProgress, action.label, null))
        }
    }
}

/**
 * Computes an offset for position within start to end, with separate rules for right-to-left.
 * Left-to-right with start 2 and end 10: position 5 gives 3, position 1 gives 1; start 5, end 8,
 * position 3 gives 0. Right-to-left with start 2 and end 10: position 5 gives 5, position 9 gives
 * 7; start 5, end 8, position 4 gives 3.
 */
fun computeScrollDelta(position: Int, start: Int, end: Int, isRtl: Boolean): Int {
    // An empty or inverted range gives 0 for right-to-left and end - start, zero or negative, for
    // left-to-right.
    if (start >= end) {
        return if (isRtl) 0 else end - start
    }
    if (if (isRtl) end - start > position else start <= position) {
        if (!isRtl) {
            return position - start
        }
    } else {
        if (if (isRtl) start > position else end - start <= position) {
            return if (isRtl) end - start else 0
        }
        if (isRtl) {
            return position - start
        }
    }
    return position
}

fun unwrapBitmap(image: PlatformImage?): Bitmap {
    // Given the parameter type, only null fails this check, and it throws
    // UnsupportedOperationException.
    if (image !is PlatformImage) {
        throw UnsupportedOperationException("Unable to obtain android.graphics.Bitmap")
    }
    return image.bitmap
}

/**
 * Appends a brush background with the color slot 0 and trailing 1, where colorBackground uses 2;
 * note the argument order is modifier first here but color first in colorBackground.
 */
fun brushBackground(modifier: UiModifier, brush: BrushSpec?): UiModifier {
    return modifier.then(BackgroundElement(0L, brush, 1))
}

fun colorBackground(background: Long, modifier: UiModifier): UiModifier {
    return modifier.then(BackgroundElement(background, null, 2))
}

/**
 * Binary search over the first size elements, which must be ascending. Returns the matching index,
 * or low.inv(), which is -(insertion point) - 1, when absent: in [1, 3, 5] target 4 ends with low
 * 2 and returns -3. With duplicates any matching index may be returned.
 */
fun binarySearchInt(values: IntArray, size: Int, target: Int): Int {
    var low = 0
    var high = size - 1
    while (low <= high) {
        // ushr 1 halves the sum as unsigned, so low + high overflowing past Int.MAX_VALUE still
        // gives the right midpoint.
        val mid = (low + high) ushr 1
        val midVal = values[mid]
        if (midVal < target) {
            low = mid + 1
        } else if (midVal <= target) {
            return mid
        } else {
            high = mid - 1
        }
    }
    return low.inv()
}

/**
 * Same search over a LongArray; in [10, 20] target 5 ends with low 0 and returns -1.
 */
fun binarySearchLong(values: LongArray, size: Int, target: Long): Int {
    var low = 0
    var high = size - 1
    while (low <= high) {
        val mid = (low + high) ushr 1
        val midVal = values[mid]
        if (midVal < target) {
            low = mid + 1
        } else if (midVal <= target) {
            return mid
        } else {
            high = mid - 1
        }
    }
    return low.inv()
}

/**
 * Cancels the scope's job with cause; a scope without a job goes to Failures.failState instead.
 * Scopes from createScope always have one.
 */
fun cancelScope(scope: TaskScope, cause: CancelCause?) {
    val job = scope.scopeContext().getElement(UiConstants.JOB_KEY) as JobHandle?
    if (job != null) {
        job.cancel(cause)
        return
    }
    Failures.failState(scope, "Scope cannot be cancelled because it does not have a job: ")
}

/**
 * Builds a chromatic adaptation matrix M^-1 * D * M, with M the column-major matrix and D the
 * diagonal of target-to-source ratios of the two white points after M. Both white point arrays are
 * overwritten by transformVector3. Equal white points give D as the identity and a result equal to
 * the identity up to rounding; a zero source component divides to infinity or NaN.
 */
fun computeColorMatrix(matrix: FloatArray, sourceWhite: FloatArray, targetWhite: FloatArray): FloatArray {
    transformVector3(matrix, sourceWhite)
    transformVector3(matrix, targetWhite)
    val scale = floatArrayOf(
        targetWhite[0] / sourceWhite[0],
        targetWhite[1] / sourceWhite[1],
        targetWhite[2] / sourceWhite[2]
    )
    val inverse = invertMatrix3(matrix)
    val scaleX = scale[0]
    val scaleY = scale[1]
    val scaleZ = scale[2]
    // Each column of matrix is scaled row by row, row r times scale[r], which is D * M in
    // column-major form.
    return multiplyMatrix3(
        inverse,
        floatArrayOf(
            matrix[0] * scaleX, matrix[1] * scaleY, matrix[2] * scaleZ,
            matrix[3] * scaleX, matrix[4] * scaleY, matrix[5] * scaleZ,
            scaleX * matrix[6], scaleY * matrix[7], scaleZ * matrix[8]
        )
    )
}

/**
 * Every caller here clips through clippingLayer with the same mask, so only the shape varies.
 */
fun clipToShape(modifier: UiModifier, shape: ShapeSpec): UiModifier {
    return clippingLayer(modifier, 0.0f, shape, 1042431)
}

/**
 * Compares white points by x and y only, each within a strict 0.001, with the same instance
 * short-circuiting. x values 0.3127 and 0.3135 differ by 0.0008 and pass if y does too.
 */
fun isNearlyEqual(first: WhitePointSpec, second: WhitePointSpec): Boolean {
    if (first === second) {
        return true
    }
    return Math.abs(first.x - second.x) < 0.001f && Math.abs(first.y - second.y) < 0.001f
}

/**
 * Starts block undispatched in a ScopedCoroutine sharing continuation's context, returning the
 * block's result or the suspension marker that runInputSession checks for.
 */
fun runScopedCoroutine(block: Callback2, continuation: ContImpl): Any? {
    val coroutine = ScopedCoroutine(continuation, continuation.contextOf())
    return MiscFunctions.startUndispatchedOrReturn(coroutine, true, coroutine, block)
}
