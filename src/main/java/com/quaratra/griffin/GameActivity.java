/*
 * Acts as the abstract base activity for a Cocos2d-x game on Android, tying lifecycle callbacks to
 * background music control, Google Play sign-in, license checking, billing configuration and a
 * broadcast-driven command dispatch. Intents whose actions were put into activityActionsMap during
 * onCreate arrive through griffinReceiver, which onResume registers under the app's broadcast
 * permission and onDestroy unregisters. Music state is shared through backgroundMusicFile,
 * backgroundMusicReplay and backgroundMusicPaused; updateBackgroundMusic runs on each window-focus
 * gain and either plays or resumes the track or starts a Timer poll that waits for other audio to
 * stop. The license check starts in onPostCreate and runs again on each resume until a LICENSED
 * result is held.
 */
package com.quaratra.griffin;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.plus.PlusClient;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.basegameutils.GameHelper;
import com.quaratra.griffin.actions.BackgroundMusicUpdateAction;
import com.quaratra.griffin.actions.IGameActivityAction;
import com.quaratra.griffin.actions.LocaleChangeAction;
import com.quaratra.griffin.actions.OpenSettingsAction;
import com.quaratra.griffin.actions.ProductResponseAction;
import com.quaratra.griffin.actions.PurchaseResponseAction;
import com.quaratra.griffin.actions.RestartMusicAction;
import com.quaratra.griffin.actions.ShowWebViewAction;
import com.quaratra.griffin.licensing.LicenseCheckerPolicy;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import net.robotmedia.billing.BillingController;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * Implements GameHelper.GameHelperListener so sign-in outcomes arrive in onSignInSucceeded and
 * onSignInFailed and are forwarded to PlatformGoogle; subclasses must supply
 * getBackgroundMusicFilename.
 */
public abstract class GameActivity extends Cocos2dxActivity implements GameHelper.GameHelperListener {

	/**
	 * Obtained in onCreate; used for the hardware volume keys and, through isMusicActive, to tell
	 * whether any music is currently playing on the device.
	 */
	private AudioManager audio;    
	
    /**
     * Each action string here must appear both in the registerAction calls in onCreate and in the
     * IntentFilter built in onResume; an action present in only one of the two is never
     * dispatched.
     */
    private static final String BGM_UPDATED_ACTION = "com.quaratra.griffin.BGM_UPDATED";
    private static final String RESTART_MUSIC_INTENT = "com.quaratra.music.restart";
	private static final String OPEN_SETTINGS_INTENT = "com.quaratra.griffin.open_settings";
    private static final String PURCHASE_RESPONSE_INTENT = "com.quaratra.purchase.response";
    private static final String PRODUCT_RESPONSE_INTENT = "com.quaratra.product.response";
    
	private static final String TAG = "BPC";
	/**
	 * Request code used when opening the achievements screen; onActivityResult does not filter on
	 * it and forwards every code to all handlers.
	 */
	public static final int RC_UNUSED = 9002;
	/**
	 * Request code for googleOAuthSignIn's GoogleOAuthActivity launch.
	 */
	public static final int RC_GOOGLE_OAUTH = 9220;
	
	/**
	 * Integer reported by getUserLicenseStatus for LicenseStatus.ERROR, alongside -1 for
	 * unchecked, 0 for not licensed and 1 for licensed.
	 */
	public static final int RESULT_ERROR = 2;
	
	/**
	 * Converted to integers by getUserLicenseStatus before being handed to callers.
	 */
	public enum LicenseStatus {
		// Game license state: 
	    UNCHECKED,
	    NOT_LICENSED,
	    LICENSED,
	    ERROR
	}
	
	// Timer for polling the background music state
	private Timer bgmPollTimer;
    
    // Used to subscribe to griffin actions
    private HashMap<String, IGameActivityAction> activityActionsMap;
    
    // BroadcastReceiver for action handler.
    private BroadcastReceiver griffinReceiver = null;
    
    // BroadcastReceiver for screen state handler.
   	private BroadcastReceiver screenRecvr = null;

	// Variable for determining the state of the griffin capture receiver
	private Boolean griffinReceiverRegistered = false;
	
	// Variable for determining the state of the screen receiver
	private Boolean screenReceiverRegistered = false;
	
	private Cocos2dxEditText editText;
	
	// The Google Play services helper object:
	protected GameHelper mHelper;
	
	// The Google Play license checker:
	private LicenseChecker mChecker;
	
