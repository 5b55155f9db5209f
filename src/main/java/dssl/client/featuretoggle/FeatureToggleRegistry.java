package dssl.client.featuretoggle;

import dssl.client.App;
import dssl.client.R;

/** The build's feature toggles: the app's settings, with their defaults in resources. */
public final class FeatureToggleRegistry {
    private FeatureToggleRegistry() {
    }

    public static boolean isRegistrationEnabled() {
        return isOn("registration_enabled", R.bool.registration_enabled);
    }

    public static boolean isJDSProject() {
        return isOn("jds_project", R.bool.jds_project);
    }

    private static boolean isOn(String key, int defaultValue) {
        return App.getSettings().getBoolean(key, App.get().getResources().getBoolean(defaultValue));
    }
}
