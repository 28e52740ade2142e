package unnamed;

public final class SuspendContinuation extends ContinuationBase {
    public int label;
    public Object result;
    public final GestureScope owner;

    public SuspendContinuation(GestureScope gestureScope, ContinuationBase continuationImpl) {
        super(continuationImpl);
        this.owner = gestureScope;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the sign bit of label before re-entering execute with this continuation and the
        // stored result.
        this.label |= Integer.MIN_VALUE;
        return this.owner.execute(0L, null, this);
    }
}
