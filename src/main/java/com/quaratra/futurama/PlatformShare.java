/*
 * Static helpers that share text or an image through a chooser dialog and set a Facebook profile
 * picture, reporting results to native code. initialise must run first to store the activity that
 * initImage and share use. initImage creates the file in app storage and returns its path without
 * the file scheme; share and setAsFacebookProfilePicture take such paths and add the scheme back.
 * share builds a dialog on the UI thread listing activities that accept ACTION_SEND for the chosen
 * MIME type; Facebook packages are routed to native code, while other targets get an explicit
 * intent and trigger shareComplete, as does cancelling.
 */
package com.quaratra.futurama;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.facebook.profileexpression.FacebookProfileMediaUtils;
import com.quaratra.griffin.PlatformFacebook;
import com.quaratra.griffin.PlatformUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class PlatformShare
{
    private static final String TAG = "PlatformShare";
    /**
     * Null until initialise is called.
     */
    static private Activity initialActivity;

    public static boolean initialise(Activity activity)
    {
        initialActivity = activity;
        return true;
    }

    public static String initImage(String filename)
    {
        String imagePath = "";
        try
        {
            // openFileOutput without an append flag creates or truncates the file; it is closed
            // again without writing, leaving an empty file at that name.
            FileOutputStream fileout = initialActivity.getApplicationContext().openFileOutput(filename, Context.MODE_WORLD_READABLE);
            File file = initialActivity.getApplicationContext().getFileStreamPath(filename);
            Uri image_uri = Uri.fromFile(file);
            imagePath = image_uri.toString();
            // shorten Uri so we just get the file path (no file://)
            imagePath = imagePath.substring("file://".length());
            fileout.close();
        }
        catch (FileNotFoundException e)
        {
            Log.d(TAG, "Could not init image.");
        }
        catch (IOException e)
        {
            Log.d(TAG, "Error closing file in init image.");
        }
        // Stays empty on failure, which share then treats as a text-only share.
        return imagePath;
    }

    public static void share(final String subject, final String message, final String imagePath)
    {
        initialActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);

                // An empty path selects text/plain, otherwise image/png, and the chooser lists
                // only activities that handle that type.
                if (imagePath.length() == 0)
                {
                    sendIntent.setType("text/plain");
                }
                else
                {
                    sendIntent.setType("image/png");
                }

                List<ResolveInfo> resolved = initialActivity.getPackageManager().queryIntentActivities(sendIntent,0);

                AlertDialog.Builder builder = new AlertDialog.Builder(initialActivity);
                builder.setTitle("Share with...");

                Context context = initialActivity.getApplicationContext();
                String packageName = context.getPackageName();
                // The row layout is looked up by name at run time; if it is missing, the id is 0.
                int resId = context.getResources().getIdentifier( "fgactionitem", "layout", packageName);
                final ShareIntentListAdapter shareAdapter = new ShareIntentListAdapter(initialActivity, resId, resolved.toArray());

                builder.setAdapter(shareAdapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        ResolveInfo resolved = (ResolveInfo) shareAdapter.getItem(item);
                        // Any package whose name contains "facebook" goes to the native Facebook
                        // path, and shareComplete is not called on this branch.
                        if (resolved.activityInfo.packageName.contains("facebook"))
                        {
                            PlatformShare.sendShareToFacebook(message, imagePath);
                        }
                        else
                        {
                            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                            // The read-grant flag is set so the target can read the image passed
                            // in EXTRA_STREAM.
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // An explicit component from the chosen entry sends the intent
                            // straight to that app, with no second chooser.
                            intent.setClassName(resolved.activityInfo.packageName, resolved.activityInfo.name);

                            // if there's no screenshot
                            if (imagePath.length() == 0)
                            {
                                intent.setType("text/plain");
                            }
                            else
                            {
                                // The file scheme stripped by initImage is added back here.
                                Uri screenshotUri = Uri.parse("file://" + imagePath);

                                intent.setType("image/png");
                                intent.putExtra(android.content.Intent.EXTRA_STREAM, screenshotUri);
                            }

                            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);

                            initialActivity.startActivity(intent);

                            // notify client code that sharing is complete
                            shareComplete();
                        }
                    }
                });

                // Cancelling the dialog also reports completion, so native code gets shareComplete
                // on this path as well as after a non-Facebook share.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel (DialogInterface dialog) {
                        shareComplete();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    public static native void sendShareToFacebook(String message, String imagePath);
    public static native void shareComplete();


    public static void setAsFacebookProfilePicture(String imagePath)
    {
        Uri pictureUri = Uri.parse("file://" + imagePath);
        Activity activity = PlatformUtils.getInitialActivity();

        int canSetProfilePicture = FacebookProfileMediaUtils.canSetProfilePicture(activity);
        // Only a result of 0 leads to setting the picture; any other value skips it.
        if (canSetProfilePicture == 0)
        {
            FacebookProfileMediaUtils.setProfilePicture(activity, PlatformFacebook.getFacebookAppId(), activity.getPackageName(), pictureUri);
        }
        // The check result is passed to native code in both cases, so a nonzero value tells the
        // caller the picture was not set.
        setAsFacebookProfilePictureComplete(canSetProfilePicture);
    }

    public static native void setAsFacebookProfilePictureComplete(int canSetProfilePicture);
}
