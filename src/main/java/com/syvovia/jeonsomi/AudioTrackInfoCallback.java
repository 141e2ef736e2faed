package com.syvovia.jeonsomi;

/**
 * Fills the activity's track fields from the received info and swaps dialog 3 for dialog 2.
 */
final class AudioTrackInfoCallback implements TrackInfoCallback {
    final Audio541322 activity;
    final AudioItem item;

    AudioTrackInfoCallback(Audio541322 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.stopTimeBlink();
        this.activity.trackTitle = this.item.title;
        // A null info still shows the dialog, with empty artist, album and year.
        if(info != null) {
            this.activity.trackArtist = info.artist;
            this.activity.trackAlbum = info.album;
            this.activity.trackYear = info.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        // Saved only after every track field has been set.
        this.activity.savePlaybackState();
        this.activity.showingTrackInfo = true;
        this.activity.startRefreshProgress();
        this.activity.showDialog(2);
    }
}
