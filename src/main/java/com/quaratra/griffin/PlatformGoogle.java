/*
 * Bridges Google sign-in and Google Play achievements to native game code through static state and
 * native callbacks. authorizeWithPrompt picks one of four routes: a cached-token login, waiting
 * for a sign-in already running, a Play Services sign-in, or an OAuth sign-in. GameActivity later
 * reports the outcome through onGoogleSignInSucceeded, onGoogleSignInFailed or onActivityResult,
 * and these answer native code through handleResponse with callback id 0. The shared renewingToken
 * flag decides whether a sign-in result is reported again after a cached-token login has already
 * answered. A successful Play Services sign-in downloads achievements into an in-memory cache
 * keyed by achievement id, and the progress methods read that cache while sending unlocks and step
 * increments to the GamesClient.
 */
package com.quaratra.griffin;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.OnAchievementsLoadedListener;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.model.people.Person;
import com.google.basegameutils.GameHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PlatformGoogle {

    // Note: Methods in here are 'static' with no 'self'.  Shared data should be static and accessed using the setters and getters

    private static final String TAG = "PlatformGoogle";
    private static final String GGS_TAG = "GoogleGS";

    /**
     * Maps achievement id to locally tracked progress. downloadGoogleAchievements fills it, and
     * startupGoogleAchievementSystem replaces it with an empty map; the single-achievement getters
     * and setters only touch it once googleAchievementsLoaded is true.
     */
    private static Map<String, GoogleAchievementData> achievementsCache = new HashMap<>();
    /**
     * Fetched lazily from GameActivity by getGoogleGamesClient, and also assigned directly on the
     * Play Services branch of authorizeWithPrompt.
     */
    private static GamesClient ggsClient = null;
    private static PlusClient plusClient = null;

    private static boolean googleGameServiceReady = false;  // Tracks whether the Google Game Service has finished loading successfully
    private static boolean openAchievementsAfterDownloadFlag = false;   // If within a downloadGoogleAchievements() call we auto-connect and it succeeds, we use this to determine whether to open Google acheivements afterward

    /**
     * When true, onGoogleSignInSucceeded and onGoogleSignInFailed send nothing to native code,
     * because a cached-token login has already reported success. The prompted and pending branches
     * set it false so that their sign-in reports its own result. It starts true, so sign-in
     * results before any authorize call are not reported.
     */
    private static boolean renewingToken = true;
    private static boolean googleAchievementsInitialized = false;
    private static boolean googleAchievementsLoaded = false;

    /**
     * Implemented in native code. In this class callback id 0 carries authentication results and
     * id 1 carries user profile data.
     */
    public static native void handleResponse(long callbackId, String jsonResponse, boolean success);
    /**
     * Used only by the cached-token branch of authorizeWithPrompt, which reports success before
     * the real sign-in runs.
     */
    public static native void handleLocalResponse(long callbackId, String jsonResponse, boolean success);
    /**
     * Called after each successful achievement load, always with true.
     */
    public static native void setAchievementsLoadedFlag(boolean s);

    /**
     * Sent to native code by ordinal in the ConnectErrorType field, so reordering these constants
     * changes the numbers native code receives.
     */
    public enum GoogleErrorCode {
        kNone,
        kBadCredentials,
        kConnectionError,
        kDeviceNeedsUpdate,
        kServiceDisabled,
        kAccountAlreadyExists,
        kUnknown
    }

    /**
     * The token is only a boolean preference recording that a sign-in succeeded.
     * authorizeWithPrompt reads it to choose the cached-login branch.
     */
    private static void setToken(boolean tokenValid) {
        Log.d(TAG, "Set token to " + tokenValid);
        PlatformUtils.setBooleanPreference("google_access_token", tokenValid);
    }

    /**
     * Removing both keys sends the next authorizeWithPrompt past the cached branch and makes
     * requestUserData fetch the profile from the Plus client again.
     */
    private static void clearCachedData() {
        PlatformUtils.removePreference("google_access_token");
        PlatformUtils.removePreference("GoogleUserData");
    }

    private static boolean getToken() {
        boolean tokenValid = PlatformUtils.getBooleanPreference("google_access_token");
        Log.d(TAG, "Token is " + tokenValid);
        return tokenValid;
    }

    /**
     * Resets the cache and tries a login without a prompt. With no cached token and no sign-in
     * already running, native code gets a failed result on id 0.
     */
    public static void startupGoogleAchievementSystem() {
        achievementsCache = new HashMap<>();
        googleAchievementsInitialized = true;
        authorizeWithPrompt(false);
    }

    public static boolean isCachedTokenValid() {
        return getToken();
    }

    public static void authorizeWithPrompt(final boolean allowPrompt) {
        final GameActivity ga = (GameActivity)PlatformUtils.getInitialActivity();

        // A cached token answers native code at once. renewingToken is set true so that the result
        // of the soft sign-in started next is not reported a second time.
        if (isCachedTokenValid()) {
            Log.d(TAG, "Logging in using cached token");
            handleLocalResponse(0, "", true);
            renewingToken = true;
            // Now that we've told the UI we successfully logged in, let's log in the "real" GGS client since it looks like the user has approved it before
            ga.googleSoftSignIn();
        } else if (ga.isGoogleSigningIn()) {
            Log.d(TAG, "Still logging in, will wait for callback");
            // The running sign-in's callbacks must report its result to native code.
            renewingToken = false;
        } else { // token is not valid, or we're trying to do a fresh auth
            // Reached when there is no cached token and no sign-in is in progress.
            if (allowPrompt) {
                Log.d(TAG, "Authenticating player with prompt");

                renewingToken = false;

                GameActivity gameActivity = (GameActivity)PlatformUtils.getInitialActivity();
                Context appContext = gameActivity.getApplicationContext();
                // Any result other than SUCCESS, such as missing or outdated Play Services, takes
                // the OAuth route.
                int googleServicesResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(appContext);
                // Without Play Services, the OAuth flow is used instead. Its result comes back
                // through onActivityResult with request code RC_GOOGLE_OAUTH.
                if (googleServicesResult != ConnectionResult.SUCCESS) {
                    // User does not have the Google Play Services installed
                    gameActivity.googleOAuthSignIn();
                } else {
                    // User has the Google Play Services installed

                    ggsClient = gameActivity.getGoogleGamesClient();
                    // Marks the system as started, so downloadGoogleAchievements won't rerun
                    // startup and wipe the cache.
                    googleAchievementsInitialized = true;

                    // An already signed-in client reports success at once. Otherwise the hard
                    // sign-in's outcome arrives later through onGoogleSignInSucceeded or
                    // onGoogleSignInFailed, which report it because renewingToken is now false.
                    if (!gameActivity.isGoogleSignedIn()) {
                        gameActivity.googleHardSignIn();
                    } else {
                        handleResponse(0, "", true);
                    }
                }
            } else { // Not allowing prompt
                Log.d(TAG, "Can't authenticate player without prompt");
                // The token preference is left untouched here; native code just receives a failure
                // on id 0.
                handleResponse(0, "", false);
            }
        }
    }

     // Clear local/cached data so we can do a fresh auth
    public static void logout() {
        // Clearing the preferences first sends the next authorizeWithPrompt past the cached-token
        // branch.
        clearCachedData();

        final GameActivity ga = (GameActivity)PlatformUtils.getInitialActivity();
        if (ga.isGoogleSignedIn()) {
            ga.googleSignOut();
        }
    }

    /**
     * requestUserData treats an empty string from this as "no cached profile".
     */
    private static String getCachedUserData() {
        return PlatformUtils.getStringPreference("GoogleUserData");
    }

    private static void saveUserData(String userData) {
        PlatformUtils.setStringPreference("GoogleUserData", userData);
    }

    /**
     * Serves the cached profile JSON if there is one. Otherwise it builds {id, name:{givenName},
     * image:{url}} from the Plus client and caches it when complete. A missing image gives an
     * empty url.
     */
    public static void requestUserData() {

        String userData = getCachedUserData();
        // A cached profile answers on callback id 1 without contacting Google.
        if (!userData.isEmpty()) {
            handleResponse(1, userData, true);
        } else {
            // download user data
            boolean success = false;
            GameActivity ga = (GameActivity)PlatformUtils.getInitialActivity();
            // The Plus client is fetched again on each call. With no client or no current person,
            // native code gets an empty failed response.
            plusClient = ga.getGooglePlusClient();

            Person p = null;
            if (plusClient != null) {
                p = plusClient.getCurrentPerson();
            }

            if (p != null) {
                success = true;

                String imagePath = "";
                if (p.hasImage()) {
                    imagePath = p.getImage().getUrl();
                }
                JSONObject jsonOb = new JSONObject();
                try {
                    JSONObject jsonName = new JSONObject();
                    jsonName.put("givenName", p.getName().getGivenName());
                    JSONObject jsonImage = new JSONObject();
                    jsonImage.put("url", imagePath);
                    jsonOb.put("id", p.getId());
                    jsonOb.put("name", jsonName);
                    jsonOb.put("image", jsonImage);
                } catch (Exception e) {
                    Log.d(TAG, "Error fetching user data: " + e.getMessage());
                    // On a JSON error the partly built object is still sent, but with success
                    // false, and nothing is cached.
                    success = false;
                }

                // Save this data
                if (success) {
                    saveUserData(jsonOb.toString());
                }
                handleResponse(1, jsonOb.toString(), success);
            } else {
                handleResponse(1, "", false);
            }
        }
    }

    //------------ Google Play Achievement Support ----------- //

    // Download all google achievements into memory, starting up the achievement system first if needed.
    public static void downloadGoogleAchievements(boolean openAchievementsAfterDownload) {
        // Startup replaces the cache and starts a login without a prompt. The load below is
        // requested whatever that login's outcome.
        if (!googleAchievementsInitialized)
        {
            startupGoogleAchievementSystem();
        }

        // Kept in a static field so the asynchronous listener can read it. A second call made
        // before the listener fires overwrites the first call's choice.
        openAchievementsAfterDownloadFlag = openAchievementsAfterDownload;
        GamesClient ggsClient = PlatformGoogle.getGoogleGamesClient();
        ggsClient.loadAchievements(new OnAchievementsLoadedListener() {
            @Override
            public void onAchievementsLoaded(int statusCode, AchievementBuffer buffer) {
                // The cache is filled only on STATUS_OK. The buffer is closed and the optional
                // panel is opened on both paths.
                if (statusCode == GamesClient.STATUS_OK) {
                    for (int i = 0; i < buffer.getCount(); i++) {
                        Achievement currentAchievement = buffer.get(i);

                        // Standard achievements are cached as done or not done. Incremental ones
                        // store a percent and a step total; for example, 3 of 10 steps gives 30.0%
                        // over 10 steps, and the constructor truncates that back to step 3.
                        if (currentAchievement.getType() == Achievement.TYPE_STANDARD) { // Standard achievement
                            boolean completed = currentAchievement.getState() == Achievement.STATE_UNLOCKED;
                            achievementsCache.put(currentAchievement.getAchievementId(), new GoogleAchievementData(completed));
                        } else { // Incremental achievement
                            float completionStatus = getPercentCompleteOfGoogleAchievement(currentAchievement);
                            achievementsCache.put(currentAchievement.getAchievementId(), new GoogleAchievementData(completionStatus, currentAchievement.getTotalSteps()));
                        }
                    }
                    Log.d(GGS_TAG,"Google Play Achievements successfully loaded");
                    // Nothing in this class resets these two flags to false, so a later failed
                    // download leaves them true.
                    googleAchievementsLoaded = true;
                    googleGameServiceReady = true;
                    setAchievementsLoadedFlag(googleAchievementsLoaded);
                } else {
                    Log.d(GGS_TAG,"Google Play Achievements Failed To Download!");
                }

                // Released on both paths. The cache entries hold only copied numbers, not
                // Achievement objects from the buffer.
                buffer.close();

                // The panel opens even after a failed load. Its request code is 0, and
                // onActivityResult acts only on RC_GOOGLE_OAUTH, so the panel's result is only
                // logged.
                if (openAchievementsAfterDownloadFlag) {
                    GameActivity ga = (GameActivity)PlatformUtils.getInitialActivity();
                    ga.startActivityForResult(getGoogleGamesClient().getAchievementsIntent(), 0);
                }
            }
        }, true);
    }


    /**
     * Sets the token so later launches take the cached branch. It reports to native code only for
     * a prompted or pending sign-in, and refreshes achievements without opening the panel.
     */
    public static void onGoogleSignInSucceeded() {
        setToken(true);

        if (!renewingToken) {
            Log.d(TAG, "Authentication successful");
            handleResponse(0, "", true);
        }
        PlatformGoogle.downloadGoogleAchievements(false);
    }

    /**
     * A null reason counts as bad credentials. Otherwise the service error code is mapped; for
     * example, RESOLUTION_REQUIRED becomes kServiceDisabled, and any code not listed becomes
     * kUnknown.
     */
    public static GoogleErrorCode getErrorTypeFromGoogleCode(GameHelper.SignInFailureReason errorCode) {
        GoogleErrorCode err;
        if (errorCode == null) {
            err = GoogleErrorCode.kBadCredentials;
        } else {   // process all other error codes
            int googleErrorCode = errorCode.getServiceErrorCode();
            switch (googleErrorCode) {
                case ConnectionResult.SUCCESS:
                    err = GoogleErrorCode.kNone;
                    break;
                case ConnectionResult.SERVICE_MISSING:
                case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                case ConnectionResult.SERVICE_INVALID:
                    err = GoogleErrorCode.kDeviceNeedsUpdate;
                    break;
                case ConnectionResult.SERVICE_DISABLED:
                case ConnectionResult.RESOLUTION_REQUIRED:
                    err = GoogleErrorCode.kServiceDisabled;
                    break;
                case ConnectionResult.SIGN_IN_REQUIRED:
                case ConnectionResult.INVALID_ACCOUNT:
                    err = GoogleErrorCode.kBadCredentials;
                    break;
                case ConnectionResult.NETWORK_ERROR:
                    err = GoogleErrorCode.kConnectionError;
                    break;
                default:
                    err = GoogleErrorCode.kUnknown;
                    break;
            }
        }
        return err;
    }

    /**
     * When renewingToken is true, as after a cached-token login that already reported success, the
     * failure is dropped. The token preference is not cleared here.
     */
    public static void onGoogleSignInFailed(GameHelper.SignInFailureReason errorCode) {

        if (!renewingToken) {
            Log.d(TAG, "Authentication failed");

            JSONObject jsonOb = new JSONObject();
            try {
                // For example, a NETWORK_ERROR reason sends {"ConnectErrorType":2}, the ordinal of
                // kConnectionError.
                jsonOb.put("ConnectErrorType", getErrorTypeFromGoogleCode(errorCode).ordinal());
            } catch (Exception e) {
                Log.d(TAG, "Error creating connect failure jsonMap: " + e.getMessage());
            }

            handleResponse(0, jsonOb.toString(), false);
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handle OAUTH Sign In
        Log.d(TAG, "Received activity result: "+Integer.toString(requestCode)+", "+Integer.toString(resultCode));
        // RC_GOOGLE_OAUTH is the request code the OAuth sign-in path is expected to use. Results
        // with other codes are only logged.
        if (requestCode == GameActivity.RC_GOOGLE_OAUTH) {
            Log.d(TAG, "Received OAuth result");
            switch( resultCode ) {
                // OAuth success sets the same token flag as the Play Services path, so the next
                // authorize takes the cached branch.
                case android.app.Activity.RESULT_OK:
                    setToken(true);
                    Log.d(TAG, "OAuth Authentication successful");
                    handleResponse(0, "", true);
                    break;

                case android.app.Activity.RESULT_CANCELED:
                    Log.d(TAG, "OAuth Authentication cancelled");
                    handleResponse(0, "", false);
                    break;

                // Every other result code is reported as a network error, so native code receives
                // ConnectErrorType 2 as long as renewingToken is false.
                default:
                    Log.d(TAG, "OAuth Authentication finished with error");

                    // can use default path for handling errors...
                    GameHelper.SignInFailureReason errorMsg = new GameHelper.SignInFailureReason(ConnectionResult.NETWORK_ERROR);
                    onGoogleSignInFailed(errorMsg);
            }
        }
    }


    // Get GGS client to communicate with Google achievements

    private static GamesClient getGoogleGamesClient() {
        // Created on first use, so the achievement methods work even if authorizeWithPrompt never
        // took the Play Services branch.
        if (ggsClient == null) {
            GameActivity ga = (GameActivity)PlatformUtils.getInitialActivity();
            ggsClient = ga.getGoogleGamesClient();
        }
        return ggsClient;
    }

    /**
     * Returns a percent from 0 to 100. For an incremental achievement it is current over total
     * steps, so 7 of 20 gives 35.0; a standard one gives 100 when unlocked and 0 when locked.
     */
    public static float getPercentCompleteOfGoogleAchievement(Achievement currentAchievement) {
        float completionStatus = 0.0f;

        if (currentAchievement.getType() == Achievement.TYPE_INCREMENTAL) {
            completionStatus = 100.0f * ((float)currentAchievement.getCurrentSteps() / currentAchievement.getTotalSteps());
        } else if (currentAchievement.getState() == Achievement.STATE_UNLOCKED) {
            completionStatus = 100.0f;
        } // else the standard achievement is still locked

        return completionStatus;
    }

    public static boolean isGoogleGameServiceReady() {
        return googleGameServiceReady;
    }

    public static boolean isGoogleAchievementDataLoaded() {
        return googleAchievementsLoaded;
    }

    /**
     * The cache is updated only after a successful load, but the unlock is sent to Google either
     * way.
     */
    public static void achievementCompleteGoogle(String theAchievementName) {
        if (googleAchievementsLoaded) {
            achievementsCache.put(theAchievementName, new GoogleAchievementData(true));
        }
        Log.d(GGS_TAG,"Unlocking achievement \"" + theAchievementName + "\"");
        getGoogleGamesClient().unlockAchievement(theAchievementName);
    }

    /**
     * Changes only the local cache. An entry with at most one total step counts as standard and is
     * left as it is.
     */
    public static void resetGoogleAchievementProgress(String theAchievementName) {
        if (googleAchievementsLoaded) {
            GoogleAchievementData currentAchievementData = achievementsCache.get(theAchievementName);
            // can't reset normal/standard achievements...
            if (currentAchievementData.getType() == Achievement.TYPE_INCREMENTAL) {
                achievementsCache.put(theAchievementName, new GoogleAchievementData(0.0f, currentAchievementData.getTotalSteps()));
            }
        }
    }

    /**
     * Takes a percent. An incremental entry at 3 of 10 steps moves to step 4 for 45% and sends an
     * increment of 1; 25% changes nothing, because steps never go backward.
     */
    public static void setGoogleAchievementProgress(String theAchievementName, float currentPercent) {
        if (googleAchievementsLoaded) {
            GoogleAchievementData currentAchievementData = achievementsCache.get(theAchievementName);
            if (currentAchievementData.getType() == Achievement.TYPE_STANDARD) {
                // For a standard achievement only 100% or more has an effect: it unlocks the
                // achievement.
                if (currentPercent >= 100.0) {
                    achievementCompleteGoogle(theAchievementName);
                } else {
                    Log.d(GGS_TAG,"Can't set progress (" +currentPercent+ "%) on standard achievement " + theAchievementName);
                }
            } else { // TYPE_INCREMENTAL
                int oldCurrentSteps = currentAchievementData.getCurrentSteps();
                if (currentAchievementData.setProgress(currentPercent)) { // if success/progress made
                    // setProgress has already changed this object in place; it is stored again
                    // under the same key.
                    achievementsCache.put(theAchievementName, currentAchievementData);
                    Log.d(GGS_TAG,"Increasing achievement \"" + theAchievementName + "\" to "+currentAchievementData.getProgress()+"% (step #"+currentAchievementData.getCurrentSteps()+")");
                    getGoogleGamesClient().incrementAchievement(theAchievementName, currentAchievementData.getCurrentSteps()-oldCurrentSteps);
                }
            }
        }
    }

    /**
     * Returns -1 until achievements have loaded; after that it returns the cached percent.
     */
    public static float getGoogleAchievementProgressById(String theAchievementName) {
        float progress = -1.0f;
        if (googleAchievementsLoaded) {
            progress = achievementsCache.get(theAchievementName).getProgress();
        }


        return progress;
    }

    /**
     * Builds a JSON object mapping each cached id to its percent. It is empty while the cache is
     * empty, for example before any successful load.
     */
    public static String getAllGoogleAchievementsProgress() {
        JSONObject jsonDC = new JSONObject();

        for (Map.Entry<String, GoogleAchievementData> entry : achievementsCache.entrySet()) {
            try {
                jsonDC.put(entry.getKey(), entry.getValue().getProgress());
            } catch (Exception e) {
                Log.d(TAG, "Error getting achievements: " + e.getMessage());
            }
        }

        return jsonDC.toString();
    }

    // === GoogleAchievementData ===================================================================
    private static class GoogleAchievementData {
        /**
         * getType infers the kind from the total: one step or fewer means standard. Standard
         * entries therefore use 1 total step, with progress 0 or 100.
         */
        private int m_totalSteps;
        private int m_currentSteps;
        private float m_progress;

        public GoogleAchievementData(boolean alreadyEarned) {
            m_progress = alreadyEarned ? 100.0f : 0.0f;
            m_totalSteps = 1;
            m_currentSteps = 0;
        }

        /**
         * Turns a percent into whole steps by truncating. For example, 33% of 10 steps gives 3
         * steps and stores 30.0%. A zero total is logged and stored as 1 step at 0%.
         */
        public GoogleAchievementData(float theProgress, int numSteps) {
            m_totalSteps = numSteps;
            if (theProgress > 100) {
                m_currentSteps = numSteps;
            } else {
                m_currentSteps = (int)((float)numSteps * (theProgress / 100.0f));
                if (m_totalSteps > 0) {
                    m_progress = 100.0f * (float)m_currentSteps / (float)m_totalSteps;
                } else {
                    Log.e(GGS_TAG,"Achievements can't have 0 totalSteps");
                    m_progress = 0.0f;
                    m_totalSteps = 1;
                }
            }
        }

        public float getProgress() {
            return m_progress;
        }



        public int getTotalSteps() {
            return m_totalSteps;
        }

        public int getCurrentSteps() {
            return m_currentSteps;
        }


        // NOTE - this takes in -=PERCENT 0.0 - 100.0=-
        // returns TRUE if progress WAS made - otherwise FALSE
        public boolean setProgress(float newProgress) 	{
            boolean progressWasMade = false;
            float totalSteps = (float)getTotalSteps();
            float currentProgress = getProgress();
            // Both the current and the target step are truncated from percents, so a move smaller
            // than one step, such as 30% to 39% of 10 steps, counts as no progress.
            int currentStep = (int)((currentProgress / 100.0f) * totalSteps);
            int attemptedStep = (int)((newProgress / 100.0f) * totalSteps);

            if (attemptedStep > currentStep) {
                progressWasMade = true;
                m_currentSteps = attemptedStep;
                m_progress = 100.0f * (float)m_currentSteps / (float)m_totalSteps;
            }

            return progressWasMade;
        }

        public int getType() {
            return (m_totalSteps <= 1) ? Achievement.TYPE_STANDARD : Achievement.TYPE_INCREMENTAL;
        }
    }

    public static void showGoogleAchievements() {
        GameActivity ga = (GameActivity)PlatformUtils.getInitialActivity();
        ga.showGoogleAchievements();
    }
    /**
     * Asks GameActivity to reset the achievements on Google's side, then zeroes only the local
     * incremental entries. Standard entries keep their cached state until the next download.
     */
    public static void resetGoogleAchievements() {
        GameActivity ga = (GameActivity)PlatformUtils.getInitialActivity();
        ga.resetGoogleAchievements(); // post to google
        // also clear our local cache
        for (String achievementId : achievementsCache.keySet()) {
            Log.d(GGS_TAG,"Resetting progress for " + achievementId);
            resetGoogleAchievementProgress(achievementId);
        }
    }

    /**
     * Downloads the achievements again and opens the achievements panel once the load finishes.
     */
    public static void onGoogleAchievementsReset() {
        downloadGoogleAchievements(true); // open the achievements panel after download
    }
}
