package dssl.client.firebase.settings.config;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/** Values of the app's remote config. */
public final class ConfigUtils {
    public static final String REGISTRATION_ENABLED = "registration_enabled";

    private ConfigUtils() {
    }

    public static boolean fetchRegistrationEnabled() {
        return FirebaseRemoteConfig.getInstance().getBoolean(REGISTRATION_ENABLED);
    }
}
