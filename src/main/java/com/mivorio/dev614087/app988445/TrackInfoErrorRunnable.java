package com.mivorio.dev614087.app988445;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio546592 owner;

	TrackInfoErrorRunnable(Audio546592 owner)
	{
		this.owner = owner;
	}

	@Override public final void run()
	{
		// Dialog 3 is dismissed before the long toast reports the failure.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
