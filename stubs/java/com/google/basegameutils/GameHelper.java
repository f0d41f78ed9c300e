// Stand-in for Google's BaseGameUtils GameHelper (not served here): signs the one local user in
// to the stand-in games and plus clients. A user-initiated sign-in succeeds on the main looper;
// onStart reconnects silently only if the user signed in earlier in this process; onStop
// disconnects.
package com.google.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.games.GamesClient;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.model.people.Person;

import java.util.UUID;

/**
 * Every sign-in succeeds without contacting any service: it is posted to the main looper, and
 * onSignInFailed is never called, unlike BaseGameUtils, where connecting to Google Play services
 * can fail.
 */
public class GameHelper {

    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    public static class SignInFailureReason {
        private final int serviceErrorCode;

        public SignInFailureReason(int serviceErrorCode) {
            this.serviceErrorCode = serviceErrorCode;
        }

        public int getServiceErrorCode() {
            return serviceErrorCode;
        }
    }

    // The one local user.
    private static final String LOCAL_ACCOUNT = "player@localhost";
    private static final String LOCAL_GIVEN_NAME = "Player";
    private static final String LOCAL_ID = Long.toString(
            UUID.nameUUIDFromBytes(LOCAL_ACCOUNT.getBytes()).getMostSignificantBits() & Long.MAX_VALUE);

    /** True once the user signed in during this process, until a sign-out. */
    private static volatile boolean sSignedInThisProcess;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final GamesClient gamesClient = new GamesClient(LOCAL_ACCOUNT);
    private final PlusClient plusClient = new PlusClient(new Person(LOCAL_ID, LOCAL_GIVEN_NAME,
            "https://lh3.googleusercontent.com/-" + LOCAL_ID + "/photo.jpg"));
    private Activity activity;
    private GameHelperListener listener;
    private String[] scopes = new String[0];
    private boolean signedIn;
    private boolean signingIn;
    private SignInFailureReason signInError;

    public GameHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * clientsToUse is ignored here, and both clients always exist, while the library builds only
     * the clients it is asked for.
     */
    public void setup(GameHelperListener listener, int clientsToUse, String... additionalScopes) {
        this.listener = listener;
        this.scopes = additionalScopes == null ? new String[0] : additionalScopes.clone();
    }

    /** The scopes as one OAuth scope string: "oauth2:" + the scopes separated by spaces. */
    public String getScopes() {
        return "oauth2:" + String.join(" ", scopes);
    }

    public void onStart(Activity act) {
        activity = act;
        if (sSignedInThisProcess && !signedIn && !signingIn) {
            startSignIn();
        }
    }

    public void onStop() {
        signedIn = false;
        signingIn = false;
        plusClient.disconnect();
    }

    public void beginUserInitiatedSignIn() {
        if (signedIn) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (signedIn && listener != null) {
                        listener.onSignInSucceeded();
                    }
                }
            });
        } else if (!signingIn) {
            startSignIn();
        }
    }

    private void startSignIn() {
        signingIn = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!signingIn) {
                    return; // signed out meanwhile
                }
                signingIn = false;
                signedIn = true;
                sSignedInThisProcess = true;
                signInError = null;
                plusClient.connect();
                if (listener != null) {
                    listener.onSignInSucceeded();
                }
            }
        });
    }

    public void signOut() {
        signedIn = false;
        signingIn = false;
        sSignedInThisProcess = false;
        plusClient.disconnect();
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    public boolean isSigningIn() {
        return signingIn;
    }

    public SignInFailureReason getSignInError() {
        return signInError;
    }

    /**
     * Empty here, while the library uses this result to finish a sign-in that needed a resolution
     * step.
     */
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
    }

    public GamesClient getGamesClient() {
        return gamesClient;
    }

    public PlusClient getPlusClient() {
        return plusClient;
    }
}
