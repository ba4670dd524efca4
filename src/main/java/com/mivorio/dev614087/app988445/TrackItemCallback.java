package com.mivorio.dev614087.app988445;

final class TrackItemCallback implements ItemInfoTask.ItemCallback {
    final Audio546589 outer; final AudioItem item;

    TrackItemCallback(Audio546589 tia, final AudioItem item0) { outer = tia; item = item0; }

    @Override
    public final void onItemLoaded(LoadResult resultInfo) {
        outer.showTrackInfo(item, resultInfo);
    }

    @Override
    public final void onItemError(String value, int code) {
        // Only these result codes keep the message
        if (code == -3
                || code == -1) {
            outer.itemErrorMessage = (value);
        }
    }
}
