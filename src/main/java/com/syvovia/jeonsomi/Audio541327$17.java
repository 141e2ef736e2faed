package com.syvovia.jeonsomi;

final class Audio541327$17 implements TrackInfoCallback {
	final Audio541327 owner;
	final AudioItem item;

	Audio541327$17(Audio541327 audio, AudioItem audioItem) {
		super();
		owner = audio;
		item = audioItem;
	} // 생성자

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is closed and the receiver unregistered before dialog 2 is built from the
		// fields below.
		owner.removeDialog(3); // 대화창 제거
		owner.unregisterTrackInfoReceiver();
		
		// 대화창 데이터 활성화:
		owner.trackInfoTitle = item.title;
		// A null trackInfo leaves artist, album and year as empty strings, not null.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		} // if (may have extra metadata)
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.prepareTrackInfoDialog();
		// 대화창 만듦:
		owner.showingTrackInfo = true;
		owner.flashTrackInfo();
		owner.showDialog(2);
		
	} // onTrackInfo()

} // 끝 final class Audio541327$17
