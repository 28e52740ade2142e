/*
 * Captures every argument of a ComposeRunner.run call except the scope, and replays the call each
 * time invoke supplies a ComposeScope, returning Unit.
 */
package unnamed;

import kotlin.Unit;

public final class RecomposeAction
        implements BinaryFunction {
    public final ScopeRef scopeRef;
    public final StateHolder state;
    public final EventHandler handler;
    public final Callback callback;
    public final ComposableLambda content;
    /**
     * Kept as first passed; bit 0 is added only at invoke time, so the stored value stays the same
     * across repeated invocations.
     */
    public final int changedFlags;

    public RecomposeAction(

            ScopeRef scopeRef
            , StateHolder state
            , EventHandler handler
            , Callback callback
            , ComposableLambda content
            , int changedFlags

    ) {

        this.scopeRef = scopeRef;

        this.state = state;

        this.handler = handler;

        this.callback = callback;

        this.content = content;

        this.changedFlags = changedFlags;

    }

    /**
     * The changed argument is ignored. The flags come from the captured changedFlags with bit 0 set
     * (e.g. 4 becomes 5) and go through updateChangedFlags.
     */
    @Override
    public final Object invoke(Object scope, Object changed) {
        ComposeScope composeScope = (ComposeScope) scope;

        // The scope from invoke goes between content and the flags, matching run's parameter
        // order.
        ComposeRunner.run(

                this.scopeRef, this.state, this.handler, callback, this.content, composeScope
                , ComposeUtils.updateChangedFlags(this.changedFlags | 1)
        );

        return Unit.INSTANCE;
    }
}
