/*
 * Carries the cloud's new availability to listeners; Cloud builds one for each change it posts.
 */
package dssl.client.events;

import dssl.client.restful.Server;

public class SessionAvailableEvent {
    public final Server.AvailabilityState serverAvailabilityState;

    public SessionAvailableEvent(Server.AvailabilityState serverAvailabilityState) {
        this.serverAvailabilityState = serverAvailabilityState;
    }
}
