/*
 * Fits Google sign-in into the Activity Result API: launching with a GoogleSignInClient starts
 * that client's sign-in intent, and the result comes back as the account task.
 */
package dssl.client.common.contracts;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.tasks.Task;

public class SignInWithGoogle extends ActivityResultContract<GoogleSignInClient, Task<GoogleSignInAccount>> {

    @Override
    public Intent createIntent(Context context, GoogleSignInClient client) {
        return client.getSignInIntent();
    }

    @Override
    public Task<GoogleSignInAccount> parseResult(int resultCode, Intent intent) {
        // resultCode is not read, so a cancelled result shows up as an unsuccessful task, which
        // Cloud.handleGoogleSignIn reports as a failure.
        return GoogleSignIn.getSignedInAccountFromIntent(intent);
    }
}
