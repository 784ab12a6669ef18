package com.NortaRa.SongsAsianGames2018Offline;

final class TrackItemCallback implements RemoteInfoTask.ItemCallback
{
    final Audio370192 this$0;
    final AudioItem val$item;
    
    TrackItemCallback(Audio370192 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onResult(ItemResult result)
    {
        this$0.showTrackInfoAsync(val$item, result);
        return;
    }

    @Override
    public final void onError(String html, int status)
    {
        // Only statuses -1 and -3 store the html in lastHtml. Any other status leaves it
        // unchanged.
        switch (status)
        {
        default:
        	break;
        case -1:
            this$0.lastHtml = html;
            return;

        case -3:
            this$0.lastHtml = html;
            return;
        }
        return;
    }
}
