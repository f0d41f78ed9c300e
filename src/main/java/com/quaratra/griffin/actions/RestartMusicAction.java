package com.quaratra.griffin.actions;

import android.content.Context;
import android.content.Intent;

import com.quaratra.griffin.GameActivity;

public class RestartMusicAction implements IGameActivityAction
{
	@Override
	public void execute(final GameActivity activity, Context context, Intent intent)
	{
		// If we are the current window reset the music
		if (activity.hasWindowFocus()) {
			// Nothing happens while another window holds focus, so the music is not restarted
			// behind it.
			activity.restartMusic();
		}
	}
}
