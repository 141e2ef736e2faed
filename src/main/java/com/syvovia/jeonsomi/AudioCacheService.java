package com.syvovia.jeonsomi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheServiceBinding
{
	////////////////////////////////////////////////////////////////////////////////
	//	receiver classes
	////////////////////////////////////////////////////////////////////////////////

	// 브로드캐스트 리시버들
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.syvovia.jeonsomi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.syvovia.jeonsomi.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					// Only a confirmation for the name in savingFile advances lastSaveTime;
					// confirmations for other names are ignored.
					lastSaveTime = System.currentTimeMillis();

					// broadcast
					Intent broadcast = new Intent();
					broadcast.setAction("com.syvovia.jeonsomi.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.syvovia.jeonsomi.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);

					savingFile = "";

					// 대기중인 파일명이 있다면 지금 로딩
					if (pendingFile != null && pendingFile.length() > 0) {
						// A load queued in pendingFile during a save starts only after that save
						// ends, whether it was saved, cancelled or failed.
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.syvovia.jeonsomi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.syvovia.jeonsomi.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					// cancel broadcast
					broadcastCancelled(filename);
					savingFile = "";

					// 대기중인 파일명이 있다면 지금 로딩
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.syvovia.jeonsomi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.syvovia.jeonsomi.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					// error broadcast
					broadcastError();
					savingFile = "";

					// 대기중인 파일명이 있다면 지금 로딩
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.syvovia.jeonsomi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.syvovia.jeonsomi.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra("com.syvovia.jeonsomi.extra.MERGE_AND_DELETE", false)) {
						// 불러온 캐시를 현재 캐시와 병합하고 파일은 지운다
						if (mergeAndDelete(filename)) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						if (filename.equals(currentFile)) {
							// With merge set, the placeholder map that selectCache() created while
							// loading is merged into the map now registered under this name, so
							// status changes made during the load are kept.
							selectCache(filename, true);

							// 대기중인 파일명과 일치하면 초기화
							if (filename.equals(pendingFile)) {
								pendingFile = "";
							}

							// broadcast
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFile = "";
						}
					}
				}
			} else if ("com.syvovia.jeonsomi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.syvovia.jeonsomi.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			} else if ("com.syvovia.jeonsomi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				// 파일이 존재하지 않는 경우
				String filename = intent.getStringExtra("com.syvovia.jeonsomi.extra.FILENAME");
				// A missing fragment is marked so later loadAndMerge() calls skip it. A missing
				// main file is reported as an error only if it is the one being loaded.
				if (intent.getBooleanExtra("com.syvovia.jeonsomi.extra.MERGE_AND_DELETE", false)) {
					// 추가 파일이 존재하지 않으면 다음 번에 불러오지 않도록 preferences에 기록한다
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			} else if ("com.syvovia.jeonsomi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.syvovia.jeonsomi.extra.FILENAME");
				if (!intent.getBooleanExtra("com.syvovia.jeonsomi.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.syvovia.jeonsomi.extra.AUDIO_CACHE_FILENAME");
			// ownFile means the request carried the current cache file name, so its events are
			// handled even when the URI is not in the current cache.
			boolean ownFile = filename != null && filename.equals(currentFile);
			if ("com.syvovia.jeonsomi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.syvovia.jeonsomi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (ownFile || cache.contains(fromUri))) {
					String toPath = intent.getStringExtra("com.syvovia.jeonsomi.extra.TO_PATH");
					// 캐시의 상태를 바꾸고,
					cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
					addPendingDownload(fromUri);

					// 애플리케이션에 브로드캐스트로 알림
					Intent broadcast = new Intent();
					broadcast.setAction("com.syvovia.jeonsomi.AudioCache.broadcast.DOWNLOADING");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.syvovia.jeonsomi.extra.FROM_URI", fromUri);
					broadcast.putExtra("com.syvovia.jeonsomi.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			if ("com.syvovia.jeonsomi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.syvovia.jeonsomi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (ownFile || cache.contains(fromUri)) {
						String toPath = intent.getStringExtra("com.syvovia.jeonsomi.extra.TO_PATH");
						// 캐시의 상태를 바꾸고,
						cache.setFlag(fromUri, true);
						cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						// 저장 후 지정한 펜딩 인텐트를 실행함
						if (intent.getBooleanExtra("com.syvovia.jeonsomi.extra.AUTOPLAY", false)) {
							PendingIntent autoplay = intent.getParcelableExtra("com.syvovia.jeonsomi.extra.AUTOPLAY_INTENT");
							if (autoplay != null) {
								try {
									autoplay.send();
								} catch (PendingIntent.CanceledException e) {
									// ignored
								}
							}
						}
						// pendingDownloads 집합에 추가된 다운로드인지 체크한다
						boolean wasPending = ownFile || isPending(fromUri);
						// 펜딩 목록에서 제거하고,
						removePendingDownload(fromUri);

						// 애플리케이션에 브로드캐스트로 알림
						broadcastDownloaded(fromUri, toPath);

						// 펜딩된 다운로드였다면 finishActive() 호출
						if (wasPending) {
							// wasPending was read before removePendingDownload(), because calling
							// isPending() here would always be false after the removal.
							finishActive();
						}
					}
					// 다른 캐시 파일에서 요청한 다운로드라면 AudioCacheUpdater로 그 캐시 파일을 갱신한다.
					if (!ownFile) {
						String toPath = intent.getStringExtra("com.syvovia.jeonsomi.extra.TO_PATH");
						// A download requested under another cache file is written into that file
						// through AudioCacheUpdater. This also runs when the current cache happens
						// to contain the same URI.
						startSetDownloaded(filename, fromUri, toPath, intent);
					}
				}
			} else if ("com.syvovia.jeonsomi.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.syvovia.jeonsomi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (ownFile || cache.contains(fromUri)) {
						long progressBytes = intent.getLongExtra("com.syvovia.jeonsomi.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.syvovia.jeonsomi.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.syvovia.jeonsomi.extra.TO_PATH");

						// notification 변경
						String fileName = toPath == null ? "" : fileNameOf(toPath);
						// The shared builder keeps the last content text, so every use sets it
						// again. Byte counts above Integer.MAX_VALUE do not survive the int cast.
						Notification notification = getNotificationBuilder()
								.setContentText(fileName)
								.setProgress((int)totalBytes, (int)progressBytes, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.syvovia.jeonsomi.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.syvovia.jeonsomi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (ownFile || cache.contains(fromUri)) {
						// 취소됨
						cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
						if (ownFile || isPending(fromUri)) {
							// 펜딩 목록에서 제거하고,
							removePendingDownload(fromUri);
							// finishActive() 호출
							finishActive();
						}
					}
				}
			} else if ("com.syvovia.jeonsomi.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.syvovia.jeonsomi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (ownFile || cache.contains(fromUri)) {
						// 에러 발생
						cache.setStatus(fromUri, CacheItem.Status.ERROR);

						// 앱에 에러 메시지를 브로드캐스트 한다
						String errorMessage = intent.getStringExtra("com.syvovia.jeonsomi.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.syvovia.jeonsomi.AudioCache.broadcast.ERROR");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.syvovia.jeonsomi.extra.ERROR_MESSAGE", errorMessage);
							broadcast.putExtra("com.syvovia.jeonsomi.extra.FILE", fromUri);
							broadcastManager.sendBroadcast(broadcast);
						} else {
							broadcastError();
						}

						// 요청한 FROM_URI가 현재 캐시에 포함된 경우
						if (ownFile || isPending(fromUri)) {
							// 펜딩 목록에서 제거하고,
							removePendingDownload(fromUri);
							// finishActive() 호출
							finishActive();
						}
					}
				}
			}
		}
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.syvovia.jeonsomi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.syvovia.jeonsomi.extra.KEY");
				if (key != null && key.length() > 0) {
					String toPath = intent.getStringExtra("com.syvovia.jeonsomi.extra.PATH");
					if (intent.getBooleanExtra("com.syvovia.jeonsomi.extra.AUTOPLAY", false)) {
						PendingIntent autoplay = intent.getParcelableExtra("com.syvovia.jeonsomi.extra.AUTOPLAY_INTENT");
						if (autoplay != null) {
							try {
								autoplay.send();
							} catch (PendingIntent.CanceledException e) {
								// ignored
							}
						}
					}

					// DOWNLOADED is sent either way; only a pending key lowers activeCount.
					if (isPending(key)) {
						// 펜딩 목록에서 제거하고,
						removePendingDownload(key);

						// 애플리케이션에 브로드캐스트로 알림
						broadcastDownloaded(key, toPath);

						// finishActive() 호출
						finishActive();
					} else {
						// 펜딩된 다운로드가 아닌 경우에도 DOWNLOADED 브로드캐스트를 한다
						broadcastDownloaded(key, toPath);
					}
				}
			} else if ("com.syvovia.jeonsomi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.syvovia.jeonsomi.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						// 펜딩 목록에서 제거하고,
						removePendingDownload(key);
						// finishActive() 호출
						finishActive();
					}
				}
			} else if ("com.syvovia.jeonsomi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.syvovia.jeonsomi.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						// 펜딩 목록에서 제거하고,
						removePendingDownload(key);
						// finishActive() 호출
						finishActive();
					}
				}
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	//	name & field
	////////////////////////////////////////////////////////////////////////////////
	private static final String CHANNEL_ID = "audio_cache";	//
	private static Map<String, AudioCacheMap> cacheMap;		// 캐시 배열
	private String currentFile = "";						// 현재 파일명
	private String loadingFile;               // 지금 로딩중인 파일명
	private String savingFile;                // 지금 저장중인 파일명
	private String pendingFile = "";          // 대기중인 파일명 - 저장이 끝나면 이 변수의 값으로 로딩이 시작됨
	private long lastSaveTime;                // 마지막으로 저장되었던 시간
	private long lastChangeTime;              // 마지막으로 변화가 발생했던 시간
	LocalBroadcastManager broadcastManager;             // 브로드캐스트 매니저
	private AudioCacheLoaderReceiver loaderReceiver;    // 로더 리시버
	private AudioCacheSaverReceiver saverReceiver;      // 세이버 리시버
	private FileDownloaderReceiver fileDownloaderReceiver;          // 다운로드 리시버
	private AudioCacheUpdaterReceiver updaterReceiver;              // 캐시 업데이트 리시버
	private Set<String> pendingDownloads;                           // 다운로드 대기중인 URI 목록
	private int activeCount;                                        // 활성화 중인 다운로드 요청 개수
	private NotificationManager notificationManager;                // 알림 매니저
	private NotificationCompat.Builder notificationBuilder;         // 알림 빌더
	private CacheServiceBinding.StatusListener listener;            // 리스너
	private AudioCacheMap.DeleteListener deleteListener = (key, toPath, deleted) -> {
		if (deleted) {
			broadcastDeleted(key, toPath);
		} else {
			broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, toPath));
		}
	};
	AudioCacheMap cache = new AudioCacheMap(deleteListener);	// 현재 캐시
	private StatusListener statusListener = (key, status) -> {
		// 변경 시간 기록
		lastChangeTime = System.currentTimeMillis();

		// 애플리케이션에 브로드캐스트로 알림
		Intent broadcast = new Intent();
		// lastChangeTime is updated before broadcasting so that isSaveNeeded() sees every status
		// change.
		broadcast.setAction("com.syvovia.jeonsomi.AudioCache.broadcast.STATUS_CHANGE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.syvovia.jeonsomi.extra.STATUS", status.name());
		broadcast.putExtra("com.syvovia.jeonsomi.extra.FILE", key);
		broadcastManager.sendBroadcast(broadcast);

		// 인터페이스의 리스너가 설정되어 있으면 콜백 호출
		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	};

	////////////////////////////////////////////////////////////////////////////////
	//	select cache
	////////////////////////////////////////////////////////////////////////////////

	// 파일명에 해당하는 메모리 캐시를 반환
	public static AudioCacheMap getCache(String filename)
	{
		// Returns null for a null or empty name, or before the first putCache().
		return filename != null && filename.length() > 0 && cacheMap != null ? cacheMap.get(filename) : null;
	}

	// 파일명에 메모리 캐시를 등록(null인 경우는 캐시를 삭제하는 것과 동일함)
	public static void putCache(String filename, AudioCacheMap cache)
	{
		if (filename != null && filename.length() > 0) {
			if (cacheMap == null) {
				// The map is static, so it is shared across service instances and outlives this
				// one. It is created lazily on the first non-empty name.
				cacheMap = new ConcurrentHashMap<>();
			}
			if (cacheMap != null) {
				if (cache != null) {
					cacheMap.put(filename, cache);
				} else {
					cacheMap.remove(filename);
				}
			}
		}
	}

	// 캐시가 변경된 경우, 저장 작업 개시
	private void flushIfChanged()
	{
		if (isSaveNeeded()) {
			startSaving(currentFile, cache);
		}
	}

	// 추가 캐시 파일을 불러와서 현재 캐시에 병합(없다고 기록된 파일은 건너뜀)
	public final void loadAndMerge(String filename)
	{
		// filename must not be null. Names flagged not found in preferences and the current file
		// are skipped, and the loader is told to merge and delete instead of replacing the cache.
		if (filename.length() > 0) {
			// filename에 해당하는 항목이 없으면 false
			boolean notFound = false;
			if (filename.length() > 0) {
				SharedPreferences pref = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (pref != null) {
					notFound = pref.getBoolean("notfound_" + filename, false);
				}
			}
			// 같은 이름이 현재 로딩된 캐시 파일일 수 있으니 비교
			if (!notFound && !filename.equals(currentFile)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.syvovia.jeonsomi.extra.FILENAME", filename);
				intent.putExtra("com.syvovia.jeonsomi.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	// 캐시 파일을 누적
	private boolean mergeAndDelete(String filename)
	{
		// Only a fragment already in the in-memory map is merged. Its file is then deleted in the
		// background, its name is marked not found so loadAndMerge() skips it next time, and its
		// map entry is dropped. Returns false when nothing was merged.
		if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
			// 조각 데이터 불러오기
			AudioCacheMap frag = getCache(filename);
			if (frag != null) {
				if (frag != null) {
					frag.deleteListener = deleteListener;
					frag.statusListener = this.statusListener;
					// 현재 캐시를 불러온 캐시에 병합
					if (frag != cache && cache != null) {
						// The current cache is merged into the loaded fragment, not the reverse.
						// The fragment then becomes the current cache and is registered under
						// currentFile.
						frag.mergeFrom(cache);
					}

					// 캐시 업데이트
					cache = frag;

					// putCache
					putCache(currentFile, cache);
				}

				// 어쨋든 파일은 지울 필요가 있음
				File file = getFileStreamPath(filename);
				String path = file.getAbsolutePath();
				if (file.exists()) {
					FileDeleteTask task = new FileDeleteTask((result) -> {
					});
					task.execute(path);
				}

				// 삭제처리
				markNotFound(this, filename);
				// A null map removes the fragment's entry from the static map.
				putCache(filename, null);

				return true;
			}
		}
		return false;
	}

	// preferences에 없음으로 표시(어팬드 모드로 로딩을 처리할 때만 사용하자!)
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0) {
			SharedPreferences pref = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor edit = pref.edit();
				if (edit != null) {
					// For a fragment named extra.dat the stored key is notfound_extra.dat.
					edit.putBoolean("notfound_" + filename, true);
					edit.apply();
				}
			}
		}
	}

	// 캐시 파일 불러오기 실행
	final void startLoader(String filename)
	{
		// A name already being loaded is not requested twice. Loading the name held in pendingFile
		// clears that queue.
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.syvovia.jeonsomi.extra.FILENAME", filename);
			this.loadingFile = filename;
			startService(intent);

			// 대기중인 파일명과 일치하면 초기화
			if (filename.equals(pendingFile)) {
				pendingFile = "";
			}
		}
	}

	// 캐시 파일 저장 실행
	private void startSaving(String filename, AudioCacheMap cache)
	{
		// 조건 검사하고
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
			// 저장 인텐트 생성
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// 저장하려는 filename에 캐시를 등록
			putCache(filename, cache);
			// putExtra
			intent.putExtra("com.syvovia.jeonsomi.extra.FILENAME", filename);
			// 저장중인 파일명을 업데이트한 다음
			this.savingFile = filename;
			// 인텐트 시작
			ContextCompat.startForegroundService(this, intent);
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	//	normal handle
	////////////////////////////////////////////////////////////////////////////////

	// 현재 캐시 파일 명 선택
	public final void setCurrentFile(String filename)
	{
		// filename must not be null; an empty name is ignored.
		if (filename.length() > 0) {
			// 이전 캐시 아이템 작업
			if (cache != null) {
				// 이전 파일 이름과 변경점이 없는 경우
				if (filename.equals(currentFile)) {
					return;
				}
				// 변경되었으면 캐시에 지금 캐시 객체를 등록하고, 저장
				if (currentFile == null || currentFile.length() <= 0) {
					// With no current file yet, the new file's map takes in the entries of the
					// unnamed cache instead of saving them anywhere.
					selectCache(filename, true);
					return;
				} else {
					// When switching files, the old cache is registered under its old name and
					// saved before the new one is selected without merging.
					putCache(currentFile, cache);
					saveCache(currentFile);
				}
			}

			selectCache(filename, false);
		}
	}

	// 인자로 넘어온 filename에 해당하는 캐시를 선택하고, 메모리에 없으면 새로 로딩한다.
	private void selectCache(String filename, boolean merge)
	{
		// A name not in memory gets an empty map registered at once and a load started; the loaded
		// entries are merged with it when LOADED arrives. currentFile changes in both cases.
		AudioCacheMap existing = getCache(filename);
		if (existing == null) {
			cache = new AudioCacheMap(deleteListener);
			cache.statusListener = this.statusListener;
			// 생성되자마자 put() 해주고
			putCache(filename, cache);
			// 로드까지 시작!
			startLoader(filename);
		} else {
			existing.deleteListener = deleteListener;
			existing.statusListener = this.statusListener;
			// merge가 요청되면 현재 캐시를 병합
			if (merge && cache != null && existing != cache) {
				existing.mergeFrom(cache);
			}
			cache = existing;
		}
		// 현재 파일 키 업데이트
		this.currentFile = filename;
	}

	// 현재 변경사항 저장
	private void saveCache(String filename)
	{
		// startSaving() does nothing for an empty name, a null cache, or a name already being
		// saved. Otherwise it registers the map under the name so getCache() can reach it, sets
		// savingFile, and starts AudioCacheSaver as a foreground service.
		startSaving(filename, cache);
	}

	/**
	 * Saving is needed only when the last change is newer than the last confirmed save. With a
	 * change at 1000 ms and a save at 900 ms this returns true.
	 */
	private boolean isSaveNeeded() { return lastChangeTime > lastSaveTime; }

	////////////////////////////////////////////////////////////////////////////////
	//	pending & activeCount handle
	////////////////////////////////////////////////////////////////////////////////

	// 어떤 URI에 대한 다운로드가 펜딩되어 있는지 확인
	final boolean isPending(String uri)
	{
		// A null set means nothing is pending.
		return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
	}

	// 중복 다운로드를 방지하기 위해 어떤 URI에 대한 다운로드 요청이 백그라운드 처리 큐에 펜딩되었음을 표시
	private void addPendingDownload(String uri)
	{
		if (pendingDownloads == null) {
			// Adding a URI already in the set leaves a single entry.
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(uri);
	}

	// 어떤 URI에 대한 펜딩된 다운로드가 있었는데, 다운로드에 성공/실패 중 하나를 받으면 이 함수를 호출한다
	private void removePendingDownload(String uri)
	{
		if (pendingDownloads != null) {
			pendingDownloads.remove(uri);
			if (pendingDownloads.isEmpty()) {
				// An empty set is released. isPending() and addPendingDownload() both handle the
				// null.
				pendingDownloads = null;
			}
		}
	}

	// 다운로드 알림 빌더를 (없으면 만들어서) 반환
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null) {
			// The builder is built once and reused. Its channel is created in onCreate() on
			// Android O and later.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	// 요청된 다운로드가 취소되거나, 완료되거나, 에러가 발생했을 때 activeCount를 하나 줄이고, 0이 되면 캐시를 저장하고 포그라운드를 해제함
	private void finishActive()
	{
		// Each finished, cancelled or failed download lowers the count by one. Clamping at zero
		// keeps extra calls from making it negative. At zero the cache is saved if it changed, and
		// the notification is removed along with the foreground state.
		activeCount--;
		if (activeCount <= 0) {
			activeCount = 0;
			flushIfChanged();
			stopForeground(true);
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	//
	////////////////////////////////////////////////////////////////////////////////

	// fromUri에 해당하는 미디어 파일의 다운로드 요청
	public final boolean downloadFile(String fromUri)
	{
		return startDownload(fromUri, false, false, null);
	}

	// fromUri에 해당하는 미디어 파일의 다운로드를 중단하는 요청을 서비스에 전송(대기중이거나 다운로드 중인 상태가 아니면 아무런 일도 하지 않음)
	public final void cancelDownload(String fromUri)
	{
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.Status status = cache.statusOf(fromUri);
			if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
				// Only QUEUED or DOWNLOADING items are cancelled. The current file name is sent
				// along so the resulting events count as ownFile.
				Intent intent = new Intent("com.syvovia.jeonsomi.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.syvovia.jeonsomi.extra.FROM_URI", fromUri);
				intent.putExtra("com.syvovia.jeonsomi.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.syvovia.jeonsomi.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(intent);
			}
		}
	}

	// 요청된 fromUri와 일치하는 캐시 파일을 비동기적으로 삭제하고, 캐시 아이템을 초기화함
	public final boolean deleteCache(String fromUri)
	{
		// 현재 파일 존재하는 경우는 파일을 없애는 작업이 우선
		if (cache != null && fromUri != null && fromUri.length() > 0 && DownloadPolicy.isDownloadAllowed() && cache.isStored(fromUri)) {
			String path = cache.pathOf(fromUri);
			if (path != null && path.length() > 0) {
				File file = new File(path);
				if (file.exists()) {
					// 파일 삭제 요청
					FileDeleteTask task = new FileDeleteTask((result) -> {
						if (result) {
							cache.setFlag(fromUri, false);
							cache.setStatus(fromUri, CacheItem.Status.READY);
							broadcastDeleted(fromUri, path);
						} else {
							broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
						}
					});
					task.execute(path);
					// Returning true means the request was accepted. The flag and status are reset
					// only after the background delete succeeds.
					return true;
				}
				// The file is already gone, so the item is reset right away.
				cache.setFlag(fromUri, false);
				cache.setStatus(fromUri, CacheItem.Status.READY);
			}
			return true;
		}
		return false;
	}

	// key에 해당하는 CacheItem을 반환
	public final CacheItem getItem(String key)
	{
		// Returns CacheItem.empty() when there is no cache.
		return cache != null ? cache.itemOf(key) : CacheItem.empty();
	}

	// fromUri의 다운로드를 시작(이미 캐시에 파일이 있으면 다운로드하지 않음)
	public final boolean startDownload(String fromUri, boolean ignoreCache, boolean autoplay, PendingIntent autoplayIntent)
	{
		// 이미 펜딩된 경우
		if (isPending(fromUri)) {
			// A URI already in pendingDownloads returns here, so a repeated request neither raises
			// activeCount nor posts the foreground notification again.
			return true;
		}
		////////////////////////////////////////////////////////////////////////////////
		// add a active count
		////////////////////////////////////////////////////////////////////////////////
		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
		// The count rises before the checks below. finishActive() lowers it, here when no download
		// starts, and the service leaves the foreground once it is back at zero.
		activeCount++;
		// Reusing the same notification id replaces the shown notification rather than adding
		// another.
		startForeground(R.id.audio_download_notification, notification);

		if (cache != null && fromUri != null && fromUri.length() > 0) {
			// 이미 파일이 있으면! --> 다운로드 시도를 하지 말자.
			if (!ignoreCache && cache.isStored(fromUri)) {
				// If the stored file still exists, nothing is downloaded and ALREADY_IN_CACHE is
				// sent. A missing file falls through to a new download.
				String toPath = cache.pathOf(fromUri);
				File file = new File(toPath);
				// 파일이 존재하면 리턴
				if (file.exists()) {
					cache.setStatus(fromUri, CacheItem.Status.READY);
					// 애플리케이션에 브로드캐스트로 알림
					Intent broadcast = new Intent();
					broadcast.setAction("com.syvovia.jeonsomi.AudioCache.broadcast.ALREADY_IN_CACHE");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.syvovia.jeonsomi.extra.FROM_URI", fromUri);
					broadcast.putExtra("com.syvovia.jeonsomi.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(broadcast);
					finishActive();
					return true;
				}
			}

			// 다운로드가 허용된 경우만!
			if (DownloadPolicy.isDownloadAllowed()) {
				// check enqueued state!
				cache.setStatus(fromUri, CacheItem.Status.QUEUED);
				// mkdirs() returns false when the directory already exists, so its result is not
				// checked.
				new File(cache.directory()).mkdirs();
				// create a workspace
				String toPath = cache.newPathFor(fromUri);
				// register Path
				cache.setPath(fromUri, toPath);
				// 요청된 파일을 다운로드하는 FileDownloader 서비스 시작
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				// 원격 URL
				downloadIntent.putExtra("com.syvovia.jeonsomi.extra.FROM_URI", fromUri);
				// 저장할 파일 경로
				downloadIntent.putExtra("com.syvovia.jeonsomi.extra.TO_PATH", cache.pathOf(fromUri));
				// HTTP 요청 시 헤더에 Accept를 audio/* 로 설정함
				downloadIntent.putExtra("com.syvovia.jeonsomi.extra.ACCEPT_HEADER", "audio/*");
				// 다운로드 성공 후 autoplay 여부
				downloadIntent.putExtra("com.syvovia.jeonsomi.extra.AUTOPLAY", autoplay);
				// 현재 캐시 파일명
				downloadIntent.putExtra("com.syvovia.jeonsomi.extra.AUDIO_CACHE_FILENAME", currentFile);
				// 요청 시간
				downloadIntent.putExtra("com.syvovia.jeonsomi.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					downloadIntent.putExtra("com.syvovia.jeonsomi.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				downloadIntent.putExtra("com.syvovia.jeonsomi.extra.OVERWRITE", false);
				// HTML 응답은 받지 않음
				ArrayList<String> mimeTypes = new ArrayList<String>();
				mimeTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.syvovia.jeonsomi.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
				//
				startService(downloadIntent);

				// 펜딩 목록에 추가
				addPendingDownload(fromUri);
				// The URI is marked pending only after the downloader has started. The method
				// returns false for an empty URI, a null cache, or when downloads are not allowed.
				return true;
			}
		}
		finishActive();
		return false;
	}

	// 캐시에 key가 포함되어 있는지 여부를 반환
	public final boolean isCached(String key)
	{
		return cache != null ? cache.contains(key) : false;
	}

	// 요청된 key와 일치하는 캐시가 있고, 로컬 파일이 저장되어 있는지 여부를 반환
	public final boolean hasFile(String key)
	{
		return cache != null ? cache.isStored(key) : false;
	}

	// 요청된 key와 일치하는 캐시의 다운로드 파일 경로를 반환
	public final String getFilePath(String key)
	{
		return cache != null ? cache.pathOf(key) : "";
	}

	////////////////////////////////////////////////////////////////////////////////
	//
	////////////////////////////////////////////////////////////////////////////////

	// 다른 캐시 파일에 속한 다운로드가 끝났을 때, 그 캐시 파일의 항목을 FROM_URI, TO_PATH로 업데이트하도록 AudioCacheUpdater를 실행하는 함수
	private void startSetDownloaded(String cacheFilename, String fromUri, String toPath, Intent src)
	{
		// All three values must be non-empty. The source extras are copied first, then the name,
		// key and path overwrite any extras with the same names.
		if (cacheFilename != null && !cacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
			Intent updaterIntent = new Intent("com.syvovia.jeonsomi.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
			if (src != null) {
				updaterIntent.putExtras(src.getExtras());
			}
			// 캐시 파일명(FileDownloader에서 전달받은 정보를 포함해서 다 다시 전달해준다.)
			updaterIntent.putExtra("com.syvovia.jeonsomi.extra.AUDIO_CACHE_FILENAME", cacheFilename);
			// 원격 URL
			updaterIntent.putExtra("com.syvovia.jeonsomi.extra.KEY", fromUri);
			// 저장된 파일 경로
			updaterIntent.putExtra("com.syvovia.jeonsomi.extra.PATH", toPath);
			// 요청
			ContextCompat.startForegroundService(this, updaterIntent);
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	//	broadcast
	////////////////////////////////////////////////////////////////////////////////
	final void broadcastLoaded(String filename)
	{
		Intent loaded = new Intent();
		loaded.setAction("com.syvovia.jeonsomi.AudioCache.broadcast.LOADED");
		loaded.addCategory(Intent.CATEGORY_DEFAULT);
		loaded.putExtra("com.syvovia.jeonsomi.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(loaded);
	}

	final void broadcastCancelled(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.syvovia.jeonsomi.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.syvovia.jeonsomi.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastError()
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.syvovia.jeonsomi.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.syvovia.jeonsomi.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastErrorMessage(String key, String errorMessage)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.syvovia.jeonsomi.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.syvovia.jeonsomi.extra.ERROR_MESSAGE", errorMessage);
		broadcast.putExtra("com.syvovia.jeonsomi.extra.FILE", key);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.syvovia.jeonsomi.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.syvovia.jeonsomi.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.syvovia.jeonsomi.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.syvovia.jeonsomi.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.syvovia.jeonsomi.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.syvovia.jeonsomi.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcast);
	}

	////////////////////////////////////////////////////////////////////////////////
	//	name & save
	////////////////////////////////////////////////////////////////////////////////

	// path 및 URL에서 파일 이름 추출하는 함수(부가기능)
	private static String fileNameOf(String path)
	{
		// For example, /a/b/song.mp3 gives song.mp3. A backslash is tried only when there is no
		// slash, so C:\x\y.mp3 gives y.mp3. A null path gives an empty string.
		if (path == null) {
			return "";
		}
		int index = path.lastIndexOf('/');
		if (index < 0) {
			index = path.lastIndexOf('\\');
		}
		if (index >= 0) {
			path = path.substring(index + 1);
		}
		return path;
	}

	////////////////////////////////////////////////////////////////////////////////
	//	override
	////////////////////////////////////////////////////////////////////////////////

	public final void setDownloadProgress(String key, int progress)
	{
		if (cache != null) {
			cache.setProgress(key, progress);
		}
	}

	public final void setItemStatus(String key, CacheItem.Status status)
	{
		if (cache != null) {
			cache.setStatus(key, status);
		}
	}

	public final void setItemFlag(String key, boolean flagged)
	{
		if (cache != null) {
			cache.setFlag(key, flagged);
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		CachePreferences.init(this);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// 노티피케이션 매니저 생성
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// create a channel for Android O
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Low importance posts the progress notification without sound.
			int importance = android.app.NotificationManager.IMPORTANCE_LOW;
			NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), importance);
			// The notification is hidden on the lock screen.
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// 캐시가 없거나 빈 캐시이면 새로 만든다
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(deleteListener);
		}
		// The listener is attached so that status changes are broadcast and move lastChangeTime.
		cache.statusListener = this.statusListener;

		// FileDownloader 브로드캐스트
		if (fileDownloaderReceiver == null) {
			// create a receiver
			IntentFilter filter = new IntentFilter("com.syvovia.jeonsomi.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.syvovia.jeonsomi.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.syvovia.jeonsomi.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.syvovia.jeonsomi.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.syvovia.jeonsomi.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			// register a receiver
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		// 자동 저장을 위한 브로드캐스트
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.syvovia.jeonsomi.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.syvovia.jeonsomi.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.syvovia.jeonsomi.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Starting from empty rather than null lets equals() comparisons with incoming
				// names work, and no stale name blocks the first save.
				savingFile = "";
			}
		}
		// 자동 로딩을 위한 브로드캐스트
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.syvovia.jeonsomi.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.syvovia.jeonsomi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.syvovia.jeonsomi.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.syvovia.jeonsomi.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				// Same reset for the loader, so the first startLoader() call is not mistaken for a
				// repeat.
				loadingFile = "";
			}
		}
		// AudioCacheUpdater 브로드캐스트
		if (this.updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.syvovia.jeonsomi.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.syvovia.jeonsomi.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.syvovia.jeonsomi.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if (this.updaterReceiver != null) {
				broadcastManager.registerReceiver(this.updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// fileDownloaderReceiver
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		// saver receiver
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing savingFile here means the final flushIfChanged() below is not skipped as a
			// duplicate of an unfinished save. That save's confirmation is no longer received.
			savingFile = "";
		}
		// loader receiver
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		// updater 리시버
		if (this.updaterReceiver != null) {
			broadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}

		// 서비스 종료 시 변경된 캐시 저장
		flushIfChanged();
		// mem
		if (cache != null) {
			// The map can remain in the static map after the service is gone, so its listeners are
			// detached here.
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;

		// finish
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		// 서비스 시작용
		if (action.equals("com.syvovia.jeonsomi.AudioCache.action.START")) {

		} else if (action.equals("com.syvovia.jeonsomi.AudioCache.action.SAVE_CACHE")) {
		// 서비스에서 캐시 저장하려는 경우
			String filename = intent.getStringExtra("com.syvovia.jeonsomi.extra.FILENAME");
			// An empty or missing name falls back to currentFile.
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}
			// ONLY_IF_CHANGED가 true이면 변경된 내용이 있을 때만 저장, false이면 무조건 저장
			if (!intent.getBooleanExtra("com.syvovia.jeonsomi.extra.ONLY_IF_CHANGED", false) || isSaveNeeded()) {
				// Without ONLY_IF_CHANGED the save runs even when nothing changed.
				saveCache(filename);
			}

		} else if (action.equals("com.syvovia.jeonsomi.AudioCache.action.LOAD_CACHE")) {
		// 캐시 불러오기만 하려는 경우
			String filename = intent.getStringExtra("com.syvovia.jeonsomi.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}
			startLoader(filename);

		} else if (action.equals("com.syvovia.jeonsomi.AudioCache.action.SET_ITEM")) {
		// 캐시 아이템 속성 변경 요청(처리하지 않음)

		} else if (action.equals("com.syvovia.jeonsomi.AudioCache.action.DOWNLOAD")) {
		// 다운로드 활성화
			startDownload(
					intent.getStringExtra("com.syvovia.jeonsomi.extra.FROM_URI"),
					intent.getBooleanExtra("com.syvovia.jeonsomi.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.syvovia.jeonsomi.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.syvovia.jeonsomi.extra.AUTOPLAY_INTENT"));

		} else if (action.equals("com.syvovia.jeonsomi.AudioCache.action.DELETE")) {
		// 캐시 비동기 삭제
			deleteCache(intent.getStringExtra("com.syvovia.jeonsomi.extra.FROM_URI"));
		}
		// START_NOT_STICKY means the system does not recreate the service after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind() for later binds.
		return true;
	}
}
