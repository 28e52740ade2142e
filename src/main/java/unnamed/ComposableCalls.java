/*
 * Static forwarders that let Kotlin code call Compose functions compiled to take Composer and
 * changed-flag arguments, passing the caller's composer through as it is. Calls that take a
 * composer only work during composition on that composer. The node factory and setter accessors
 * return Compose UI's own callbacks, with their types widened to Object.
 */
package unnamed;

import androidx.activity.compose.LocalActivityResultRegistryOwner;
import androidx.activity.result.ActivityResultRegistryOwner;
import androidx.compose.animation.core.AnimateAsStateKt;
import androidx.compose.foundation.interaction.FocusInteractionKt;
import androidx.compose.foundation.interaction.InteractionSource;
import androidx.compose.foundation.interaction.PressInteractionKt;
import androidx.compose.foundation.layout.Arrangement;
import androidx.compose.foundation.layout.BoxKt;
import androidx.compose.foundation.layout.ColumnKt;
import androidx.compose.foundation.layout.ColumnScope;
import androidx.compose.foundation.layout.ColumnScopeInstance;
import androidx.compose.foundation.layout.RowKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.SnapshotStateKt;
import androidx.compose.runtime.State;
import androidx.compose.runtime.saveable.RememberSaveableKt;
import androidx.compose.runtime.saveable.Saver;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.layout.MeasurePolicy;
import androidx.compose.ui.node.ComposeUiNode;
import androidx.compose.ui.node.LayoutNode;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * Calls into Compose that Kotlin code without a @Composable context can't make: composable
 * functions that return a value, called with the caller's Composer as their compiled form takes
 * it, and the @PublishedApi internal pieces of Compose UI's layout nodes, which Java sees as public.
 */
final class ComposableCalls {
    /**
     * Holds only static methods and is never instantiated.
     */
    private ComposableCalls() {
    }

    static MeasurePolicy columnPolicy(Arrangement.Vertical arrangement, Alignment.Horizontal alignment, Composer composer, int changed) {
        return ColumnKt.columnMeasurePolicy(arrangement, alignment, composer, changed);
    }

    static MeasurePolicy rowPolicy(Arrangement.Horizontal arrangement, Alignment.Vertical alignment, Composer composer, int changed) {
        return RowKt.rowMeasurePolicy(arrangement, alignment, composer, changed);
    }

    /**
     * Takes no Composer, so unlike the column and row policies it can be called outside
     * composition.
     */
    static MeasurePolicy boxPolicy(Alignment alignment, boolean propagateMinConstraints) {
        return BoxKt.maybeCachedBoxMeasurePolicy(alignment, propagateMinConstraints);
    }

    /**
     * The returned State changes as the source emits press interactions, and focusedState's State
     * follows focus interactions the same way.
     */
    static State<Boolean> pressedState(InteractionSource source, Composer composer, int changed) {
        return PressInteractionKt.collectIsPressedAsState(source, composer, changed);
    }

    static State<Boolean> focusedState(InteractionSource source, Composer composer, int changed) {
        return FocusInteractionKt.collectIsFocusedAsState(source, composer, changed);
    }

    /** animateFloatAsState(target) with its default spec, threshold, label and listener (mask 0x1e). */
    static State<Float> animatedFloat(float target, Composer composer) {
        // 0x1e is 2+4+8+16, bits 1 to 4, so every parameter but target takes its default and the
        // null and 0f passed here are ignored.
        return AnimateAsStateKt.animateFloatAsState(target, null, 0f, null, null, composer, 0, 0x1e);
    }

    static State<Object> updatedState(Object value, Composer composer) {
        // A changed value of 0 gives no stability hint, so the runtime compares value itself.
        return SnapshotStateKt.rememberUpdatedState(value, composer, 0);
    }

    /** rememberSaveable(inputs, saver, init) with the default key (mask 4). */
    static Object saveable(Object[] inputs, Saver<Object, ? extends Object> saver, Function0<Object> init, Composer composer, int changed) {
        // Mask 4 is bit 2, the key parameter, so the null key is ignored and the default key is
        // used.
        return RememberSaveableKt.<Object>rememberSaveable(inputs, saver, null, init, composer, changed, 4);
    }

    static ActivityResultRegistryOwner resultRegistryOwner(Composer composer) {
        return LocalActivityResultRegistryOwner.INSTANCE.getCurrent(composer, 0);
    }

    static Function0<Object> nodeConstructor() {
        // Each accessor below returns Compose UI's own callback with its node type widened to
        // Object, so untyped callers can hand it to the composer.
        return castFactory(ComposeUiNode.Companion.getConstructor());
    }

    static Function2<Object, Object, Unit> setMeasurePolicy() {
        return castSetter(ComposeUiNode.Companion.getSetMeasurePolicy());
    }

    static Function2<Object, Object, Unit> setCompositionLocals() {
        return castSetter(ComposeUiNode.Companion.getSetResolvedCompositionLocals());
    }

    static Function2<Object, Object, Unit> setCompositeKeyHash() {
        return castSetter(ComposeUiNode.Companion.getSetCompositeKeyHash());
    }

    static Function2<Object, Object, Unit> setModifier() {
        return castSetter(ComposeUiNode.Companion.getSetModifier());
    }

    static boolean isDeactivated(Object node) {
        // node must be a LayoutNode, or the cast throws ClassCastException.
        return ((LayoutNode) node).isDeactivated();
    }

    static ColumnScope columnScope() {
        // The shared ColumnScope receiver for running a column's content outside Column.
        return ColumnScopeInstance.INSTANCE;
    }

    @SuppressWarnings("unchecked")
    private static Function0<Object> castFactory(Function0<?> factory) {
        // Erasure means this cast checks nothing at run time, so an argument of the wrong type
        // fails only when the function itself runs.
        return (Function0<Object>) factory;
    }

    @SuppressWarnings("unchecked")
    private static Function2<Object, Object, Unit> castSetter(Function2<?, ?, Unit> setter) {
        return (Function2<Object, Object, Unit>) setter;
    }
}
