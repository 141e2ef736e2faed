package com.syvovia.jeonsomi;

import android.widget.Toast;

final class Audio541327$19 implements Runnable {
	final Audio541327 owner;
	
	Audio541327$19(Audio541327 audio) {
		super();
		owner = audio;
	} // 생성자

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast saying track info could not be fetched.
		owner.removeDialog(3); // 대화창 제거
		Toast.makeText(
				owner, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG)
		.show();
	} // runnable

} // 끝 final class Audio541327$19
