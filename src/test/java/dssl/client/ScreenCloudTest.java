/*
 * Runs MainActivity under Robolectric against a local HTTP CloudServer and checks the cloud screen
 * from end to end. It covers the title and labels, e-mail, demo and Google sign-in, failures,
 * sign-out, the registration link, feature toggles and remote config. Each test starts a fresh
 * server and writes its address to the cloud_address setting, so Cloud's requests reach it, and
 * the server is stopped afterwards. Logins run on Cloud's own threads, so tests poll the server's
 * sessions or the cloud's state through waitFor before they read the views.
 */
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
import android.widget.Checkable;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import cloud.CloudServer;

import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenCloudTest.PlayServicesPresent.class)
public class ScreenCloudTest {
    private static final int STATUS = R.id.cloud_connection_state, LOGIN = R.id.cloud_editable_login,
            PASSWORD = R.id.cloud_editable_password, TOGGLE = R.id.cloud_sign_button, GOOGLE = R.id.google_sign_in_button;
    private final App app = App.get();
    /**
     * Two accounts, one fixed e-mail and the demo login from resources, so the demo button's
     * sign-in is accepted.
     */
    private final CloudServer server = new CloudServer(Map.of("user@example.com", "secret",
            app.getString(R.string.demo_user), app.getString(R.string.demo_password)));
    private ActivityController<MainActivity> controller;

    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesPresent {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return 0;
        }
    }

    public ScreenCloudTest() throws Exception {
        // commit writes synchronously, so every request made afterwards goes to this test's
        // server.
        App.getSettings().edit().putString("cloud_address", server.address()).commit();
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** README's start. */
    @Test
    public void startShowsTheInjectedScreen() {
        launch();
        String shown = controller.get().getTitle() + " | " + text(STATUS) + " | " + text(TOGGLE);
        System.out.println(shown);
        assertEquals("Cloud | Cloud is off | Sign in", shown);
        // The first launch asks for the notification permission; once the rationale flag is set, a
        // new launch requests nothing.
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS", true);
        launch();
        assertNull(shadowOf(controller.get()).getLastRequestedPermission());
    }

    @Test
    public void emailSignInLocksTheFieldsAndUncheckingSignsOut() {
        signIn(" user@exam ple.com", "secret");
        // The status reads Connecting… right after the click, because CONNECTING is posted before
        // the login thread starts.
        assertEquals("Connecting\u2026", text(STATUS));
        waitFor(() -> server.sessions.containsValue("user@example.com"));
        assertEquals("Connected | Sign out", text(STATUS) + " | " + text(TOGGLE));
        // While signed in, the login field is disabled and the demo button is hidden.
        assertFalse(field(LOGIN).isEnabled() || view(R.id.demo_button).isShown());
        view(TOGGLE).performClick();
        // Signed out shows at once; the server session ends later on logout's own thread, hence
        // the wait.
        assertEquals("Signed out", text(STATUS));
        assertTrue(field(LOGIN).isEnabled());
        waitFor(server.sessions::isEmpty);
    }

    @Test
    public void wrongPasswordFailsAndEmptyUsernameTurnsTheCloudOff() {
        launch();
        field(LOGIN).setText("user@example.com");
        // Only the login is filled, so the Done action on the empty password field sends a login
        // that the server refuses with 401.
        field(PASSWORD).onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> app.getCloud().isInactiveConnection());
        // The 401 body became last_error and fills the failure text.
        assertEquals("Failed: wrong user or password", text(STATUS));
        assertTrue(field(LOGIN).isEnabled());
        field(LOGIN).setText("");
        // With an empty username the toggle leaves the cloud off and unchecked.
        view(TOGGLE).performClick();
        assertFalse(app.getCloud().enable || ((Checkable) view(TOGGLE)).isChecked());
    }

    @Test
    public void demoSignsInAndTheNextStartTakesTheLoginButNotItsPassword() {
        launch();
        view(R.id.demo_button).performClick();
        waitFor(() -> server.sessions.containsValue(app.getString(R.string.demo_user)));
        // Running onCreate again rebuilds Cloud from the saved settings, as a restart would; the
        // demo cloud was saved as on, so restoreLogin signs in again.
        app.onCreate();
        launch();
        assertEquals(app.getString(R.string.demo_user) + " | ", text(LOGIN) + " | " + text(PASSWORD));
        waitFor(() -> app.getCloud().isOnline());
    }

    @Test
    public void googleSignInFailsWithoutAccountAndSignsInByGoogleWithOne() {
        launch();
        // Result code 0 is RESULT_CANCELED and carries no account, which gives a failed task, a
        // Failed status and a usable Google button again.
        shadowOf(controller.get()).receiveResult(clickGoogle(), 0, new Intent());
        assertTrue(text(STATUS).startsWith("Failed") && view(GOOGLE).isEnabled());
        Intent request = clickGoogle();
        // While a Google request is pending, the button stays disabled.
        assertFalse(view(GOOGLE).isEnabled());
        shadowOf(controller.get()).receiveResult(request, -1, new Intent().putExtra("googleSignInAccount",
                GoogleSignInAccount.fromAccount(new Account("g@example.com", "com.google"))));
        waitFor(() -> server.sessions.containsValue("g@example.com"));
        assertEquals("g@example.com", text(LOGIN));
        assertTrue(((Checkable) view(TOGGLE)).isChecked() && !view(PASSWORD).isShown());
    }

    @Test
    public void registerOpensTheRegistrationForms() {
        launch();
        view(R.id.cloud_register_button).performClick();
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        // The register button goes through navigateTo, which opens this server's address plus
        // /register.
        assertEquals(Intent.ACTION_VIEW + " " + server.address() + "/register", started.getAction() + " " + started.getData());
    }

    @Test
    public void noEventReachesTheScreenAfterStop() {
        signIn("user@example.com", "secret");
        // The screen is stopped before the login answers; the cloud still comes online, but the
        // status keeps Connecting…, so no event reached the stopped screen.
        controller.pause().stop();
        waitFor(() -> app.getCloud().isOnline());
        assertEquals("Connecting\u2026", text(STATUS));
    }

    @Test
    public void featureTogglesAndRemoteConfig() {
        // With jds_project on and registration off in settings, the demo, register and Google
        // buttons are all hidden.
        App.getSettings().edit().putBoolean("jds_project", true).putBoolean("registration_enabled", false).commit();
        launch();
        assertFalse(view(R.id.demo_button).isShown() || view(R.id.cloud_register_button).isShown() || view(GOOGLE).isShown());
        // A remote registration_enabled of true brings the Google button back at the next launch,
        // while the setting stays false.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Map.of("registration_enabled", true));
        launch();
        assertTrue(view(GOOGLE).isShown());
    }

    private void launch() {
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup drives the new activity through create, start and resume, so every call builds a
        // fresh screen.
        controller = Robolectric.buildActivity(MainActivity.class, start).setup();
    }

    private void signIn(String user, String password) {
        launch();
        field(LOGIN).setText(user);
        field(PASSWORD).setText(password);
        view(TOGGLE).performClick();
    }

    private Intent clickGoogle() {
        ((ViewGroup) view(GOOGLE)).getChildAt(0).performClick();
        return shadowOf(controller.get()).getNextStartedActivityForResult().intent;
    }

    private View view(int id) {
        return controller.get().findViewById(id);
    }

    private TextView field(int id) {
        return ((TextInputLayout) view(id)).getEditText();
    }

    private String text(int id) {
        // A TextView is read directly; any other id is taken as a TextInputLayout, and its
        // EditText is read.
        return String.valueOf((view(id) instanceof TextView ? (TextView) view(id) : field(id)).getText());
    }

    private static void waitFor(BooleanSupplier done) {
        // Polls up to 500 times at 10 ms, about five seconds, then runs the main looper's pending
        // tasks so @UiThread deliveries reach the views before the final check.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            LockSupport.parkNanos(10_000_000);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }
}
