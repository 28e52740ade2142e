/*
 * Draws the receiver's own content first. Then, only when the supplier yields true, it draws the
 * action onto the target, wrapping that second draw in a mirrored transform when enabled is set.
 */
package unnamed;

import kotlin.Unit;

/**
 * Если enabled, флипает
 * Если valueSupplier, рисует
 */
public final class ConditionalDrawAction
        implements Emitter {

    public final ValueSupplier valueSupplier;

    public final boolean enabled;

    public final DrawAction action;

    public final DrawTarget target;

    public ConditionalDrawAction(

            ValueSupplier valueSupplier
            , boolean enabled
            , DrawAction action
            , DrawTarget target

    ) {

        this.valueSupplier = valueSupplier;

        this.enabled = enabled;

        this.action = action;

        this.target = target;

    }

    @Override
    public final Object emit(Object receiver) {

        DrawScope eventScope = (DrawScope) receiver;

        eventScope.drawContent();

        DrawState drawState = eventScope.state;

        DrawState state = drawState;

        // The supplier is read on every emit and must return a non-null Boolean, since the cast
        // result is unboxed.
        if ((Boolean) this.valueSupplier.get()) {

            if (enabled) {

                long l = state.getLayerId();

                Options options = state.options;

                Options graphicsLayer = options;

                // The layer state is saved and a transaction begun before the transform of -1 on x
                // and 1 on y. Both are undone in finally, so the transform does not carry into
                // later drawing even if draw throws.
                long savedState = graphicsLayer.save();

                Transaction transaction = graphicsLayer.getTransaction();

                Transaction transaction2 = transaction;
                transaction2.begin();
                try {

                    ((FlowOperator) graphicsLayer.operator).transform(-1.0F, 1.0F, l);

                    DrawUtils.draw(eventScope, action, target);

                } finally {
                    graphicsLayer.getTransaction().end();

                    graphicsLayer.restore(savedState);
                }

            } else {
                DrawUtils.draw(eventScope, action, target);
            }
        }
        Unit unit = Unit.INSTANCE;
        return unit;
    }

}
