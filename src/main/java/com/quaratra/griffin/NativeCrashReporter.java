/*
 * Sends crash reports and log messages to Sentry. init must run first: it starts the Sentry client
 * on the initial activity's application context, marks PlatformUtils ready to send, then reports
 * any TOMBSTONE file left by an earlier native crash. Each message goes through
 * PlatformUtils.createSentryMessage, where an empty result means a threshold was passed and
 * nothing is sent. Otherwise its JSON supplies tags and extra for an event built in logPassed, at
 * warning level for content logs and error level for the rest, sent to a DSN read from a
 * preference or built from the class constants.
 */
package com.quaratra.griffin;

import android.app.Activity;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.json.JSONException;
import org.json.JSONObject;

public final class NativeCrashReporter {
	private static final String TAG = "NativeCrashReporter";

	private static final String DSN_NAME = "YOUR_SENTRY_PUBLIC_KEY";
	private static final String DSN_PW = "YOUR_SENTRY_SECRET_KEY";
	private static final String DSN_ID = "YOUR_SENTRY_PROJECT_ID";

	private static final String CDSN_NAME = "YOUR_SENTRY_CONTENT_PUBLIC_KEY";
	private static final String CDSN_PW = "YOUR_SENTRY_CONTENT_SECRET_KEY";
	private static final String CDSN_ID = "YOUR_SENTRY_CONTENT_PROJECT_ID";

	/**
	 * isDebug does not affect the result; only isCLog picks between the two key sets.
	 */
	private static final String buildDsnUrl(boolean isDebug, boolean isCLog) {
		String name, pw, id;

		if (isCLog) {
			name = CDSN_NAME;
			pw = CDSN_PW;
			id = CDSN_ID;
		} else {
			name = DSN_NAME;
			pw = DSN_PW;
			id = DSN_ID;
		}

		return "https://" + name + ":" + pw + "@sentry.io/" + id;
	}

	private static final String getDsn(boolean isCLog) {
		String dsn;
		boolean isDebug;

		isDebug = PlatformUtils.isDebugMode;

		if (isDebug) { 
			dsn = PlatformUtils.getStringPreference(isCLog ? "sentryContentDebugDSN" : "sentryDebugDSN");
		} else {
			dsn = PlatformUtils.getStringPreference(isCLog ? "sentryContentDSN" : "sentryDSN");
		}

		// An empty preference falls back to the built-in keys, so events still have a destination
		// when no DSN preference is set.
		if (dsn.equals("")) { dsn = buildDsnUrl(isDebug, isCLog); }

		return dsn;
	}

	public static final void init() {
		Sentry.setCaptureListener(
				new Sentry.SentryEventCaptureListener() {
					// Passes every event through unchanged.
					public Sentry.SentryEventBuilder beforeCapture(Sentry.SentryEventBuilder builder) {
						return builder;
					}
				});

		Activity initialActivity = PlatformUtils.getInitialActivity();
		Sentry.init(initialActivity.getApplicationContext(),
				PlatformUtils.isDebugMode);

		/**
		 * Allowed to start sending messages to sentry to at this point
		 **/

		PlatformUtils.setReadyToSendSentryMessages();

		processTombstone();
	}

