/*
 * Acts as a static bridge between a native game engine and the Android platform. Native code calls
 * these static methods for storage paths, preferences, device details, notifications, billing,
 * dialogs, contacts and text measurement, and Java calls back into native code through the native
 * methods declared here. initialize must run first and return true, because it sets the shared
 * activity, preferences, device configuration, cache path, wake lock and async runner that many
 * other methods read. Downloads, web requests and the SMS hand-off run on a thread pool in
 * AsyncCallbackRunner, and their results reach native code only when processAsyncResults is
 * polled. Local notifications are scheduled as alarms whose request codes count up in a stored
 * preference, so clearNotifications can later cancel them.
 */
package com.quaratra.griffin;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.google.android.gcm.GCMRegistrar;
import com.sponsorpay.sdk.android.SponsorPay;
import com.sponsorpay.sdk.android.utils.SPDynamicExchangeRatePublisher;
import com.sponsorpay.sdk.android.utils.SponsorPayLogger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.model.Transaction;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.conn.util.InetAddressUtils;
import org.cocos2dx.lib.Cocos2dxBitmap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformUtils {
	/**
	 * Set in initialize from the package's FLAG_DEBUGGABLE bit, so it stays false until initialize
	 * has read the package info.
	 */
	public static boolean isDebugMode;

	/**
	 * Broadcast action used by onProductsLoadedCallback to deliver product JSON to whichever
	 * receiver listens for it.
	 */
	private static final String PRODUCT_RESPONSE_INTENT = "com.quaratra.product.response";
	/**
	 * Broadcast action used by onPurchaseCompleteCallback to deliver the purchase-state JSON.
	 */
	private static final String PURCHASE_RESPONSE_INTENT = "com.quaratra.purchase.response";
	/** Prefix that identifies transaction short identifiers generated through
	 * uuid3ForTransactionId(). */
	private static final String TRANSACTION_SHORT_PREFIX = "TC_SHORTENED_";
	/** Namespace identifier for uuid3ForTransactionId(). Do not change it! */
	private static final String TRANSACTION_UUID3_NAMESPACE = "9bb2cf9f-14ea-4599-8805-1d138e11fd71";
	private static final String SMS_SENT_ACTION = "com.quaratra.griffin.SMS_SENT";
	private static final String TAG = "PlatformUtils";
	private static final String OPEN_SETTINGS_INTENT = "com.quaratra.griffin.open_settings";

	/**
	 * Shared activity set by initialize. Intents, system services, UI-thread posts and dialogs all
	 * go through it, so most public methods need initialize to have run first.
	 */
	private static Activity initialActivity = null;
	private static SharedPreferences preferences; 
	/**
	 * Cached editor, created lazily by editPreferences and dropped by commitPreferences after each
	 * commit, so each setter writes through immediately.
	 */
	private static SharedPreferences.Editor editor;
	/**
	 * Relative cache path "/Android/data/" plus a package name. It is set in initialize and
	 * overwritten by getStorageDir(Context), and the no-argument getStorageDir appends it to the
	 * external storage root.
	 */
	private static String CACHE_DIR;
	private static final String CACHE_BASE = "/Android/data/";
	private static DeviceConfig deviceConfig;
	private static WindowManager windowManager;
	/**
	 * Screen-dim wake lock created once in initialize and toggled by acquireWakeLock and
	 * releaseWakeLock.
	 */
	private static PowerManager.WakeLock wakeLock;
	private static PowerManager powerManager;

	/**
	 * Pool that runs async tasks. It is created only when initialize succeeds and is set to null
	 * by shutdown, so the async methods and resume need a live runner.
	 */
	private static AsyncCallbackRunner runner;
	private static NotificationManager mNotificationManager;
	/**
	 * Per-process counter for ids passed to NotificationManager.notify. It starts at 0 each time
	 * the process starts and is separate from the persisted alarm counter below.
	 */
	private static int lastNotificationId = 0;
	/**
	 * Working copy of the alarm request-code counter. scheduleLocalNotification reloads it from
	 * the "lastNotificationId" preference before each use, so the stored value is what counts.
	 */
	private static int notificationId = 0;
	/**
	 * APK source path read in initialize and returned by getBundleDir.
	 */
	private static String bundleDir;
	private static boolean isAlertShowing = false;
	public static final String NOTIFICATION_ID_KEY = "notificationID";

	public static void setIdfa(String idfa) {
		PlatformUtils.idfa = idfa;
	}

	/**
	 * Stays null until setIdfa is called. getDeviceInfo puts it into android_identifiers, and
	 * org.json drops a key whose value is null, so the "idfa" key is absent until this is set.
	 */
	private static String idfa;
	private static final String C2DM_ROLE_ACCOUNT = "push-role@mail.example";

	private static String sponsorPayAppId = "";
	private static String sponsorPaySecretKey = "";
	private static String sponsorPayCurrencyHash = "";
	/**
	 * When non-empty, initSponsorPay uses this in place of the device id as the user identifier.
	 */
	private  static String playerId = "";
	/**
	 * These three flags are only stored by their setters and returned by their getters. Nothing
	 * else in this class checks them.
	 */
	private static boolean mCanGetAccounts = false;
	private static boolean mCanWriteExternalStorage = false;
	private static boolean mCanGetPhoneState = false;

	private static GoogleBillingController googlePlayBillingController = null;
	private static GriffinBillingObserver mBillingObserver = null;

	private static final String BGM_UPDATED_ACTION = "com.quaratra.griffin.BGM_UPDATED";

	/**
	 * Sets up all shared state, then checks external storage. CACHE_DIR must be set before
	 * getStorageDir is called, because that call appends it. If storage is not mounted, a toast is
	 * shown, the activity is finished and false is returned, leaving runner and billing
	 * uninitialized. Otherwise it creates the cache directory, reads the debug flag and APK path,
	 * creates the async runner and starts Google billing. A missing package is rethrown as a
	 * RuntimeException.
	 */
	public static boolean initialize(Activity launchingActivity, String packageName, int playerPrefsId) {
		boolean initialized = false;
		CACHE_DIR = CACHE_BASE + packageName;
		
		PreferenceManager.setDefaultValues(launchingActivity, playerPrefsId, false);
		preferences = PreferenceManager.getDefaultSharedPreferences(launchingActivity);
		deviceConfig = new DeviceConfig(launchingActivity, packageName);
		windowManager = (WindowManager) launchingActivity.getSystemService(Context.WINDOW_SERVICE);
		initialActivity = launchingActivity;
		mNotificationManager = (NotificationManager) launchingActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		powerManager = (PowerManager) initialActivity.getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "griffinWakeLock");
		
		String appPackageName = launchingActivity.getPackageName();
		PackageManager pm = launchingActivity.getPackageManager();

		final String storageState = getStorageDir();
		if (null == storageState) {
			String stateStr = Environment.getExternalStorageState();
			// MEDIA_CHECKING means the volume is still being scanned, so the user is told to retry
			// instead of being told storage is missing.
			if (stateStr.equals(Environment.MEDIA_CHECKING)) {
				Toast.makeText(initialActivity, "Your external storage is not ready yet.  Please try again later.", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(initialActivity, "This game needs external storage!", Toast.LENGTH_LONG).show();
			}
			initialActivity.finish();
		} else {
			// Creates the cache directory and its .nomedia marker before any download can target
			// it.
			createCacheDir(storageState);
			
			try {
				PackageInfo pkgInfo = pm.getPackageInfo(appPackageName, 0);
				int flags = pkgInfo.applicationInfo.flags;
				isDebugMode = (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
				if (isDebugMode) {
					Toast.makeText(launchingActivity, "debuggable - not for release", Toast.LENGTH_SHORT).show();
				}
				ApplicationInfo ai = pm.getApplicationInfo(appPackageName, 0);
				bundleDir = ai.sourceDir;
			} catch (PackageManager.NameNotFoundException e) {
				logException(e);
				throw new RuntimeException("Unable to locate package dir...", e);
			}
			
			runner = new AsyncCallbackRunner();
			initializeGoogleBilling(initialActivity);
			initialized = true;
			Log.d(TAG, "PlatformUtilis initialzied");
		}
		return initialized;
	}
	
	/**
	 * Stores the credentials and starts the SDK with the player id if one has been set, otherwise
	 * with the device id from DeviceConfig. It needs initialize to have run, because it reads
	 * deviceConfig and the application context.
	 */
	public static void initSponsorPay(String appId, String secretKey, String currencyHash) {
		sponsorPayAppId = appId;
		sponsorPaySecretKey = secretKey;
		sponsorPayCurrencyHash = currencyHash;
		SponsorPayLogger.enableLogging(true);
		String tmpDeviceId = getDeviceConfig().getDeviceId();
		if (!playerId.equals("")) {
			tmpDeviceId = playerId;
		}
		SponsorPay.start(sponsorPayAppId, tmpDeviceId, sponsorPaySecretKey, initialActivity.getApplicationContext());
	}

	/**
	 * Creates a fresh observer and controller and links them. The same observer is later
	 * registered with the older BillingController by onIAB3Unavailable, so both billing paths
	 * report to it.
	 */
	public static void initializeGoogleBilling(Activity launchingActivity)
	{
		mBillingObserver = new GriffinBillingObserver(launchingActivity);
		googlePlayBillingController = new GoogleBillingController(launchingActivity);
		googlePlayBillingController.registerObserver(mBillingObserver);
	}

	/**
	 * Fallback path that registers the shared observer with the older billing library and asks it
	 * to restore past transactions.
	 */
	public static void onIAB3Unavailable() {
		BillingController.registerObserver(mBillingObserver);
		BillingController.restoreTransactions(initialActivity.getApplicationContext());
	}

	public static GoogleBillingController getGoogleBillingController() {
		return googlePlayBillingController;
	}

	/**
	 * Reports false until initializeGoogleBilling has created the controller, and after that
	 * whatever the controller reports for billing support.
	 */
	public static boolean isGoogleIapServiceReady() {
		return (googlePlayBillingController != null && googlePlayBillingController.isBillingSupported());
	}

	public static void vibrate() {
		Vibrator v = (Vibrator)initialActivity.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(1500);
	}

	/**
	 * hasVibrator exists only from API 11. On older devices the call raises NoSuchMethodError, and
	 * the code assumes a vibrator is present.
	 */
	public static boolean canVibrate() {
		Vibrator v = (Vibrator)initialActivity.getSystemService(Context.VIBRATOR_SERVICE);
		try{
			return v.hasVibrator();
		} catch (NoSuchMethodError e) {
			return true;
		}
	}

	/**
	 * Replaces the async thread pool and either resumes the existing billing controller or creates
	 * one if none exists. It throws if runner is null, which is the case after shutdown or a
	 * failed initialize.
	 */
	public static void resume()
	{
		restartAsyncRunner();
		if (googlePlayBillingController != null)
		{
			googlePlayBillingController.resume();
		}
		else
		{
			initializeGoogleBilling(initialActivity);
		}
	}

	/**
	 * Stops the pool from taking new tasks and sets runner to null. It then detaches the shared
	 * observer from both billing paths, releases the controller, and finally notifies native code.
	 */
	public static void shutdown() {
		if (runner != null) {
			runner.shutdown();
			runner = null;
		}

		if(null != googlePlayBillingController) {
			Log.w(TAG, "Cleaning up IAB");
			BillingController.unregisterObserver(mBillingObserver);
			googlePlayBillingController.unregisterObserver(mBillingObserver);
			googlePlayBillingController.release();
		}

		onShutdown();
	}

	public static void restartAsyncRunner() {
		runner.restart();
	}

	/**
	 * Work unit for AsyncCallbackRunner: run executes on a pool thread, and doCallback is later
	 * invoked by doCallbacks on the thread that polls processAsyncResults.
	 */
	private static interface CallbackRunnable extends Runnable {
		public void doCallback();
	}

	/**
	 * Downloads a URL to a file on a pool thread. The outcome is copied into fields so that the
	 * natively implemented doCallback can report it when the runner is polled.
	 */
	private static class DownloaderRequest implements CallbackRunnable {
		private final String url;
		private final long callback;
		private final String targetPath;
		private boolean success;
		private int statusCode;
		private String errorMessage;

		DownloaderRequest(String url, String targetPath, long callback) {
			this.url = url;
			this.callback = callback;
			this.targetPath = targetPath;
		}

		@Override
		public void run() {
			GriffinHttpClient.GetFileResult result = PlatformUtils.downloadUrl(this.url, this.targetPath);
			this.success = result.success;
			this.statusCode = result.statusCode;
			this.errorMessage = result.errorMessage;
		}

		@Override
		public native void doCallback();
	}

	/**
	 * Blocks a pool thread until notifyOnDone supplies the SMS result, logs it, and then reports
	 * success to native code only when the result equals Activity.RESULT_OK.
	 */
	private static class SmsRunnable implements CallbackRunnable 
	{
		private final String address;
		private final String message;
		private final long callback;
		private int resultCode;
		private String errorCode;
		private boolean isDone;

		SmsRunnable(String address, String message, long callback)
		{
			this.address = address;
			this.message = message;
			this.callback = callback;
			this.resultCode = 0;
			this.errorCode = null;
			this.isDone = false;
		}

		/**
		 * Called from another thread with the send result. It sets isDone under the object's lock
		 * and wakes any waiter, so run can continue.
		 */
		public synchronized void notifyOnDone(int resultCode, String errorCode)
		{
			this.resultCode = resultCode;
			this.errorCode = errorCode;
			this.isDone = true;
			this.notifyAll();
		}

		/**
		 * The loop re-checks isDone after every wake-up, which guards against spurious wake-ups.
		 * An interrupt is logged and the wait resumes, so only notifyOnDone can end it.
		 */
		private synchronized void waitUntilDone()
		{
			while (!isDone)
				try
				{
					this.wait();
				}
				catch (InterruptedException exception)
				{
					logException(exception);
				}
		}
		
		private void logStatus() 
		{
			// Only logs. Result codes not listed here produce no log line.
			switch (this.resultCode)
			{
				case Activity.RESULT_OK:
					Log.i(TAG, this.address + " SMS success");
					break;
				
				// TODO: are we actually getting back these constants anywhere?
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					if (this.errorCode != null)
						Log.e(TAG, this.address + " SMS failure - \"" + this.errorCode + "\"");
					else
						Log.e(TAG, this.address + " SMS failure - no further information available");
					break;
				
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					Log.e(TAG, this.address + " SMS failure - service is currently unavailable");
					break;
					
				case SmsManager.RESULT_ERROR_NULL_PDU:
					Log.e(TAG, this.address + " SMS failure - no PDU provided");
					break;
					
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					Log.e(TAG, this.address + " SMS failure - radio was explicitly turned off");
					break;
			}
			
		}

		@Override
		public void run() 
		{
			PlatformUtils.traceEntry();
			
			this.waitUntilDone();
			this.logStatus();
			
			PlatformUtils.traceExit();
		}

		@Override
		public void doCallback() {
			doNativeActionWithParameter(this.callback, Activity.RESULT_OK == this.resultCode);
		}
	}

	/**
	 * Sends a prebuilt request on a pool thread and keeps the full body, the "x-tc-digest" header
	 * value and the HTTP status for the native doCallback.
	 */
	private static class WebRequest implements CallbackRunnable {
		private final String url;
		private final String request;
		private final String rpcList;
		private final long callback;
		private byte[] body;
		private boolean success;
		private int requestId;
		private String checksum;
		private int statusCode;

		WebRequest(String url, String request, String rpcList, long callback, int requestId) {
			this.url = url;
			this.request = request;
			this.rpcList = rpcList;
			this.callback = callback;
			this.requestId = requestId;
			this.checksum = "";
			this.statusCode = 0;
		}

		@Override
		public void run() {
			try {
				// webRequest returns null when the API call fails. In that case success stays
				// false, statusCode stays 0 and checksum stays empty.
				HttpResponse httpResponse = PlatformUtils.webRequest(url, request, rpcList);
				if (null != httpResponse) {
					InputStream is;
					is = httpResponse.getEntity().getContent();
					try
					{
						// The whole entity is read into memory, and the finally block closes the
						// stream even if reading fails.
						this.body = PlatformUtils.streamToArray(is);
					}
					finally
					{
						is.close();
					}
					Header checksumHeader = httpResponse.getFirstHeader("x-tc-digest");
					if (checksumHeader != null) {
						this.checksum = checksumHeader.getValue();
					}
					// Only a 200 status counts as success. Other statuses still keep their body
					// and code, so the callback can inspect them.
					this.success = HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode();
					this.statusCode = httpResponse.getStatusLine().getStatusCode();
				} else {
					this.success = false;
				}
				traceExit();
			} catch (IOException e) {
				this.success = false;
				// TODO: something less static in the exceptions log message?
				logException(e, "server error getting " + this.url);
			}	
		}

		@Override
		public native void doCallback();
	}

	/**
	 * Runs CallbackRunnables on a cached thread pool and remembers each Future with its task.
	 * Callbacks never fire from pool threads. doCallbacks must be polled, and it fires a task's
	 * callback once the task's Future is done, then forgets it. Tasks still running are kept and
	 * checked again on the next poll.
	 */
	private static class AsyncCallbackRunner {
		private ExecutorService service = Executors.newCachedThreadPool();
		private Map<Future<?>, CallbackRunnable> tasks = 
				new ConcurrentHashMap<Future<?>, CallbackRunnable>();
		private ArrayList<Future<?>> cancellations = new ArrayList<Future<?>>();

		/**
		 * The Future is stored as the key, so it doubles as the handle that callers later pass to
		 * cancel.
		 */
		public Future<?> submit(CallbackRunnable task) {
			Future<?> future = this.service.submit(task);
			this.tasks.put(future, task);
			return future;
		}

		/**
		 * Interrupts the task if it is running and drops it from tasks, so its callback can no
		 * longer fire. Both results are only logged, so cancelling an unknown or finished future
		 * is harmless.
		 */
		public void cancel(Future<?> future) {
			boolean success = true;
			boolean cancelled = future.cancel(true);
			if (this.tasks.remove(future) == null) {
				success = false;
			}
			Log.d(TAG, "Future cancelled: " + (cancelled ? "success" : "failure"));
			Log.d(TAG, "Request removed: " + (success ? "success" : "failure"));
			this.cancellations.add(future);
		}

		/**
		 * Walks every tracked task: ones recorded as cancelled or whose Future reports
		 * cancellation are dropped silently, and done ones get doCallback and are removed. Removal
		 * goes through the iterator, which the concurrent map allows while pool threads add
		 * entries.
		 */
		public void doCallbacks() {
			Iterator<Map.Entry<Future<?>, CallbackRunnable>> it = 
					this.tasks.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Future<?>, CallbackRunnable> entry = it.next();
				Future<?> future = entry.getKey();
				int cancellationIdx = this.cancellations.indexOf(future);
				if (cancellationIdx != -1) {
					this.cancellations.remove(cancellationIdx);
					it.remove();
				} else if (future.isCancelled()) {
					it.remove();
				} else if (future.isDone()){
					CallbackRunnable task = entry.getValue();   			
					task.doCallback();
					it.remove();
				}
			}
		}

		/**
		 * shutdown stops new submissions but lets running tasks finish.
		 */
		public void shutdown() {
			this.service.shutdown();
		}

		/**
		 * The old pool is only shut down, not interrupted. Its tasks stay in the tasks map, so
		 * their callbacks still fire on later polls after the new pool has replaced it.
		 */
		public void restart() {
			this.shutdown();
			this.service = Executors.newCachedThreadPool();
		}
	}

	/**
	 * Implemented in the native library. Calling any of these before the library is loaded raises
	 * UnsatisfiedLinkError.
	 */
	public native static boolean isInternalUrl(String url);
	public native static void onShutdown();
	public native static void setLaunchUri(String uriStr);
	public native static void setLaunchAction(String action, String param);
	public native static void setReadyToSendSentryMessages();
	public native static boolean isSamsungBuild();
	public native static String createSentryMessage(String stacktrace);
	public native static void registerAmazonPushNotification(String jPayload);
	public native static void onProductsLoaded(String subject);
	public native static void onGotProductDetails(String subject);
	public native static void onPurchaseComplete(String subject);
	public native static void onLocaleChanged();
	private native static void doNativeActionWithParameter(long callback, boolean result);
	public native static void onPushRegistration(String registrationId);
	public native static void onPushNotifReceived(String jPayload);
	public native static void onNewUri(String uri);
	public native static void onLocaleReverted(int licenseStatus);
	public native static void onLowMemory();
	public native static void trackLaunchWithNotification(String notification);
	private static native void showSystemAlertCallback(long callback, String name);

	
	/**
	 * Broadcasts the new music file name under BGM_UPDATED_ACTION for a receiver elsewhere in the
	 * app to act on.
	 */
	public static void updateBGM(String uri) {
		Intent bcst = new Intent(BGM_UPDATED_ACTION);
		bcst.putExtra("filename", uri);
		initialActivity.sendBroadcast(bcst);
	}

	public static void startNetworkStatusListener() {
	}

	public static void setNetworkConnected(boolean connectedState) {
	}

	/**
	 * getActiveNetworkInfo returns null when no network is active, for example in airplane mode,
	 * which reports as not connected.
	 */
	public static boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager)initialActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected();
	}
	
	/**
	 * There are no named cases, so every code comes back as its decimal string, for example 404
	 * becomes "404".
	 */
	public static String getNameForStatusCode(int statusCode) {
		String statusName;
		switch(statusCode) {
		default: statusName = Integer.toString(statusCode);
		}
		return statusName;
	}

	/**
	 * Arrays.toString gives one bracketed, comma-separated line of the current thread's frames.
	 */
	public static final String getCallstack() {
		return Arrays.toString(Thread.currentThread().getStackTrace());
	}

	/**
	 * The only place async callbacks fire. It must be polled regularly on the thread that native
	 * code expects callbacks on, and it fails if runner is null.
	 */
	public static void processAsyncResults() {
		runner.doCallbacks();
	}
	
	/**
	 * The returned Future is the handle to pass to cancelAsyncDownload.
	 */
	public static Future<?> downloadUrlAsync(String url, String targetPath, long callback) {
		return runner.submit(new DownloaderRequest(url, targetPath, callback));
	}

	public static Future<?> webRequestAsync(String url, String request, String rpcList, long callback, int callbackId) {
		return runner.submit(new WebRequest(url, request, rpcList, callback, callbackId));
	}

	/**
	 * Both cancel methods share AsyncCallbackRunner.cancel, so a handle from either submit method
	 * works with either.
	 */
	public static void cancelAsyncDownload(Future<?> handle) {
		runner.cancel(handle);
	}
	
	public static void cancelAsyncWebRequest(Future<?> handle) {
		runner.cancel(handle);
	}
	
	public static GriffinHttpClient.GetFileResult downloadUrl(String url, String targetPath) {
		return GriffinHttpClient.FileLoader.getFile(url, targetPath);
	}

	/**
	 * Blocking variant of WebRequest. It returns an empty array, never null, when there is no
	 * response or reading fails, so callers cannot tell failure from an empty body.
	 */
	public static byte[] webRequestSync(String url, String request, String rpcList) {
		byte[] body = new byte[0];
		try {
		HttpResponse httpResponse = PlatformUtils.webRequest(url, request, rpcList);
		if (null != httpResponse) {
			InputStream is = httpResponse.getEntity().getContent();
			try
			{
				body = PlatformUtils.streamToArray(is);
			}
			finally
			{
				is.close();
			}
		} }catch (IOException e)
		{
			Log.d(TAG, "server error" + e);	
		}
		return body;
	}
	
	/**
	 * Turns an ApiException into a null response after logging it. Both callers treat null as
	 * failure.
	 */
	public static HttpResponse webRequest(String url, String request, String rpcList) {
		HttpResponse response = null;
		try {
			response = GriffinHttpClient.ServerApi.sendPrebuiltRequest(url, request, rpcList);
		}
		catch (ApiException e) {
			logException(e, "webRequest failed");
		}
		// TODO: what about IOExceptions and how to propagate to Cocos2d-x?
		return response;
	}
	
	private static DeviceConfig getDeviceConfig()
	{
		return deviceConfig;
	}

	public static ContentResolver getContentResolver()
	{
		return deviceConfig.getContentResolver();
	}

	/**
	 * Uses the smaller of the physical x and y densities. For example, xdpi 320.5 and ydpi 318.7
	 * give round(318.7) = 319.
	 */
	public static int getScreenDpi() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);
		Log.v(TAG, String.format(
				"DisplayMetrics: xdpi = %.02f, ydpi = %.02f, densityDpi = %d",
				displayMetrics.xdpi,
				displayMetrics.ydpi,
				displayMetrics.densityDpi));
		return Math.round(Math.min(displayMetrics.xdpi, displayMetrics.ydpi));
	}

	/**
	 * Joins successive exception reports with a semicolon. logException's text normally ends in a
	 * newline, so the ';' is inserted before that newline ("…trace\n" becomes "…trace;\n").
	 * Otherwise ";\n" is appended, and the next report follows.
	 */
	private static void logAndAccumulateException(StringBuilder logContainer, Exception exception)
	{
		int messageLength = logContainer.length();
		if (messageLength > 0)
		{
			if (logContainer.charAt(messageLength-1) == '\n')
			{
				logContainer.insert(messageLength-1, ';');
			}
			else
			{
				logContainer.append(";\n");
			}
		}
		logContainer.append(logException(exception));
	}

	/**
	 * Reads the first /proc/meminfo line, which has the form "MemTotal: <n> kB". Splitting on
	 * whitespace puts the number in rows[1], and integer division by 1024 gives MB, for example
	 * 2048000 kB becomes 2000. The result is -1 if the file cannot be read.
	 */
	private static long getTotalMemory() {
		long totalMemory = -1;
		String path = "/proc/meminfo";
		try {
			FileReader fr = new FileReader(path);
			BufferedReader br = new BufferedReader(fr, 8192);
			String memorySummary = br.readLine();
			String[] rows = memorySummary.split("\\s+" );
			for(String value : rows ){
				Log.i(memorySummary, value + "\t" );
			}
			// Convert to MB
			totalMemory = Integer.valueOf(rows[1]).intValue() / 1024;
			br.close();
		} catch (IOException e) {
		}

		return totalMemory;
	}

	/**
	 * Same parsing as getTotalMemory, but it skips one line and reads the second /proc/meminfo
	 * entry, so the free figure is in MB, or -1 if the file cannot be read.
	 */
	public static long getFreeMemory() {
		long freeMemory = -1;
		String path = "/proc/meminfo";
		try {
			FileReader fr = new FileReader(path);
			BufferedReader br = new BufferedReader(fr, 8192);
			// Skip total.
			br.readLine();
			String memorySummary = br.readLine();
			String[] rows = memorySummary.split("\\s+" );
			for(String value : rows ){
				Log.i(memorySummary, value + "\t" );
			}
			// Convert to MB
			freeMemory = Integer.valueOf(rows[1]).intValue() / 1024;
			br.close();
		} catch (IOException e) {
		}

		return freeMemory;
	}


	/**
	 * Returns the first non-loopback address found, in interface order, whether IPv4 or IPv6. The
	 * text is upper-cased, and an IPv6 zone suffix is cut, for example "fe80::1%wlan0" becomes
	 * "FE80::1". Any exception, or no suitable address, gives "".
	 */
	public static String getIPAddress()
	{
		try
		{
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces)
			{
				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for (InetAddress addr : addrs)
				{
					if (!addr.isLoopbackAddress())
					{
						String ipAddr = addr.getHostAddress().toUpperCase();
						boolean isIPv4 = InetAddressUtils.isIPv4Address(ipAddr);
						if (!isIPv4)
						{
							int delim = ipAddr.indexOf('%'); // drop IPv6 scope suffix
							return delim<0 ? ipAddr : ipAddr.substring(0, delim);
						}
						else
						{
							return ipAddr;
						}
					}
				}
			}
		}
		catch (Exception ignored) { } // for now eat exceptions
		return "";
	}

	/**
	 * Builds one JSON object of device facts. Each field has its own try block, so one failing
	 * getter only drops that key, and its exception text is gathered into an "error" key instead
	 * of aborting the report.
	 */
	public static String getDeviceInfo()
	{
		DeviceConfig dc = getDeviceConfig();
		JSONObject jsonDC = new JSONObject();
		StringBuilder accumulatedErrors = new StringBuilder();
		try
		{
			jsonDC.put("install_id", dc.getInstallId());
		}
		catch (Exception exception)
		{
			logAndAccumulateException(accumulatedErrors, exception);
		}
		try
		{
			jsonDC.put("locale", dc.getLocale());
		}
		catch (Exception exception)
		{
			logAndAccumulateException(accumulatedErrors, exception);
		}
		try
		{
			jsonDC.put("language", dc.getLanguage());
		}
		catch (Exception exception)
		{
			logAndAccumulateException(accumulatedErrors, exception);
		}
		
		try
		{
			jsonDC.put("country", dc.getUserCountry());
		}
		catch (Exception exception)
		{
			logAndAccumulateException(accumulatedErrors, exception);
		}

		try
		{
			jsonDC.put("os_version", dc.getOSVersion());
		}
		catch (Exception exception)
		{
			logAndAccumulateException(accumulatedErrors, exception);
		}

		try
		{
			// TODO: add carrier, contry, etc? (if this works)
			jsonDC.put("network_info", dc.getNetworkInfo());
		}
		catch (Exception exception)
		{
			logAndAccumulateException(accumulatedErrors, exception);
		}

		try
		{
			jsonDC.put("network_link_Mbps", dc.getNetworkLinkMbps());
		}
		catch (Exception exception)
		{
			logAndAccumulateException(accumulatedErrors, exception);
		}

		try
		{
			// The two calls are compared, and when they disagree both are reported, the second
			// under new_device_id.
			String deviceId = dc.getDeviceId();
			// see if we're consistent, then add more info if we aren't
			String mostRecentDeviceId = dc.getDeviceId(false);
			jsonDC.put("device_id", deviceId);
			if (!deviceId.equals(mostRecentDeviceId))
			{
				String msg = "deviceInfo: Different device ids detected: " +
				deviceId + " and " + mostRecentDeviceId;
				Log.e(TAG, msg);
				jsonDC.put("new_device_id", mostRecentDeviceId);
			}
		}
		catch (Exception exception)
		{
			logAndAccumulateException(accumulatedErrors, exception);
		}

		try
		{
			jsonDC.put("device_model", dc.getDevice());
		}
		catch (Exception exception)
		{
			logAndAccumulateException(accumulatedErrors, exception);
		}
		
		try
		{
			jsonDC.put("device_model_name", dc.getModel());
		}
		catch (Exception exception)
		{
			logAndAccumulateException(accumulatedErrors, exception);
		}

		try
		{
			jsonDC.put("device_manufacturer", dc.getManufacturer());
		}
		catch (Exception exception)
		{
			logAndAccumulateException(accumulatedErrors, exception);
		}
		
		try
		{
			jsonDC.put("run_number", dc.getRunNumber());
		}
		catch (Exception exception)
		{
			logAndAccumulateException(accumulatedErrors, exception);
		}

		try
		{
			jsonDC.put("run_number_this_version", dc.getRunNumberThisVersion());
		}
		catch (Exception exception)
		{
			logAndAccumulateException(accumulatedErrors, exception);
		}

		try
		{
			jsonDC.put("timezone_gmt_offset", dc.getTimeZoneOffset());
		}
		catch (Exception exception)
		{
			logAndAccumulateException(accumulatedErrors, exception);
		}

		try
		{
			jsonDC.put("appid", dc.getAppId());
		}
		catch (Exception exception)
		{
			logAndAccumulateException(accumulatedErrors, exception);
		}

		try
		{
			jsonDC.put("software_version", dc.getSoftwareVersion());
		}
		catch (Exception exception)
		{
			logAndAccumulateException(accumulatedErrors, exception);
		}

		try
		{
			jsonDC.put("os_type", dc.getOsType());
		}
		catch (Exception exception)
		{
			logAndAccumulateException(accumulatedErrors, exception);
		}

		try
		{
			jsonDC.put("identifier_type", dc.getIdType());
		}
		catch (Exception exception)
		{
			logAndAccumulateException(accumulatedErrors, exception);
		}

		try
		{
			// getMemoryClass is the per-app heap limit in megabytes, despite the variable name.
			@SuppressWarnings("deprecation")
			int maxCacheBytes = ((ActivityManager)initialActivity.getSystemService(Activity.ACTIVITY_SERVICE)).getMemoryClass();
			jsonDC.put("memory_cap", maxCacheBytes);
		}
		catch (Exception exception)
		{
			logAndAccumulateException(accumulatedErrors, exception);
		}

		try
		{
			// Megabytes from /proc/meminfo, or -1 when the file could not be read.
			long totalMemory = getTotalMemory();
			jsonDC.put("native_memory_cap", totalMemory);
		}
		catch (Exception exception)
		{
			logAndAccumulateException(accumulatedErrors, exception);
		}

		try
		{
			long freeMemory = getFreeMemory();
			jsonDC.put("starting_free_memory", freeMemory);
		}
		catch (Exception exception)
		{
			logAndAccumulateException(accumulatedErrors, exception);
		}

		try
		{
			// The referrer string and idfa are added to the identifiers object before it is
			// nested. A null idfa simply leaves that key out.
			JSONObject ids = dc.getAllIds();
			// Add referrer_str and idfa to ids object.
			String referrerStr = GoogleMarketReferrerReceiver.getReferrerString(preferences);
			ids.put("referrer_str", referrerStr);
			ids.put("idfa", idfa);
			jsonDC.put("android_identifiers", ids);
		}
		catch (Exception exception)
		{
			logAndAccumulateException(accumulatedErrors, exception);
		}
		
		try
		{
			jsonDC.put("ip_address", getIPAddress());
		}
		catch (Exception exception)
		{
			logAndAccumulateException(accumulatedErrors, exception);
		}

		// Only adds the key when at least one field failed, so an error-free report has no "error"
		// entry.
		if (accumulatedErrors.length() > 0)
		{
			try {
				jsonDC.put("error", accumulatedErrors.toString());
			} catch (JSONException exception) {
				logException(exception);
			}
		}
		Log.d(TAG, "deviceInfo as json String: " + jsonDC.toString());

		return jsonDC.toString();
	}
	
	public static String getDeviceId()
	{
		return getDeviceConfig().getDeviceId();
	}

	/**
	 * Uses the text after the last '.' of the app id as the product name, giving "<name>/<software
	 * version> <os type>/<os version>". An id with no dot has lastIndexOf -1, so the whole id is
	 * used.
	 */
	public static String getUserAgent()
	{
		String app = deviceConfig.getAppId().substring(deviceConfig.getAppId().lastIndexOf(".")+1);
		return app + "/" + deviceConfig.getSoftwareVersion() + " " + deviceConfig.getOsType() + "/" + deviceConfig.getOSVersion();
	}

	/**
	 * Returns the external storage root plus CACHE_DIR only while storage is MEDIA_MOUNTED,
	 * otherwise null. Before initialize, CACHE_DIR is null and Java string concatenation would
	 * append the text "null".
	 */
	public static String getStorageDir()
	{
		String state = Environment.getExternalStorageState();
		String path = null;
		if (! state.equals(Environment.MEDIA_MOUNTED))
		{
			// Storage not mounted, no path is available
			Log.w(TAG, "primary \"external\" storage device state: " + state);
		}
		else
		{
			path = Environment.getExternalStorageDirectory() + CACHE_DIR;
		}
		return path;
	}
	
	// Use this version when not in initialActivity
	public static String getStorageDir(Context context) {
		String state = Environment.getExternalStorageState();
		String path = null;
		if (! state.equals(Environment.MEDIA_MOUNTED))
		{
			// Storage not mounted, no path is available
			Log.w(TAG, "primary \"external\" storage device state: " + state);
		}
		else
		{
			CACHE_DIR = CACHE_BASE + context.getPackageName();
			path = Environment.getExternalStorageDirectory() + CACHE_DIR;
		}
		return path;
	}
	
	public static String getBundleDir() {
		return bundleDir;
	}

	/**
	 * Same per-field pattern as getDeviceInfo for build properties, but failures are only logged
	 * here, and the output has no error key.
	 */
	public static String getExtraDeviceInfo()
	{
		DeviceConfig dc = getDeviceConfig();
		JSONObject jsonDC = new JSONObject();
		StringBuilder accumulatedErrors = new StringBuilder();
		try
		{
			jsonDC.put("device_board", dc.getBoard());
		} catch (Exception exception) {
			logAndAccumulateException(accumulatedErrors, exception);
		}
		try
		{
			jsonDC.put("device_brand", dc.getBrand());
		} catch (Exception exception) {
			logAndAccumulateException(accumulatedErrors, exception);
		}
		try
		{
			jsonDC.put("device_cpu_abi", dc.getCpuAbi());
		} catch (Exception exception) {
			logAndAccumulateException(accumulatedErrors, exception);
		}
		try
		{
			jsonDC.put("device_cpu_abi2", dc.getCpuAbi2());
		} catch (Exception exception) {
			logAndAccumulateException(accumulatedErrors, exception);
		}
		try
		{
			jsonDC.put("device_display", dc.getDisplay());
		} catch (Exception exception) {
			logAndAccumulateException(accumulatedErrors, exception);
		}
		try
		{
			jsonDC.put("device_hardware", dc.getHardware());
		} catch (Exception exception) {
			logAndAccumulateException(accumulatedErrors, exception);
		}
		try
		{
			jsonDC.put("device_build_id", dc.getBuildId());
		} catch (Exception exception) {
			logAndAccumulateException(accumulatedErrors, exception);
		}
		try
		{
			jsonDC.put("device_product", dc.getProduct());
		} catch (Exception exception) {
			logAndAccumulateException(accumulatedErrors, exception);
		}
		return jsonDC.toString();
	}
	
	public static boolean preferencesAreReady()
	{
		return preferences != null;
	}
	
	/**
	 * Clears every stored preference, not only the keys this class has read.
	 */
	public static void resetPreferences() {
		editPreferences();
		editor.clear();
		editor.commit();
	}
	
	/**
	 * Records every key read through the typed getters. A set ignores repeated reads, and the set
	 * lasts for the process lifetime, feeding getReadPrefsAsStrings.
	 */
	static HashSet<String> readUserPrefKeys = new HashSet<String>();
	
	/**
	 * Reports the current stored value of each recorded key, converted with toString. For example,
	 * reading "sound" (stored true) and "name" (never stored) gives
	 * {"sound":"true","name":"null"}. A JSON error returns "".
	 */
	public static String getReadPrefsAsStrings() {
		// Keys that were read but have no stored value are reported with the string 'null'.
		String prefs;
		try {
			JSONObject prefsJson = new JSONObject();
			Map<String, ?> allPrefs = preferences.getAll();
			for (String key : readUserPrefKeys) {
				if (allPrefs.get(key)==null) {
					prefsJson.put(key, "null");
				} else {
					prefsJson.put(key, allPrefs.get(key).toString());
				}
			}
			prefs = prefsJson.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			prefs = "";
		}
	    return prefs;
	}

	private static SharedPreferences.Editor editPreferences()
	{
		// As per android docs, there is only one in-memory instance.  Saving here as a convenience.
		if (editor == null)
		{
			editor = preferences.edit();
		}
		return editor;
	}

	/**
	 * Committing and then discarding the editor means the next write starts a fresh one. The
	 * setters below rely on this to write through immediately.
	 */
	public static void commitPreferences() {
		if (editor != null)
		{
			editor.commit();
			editor = null;
		}
	}

	public static void copyToClipboard(final String value) {
		// android.text.ClipboardManager before SDK 11, android.content.ClipboardManager from SDK 11 on
		initialActivity.runOnUiThread(new Runnable() {
		    public void run() {
		    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
		    		android.text.ClipboardManager clipboard = (android.text.ClipboardManager)initialActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		    		clipboard.setText(value);
		    	} else {
		    		android.content.ClipboardManager clipboard = (android.content.ClipboardManager)initialActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		    		ClipData clip = ClipData.newPlainText("ExampleCo", value);
					clipboard.setPrimaryClip(clip);	
		    	}
		    }
		});
	}
	
	/**
	 * Requires the initial activity to be a GameActivity, otherwise the cast throws
	 * ClassCastException.
	 */
	public static String readFromClipboard() {
		GameActivity activity = (GameActivity) initialActivity;
		return activity.readFromClipboard();
	}

	public static boolean getBooleanPreference(String key)
	{
		return getBooleanPreference(key, false);
	}
	
	public static boolean getBooleanPreference(String key, boolean defaultValue)
	{
		readUserPrefKeys.add(key);
		return preferences.getBoolean(key, defaultValue);
	}
	
	/**
	 * Each setter commits synchronously through commitPreferences, so values are on disk before it
	 * returns.
	 */
	public static void setBooleanPreference(String key, boolean value)
	{
		editPreferences().putBoolean(key, value);
		commitPreferences();
	}
	
	public static String getStringPreference(String key)
	{
		return getStringPreference(key, "");
	}
	
	public static String getStringPreference(String key, String defaultValue)
	{
		readUserPrefKeys.add(key);
		return preferences.getString(key, defaultValue);
	}
	
	public static void setStringPreference(String key, String value)
	{
		editPreferences().putString(key, value);
		commitPreferences();
	}
	
	public static int getIntPreference(String key)
	{
		return getIntPreference(key, 0);
	}
	
	public static int getIntPreference(String key, int defaultValue)
	{
		readUserPrefKeys.add(key);
		return preferences.getInt(key, defaultValue);
	}
	
	public static void setIntPreference(String key, int value)
	{
		editPreferences().putInt(key, value);
		commitPreferences();
	}
	
	public static void removePreference(String key)
	{
		editPreferences().remove(key);
		commitPreferences();
	}
	
	/**
	 * The URI is parsed on the caller's thread, and the browser intent is started on the UI
	 * thread.
	 */
	public static void redirectToURL(String uri)
	{
		final Uri uriUrl = Uri.parse(uri);
	    initialActivity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
	        	initialActivity.startActivity(launchBrowser);
	        }
	    });
	    return;
	}

	/**
	 * Hands the URL to a broadcast receiver instead of showing a view directly, so the receiver
	 * controls the web view.
	 */
	public static void displayWebView(String uri) {
		Intent bcst = new Intent(WEBVIEW_SHOW_INTENT);
		bcst.putExtra("url", uri);
		initialActivity.sendBroadcast(bcst);
        return;
	}

	private static final String WEBVIEW_SHOW_INTENT = "com.quaratra.webview.show";

	public static void closeWebView() {
		Intent bcst = new Intent(WEBVIEW_HIDE_INTENT);
		initialActivity.sendBroadcast(bcst);
        return;
	}
	
	private static final String WEBVIEW_HIDE_INTENT = "com.quaratra.webview.hide";

	/**
	 * moveTaskToBack(true) sends the whole task to the background without finishing the activity,
	 * so the game stays alive.
	 */
	public synchronized static void handleBackKey()
	{
	    initialActivity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	initialActivity.moveTaskToBack(true);
	        }
	    });
	}

	public static void handleMenuKey()
	{
	    initialActivity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	initialActivity.openOptionsMenu();
	        }
	    });
	}

	/**
	 * Common code underlying trace(), traceEntry() and traceExit().
	 */
	private static void traceImpl(String prefix, Object... params)
	{
		// A fixed depth of 4 skips the stack-walk frames, traceImpl itself and the public trace
		// wrapper to reach the wrapper's caller. Calling traceImpl directly, or adding another
		// wrapper layer, would report the wrong method.
		StackTraceElement caller = Thread.currentThread().getStackTrace()[4];
		String clazz = caller.getClassName();
		clazz = clazz.substring(clazz.lastIndexOf('.') + 1);
		String methodAndClass = clazz + "." + caller.getMethodName();
		
		String args = "";
		if (params.length > 0)
		{
			// The first argument uses toString directly, so a null first argument throws, while
			// later nulls append as "null".
			StringBuilder buff = new StringBuilder(params[0].toString());
			for (int i = 1; i < params.length; i++)
			{
				buff.append(", ").append(params[i]);
			}
			args = buff.toString();
		}
		
		Log.v("PlatformUtils", String.format("            TRACE-Dalvik  %s",
				prefix + "  " + methodAndClass + "  " + args));
	}
	
	/**
	 * Logs parameters passed through a function.
	 * 
	 * For example, the call trace(A, B, C) from function Y in class X will
	 * print "X.Y  A, B, C"
	 */
	public static void trace(Object... params)
	{
		traceImpl("     ", params);
	}

	/**
	 * Logs the entry into a function and its parameters.
	 * 
	 * For example, the call traceEntry(A, B, C) from function Y in class X will
	 * print "entry  X.Y  A, B, C"
	 */
	public static void traceEntry(Object... params)
	{
		traceImpl("entry", params);
	}

	/**
	 * Logs the exit from a function and its parameters.
	 * 
	 * For example, the call traceExit(A, B, C) from function Y in class X will
	 * print "exit   X.Y  A, B, C"
	 */
	public static void traceExit(Object... params)
	{
		traceImpl("exit ", params);
	}
	
	public static String logException(Exception e) {
		return logException(e, null);
	}

	/**
	 * Builds a message with the optional prefix line, a summary, every "Caused by" in the chain
	 * and then the full stack trace. It logs the message, forwards the exception and prefix (which
	 * may be null) to NativeCrashReporter, and returns the text for callers such as
	 * logAndAccumulateException.
	 */
	public static String logException(Exception e, String message) {
		StringBuilder logMsgBuf = new StringBuilder();
		if (null!=message)
		{
			logMsgBuf.append(message);
			logMsgBuf.append('\n');
		}
		logMsgBuf.append("EXCEPTION SUMMARY:\n");
		logMsgBuf.append(e);
		logMsgBuf.append('\n');
		Throwable cause = e.getCause();
		while (null!=cause)
		{
			logMsgBuf.append("Caused by: ");
			logMsgBuf.append(cause);
			logMsgBuf.append('\n');
			cause = cause.getCause();
		}
		logMsgBuf.append("EXCEPTION DETAIL:\n");
		logMsgBuf.append(Log.getStackTraceString(e));

		String logMessage = logMsgBuf.toString();
		Log.e("PlatformUtils", logMessage);
		NativeCrashReporter.log(message, e);
		return logMessage;
	}

	/**
	 * Reads until read returns -1. A read of 0 bytes writes nothing and keeps looping. For
	 * example, a 100000-byte stream is read as 65536, then 34464, then -1.
	 */
	public static byte[] streamToArray(InputStream in) throws IOException
	{
		int bytesRead;
		byte[] buffer = new byte[0x10000]; // 64K
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		do
		{
			bytesRead = in.read(buffer, 0, buffer.length);
			if (bytesRead > 0)
			{
				out.write(buffer, 0, bytesRead);
			}
		}
		while (bytesRead >= 0);
		
		return out.toByteArray();
	}
	
	public static void scheduleLocalNotification(
			String message, 
			double secondsWait, 
			String label, 
			String action,
			String param,
			String sound,
			String image,
			String icon,
			String notificationID){
		
		Calendar cal=Calendar.getInstance();
		// The cast truncates the delay, so 90.9 seconds schedules the alarm 90 seconds from now.
		cal.add(Calendar.SECOND, (int)secondsWait);
		
		Intent intent =new Intent(initialActivity,NotificationAlarmReceiver.class);
		intent.putExtra("message", message);
		intent.putExtra("label",label);
		intent.putExtra("title",label);
		intent.putExtra("action", action);
		intent.putExtra("param", param);
		intent.putExtra("sound", sound);
		intent.putExtra("image", image);
		intent.putExtra(NOTIFICATION_ID_KEY, notificationID);
		intent.putExtra("activity",initialActivity.getClass().getCanonicalName());
		// Looks up the icon by name among the app's drawables. getIdentifier returns 0 when no
		// such resource exists.
		int resid = initialActivity.getResources().getIdentifier(icon, "drawable", initialActivity.getApplication().getPackageName());
		intent.putExtra("iconid", resid);

		// Each scheduled alarm uses the next request code, counting on from the stored count, which
		// outlives the process. The counter is saved afterwards so clearNotifications can cancel
		// codes 0 up to the stored value minus one.
		notificationId = Integer.parseInt(getStringPreference("lastNotificationId", "0"));
		// Example: a stored "3" schedules this alarm with request code 3 and stores "4". Distinct
		// request codes keep alarms from replacing each other, while FLAG_UPDATE_CURRENT only
		// refreshes extras if a code were reused.
		PendingIntent sender=PendingIntent.getBroadcast(initialActivity, notificationId++,intent,PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager =(AlarmManager)initialActivity.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP fires at wall-clock time and wakes the device if it is asleep.
		alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
		
		setStringPreference("lastNotificationId", Integer.toString(notificationId));
	}

	/**
	 * Can run before initialize, for example from a receiver, so it loads preferences itself.
	 * PendingIntent matching ignores extras, so a bare intent for the same receiver with the same
	 * request code finds each scheduled alarm. A stored "4" cancels codes 0 through 3.
	 */
	public static void clearNotifications(Context context) {

		if (preferences == null) {
			preferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		Intent intent =new Intent(context, NotificationAlarmReceiver.class);

		int lastId = 0;
		try {
			// With nothing stored, the default "" makes parseInt throw, and the early return also
			// skips cancelAll below.
			lastId = Integer.parseInt(getStringPreference("lastNotificationId"));
		} catch (Exception e) {
			// no usable count stored, so there are no scheduled local notifications to cancel
			return;
		}
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		for (int i = 0; i < lastId; i++) {
			try {
				PendingIntent sender = PendingIntent.getBroadcast(context, i, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				alarmManager.cancel(sender);
			} catch (Exception e) {
				// individual failure doesn't matter
			}
		}

		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm!=null) {
			nm.cancelAll(); 
		}
	}
	
	public static void clearNotifications() {
		if (initialActivity != null) {
			clearNotifications(initialActivity);
		}
	}

	public static int showNotification(Context context, String ticker, String title, String messageBody, int icon, Class<? extends Activity> clazz) {
		return showNotification(context, ticker, title, messageBody, null, icon, clazz);
	}

	/**
	 * Skips posting when the "disable_notifications" preference is true. The check goes through
	 * the getter, so that key is also recorded in readUserPrefKeys. Otherwise it builds a big-text
	 * notification whose tap reopens clazz with the optional payload extra.
	 */
	public static int showNotification(Context context, String ticker, String title, String messageBody, String customPayload, int icon, Class<? extends Activity> clazz) 
	{
		int notificationID = -1;
		try
		{
			if (preferences == null) {
				preferences = PreferenceManager.getDefaultSharedPreferences(context);
			}
			boolean disableNotifications = PlatformUtils.getBooleanPreference("disable_notifications");
			if (disableNotifications) {
				Log.d(TAG, "skipping notification, user disabled");
			} else {
				NotificationManager mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

				CharSequence tickerText = ticker;
				long when = System.currentTimeMillis();

				Intent notificationIntent = new Intent(context, clazz);

				if(null != customPayload) {
					notificationIntent.putExtra("payload", customPayload);
				}

				// set intent so it does not start a new activity
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// CLEAR_TOP with SINGLE_TOP brings an existing instance of the target activity to
				// the front and delivers the intent to it, instead of stacking a new copy.
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

				Notification notification = new Notification.Builder(context)
					.setContentTitle(title)
					.setTicker(tickerText)
					.setWhen(when)
					.setStyle(new Notification.BigTextStyle().bigText(messageBody))
					.setSmallIcon(icon)
					.setContentIntent(contentIntent)
					.setContentTitle(title)
					.build();

				// Send the notification.
				mNM.notify(lastNotificationId++, notification);
				notificationID = lastNotificationId;
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error showing notification");
			notificationID = -1;
		}
		return notificationID;
	}

	/**
	 * Builds the notification from the extras that scheduleLocalNotification put on the alarm
	 * intent (title, message, iconid, action, param, sound, image, notification id). It forwards
	 * action, param and id to the activity that is opened on tap.
	 */
	public static int showNotification(Context context, Bundle b, Class<? extends Activity> clazz) {
		int notificationID = -1;
		try {
			if (preferences == null) {
				preferences = PreferenceManager.getDefaultSharedPreferences(context);
			}
			boolean disableNotifications = PlatformUtils.getBooleanPreference("disable_notifications");
			if (disableNotifications) {
				Log.d(TAG, "skipping notification, user disabled");
			} else {
				String title = b.getString("title");
				String message = b.getString("message");
				int iconResId = b.getInt("iconid");
				String action = b.getString("action");
				String param = b.getString("param");
				String sound = b.getString("sound");
				String image = b.getString("image");

				Intent notificationIntent = new Intent(context, clazz);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				notificationIntent.putExtra("action", action);
				notificationIntent.putExtra("param", param);
				notificationIntent.putExtra(NOTIFICATION_ID_KEY, b.getString(NOTIFICATION_ID_KEY));

				Long systemTime = Long.valueOf(System.currentTimeMillis());
				// Long.hashCode folds the current milliseconds into an int request code.
				// Notifications posted at different times therefore get separate PendingIntents,
				// and FLAG_UPDATE_CURRENT refreshes extras if a code repeats.
				Integer intentId = Integer.valueOf(systemTime.hashCode());

				PendingIntent contentIntent = PendingIntent.getActivity(context, intentId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				NotificationManager mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);


				NotificationCompat.Builder mBuilder =new NotificationCompat.Builder(context);
				mBuilder.setContentTitle(title)
				.setContentText(message)
				.setTicker(title)
				.setSmallIcon(iconResId)
				.setContentIntent(contentIntent)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				 						.setWhen(systemTime);
				Bitmap largeImage = getBitmapFromAsset(context, image);
				if (largeImage != null) {
					mBuilder.setLargeIcon(largeImage);
				}
				
				// A non-null URI means the sound asset was copied to storage, and the device
				// default sound is used otherwise.
				Uri uriSound = prepareNotificationSound(context, sound);
				if (uriSound != null) {
					mBuilder.setSound(uriSound);
				} else {
					mBuilder.setDefaults(Notification.DEFAULT_SOUND);
				}
				
				Notification notification = mBuilder.build();
				mNM.notify(lastNotificationId++, notification);
				notificationID = lastNotificationId;
			}
		}
		catch (Exception e) {
			Log.e(TAG, "Error showing notification");
			notificationID = -1;
		}

		return notificationID;
	}

	/**
	 * Returns null for a null or empty name, for an asset that cannot be opened, or when
	 * decodeStream cannot decode the data.
	 */
	public static Bitmap getBitmapFromAsset(Context context, String strName) {
		Bitmap result = null;
		if (strName != null && !strName.equals("")) {
			AssetManager assetManager = context.getAssets();
			InputStream istr;
			try {
				istr = assetManager.open(strName);
				result = BitmapFactory.decodeStream(istr);
				istr.close();
			} catch (Exception e) {
				Log.e(TAG, "Failed to load bitmap");
				result = null;
			}
		}
		return result;
	}
	
	/**
	 * Copies the sound asset to external storage only once and reuses the existing file
	 * afterwards, so later changes to the asset are not picked up. The path is the storage
	 * directory and the name joined with no separator added. The result is null for an empty name,
	 * unmounted storage or any copy error.
	 */
	public static Uri prepareNotificationSound(Context context, String sound) { 
		Uri uriSound = null;
		if (sound != null && !sound.equals("")) {
			String storageDir = getStorageDir(context);
			if (storageDir != null && !storageDir.equals("")) {
				String strNewFile = storageDir + sound;
				try {
					File outputFile = new File(strNewFile);
					if (!outputFile.exists()) {

						InputStream istrFile = context.getAssets().open(sound);
						OutputStream ostr = null;
						ostr = new FileOutputStream(outputFile);
					        
						byte[] infBuf = new byte[1024];
						int infLen;
						while ((infLen = istrFile.read(infBuf)) != -1) {
						    ostr.write(infBuf, 0, infLen);
						}
						istrFile.close();
						ostr.flush();
						ostr.close();
					}

					uriSound = Uri.parse("file:///" + strNewFile);
				} catch (Exception e) {
					Log.e(TAG, "Failed to load notification sound");
				}
			}
		}
		return uriSound;
	}


	/**
	 * Catches Throwable, so a device without GCM support, a failed registration or an initial
	 * activity that is not a GameActivity only logs an error. The registration id arrives
	 * asynchronously elsewhere.
	 */
	public static void registerForPush() {
		try
		{
			GameActivity activity = (GameActivity)initialActivity;
			GCMRegistrar.checkDevice(initialActivity);
			
			Log.d(TAG, "GCM Project #: "+activity.getGCMProjectNumber());
			
			GCMRegistrar.register(initialActivity, activity.getGCMProjectNumber());
			Log.w(TAG, "Registering for GCM Messages");        
		} catch (Throwable t) {
			Log.e(TAG, "Failed to register for GCM messages");
		}
	}

	/**
	 * Opens a chooser for a mailto intent. An HTML body is converted to styled text with
	 * Html.fromHtml, and NEW_TASK lets the intent start from any context. Only a
	 * NullPointerException is caught.
	 */
	public static void sendEmail(String strRecipient, String strSubject, String strBody, boolean bBodyHtml) {
		Log.i(TAG, "PlatformUtils - Attempting to send email: " + strSubject + " to:" + strRecipient);
		try
		{
			String addr = "mailto:" + strRecipient;

			Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(addr));
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, strSubject);

			emailIntent.putExtra(Intent.EXTRA_TEXT, bBodyHtml ? Html.fromHtml(strBody) : strBody);

			emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			initialActivity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		}
		catch (NullPointerException ex)
		{
			logException(ex);
			Log.e(TAG, "PlatformUtils - we have failed sending email:(");
		}
	}

	public static Future<?> sendSMS(String recipient, String message, long callback) {
		
		final Intent smsIntent = 
			new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"))
		                  .putExtra ("sms_body", message);
		
		// Runs on a pool thread and only opens the messaging app with the body filled in. The
		// callback later reports true whenever the task has finished.
		CallbackRunnable smsRunnable = new CallbackRunnable()
		{
			@Override
			public void run()
			{
				initialActivity.startActivity(smsIntent);
			}

			@Override
			public void doCallback() {
				doNativeActionWithParameter(callback, true);
			}
		};
		
		return runner.submit(smsRunnable);
	}

	public static boolean hasTelephony() {
		return initialActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}
	
	/**************************** billing stuff ******************************************/

	public static void requestAmazonPurchase(final String item) {
		Log.i(TAG, "requestAmazonPurchase: " + item);
		GameActivity.lockBackground();
		PurchasingService.purchase(item);
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (null != googlePlayBillingController) {
			googlePlayBillingController.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * The argument must be an ArrayList of SKU strings, otherwise the cast throws
	 * ClassCastException.
	 */
	public static void loadProductDetails(Object skus) {
		Log.i(TAG, "Get all product details");
		PlatformUtils.googlePlayBillingController.queryItemInfos((ArrayList<String>)skus);
	}

	public static void onGotProductDetailsCallback(String jsonResponse)
	{
		onGotProductDetails(jsonResponse);
	}
	
	public static String queryLocalizedItemPrice(String itemName)
	{		
		Log.i(TAG, "queryLocalizedItemPrice: " + itemName);
		return PlatformUtils.googlePlayBillingController.queryLocalizedItemPrice(itemName);
	}

	public static void requestGooglePurchase(final String item) {
		Log.i(TAG, "requestGooglePurchase: " + item);
		GameActivity.lockBackground();
		// SKUs are lower-cased before the request, so "Gems_100" is requested as "gems_100".
		PlatformUtils.googlePlayBillingController.requestPurchase(item.toLowerCase());
	}

	public static void consumeGoogleTransaction(String purchaseToken) {
		Log.d(TAG, "consumeGoogleTransaction: " + purchaseToken);
		PlatformUtils.googlePlayBillingController.consumePurchase(purchaseToken);
	}

	public static void consumeAmazonTransaction(String purchaseToken) {
		Log.d(TAG, "consumeAmazonTransaction: " + purchaseToken);
		// Reports the Amazon receipt as fulfilled, so the store treats the consumable as
		// delivered.
		PurchasingService.notifyFulfillment(purchaseToken, FulfillmentResult.FULFILLED);
	}

	/**
	 * Float.toString formats the multiplier, so 1.5f is passed as "1.5".
	 */
	public static void showSponsorPayOffers(String currency, float mult) {
		initialActivity.startActivity(SPDynamicExchangeRatePublisher.getIntentForOfferWallActivity( 
				initialActivity.getApplicationContext(),
				Float.toString(mult),
				PlatformUtils.sponsorPayCurrencyHash,
				false,
				currency
			));
	}

	public static void onPurchaseCompleteCallback(String jsonPurchaseState) {
		Intent bcst = new Intent(PURCHASE_RESPONSE_INTENT);
		bcst.putExtra("purchaseInfo", jsonPurchaseState);
		initialActivity.sendBroadcast(bcst);
	}

	public static void confirmPurchaseToGoogle(String receipt) {
		BillingController.confirmNotifications(initialActivity, receipt);
	}
	
	public static void acquireWakeLock()
	{
		// Android wake locks are reference-counted by default, so each acquire needs its own
		// release.
		wakeLock.acquire();
	}

	public static void releaseWakeLock()
	{
		// The isHeld guard avoids the exception that release throws when the lock is not held.
		if (wakeLock.isHeld())
		{
			wakeLock.release();
		}
	}

	public static void trackNotificationLaunch(String jsonString) {
		trackLaunchWithNotification(jsonString);
	}

	/**
	 * The list returned by BillingController must be an ArrayList. It is sorted newest first, and
	 * the loop looks at only the first num entries. Non-PURCHASED ones are skipped, so the result
	 * can be shorter than num. With num 3 and the newest three PURCHASED, REFUNDED, PURCHASED, two
	 * entries are returned.
	 */
	public static String getLastTransactions(int num) {
		ArrayList<Transaction> transactions = (ArrayList<Transaction>)BillingController.getTransactions(initialActivity);
		Collections.sort(transactions, new Comparator<Transaction>() {
			public int compare(Transaction t1, Transaction t2) {
				if (t1.purchaseTime < t2.purchaseTime) {
					return 1;
				} else if (t1.purchaseTime > t2.purchaseTime) {
					return -1;
				} else {
					return 0;
				}
			}
		});
		JSONArray jsontx = new JSONArray();
		for (int i=0;i<transactions.size() && i<num;i++) {
			Transaction t = transactions.get(i);
			if (t.purchaseState == Transaction.PurchaseState.PURCHASED) {
				jsontx.put(t.toGriffinJson());
			}
		}
		return jsontx.toString();
	}
	
	public static void confirmLastGoogleTransactions() {
		if (googlePlayBillingController != null) {
			googlePlayBillingController.consumeAllPurchased();
		}
	}
	
	public static void confirmLastAmazonTransactions() {
	}
	
	/** Derives a short, reproducible identifier for a transaction: a name-based
	 * (version 3, MD5) UUID built from the namespace UUID bytes followed by the
	 * transaction ID bytes, prefixed with TRANSACTION_SHORT_PREFIX.
	 */
	public static String uuid3ForTransactionId(String transactionId) {
		UUID baseUUID3Namespace = UUID.fromString(TRANSACTION_UUID3_NAMESPACE);
		long most = baseUUID3Namespace.getMostSignificantBits();
		long least = baseUUID3Namespace.getLeastSignificantBits();
		// The 16 namespace bytes, most significant first.
		ByteBuffer baseNSBuffer = ByteBuffer.allocate(16);
		baseNSBuffer.putLong(baseUUID3Namespace.getMostSignificantBits());
		baseNSBuffer.putLong(baseUUID3Namespace.getLeastSignificantBits());
		byte[] baseNSBytes = baseNSBuffer.array();
		// getBytes uses the platform default charset, which is UTF-8 on Android. The same id
		// therefore always yields the same UUID, which has the form "TC_SHORTENED_" followed by 36
		// characters, 49 in all.
		byte[] transactionNameBytes = transactionId.getBytes();
		byte[] prependedBytes = new byte[baseNSBytes.length + transactionNameBytes.length];
		System.arraycopy(baseNSBytes,0,prependedBytes,0,baseNSBytes.length);
		System.arraycopy(transactionNameBytes,0,prependedBytes,baseNSBytes.length,transactionNameBytes.length);
		// Compute the MD5 hash and make a version 3 UUID of it.
		UUID uuid3 = UUID.nameUUIDFromBytes(prependedBytes);
		String uuid3String = TRANSACTION_SHORT_PREFIX + uuid3.toString();
		Log.d(TAG, "UUID generated for transaction: " + transactionId);
		Log.d(TAG, "UUID: " + uuid3String);
		return uuid3String;
	}
	
	/**
	 * Returns true only if the .nomedia marker was created by this call. A marker that already
	 * exists, or a failed creation, returns false, and a mkdirs failure is not reported.
	 */
	public static boolean createCacheDir(String cacheDirStr) {
		File cacheDir = new File(cacheDirStr);
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		boolean createdNoMedia = false;
		File noMedia = new File(cacheDirStr + "/.nomedia");
		if (!noMedia.exists()) {
			try {
				createdNoMedia = noMedia.createNewFile();
			} catch (IOException e) {
				logException(e);
			}
		}
		return createdNoMedia;
	}

	/**
	 * Treats both LARGE and XLARGE screen-size classes as tablets.
	 */
	public static boolean isTablet() {

		boolean xlarge = ((initialActivity.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		boolean large = ((initialActivity.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);

		if (xlarge || large) { return true; }
		return false;
	}

	/**
	 * Looks for an installed application whose package name matches the
	 * supplied regular expression.
	 */
	public static boolean isInstalled(String regex)
	{
		boolean result = false;
		
		PackageManager pm = initialActivity.getPackageManager();
		List<ApplicationInfo> allApps = pm.getInstalledApplications(0);
		Pattern p = Pattern.compile(regex);
		for (ApplicationInfo ai : allApps)
		{
			if (p.matcher(ai.packageName).matches())
			{
				Log.d(TAG, "isInstalled(\"" + regex + "\") matches application \"" 
						+ pm.getApplicationLabel(ai) + "\" (" + ai.packageName + ")");
				result = true;
				break;
			}
		}
		if (!result)
			Log.d(TAG, "isInstalled(\"" + regex + "\") matches no application");
		
		return result;
	}
	
	public static boolean hasAmazonBilling() {
		return deviceConfig.hasAmazonBilling();
	}

	public static boolean hasGoogleBilling() {
		return deviceConfig.hasGoogleBilling();
	}
	
	public static boolean isKindleFire() {
		return deviceConfig.getPlatformType() == DeviceConfig.AndroidPlatformType.AMAZON_KINDLE;
	}

	public static boolean supportsFullscreen()
	{
		boolean support = false;
		// Only API 19 (KITKAT) and later are treated as supporting fullscreen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			support = true;
		}
		return support;
	}

	public static boolean hasHardwareBackKey()
	{
		// TODO: it'd be nice to check for any physical key that could perform a back action
		return KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
	}

	public static boolean waitingOnDevice()
	{
		boolean waiting = false;

		List<String> waiting_models = Arrays.asList("SM-G9006V","SM-G9008V","SM-G9008W",
				"SM-G9009D","SM-G9009W","SM-G900A","SM-G900AZ","SM-G900D","SM-G900F","SM-G900FG",
				"SM-G900FQ","SM-G900H","SM-G900I","SM-G900J","SM-G900K","SM-G900L","SM-G900M",
				"SM-G900MD","SM-G900P","SM-G900R4","SM-G900R6","SM-G900R7","SM-G900S","SM-G900T",
				"SM-G900T1","SM-G900V","SM-G900W8",
				"SM-T801","SM-T805","SM-T802","SM-T805M","SM-T805W","SM-T805C",
				"SM-T701","SM-T705","SM-T705M");
		
		// Both checks are exact string comparisons, so the manufacturer must match the literal's
		// case and the model must appear verbatim in the list.
		if (deviceConfig.getManufacturer().equals("samsung") && waiting_models.contains(deviceConfig.getModel()))
		{
			waiting = true;
		}
		
		return waiting;

	}

	/**
	 * Expects a JSON array of SKU strings, and a set removes repeated SKUs. Malformed JSON prints
	 * a stack trace, and no product request is sent.
	 */
	public static void loadAmazonProducts(String skujson) {
		Set<String> skuSet = new HashSet<String>();
		try {
			JSONArray skus = new JSONArray(skujson);
			for (int i = 0; i < skus.length(); i++) {
				skuSet.add(skus.getString(i));
			}
			PurchasingService.getProductData(skuSet);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void onProductsLoadedCallback(String jsonProducts) {
		Intent bcst = new Intent(PRODUCT_RESPONSE_INTENT);
		bcst.putExtra("productInfo", jsonProducts);
		initialActivity.sendBroadcast(bcst);
	}

	/**
	 * Reports the label of the tapped button, not its index, through one shared callback. If both
	 * buttons had the same label, native code could not tell them apart.
	 */
	private static class AlertDialogListener implements DialogInterface.OnClickListener
	{
		private String buttonName;
		private long callback;
		
		public AlertDialogListener(String buttonName,long callback)
		{
			this.buttonName = buttonName;
			this.callback = callback;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) 
 	    {
	    	showSystemAlertCallback(callback, buttonName);
 	    }
	}
	
	/**
	 * The dialog cannot be cancelled by back or outside taps, so only its buttons close it. A null
	 * or empty label omits that button, and with both omitted the dialog cannot be dismissed. Any
	 * exception while building it is only logged.
	 */
	public static void showAlertDialog(String title, String message, String cancelButton, String okButton, long callback)
	{
		try
		{
			Activity activity = getActivity();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setCancelable(false);
			
			if (okButton != null && okButton.length()>0)
			{
				builder.setPositiveButton(okButton, new AlertDialogListener(okButton, callback));
			}
			
			if (cancelButton != null && cancelButton.length()>0)
			{
				builder.setNegativeButton(cancelButton, new AlertDialogListener(cancelButton, callback));
			}
	
			getActivity().runOnUiThread(new Thread(new Runnable()
		    {
		      public void run() 
		      {  
		    	  builder.show();
		      }
		    }));
		} catch (Exception e) {
			Log.d(TAG, e.getLocalizedMessage());
		}
	}

	public static Activity getActivity() {
		return initialActivity;
	}

	public static Activity getInitialActivity() {
		return initialActivity;
	}

	/**
	 * Requires the initial activity to be a GameActivity, and returns its license status for the
	 * native locale-change handling.
	 */
	public static int localeChangedCallback()
	{
		GameActivity activity = (GameActivity)initialActivity;
		return activity.getUserLicenseStatus();
	}

	/**
	 * Returns the result of CheckRoot.isDeviceRooted.
	 */
	public static boolean isCharged() 
	{
		CheckRoot rootCheck = new CheckRoot();
		return rootCheck.isDeviceRooted();
	}
	
	public static String platformDateStringFromUTC(long timestamp) 
	{
		String formatted = "";
		try
		{
			Calendar calendar = Calendar.getInstance();
			TimeZone tz = TimeZone.getTimeZone("UTC");
			// The timestamp is taken in seconds and converted to milliseconds. The UTC offset
			// added below is always 0, and the format then renders it in the device's default time
			// zone, for example "03/14/15 09:26 AM".
			calendar.setTimeInMillis(timestamp*1000);
			calendar.add(Calendar.MILLISECOND, tz.getOffset(calendar.getTimeInMillis()));
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy hh:mm aa");
			Date date = calendar.getTime();
			formatted = sdf.format(date);
		}
		catch (Exception e) {}
		return formatted;
	}

	@SuppressWarnings("deprecation")
	public static long availableBytesOnDevice() 
	{
		StatFs stat = new StatFs(getStorageDir());
	    // Both factors are widened before multiplying, because 4096-byte blocks times 1,000,000
	    // free blocks is about 4.1e9, which would overflow an int.
	    long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
	    return bytesAvailable;
	}
	
	public static long fileSizeForPath(String path) {
		long fileSize = -1;
		// The path is resolved under the storage directory. File.length returns 0 for a file that
		// does not exist.
		File file = new File(getStorageDir(), path);
		if (file!=null) {
			fileSize = file.length();
		}
		return fileSize;
	}
	
	public static ActivityManager.MemoryInfo getMemoryInfo() {
		ActivityManager activityManager = (ActivityManager)initialActivity.getSystemService(Activity.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memInfo);

		Log.i("PlatformUtils", "Total mem: " + memInfo.totalMem + 
				"\nAvailable mem: " + memInfo.availMem);
		Log.i("PlatformUtils", "Threshold: " + memInfo.threshold);
		Log.i("PlatformUtils", "Low mem: " + memInfo.lowMemory);
		return memInfo;
	}
	
	public static float freeMemoryPercentage() {

		
		ActivityManager.MemoryInfo memInfo = getMemoryInfo();

		// A fraction from 0 to 1, not a percentage. For example, 512 MB available of 2048 MB gives
		// 0.25.
		return (float)memInfo.availMem/memInfo.totalMem;
	}
	
	/**
	 * Counts down from the rounded-up size and returns the first whole size whose bottom-minus-top
	 * height fits. For example, 20.3 tries 21, 20, 19 and so on. If even size 1 is too tall, it
	 * returns the original fontSize unchanged.
	 */
	public static float getMaxFontSizeForHeight(String fontName,float fontSize,int maxHeight) {
		for (int size=(int)Math.ceil(fontSize); size>0; size--) {
			Paint textPaint = Cocos2dxBitmap.newPaint(fontName, size, 1);	
			Paint.FontMetricsInt metrics = textPaint.getFontMetricsInt();
			int height = (int) Math.ceil(metrics.bottom - metrics.top);
			if (height<=maxHeight) {
				return size;
			}
		}
		return fontSize;
	}
	
	public static String getUserCountry() {
		return deviceConfig.getUserCountry();
	}

	public static void setCanGetAccounts(boolean canGetAccounts) {
		mCanGetAccounts = canGetAccounts;
	}

	public static boolean canGetAccounts() {
		return mCanGetAccounts;
	}

	public static void setCanWriteExternalStorage(boolean canWriteExternalStorage) {
		mCanWriteExternalStorage = canWriteExternalStorage;
	}

	public static boolean canWriteExternalStorage() {
		return mCanWriteExternalStorage;
	}

	public static void setCanGetPhoneState(boolean canGetPhoneState) {
		mCanGetPhoneState = canGetPhoneState;
	}

	public static boolean canGetPhoneState() {
		return mCanGetPhoneState;
	}

	// Fonts
	private static ArrayList<String> fonts;
	
	public static boolean fontExists(String font)
	{
		boolean exists = false;
		if (fonts == null)
		{
			File fontDir = new File("/system/fonts/");
			FilenameFilter filter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.endsWith(".ttf");
				}
			};
			File[] fontFiles = fontDir.listFiles(filter);
			fonts = new ArrayList<String>();
			for (File fontFile : fontFiles)
			{
				String fontName = fontFile.getName();
				fonts.add(fontName.subSequence(0, fontName.lastIndexOf(".ttf")).toString());
			}
		}
		// Accepts a name with or without the ".ttf" suffix, so "Foo" and "Foo.ttf" both match a
		// file Foo.ttf. The comparison is case-sensitive.
		int length = font.lastIndexOf(".ttf");
		if (fonts.contains(font) || (length>=0 && fonts.contains(font.subSequence(0, length))))
		{
			exists = true;
		}
		return exists;
	}

	public static String[] linesFromText(String text, String fontName, int fontSize, int width, int alignment)
	{
		String[] lines = null;
	
		Paint paint = Cocos2dxBitmap.newPaint(fontName, fontSize, alignment);
		lines = Cocos2dxBitmap.splitString(text, width, 0, paint);

		return lines;
	}
	
	public static int lineHeightForFont(String fontName, int fontSize, int alignment)
	{
		Paint paint = Cocos2dxBitmap.newPaint(fontName, fontSize, alignment);
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		// ascent is negative, so descent - ascent is the full line height. For example, ascent -19
		// and descent 5 give 24.
		int h = (int) Math.ceil(fm.descent - fm.ascent);
		
		return h;
	}

	public static void openSettings() {
		Intent settingsIntent = new Intent(OPEN_SETTINGS_INTENT);
		initialActivity.sendBroadcast(settingsIntent);
	}

	/**
	 * Queries only contacts flagged as having a phone number. Each row is [id, name or "", number
	 * 1, number 2, …]. The outer array is sized to the contact count, so contacts whose phone
	 * query returns nothing leave null slots at the end. When there are no contacts or the query
	 * fails, a 0 by 0 array is returned instead of null.
	 */
	public static String[][] getContacts() {
		Cursor cursor = null;
		Cursor phones = null;
		String[][] results = null;
		try {
			String[]neededValues = new String[] {
					ContactsContract.Contacts._ID,
					ContactsContract.Contacts.DISPLAY_NAME,
					ContactsContract.Contacts.HAS_PHONE_NUMBER,
					ContactsContract.Contacts.PHOTO_ID
			};
			String selection = ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1";
			cursor = initialActivity.getContentResolver().
					query(ContactsContract.Contacts.CONTENT_URI,
							neededValues,
							selection,
							null,
							null);
			if (cursor != null && cursor.getCount() > 0) {
				results = new String[cursor.getCount()][];
				
				int index = 0;
				while (cursor.moveToNext()) {
					String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
					String name = cursor.getString(
							cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
					phones = initialActivity.getContentResolver().query(
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							null,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId,
							null,
							null);
					if (phones != null && phones.getCount() > 0) {
						String[] resultRow = new String[phones.getCount() + 2];
						resultRow[0] = contactId;
						int idx = 1;
						if (name != null) {
							resultRow[idx++] = name;
						} else {
							resultRow[idx++] = "";
						}
						while (phones.moveToNext()) {
							String phNum = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							resultRow[idx++] = phNum;
						}
						results[index++] = resultRow;
					}
					// The phone cursor is closed after each contact. The finally block below only
					// catches one left open by an exception.
					if (phones != null) {
						phones.close();
						phones = null;
					}
				}
			}
				
		} catch (Exception e) {
			Log.e(TAG, "Exception trying to read Contacts. " + e);
		} finally {
			if (phones != null) {
				phones.close();
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		if (results == null) {
			int[] dims = new int[] {0,0};
			results = (String[][]) Array.newInstance(String.class,dims);
		}
		return results;
	}
	
	/**
	 * Returns the contact's photo re-encoded as PNG, where the quality value is ignored for this
	 * lossless format. A non-numeric id, a missing photo or a decode failure returns an empty
	 * array.
	 */
	public static byte[] getThumbDataForContact(String contactId) {
		byte[] result = new byte[0];
		Uri contactUri;
		InputStream input;
		try {
			contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
			input = ContactsContract.Contacts.openContactPhotoInputStream(initialActivity.getContentResolver(), contactUri);
			if (input != null) {
				ByteArrayOutputStream bOutput = null;
				Bitmap bMap = null;

				try {
					bMap = BitmapFactory.decodeStream(input);
					if (bMap != null) {
						bOutput = new ByteArrayOutputStream(5000);
						bMap.compress(Bitmap.CompressFormat.PNG, 100, bOutput);
					}
				} catch (Exception e) {
					Log.e(TAG, "Exception while trying to compress photo " + contactId + " " + e);
				} finally {
					if (bOutput != null) {
						result = bOutput.toByteArray();
						bOutput.close();
					}
					input.close();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception while trying to create input stream for" + contactId + " " + e);
		}
		return result;
	}
	/**
	 * Kills this process immediately, so no activity lifecycle callbacks or pending preference
	 * writes run afterwards.
	 */
	public static void killApp() {
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
