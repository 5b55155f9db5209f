/*
 * Owns the process-wide App instance, the single Cloud and the remote config handle, and reads the
 * "settings" preferences. onCreate must run before any static getter, because each of them goes
 * through instance. It gives registration_enabled a remote default of false, then builds the
 * Cloud, which may start signing in again from saved settings. androidInjector hands the same
 * cloud and remote config to each screen it injects.
 */
package dssl.client;

import android.app.Application;
import android.content.SharedPreferences;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import dagger.android.AndroidInjector;
import dagger.android.HasAndroidInjector;

import dssl.client.firebase.settings.config.ConfigUtils;
import dssl.client.restful.Cloud;
import dssl.client.screens.ScreenCloud;
import dssl.client.screens.ScreenCloud_MembersInjector;

import java.util.Map;

public class App extends Application implements HasAndroidInjector {
    private static App instance;
    private final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
    private Cloud cloud;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        remoteConfig.setDefaultsAsync(Map.of(ConfigUtils.REGISTRATION_ENABLED, false));
        cloud = new Cloud();
        cloud.restoreLogin();
    }

    public static App get() {
        return instance;
    }

    public static SharedPreferences getSettings() {
        return instance.getSharedPreferences("settings", MODE_PRIVATE);
    }

    public static String getCloudAddress() {
        // A cloud_address saved in settings wins over the resource value; the test points requests
        // at its local server this way.
        return getSettings().getString("cloud_address", instance.getString(R.string.cloud_address));
    }

    public Cloud getCloud() {
        return cloud;
    }

    @Override
    public AndroidInjector<Object> androidInjector() {
        // Every target is cast to ScreenCloud, so injecting any other type throws
        // ClassCastException.
        return screen -> ScreenCloud_MembersInjector.create(() -> cloud, () -> remoteConfig).injectMembers((ScreenCloud) screen);
    }
}
