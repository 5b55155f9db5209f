package com.google.firebase.remoteconfig;

import java.util.Map;

/**
 * Stand-in for Firebase's remote config, which the registry does not serve: the app's values are
 * the defaults it sets at start; the remote side (in a test, the test) may set them anew.
 */
public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
    private volatile Map<String, Object> values = Map.of();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    /**
     * Sets values at once and returns nothing, unlike Firebase's asynchronous Task.
     */
    public void setDefaultsAsync(Map<String, Object> defaults) {
        values = Map.copyOf(defaults);
    }

    public boolean getBoolean(String key) {
        return Boolean.TRUE.equals(values.get(key));
    }
}
