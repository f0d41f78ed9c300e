/*
 * Runs an OAuth 2.0 sign-in inside a WebView: it loads the authorization URL, catches the redirect
 * to CALLBACK to pull out the authorization code, and hands that code to a background
 * TokenExchangeTask. The task trades the code for an access token and reads the signed-in user's
 * profile through the Plus API. It saves the id, given name and image URL as JSON under the
 * "GoogleUserData" preference. The activity then ends with RESULT_OK on success,
 * GameActivity.RESULT_ERROR when authorization is denied or the exchange fails, and
 * RESULT_CANCELED on Back.
 */
package com.quaratra.griffin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeRequestUrl;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeTokenRequest;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson.JacksonFactory;
import com.google.api.services.plus.Plus;
import com.google.api.services.plus.model.Person;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class GoogleOAuthActivity extends Activity {
    private static final String TAG = "GoogleOAuthActivity";
    /**
     * Scopes asked of the user; they go into the authorization URL only, as the token request
     * carries just the code.
     */
    private static final List<String> SCOPES = Arrays.asList(
            "https://www.googleapis.com/auth/plus.login",
            "https://www.googleapis.com/auth/plus.me"
    );
    private static final String API_KEY = "YOUR_GOOGLE_CLIENT_ID";
    private static final String API_SECRET = "YOUR_GOOGLE_CLIENT_SECRET";
    /**
     * The redirect URI is used in both the authorization URL and the token request, which OAuth
     * 2.0 requires to match; URLs starting with it are intercepted in shouldOverrideUrlLoading.
     */
    private static final String CALLBACK = "http://localhost";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before any content is set; the content is only set later,
        // in onResume.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "Loading OAuth Prompt");
        super.onResume();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Context appContext = getApplicationContext();
        String packageName = appContext.getPackageName();
        // Resources are looked up by name at runtime rather than through R constants;
        // getIdentifier returns 0 when no resource of that name exists.
        int webViewLayoutID = appContext.getResources().getIdentifier("webview", "layout", packageName);
        setContentView(webViewLayoutID);

        // Create the address for the activity result popup to authenticate the user
        int webViewID = appContext.getResources().getIdentifier("webView", "id", packageName);
        WebView webView =  (WebView)findViewById(webViewID);
        webView.getSettings().setJavaScriptEnabled(true);
        // Below API 17 page script could reach every public method of the object through reflection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.addJavascriptInterface(this, "HTMLOUT");
        }
        String googleAuthorizationRequestUrl = new GoogleAuthorizationCodeRequestUrl(API_KEY, CALLBACK, SCOPES).build();

        // Create a web client that will capture the return url and cancel when the cancel button is pressed
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "shouldOverrideUrlLoading");
                boolean urlConsumed = false;

                if (url.startsWith(CALLBACK)) {
                    Log.d(TAG, "Callback received");

                    // Hide the view so that it doesn't show the blank page
                    view.setVisibility(View.INVISIBLE);

                    int codeArgIndex = url.indexOf("code=");
                    if (codeArgIndex != -1) {
                        // Find the access code in the returned url
                        int ampersandIndex = url.indexOf("&", codeArgIndex);
                        if (ampersandIndex == -1) {
                            ampersandIndex = url.length();
                        }
                        String code = url.substring(codeArgIndex + 5, ampersandIndex);
                        Log.d(TAG, "Found code");

                        // Exchange the code for a token
                        new TokenExchangeTask().execute(code);
                    } else if (url.indexOf("error=") != -1) {
                        // Authorization was denied or failed
                        Log.d(TAG, "Error in Callback");
                        finishActivityWithResult(GameActivity.RESULT_ERROR);
                    }

                    // Every callback URL is consumed, including one carrying neither code= nor
                    // error=; in that case the view stays hidden and the activity stays open until
                    // Back is pressed.
                    urlConsumed = true;
                } else {
                    // Set the default value
                    urlConsumed = super.shouldOverrideUrlLoading(view, url);
                }

                return urlConsumed;
            }
        });

        // Load the Google Log-In page with the connect url
        webView.loadUrl(googleAuthorizationRequestUrl);
    }

    @Override
    public void onBackPressed() {
        // Default Back handling is replaced, so the caller always gets RESULT_CANCELED set before
        // the activity finishes.
        Log.d(TAG, "onBackPressed");
        finishActivityWithResult(RESULT_CANCELED);
    }

    /**
     * The result intent is empty, so callers tell the outcomes apart by result code alone.
     */
    private void finishActivityWithResult(int result) {
        Log.d(TAG, "finishActivityWithResult");

        Intent returnIntent = new Intent();
        setResult(result, returnIntent);
        finish();
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the UI thread, so the network
     * calls stay off the UI thread while finishing happens on it.
     */
    private class TokenExchangeTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... strings) {
            Log.d(TAG, "doInBackground");
            // Starts true and flips to false on any caught failure; the preference is written only
            // while it is still true.
            Boolean responseValue = true;

            try {
                JsonFactory jsonFactory = new JacksonFactory();
                HttpTransport transport = new NetHttpTransport();
                String code = strings[0];

                // Exchange the code for an access token
                TokenResponse accessTokenResponse = new GoogleAuthorizationCodeTokenRequest(
                        transport,
                        jsonFactory,
                        API_KEY,
                        API_SECRET,
                        code,
                        CALLBACK
                ).execute();

                // Create a credential with the tokens
                Credential accessCredential = new GoogleCredential.Builder()
                        .setClientSecrets(API_KEY, API_SECRET)
                        .setJsonFactory(jsonFactory)
                        .setTransport(transport)
                        .build();
                // The credential carries only the access token; no refresh token is set on it, and
                // it serves the single profile request below.
                accessCredential.setAccessToken(accessTokenResponse.getAccessToken());

                // Create the Google+ service
                Plus plus = new Plus.Builder(
                        transport,
                        jsonFactory,
                        accessCredential
                ).setApplicationName("Family Guy: The Quest for Stuff").build();
                // people().get("me") returns the profile of whichever account granted the token.
                Person profile = plus.people().get("me").execute();
                String imagePath = "";
                if (profile.getImage() != null) {
                    imagePath = profile.getImage().getUrl();
                }

                JSONObject jsonOb = new JSONObject();
                // Any failure while building the JSON, for example a profile without a name, sets
                // the result to false and nothing is saved. On success the stored value looks like
                // {"id":"<id>","name":{"givenName":"<name>"},"image":{"url":"<url or empty>"}}.
                try {
                    JSONObject jsonName = new JSONObject();
                    jsonName.put("givenName", profile.getName().getGivenName());

                    JSONObject jsonImage = new JSONObject();
                    jsonImage.put("url", imagePath);

                    jsonOb.put("id", profile.getId());
                    jsonOb.put("name", jsonName);
                    jsonOb.put("image", jsonImage);


                } catch (Exception e) {
                    Log.d(TAG, "Error fetching user data: " + e.getMessage());
                    responseValue = false;
                }

                if (responseValue) {
                    Log.d(TAG, "Saving to prefs");
                    PlatformUtils.setStringPreference("GoogleUserData", jsonOb.toString());
                }


            } catch (IOException ex) {
                // Unsuccessful Request
                Log.e(TAG, "Error attempting to login: " + ex.getMessage());
                // A network failure or a token request the server rejects surfaces here as
                // IOException and makes the task report failure.
                responseValue = false;
            }

            return responseValue;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Success finishes with RESULT_OK, anything else with GameActivity.RESULT_ERROR.
            if (success)
                finishActivityWithResult(RESULT_OK);
            else
                finishActivityWithResult(GameActivity.RESULT_ERROR);
        }
    }


}
