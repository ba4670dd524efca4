package com.mivorio.dev614087.app988445;

final class ItemInfoCallback implements LiveStreamMetadataTask.ChooserCallback {
	private final AudioItem item;
	private final Audio546585 owner;

	ItemInfoCallback(Audio546585 actual, AudioItem item) {
		owner = actual;
		this.item = item;
	}

	@Override
	public final void onTrackData(TrackData track) {
		owner.showTrackData(item, track);
	}
	
	@Override
	public final void onError(String html, int errorReason) {
		// Only error reasons -3 and -1 keep the returned HTML on the owner; other reasons are
		// ignored.
		if (errorReason == -3 || errorReason == -1) {
			owner.lastBadHtml = html;
		}
	}
}
