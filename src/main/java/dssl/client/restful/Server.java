/*
 * Holds a server's availability in one volatile field, so a state set on a worker thread is seen
 * by UI code. It starts as DISABLED, and each is check compares it with a single state.
 */
package dssl.client.restful;

public class Server {
    public enum AvailabilityState { DISABLED, CONNECTING, AVAILABLE, FAILED }

    private volatile AvailabilityState availability = AvailabilityState.DISABLED;

    public AvailabilityState getAvailability() {
        return availability;
    }

    public void setAvailability(AvailabilityState state) {
        availability = state;
    }

    public boolean isOnline() {
        return availability == AvailabilityState.AVAILABLE;
    }

    public boolean isActiveConnectingNow() {
        return availability == AvailabilityState.CONNECTING;
    }

    public boolean isDisabledConnection() {
        return availability == AvailabilityState.DISABLED;
    }

    public boolean isInactiveConnection() {
        return availability == AvailabilityState.FAILED;
    }
}
