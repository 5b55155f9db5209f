/*
 * Turns the cloud's availability into a status line built from string resources.
 */
package dssl.client.util;

import android.content.res.Resources;

import dssl.client.R;
import dssl.client.restful.Cloud;

public final class UiUtils {
    /** The cloud's state as text for the user; a failure comes with its error. */
    public static String getLocalizedConnectionState(Cloud cloud, Resources resources) {
        // DISABLED falls to default. FAILED fills the string's argument with last_error, so in the
        // tests a refused login reads "Failed: wrong user or password".
        return switch (cloud.getAvailability()) {
            case AVAILABLE -> resources.getString(R.string.connected_success);
            case CONNECTING -> resources.getString(R.string.availability_state_cloud_connecting);
            case FAILED -> resources.getString(R.string.availability_state_cloud_failed, cloud.last_error);
            default -> resources.getString(R.string.availability_state_cloud_disabled);
        };
    }
}
