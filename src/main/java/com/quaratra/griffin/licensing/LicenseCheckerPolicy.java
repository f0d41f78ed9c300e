package com.quaratra.griffin.licensing;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.vending.licensing.Obfuscator;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.PreferenceObfuscator;
import com.google.android.vending.licensing.ResponseData;

public class LicenseCheckerPolicy implements Policy {
	
	private static final String TAG = "LicenseCheckerPolicy";
	private static final String PREFS_FILE = "com.quaratra.griffin.licensing.LicenseCheckerPolicy";
	private static final String PREF_LAST_RESPONSE = "lastResponse";
	
	private PreferenceObfuscator mPreferences;
	private int mLastResponse;

	public LicenseCheckerPolicy(Context ctx, Obfuscator obfuscator) {
        // Load the last result from the saved preferences
        SharedPreferences sp = ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        mPreferences = new PreferenceObfuscator(sp, obfuscator);
        // With nothing stored, the RETRY default is used, so allowAccess returns false until a
        // LICENSED response is recorded.
        mLastResponse = Integer.parseInt(mPreferences.getString(PREF_LAST_RESPONSE, Integer.toString(Policy.RETRY)));
	}

	public void processServerResponse(int response, ResponseData rawData) {
		// Only update the response to LICENSED
		if (response == Policy.LICENSED) {
			mLastResponse = response;
		}

		// Always set the last response
		setLastResponse(response);
		// Writes the staged value so that the next constructor call reads it back.
		mPreferences.commit();
	}
	
	private void setLastResponse(int response) {
		// Set the last response
		mLastResponse = response;
		mPreferences.putString(PREF_LAST_RESPONSE, Integer.toString(response));
	}
	
	public boolean allowAccess() {
		return mLastResponse == Policy.LICENSED;
	}
}
