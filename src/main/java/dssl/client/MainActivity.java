/*
 * Hosts one screen in the content area, starting from ScreenCloud, and carries out the navigation
 * calls that screens make through Screen.getNavigation. The title always comes from the Screen
 * that sits in android.R.id.content.
 */
package dssl.client;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import dssl.client.navigation.NavigationUtils;
import dssl.client.screens.Screen;
import dssl.client.screens.ScreenCloud;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the screen itself, so adding it again
        // would stack a second one; commitNow makes it findable on the next line.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, ScreenCloud.newInstance()).commitNow();
        }
        setTitle(((Screen) getSupportFragmentManager().findFragmentById(android.R.id.content)).getScreenTitle());
    }

    public void navigateTo(NavigationUtils.Destination destination) {
        // Only the registration forms are handled and any other destination does nothing; the
        // forms open through ACTION_VIEW at the cloud address plus /register.
        if (destination == NavigationUtils.Destination.CloudRegistrationForms.INSTANCE) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(App.getCloudAddress() + "/register")));
        }
    }

    public void navigateBackToRoot() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry and leaves the
        // root screen, which was added without one.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /** The wall: what the session showed over the root. */
    public void cleanWallScreen() {
        navigateBackToRoot();
    }
}
