/*
 * Names the four kinds of connect failure the program distinguishes.
 */
package unnamed;

public enum ConnectFailure {

    Subscription,

    NoServers,

    Tunnel,

    Core

}
