/*
 * Wakes a parked waiter thread when a result completes. It skips the unpark when completion runs
 * on that same thread, which cannot be parked at that moment.
 */
package unnamed;

import java.util.concurrent.locks.LockSupport;

public final class ThreadWakeResume
        extends BaseWaiter {

    public final Thread waiter;
    public final Resumable continuation;

    public ThreadWakeResume(
            Subscriber subscriber,

            Thread waiter,

            Resumable continuation) {

        super(subscriber, true);

        this.waiter = waiter;

        this.continuation = continuation;

    }

    @Override
    public final void onComplete(Object result) {

        Thread currentThread = Thread.currentThread();

        Thread waiter = this.waiter;

        if (!RuntimeUtils.areEqual(currentThread, waiter)) {

            LockSupport.unpark(waiter);
        }

    }

}
