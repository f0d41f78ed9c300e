package com.quaratra.griffin.actions;

import android.content.Context;
import android.content.Intent;

import com.quaratra.griffin.GameActivity;
import com.quaratra.griffin.PlatformUtils;

/** The LocaleChangeAction is just a plugin to do the core work of executing
 * the code when the locale is changed.
 */
public class LocaleChangeAction implements IGameActivityAction
{
	@Override
	public void execute(final GameActivity activity, Context context, Intent intent)
	{
		// This action ignores the intent and its extras and only forwards the locale change
		// notification.
		PlatformUtils.onLocaleChanged();
	}
}
