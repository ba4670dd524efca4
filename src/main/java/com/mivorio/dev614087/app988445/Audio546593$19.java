package com.mivorio.dev614087.app988445;

import android.widget.Toast;

final class Audio546593$19
	implements Runnable
{

	final Audio546593 owner;

	Audio546593$19(Audio546593 audio546593)
	{
		owner = audio546593;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
