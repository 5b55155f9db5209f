/*
 * Signs the user in to the cloud server and keeps the session id. enable sends the login on a new
 * thread and reports each step through post, which first sets the availability held in Server and
 * then sends a SessionAvailableEvent to the shared SubscriptionWindow. Listeners therefore run on
 * the login thread unless they are marked @UiThread. logout empties sid, and disable also
 * announces DISABLED. saveLogin and restoreLogin carry user, password, the enable flag and the
 * method across starts in the settings preferences.
 */
package dssl.client.restful;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;

import dssl.client.App;
import dssl.client.eventbus.Subscribe;
import dssl.client.events.SessionAvailableEvent;
import dssl.client.events.SubscriptionWindow;

import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;

import timber.log.Timber;

/** The cloud account; posts its session's changes. */
public class Cloud extends Server {
    public enum AuthenticationMethod { NONE, EMAIL, GOOGLE }

    public String user = "";
    public String password = "";
    /**
     * Volatile so that a disable made on another thread is seen when the login thread checks this
     * flag after the answer arrives.
     */
    public volatile boolean enable;
    public boolean isUserLogout;
    /**
     * Text of the last failure, which UiUtils shows; enable clears it. For a refused login it is
     * the body of the server's error answer.
     */
    public volatile String last_error;

    private volatile String sid = "";
    private AuthenticationMethod authenticationMethod = AuthenticationMethod.NONE;
    /**
     * Only appears in the failure log line; it changes nothing else.
     */
    private boolean silentLogin;

    public void setCredentials(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public AuthenticationMethod getAuthenticationMethod() {
        return authenticationMethod;
    }

    public void setAuthenticationMethod(AuthenticationMethod method) {
        authenticationMethod = method;
    }

    public void setSilentLogin(boolean silentLogin) {
        this.silentLogin = silentLogin;
    }

    public String getCurrentSid() {
        return sid;
    }

    public void enable() {
        enable = true;
        last_error = null;
        // CONNECTING is posted on the caller's thread before the request starts, so listeners
        // always see Running before Complete or Failed.
        post(AvailabilityState.CONNECTING, Subscribe.Tags.Running);
        // The body is fixed here, so credentials changed after this call don't affect this login;
        // Map.of throws NullPointerException if user or password is null.
        Map<String, String> login = Map.of("user", user, "password", password, "method", authenticationMethod.name());
        new Thread(() -> {
            try {
                // The whole answer body becomes the session id.
                String newSid = request("login", login);
                // The cloud may have been turned off while the server answered.
                if (enable) {
                    sid = newSid;
                    post(AvailabilityState.AVAILABLE, Subscribe.Tags.Complete);
                }
            } catch (Exception e) {
                Timber.w(e, "cloud login failed (silent %s)", silentLogin);
                // Any exception, including an HTTP error whose body becomes its message, ends in
                // FAILED with that message kept as last_error.
                fail(e.getMessage());
            }
        }).start();
    }

    public void disable() {
        // The flag is cleared first, so a login still in flight drops its answer instead of
        // posting AVAILABLE after DISABLED.
        enable = false;
        logout();
        post(AvailabilityState.DISABLED, Subscribe.Tags.Disable);
    }

    /** Ends the session here and at the server. */
    public void logout() {
        // The old sid is captured before it is cleared, so the logout request still names it; the
        // local state turns DISABLED at once, with no event posted.
        Map<String, String> session = Map.of("sid", sid);
        sid = "";
        setAvailability(AvailabilityState.DISABLED);
        // An empty sid means no session was ever granted, for example when logout comes before any
        // login finished, so nothing is sent to the server.
        if (session.get("sid").isEmpty()) {
            return;
        }
        // The request runs off the caller's thread, and its failure is only logged, because the
        // session is already gone locally.
        new Thread(() -> {
            try {
                request("logout", session);
            } catch (Exception e) {
                Timber.w(e, "cloud logout failed");
            }
        }).start();
    }

    public boolean isGoogleSignInAvailable() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(App.get()) == ConnectionResult.SUCCESS;
    }

    public GoogleSignInClient getGoogleSignInClient() {
        // Asks for the e-mail, which handleGoogleSignIn uses as the user name.
        return GoogleSignIn.getClient(App.get(), new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build());
    }

    public boolean handleGoogleSignIn(Task<GoogleSignInAccount> task) {
        // A failed task posts FAILED with the exception's text and returns false; a successful one
        // signs in through enable with the account's e-mail, an empty password and method GOOGLE.
        if (!task.isSuccessful()) {
            fail(String.valueOf(task.getException()));
            return false;
        }
        setCredentials(task.getResult().getEmail(), "");
        setAuthenticationMethod(AuthenticationMethod.GOOGLE);
        enable();
        return true;
    }

    public void saveLogin() {
        // apply writes in the background; enable is saved as it stands, so a cloud saved while on
        // signs in again at the next start.
        App.getSettings().edit().putString("cloud_user", user).putString("cloud_password", password)
                .putBoolean("cloud_enable", enable).putString("cloud_method", authenticationMethod.name()).apply();
    }

    /** Takes the saved login; a cloud that was on signs in again, silently. */
    public void restoreLogin() {
        var settings = App.getSettings();
        setCredentials(settings.getString("cloud_user", ""), settings.getString("cloud_password", ""));
        // valueOf throws IllegalArgumentException if the stored text is not one of NONE, EMAIL or
        // GOOGLE.
        authenticationMethod = AuthenticationMethod.valueOf(settings.getString("cloud_method", "NONE"));
        if (settings.getBoolean("cloud_enable", false)) {
            setSilentLogin(true);
            enable();
        }
    }

    private void fail(String error) {
        last_error = error;
        post(AvailabilityState.FAILED, Subscribe.Tags.Failed);
    }

    private void post(AvailabilityState state, Subscribe.Tags tag) {
        // Availability is set before listeners run, so a handler that reads the cloud's state sees
        // the new one.
        setAvailability(state);
        SubscriptionWindow.getCloudSubscription().post(tag, new SessionAvailableEvent(state));
    }

    /** Posts JSON to the cloud server; answers its session id or throws its error. */
    private String request(String path, Map<String, String> body) throws Exception {
        // Each call opens a new connection to the current cloud address plus the path; login goes
        // to <address>/login.
        HttpURLConnection connection = (HttpURLConnection) new URL(App.getCloudAddress() + "/" + path).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(new JSONObject(body).toString().getBytes("UTF-8"));
        // Only status 200 counts as success; any other status reads the error stream and throws
        // its text as an IOException.
        boolean ok = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        try (Scanner answer = new Scanner(ok ? connection.getInputStream() : connection.getErrorStream(), "UTF-8")) {
            if (ok) {
                // The \A delimiter matches only at the start of input, so next returns the whole
                // body as one token; an empty body makes next throw NoSuchElementException.
                return answer.useDelimiter("\\A").next();
            }
            throw new IOException(answer.useDelimiter("\\A").next());
        }
    }
}
