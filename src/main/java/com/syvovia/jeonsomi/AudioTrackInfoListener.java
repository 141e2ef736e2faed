package com.syvovia.jeonsomi;

/**
 * Passes track info load results to the activity.
 */
final class AudioTrackInfoListener implements TrackInfoLoader.Listener {
    final Audio541322 activity;
    final AudioItem item;

    AudioTrackInfoListener(Audio541322 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        this.activity.setTrackInfo(this.item, result);
    }

    @Override
    public final void onFailed(String url, int errorCode) {
        // Only error codes -1 and -3 keep the failing URL on the activity; any other failure is
        // ignored.
        switch(errorCode) {
        default:
            return;

        case -3: 
        case -1: 
            this.activity.lastBadUrl = url;
            break;
        }
    }
}
