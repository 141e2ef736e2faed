/*
 * Holds the activity and the item whose info was requested. When the info arrives, the title and
 * description come from the item in every case, and only artist, album and year come from the
 * info.
 */
package com.syvovia.jeonsomi;

/**
 * Fills the activity's track fields from the received info and swaps the progress dialog for the
 * track info dialog.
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
        this.activity.removeDialog(Audio541322.DIALOG_GETTING_TRACK_INFO);
        this.activity.stopTimeBlink();
        this.activity.trackTitle = this.item.title;
        // A null info still opens the track info dialog, with artist, album and year set to empty
        // strings.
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
        // Playback state is saved after every track field is set and before the dialog is shown.
        this.activity.savePlaybackState();
        this.activity.showingTrackInfo = true;
        this.activity.startRefreshProgress();
        this.activity.showDialog(Audio541322.DIALOG_TRACK_INFO);
    }
}
