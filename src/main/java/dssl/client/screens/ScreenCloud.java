/*
 * Runs the cloud sign-in screen. It fills the login fields from the credentials held by the
 * injected Cloud object and lets the user sign in by username and password, with demo credentials
 * or with Google. It shows the connection state in the toggle button, the status text and the
 * progress indicator. User actions copy the field text into Cloud, then call cloudLogin or
 * cloudLogout, and finally updateSignButtonState recomputes which controls are enabled and
 * visible. Session events arrive only while the screen is started and update the same views.
 * Injection in onAttach must happen before onViewCreated reads cloud.
 */
package dssl.client.screens;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import dagger.android.support.AndroidSupportInjection;

import dssl.client.R;
import dssl.client.common.contracts.SignInWithGoogle;
import dssl.client.eventbus.Subscribe;
import dssl.client.eventbus.UiThread;
import dssl.client.events.SessionAvailableEvent;
import dssl.client.events.SubscriptionWindow;
import dssl.client.featuretoggle.FeatureToggleRegistry;
import dssl.client.firebase.settings.config.ConfigUtils;
import dssl.client.navigation.NavigationUtils;
import dssl.client.restful.Cloud;
import dssl.client.restful.Server;
import dssl.client.util.UiUtils;

import javax.inject.Inject;

import timber.log.Timber;

public class ScreenCloud extends CombinedScreen implements View.OnClickListener {

    public static ScreenCloud newInstance() {
        return new ScreenCloud();
    }

    /**
     * Request code passed with the notification permission request.
     */
    private static final int PERMISSION_REQUEST_CODE = 112;
    private TextView cloudConnectionState;
    private ProgressBar cloudPageLoadingIndicator;
    private TextInputLayout usernameField;
    private TextInputLayout passwordField;
    private MaterialButton cloudSignButton;
    /**
     * Keeps subscribe and unsubscribe balanced, so repeated onStart or onStop calls never register
     * or remove this screen twice.
     */
    private boolean subscribedToCloudAvailabilityChanges =  false;
    private SignInButton googleSignInButton;
    private Button demoButton;
    private Button registerTextButton;
    private ActivityResultLauncher<GoogleSignInClient> signInWithGoogle;
    /**
     * Set by cloudLogin and cleared by cloudSessionAvailable. Only a sign-in the user started
     * navigates back to the root on success; a session that becomes available without one leaves
     * the screen in place.
     */
    private boolean userStartSignin = false;

    @Inject
    FirebaseRemoteConfig remoteConfig;

    @Inject
    Cloud cloud;

    /**
     * The checked state is inverted into the disable flag: checking the toggle passes
     * disable=false and signs in, while unchecking it passes disable=true and signs out.
     */
    private final MaterialButton.OnCheckedChangeListener onCheckedChangeListener = (compoundButton, switchState) -> clickButtonSignIn(!switchState);

    public ScreenCloud() {
        setSectionId(R.layout.screen_cloud);
        // Registered in the constructor because AndroidX requires result launchers to be
        // registered before the fragment is created; the result is delivered to
        // handleGoogleSignInResult.
        signInWithGoogle = registerForActivityResult(new SignInWithGoogle(), this::handleGoogleSignInResult);
        addFlag(Screen.ScreenFlag.FORCED_TOP_LEVEL_ALERTS);
    }

    @Override
    public void onAttach(@NonNull final Context context) {
        // Must run before super.onAttach, as Dagger's Android support requires for fragments; it
        // fills cloud and remoteConfig.
        AndroidSupportInjection.inject(this);
        super.onAttach(context);
    }

