package com.quaratra.griffin.actions;

import android.content.Context;
import android.content.Intent;

import com.quaratra.griffin.GameActivity;

/** The OpenSettingsAction is just a plugin to do the core work of opening the settings. */
public class OpenSettingsAction implements IGameActivityAction
{
	@Override
	public void execute(final GameActivity activity, Context context, Intent intent)
	{
		// This action reads nothing from the intent. All the work is done by the activity.
		activity.openSettings();
	}
}
