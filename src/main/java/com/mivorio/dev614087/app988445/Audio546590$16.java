package com.mivorio.dev614087.app988445;

// Receives the result of looking up track info for an item
final class Audio546590$16 implements ItemInfoTask.ItemCallback
{
    final Audio546590 activity;
    final AudioItem item;

    Audio546590$16(Audio546590 audio546600, AudioItem audioItem)
    {
        activity = audio546600;
        item = audioItem;
    }

    @Override
    public final void onLoaded(final LoadResult result)
    {
        // Rendering is handed to the activity along with the item that was looked up.
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String html, int pageType)
    {
        // Only page types -3 and -1 keep the HTML on the activity. Errors of any other type are
        // ignored.
        switch (pageType)
        {
            case -3:
            case -1:
                activity.lastHtml = html;
            break;
        }
    }

}
