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
        Audio541322.stopTimeBlink(this.activity);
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
        Audio541322.savePlaybackState(this.activity);
        this.activity.showingTrackInfo = true;
        Audio541322.startRefreshProgress(this.activity);
        this.activity.showDialog(2);
    }
}
