package dssl.client.screens;

import dssl.client.App;

/** A screen that works on the app's cloud account. */
public abstract class CombinedScreen extends Screen {

    /** Saves the cloud's login so the next start of the app takes it. */
    protected void saveCloudLogin() {
        App.get().getCloud().saveLogin();
    }
}
