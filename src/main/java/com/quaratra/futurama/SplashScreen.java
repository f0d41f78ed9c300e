/*
 * Shows the splash layout and, on Android 6.0 (API 23) or newer, asks for the runtime permissions
 * listed by PermissionPrompt before going on to the game. Control runs from onCreate to a posted
 * checkPermissions, which either starts the close timer straight away or hands the prompt to
 * RuntimePermission. The answer comes back through onRequestPermissionsResult and then
 * onPermissionChecked and onAllPermissionsChecked. When every permission is granted,
 * FUGameActivity starts after m_timeAlive milliseconds and the splash finishes; when one is
 * refused, an alert explains why and its button finishes the splash.
 */
package com.quaratra.futurama;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.quaratra.griffin.RuntimePermission;

public class SplashScreen extends Activity implements RuntimePermission.Checked
{
    /**
     * Delay in milliseconds before startCloseTimer launches the game (1500 = 1.5 s); being static,
     * it is shared by every instance.
     */
    private static int m_timeAlive = 1500;

    private static String LOG_TAG = "SplashScreen";

    private ImageView m_splashScreenView = null;
    private int m_fadeOutDuration;

    private String m_packageName = null;
    private Resources m_resources = null;

    /**
     * Holds the pending permission request; this activity is passed to it as the Checked listener,
     * and the system's answer is forwarded to it in onRequestPermissionsResult.
     */
    private RuntimePermission m_runtimePermissions = new RuntimePermission();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Context context = getApplicationContext();
        m_packageName = context.getPackageName();
        m_resources = context.getResources();
        // Layout and view IDs are looked up by name at run time, so a missing resource gives ID 0
        // and setContentView fails.
        int screenLayoutId = m_resources.getIdentifier("splashscreen", "layout", m_packageName);
        setContentView(screenLayoutId);

        int viewId = m_resources.getIdentifier("splashscreen_view", "id", m_packageName);
        m_splashScreenView = (ImageView) findViewById(viewId);

        // How long the fade-out in onAnimationComplete lasts.
        m_fadeOutDuration = getResources().getInteger(
                android.R.integer.config_longAnimTime);

        // Posting with a 1 ms delay runs the permission check after onCreate has returned rather
        // than inside it.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                checkPermissions();
            }
        }, 1L);
    }

    private void onAnimationComplete()
    {
        // Fade out the splash after a delay, then move on to the game.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                m_splashScreenView.animate()
                .alpha(0.0f)
                .setDuration(m_fadeOutDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                     public void onAnimationEnd(Animator animation) {
                        Intent i = new Intent(SplashScreen.this, FUGameActivity.class);
                        startActivity(i);
                        finish();
                    }
                });
            }
        }, m_timeAlive);
    }

    private void startCloseTimer()
    {
        // Move on to the game after a delay.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // The user may have left the splash meanwhile.
                if (isFinishing())
                {
                    return;
                }
                // Reached only if the splash is still active after m_timeAlive ms; finish()
                // removes the splash, so Back from the game does not return to it.
                Intent i = new Intent(SplashScreen.this, FUGameActivity.class);
                startActivity(i);
                finish();
            }
        }, m_timeAlive);
    }

    /** Checks for all needed permissions before launching if on marshmallow OS or newer */
    private void checkPermissions()
    {
        // Below API 23 permissions are granted at install time, so the game is launched on the
        // timer with no prompt.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            Log.d(LOG_TAG, "SDK < 23, not prompting for run-time permissions");
            startCloseTimer();
        }
        else
        {
            Log.d(LOG_TAG, "Checking permissions");
            // This activity serves both as the Activity that shows the prompt and as the Checked
            // listener that receives the results.
            m_runtimePermissions.prompt(this, PermissionPrompt.Needed,
                    PermissionPrompt.NeededRationales(m_resources, m_packageName), this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Hands the system's result to the helper that issued the prompt, since that helper tracks
        // which permissions are still pending.
        m_runtimePermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPermissionChecked(String permission, Boolean allowed)
    {
        // Results for single permissions are only logged; the decision waits for
        // onAllPermissionsChecked.
        Log.d(LOG_TAG, "onPermissionChecked: " + permission + " " + allowed.toString());
    }

    @Override
    public void onAllPermissionsChecked(Boolean allGranted)
    {
        if(allGranted)
        {
            Log.d(LOG_TAG, "All permissions granted");
            startCloseTimer();
        }
        else
        {
            // The user didn't accept all the permissions we expected
            // Display a notice saying this is required and close the app
            Log.d(LOG_TAG, "Not all permissions granted");
            // The notice text is read from this package's resources through PermissionPrompt.
            String message = PermissionPrompt.RequiredError(m_resources, m_packageName);
            m_runtimePermissions.showAlert(message, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    // Clicking the alert finishes the splash without starting the game.
                    finish();
                }
            });
        }
    }
};