	// Result returned from the Google Play license checker:
	private LicenseStatus licenseStatus = LicenseStatus.UNCHECKED;
	
	// Callback for the Google Play license checker:
	private LicenseCheckerCallback mLicenseCheckerCallback;
	
	private static SharedPreferences m_prefs;
	
	/**
	 * Static, so the chosen track outlives this activity instance; filled lazily from
	 * getBackgroundMusicFilename in updateBackgroundMusic while still null, or set directly by
	 * setBackgroundMusicFile.
	 */
	protected static String backgroundMusicFile;
	
	// Async setting of if we were playing music, then we should always resume playing when app comes back in focus
	protected boolean backgroundMusicReplay = false;
	
	// Are we currently paused
	protected boolean backgroundMusicPaused = false;
	
	/**
	 * Set by lockBackground before leaving for another screen (achievements, OAuth sign-in) so the
	 * next onPause leaves audio focus alone; cleared again in onResume.
	 */
	private static boolean isAppBackgroundLocked = false;
	
	/**
	 * Immersive-sticky fullscreen flag set; setupUiVisibilityChangeListener re-applies it whenever
	 * the view's current visibility lacks any one of these bits.
	 */
	private static int viewVisibilityFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
										     View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
										     View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
										     View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
										     View.SYSTEM_UI_FLAG_FULLSCREEN |
										     View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
	
