/*
 * Closes the track-info progress dialog and shows the track info dialog using only the item's
 * title and description, with every other track field blank. It matches AudioTrackInfoCallback's
 * null-info path, except that progress refresh starts before the fields are set.
 */
package com.syvovia.jeonsomi;

final class AudioTrackInfoFallback implements Runnable {
    final Audio541322 activity;
    final AudioItem item;

    AudioTrackInfoFallback(Audio541322 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio541322.DIALOG_GETTING_TRACK_INFO);
        this.activity.stopTimeBlink();
        this.activity.startRefreshProgress();
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        this.activity.savePlaybackState();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio541322.DIALOG_TRACK_INFO);
    }
}
