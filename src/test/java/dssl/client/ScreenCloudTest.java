package dssl.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import cloud.CloudServer;
import dssl.client.restful.Cloud;

import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class ScreenCloudTest {
    private final App app = (App) RuntimeEnvironment.getApplication();
    private CloudServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** Stands in for the device's Google Play services. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesPresent {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return 0;
        }
    }

    @Before
    public void startCloudServer() throws Exception {
        server = new CloudServer();
        server.addAccount(app.getString(R.string.demo_user), app.getString(R.string.demo_password));
        server.addAccount("user@example.com", "secret");
        App.getSettings().edit().putString("cloud_address", server.address()).commit();
    }

    @After
    public void stopCloudServer() {
        server.close();
    }

    /** Also README's start: prints what the screen shows. */
    @Test
    public void startShowsTheInjectedScreen() {
        launch();
        System.out.printf("%s | %s | %s%n", activity.getTitle(), status(), toggle().getText());
        assertEquals("Cloud", activity.getTitle());
        assertEquals("Cloud is off", status());
        assertEquals("Sign in", toggle().getText().toString());
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void emailSignInLocksTheFields() {
        signIn(" user@exam ple.com", "secret");
        assertEquals("Connecting…", status());
        waitFor(() -> cloud().isOnline());
        assertEquals("Connected", status());
        assertTrue(server.sessions.containsValue("user@example.com"));
        assertFalse(field(R.id.cloud_editable_login).isEnabled());
        assertEquals("Sign out", toggle().getText().toString());
        assertEquals(View.GONE, view(R.id.demo_button).getVisibility());
    }

    @Test
    public void wrongPasswordFailsAndEmptyUsernameTurnsTheCloudOff() {
        launch();
        field(R.id.cloud_editable_login).setText("user@example.com");
        field(R.id.cloud_editable_password).setText("wrong");
        field(R.id.cloud_editable_password).onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> cloud().isInactiveConnection());
        assertEquals("Cloud connection failed: wrong user or password", status());
        assertTrue(field(R.id.cloud_editable_login).isEnabled());
        field(R.id.cloud_editable_login).setText("");
        toggle().performClick();
        assertFalse(cloud().enable);
        assertFalse(toggle().isChecked());
    }

    @Test
    public void uncheckingTheToggleSignsOut() {
        signIn("user@example.com", "secret");
        waitFor(() -> cloud().isOnline());
        toggle().performClick();
        assertEquals("Signed out", status());
        assertTrue(field(R.id.cloud_editable_login).isEnabled());
        waitFor(server.sessions::isEmpty);
    }

    @Test
    public void nextStartTakesTheSavedLogin() {
        signIn("user@example.com", "secret");
        app.onCreate();
        launch();
        assertEquals("user@example.com", field(R.id.cloud_editable_login).getText().toString());
        waitFor(() -> cloud().isOnline());
    }

    @Test
    public void demoSignsInAndItsPasswordIsNotShownAgain() {
        launch();
        view(R.id.demo_button).performClick();
        waitFor(() -> server.sessions.containsValue(app.getString(R.string.demo_user)));
        app.onCreate();
        launch();
        assertEquals("", field(R.id.cloud_editable_password).getText().toString());
    }

    @Test
    @Config(shadows = PlayServicesPresent.class)
    public void googleSignInFailsOnNoAccountAndSignsInByGoogleWithOne() {
        launch();
        View google = view(R.id.google_sign_in_button);
        shadowOf(activity).receiveResult(clickGoogle(google), 0, new Intent());
        assertTrue(status().startsWith("Cloud connection failed"));
        assertTrue(google.isEnabled());
        Intent request = clickGoogle(google);
        assertFalse(google.isEnabled());
        assertEquals(app.getString(R.string.google_auth_request), status());
        shadowOf(activity).receiveResult(request, -1, new Intent().putExtra("googleSignInAccount",
                GoogleSignInAccount.fromAccount(new Account("g@example.com", "com.google"))));
        waitFor(() -> cloud().isOnline());
        assertEquals("g@example.com", field(R.id.cloud_editable_login).getText().toString());
        assertEquals(Cloud.AuthenticationMethod.GOOGLE, cloud().getAuthenticationMethod());
        assertEquals(View.GONE, view(R.id.cloud_editable_password).getVisibility());
        assertTrue(toggle().isChecked());
    }

    @Test
    public void registerOpensTheRegistrationForms() {
        launch();
        view(R.id.cloud_register_button).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(server.address() + "/register", started.getDataString());
    }

    @Test
    public void noEventReachesTheScreenAfterStop() {
        signIn("user@example.com", "secret");
        controller.pause().stop();
        waitFor(() -> cloud().isOnline());
        assertEquals("Connecting…", status());
    }

    @Test
    @Config(shadows = PlayServicesPresent.class)
    public void featureTogglesAndRemoteConfig() {
        App.getSettings().edit().putBoolean("jds_project", true).putBoolean("registration_enabled", false).commit();
        launch();
        assertEquals(View.GONE, view(R.id.demo_button).getVisibility());
        assertEquals(View.GONE, view(R.id.cloud_register_button).getVisibility());
        assertEquals(View.GONE, view(R.id.google_sign_in_button).getVisibility());
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Map.of("registration_enabled", true));
        launch();
        assertEquals(View.VISIBLE, view(R.id.google_sign_in_button).getVisibility());
    }

    private void launch() {
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, start).setup();
        activity = controller.get();
    }

    private void signIn(String user, String password) {
        launch();
        field(R.id.cloud_editable_login).setText(user);
        field(R.id.cloud_editable_password).setText(password);
        toggle().performClick();
    }

    private Intent clickGoogle(View google) {
        ((ViewGroup) google).getChildAt(0).performClick();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private Cloud cloud() {
        return app.getCloud();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private EditText field(int id) {
        return ((TextInputLayout) view(id)).getEditText();
    }

    private MaterialButton toggle() {
        return activity.findViewById(R.id.cloud_sign_button);
    }

    private String status() {
        return ((TextView) view(R.id.cloud_connection_state)).getText().toString();
    }

    /** Waits for the cloud's thread, then hands its events to the main thread. */
    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            LockSupport.parkNanos(10_000_000);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }
}
