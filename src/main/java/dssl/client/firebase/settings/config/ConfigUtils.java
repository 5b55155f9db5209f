/*
 * Names the remote registration key and reads it; App sets its default to false.
 */
package dssl.client.firebase.settings.config;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public final class ConfigUtils {
    public static final String REGISTRATION_ENABLED = "registration_enabled";

    public static boolean fetchRegistrationEnabled() {
        return FirebaseRemoteConfig.getInstance().getBoolean(REGISTRATION_ENABLED);
    }
}