	/**
	 * Returns the clipboard text, or an empty string when there is no text, when the first clip
	 * item has no text, or when any exception is thrown. Before Honeycomb the legacy
	 * android.text.ClipboardManager is used, because ClipData only exists from API 11.
	 */
	public String readFromClipboard() 
	{
		try
		{
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			{
				android.text.ClipboardManager clipboard =
						(android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				if (clipboard.hasText()) 
				{
					return clipboard.getText().toString();
				}
				else
					return "";
			}
			else
			{
				android.content.ClipboardManager clipboard =
						(android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				if (!clipboard.hasPrimaryClip())
					return "";
				// Only the first item of a multi-item clip is read.
				ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
				if (item == null)
					return "";
				CharSequence charText = item.getText();
				if (charText == null)
					return "";
				return (charText != null) ? charText.toString() : "";
			}
		}
		catch (Exception e)
		{
			Log.d( TAG, "Exception while reading from the clipboard: " + e );
		}
		return "";
	}
	
	
    /**
     * Passes every result, whatever its request code, to the superclass, PlatformFacebook, the
     * GameHelper, PlatformGoogle and PlatformUtils in that order; no filtering by request code
     * happens here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Log.w(TAG, "onActivityResult for requestCode " + requestCode);
    	super.onActivityResult(requestCode, resultCode, data);
    	PlatformFacebook.onActivityResult(requestCode, resultCode, data);
    	mHelper.onActivityResult(requestCode, resultCode, data);
    	PlatformGoogle.onActivityResult(requestCode, resultCode, data);
    	PlatformUtils.onActivityResult(requestCode, resultCode, data);
    	
    }
    
    /**
     * Key handed to both the LicenseChecker and, through registerObservers, the BillingController
     * configuration; not final, so subclasses can override it.
     */
    public String getPublicKey() {
    	return "This is not the license key you are looking for";
    }
    
    public byte[] getObfuscationSalt() {
    	// Placeholder salt
    	return new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    }
    
    public String getGCMProjectNumber() {
    	return "YOUR_GCM_PROJECT_NUMBER";
    }
    
    /**
     * Builds what later lifecycle calls rely on: the action map and griffinReceiver (registered in
     * onResume), the screen receiver, the AudioManager, the poll timer and the GameHelper.
     * StrictMode defaults are turned on only when the API level is at least Gingerbread and the
     * manifest marks the app debuggable.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	PlatformUtils.trace();
    	super.onCreate(savedInstanceState);
    	
    	// Hide the navigation bar and keep it hidden while the GL view is shown.
    	setupUiVisibilityChangeListener();

    	Log.d(TAG, "runtime Android API level " + Build.VERSION.SDK_INT);
    	
    	// If our application is flagged as debuggable (through the manifest debuggable attribute)...
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            ApplicationInfo applicationInfo = getApplicationInfo();
            int flags = applicationInfo.flags;

            if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                // Enable the strict mode for our application...
                StrictMode.enableDefaults();
            }
    	}
    	
    	// Our context object for the activity...
    	AudioFocus.setContext(getApplicationContext());
    	
    	// Set up the broadcast receiver to handle changes to the screen
    	screenRecvr = new AudioFocus.ScreenReceiver();
    	
    	// Must be filled before griffinReceiver can receive anything; lookups use the incoming
    	// intent's action string as the key.
    	activityActionsMap = new HashMap<String, IGameActivityAction>();
    	registerAction(Intent.ACTION_LOCALE_CHANGED, new LocaleChangeAction());
    	registerAction("com.quaratra.webview.show", new ShowWebViewAction());
    	registerAction(PURCHASE_RESPONSE_INTENT, new PurchaseResponseAction());
    	registerAction(RESTART_MUSIC_INTENT, new RestartMusicAction());
		registerAction(OPEN_SETTINGS_INTENT, new OpenSettingsAction());
		registerAction(PRODUCT_RESPONSE_INTENT, new ProductResponseAction());
		registerAction(BGM_UPDATED_ACTION, new BackgroundMusicUpdateAction());
    	
		// Dispatches by intent action; actions with no map entry are ignored, and an exception
		// thrown by an action is logged through PlatformUtils instead of escaping onReceive.
		griffinReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action =  intent.getAction();
				IGameActivityAction command = activityActionsMap.get(action);
				Log.d(TAG, "Execute Command Action: " + action + " command:" + command);
				if(command != null) {
					Log.d(TAG, "Execute Command Action: " + action);
					try {
						command.execute(GameActivity.this, context, intent);
					}
					catch(Exception e) {
						PlatformUtils.logException(e);
					}
				}
			}
		};

		audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Replaced by resetBgmPollTimer whenever polling restarts, because a cancelled
		// java.util.Timer rejects new tasks.
		bgmPollTimer = new Timer();
    	
		// Create the Google Api Client with access to the Play Game services and Google Plus API:
		mHelper = new GameHelper(this);
		
		String[] scopes = { "https://www.googleapis.com/auth/plus.me", "https://www.googleapis.com/auth/plus.login" };
		int flags = 3;
		mHelper.setup(this, flags, scopes);
		
		readFromClipboard();
		
		PlatformFacebook.onCreate(getApplicationContext());
    }
    
    public void registerObservers() {
		// Captured because inside the anonymous configuration class, this refers to that object
		// rather than the activity.
		final GameActivity activity = this;

    	BillingController.setConfiguration(new BillingController.IConfiguration() {

			@Override
			public String getPublicKey() {
				return activity.getPublicKey();
			}
			
			@Override
			public byte[] getObfuscationSalt() {
				return activity.getObfuscationSalt();
			}
		});
			
    }

    
    /**
     * Records a launch deep-link URI when the starting intent carries one, then starts the first
     * license check.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
    	PlatformUtils.trace();
        super.onPostCreate(savedInstanceState);
        
        String uri = getIntent().getDataString();
		if(uri != null) {
			PlatformUtils.setLaunchUri(uri);
		}
		
		mLicenseCheckerCallback = new MyLicenseCheckerCallback();
		
		// Construct the LicenseChecker with a Policy.
		mChecker = new LicenseChecker(this, new LicenseCheckerPolicy(this,
	            new AESObfuscator(getObfuscationSalt(), getPackageName(),
	            		PlatformUtils.getDeviceId())), getPublicKey());
		
		// Reset before checkAccess so getUserLicenseStatus reports -1 until one of the callback
		// methods fires.
		licenseStatus = LicenseStatus.UNCHECKED;
		mChecker.checkAccess(mLicenseCheckerCallback);

    }

	/**
	 * Routes the volume keys to the music stream with the system volume UI shown and returns true
	 * for them; every other key returns false without calling super.onKeyDown.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean handled = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_UP:
        	audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, 
                    AudioManager.ADJUST_RAISE,
                    AudioManager.FLAG_SHOW_UI);
        	break;
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, 
                    AudioManager.ADJUST_LOWER,
                    AudioManager.FLAG_SHOW_UI);
            break;
        default:
        	handled = false;
      }
        return handled;
    }	

    /**
     * Undoes the setup of onCreate and onResume. Receivers are unregistered only while their flags
     * say they are registered, since unregistering a receiver that is not registered throws
     * IllegalArgumentException; then billing configuration, PlatformUtils, the license checker and
     * the poll timer are shut down.
     */
    @Override
    protected void onDestroy() {
    	PlatformUtils.trace();
    	super.onDestroy();
        if (griffinReceiverRegistered) {
			unregisterReceiver(griffinReceiver);
			griffinReceiverRegistered = false;
		}
		
		if (screenReceiverRegistered)
		{
			unregisterReceiver(screenRecvr);
			screenReceiverRegistered = false;
		}
        
		BillingController.setConfiguration(null);
        PlatformUtils.shutdown();
        
        // Shut down the license checker:
		mChecker.onDestroy();
		
        bgmPollTimer.cancel();
        bgmPollTimer.purge();
    }

    /**
     * Tells AudioFocus the app lost focus unless lockBackground was called for an in-app external
     * screen, and stops any music poll. The timer is only cancelled here; pollBackgroundMusic and
     * updateBackgroundMusic replace it via resetBgmPollTimer before scheduling again.
     */
    @Override
	protected void onPause() {
    	PlatformUtils.trace();
		super.onPause();
		if (!isAppBackgroundLocked) {
			AudioFocus.onFocusChanged(false);
		}
		bgmPollTimer.cancel();
        bgmPollTimer.purge();
	}
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    }
	
    /**
     * Handles a new launch of the running activity: a data URI is passed on as a deep link;
     * otherwise a non-empty "action" extra becomes the launch action, with "param" defaulting to
     * an empty string. A "notificationID" extra is tracked in either case.
     */
    @Override
    protected void onNewIntent(Intent intent) {
    	PlatformUtils.trace();
		final String uri = intent.getDataString();
		if(uri != null) {
			Log.d(TAG, "Setting new Uri");
			// Normal launch from browsing deep links
			PlatformUtils.onNewUri(uri);
		}
		else {
			// From PNO call
			String action = intent.getStringExtra("action");
			if(action != null && !action.equals("")) {
				Log.d(TAG, "Setting new action");
				String param = intent.getStringExtra("param");
				if(param == null) {
					param = "";
				}
				PlatformUtils.setLaunchAction(action, param);
			}
		}
		if(intent.hasExtra("notificationID")) {
			String noteId = intent.getStringExtra("notificationID");
			PlatformUtils.trackNotificationLaunch(noteId);
		}
    }
    
    /**
     * Called from onPostResume; marks AudioFocus as WAITING when it reports it should wait,
     * otherwise clears its state.
     */
    public void handleSoundState()
    {
    	if (AudioFocus.shouldWait())
    	{
    		AudioFocus.add(AudioFocus.StatesEnum.WAITING);
    		
		}
		else
		{
			AudioFocus.reset();
		}    		
    }
    	
    /**
     * Runs on every window-focus gain. Any running poll is cancelled first; then, unless the
     * muteMusic preference is set, the game track is paused if playing and the device music stream
     * is checked: active music starts the poll, otherwise the track is resumed or started fresh.
     * AudioFocus is reset whether or not music is muted.
     */
    public void updateBackgroundMusic() {
    	resetBgmPollTimer();
    	if(!PlatformUtils.getBooleanPreference("muteMusic")) {
    		if(backgroundMusicFile == null) {
				backgroundMusicFile = getBackgroundMusicFilename();
    		}
    		
    		// Example: mute off, game music playing, backgroundMusicReplay true and no other music
    		// active gives pause then resume; with another player active the track stays paused
    		// while pollBackgroundMusic waits.
    		boolean gameMusicActive = false;
    		
    		try {
    			// Cocos2dxHelper will throw an exception on main reset if this has not been called yet
    			gameMusicActive = Cocos2dxHelper.isBackgroundMusicPlaying();
    			if ( gameMusicActive )
    			{
		    		pauseBackgroundMusic();
    			}
    		}
    		catch(IllegalStateException e) {
        		PlatformUtils.logException(e);
    		}
			
    		boolean anyBGMusic = audio.isMusicActive();
			if ( anyBGMusic )
			{
				// If any music is playing then start a polling timer to wait for it to close.
				pollBackgroundMusic();
			}
    		else {
    			// No other music is playing, so play or resume the game music.
    			if ( gameMusicActive && backgroundMusicReplay )
    			{
	    			resumeBackgroundMusic();
    			}
	    		else
	    		{
	    	   		playBackgroundMusic();	
	    		}
    		}
    	}
    	AudioFocus.reset();
    }
    
    /* Set a timer to determine when other applications have finished playing their audio. 
     * 
     * Will poll every 250 milliseconds up to 10 seconds. If other audio has not stopped
     * by that time then the poll stops without starting the game music.
     */
    protected void pollBackgroundMusic() {
		// Reset timer to remove things already scheduled
    	resetBgmPollTimer();

    	// Scheduler the timer based on the polling interval.
        bgmPollTimer.scheduleAtFixedRate(new TimerTask() {
        	// Tick counter owned by this task; at one tick per 250 ms, 40 ticks give the 10-second
        	// limit.
        	private int count = 0;
			@Override
			public void run() {
				// Runs on the Timer's own background thread, not the UI thread.
				Log.d(TAG, "BGM Poll");
				count++;
				
				// Read before playback is requested; set to true below once other audio has
				// stopped, so the poll ends after this tick.
				boolean gameMusicActive = Cocos2dxHelper.isBackgroundMusicPlaying();
				boolean anyBGMusic = audio.isMusicActive();
				if(anyBGMusic == false) {
					// Once the other audio player stops, play or resume the game music.
		    		if ( backgroundMusicPaused && backgroundMusicReplay )
		    		{
			    		resumeBackgroundMusic();
		    		}
		    		else
		    		{
		    			playBackgroundMusic();
		    		}	
		    		gameMusicActive = true;
				}
				
        		// Example: if other audio stops by the 6th tick (1250 ms after the first tick,
        		// which runs at 0 ms), that tick plays or resumes and ends the poll; if it never
        		// stops, the 40th tick at 9750 ms ends it without starting music.
        		if(gameMusicActive || count >= 40) {
					// Make sure everything is scheduled off
					Log.d(TAG, "BGM Poll complete");
					// Cancelling the Timer from inside its own task is allowed and makes this run
					// the last one; a fresh idle Timer takes its place.
					resetBgmPollTimer();
				}
			}

        }, 0 /*run first occurrence immediately*/, 250 /*run every 250 milliseconds*/);
		
	}

    /**
     * Resets the background music timer.
     */
	private void resetBgmPollTimer() {
		// cancel stops every scheduled task and purge removes them from the queue; a cancelled
		// Timer cannot be reused, so a new one is always created afterwards.
		if(bgmPollTimer != null) {
			Log.d(TAG, "purging timer");
			bgmPollTimer.cancel();
        	bgmPollTimer.purge();
		}
		bgmPollTimer = new Timer();
	}
	
	/**
	 * Starts the looping track only when the window has focus and music is not muted; on success
	 * it marks the track replayable and not paused, which later lets updateBackgroundMusic and the
	 * poll choose resume over a fresh start.
	 */
	public void playBackgroundMusic() {
		if ( hasWindowFocus() && !PlatformUtils.getBooleanPreference("muteMusic") )
		{
			Cocos2dxHelper.playBackgroundMusic(backgroundMusicFile, true);
			backgroundMusicReplay = true;
			backgroundMusicPaused = false;
		}
	}
	
	/**
	 * Marks the track paused with no focus or mute check, so a later resume knows to continue it.
	 */
	public void pauseBackgroundMusic() {
		Cocos2dxHelper.pauseBackgroundMusic();
		backgroundMusicPaused = true;
	}
	
	/**
	 * Same focus and mute guard as playBackgroundMusic; when the guard fails,
	 * backgroundMusicPaused keeps its current value.
	 */
	public void resumeBackgroundMusic() {
		if ( hasWindowFocus() && !PlatformUtils.getBooleanPreference("muteMusic") )
		{
			Cocos2dxHelper.resumeBackgroundMusic();
			backgroundMusicPaused = false;
		}
	}
	
	public void stopBackgroundMusic() {
		Cocos2dxHelper.stopBackgroundMusic();
		backgroundMusicPaused = false;
	}
	    
    /**
     * Unless muted, calls Cocos2dxHelper.end and then plays the stored track from the start;
     * AudioFocus is reset either way.
     */
    public void restartMusic() {
    	if(!PlatformUtils.getBooleanPreference("muteMusic")) {
    		Cocos2dxHelper.end();
    		playBackgroundMusic();
    	}
    	AudioFocus.reset();
    }
    
    public void openSettings() {
    	// Does nothing by default.
    }
       
	/**
	 * Re-runs the license check unless a LICENSED result is already held, so NOT_LICENSED or ERROR
	 * get another try on every resume. Receivers are registered once each; their flags are cleared
	 * only in onDestroy, so they stay registered while paused.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		PlatformUtils.trace();
		if(licenseStatus != LicenseStatus.LICENSED) {
			licenseStatus = LicenseStatus.UNCHECKED;
			mChecker.checkAccess(mLicenseCheckerCallback);
		}
		
		if (!griffinReceiverRegistered) {
			IntentFilter activityActionFilter = new IntentFilter();
		        activityActionFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
			activityActionFilter.addAction("com.quaratra.webview.show");
			activityActionFilter.addAction(PURCHASE_RESPONSE_INTENT);
			activityActionFilter.addAction(RESTART_MUSIC_INTENT);
			activityActionFilter.addAction(OPEN_SETTINGS_INTENT);
			activityActionFilter.addAction(PRODUCT_RESPONSE_INTENT);
			activityActionFilter.addAction(BGM_UPDATED_ACTION);
			// Only senders holding the app's signature permission (the app itself and the system) reach it.
			registerReceiver(griffinReceiver, activityActionFilter, broadcastPermission(this), null);
			griffinReceiverRegistered = true;
		}
		
		// Set up screen state filtering handler for AudioFocus
		if (!screenReceiverRegistered)
		{
			IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
			screenFilter.addAction(Intent.ACTION_USER_PRESENT);
			registerReceiver(screenRecvr, screenFilter);
			screenReceiverRegistered = true;
		}
		// Clearing the lock here means the next onPause again releases audio focus.
		PlatformUtils.resume();
		isAppBackgroundLocked = false;
		
		mHelper.onStart(this);
	}

	/**
	 * Acts only on focus gain: AudioFocus is told, music is re-evaluated, and the fullscreen flags
	 * are re-applied.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		if (hasFocus)
		{			
			AudioFocus.onFocusChanged(true);
			updateBackgroundMusic();
			setupUiVisibilityChangeListener();
		}
	}
	
	@Override
	protected void onPostResume() {
		PlatformUtils.trace();
		super.onPostResume();
		
		handleSoundState();
	}


	/**
	 * Fetches the advertising ID on a new thread because AdvertisingIdClient.getAdvertisingIdInfo
	 * blocks and may not run on the main thread; any failure is only printed.
	 */
	@Override
	protected void onStart() {
		PlatformUtils.trace();
		super.onStart();
		mHelper.onStart(this);
		
		Thread thr = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					PlatformUtils.setIdfa(AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext()).getId());

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		thr.start();
	}