	private static final void processTombstone() {
		File tombstone = new File(PlatformUtils.getStorageDir() + "/TOMBSTONE");

		if (!tombstone.exists()) { return; }

		Log.e(TAG, "Found tombstone log");

		String tombstoneContents = readTombstone(tombstone.getAbsolutePath());

		// readTombstone returns error text instead of an empty string when reading fails, so an
		// empty result here means the file itself was empty.
		if (tombstoneContents.length() == 0) {
			Sentry.captureMessage("Tombstone existed, but failed to read it");
			tombstone.delete();
			return;
		}

		String[] lines = tombstoneContents.split("\\n");
		// The culprit defaults to the tag and takes the second line when there are at least three
		// lines; " -- " plus the value of the first "hash: " line is then appended, so a "hash:
		// ab12" line gives "<second line> -- ab12".
		String culprit = TAG;

		if (lines.length > 2) {
			culprit = lines[1]; // might be a good guess on subsequent lines...?
		}

		// Try to discover a stack hash
		String stackHash = "";
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].startsWith("hash: ")) {
				stackHash = lines[i].substring("hash: ".length());
				culprit += " -- " + stackHash;
				break;
			}
		}

		String contents = "TOMBSTONE: " + tombstoneContents;

		// Check if we are above threshold and prepare the message.
		String unparsedTombstoneCustomData = PlatformUtils.createSentryMessage(contents);

		// The tombstone is deleted even when the threshold stops the send, so it is not found
		// again on the next start.
		if (unparsedTombstoneCustomData.equals("")) {
			Log.e(TAG, "Above threshold, not sending");
			tombstone.delete();
			return;
		}

		Log.e(TAG, "Sending out");
		try {
			// The stack hash and culprit are added to the generated tags before sending; on a JSON
			// error nothing is sent, but the file is still deleted below.
			JSONObject parsedTombstoneCustomData = new JSONObject(unparsedTombstoneCustomData);

			JSONObject tags = parsedTombstoneCustomData.getJSONObject("tags");
			tags.put("hash", stackHash);
			tags.put("culprit", culprit);
			parsedTombstoneCustomData.put("tags", tags);

			// Send it out to sentry.
			logPassed(contents, parsedTombstoneCustomData.toString(), false);
		} catch (JSONException e) {
			// Just print the exception if something went wrong.
			e.printStackTrace();
		}

		tombstone.delete();
	}
	
	public static final void log(String message, Exception exception) {
		tryToLog(message, false, exception);
	}

	public static final void log(String message, boolean isCLog) {
		tryToLog(message, isCLog, null);
	}

	/**
	 * Checks if Sentry is ready and if we haven't exceeded our threshold.
	 * Actually sending the error is done separately.
	 */
	public static final synchronized void tryToLog(String message, boolean isCLog, Exception exception) {
		String unparsedCustomData = PlatformUtils.createSentryMessage(message);

		if (!unparsedCustomData.equals("")) {
			logPassed(message, unparsedCustomData, isCLog, exception);
		}
	}

	public static final void logPassed(String message, String customData, boolean isCLog) {
		logPassed(message, customData, isCLog, null);
	}

	public static final void logPassed(String message, String customData, boolean isCLog, Exception exception) {
		Log.d(TAG, "emolga Sending " + (isCLog ? "CLog" : "Error") + " message to Sentry: " + message);
		Sentry.SentryEventBuilder builder = new Sentry.SentryEventBuilder();

		if (isCLog) {
			builder.setLevel(Sentry.SentryEventBuilder.SentryEventLevel.WARNING);
		} else {
			builder.setLevel(Sentry.SentryEventBuilder.SentryEventLevel.ERROR);
		}

		builder.setDsn(getDsn(isCLog));

		// Adding tags and extra (custom data)
		try {
			// customData must hold "tags" and "extra" objects; if parsing fails, the event is
			// still sent with its message and exception but without them.
			JSONObject parsedCustomData = new JSONObject(customData);
			builder.setTags(parsedCustomData.getJSONObject("tags"));
			builder.setExtra(parsedCustomData.getJSONObject("extra"));
		} catch (JSONException e) {
			// Just print the exception if something went wrong.
			e.printStackTrace();
		}

		builder.setMessage(message);
		builder.setException(exception);
		Sentry.captureEvent(builder);
	}

	/**
	 * Reads the whole file into a string and closes the reader on every path; on any failure it
	 * returns error text, which the caller then reports as the tombstone contents.
	 */
	private static final String readTombstone(String filepath) {
		try {
			StringBuffer fileData = new StringBuffer();
			BufferedReader reader = new BufferedReader(new FileReader(filepath));
			try {
				char[] buf = new char[1024];
				int numRead = 0;
				while ((numRead = reader.read(buf)) != -1) {
					String readData = String.valueOf(buf, 0, numRead);
					fileData.append(readData);
				}
				return fileData.toString();
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			String errorMessage = "~~~ Reporting error ~~~\nTombstone existed, but failed to read it\n" + e;
			Log.e(TAG, errorMessage);
			return errorMessage;
		} 

	}

}
