package unnamed;

/**
 * Pairs a TunnelReceiver with its SessionState; neither field can be reassigned.
 */
public final class ServicePair {
    public final TunnelReceiver service;
    public final SessionState state;

    public ServicePair(TunnelReceiver service, SessionState sessionState) {
        this.service = service;
        this.state = sessionState;
    }
}
