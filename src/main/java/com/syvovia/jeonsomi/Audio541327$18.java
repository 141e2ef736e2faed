package com.syvovia.jeonsomi;

final class Audio541327$18 implements Runnable {
	final Audio541327 owner;
	final AudioItem item;
	
	Audio541327$18(Audio541327 audio, AudioItem audioItem) {
		super();
		owner = audio;
		item = audioItem;
	} // 생성자

	@Override
	public final void run() {
		// Same steps as the track-info callback with no metadata: only title and description come
		// from the item; the rest stay empty.
		owner.removeDialog(3); // 대화창 제거
		owner.unregisterTrackInfoReceiver();
		owner.flashTrackInfo();
		
		// 대화창 데이터 활성화:
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfoDialog();
		
		// 대화창 만듦:
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	} // runnable

} // 끝 final class Audio541327$18
