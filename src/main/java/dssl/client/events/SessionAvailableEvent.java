package dssl.client.events;

import dssl.client.restful.Server;

/** A change of the cloud session, with the server's state at the moment it was posted. */
public class SessionAvailableEvent {
    public final Server.AvailabilityState serverAvailabilityState;

    public SessionAvailableEvent(Server.AvailabilityState serverAvailabilityState) {
        this.serverAvailabilityState = serverAvailabilityState;
    }
}
