package com.NortaRa.SongsAsianGames2018Offline;

final class Audio370189ItemListener implements RemoteInfoTask.ItemCallback {
        final Audio370189 outer;
        final AudioItem item;

        Audio370189ItemListener(Audio370189 paramAudio370189, AudioItem paramItem) {
            outer = paramAudio370189;
            item = paramItem;
        }

        @Override
        public final void onResult(ItemResult paramResult) {
            outer.postTrackInfo(item, paramResult);
        }

        @Override
        public final void onError(String paramString, int paramInt) {
            // Only codes -3 and -1 keep the message in lastBadHtml. Every other error code is
            // dropped.
            if (paramInt != -3)
                if (paramInt != -1)
                    return;
            outer.lastBadHtml = paramString;
        }
    }
