package dssl.client.common.contracts;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.tasks.Task;

public class SignInWithGoogle extends ActivityResultContract<GoogleSignInClient, Task<GoogleSignInAccount>> {

    @NonNull
    @Override
    public Intent createIntent(@NonNull Context context, GoogleSignInClient client) {
        return client.getSignInIntent();
    }

    @Override
    public Task<GoogleSignInAccount> parseResult(int resultCode, @Nullable Intent intent) {
        return GoogleSignIn.getSignedInAccountFromIntent(intent);
    }
}
