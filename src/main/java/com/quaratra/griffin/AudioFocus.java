/*
 * Records window-focus and screen events in a shared static history and answers questions about it
 * that decide whether background music should wait or restart. ScreenReceiver and onFocusChanged
 * append states; lastStateWas, shouldWait and shouldResume read the history until reset clears it.
 * The list methods are synchronized on the class, so the receiver and focus callbacks can append
 * concurrently. setContext must be called before a focus gain can send the restart broadcast.
 */
package com.quaratra.griffin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;

public class AudioFocus {
	private static Context ctx;
	private static List<StatesEnum> focusStates = new ArrayList<StatesEnum>();

	public static enum StatesEnum {
		FOCUS, UNFOCUS, WAITING, SCREENON, SCREENOFF, USERPRESENT
	};

	public static synchronized void add(StatesEnum ev) {
		focusStates.add(ev);
	}

	public static synchronized boolean lastStateWas(StatesEnum ev) {
		if (focusStates.isEmpty() == true)
			return false;

		int index = focusStates.size() - 1;
		StatesEnum val = focusStates.get(index);
		return val == ev;
	}

	public static synchronized boolean shouldWait() {
		// UNFOCUS anywhere in the history counts, not just the latest entry: with [UNFOCUS, FOCUS]
		// this still returns true until reset.
		return focusStates.contains(StatesEnum.UNFOCUS)
				|| lastStateWas(StatesEnum.SCREENOFF);
	}

	public static synchronized void reset() {
		focusStates.clear();
	}

	public static synchronized boolean shouldResume() {
		// Requires WAITING somewhere in the history and the muteMusic preference to be false.
		return focusStates.contains(StatesEnum.WAITING)
				&& PlatformUtils.getBooleanPreference("muteMusic") == false;
	}

	public static synchronized void dump() {
		for (StatesEnum i : focusStates) {
			Log.d("AUDIO STATE DEBUG", i.name());
		}
	}

	public static synchronized boolean shouldBePlaying() {
		try {
			// Reading the playback state can throw IllegalStateException from the underlying
			// MediaPlayer; that case falls through to false.
			boolean musicPlaying = Cocos2dxHelper.isBackgroundMusicPlaying();
			boolean musicMuted = PlatformUtils.getBooleanPreference(
					"muteMusic");
			// True only when music is stopped and not muted, meaning playback is expected but not
			// running.
			if (musicPlaying == false && musicMuted == false) {
				return true;
			}
		} catch (IllegalStateException e) {
			Log.d("AUDIO STATE DEBUG", "ERROR: Attempted to access android.media.MediaPlayer when it was in an illegal state.");
		}

		return false;
	}

	public static void onFocusChanged(boolean hasWindowFocus) {
		Log.d("AUDIO STATE DEBUG", "onWindowFocusChanged FOCUS: " + hasWindowFocus);

		// The resume check runs before FOCUS is appended and sends the restart broadcast through
		// the stored context.
		if (hasWindowFocus && shouldResume() == true) {
			Log.d("AUDIO STATE DEBUG",
					"restoring sound due to WAITING state");
			ctx.sendBroadcast(new Intent("com.quaratra.music.restart"));
		}

		if (hasWindowFocus)
			add(StatesEnum.FOCUS);
		else
			add(StatesEnum.UNFOCUS);
	}

	public static class ScreenReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				add(StatesEnum.SCREENOFF);
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				add(StatesEnum.SCREENON);
			} else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
				add(StatesEnum.USERPRESENT);
			}
		}
	}

    public static Context getContext() {
		return ctx;
    }

	public static void setContext(Context ctx) {
		AudioFocus.ctx = ctx;
	}
	
}
