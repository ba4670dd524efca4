package com.mivorio.dev614087.app988445;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
	private final Audio546585 owner;
	
	UnableToGetInfoRunnable(Audio546585 actual) {
		owner = actual;
	}

	/**
	 * Unlike the other info callbacks, this leaves the timeouts running and opens no info dialog.
	 */
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