    /**
     * Asks for POST_NOTIFICATIONS only on API 33 and above, where that permission exists; on older
     * versions it does nothing. Any exception is logged and swallowed.
     */
    public void getNotificationPermission() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST_CODE);
            }
        } catch (Exception e) {
            Timber.i("error with granted permission %s",e);
        }
    }



    @Override
    public void onViewCreated(@NonNull final View view, final Bundle savedInstanceState) {
        cloudConnectionState = view.findViewById(R.id.cloud_connection_state);
        cloudPageLoadingIndicator = view.findViewById(R.id.cloud_wait_indicator);
        usernameField = view.findViewById(R.id.cloud_editable_login);
        passwordField = view.findViewById(R.id.cloud_editable_password);
        cloudSignButton = view.findViewById(R.id.cloud_sign_button);
        // When Google sign-in is unavailable, googleSignInButton stays null, so the null checks in
        // updateSignButtonState skip it.
        if (cloud.isGoogleSignInAvailable()) {
            googleSignInButton = view.findViewById(R.id.google_sign_in_button);
            googleSignInButton.setVisibility(View.VISIBLE);
            googleSignInButton.setOnClickListener(this);
        }
        demoButton = view.findViewById(R.id.demo_button);
        demoButton.setOnClickListener(this);
        registerTextButton = view.findViewById(R.id.cloud_register_button);
        registerTextButton.setOnClickListener(this);
        setTextInTextInputLayout(usernameField, cloud.user);
        setTextInTextInputLayout(passwordField, cloud.password);
        // Pressing Done on the password keyboard signs in with the typed credentials, the same as
        // checking the toggle. Returning false leaves the event unconsumed.
        passwordField.getEditText().setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideSoftKeyboard();
                updateCloudCredentials(/* signOut */ false);
                switchCloudState( /* disable */ false );
            }
            return false;
        });
        // The password is cleared whenever the username is the demo user; the demo username itself
        // is also cleared while the cloud is disabled.
        clearDemoLoginPassword(/*signOut*/!cloud.enable);
        if (!shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            getNotificationPermission();
        }
        updateSignButtonState();
    }

    @Override
    public void onStart() {
        super.onStart();
        subscribeToCloudEvents();
        // Refreshes the views from the current cloud state with no event, because any events sent
        // while the screen was stopped were not received.
        cloudSessionNotAvailable(null);
    }

    @Override
    public void onStop() {
        super.onStop();
        unsubscribeFromCloudEvents();
    }

    @Override
    public String getScreenTitle() {
        return getString(R.string.title_section_cloud_login);
    }

    @Override
    public void onClick(@NonNull View view) {
        switch (view.getId()) {
            case R.id.demo_button:
                setTextInTextInputLayout(usernameField, getString(R.string.demo_user));
                setTextInTextInputLayout(passwordField, getString(R.string.demo_password));
                // The demo credentials are written into the fields first, because
                // clickButtonSignIn reads them from there.
                clickButtonSignIn(/* disable */false);
                break;
            case R.id.google_sign_in_button:
                // Disabled to prevent a second launch; updateSignButtonState enables it again
                // while the cloud is not online.
                view.setEnabled(false);
                googleSignIn();
                break;
            case R.id.cloud_register_button:
                hideSoftKeyboard();
                getNavigation().navigateTo(NavigationUtils.Destination.CloudRegistrationForms.INSTANCE);
                break;
        }
    }

    /**
     * Acts only when the username field holds the demo user name; any other username leaves both
     * fields untouched.
     */
    private void clearDemoLoginPassword(final boolean signOut) {
        final String username = usernameField.getEditText().getText().toString();
        if (getString(R.string.demo_user).equals(username)) {
            setTextInTextInputLayout(passwordField, null);
            if (signOut) {
                setTextInTextInputLayout(usernameField,  null);
            }
        }
    }

    private void setTextInTextInputLayout(TextInputLayout field, String value) {
        field.getEditText().setText(value);
    }

    /**
     * Sets the title from the checked state, copies the fields into cloud, then logs in or out.
     * switchCloudState then resyncs the controls and calls saveCloudLogin.
     */
    private void clickButtonSignIn(boolean disable) {
        updateSignButtonTitle();
        updateCloudCredentials(disable);
        switchCloudState(disable);
    }

    private void googleSignIn() {
        cloudConnectionState.setText(getString(R.string.google_auth_request));
        cloudPageLoadingIndicator.setVisibility(View.VISIBLE);
        // Marks the cloud as connecting and turns silent login off before the Google sign-in UI is
        // launched with cloud's client.
        cloud.setAvailability(Server.AvailabilityState.CONNECTING);
        cloud.setSilentLogin(false);
        signInWithGoogle.launch(cloud.getGoogleSignInClient());
    }

    private void handleGoogleSignInResult(@NonNull final Task<GoogleSignInAccount> task) {
        // The username field is updated only when cloud reports a handled sign-in; otherwise the
        // fields keep their text.
        if (cloud.handleGoogleSignIn(task)){
            setTextInTextInputLayout(usernameField, cloud.user);
        }

    }

    private void subscribeToCloudEvents() {
        if (!subscribedToCloudAvailabilityChanges) {
            subscribedToCloudAvailabilityChanges = true;
            // The current state is applied before subscribing, so the screen does not wait for the
            // next event to show it.
            analyzeCloudSessionAvailableState();
            SubscriptionWindow.getCloudSubscription().subscribe(this);
        }
    }

    private void unsubscribeFromCloudEvents() {
        if (subscribedToCloudAvailabilityChanges) {
            subscribedToCloudAvailabilityChanges = false;
            SubscriptionWindow.getCloudSubscription().unsubscribe(this);
        }
    }

    private void updateSignButtonTitle() {
        cloudSignButton.setText(cloudSignButton.isChecked() ?
                R.string.button_cloud_sign_out : R.string.button_cloud_sign_in);
    }

    /**
     * Example: if the cloud is online and not disabled, editable is false, the fields are locked,
     * the toggle shows sign out, and demo, register and Google are hidden. If the cloud is
     * offline, the fields unlock, the toggle is unchecked, demo and register appear unless this is
     * the JDS project, and Google appears only if registration is enabled.
     */
    private void updateSignButtonState() {
        // The field references belong to the view hierarchy, so nothing is updated while it is
        // absent.
        if (getView() == null) {
            return;
        }
        boolean registrationEnabled = false;

        // This flag affects only whether the Google button is visible.
        if (FeatureToggleRegistry.isRegistrationEnabled()
                || ConfigUtils.fetchRegistrationEnabled()){
            registrationEnabled = true;
        }
        boolean isDisabled = cloud.isDisabledConnection() || cloud.isInactiveConnection();
        boolean isOnline = cloud.isActiveConnectingNow() || cloud.isOnline();
        boolean editable = isDisabled || !isOnline;
        usernameField.getEditText().setEnabled(editable);
        passwordField.getEditText().setEnabled(editable);
        passwordField.setEndIconVisible(editable);
        if (cloudSignButton != null) {
            // The listener is detached around setChecked so that syncing the toggle to cloud state
            // never triggers clickButtonSignIn.
            cloudSignButton.removeOnCheckedChangeListener(onCheckedChangeListener);
            cloudSignButton.setChecked(isOnline);
            updateSignButtonTitle();
            cloudSignButton.addOnCheckedChangeListener(onCheckedChangeListener);
            // A Google session uses no password, so the password field is hidden while it is
            // online.
            if (cloud.getAuthenticationMethod() == Cloud.AuthenticationMethod.GOOGLE && isOnline) {
                cloudSignButton.removeOnCheckedChangeListener(onCheckedChangeListener);
                cloudSignButton.setChecked(true);
                updateSignButtonTitle();
                cloudSignButton.addOnCheckedChangeListener(onCheckedChangeListener);
                passwordField.setVisibility(View.GONE);
            } else {
                passwordField.setVisibility(View.VISIBLE);
            }
        }
        if (demoButton != null) {
            demoButton.setVisibility(!isOnline && !FeatureToggleRegistry.isJDSProject() ? View.VISIBLE : View.GONE);
        }
        if (registerTextButton != null) {
            registerTextButton.setVisibility(!isOnline && !FeatureToggleRegistry.isJDSProject() ? View.VISIBLE:View.GONE);
        }
        if (googleSignInButton != null) {
            googleSignInButton.setEnabled(!isOnline);
            googleSignInButton.setVisibility((isOnline || !registrationEnabled) ? View.GONE : View.VISIBLE);
        }
    }

    @SuppressLint("NonConstantResourceId")
    private void switchCloudState(boolean disable) {
        if (disable) {
            cloudLogout();
        } else {
            cloudLogin();
        }
        updateSignButtonState();
        saveCloudLogin();
    }

    /**
     * All whitespace is stripped from the username, so " a b@x " becomes "ab@x". The password is
     * passed as typed. Afterwards a demo password is cleared from the field, having already been
     * copied to cloud.
     */
    private void updateCloudCredentials(boolean signOut) {
        cloud.setCredentials(
                String.valueOf(usernameField.getEditText().getText()).replaceAll("\\s",""),
                String.valueOf(passwordField.getEditText().getText()) );
        clearDemoLoginPassword(signOut);
    }

    private void cloudLogin() {
        userStartSignin = true;
        // An active connection is logged out first, so the new credentials start a fresh session.
        if (cloud.enable) {
            cloud.isUserLogout = true;
            cloud.logout();
        }
        // An empty username disables the cloud instead of attempting a connection.
        if (cloud.user.length() == 0) {
            cloud.isUserLogout = true;
            cloud.disable();
        } else {
            cloud.setAuthenticationMethod(Cloud.AuthenticationMethod.EMAIL);
            cloud.setSilentLogin(false);
            cloud.enable();
            cloudConnectionState.setText(getString(R.string.connecting));
            cloudPageLoadingIndicator.setVisibility(View.VISIBLE);
        }
    }

    private void cloudLogout() {
        // Disabling the cloud and clearing the wall screen happen only when the cloud was enabled;
        // the status text and the NONE authentication method are set in every case.
        if (cloud.enable) {
            cloud.isUserLogout = true;
            cloud.disable();
            coordinatorRoot.cleanWallScreen();
        }
        cloudConnectionState.setText(getString(R.string.hint_cloud_signout));
        cloudPageLoadingIndicator.setVisibility(View.GONE);
        cloud.setAuthenticationMethod(Cloud.AuthenticationMethod.NONE);
    }

    /**
     * Does nothing while the cloud is disabled. An empty session id counts as no session: the
     * not-available state is shown, then the connecting state if no error is recorded. Any
     * non-empty id counts as available.
     */
    private void analyzeCloudSessionAvailableState() {
        if (!cloud.enable) {
            return;
        }
        if (cloud.getCurrentSid().length() == 0) {
            cloudSessionNotAvailable(null);
            if (cloud.last_error == null) {
                cloudSessionRenewing(null);
            }
        } else {
            cloudSessionAvailable(null);
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Subscribe(tagged = Subscribe.Tags.Running)
    @UiThread
    public void cloudSessionRenewing(SessionAvailableEvent event) {
        cloudConnectionState.setText(getString(R.string.availability_state_cloud_connecting));
        cloudPageLoadingIndicator.setVisibility(View.VISIBLE);
        updateSignButtonState();
    }

    @Subscribe(tagged = {Subscribe.Tags.Failed, Subscribe.Tags.Disable})
    @UiThread
    public void cloudSessionNotAvailable(SessionAvailableEvent event) {
        updateSignButtonState();
        // The status text comes from UiUtils based on the cloud's current state, not from the
        // event.
        cloudConnectionState.setText(UiUtils.getLocalizedConnectionState(cloud, getResources()));
        cloudPageLoadingIndicator.setVisibility(View.GONE);
    }

    @Subscribe(tagged = {Subscribe.Tags.Complete, Subscribe.Tags.Produced})
    @UiThread
    public void cloudSessionAvailableComplete(SessionAvailableEvent event) {
        // Passes null so the event's state is not checked, and only cloud.isOnline decides the
        // outcome.
        cloudSessionAvailable(null);
    }

    @Subscribe(tagged = Subscribe.Tags.Update)
    @UiThread
    public void cloudSessionAvailable(SessionAvailableEvent event) {
        // An event whose state is anything but AVAILABLE shows that state and stops the spinner. A
        // null event or an AVAILABLE one goes on to the online check.
        if (event != null && event.serverAvailabilityState != Server.AvailabilityState.AVAILABLE) {
            updateSignButtonState();
            cloudConnectionState.setText(UiUtils.getLocalizedConnectionState(cloud, getResources()));
            cloudPageLoadingIndicator.setVisibility(View.GONE);
            return;
        }
        // Nothing changes unless the cloud reports online.
        if (!cloud.isOnline()) {
            return;
        }
        updateSignButtonState();
        cloudConnectionState.setText(getString(R.string.connected_success));
        cloudPageLoadingIndicator.setVisibility(View.GONE);
        if (userStartSignin){
            // Cleared before navigating, so each user-started sign-in navigates back to the root
            // at most once.
            userStartSignin = false;
            getNavigation().navigateBackToRoot();
        }
    }
}
