package unnamed;

import kotlin.Unit;

public final class RecomposeAction
        implements BinaryFunction {
    public final ScopeRef scopeRef;
    public final StateHolder scopeId;
    public final EventHandler scopeObserver;
    public final Callback eventListener;
    public final ComposableLambda eventEntry;
    public final int events;

    public RecomposeAction(

            ScopeRef scopeRef
            , StateHolder scopeId
            , EventHandler scopeObserver
            , Callback eventListener
            , ComposableLambda eventEntry
            , int events

    ) {

        this.scopeRef = scopeRef;

        this.scopeId = scopeId;

        this.scopeObserver = scopeObserver;

        this.eventListener = eventListener;

        this.eventEntry = eventEntry;

        this.events = events;

    }

    /**
     * The changed argument is ignored. The flags come from the captured events with bit 0 set
     * (e.g. 4 becomes 5) and go through updateChangedFlags.
     */
    @Override
    public final Object invoke(Object scope, Object changed) {
        ComposeScope composeScope = (ComposeScope) scope;

        ComposeRunner.run(

                this.scopeRef, this.scopeId, this.scopeObserver, eventListener, this.eventEntry, composeScope
                , ComposeUtils.updateChangedFlags(this.events | 1)
        );

        return Unit.INSTANCE;
    }
}
