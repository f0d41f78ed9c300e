package com.quaratra.griffin.actions;

import android.content.Context;
import android.content.Intent;

import com.quaratra.griffin.GameActivity;

/**
 * The music file is always stored. Playback is updated only while the game window has focus.
 */
public class BackgroundMusicUpdateAction implements IGameActivityAction
{
	@Override
	public void execute(final GameActivity activity, Context context, Intent intent)
	{
		// Check to see if we need to restart the music
		String currentFile = activity.getBackgroundMusicFile();
		if (currentFile != null) {
			if (!currentFile.equals(intent.getStringExtra("filename"))) {
				// Replay is cleared only when a different file is requested. Sending the same
				// name, or having no current file, leaves the flag unchanged.
				activity.setBackgroundMusicReplay(false);
			}
		}
		
		// Update the file
		activity.setBackgroundMusicFile(intent.getStringExtra("filename"));
		
		// If we are the current window update the music
		if (activity.hasWindowFocus()) {
			activity.updateBackgroundMusic();
		}
	}
}
