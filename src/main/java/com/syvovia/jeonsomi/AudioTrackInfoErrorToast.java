package com.syvovia.jeonsomi;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user track info could not be fetched.
 */
final class AudioTrackInfoErrorToast implements Runnable {
    final Audio541322 activity;

    AudioTrackInfoErrorToast(Audio541322 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio541322.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
