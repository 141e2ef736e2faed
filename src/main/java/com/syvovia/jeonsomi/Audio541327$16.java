package com.syvovia.jeonsomi;

// 트랙 정보 보기

final class Audio541327$16 implements TrackInfoLoader.Listener {
	final Audio541327 owner;
	final AudioItem item;
	
	Audio541327$16(Audio541327 audio, AudioItem audioItem) {
		super();
		owner = audio;
		item = audioItem;
	} // 생성자

	@Override
	public final void finishedTask(TrackInfoLoader.LoadResult result) {
		// Results go to showTrackInfo with the item captured at creation.
		owner.showTrackInfo(item, result);
	} // finishedTask()

	@Override
	public final void reportStatus(String sourceHtml, int result) {
		// Only codes -3 and -1 keep the source HTML in lastBadHtml; every other code is ignored.
		switch(result) {
		case -3:
		case -1:
			owner.lastBadHtml = sourceHtml;
			break;
		default:
			break;
		} // switch()
	} // reportStatus()
	
} // 끝 final class Audio541327$16
