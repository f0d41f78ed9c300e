/*
 * Connects native code to the Facebook SDK for login, Graph API requests, app event logging, share
 * dialogs and request or feed web dialogs. onCreate must run first: it initializes the SDK and
 * creates the callback manager that onActivityResult forwards activity results to. Results go back
 * through native methods: handleResponse carries a request id (0 for login), and the dialog
 * handlers carry an FBDialogResult index. Graph requests all pass through the four-argument
 * requestGraph, which builds each request on the UI thread and runs it asynchronously. Dialogs
 * that need publish permission save their parameters in static fields and start a permission
 * login, and the no-argument showTargetedFeedDialog shows the saved dialog later.
 */
package com.quaratra.griffin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.WebDialog;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatformFacebook {
	private static final String TAG = "PlatformFacebook";

	/**
	 * Implemented natively; rid tells native code which request is answered, and login results
	 * always use 0 with an empty response.
	 */
	public static native void handleResponse(int requestId, String response, boolean success);
	public static native void handleLocalResponse(int requestId, String response, boolean success);
	
	/**
	 * result is the index of an FBDialogResult, not its ordinal.
	 */
	public static native void handleDialogClosed(int result);
	public static native void handleDialogClosedWithFbIds(int result, String fbIds);

	/**
	 * Created in onCreate, and onActivityResult dereferences it, so onCreate must run before any
	 * activity result arrives.
	 */
	private static CallbackManager callbackManager;

	private static enum PendingAction {
		NONE,
		POST_TO_FEED,
		TARGETED_FEED_DIALOG,
		POST_TO_PHOTOS
	}
	/**
	 * All three dialog methods set TARGETED_FEED_DIALOG when they have to wait for publish
	 * permission.
	 */
	private static PendingAction pendingAction = PendingAction.NONE;

	public static void onCreate( Context context )
	{
		FacebookSdk.sdkInitialize(context);
		callbackManager = CallbackManager.Factory.create();
		// One callback serves every login, including the publish-permission login from
		// requestPublishPermissions, so both report under id 0, and only onSuccess reports true.
		LoginManager.getInstance().registerCallback(callbackManager, 
		new FacebookCallback<LoginResult>() {
	            @Override
	            public void onSuccess(LoginResult loginResult) {
	                handleResponse(0, "", true);
	            }

	            @Override
	            public void onCancel() {
	            	handleResponse(0, "", false);
	            }

	            @Override
	            public void onError(FacebookException exception) {
	            	handleResponse(0, "", false);
	            }
	    });
	}
	

	
	public static void publishInstall()
	{
		Context context = PlatformUtils.getActivity().getApplicationContext();
		String fb_app_id = getFacebookAppId();
		// The app id comes from the activity's manifest metadata and is "" when that entry is
		// missing.
		AppEventsLogger.activateApp(context, fb_app_id);
	}

	public static void authorize( String consumerKey, String[] permissions, boolean persist, boolean forceDialog )
	{
		Log.d(TAG, "Authorize facebook with permissions: " + Arrays.toString(permissions) + " forceWebView:" + forceDialog);
		Activity activity = PlatformUtils.getActivity();
		
		// With persist a read-permission login starts and its result arrives later through the
		// login callback; otherwise the current session state is reported at once.
		if (persist) {
			LoginManager.getInstance().logInWithReadPermissions( activity, Arrays.asList(permissions) );

		} else {
			handleResponse(0, "", isSessionValid());
		}
	}
	
	public static void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Must be forwarded from the activity's onActivityResult so that login results reach the
		// callback registered in onCreate.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	public static boolean isSessionValid()
	{
		return getAccessToken() != "";
	}

	
	public static String getFacebookAppId()
	{
		String facebook_app_id = null;

		//here access the meta data
		try {
			Activity act = PlatformUtils.getActivity();
			// Reads the metadata of the current activity's component, not the application element,
			// under the SDK's application id key.
			ActivityInfo ai = act.getPackageManager().getActivityInfo( act.getComponentName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES );
			Bundle bundle = ai.metaData;
			if (bundle != null)
				facebook_app_id = (String) bundle.get( "com.facebook.sdk.ApplicationId");
		} catch (PackageManager.NameNotFoundException e) {	e.printStackTrace(); }

		// A failed lookup or a missing key both end up as "", never null.
		if (facebook_app_id == null)
			facebook_app_id = "";
		return facebook_app_id;
	}
	
	
	public static String getAccessToken()
	{
		final AccessToken accessToken = AccessToken.getCurrentAccessToken();
		 
	    if (accessToken == null) {
	        return "";
	    }else{
	    	return accessToken.getToken();
	    }
	}
	
	public static String getAttributionId() {
		Context context = PlatformUtils.getActivity().getApplicationContext();
		// The Facebook app shares the attribution id through its content provider; "" without it.
		Cursor c = context.getContentResolver().query(ATTRIBUTION_ID_CONTENT_URI, new String[] { ATTRIBUTION_ID_COLUMN_NAME }, null, null, null);
		// query gives null when the provider is unavailable, for example when the Facebook app is
		// not installed.
		if (c == null) {
			return "";
		}
		// An empty cursor makes moveToFirst return false, so the result is "".
		String attributionId = c.moveToFirst() ? c.getString(c.getColumnIndex(ATTRIBUTION_ID_COLUMN_NAME)) : "";
		c.close();
		return attributionId;
	}
	
	
	public static void logout()
	{
		Log.d(TAG, "Logout of facebook.");
		// Only the locally held token is cleared; no server call is made, and requestDeauth is
		// what revokes permissions on the server.
		AccessToken.setCurrentAccessToken(null); 
	}

	public static void requestDeauth(
		int rid
	) {
	    // A DELETE on me/permissions revokes the app's permissions, and the outcome is reported
	    // under rid.
	    requestGraph( "me/permissions", rid, null, HttpMethod.DELETE );
	}

	public static void requestGraph( String graphPath, int rid ) {
		requestGraph( graphPath, rid, null, null );
	}

	public static void requestGraphWithFields( String graphPath, int rid, String fields ) {
		Bundle bundle = new Bundle();
		bundle.putString("fields", fields);
		requestGraph( graphPath, rid, bundle );
	}

	public static void requestGraph( String graphPath, int rid, Bundle bundle ) {
		requestGraph( graphPath,  rid, bundle, null );
	}
	
	public static void requestGraph( 
		String graphPath, final int rid, final Bundle bundle, final HttpMethod theMethod
	) {
		Activity activity = PlatformUtils.getActivity();
		// The request is built and started on the UI thread, so this method returns before any
		// response reaches native code.
		activity.runOnUiThread
		(
			new Runnable()
			{
				public void run()
				{
					// The token is read when the runnable runs, so a login that finishes in
					// between is picked up.
					AccessToken accessToken = AccessToken.getCurrentAccessToken();
			        
					GraphRequest request = new GraphRequest(
							accessToken, graphPath, bundle, theMethod, new GraphRequest.Callback() {
								public void onCompleted(GraphResponse response) {
									Log.d(TAG, "facebookresponse " + response);
									// A success with no JSON body still reports true with "", so
									// native code must judge success by the flag rather than by
									// the text.
									if (response.getError() == null)
									{
										if (response.getJSONObject() != null) {
											handleResponse( rid, response.getJSONObject().toString(), true );
										} else {
											handleResponse( rid, "", true );
										}
									} else {
										handleResponse( rid, "", false );
									}
								}
							});
					request.executeAsync();
				}
			}
		);
	}

	public static void requestLikeForAppId( String appID, int rid ) {
		 // For example, appID "123" requests the path "123/Likes".
		 String request = appID + "/Likes";
		 requestGraph(request, rid);
	}

	public static void requestFqlQuerty( String query, int rid ) {
		final Bundle params = new Bundle();
	    params.putString("q", query);
		Activity activity = PlatformUtils.getActivity();
		activity.runOnUiThread
		(
			new Runnable()
			{
				public void run()
				{
					AccessToken accessToken = AccessToken.getCurrentAccessToken();
					// The query text goes in the "q" parameter of a GET on /fql.
					GraphRequest request = new GraphRequest(accessToken, "/fql", params, HttpMethod.GET, 
						new GraphRequest.Callback()	{
							public void onCompleted(GraphResponse response) {
								Log.i(TAG, "Result: " + response.toString());
								if ( response.getError() == null )
									handleResponse( rid, response.getJSONObject().toString(), true );
								else
									handleResponse( rid, "", false );
							}
						}
					);
					// Sent as a batch that holds this single request.
					GraphRequest.executeBatchAsync(request);
				}
			}
		);
	}
	public static void requestUploadImage(
			String message, String attachment, String name, String caption, String description, String jImagePath, int rid ) {
	}

	public static void requestGraphForFriendsWithFields( String reqStr, int rid ) {
		
		Bundle bundle = new Bundle();
		bundle.putString( "fields", reqStr );
		// Asks for up to 5000 friends in one page; no further pages are requested.
		bundle.putString( "limit", "5000" );
	    
	    requestGraph("me/friends", rid, bundle);
	}

	public static void logAchievedLevel(String level) {
		Bundle params = new Bundle();
	    params.putString("fb_level", level);
	    getFBLogger().logEvent("fb_mobile_level_achieved", params);
	}
	
	public static void logPurchase(String price, String contentID, String numItems, String currencyType) {
	    Bundle params = new Bundle();
	    params.putString("fb_num_items", numItems);
	    params.putString("fb_content_id", contentID);
	    params.putString("fb_currency", currencyType);

	    // The price string is parsed as a double here, so a non-numeric price throws
	    // NumberFormatException to the caller.
	    getFBLogger().logEvent("fb_mobile_purchase", Double.parseDouble(price), params);
	}
	
	public static void logCompletedTutorial(String objectiveID) {
	    Bundle params = new Bundle();
	    params.putString("fb_success", "1");
	    params.putString("fb_content_id", objectiveID);
	    getFBLogger().logEvent("fb_mobile_tutorial_completion", params);
	}
	
	private static AppEventsLogger fbLogger = null;
	
	/**
	 * Created once on first use and bound to the activity current at that moment.
	 */
	private static AppEventsLogger getFBLogger() {
		if (fbLogger == null) {
		    fbLogger = AppEventsLogger.newLogger(PlatformUtils.getActivity());
		}
		return fbLogger;
	}
	
	public static void callOGAction( String og_action, ArrayList keys, ArrayList values, int rid )
	{
		Bundle params = new Bundle();
		// keys and values are parallel lists in which the value at index i belongs to key i, and
		// each element is cast to String.
		for (int i = 0; i < keys.size(); i++) {
			params.putString( (String)keys.get(i), (String)values.get(i) );
		}
		
		// Added after the loop, so it replaces any access_token passed among the keys.
		params.putString("access_token", getAccessToken() );
		
		requestGraph( og_action, rid, params, HttpMethod.POST );
	}
	
	public static void requestGraphBatch( String batch, int rid ) {
		Bundle params = new Bundle();
		params.putString("batch", batch);
		requestGraph("me", rid, params, HttpMethod.POST);
		
	}

	public static void requestGraphForFriends( int rid )
	{
		requestGraph( "me/friends", rid );
	}

	public static void requestGraphForFriendsInfoWithFields(String reqFields, int limit, int offset, int rid) {
		Bundle bundle = new Bundle();
		bundle.putString( "fields", reqFields );
		requestGraph("me/friends", rid, bundle);
	}
	
	/**
	 * Each top-level JSON value is read with getString, so {"score":10} becomes the parameter
	 * "10"; malformed JSON is only logged, no request is sent, and nothing is reported for rid.
	 */
	public static void callOGAction( String action, String jParams, int rid ) {
		try
		{
			JSONObject joParams = new JSONObject( jParams );
			Iterator<String> keysItr = joParams.keys();
			Bundle params = new Bundle();
			while (keysItr.hasNext())
			{
				String key = keysItr.next();
				params.putString( key, joParams.getString(key) );
			}
		
			requestGraph( action, rid, params, HttpMethod.POST );
		} catch (JSONException e) {
			Log.d(TAG, "callOGActionFailed: " + e.getMessage());
		}
	}
	
	public static void requestPostToFeed( String action, String description_text, String link_url, String name, String description, String image_url, String jsonData, int rid )
	{
		// as this is a share link check if you can display
		if ( ShareDialog.canShow(ShareLinkContent.class) )
		{
			ShareLinkContent linkContent = new ShareLinkContent.Builder()
		        .setContentTitle(name)
		        .setContentDescription(description_text)
		        .setContentUrl(Uri.parse(link_url))
		        .build();
		    // When the dialog cannot show link content nothing is displayed, and no result is sent
		    // to native code.
		    ShareDialog.show(PlatformUtils.getActivity(), linkContent);
		}
	}
	
	public static void requestNotifications( int rid ) {
        requestGraph( "me/apprequests", rid );
	}

	public static void deleteNotification( String jNotificationID, int rid ) {
		Bundle params = new Bundle();
		// The notification id itself is the Graph path, so the DELETE removes that object; the
		// bundle is empty.
		requestGraph( jNotificationID, rid, params, HttpMethod.DELETE );
	}
	
	/**
	 * index is the number native code receives through handleDialogClosed and
	 * handleDialogClosedWithFbIds.
	 */
	private enum FBDialogResult
	{
		Pending( 0 ),
		Success( 1 ),
		Canceled( 2 ),
		Failed( 3 );

		private final int index;
		FBDialogResult(int index)  { this.index = index; }
		public int index() { return index; }
	}

	private static void showWebDialog( Bundle params, String requestType )
	{
		final Activity activity = PlatformUtils.getActivity();
		activity.runOnUiThread
		(
			new Runnable()
			{
				public void run()
				{
					WebDialog.Builder dialogBuilder = new WebDialog.Builder(activity, getFacebookAppId(), requestType, params);
								
					WebDialog webDialog = dialogBuilder.build();
					
					webDialog.setOnCompleteListener( new WebDialog.OnCompleteListener() {
						
						@Override
						public void onComplete(Bundle values, FacebookException error) {
							// A cancel is told apart from other errors by the
							// FacebookOperationCanceledException type.
							if( error != null )
							{
								//propagate that error to C++ code
								if ( error instanceof FacebookOperationCanceledException )
								{
									handleDialogClosed( FBDialogResult.Canceled.index() );
								}
								else
								{
									handleDialogClosed( FBDialogResult.Failed.index() );
								}
							}
							else
							{
								// A "request" value means the request was sent; without one the
								// dialog counts as canceled.
								String notificationId = values.getString("request");
								if ( notificationId != null )
								{
									// collect the recipient ids returned under the "to..." keys
									String fbIds = "";
									for( String key : values.keySet() )
									{
										// For example, keys to[0]="11" and to[1]="22" give "11,22"
										// before trimming; the order follows the bundle's key set.
										if ( key.startsWith( "to" ) )
											fbIds+= values.getString( key ) + ",";
									}
									// Removes the trailing comma; if no "to" keys were found the
									// string stays "".
									if (fbIds.endsWith(","))
										fbIds = fbIds.substring(0, fbIds.length() - 1);
										
									handleDialogClosedWithFbIds( FBDialogResult.Success.index(), fbIds );
								} else {
									handleDialogClosed( FBDialogResult.Canceled.index() );
								}
							}
						}
					});

					webDialog.show();
				}
			}
		);
	}
	
	public static void showAppRequestDialog( String appId, String notification_msg, String jsonData, boolean excludeAppUsers ) {
		Bundle params = new Bundle();
		
		// By default only app users are listed; excludeAppUsers lists non-users instead.
		String filters = "['app_users']";
		if (excludeAppUsers)
			filters = "['app_non_users']";
		
		params.putString("message", notification_msg);
		params.putString("notification_text", notification_msg);
		params.putString("data", jsonData);
		params.putString("app_id", appId);
		params.putString("filters", filters);
			
			
		// Without publish permission the dialog is saved and a permission login starts; the login
		// callback only calls handleResponse, so the saved dialog appears only when
		// showTargetedFeedDialog() is called.
		if ( hasPublishPermission() )
		{	
			showWebDialog(params, "apprequests");
		} 
		else 
		{
			// Only one dialog can wait at a time, so a later call overwrites the saved params and
			// action.
			savedParams = params;
			pendingAction = PendingAction.TARGETED_FEED_DIALOG;
			savedAction = "apprequests";
			requestPublishPermissions();
		}
	}
	
	public static void requestUploadImage( 
		String imageName, String post, int requestID 
	) {
		// check if we can display this
		if ( ShareDialog.canShow(SharePhotoContent.class) )
		{
		    Bitmap bitmap = null;

		    BitmapFactory.Options bfo = new BitmapFactory.Options();
		    // Decodes the file into a full-colour ARGB_8888 bitmap for the shared photo.
		    bfo.inPreferredConfig = Bitmap.Config.ARGB_8888;
		    bitmap = BitmapFactory.decodeFile( imageName, bfo );

		    SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).build();
		    SharePhotoContent photoContent = new SharePhotoContent.Builder().addPhoto(photo).build();
		    ShareDialog.show(PlatformUtils.getActivity(), photoContent);
		}
	}

	public static void showTargetedAppRequestDialog( String appId, String message, String targetString, String userList )
	{
		Bundle params = new Bundle();
		
		params.putString("message", message);
		params.putString("notification_text", message);
		params.putString("data", targetString);
		params.putString("app_id", appId);
		// userList is passed unchanged as the preselected recipients.
		params.putString("to", userList);
		
		if ( hasPublishPermission() )
		{	
			showWebDialog(params, "apprequests");
		} 
		else 
		{
			savedParams = params;
			pendingAction = PendingAction.TARGETED_FEED_DIALOG;
			savedAction = "apprequests";
			requestPublishPermissions();
		}
	}
	
	public static void showTargetedFeedDialog( String appId, String to, String description, String link, String picture, String name, String caption )
	{
		Bundle params = new Bundle();

		params.putString("app_id", appId);
		params.putString("to", to);
		params.putString("link", link);
		params.putString("picture", picture);
		params.putString("description", description );
		params.putString("name", name);
		params.putString("caption", caption);
		
		if ( hasPublishPermission() )
		{
			showWebDialog(params, "feed");
		} 
		else 
		{
			savedParams = params;
			pendingAction = PendingAction.TARGETED_FEED_DIALOG;
			savedAction = "feed";
			requestPublishPermissions();
		}
	}

	// shows the dialog saved while publish permissions were requested
	public static void showTargetedFeedDialog()
	{
		showWebDialog(savedParams, savedAction);
	}
	
	public static void requestPublishPermissions() {
	    String appID = getFacebookAppId();
	    String[] permissions = {"publish_actions", "publish_stream"};
	    // true starts a login for the publish permissions (a read login refuses them); false lets
	    // authorize report the current session state under id 0.
	    boolean promptUser = false;
	    boolean forceDialog = false;
	    
	    // promptUser is true exactly when publish_actions is missing; when it is present,
	    // authorize with persist false just reports the current session state under id 0.
	    if(!hasPublishPermission()){
	    	promptUser = true;
	    }
	    if (promptUser) {
	    	LoginManager.getInstance().logInWithPublishPermissions(PlatformUtils.getActivity(), Arrays.asList(permissions));
	    } else {
	    	authorize(appID, permissions, promptUser, forceDialog);
	    }
	    
	    
	    return;
	}

	private static boolean hasPublishPermission() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		// Only publish_actions is checked, even though publish_stream is requested as well.
		return accessToken != null && accessToken.getPermissions().contains("publish_actions");
	}
	

	private static ShareDialog shareDialog;
	private static int savedRequestID = -1;
	private static String savedTargetID;
	/**
	 * Hold the dialog waiting for publish permission; the three dialog methods write them and
	 * showTargetedFeedDialog() reads them.
	 */
	private static Bundle savedParams = null;
	private static String savedAction;

	
	/**
	 * Column and provider URI that getAttributionId queries.
	 */
	public static final String ATTRIBUTION_ID_COLUMN_NAME = "aid";
	public static final Uri ATTRIBUTION_ID_CONTENT_URI =
		 Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");
}
