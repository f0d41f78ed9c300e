package com.quaratra.griffin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

/**
 *	GCM Intent Service class for receiving and processing push notifications.
 */
public class GCMIntentService extends GCMBaseIntentService
{
	// Set this to the Google-assigned projectNumber id:
	public static final String GCM_PROJECT_NUMBER = "YOUR_GCM_PROJECT_NUMBER";
	
	// Constructors:
	public GCMIntentService() { super(GCM_PROJECT_NUMBER); }
	/**
	 * Lets a subclass supply its project number instead of the constant.
	 */
	public GCMIntentService(String projectNumber) { super(projectNumber); }
	
	/**
	 * Called when the device has been registered with GCM.
	 * @param context the current application context.
	 * @param registrationId the registration ID returned for the successful registration.
	 */
	@Override
	public void onRegistered(Context context, String registrationId)
	{
		// The "gcm_" prefix marks which push service the registration id came from.
		PushReceiverCallbacks.onRegistered(context, "gcm_" + registrationId);
	}

	/**
	 * Process a registration error.
	 * @param context the current application Context.
	 * @param errorID the registration error.
	 */
	@Override
	protected void onError(Context context, String errorID)
	{
		PushReceiverCallbacks.onError(context, errorID);
	}

	/**
	 * Incoming push messages are ignored.
	 * @param context a reference to the current application Context.
	 * @param intent the intent with the message inside.
	 */
	@Override
	protected void onMessage(Context context, Intent intent) { }

	/**
	 * Process a device unregistered function.
	 * @param context a reference to the current application Context.
	 * @param registrationId the device's registration ID.
	 */
	@Override
	protected void onUnregistered(Context context, String registrationId)
	{
		// The registration id is not forwarded; the callback only learns that unregistration
		// happened.
		PushReceiverCallbacks.onUnregistered(context);
	}
}
