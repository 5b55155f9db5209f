/*
 * Lets screens save the shared cloud's login into the settings.
 */
package dssl.client.screens;

import dssl.client.App;

public abstract class CombinedScreen extends Screen {

    protected void saveCloudLogin() {
        App.get().getCloud().saveLogin();
    }
}
