/*
 * Connects native game code to Amazon GameCircle achievements through static methods and shared
 * static state. Startup asks the client to initialize without waiting; the ready callback stores
 * the client and starts the achievement download. The download callback fills the achievement map,
 * copies each progress value into a local cache, sets the loaded flag and tells native code.
 * Completion and progress calls update that cache once data has loaded, then send the change to
 * the server. The getters answer from the cache, and teardown releases the client but keeps the
 * loaded flag and cached values.
 */
package com.quaratra.griffin;

import android.util.Log;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.AmazonGames;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.achievements.Achievement;
import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.achievements.GetAchievementsResponse;
import com.amazon.ags.api.achievements.UpdateProgressResponse;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PlatformAmazon
{
	/**
	 * AGS_TAG is used for service logging; TAG is used only by the JSON export and overlay error
	 * messages.
	 */
	private static final String AGS_TAG = "AmazonGS";
	private static final String TAG = "PlatformAmazon";
	
	/**
	 * Set only by the ready callback and cleared by teardown; every method that talks to the
	 * service returns early while it is null.
	 */
	private static AmazonGames  	m_agsClient = null;
	/**
	 * Becomes true only when the service reports ready, so between initialize and that callback a
	 * repeated startup is not blocked.
	 */
	private static boolean			m_serviceReady = false;
	/**
	 * True only after a successful download; it gates writes to and reads from the progress cache,
	 * and only startup resets it.
	 */
	private static boolean			m_achievementsLoaded = false;
	private static Map<String, Achievement> 		m_achievementMap;
	/**
	 * Maps achievement id to progress percent, so progress reads reflect local updates without
	 * downloading again.
	 */
	private static Map<String, Float>	 			m_mutableAchievementMap = new HashMap<String, Float>();
	
	/**
	 * Implemented in native code and called once a download succeeds.
	 */
	public static native void setAchievementsLoadedFlag(boolean loaded);
	
	/**
	 * Passed to initialize, so the client is set up for achievements only.
	 */
	private static EnumSet<AmazonGamesFeature> m_agsFeatures = EnumSet.of(AmazonGamesFeature.Achievements);
	
	public static void startupAmazonAchievementSystem()
	{
		if(m_serviceReady)
		{
			Log.d(AGS_TAG, "Attempting to startupAmazonAchievementSystem when already initialized");
			return;
		}
		
		Log.d(AGS_TAG, "Startup Amazon Achievement System");
		
		// Both maps are recreated here, so progress cached from an earlier session is discarded on
		// restart, and the data counts as loaded again only once the new download arrives.
		m_achievementMap = new HashMap<String, Achievement>();
		m_mutableAchievementMap = new HashMap<String, Float>();
		m_achievementsLoaded = false;
		
		AmazonGamesCallback callback = new AmazonGamesCallback() {
	        
			@Override
	        public void onServiceNotReady(AmazonGamesStatus reason) {
	        	
	            Log.d(AGS_TAG, "Amazon GameCircle Service NOT Ready " + reason);
	            if(reason == AmazonGamesStatus.SERVICE_NOT_OPTED_IN) {
	            	
	            }
	        }
	 
	        @Override
	        public void onServiceReady(AmazonGamesClient agsClient) {

	            Log.d(AGS_TAG, "Amazon GameCircle Service Ready");
	        	
	            // The client must be stored before the download starts, because
	            // downloadAmazonAchievements returns early while m_agsClient is null.
	            m_serviceReady = true;
	            
	            m_agsClient = agsClient;
	            
	            PlatformAmazon.downloadAmazonAchievements();
	        }
	    };
	    
	    // initialize the Amazon AmazonGamesClient
	    AmazonGamesClient.initialize(PlatformUtils.getInitialActivity() /* context */, callback, m_agsFeatures);		
	}

	public static void teardownAmazonAchievementSystem()
	{
		if(m_agsClient == null)
		{
			Log.d(AGS_TAG, "Attempting to teardown uninitialized agsClient");
			return;
		}
		
		Log.d(AGS_TAG, "Tearing down Amazon GameCircle");
		
		AmazonGamesClient.release();
		
		m_agsClient = null;
		// The loaded flag and both maps are left as they are, so progress reads still return
		// cached values after teardown.
		m_serviceReady = false;
	}
	
	public static void downloadAmazonAchievements()
	{
		if(m_agsClient == null)
		{
			Log.d(AGS_TAG, "Attempting to download achievements with uninitialized agsClient");
			return;
		}

		// The request runs asynchronously, and its result is handled only in the callback set
		// below.
		AGResponseHandle<GetAchievementsResponse>
		achievementsDownloadHandler = m_agsClient.getAchievementsClient().getAchievements();
		
		Log.d(AGS_TAG, "Downloading Amazon Achievements");
		
		achievementsDownloadHandler.setCallback(new AGResponseCallback<GetAchievementsResponse>() {
			
		    public void onComplete(final GetAchievementsResponse resp) {
		        
		        // On error the loaded flag stays false and native code is not notified, and no
		        // retry is made.
		        if(resp.isError()) {
		            Log.d(AGS_TAG, "Amazon Achievements did NOT load " + resp.getError());
		            return;
		        }
		 
		        m_achievementMap = resp.getAchievementsMap();

		        // keep a local copy of each achievement's progress
		        for (Map.Entry<String, Achievement> achievement : m_achievementMap.entrySet()) {
		        	
		        	// put overwrites ids the server returns and keeps any other ids already in the
		        	// cache.
		        	m_mutableAchievementMap.put(achievement.getKey(), new Float(achievement.getValue().getProgress()));
		        }
		        
		        Log.d(AGS_TAG, "Amazon Achievements successfully loaded");
		        
		        m_achievementsLoaded = true;
		        
		        // The flag is set first, so native code that checks isAmazonAchievementDataLoaded
		        // from this notification sees true.
		        setAchievementsLoadedFlag(true);
		        
		    }
		});		
	}

	public static boolean isAmazonGameServiceReady()
	{
		return m_serviceReady;
	}
	
	public static boolean isAmazonAchievementDataLoaded()
	{
		return m_achievementsLoaded;
	}
	
	public static void achievementCompleteAmazon(String achievementId)
	{
		if(m_agsClient == null)
		{
			Log.d(AGS_TAG, "Attempting to complete achievement "+achievementId+" with uninitialized agsClient");
			return;
		}
		
		// Before the download finishes the cache is left untouched, because the download would
		// fill it from the server anyway; the server update below is sent in both cases.
		if(m_achievementsLoaded)
		{
			m_mutableAchievementMap.put(achievementId, new Float(100.0f));
		}

		Log.d(AGS_TAG, "Marking Amazon achievement " + achievementId + " complete");
		
	    AchievementsClient acClient = m_agsClient.getAchievementsClient();
	    AGResponseHandle<UpdateProgressResponse> 
	    	updateResponse = acClient.updateProgress(achievementId, 100.0f /* percent */);
	    
	    updateResponse.setCallback(new AGResponseCallback<UpdateProgressResponse>() {
	      
			@Override
			public void onComplete(final UpdateProgressResponse result) {
			          
				if(result.isError()) {
					Log.d(AGS_TAG, "There was an error completing achievement");
					Log.d(AGS_TAG, result.toString());
					return;
				}
				      
				Log.d(AGS_TAG, "Achievement updated successfully");
				      
				// isNewlyUnlocked tells a first unlock apart from updating one that was already
				// unlocked.
				if(result.isNewlyUnlocked()) {
				  Log.d(AGS_TAG, "We have unlocked an achievement");
				}
			}
	    });
	}
	
	public static void setAmazonAchievementProgress(String achievementId, float progress)
	{
		if(m_agsClient == null)
		{
			Log.d(AGS_TAG, "Attempting to update achievement "+achievementId+" with uninitialized agsClient");
			return;
		}
		
		if(m_achievementsLoaded)
		{
			// The value is stored as given, with no clamping; for example, 50 is cached as 50.0
			// and sent as 50 percent.
			m_mutableAchievementMap.put(achievementId, new Float(progress));
		}
		
		Log.d(AGS_TAG, "Updating Amazon achievement " + achievementId + " to " + Float.toString(progress) + "%");

 	    AchievementsClient acClient = m_agsClient.getAchievementsClient();
 	    AGResponseHandle<UpdateProgressResponse> updateResponse = acClient.updateProgress(achievementId, progress /* percent */);
 	   
 	    updateResponse.setCallback(new AGResponseCallback<UpdateProgressResponse>() {
 	       
 	    	@Override
 	        public void onComplete(final UpdateProgressResponse result) {

 	    		if(result.isError()) {
 	    			Log.d(AGS_TAG, "There was an error updating achievement progress");
 	    			Log.d(AGS_TAG, result.toString());
 	           return;
 	    		}
 	           
 	    		Log.d(AGS_TAG, "Achievement updated successfully");
 	        	
 	    		if(result.isNewlyUnlocked()) {
 	    			Log.d(AGS_TAG, "We have unlocked an achievement");
 	    		}
 	    	}
 	    });
	}
	
	/**
	 * Returns -1 until achievements are loaded, and for an id absent from the cache.
	 */
	public static float getAmazonAchievementProgressById(String achievementid)
	{
		float progress = -1.0f;
		
		// The containsKey check matters because get returns null for an absent id, and calling
		// floatValue on null would throw.
		if(m_achievementsLoaded && m_mutableAchievementMap.containsKey(achievementid))
		{
			progress = m_mutableAchievementMap.get(achievementid).floatValue();
		}
		
		return progress;
	}
	
	public static String getAllAmazonAchievementsProgress()
	{
		JSONObject jsonDC = new JSONObject();
		// Not gated on the loaded flag, so right after startup this yields "{}"; keys are
		// achievement ids and values are percentages.
		for (Map.Entry<String, Float> achievement : m_mutableAchievementMap.entrySet()) {
			try {
				jsonDC.put(achievement.getKey(), achievement.getValue().floatValue());
			} catch (Exception e) {
				Log.d(TAG, "Error getting achievements: " + e.getMessage());
			}				
		}
		return jsonDC.toString();
	}
	
	public static void showAmazonAchievements() 
	{
		if (m_agsClient != null)
		{
			AchievementsClient acClient = m_agsClient.getAchievementsClient();
			acClient.showAchievementsOverlay();
			GameActivity.lockBackground();
			
		} else {
			Log.d(TAG, "Error showing achievements m_agsClient is null!");
		}
	}
}
