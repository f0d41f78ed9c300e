/*
 * Single-method contract for work done on a GameActivity with a Context and Intent.
 */
package com.quaratra.griffin.actions;

import android.content.Context;
import android.content.Intent;

import com.quaratra.griffin.GameActivity;

public interface IGameActivityAction
{
	public void execute(GameActivity activity, Context context, Intent intent);
}
