/*
 * Requests Android runtime permissions and reports each outcome, then a final all-granted verdict,
 * through the Checked callback. prompt must run first. It records the activity, callback and
 * needed list, settles already-granted permissions at once, shows a rationale dialog for each
 * permission that needs one, and sends the rest to the OS in one grouped request. The activity
 * must pass its permission results to onRequestPermissionsResult, which records each answer and
 * fires the final callback once the answer count reaches the needed count. Each answer also sets
 * the matching PlatformUtils flag for accounts, external storage or phone state.
 */
package com.quaratra.griffin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;

public class RuntimePermission
{
    public interface Checked
    {
        void onPermissionChecked(String permission, Boolean allowed);
        void onAllPermissionsChecked(Boolean allAllowed);
    }

    private static String LOG_TAG = "RuntimePermission";

    /**
     * The two request codes tell one-permission requests made from a rationale dialog apart from
     * the grouped OS request. Any other code is rejected in onRequestPermissionsResult.
     */
    final private int m_requestRationale = 1;
    final private int m_requestGroup = 2;

    private Activity m_activity;
    /**
     * Holds answers keyed by permission. Completion is judged by its size against m_needed.length.
     */
    private HashMap<String, Boolean> m_checked = new HashMap<>();
    private String [] m_needed;
    private Checked m_callback;

    // ===== Public =================================================================================
    public void prompt(Activity activity, String [] permissions, String [] required, Checked cb)
    {
        m_activity = activity;
        m_callback = cb;

        // A fresh map per prompt, so answers from an earlier prompt don't count toward this one.
        m_checked = new HashMap<>();
        m_needed = permissions;
        Vector<String> permissionsToCheck = new Vector<>();

        for (int i = 0; i < m_needed.length; ++i)
        {
            String permission = m_needed[i];

            Boolean permissionGranted = ContextCompat.checkSelfPermission(m_activity, permission) == PackageManager.PERMISSION_GRANTED;
            if (permissionGranted)
            {
                Log.d(LOG_TAG, "Already approved: " + permission);
                onPermissionChecked(permission, true);
            }
            else if (ActivityCompat.shouldShowRequestPermissionRationale(m_activity, permission))
            {
                Log.d(LOG_TAG, "Showing rationale: " + permission);
                // required is read at the same index as permissions, so required[i] must hold the
                // rationale text for permissions[i].
                showAlert(required[i],
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The dialog cannot be cancelled, so pressing OK is the only way this
                            // permission gets requested.
                            ActivityCompat.requestPermissions(m_activity, new String[]{permission}, m_requestRationale);
                        }
                    });
                // NOTE: showing rationale pauses process, results are sent back via onRequestPermissionResult()
            }
            else
            {
                Log.d(LOG_TAG, "Scheduling check: " + permission);
                permissionsToCheck.add(permission);
            }
        }

        // User has already approved all permissions
        Boolean allPermissionsChecked = m_checked.size() == m_needed.length;
        // True only when every permission was already granted, because rationale and grouped
        // permissions are answered later.
        if (allPermissionsChecked)
        {
            onAllPermissionsChecked();
        }
        else // Still permissions to check
        {
            // If every missing permission went through a rationale dialog, nothing is sent here,
            // and the final callback waits for those dialogs' answers.
            Boolean needToCheckSomePermissions = permissionsToCheck.size() > 0;
            if (needToCheckSomePermissions)
            {
                String [] toCheck = new String[permissionsToCheck.size()];
                permissionsToCheck.toArray(toCheck);

                Log.d(LOG_TAG, "Having OS prompt for " + toCheck.length + " permissions");
                ActivityCompat.requestPermissions(m_activity, toCheck, m_requestGroup);
                // NOTE: the OS prompt will pause process, results sent back via onRequestPermissionResult()
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode != m_requestRationale && requestCode != m_requestGroup)
        {
            Log.e(LOG_TAG, "Invalid request code for permission callback: " + requestCode);
        }
        else
        {
            if (permissions.length != grantResults.length)
            {
                Log.e(LOG_TAG, "Error in permissions request: length of results array is not the same length as permissions array");
            }

            // Each answer is recorded one by one, so the per-permission callback fires for grants
            // and denials alike.
            for (int i = 0; i < permissions.length; ++i)
            {
                Boolean permissionGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                Log.d(LOG_TAG, "Callback for " + permissions[i] + " = " + permissionGranted.toString());
                onPermissionChecked(permissions[i], permissionGranted);
            }

            // All permissions have been checked
            Boolean allPermissionsChecked = m_checked.size() == m_needed.length;
            // The count fills only with the last outstanding answer. For example, two rationale
            // requests plus one grouped request give three result callbacks, and only the last one
            // completes the set.
            if (allPermissionsChecked)
            {
                onAllPermissionsChecked();
            }
        }
    }

    // ===== Helpers ================================================================================
    private void onPermissionChecked(String type, Boolean allowed)
    {
        Log.d(LOG_TAG, "On permission checked " + type + " " + allowed.toString());

        // A second answer for the same permission replaces the first without raising the count.
        m_checked.put(type, allowed);

        if (type.equals(Manifest.permission.GET_ACCOUNTS))
        {
            PlatformUtils.setCanGetAccounts(allowed);
        }
        else if (type.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            PlatformUtils.setCanWriteExternalStorage(allowed);
        }
        else if (type.equals(Manifest.permission.READ_PHONE_STATE))
        {
            PlatformUtils.setCanGetPhoneState(allowed);
        }

        if (m_callback != null)
        {
            m_callback.onPermissionChecked(type, allowed);
        }
    }

    private void onAllPermissionsChecked()
    {
        // True when every recorded value is true, so a single denial makes the verdict false.
        Boolean allGranted = Collections.frequency(m_checked.values(), true) == m_checked.size();
        Log.d(LOG_TAG, "All permissions checked " + allGranted.toString());

        if (m_callback != null)
        {
            m_callback.onAllPermissionsChecked(allGranted);
        }
    }

    // Popup alert
    public void showAlert(final String message, final DialogInterface.OnClickListener okListener)
    {
        // The dialog is built on the UI thread, so prompt can be called from another thread.
        m_activity.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(m_activity)
                        .setMessage(message)
                        .setPositiveButton("OK", okListener)
                        .setCancelable(false)
                        .create()
                        .show();
            }
        });
    }
}
