// Stand-in for the Facebook SDK's LoginManager (the SDK is not served here): a login for the one
// local user always succeeds, on the main looper, with a fresh token holding the asked
// permissions plus those the current token already has. As in the SDK, a read login refuses
// publish and manage permissions.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class LoginManager {
    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager,
            FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        for (String permission : permissions) {
            if (permission.startsWith("publish") || permission.startsWith("manage")) {
                throw new FacebookException("Cannot pass a publish or manage permission (" + permission
                        + ") to a request for read authorization");
            }
        }
        logIn(permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        // Read permissions pass here, unlike the SDK, which throws FacebookException when a
        // publish login is given one.
        logIn(permissions);
    }

    private void logIn(final Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Set<String> granted = new LinkedHashSet<String>();
                AccessToken current = AccessToken.getCurrentAccessToken();
                if (current != null) {
                    granted.addAll(current.getPermissions());
                }
                if (permissions != null) {
                    granted.addAll(permissions);
                }
                AccessToken token = new AccessToken(UUID.randomUUID().toString(), granted);
                AccessToken.setCurrentAccessToken(token);
                if (callback != null) {
                    callback.onSuccess(new LoginResult());
                }
            }
        });
    }
}
