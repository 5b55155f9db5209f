/*
 * Both checks go through App.get and App.getSettings, so App.onCreate must have run first; a value
 * saved under the key always wins over the resource.
 */
package dssl.client.featuretoggle;

import dssl.client.App;
import dssl.client.R;

/** The build's feature toggles: the app's settings, with their defaults in resources. */
public final class FeatureToggleRegistry {
    public static boolean isRegistrationEnabled() {
        return App.getSettings().getBoolean("registration_enabled", App.get().getResources().getBoolean(R.bool.registration_enabled));
    }

    public static boolean isJDSProject() {
        return App.getSettings().getBoolean("jds_project", App.get().getResources().getBoolean(R.bool.jds_project));
    }
}
