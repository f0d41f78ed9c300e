package com.facebook.profileexpression;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * Utility class for deep linking the user to the Facebook App, either to set the profile picture
 * or to set the profile video.
 */
public class FacebookProfileMediaUtils {

    /**
     * Zero means the Facebook app is installed, recent enough, and has an activity that resolves
     * the deep link intent; every failure code is negative.
     */
    public static final int RESULT_CODE_CAN_DEEP_LINK = 0;
    // Facebook is not installed
    public static final int RESULT_CODE_FACEBOOK_NOT_INSTALLED = -1;
    /**
     * Returned when the installed Facebook app has a version code below the minimum checked in
     * canSetProfileMedia.
     */
    public static final int RESULT_CODE_FACEBOOK_VERSION_TOO_LOW = -2;
    /**
     * Returned when the app passes the version check but no activity resolves the intent.
     */
    public static final int RESULT_CODE_CANNOT_DEEP_LINK_UNKNOWN_REASON = -3;

    // Facebook application package name
    private static final String FACEBOOK_PACKAGE_NAME = "com.facebook.katana";
    // Facebook Deep Link Intent ACTION Name
    private static final String FACEBOOK_DEEP_LINK_INTENT_ACTION_NAME =
            "facebook.intent.action.PROFILE_MEDIA_CREATE";

    // Package internal bundle used to store any profile media extras that may be required to be
    // sent in the intent deep link
    @Nullable
    private static Bundle sProfileMediaExtrasBundle;
    // Private intent keys
    private static final String KEY_PROXIED_APP_ID = "proxied_app_id";
    private static final String KEY_PROXIED_APP_PACKAGE_NAME = "proxied_app_package_name";
    private static final String KEY_PROFILE_MEDIA_EXTRAS_BUNDLE = "profile_media_extras_bundle";

    /**
     * Source retention only: the annotation marks the int return values and is dropped at compile
     * time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface FacebookDeepLinkStatus {}

    /**
     * Stores the profile media extras bundle passed back from Facebook, to be forwarded
     * with the next deep link intent.
     *
     * @param intentExtras - can be null
     */
    public static void onDeepLinkFromFacebook(@Nullable Bundle intentExtras) {
        // Replaces any stored bundle on every call, so a null or missing bundle clears what an
        // earlier deep link stored.
        sProfileMediaExtrasBundle =
                intentExtras != null ? intentExtras.getBundle(KEY_PROFILE_MEDIA_EXTRAS_BUNDLE) : null;
    }

    // Base Intent to set required values for Deep Linking to set Profile Picture in Facebook
    private static final Intent BASE_PROFILE_PICTURE_INTENT =
            new Intent(FACEBOOK_DEEP_LINK_INTENT_ACTION_NAME)
                    .setPackage(FACEBOOK_PACKAGE_NAME)
                    .setType("image/*");

    // Returns one of RESULT_CODE_* constants which indicates whether Facebook App can receive
    // Profile Picture Deep Link Intents (the installed Facebook App version has to be high enough
    // and an activity has to resolve the Deep Link Intent)
    // @param context
    @FacebookDeepLinkStatus
    public static int canSetProfilePicture(Context context) {
        // Shares the version check and the resolve check with the video path; only the intent's
        // MIME type differs.
        return canSetProfileMedia(context, BASE_PROFILE_PICTURE_INTENT);
    }

    // Base Intent to set required values for Deep Linking to set Profile Video in Facebook
    private static final Intent BASE_PROFILE_VIDEO_INTENT =
            new Intent(FACEBOOK_DEEP_LINK_INTENT_ACTION_NAME)
                    .setPackage(FACEBOOK_PACKAGE_NAME)
                    .setType("video/*");

    // Returns one of RESULT_CODE_* constants which indicates whether Facebook App can receive
    // Profile Video Deep Link Intents (the installed Facebook App version has to be high enough
    // and an activity has to resolve the Deep Link Intent)
    // @param context
    @FacebookDeepLinkStatus
    public static int canSetProfileVideo(Context context) {
        return canSetProfileMedia(context, BASE_PROFILE_VIDEO_INTENT);
    }

