/*
 * Passes a remote lookup result for one item on to the owner's showTrackInfoAsync; on error it
 * keeps the returned html in the owner's lastHtml for two statuses only.
 */
package com.NortaRa.SongsAsianGames2018Offline;

final class TrackItemCallback implements RemoteInfoTask.ItemCallback
{
    final Audio370192 owner;
    final AudioItem item;
    
    TrackItemCallback(Audio370192 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ItemResult result)
    {
        owner.showTrackInfoAsync(item, result);
        return;
    }

    @Override
    public final void onError(String html, int status)
    {
        // Only these two statuses store the html in lastHtml. Any other status leaves it
        // unchanged.
        switch (status)
        {
        // Although it is listed first, default only matches the other statuses and stores nothing.
        default:
        	break;
        case RemoteInfoTask.ERROR_NOT_STATUS_PAGE:
            owner.lastHtml = html;
            return;

        case RemoteInfoTask.ERROR_HTTP_STATUS:
            owner.lastHtml = html;
            return;
        }
        return;
    }
}
