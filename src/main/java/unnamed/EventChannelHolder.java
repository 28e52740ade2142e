/*
 * Pairs an event source with a channel and signals release by sending Unit on that channel from
 * close, so a receiver of channel learns the holder was closed.
 */
package unnamed;

import kotlin.Unit;

public final class EventChannelHolder
        implements Releasable {

    public final EventSource source;
    public final ObserverCallback channel;

    public EventChannelHolder(EventSource source) {
        this.source = source;

        ObserverCallback observerCallback = CoroutineLauncher.createChannel(0, 7, null);
        this.channel = observerCallback;
    }

    @Override
    public final void close() {
        ObserverCallback observerCallback = this.channel;
        Unit unit = Unit.INSTANCE;
        observerCallback.send(unit);
    }

}