    /**
     * The order matters: the install and version checks run first, so the resolve check only ever
     * runs against a known, recent enough package.
     */
    private static int canSetProfileMedia(Context context, Intent baseIntent) {
        final PackageManager packageManager = context.getPackageManager();
        try {
            // NameNotFoundException here is the only way "not installed" is detected.
            final PackageInfo packageInfo =
                    packageManager.getPackageInfo(FACEBOOK_PACKAGE_NAME, PackageManager.GET_SIGNATURES);
            // Check for the minimum required Facebook App version code
            if (packageInfo.versionCode < 32027500) {
                return RESULT_CODE_FACEBOOK_VERSION_TOO_LOW;
            }
        } catch (final PackageManager.NameNotFoundException exception) {
            return RESULT_CODE_FACEBOOK_NOT_INSTALLED;
        }

        // Check that an activity in the Facebook App resolves the deep link intent
        final List<ResolveInfo> resolveInfos =
                packageManager.queryIntentActivities(baseIntent, PackageManager.MATCH_DEFAULT_ONLY);
        // An empty result means the installed version cannot handle this action and MIME type.
        if (resolveInfos.isEmpty()) {
            return RESULT_CODE_CANNOT_DEEP_LINK_UNKNOWN_REASON;
        }

        return RESULT_CODE_CAN_DEEP_LINK;
    }

    /**
     * Sets the Facebook Profile Picture of the user.
     *
     * @param context                - the context used to start the Facebook activity
     * @param applicationId          - the Facebook App ID
     * @param applicationPackageName - the package name of the calling application
     * @param mediaUri               - the uri of the picture to be set
     */
    public static void setProfilePicture(
            Context context, String applicationId, String applicationPackageName, Uri mediaUri) {
        // Nothing is caught here, so ActivityNotFoundException reaches the caller; call
        // canSetProfilePicture first.
        context.startActivity(
                generateDeepLinkToFacebookIntent(applicationId, applicationPackageName, mediaUri, "image/*"));
    }

    /**
     * Sets the Facebook Profile Video of the user.
     *
     * @param context                - the context used to start the Facebook activity
     * @param applicationId          - the Facebook App ID
     * @param applicationPackageName - the package name of the calling application
     * @param mediaUri               - the uri of the video to be set
     */
    public static void setProfileVideo(
            Context context, String applicationId, String applicationPackageName, Uri mediaUri) {
        // Nothing is caught here, so ActivityNotFoundException reaches the caller; call
        // canSetProfileVideo first.
        context.startActivity(
                generateDeepLinkToFacebookIntent(applicationId, applicationPackageName, mediaUri, "video/*"));
    }

    /**
     * Forwards the bundle last stored by onDeepLinkFromFacebook, or null if none was stored or it
     * was cleared.
     */
    private static Intent generateDeepLinkToFacebookIntent(
            String applicationId, String applicationPackageName, Uri mediaUri, String mediaType) {
        return new Intent(FACEBOOK_DEEP_LINK_INTENT_ACTION_NAME)
                .setPackage(FACEBOOK_PACKAGE_NAME)
                .setType(mediaType)
                .putExtra(Intent.EXTRA_STREAM, mediaUri)
                .putExtra(KEY_PROXIED_APP_ID, applicationId)
                .putExtra(KEY_PROXIED_APP_PACKAGE_NAME, applicationPackageName)
                .putExtra(KEY_PROFILE_MEDIA_EXTRAS_BUNDLE, sProfileMediaExtrasBundle);
    }

    /**
     * Opens the Facebook Application's Listing in the Play Store marketplace
     *
     * @param context
     */
    public static void openFacebookInPlayStore(Context context) {
        try {
            // Tries the Play Store app's market scheme first.
            context.startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + FACEBOOK_PACKAGE_NAME)));
        } catch (final ActivityNotFoundException notfound) {
            // Falls back to the web listing when no market handler exists; if this also fails the
            // exception reaches the caller.
            context.startActivity(
                    new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + FACEBOOK_PACKAGE_NAME)));
        }
    }
}