	@Override
	protected void onRestart() {
		PlatformUtils.trace();
		super.onRestart();
	}

	/**
	 * Counterpart to the mHelper.onStart calls in onStart and onResume.
	 */
	@Override
	protected void onStop() {
		PlatformUtils.trace();
		super.onStop();
		mHelper.onStop();
	}
	
	@Override
	public void onBackPressed() {
		PlatformUtils.trace();
		super.onBackPressed();
	}
	
	@Override
	protected void onUserLeaveHint()
	{
		PlatformUtils.trace();
		super.onUserLeaveHint();

	}
	
	
	/**
	 * PlatformUtils.onLowMemory is posted to the GL thread, where the Cocos2d-x engine runs,
	 * instead of being called on the UI thread.
	 */
	@Override
	public void onLowMemory() {
		PlatformUtils.trace();
		super.onLowMemory();
		this.runOnGLThread(new Runnable() {
			
			@Override
			public void run() {
				PlatformUtils.onLowMemory();
				
			}
		});

	}
	
	 /**
	  * Reacts only to TRIM_MEMORY_RUNNING_CRITICAL; other levels get nothing beyond the superclass
	  * handling.
	  */
	 @Override
	 public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		if(level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
			this.runOnGLThread(new Runnable() {
				
				@Override
				public void run() {
					PlatformUtils.onLowMemory();
				}
			});
		}
	 }

	/**
	 * Gets an OAuth token for the given account and scopes, then POSTs to the Games management
	 * achievements reset endpoint with the token in the query string. GoogleAuthUtil.getToken
	 * blocks, so this runs in the background; failures are only logged, and onPostExecute notifies
	 * PlatformGoogle whether or not the reset worked.
	 */
	private class ResetterTask extends AsyncTask<Void, Void, Void> {
		public Context mContext;
		public String mAccountName;
		public String mScope;
		
		public ResetterTask(Context con, String name, String sc) {
			mContext = con;
			mAccountName = name;
			mScope = sc;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				String accesstoken = GoogleAuthUtil.getToken(mContext, mAccountName, mScope);
				
				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost("https://www.googleapis.com/games/v1management/achievements/reset" +
			              "?access_token=" + accesstoken);
				client.execute(post);
				
				Log.w(TAG, "Reset achievements done.");
			}
			catch(Exception e) {
				Log.e(TAG, "Failed to reset: " + e.getMessage(), e);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			PlatformGoogle.onGoogleAchievementsReset();
		}
	}

	@Override
	public void onSignInSucceeded() {
		Log.d(TAG, "Google Play signed in succesfully");
		PlatformGoogle.onGoogleSignInSucceeded();
		
	}

	@Override
	public void onSignInFailed() {
		Log.d(TAG, "Google Play sign in failed");
		// Passes the GameHelper's recorded sign-in error along with the failure.
		PlatformGoogle.onGoogleSignInFailed(mHelper.getSignInError());
		
	}
	
    /**
     * Activity-scoped preferences, stored in a file named after this activity class and opened in
     * private mode.
     */
    SharedPreferences getPrivatePreferences()
    {
    	return getPreferences(MODE_PRIVATE);
    }
    

	
	/**
	 * Adds a launcher shortcut at most once: the private file iconlog.txt marks that it was done.
	 * If the file opens, nothing happens; otherwise the file is written first and the shortcut
	 * broadcast is sent only if that write succeeded, so a failed write skips the shortcut and the
	 * next call tries again.
	 */
	protected void createIcon(String name)
	{
		String icon = "iconlog.txt";
		
		try {
			getBaseContext().openFileInput(icon).close();
		} catch (IOException e1) {
			FileOutputStream outfile;
			try {
				outfile = getBaseContext().openFileOutput(icon, MODE_PRIVATE);
				outfile.write("true".getBytes());
				outfile.close();
			} catch (IOException e2) {
				return;
			}
		
			// Launcher intent aimed back at this activity's component, carried as the shortcut's
			// target.
			Intent shortcutIntent =  new Intent();
			shortcutIntent.setAction(Intent.ACTION_MAIN);
			shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			shortcutIntent.setComponent(getComponentName());
			
			Intent addIntent = new Intent();
			addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getBaseContext(), getIconId()));
			getBaseContext().sendBroadcast(addIntent);
		} 
	}
	
	/** The signature permission, declared in the manifest, that senders of the app's own broadcasts hold. */
	public static String broadcastPermission(Context context)
	{
		// Example: for package com.example.game this yields com.example.game.permission.BROADCAST.
		return context.getPackageName() + ".permission.BROADCAST";
	}
	
	/**
	 * Looks the drawable up by name at runtime; getIdentifier returns 0 when no drawable named
	 * icon exists.
	 */
	protected int getIconId()
	{
		Context context = getApplicationContext();
		String packName = context.getPackageName();
		int id = context.getResources().getIdentifier("icon", "drawable", packName);
		
		return id;
	}
	
	
	/**
	 * Resolves the view id named textField at runtime; getIdentifier yields 0 when no such id is
	 * defined.
	 */
	protected EditText getTextField()
	{
		Context context = getApplicationContext();
		String packName = context.getPackageName();
		int id = context.getResources().getIdentifier("textField", "id", packName);
		return (EditText)findViewById(id);
	}
	
	/**
	 * Queried by updateBackgroundMusic only while no music file has been set.
	 */
	protected abstract String getBackgroundMusicFilename();
	
	public Cocos2dxGLSurfaceView getGLView()
	{
		return mGLSurfaceView;
	}

	public void startWebView(Context con, Intent intent) {
		// Copies only the extras of the triggering intent into the WebViewActivity intent; its
		// action and data are not carried over.
		startActivity(new Intent(con, WebViewActivity.class).putExtras(intent));
	}
	
	public static void lockBackground() {
		isAppBackgroundLocked = true;
	}
	
	/**
	 * A later registration under the same name replaces the earlier one. An action registered by a
	 * subclass is delivered only if its name is also in the onResume IntentFilter.
	 */
	protected void registerAction(String name, IGameActivityAction action) {
    	activityActionsMap.put(name, action);
	}
	
	public void setBackgroundMusicFile(String fileName) {
		backgroundMusicFile = fileName;
	}

	public String getBackgroundMusicFile() {
		return backgroundMusicFile;
	}
	
	public void setBackgroundMusicReplay(boolean bgmReplay) {
		backgroundMusicReplay = bgmReplay;
	}

	public boolean getBackgroundMusicReplay() {
		return backgroundMusicReplay;
	}

	/**
	 * When signed in, opens the achievements screen; otherwise starts interactive sign-in, and
	 * nothing here reopens achievements once sign-in completes. Both paths call lockBackground
	 * because they leave this activity for another screen.
	 */
	public void showGoogleAchievements()
	{
		if (isGoogleSignedIn()) {
			startActivityForResult(getGoogleGamesClient().getAchievementsIntent(), RC_UNUSED);
			lockBackground();
		}
		else {
			// We're not signed in. so we can't show achievements
			mHelper.beginUserInitiatedSignIn();
			lockBackground();
		}
	}
	
    public boolean isGoogleSignedIn() {
    	return mHelper.isSignedIn();
    }

    public boolean isGoogleSigningIn() {
    	return mHelper.isSigningIn();
    }
    
    public void googleHardSignIn() {
    	mHelper.beginUserInitiatedSignIn();
    }
    
    public void googleSoftSignIn() {
    }
    
    public void googleOAuthSignIn() {
		Log.d(TAG, "Starting Google OAuth sign-in");
		Intent intent = new Intent(this, GoogleOAuthActivity.class);
		// The result comes back through onActivityResult, which forwards it to each platform
		// handler.
		startActivityForResult(intent, RC_GOOGLE_OAUTH);
		lockBackground();
    }

    public void googleSignOut() {
    	mHelper.signOut();
    }
    
    public GamesClient getGoogleGamesClient() {
    	return mHelper.getGamesClient();
    }
    
    public PlusClient getGooglePlusClient() {
    	return mHelper.getPlusClient();
    }
    
    /**
     * Does nothing when not signed in; otherwise runs ResetterTask with the current account name
     * and the helper's scopes string.
     */
    public void resetGoogleAchievements() {
		if (isGoogleSignedIn()) {
			String accountName = getGoogleGamesClient().getCurrentAccountName();
			String scopes = mHelper.getScopes();

			ResetterTask resetterTask = new ResetterTask(this, accountName, scopes); 
			resetterTask.execute();
		}
    }
    
    
    /**
     * Maps the enum to integers for callers: UNCHECKED -1, NOT_LICENSED 0, LICENSED 1, ERROR 2.
     * licenseStatus is only ever set to enum constants, and the switch covers every one of them.
     */
    public int getUserLicenseStatus() {
    	int res = 0;
    	switch(licenseStatus) {
    	case UNCHECKED:
    		res = -1;
    		break;
    	case NOT_LICENSED:
    		res = 0;
    		break;
    	case LICENSED:
    		res = 1;
    		break;
    	case ERROR:
    		res = RESULT_ERROR;
    		break;
    	}
    	return res;
    }
    
    /**
     * Stores the result and immediately reports its integer form through
     * PlatformUtils.onLocaleReverted.
     */
    private void setUserLicenseStatus(LicenseStatus status) {
    	licenseStatus = status;
    	PlatformUtils.onLocaleReverted(getUserLicenseStatus());
    }
    
    /**
     * Each LicenseChecker outcome sets the matching status; the reason code is only logged.
     */
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
		@Override
		public void allow(int reason) {
			Log.d(TAG, "User license validated.");
	        setUserLicenseStatus(LicenseStatus.LICENSED);
		}

		@Override
		public void dontAllow(int reason) {
			Log.d(TAG, "User license validation failed! Reason is " + reason);
			setUserLicenseStatus(LicenseStatus.NOT_LICENSED);
		}

		@Override
		public void applicationError(int reason) {
			Log.d(TAG, "There was an error validating the user's license, reason is " + reason);
			setUserLicenseStatus(LicenseStatus.ERROR);
		}
	}
    
    /* 
     * Sets our SYSTEM_UI flags (hide nav bar, immersive mode, etc...) on the GL surface view
     * and installs a listener that sets them again whenever they change.
     */
    public void setupUiVisibilityChangeListener() {
    	// Acts only when PlatformUtils reports fullscreen support and the GL view exists. A view
    	// that already carries every flag is left alone, and no listener is installed by that
    	// call.
    	if(PlatformUtils.supportsFullscreen() && mGLSurfaceView != null) {
	    	int curVisibility = mGLSurfaceView.getSystemUiVisibility();
	    	if((viewVisibilityFlags & curVisibility) != viewVisibilityFlags) {
				mGLSurfaceView.setSystemUiVisibility(viewVisibilityFlags);
				mGLSurfaceView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
		    		public void onSystemUiVisibilityChange(int visibility)
		    		{
		    			// Example: if the system clears the hide-navigation and fullscreen bits
		    			// after a swipe, the AND no longer equals the full set, so every flag is
		    			// applied again.
		    			if ((viewVisibilityFlags & visibility) != viewVisibilityFlags)
		    			{
		    				mGLSurfaceView.setSystemUiVisibility(viewVisibilityFlags);
		    			} 
		    		} 
		    	});
	    	}
    	}
    }
}
