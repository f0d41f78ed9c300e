/*
 * Plays one video full screen in landscape, with play, pause and skip controls, subtitles from an
 * SRT resource, and native callbacks that report how playback ended. The launching intent's extras
 * give the source, a low-resolution fallback, the source type, whether skipping is allowed and the
 * subtitle file; these use the same keys that showVideoView puts on its broadcast. onCreate reads
 * them through initializeVideoView, sets the source and calls play(). The shared fields
 * m_videoPaused, m_lastPosition and m_curUiTime tie play, pause, the lifecycle callbacks and a 250
 * ms UI timer together, and updateUiState redraws the controls from them. Playback ends through
 * teardownVideoPlayer, which is reached from skip, back, completion, repeated errors or the hide
 * broadcast.
 */
package com.quaratra.futurama;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.quaratra.futurama.subtitles.Caption;
import com.quaratra.futurama.subtitles.FormatSRT;
import com.quaratra.futurama.subtitles.TimedTextObject;
import com.quaratra.griffin.GameActivity;
import com.quaratra.griffin.PlatformUtils;

import java.io.InputStream;
import java.util.Collection;

/**
 * Activity Class to handle video playback
 */
public class VideoViewActivity extends Activity implements MediaPlayer.OnCompletionListener,
                                   MediaPlayer.OnPreparedListener,
                                   MediaPlayer.OnErrorListener{

    static final private String LOGTAG = "VideoViewActivity";
    /**
     * These are broadcast actions; the hide action is the only one this activity listens for,
     * through m_receiver.
     */
    static final public String VIDEOVIEW_SHOW_INTENT = "com.quaratra.futurama.beta.videoview.show";
    static final public String VIDEOVIEW_HIDE_INTENT = "com.quaratra.futurama.beta.videoview.hide";

    /**
     * Created in onCreate and registered once in onResume; onDestroy unregisters it only when
     * m_receiverRegistered is set.
     */
    private BroadcastReceiver m_receiver = null;
    private boolean m_receiverRegistered = false;
    private ImageButton m_playButton = null;
    private ImageButton m_skipButton = null;
    private ImageButton m_pauseButton = null;
    private View m_scrim = null;

    private TextView m_subtitleView = null;

    private Handler m_timerHandler = null;
    private Runnable m_timerRunnable = null;
    /**
     * Counter that keeps the controls visible. Each tick of m_timerRunnable adds timerInterval to
     * it, and play() and touches reset it to 0; once it goes above UI_DURATION the controls are
     * hidden.
     */
    private float m_curUiTime = 0.0f;
    /**
     * Subtitle poll period in milliseconds.
     */
    static final private int SUBTITLE_TIMER_MILLISECONDS = 50;
    static final private float UI_DURATION = 1000.0f;
    /**
     * Added to m_curUiTime on each 250 ms tick; with UI_DURATION at 1000, the counter passes the
     * limit on the 4001st tick made while playing.
     */
    static final private float timerInterval = 0.25f;

    private VideoView m_videoView = null;
    private String m_videoSourcePathOrURL = null;
    private String m_lowResFallback = null;
    private String m_subtitleFile = null;
    /**
     * Holds one of the kVideoSource constants below, or -1 when the extra was missing.
     */
    private int m_videoSource = kVideoSourceUnknown;
    private boolean m_allowSkip = false;
    private boolean m_videoPaused = false;
    /**
     * Playback position in milliseconds, saved on pause; play() seeks back to it whenever it is
     * non-zero.
     */
    private int m_lastPosition = 0;
    /**
     * Starts at 1 and is raised by each error in onError; the third error lifts it to 4 and ends
     * playback, so two retries are made.
     */
    private int retryAttempt=1;
    /**
     * Values of the videoSource extra that setVideoPlayerSource understands; any other value
     * leaves the VideoView without a source.
     */
    static final private int kVideoSourceLocalFile = 0;
    static final private int kVideoSourceStreaming = 1;
    static final private int kVideoSourceUnknown = 2;

    private Handler m_subDisplayHandler = null;
    private Runnable m_subtitleRunnable = null;
    /**
     * Parsed captions; stays null unless onPrepared loads the SRT file, and the subtitle runnable
     * is posted only after that load succeeds.
     */
    private TimedTextObject m_timedText = null;
    /**
     * Makes onPrepared load subtitles only once, because onPrepared runs again whenever a fallback
     * source is prepared.
     */
    private boolean m_hasInitializedSubs = false;

    private OrientationEventListener m_orientationListener = null;
	private Display m_display = null;
	/**
	 * Last display rotation seen, so the orientation listener reacts only to real rotation
	 * changes.
	 */
	private int m_lastRotation = 0;

    /**
     * Native callbacks reporting how playback ended: the skip button calls notifySkip, back or
     * completion calls notifyDone, and errors past the retry limit call notifyError.
     */
    public static native void notifySkip();
    public static native void notifyDone();
    public static native void notifyError();

    /* Public Accessors */
	public static void showVideoView(String videoPathOrURL, String lowResFallback, int videoSource, boolean allowSkip, String subtitleFile) {
		Log.d(LOGTAG, "showVideoView()");
		// The extras use the keys that initializeVideoView reads from getIntent(), so a key
		// renamed here has to be renamed there as well.
		Intent showIntent = new Intent(VideoViewActivity.VIDEOVIEW_SHOW_INTENT);
		showIntent.putExtra("videoPathOrURL",videoPathOrURL);
        showIntent.putExtra("lowResFallback",lowResFallback);
		showIntent.putExtra("videoSource",videoSource);
		showIntent.putExtra("allowSkip",allowSkip);
        showIntent.putExtra("subtitleFile", subtitleFile);

        Activity parentActivity = PlatformUtils.getActivity();
        // Nothing is sent when PlatformUtils.getActivity() returns null.
        if(parentActivity != null)
        {
            parentActivity.sendBroadcast(showIntent);
        }
    }

    public static void hideVideoView() {
    	Log.d(LOGTAG, "hideVideoView()");
        // Handled by m_receiver, which tears the player down; that receiver is registered only
        // once onResume has run.
        Intent hideIntent = new Intent(VideoViewActivity.VIDEOVIEW_HIDE_INTENT);
        PlatformUtils.getActivity().sendBroadcast(hideIntent);
    }

    @Override
    protected void onCreate(Bundle icicle) {
        Log.d(LOGTAG, "onCreate()");
        super.onCreate(icicle);

        // Look up the layout by the package name.
        Context context = getApplicationContext();
        String packageName = context.getPackageName();
        String layoutName = "videoview";
        int screenLayoutId = context.getResources().getIdentifier(layoutName,"layout", packageName);

        // Window features must be requested before setContentView, which is why this comes before
        // the layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        setContentView(screenLayoutId);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // lock rotation to landscape
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        // listener for the hide broadcast
        m_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter adds only the hide action, but the action is still checked before
                // tearing down.
                if (intent.getAction().equals(VideoViewActivity.VIDEOVIEW_HIDE_INTENT)) {
                    teardownVideoPlayer();              
                }
            }
        };

        // setup this activity
        initializeVideoView();
        // initializeVideoView calls finish() when the path or source-type extra is missing;
        // returning here skips setting the source and starting playback.
        if (isFinishing()) {
            return;
        }

        // set video source
        setVideoPlayerSource(m_videoSourcePathOrURL, m_videoSource);

        // register orientation switches
        m_display = getWindowManager().getDefaultDisplay();
        // Baseline rotation that each orientation reading is compared against.
        m_lastRotation = m_display.getRotation();

        m_orientationListener = new OrientationEventListener(this,SensorManager.SENSOR_DELAY_UI) {
	        @Override
	        public void onOrientationChanged(int orientation) {
	        	// The listener fires on small changes in sensor angle; only a change in the
	        	// display's rotation, such as a flip between the two landscape sides, re-runs
	        	// updateUiState.
	        	int currentOrientation = m_display.getRotation();
	        	if(currentOrientation != m_lastRotation)
	        	{
	        		updateUiState();
	        		m_lastRotation = currentOrientation;
	        	}
	        }
	    };
	    m_orientationListener.enable();

	    // start playback
	    play();
    }

    @Override
    public void onBackPressed() {
        Log.d(LOGTAG, "onBackPressed");

        // super is not called, so Back ends playback through teardownVideoPlayer and reports it as
        // done; the isFinishing check stops a second press from notifying twice.
        if (!isFinishing()) {
            teardownVideoPlayer();
            notifyDone();
        }
    }

    @Override
    protected void onPause() {
        Log.d(LOGTAG, "onPause()");
        super.onPause();

        // The position is saved only if playback was running; a pause made with the pause button
        // has already stored it.
        if (!m_videoPaused) {
            Log.d(LOGTAG, "onPause()");
            m_videoView.pause();
            m_lastPosition =m_videoView.getCurrentPosition();
            m_videoPaused = true;
        }

        Log.d(LOGTAG, "Position"+m_lastPosition);
    }
    
    @Override
    protected void onResume() {
        Log.d(LOGTAG, "onResume()");
        super.onResume();

        Log.d(LOGTAG, "Position"+m_lastPosition);

        // After returning, the video stays paused at the saved position, and updateUiState shows
        // the play button so the user resumes it.
        if (m_videoPaused) {
            m_videoView.pause();
            m_videoView.seekTo(m_lastPosition);
        }

        updateUiState();

        if (!m_receiverRegistered) {
            // Register a receiver for the hide broadcast
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(VideoViewActivity.VIDEOVIEW_HIDE_INTENT);
            // Only senders holding the permission returned by GameActivity.broadcastPermission can
            // deliver to this receiver; the flag keeps repeated onResume calls from registering it
            // twice.
            registerReceiver(m_receiver, intentFilter, GameActivity.broadcastPermission(this), null);

            m_receiverRegistered = true;
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(LOGTAG, "onDestroy()");
        super.onDestroy();

        // Finishing in onCreate skips onResume, which registers the receiver.
        if (m_receiverRegistered) {
            unregisterReceiver(m_receiver);
        }
        // The timers and the orientation listener would otherwise outlive the activity.
        m_timerHandler.removeCallbacks(m_timerRunnable);
        m_subDisplayHandler.removeCallbacks(m_subtitleRunnable);
        if (m_orientationListener != null) {
            m_orientationListener.disable();
        }
    }

    /**
     * Must be called after setContentView(); reads the intent extras, looks up
     * the views of the videoview layout and sets up the player listeners.
     */
    protected void initializeVideoView() {
        Log.d(LOGTAG, "initializeVideoView()");
        Context context = getApplicationContext();
        String packageName = context.getPackageName();
        Resources resources = context.getResources();

        // Setup runs only on the first call; later calls only re-attach the player listeners
        // below.
        if (m_videoView == null) {
            // Grab the URI string for a valid file/url video source
            m_videoSourcePathOrURL = getIntent().getStringExtra("videoPathOrURL");
            if (m_videoSourcePathOrURL == null) {
                Log.d(LOGTAG, "No video path, exiting...");
                // finish() does not return early: the views are still set up, and onCreate stops
                // after this method.
                finish();
            }

            // The low resolution version of the above video source
            m_lowResFallback = getIntent().getStringExtra("lowResFallback");

            // Grab the URI string for a valid file for subtitles, or empty string if n/a
            m_subtitleFile = getIntent().getStringExtra("subtitleFile");

            // Grab the VideoView source type
            m_videoSource = getIntent().getIntExtra("videoSource", -1);
            // getIntExtra returns the -1 default when the extra is missing.
            if (m_videoSource == -1) {
                Log.d(LOGTAG, "No video source type, exiting...");
                finish();
            }

            // Grab whether or not we allow the user to skip the video playback
            m_allowSkip = getIntent().getBooleanExtra("allowSkip", false);

            // Find references to our components
            int videoViewId = context.getResources().getIdentifier("videoView","id", packageName);
            m_videoView = (VideoView)findViewById(videoViewId);

            int backgroundId = resources.getIdentifier("background", "id", packageName);
            View background = findViewById(backgroundId);
            background.setBackgroundColor(Color.parseColor("#000000"));

            int scrimId = resources.getIdentifier("scrim", "id", packageName);
            m_scrim = findViewById(scrimId);
            m_scrim.setBackgroundColor(Color.parseColor("#000000"));

            // setAlpha may be missing on older devices
            try{
                m_scrim.setAlpha(0.7f);
            }
            catch(java.lang.NoSuchMethodError e){
                // if this fails, the image will be opaque. not the end of the world..
            }

            int playButtonId = resources.getIdentifier("playButton", "id", packageName);
            m_playButton = (ImageButton)findViewById(playButtonId);
            m_playButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // play() also restarts the UI counter, so the controls stay visible for a
                    // while after resuming.
                    play();
                }
            });

            int pauseButtonId = resources.getIdentifier("pauseButton", "id", packageName);
            m_pauseButton = (ImageButton)findViewById(pauseButtonId);
            m_pauseButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    pause();
                }
            });

            int skipButtonId = resources.getIdentifier("skipButton", "id", packageName);
            m_skipButton = (ImageButton)findViewById(skipButtonId);
            m_skipButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // The isFinishing check keeps a double tap from tearing down and notifying
                    // twice.
                    if (!isFinishing()) {
                        teardownVideoPlayer();
                        VideoViewActivity.notifySkip();
                    }
                }
            });

            //find the subtitle view in the UI
            int subtitleViewId = resources.getIdentifier("subtitleView", "id", packageName);
            m_subtitleView = (TextView)findViewById(subtitleViewId);

            // Setup a timer to hide the UI
            m_timerHandler = new Handler();
            m_timerRunnable = new Runnable() {
                @Override
                public void run() {
                    // Runs on the thread that created m_timerHandler in onCreate, the main thread,
                    // so it can touch views directly.
                    updateUiTimer();
                    // Reschedules itself every 250 ms until stop() or onDestroy removes it.
                    m_timerHandler.postDelayed(this, 250L);
                }
            };
            // The UI timer starts here, before the video is prepared; m_curUiTime advances only
            // while not paused.
            m_timerHandler.postDelayed(m_timerRunnable, 250L);

            // Setup a timer to handle subtitle display
            m_subDisplayHandler = new Handler();
            m_subtitleRunnable = new Runnable() {
                @Override
                public void run() {
                	// Checks the playback position every SUBTITLE_TIMER_MILLISECONDS while the
                	// video is playing.
                	if(m_videoView.isPlaying()) {
	                    int curPos =  m_videoView.getCurrentPosition();
	                    Collection<Caption> subs = m_timedText.captions.values();
	                    // Walks the captions in the map's iteration order: the first caption
	                    // covering curPos is shown and the loop stops, and each caption that ended
	                    // before that point hides the view. Example: at curPos 5000 with captions
	                    // 1000–3000 and then 4000–6000, the first hides the view and the second
	                    // shows it.
	                    for(Caption caption : subs) {
	                        if(curPos >= caption.start.getMilliseconds() && curPos <= caption.end.getMilliseconds()) {
	                            onTimedTextCaption(caption);
	                            break;
	                        }
	                        else if(curPos > caption.end.getMilliseconds()) {
	                            onTimedTextCaption(null);
	                        }
	                    }
                	}
                    // Keeps polling even while paused; only stop() or onDestroy cancels it.
                    m_subDisplayHandler.postDelayed(this, SUBTITLE_TIMER_MILLISECONDS);
                }
            };

            if (m_videoView == null) {
                throw new RuntimeException("Unable to get videoView");
            }
        }

        // Set a listener for when the video is ready to begin playback
        m_videoView.setOnPreparedListener(this);

        // Set a listener for when the video has finished
        m_videoView.setOnCompletionListener(this);

        // Set a listener for when an video error occurs
        m_videoView.setOnErrorListener(this);

        // Set a touch event listener to detect touching the surface
        m_videoView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch; any touch brings the controls back if they
                // were hidden and restarts the hide counter.
                resetUiTimer();
                return true;
            }
        });
    }

    /**
     * Sets the video source for the VideoView
     */
    protected void setVideoPlayerSource(String videoPathOrURL, int videoSource) {
        Log.d(LOGTAG, "setVideoPlayerSource()");
        Uri uri;

        switch (videoSource) {
            case kVideoSourceLocalFile:
                Log.d(LOGTAG, "using local video file");
                Context context = getApplicationContext();
                String packageName = context.getPackageName();
                String rawFileNoExtension = videoPathOrURL.substring(0, videoPathOrURL.lastIndexOf('.'));
                int resId = getResources().getIdentifier(rawFileNoExtension, "raw", packageName);
                String sourcePath = "android.resource://" + packageName + "/" + resId;

                uri = Uri.parse(sourcePath);
                m_videoView.setVideoURI(uri);
                break;
            case kVideoSourceStreaming:
                Log.d(LOGTAG, "streaming video");

                // The string is parsed as the URI as it is, with no resource lookup.
                uri = Uri.parse(videoPathOrURL);
                m_videoView.setVideoURI(uri);
                break;

            // kVideoSourceUnknown and any other value set no source.
            default: {
                break;
            }
        }
    }

    /**
     * Begins playback
     */
    protected void play() {
        Log.d(LOGTAG, "play()");

        m_videoView.setVisibility(VideoView.VISIBLE);
        m_videoView.requestFocus();

        Log.d(LOGTAG, "Position"+m_lastPosition);
        // A non-zero m_lastPosition means playback is resuming, so it seeks there before starting.
        if(m_lastPosition == 0) {
            m_videoView.start();    
        } else {
            m_videoView.seekTo(m_lastPosition);
            m_videoView.start();
        }

        m_videoPaused = false;

        updateUiState();
        // Restarting the counter keeps the controls visible for a full UI_DURATION after play
        // starts.
        m_curUiTime = 0.0f;
    }

    /**
     * Pauses playback
     */
    protected void pause() {
        Log.d(LOGTAG, "pause()");
        // Repeated pauses keep the first saved position.
        if(!m_videoPaused) {
            m_lastPosition = m_videoView.getCurrentPosition();
            m_videoPaused = true;

            Log.d(LOGTAG, "Position"+m_lastPosition);
            m_videoView.pause();

            updateUiState();
        }
    }

    /**
     * Stops playback
     */
    protected void stop() {
        Log.d(LOGTAG, "stop()");
        // Both polling runnables are removed here, because otherwise they keep rescheduling
        // themselves.
        m_timerHandler.removeCallbacks(m_timerRunnable);
        m_subDisplayHandler.removeCallbacks(m_subtitleRunnable);
        m_videoView.stopPlayback();
        m_videoView.clearFocus();
        m_videoView.setVisibility(VideoView.INVISIBLE);
    }
    
    /**
     * Discards VideoView state
     */
    protected void teardownVideoPlayer() {
        Log.d(LOGTAG, "teardownVideoPlayer()");
        stop();
        // Every path that ends playback passes through here; the caller sends the matching native
        // notification afterwards, except the hide broadcast, which sends none.
        finish();
    }

    /**
     * Advances the UI timer and hides the UI once it runs out
     */
    public void updateUiTimer() {
        // Nothing advances while paused or once the counter has passed the limit, so hideUI runs
        // once until resetUiTimer or play() sets the counter back to 0.
        if (!m_videoPaused && !(m_curUiTime > UI_DURATION)) {
            m_curUiTime += timerInterval;
            if (m_curUiTime > UI_DURATION) {
                hideUI();
            }
        }
    }

    /**
     * Resets the timer for the UI activity
     */
    public void resetUiTimer() {
        // The controls are redrawn only if they were hidden; otherwise only the count restarts.
        if(m_curUiTime > UI_DURATION){
            updateUiState();
        }
        m_curUiTime = 0.0f;
    }

    /**
     * Updates the UI, setting elements visible or hidden appropriately
     */
    public void updateUiState() {
        // The play and pause buttons are never visible together, and the scrim dims the video only
        // while it is paused.
        m_playButton.setVisibility(m_videoPaused ? VideoView.VISIBLE : VideoView.INVISIBLE);
        m_pauseButton.setVisibility(!m_videoPaused ? VideoView.VISIBLE : VideoView.INVISIBLE);
        m_skipButton.setVisibility(m_allowSkip ? VideoView.VISIBLE : VideoView.INVISIBLE);
        m_scrim.setVisibility(!m_videoPaused ? VideoView.INVISIBLE : VideoView.VISIBLE);
        // Moves the scrim and then the play button to the top of the parent's drawing order, so
        // the play button sits above the scrim.
        m_scrim.bringToFront();
        m_playButton.bringToFront();
        // Force a relayout and redraw of the parent.
        RelativeLayout parent = (RelativeLayout)m_scrim.getParent();
        // The cast requires the scrim's parent in the layout to be a RelativeLayout.
        parent.requestLayout();
        parent.invalidate();
    }

    /**
     * Hides the VideoView UI for this Activity
     */
    public void hideUI() {
        // The subtitle view is left alone, so captions stay visible while the controls are hidden.
        m_playButton.setVisibility(VideoView.INVISIBLE);
        m_pauseButton.setVisibility(VideoView.INVISIBLE);
        m_skipButton.setVisibility(VideoView.INVISIBLE);
        m_scrim.setVisibility(VideoView.INVISIBLE);
    }

    /**
     * Shows the given caption, or hides the subtitle view when null
     */
    public void onTimedTextCaption(Caption caption) {
        if(caption != null){
            // Html.fromHtml renders markup in the caption text instead of showing it literally.
            m_subtitleView.setText(Html.fromHtml(caption.content));
            m_subtitleView.setVisibility(VideoView.VISIBLE);
        } else {
            // The view is hidden but not cleared; the old text stays until the next caption
            // replaces it.
            m_subtitleView.setVisibility(VideoView.INVISIBLE);
        }
    }

    /**
     * Implements MediaPlayer.OnPreparedListener
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(LOGTAG, "onPrepared()");
        // If the video is prepared while paused, playback is not started, and the user resumes it
        // with the play button.
        if (!m_videoPaused) {
            if (!m_hasInitializedSubs) {
                m_hasInitializedSubs = true;
                if (!m_subtitleFile.isEmpty()) {
                    try {
                        FormatSRT formatSRT = new FormatSRT();

                        Context context = getApplicationContext();
                        String packageName = context.getPackageName();
                        // The subtitle name is resolved the same way as a local video: the
                        // extension is stripped and the name is looked up as a raw resource.
                        String subFileNoExtention = m_subtitleFile.substring(0, m_subtitleFile.lastIndexOf('.'));
                        int resId = getResources().getIdentifier(subFileNoExtention, "raw", packageName);

                        InputStream sourceStream = getResources().openRawResource(resId);
                        // Any exception while opening or parsing the file is caught below, which
                        // leaves subtitles off and playback unaffected.
                        m_timedText = formatSRT.parseFile(null, sourceStream);
                        if (m_timedText != null && m_timedText.captions != null) {
                            // The subtitle poll starts only after a successful parse, so
                            // m_timedText is non-null whenever that poll runs.
                            m_subDisplayHandler.post(m_subtitleRunnable);
                            Log.d(LOGTAG, "Warnings:\n" + m_timedText.warnings);
                        } else {
                            Log.d(LOGTAG, "Couldn't load srt file.");
                        }
                    } catch (Exception e) {
                        // if this fails swallow the exception, subtitles just wont play..
                    }
                }
            }
            // Starts or resumes playback from m_lastPosition.
            play();
        }
    }

    /**
     * Implements MediaPlayer.OnCompletionListener
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(LOGTAG, "onCompletion()");
        // Completion is reported as done, the same report the back button gives.
        teardownVideoPlayer();
        notifyDone();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d(LOGTAG, "onError() what: " + what +" extra: " + extra);
        // Example: the first error raises the count from 1 to 2 and the second from 2 to 3, and
        // both retry; the third raises it to 4, which exceeds 3 and ends playback with
        // notifyError.
        retryAttempt++;
        if (retryAttempt>3) {
            Log.d(LOGTAG, "Failed to play video after "+retryAttempt+" attempts, closing now");
            teardownVideoPlayer();
            notifyError();
        }
        else {
            // On these errors fall back to streaming the low resolution version
            if (extra == -18||extra==MediaPlayer.MEDIA_ERROR_SYSTEM||what==MediaPlayer.MEDIA_ERROR_UNKNOWN) {
                m_videoSourcePathOrURL = m_lowResFallback;
                m_videoSource = kVideoSourceStreaming;
                setVideoPlayerSource(m_videoSourcePathOrURL, m_videoSource);
            }
            Log.d(LOGTAG, "Retry attempt number "+retryAttempt);
            play();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }
}
