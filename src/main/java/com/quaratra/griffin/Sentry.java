package com.quaratra.griffin;

import android.content.Context;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for a Sentry crash server. Each captured event is POSTed, off the calling thread, as
 * JSON to the store endpoint of its DSN ("scheme://key:secret@host/projectId" is stored at
 * "scheme://host/api/projectId/store/"), with the key and secret in the X-Sentry-Auth header.
 * Sending failures are logged, never thrown.
 */
public final class Sentry {
	private static final String TAG = "Sentry";

	private static final ExecutorService sender = Executors.newSingleThreadExecutor();
	private static SentryEventCaptureListener captureListener;
	private static String defaultDsn;

	public interface SentryEventCaptureListener {
		/** May change the event, or return null to drop it. */
		SentryEventBuilder beforeCapture(SentryEventBuilder builder);
	}

	public static void setCaptureListener(SentryEventCaptureListener listener) {
		captureListener = listener;
	}

	/**
	 * Events that name no DSN go to the one stored in the "sentryDSN" preference, or in
	 * "sentryDebugDSN" for a debug build; without one they are dropped.
	 */
	public static void init(Context context, boolean debug) {
		defaultDsn = PlatformUtils.getStringPreference(debug ? "sentryDebugDSN" : "sentryDSN");
		Log.d(TAG, "Sentry ready for " + context.getPackageName());
	}

	public static void captureMessage(String message) {
		captureEvent(new SentryEventBuilder().setMessage(message));
	}

	public static void captureEvent(SentryEventBuilder builder) {
		if (captureListener != null) {
			builder = captureListener.beforeCapture(builder);
		}
		if (builder == null) {
			return;
		}
		final String dsn = (builder.dsn == null || builder.dsn.isEmpty()) ? defaultDsn : builder.dsn;
		if (dsn == null || dsn.isEmpty()) {
			Log.w(TAG, "No DSN, event dropped: " + builder.message);
			return;
		}
		final String event = builder.toJson().toString();
		sender.execute(new Runnable() {
			public void run() {
				send(dsn, event);
			}
		});
	}

	private static void send(String dsn, String event) {
		try {
			URI uri = new URI(dsn);
			String[] keys = uri.getUserInfo().split(":", 2);
			String path = uri.getPath();
			int slash = path.lastIndexOf('/');
			URL store = new URL(uri.getScheme(), uri.getHost(), uri.getPort(),
					path.substring(0, slash) + "/api/" + path.substring(slash + 1) + "/store/");

			HttpURLConnection connection = (HttpURLConnection) store.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("X-Sentry-Auth", "Sentry sentry_version=7, sentry_client=griffin/1.0"
					+ ", sentry_timestamp=" + System.currentTimeMillis() / 1000
					+ ", sentry_key=" + keys[0] + (keys.length > 1 ? ", sentry_secret=" + keys[1] : ""));
			OutputStream out = connection.getOutputStream();
			out.write(event.getBytes("UTF-8"));
			out.close();
			int status = connection.getResponseCode();
			connection.disconnect();
			if (status != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "Sentry answered " + status + " for " + store);
			}
		} catch (Exception e) {
			Log.e(TAG, "Could not send event to Sentry: " + e);
		}
	}

	public static class SentryEventBuilder {
		public enum SentryEventLevel {
			ERROR("error"),
			WARNING("warning");

			private final String value;

			SentryEventLevel(String value) {
				this.value = value;
			}
		}

		private SentryEventLevel level = SentryEventLevel.ERROR;
		private String dsn;
		private String message;
		private JSONObject tags = new JSONObject();
		private JSONObject extra = new JSONObject();
		private Exception exception;

		public SentryEventBuilder setLevel(SentryEventLevel level) {
			this.level = level;
			return this;
		}

		public SentryEventBuilder setDsn(String dsn) {
			this.dsn = dsn;
			return this;
		}

		public SentryEventBuilder setMessage(String message) {
			this.message = message;
			return this;
		}

		public SentryEventBuilder setTags(JSONObject tags) {
			this.tags = tags;
			return this;
		}

		public SentryEventBuilder setExtra(JSONObject extra) {
			this.extra = extra;
			return this;
		}

		public SentryEventBuilder setException(Exception exception) {
			this.exception = exception;
			return this;
		}

		JSONObject toJson() {
			JSONObject event = new JSONObject();
			try {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				event.put("event_id", UUID.randomUUID().toString().replace("-", ""));
				event.put("timestamp", format.format(new Date()));
				event.put("platform", "java");
				event.put("level", level.value);
				event.put("message", message);
				event.put("tags", tags);
				event.put("extra", extra);
				if (exception != null) {
					JSONArray frames = new JSONArray();
					StackTraceElement[] trace = exception.getStackTrace();
					// Sentry lists frames oldest first.
					for (int i = trace.length - 1; i >= 0; i--) {
						frames.put(new JSONObject()
								.put("module", trace[i].getClassName())
								.put("function", trace[i].getMethodName())
								.put("filename", trace[i].getFileName())
								.put("lineno", trace[i].getLineNumber()));
					}
					JSONObject value = new JSONObject()
							.put("type", exception.getClass().getName())
							.put("value", exception.getMessage())
							.put("stacktrace", new JSONObject().put("frames", frames));
					event.put("exception", new JSONObject().put("values", new JSONArray().put(value)));
				}
			} catch (JSONException e) {
				Log.e(TAG, "Could not build event: " + e);
			}
			return event;
		}
	}
}
