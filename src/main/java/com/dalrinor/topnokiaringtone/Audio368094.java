/*
 * Shows a list of audio tracks, plays them through a bound audio service, and lets the user set a
 * track as ringtone, notification or alarm sound after the needed permissions are granted. The
 * playlist is built from resource arrays, or it is loaded, expanded and saved by a separate
 * playlist manager service whose results come back as local broadcasts. The playlist field is
 * shared by the list adapter and the audio service, and most actions first check that the service
 * holds that same playlist. onStart binds the service and registers the receivers, and onStop
 * unbinds, unregisters and saves. Track info and permission requests are multi-step flows:
 * dialogs, background tasks and activity results carry pending state in fields until the next step
 * picks it up.
 */
package com.dalrinor.topnokiaringtone;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the playback buttons, and as the item-click and context-menu
 * listener that the PlaylistAdapter calls back with list positions.
 */
public class Audio368094 extends AndromoActivity implements View.OnClickListener,
                                                              PlaylistAdapter.ItemClickListener,
                                                              PlaylistAdapter.ContextMenuListener  {
	private static boolean initialized = true;
	/**
	 * A single static checker is shared by every instance; isParentReachable asks it with the
	 * "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Each receiver is null while unregistered. onStart creates and registers any that are null,
	 * and onStop unregisters them and sets them back to null, so a start/stop pair never registers
	 * one twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Obtained in onCreate. All three receivers go through it, so they only hear broadcasts sent
	 * inside this process.
	 */
	private LocalBroadcastManager broadcastManager;
	/** Current playlist. */
	private Playlist playlist;
	private AudioCacheApi cacheApi;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
	 * consumed once, by onServiceConnected or by refreshPlaylistAdapter, whichever first has both
	 * a playlist and a service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true and no autoPlayTrack is set, track 0 starts once the service is available;
	 * onCreate resets it to false.
	 */
	private boolean autoPlayOnConnect;

	/**
	 * Updated only by onToolbarSwatchReady, which keeps the old value when the swatch reports -1.
	 */
	private int toolbarColor;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/** True if the playlist has to be expanded by the playlist manager. */
	private boolean playlistExpandable;
	/** True if the refresh action is kept in the menu. */
	private boolean needsRefresh;
	/** MenuItem for the refresh button */
	private MenuItem refreshItem;
	/* Track Info */
	private boolean showingTrackInfo;
	/** View in the dialog layout that holds track info */
	private View trackInfoView;
	/** Track info title */
	String trackInfoTitle;
	/** Track info album */
	String trackInfoAlbum;
	/** Track info artist */
	String trackInfoArtist;
	/** Track info year */
	String trackInfoYear;
	/** Track info shoutcast  */
	String trackInfoShoutcast;
	/** Track info description */
	String trackInfoDescription;
	/** Track info scroll position */
	int trackInfoScrollY;
	/** Track info retrieval task */
	TrackInfoTask trackInfoTask;
	/** Stream info currently being retrieved */
	AudioItem pendingTrackItem;
	/**
	 * Saved and restored under the "LastBad7Html" key. differsFromLastBad compares a live stream
	 * URL against it to decide whether remote stream info is fetched.
	 */
	volatile String lastBadUrl;
	/**
	 * Last text put in the title view; it survives recreation through the "StatusText" key.
	 */
	private String statusText;
	/** Remember the last rotation to prevent pausing on orientation changes. */
	private int initialRotation = -1;

	/** True while the audio service is bound. */
	private boolean serviceBound = false;
	/** True once binding to the audio service was requested. */
	private boolean bindRequested = false;

	/** If true then there is no issue setting this file as a ringtone. */
	private boolean ringtoneAllowed = true;
	/** If true then there is no issue setting this file as a notification sound. */
	private boolean notificationAllowed = true;
	/** If true then there is no issue setting this file as an alarm sound. */
	private boolean alarmAllowed = true;
	/** If true then the user has the option of sharing this file. */
	private boolean shareAllowed = true;
	/** If true then a Share item is permanently displayed (not on the overflow). */
	private boolean shareActionEnabled = true;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * seekBar and titleView are cleared in onStop; titleView is looked up again lazily the next
	 * time setStatusText runs.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	/**
	 * One Toast is reused by setRepeatMode, so repeated taps replace its text instead of queuing
	 * new toasts.
	 */
	private Toast toast = null;
	private int unsetPosition = -536870913;
	private int unsetDuration = -536870913;
	/** Flips back and forth with visibility to make it appear to be blinking. */
	private boolean timeLabelVisible = false;
	/**
	 * Created on the thread that builds the activity, the main thread, so runnables posted to it
	 * can touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	/** Player that plays the sound file to the audio sound board. */
	AudioService audioService;
	/** Binder to the pre-cache/downloader service. */
	private AudioCacheService cacheService;
	/** Set when the caching service is bound. */
	private boolean cacheBound;
	/** If true, then we need to start a progress indicator when the option menu is created again. */
	private boolean startProgressOnOptionsMenuReady;
	/** Handler to the current file cache syncing task. */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Resolved once in onCreate and used for the fallback share text that names the app.
	 */
	private int appNameId = -1;
	/**
	 * permissionRequestCode and pendingTrackIndex form one pending request: the code is the
	 * context-menu group (1 ringtone, 2 notification, 3 alarm) and the index is the track. Both
	 * are -1 when nothing is pending, and every result, refusal or cancel path resets both.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause, so
	 * onDestroy and onUserLeaveHint can tell a configuration change from a real exit and keep
	 * playback running across it.
	 */
	private boolean retainingInstance;

	/**
	 * Binding result for the audio service. A non-empty service playlist that matches ours is
	 * adopted, so the list, the adapter and the service share one instance. A non-matching one is
	 * kept; only a null or empty service playlist is replaced by ours. Pending auto play starts
	 * only after this.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder only carries a reference to the service, so audioService can still be
			// null here; the check below skips all playlist handling in that case.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist != null && servicePlaylist.size() != 0) {
					if(playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						// Player type 1 with auto play off is the same pair that every hand-over
						// in this class sets before or after giving the service a playlist.
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				}
				// A specific track wins over autoPlayOnConnect. For example, with autoPlayTrack 3
				// and autoPlayOnConnect true, track 3 plays, both are cleared, and the return
				// keeps track 0 from also starting.
				if(autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnConnect = false;
					return;
				}
				if(autoPlayOnConnect) {
					playTrack(0);
					autoPlayOnConnect = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	/**
	 * On connect, the service is given the shared "audio_cache.dat" contents to merge and is then
	 * pointed at this activity's own cache file; cacheBound marks that cacheService may be called
	 * directly.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			cacheService.mergeCache("audio_cache.dat");
			cacheService.setCurrentFile("Audio368094_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheApi = null;
		}
	};

	/** Used to cycle the current time view through its paces. */
	private BlinkTimer timeLabelBlinker = new BlinkTimer(new Runnable() {
		// Each run flips the time label. timeLabelVisible starts false, so the first run hides the
		// label and sets the flag to true, and the second run shows it again.
		public void run() {
			if(currentTimeView != null) {
				currentTimeView.setVisibility(timeLabelVisible ? View.VISIBLE : View.INVISIBLE);
				timeLabelVisible = !timeLabelVisible;
			}
		}});

	/** Used as a periodic clock tick while playing. */
	private Runnable positionUpdater = new Runnable() {
		// Reads the position from the service and shows it on the seek bar and time label, where
		// -1 shows as "0:00". The runnable re-posts itself one second later only while the service
		// is playing, so the chain ends on its own after pause or stop.
		public void run() {
			if(audioService != null) {
				if(seekBar != null) {
					final int position = audioService.getPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						// Posted on the seek bar itself. Once onStop clears seekBar, the next run
						// finds it null and does not post again.
						seekBar.postDelayed(positionUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds share text from an item. A title is followed by the non-empty album, artist and year
	 * in parentheses, and the URL is appended for shareable items. For example, title "T", no
	 * album, artist "A", year "Y" gives "T (A, Y)". With no title, the text is the URL or nothing.
	 */
	private String buildTrackLabel(AudioItem item) {
		String text = "";
		if(item != null) {
			String title = item.title;
			if(title != null && title.length() > 0) {
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				// Only the parts that are present are joined with ", ", so no stray comma or empty
				// parentheses appear.
				if(hasAlbum || hasArtist || hasYear) {
					String label = title + " (";
					if(hasAlbum) {
						label += album;
						if(hasArtist) {
							label += ", " + artist;
						}
						if(hasYear) {
							label += ", " + year;
						}
					} else if(hasArtist) {
						label += artist;
						if(hasYear) {
							label += ", " + year;
						}
					} else if(hasYear) {
						label += year;
					}
					title = label + ")";
				}
				if(item.isShareable()) {
					text = (title.length() > 0 ? title + " " : title) + item.url;
				} else {
					text = title;
				}
			} else {
				String url = item.url;
				if(url != null && url.length() > 0) {
					text = item.url;
				}
			}
		}
		// The text, even when empty, is always wrapped in the listening_to format string.
		return getString(com.dalrinor.topnokiaringtone.R.string.listening_to, text);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.dalrinor.topnokiaringtone.R.string.Audio368094_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.dalrinor.topnokiaringtone.R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int actionBarColor, int optionsBackgroundColor) {
		// -1 from the swatch means no color, so the earlier toolbarColor stays.
		if(actionBarColor != -1) {
			toolbarColor = actionBarColor;
		}
	}

	@Override
	protected void setContentView() {
		setContentView(com.dalrinor.topnokiaringtone.R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Called by recyclerView when the user clicks on an item
	 * @param position
	 *        int with the index of the item clicked on
	 */
	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1) during a layout change, are
		// ignored.
		if(position < 0) return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Handler for the context menu that appears when the user presses on an audio track.
	 * @param menu
	 *        ContextMenu to modify
	 * @param position
	 *        int with the numeric position in the list of the current item
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Builds the long-press menu. Each added entry uses its action as the group ID (1 to 4)
		// and the track's list position as the item ID; onContextItemSelected reads both back.
		if(playlist == null || !playlist.isValidIndex(position)) return;

		AudioItem item = playlist.getItem(position);
		if(item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(com.dalrinor.topnokiaringtone.R.string.audio_context_menu_title);
		}

		// The ringtone entry appears only on devices with a phone radio, as judged by
		// isCellularPhone.
		if(ringtoneAllowed && isCellularPhone()) {
			menu.add(1, position, 0, com.dalrinor.topnokiaringtone.R.string.audio_context_menu_ringtone);
		}
		if(notificationAllowed) {
			menu.add(2, position, 0, com.dalrinor.topnokiaringtone.R.string.audio_context_menu_notification_sound);
		}
		if(alarmAllowed) {
			menu.add(3, position, 0, com.dalrinor.topnokiaringtone.R.string.audio_context_menu_alarm_sound);
		}

		if(shareAllowed) {
			menu.add(4, position, 0, com.dalrinor.topnokiaringtone.R.string.audio_context_menu_share);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 is the system write-settings screen opened by checkWriteSettingsPermission.
		// If the permission is now granted and a request is pending, the flow continues with the
		// storage check; otherwise the pending pair is dropped.
		switch(requestCode) {
			case 50: {
				if(canWriteSettings()) {
					if(permissionRequestCode != -1 && pendingTrackIndex != -1) {
						checkStoragePermission(permissionRequestCode, pendingTrackIndex);
					}
				} else {
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
			} break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		int id;
		if(view != null) {
			id = view.getId();
		} else {
			return;
		}
		// Hands the list to the service and sends an explicit play intent for the list's current
		// index, or 0 with no playlist. The service is started, not just bound, so playback can
		// outlive the binding.
		if(id == com.dalrinor.topnokiaringtone.R.id.play) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int index = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.dalrinor.topnokiaringtone.extra.TRACK_INDEX", index);
				intent.putExtra("com.dalrinor.topnokiaringtone.extra.PLAYER_TYPE", 1);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if(id == com.dalrinor.topnokiaringtone.R.id.pause) {
			if(audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if(id == com.dalrinor.topnokiaringtone.R.id.stop) {
			if(audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if(id == com.dalrinor.topnokiaringtone.R.id.prev) {
			// When the service holds this playlist, previous and next go to the service. Otherwise
			// only the list's selection moves and the list redraws; nothing starts playing.
			if(isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if(playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, com.dalrinor.topnokiaringtone.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if(id == com.dalrinor.topnokiaringtone.R.id.next) {
			if(isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if(playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, com.dalrinor.topnokiaringtone.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if(id == com.dalrinor.topnokiaringtone.R.id.indicator_shuffle) {
			final Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				getString(com.dalrinor.topnokiaringtone.R.string.audio_shuffle_is_on);
			} else {
				getString(com.dalrinor.topnokiaringtone.R.string.audio_shuffle_is_off);
			}
		} else if(id == com.dalrinor.topnokiaringtone.R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and shows a
			// toast naming the new mode.
			switch(repeatMode) {
				default:
					return;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.dalrinor.topnokiaringtone.R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.dalrinor.topnokiaringtone.R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(com.dalrinor.topnokiaringtone.R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An item ID of -1 is not a track position, so the event goes to the superclass.
		final int itemId = item.getItemId();
		if(itemId == -1) return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		// Dispatches on the group. onCreateItemContextMenu adds groups 1 to 4; the other groups
		// are handled here as well. The item ID is always used as a track index.
		switch(groupId) {
			case 6: { // Track info
				if(playlist == null) break;
				AudioItem audioItem = playlist.getItem(itemId);
				if(audioItem == null) break;
				audioItem.source.isLive();
				// The item is parked in pendingTrackItem and progress dialog 3 is shown;
				// onPrepareDialog for that dialog starts the actual info lookup.
				pendingTrackItem = audioItem;
				showDialog(3);
			} break;
			case 11: { // Queue item
				if(playlist == null) break;
				AudioItem audioItem = playlist.getItem(itemId);
				if(audioItem == null || !audioItem.isCacheable() || audioItem.source.isLive()) break;
				// Queue: builds a PLAY pending intent that the cache service fires after the
				// download. Each pending intent gets a fresh request code from IdGenerator,
				// because Android treats pending intents that differ only in extras as the same
				// one.
				final int actionId = IdGenerator.next();
				final Playlist currentPlaylist = playlist;
				final String currentTitle = audioItem.title;
				Intent intent = new Intent("com.dalrinor.topnokiaringtone.audio.action.PLAY", null, this, AudioService.class);
				intent.putExtra("com.dalrinor.topnokiaringtone.extra.TRACK_INDEX", itemId);
				intent.putExtra("com.dalrinor.topnokiaringtone.extra.PLAYER_TYPE", 1);
				if(currentPlaylist != null) {
					intent.putExtra("com.dalrinor.topnokiaringtone.extra.PLAYLIST_ID", currentPlaylist.id);
				}
				intent.putExtra("com.dalrinor.topnokiaringtone.extra.PLAYLIST_MANAGER_PREFIX", Audio368094_PlaylistManager.getPrefix());
				if(currentTitle != null && !currentTitle.isEmpty()) {
					intent.putExtra("com.dalrinor.topnokiaringtone.extra.TITLE", currentTitle);
				}
				final String playlistFilename = "Audio368094_playlist.json";
				// A nested pending intent lets the audio service reload this activity's playlist
				// file through the playlist manager before it plays.
				Intent loadIntent = Audio368094_PlaylistManager.createLoadIntent(this, playlistFilename);
				PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
				intent.putExtra("com.dalrinor.topnokiaringtone.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
				PendingIntent pendingIntent = PendingIntent.getService(this, actionId, intent, 0);
				// Without a pending intent the download is not started; the error toast is shown
				// and the event still counts as handled.
				if(pendingIntent == null) {
					Toast.makeText(this, com.dalrinor.topnokiaringtone.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
				// A bound cache service is called directly. Otherwise an explicit DOWNLOAD intent
				// starts the service with the same URL, auto-play flag and pending intent as
				// extras.
				if(cacheService != null) {
					cacheService.startDownload(audioItem.url, false, true, pendingIntent);
				} else {
					Intent cacheServiceIntent = new Intent("com.dalrinor.topnokiaringtone.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					cacheServiceIntent.putExtra("com.dalrinor.topnokiaringtone.extra.FROM_URI", audioItem.url);
					cacheServiceIntent.putExtra("com.dalrinor.topnokiaringtone.extra.AUTOPLAY", true);
					cacheServiceIntent.putExtra("com.dalrinor.topnokiaringtone.extra.AUTOPLAY_INTENT", pendingIntent);
					startService(cacheServiceIntent);
				}
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			case 12: { // Cache item
				if(playlist == null) break;
				AudioItem audioItem = playlist.getItem(itemId);
				if(audioItem == null || !audioItem.isCacheable() || audioItem.source.isLive()) break;
				// Cache: downloads without auto play, either directly or through a DOWNLOAD intent
				// with AUTOPLAY set to false.
				if(cacheService != null) {
					cacheService.download(audioItem.url);
				} else {
					Intent intent = new Intent("com.dalrinor.topnokiaringtone.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.dalrinor.topnokiaringtone.extra.FROM_URI", audioItem.url);
					intent.putExtra("com.dalrinor.topnokiaringtone.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case 13: { // Stop download
				// Stop download needs a bound cache service; without one the case breaks and still
				// reports the event as handled.
				if(playlist == null || cacheService == null) break;
				AudioItem audioItem = playlist.getItem(itemId);
				if(audioItem == null) break;
				cacheService.cancelDownload(audioItem.url);
				return true;
			}
			case 14: // Play track
			case 15: {
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			case 16: { // Pause
				// Pause and stop act only when the service holds this playlist and the chosen item
				// is its current track.
				if(audioService == null || playlist == null || !(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) break;
				audioService.playerType = 1;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
				return true;
			}
			case 17: { // Stop
				if(audioService == null || playlist == null || !(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) break;
				audioService.playerType = 1;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
				return true;
			}
			case 18: { // Reset
				if(audioService == null || playlist == null) break;
				// Reset: for the playing track it resets the player and also zeroes the cached
				// progress when the cache service is bound. For other tracks it only zeroes the
				// progress, and only when the cache service is bound. The list redraws only after
				// a reset.
				boolean reset = false;
				if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					audioService.reset();
					if(cacheService != null) {
						cacheService.setProgress(playlist.getUrl(itemId), 0);
					}
					reset = true;
				} else if(cacheService != null) {
					cacheService.setProgress(playlist.getUrl(itemId), 0);
					reset = true;
				}
				if(reset) {
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			} break;
			case 19: { // Delete item
				if(playlist == null) break;
				AudioItem audioItem = playlist.getItem(itemId);
				if(audioItem == null) break;
				if(cacheService != null) {
					cacheService.deleteFromCache(audioItem.url);
				} else {
					Intent intent = new Intent("com.dalrinor.topnokiaringtone.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.dalrinor.topnokiaringtone.extra.FROM_URI", audioItem.url);
					startService(intent);
				}
				return true;
			}
			// Groups 1 to 3 share one chain: the write-settings permission first (API 23 and up),
			// then the storage permission, and then setAsRingtone with the matching
			// RingtoneManager type.
			case 1: {
				if(ringtoneAllowed) {
					if(canWriteSettings()) {
						checkStoragePermission(1, itemId);
					} else {
						checkWriteSettingsPermission(1, itemId);
					}
					return true;
				}
			} break;
			case 2: {
				if(notificationAllowed) {
					if(canWriteSettings()) {
						checkStoragePermission(2, itemId);
					} else {
						checkWriteSettingsPermission(2, itemId);
					}
					return true;
				}
			} break;
			case 3: {
				if(alarmAllowed) {
					if(canWriteSettings()) {
						checkStoragePermission(3, itemId);
					} else {
						checkWriteSettingsPermission(3, itemId);
					}
					return true;
				}
			} break;
			case 4: { // Share
				Intent shareIntent = null;
				if(shareAllowed) {
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if(audioItem != null) {
							String text = buildTrackLabel(audioItem);
							// Fallback text naming the app when the label for the item came out
							// empty.
							if(text.length() == 0) {
								text = getString(com.dalrinor.topnokiaringtone.R.string.listening_to, ResourceNames.getAppName(this, appNameId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, com.dalrinor.topnokiaringtone.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, com.dalrinor.topnokiaringtone.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
			} break;
			// Unknown groups go to the superclass.
			default: {
				return super.onContextItemSelected(item);
			}
		}
		// Cases that break fall through to here, so they are reported as handled even when their
		// guard stopped them.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(com.dalrinor.topnokiaringtone.R.string.Audio368094_activity_title);

		// The list and its layout manager are set up before any playlist is built, so
		// refreshPlaylistAdapter can attach the adapter and restore the scroll position.
		recyclerView = findViewById(com.dalrinor.topnokiaringtone.R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(appNameId == -1) {
			appNameId = ResourceNames.getAppNameId(this);
		}

		boolean restoringTrackInfo;
		// restoringTrackInfo turns true when the info dialog was open or an info lookup was still
		// pending at save time; it decides the load age below.
		if(savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setStatusText(statusText);
			}
			startProgressOnOptionsMenuReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		if(intent != null) {
			// Read before the playlist load starts, so the first adapter refresh or service
			// connection can act on it.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnConnect = false;

		// When the manager is idle, an expandable playlist is loaded from its saved JSON with a
		// maximum age of 86400000 ms (24 × 60 × 60 × 1000, one day), or with 0 while track info is
		// being shown or restored. A playlist that cannot be expanded is built right here from the
		// resource arrays.
		if(!Audio368094_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, com.dalrinor.topnokiaringtone.R.array.Audio368094_track_types, com.dalrinor.topnokiaringtone.R.array.Audio368094_track_files);
			if(playlistExpandable) {
				needsRefresh = true;
				startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio368094/playlist_835152_495624_368094";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, com.dalrinor.topnokiaringtone.R.array.Audio368094_track_files,
					com.dalrinor.topnokiaringtone.R.array.Audio368094_track_titles,
					com.dalrinor.topnokiaringtone.R.array.Audio368094_track_descriptions,
					com.dalrinor.topnokiaringtone.R.array.Audio368094_track_types);
				// Modes come from the preferences, so a rebuilt list keeps the user's repeat
				// choice.
				resourceExpander.loadMode = Playlist.LoadMode.MANUAL;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.className = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// The manager is already busy. On a fresh start the flags are recomputed, while a
			// restored state keeps its saved flags. The spinner only runs for an expansion.
			if(savedInstanceState == null) {
				needsRefresh = playlistExpandable = Playlist.isExpandable(this, com.dalrinor.topnokiaringtone.R.array.Audio368094_track_types, com.dalrinor.topnokiaringtone.R.array.Audio368094_track_files);
			}
			if(Audio368094_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys then control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = findViewById(com.dalrinor.topnokiaringtone.R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);

		// The rotation at creation is kept for onPause, which stops audio only when the rotation
		// has not changed.
		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			initialRotation = display.getRotation();
		}
	}

	private void setStatusText(String text) {
		// Kept even when no title view exists yet, so onSaveInstanceState still saves the latest
		// text.
		statusText = text;
		if(titleView == null) {
			titleView = findViewById(com.dalrinor.topnokiaringtone.R.id.track_title);
		}
		if(titleView != null) {
			titleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if(currentTimeView == null) {
			currentTimeView = findViewById(com.dalrinor.topnokiaringtone.R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			case 2: {
				// The inflated view is kept so that onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Both OK and cancel clear showingTrackInfo, so a closed dialog is not
							// brought back after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			}
			case 3: {
				ProgressDialog trackInfoProgress = new ProgressDialog(this);
				trackInfoProgress.setMessage(getString(com.dalrinor.topnokiaringtone.R.string.getting_track_info));
				trackInfoProgress.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running lookup and removes dialog 3,
				// so the next showDialog(3) builds a fresh one. Nothing happens when no task
				// exists.
				trackInfoProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if(trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return trackInfoProgress;
			}
			default: {
				return super.onCreateDialog(id);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
		// With shareActionEnabled the share item is pinned to the toolbar with its own icon;
		// otherwise it is removed from the menu.
		if(shareActionEnabled) {
			MenuItem shareItem = menu.findItem(com.dalrinor.topnokiaringtone.R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(com.dalrinor.topnokiaringtone.R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(com.dalrinor.topnokiaringtone.R.id.share);
		}

		// The refresh item is kept only when needsRefresh is set. A spinner requested before the
		// menu existed is started now that the item can be found.
		if(needsRefresh) {
			refreshItem = menu.findItem(com.dalrinor.topnokiaringtone.R.id.refresh);
			if(startProgressOnOptionsMenuReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(com.dalrinor.topnokiaringtone.R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		// The content ad is reloaded into the same layout that onCreate filled.
		super.onDelayedAdLoad();

		LinearLayout layout = findViewById(com.dalrinor.topnokiaringtone.R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
	}

	@Override
	protected void onDestroy() {
		// Playback stops on a real destroy but not during a configuration change, when
		// retainingInstance is true.
		if(audioService != null && !retainingInstance && audioService.isPlaying()) {
			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		}

		// The pending lookup is cancelled so its callback cannot show dialogs on a destroyed
		// activity.
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handled stays true for items dealt with here; the others go to the superclass.
		boolean handled = true;
		int id = item.getItemId();
		switch(id) {
			case com.dalrinor.topnokiaringtone.R.id.goto_current_track: {
				Toast.makeText(this, com.dalrinor.topnokiaringtone.R.string.no_current_track, Toast.LENGTH_LONG).show();
			} break;
			case com.dalrinor.topnokiaringtone.R.id.refresh: {
				// The scroll position is saved first, so refreshPlaylistAdapter can return to it
				// after the expanded list arrives.
				saveListIndex();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
			} break;
			case com.dalrinor.topnokiaringtone.R.id.repeat_mode_all: {
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
			} break;
			case com.dalrinor.topnokiaringtone.R.id.repeat_mode_off: {
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
			} break;
			case com.dalrinor.topnokiaringtone.R.id.repeat_mode_single: {
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
			} break;
			case com.dalrinor.topnokiaringtone.R.id.share: {
				String text = "";
				// Share text prefers the service's now-playing text, unless it is the no_track
				// placeholder, and appends the URL of a shareable current item. Without a current
				// service track it uses the list's current item, and failing that the app name.
				if(audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0 && !title.equals(getString(com.dalrinor.topnokiaringtone.R.string.no_track))) {
						text = getString(com.dalrinor.topnokiaringtone.R.string.listening_to, title);
					}

					final AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.isShareable()) {
						if(text.length() > 0) {
							text += " ";
						}
						text += currentItem.url;
					}
				} else {
					if(playlist != null && playlist.getCurrentIndex() != -1) {
						text = buildTrackLabel(playlist.getCurrentItem());
					}
				}
				if(text.length() == 0) {
					text = getString(com.dalrinor.topnokiaringtone.R.string.listening_to, ResourceNames.getAppName(this, appNameId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
			} break;
			// Shuffle entries are not handled here and go to the superclass.
			case com.dalrinor.topnokiaringtone.R.id.shuffle_mode_off:
			case com.dalrinor.topnokiaringtone.R.id.shuffle_mode_on: {
				handled = false;
			} break;
			case com.dalrinor.topnokiaringtone.R.id.stop: {
				if(audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} break;
			default: {
				handled = false;
			} break;
		}
		if(handled) {
			return true;
		} else {
			if(super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stop audio unless the activity is only being rotated.
		if(audioService != null && audioService.isPlaying()) {
			// Stops playback only when the rotation equals the one from onCreate. For example,
			// created at ROTATION_0 and paused at ROTATION_90, the pause is treated as a rotation
			// and audio keeps playing.
			final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if(display != null) {
				final int rotation = display.getRotation();
				if(initialRotation == rotation) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
		}

		// The scroll position is saved on every pause. The retain flag is reset so that a later
		// non-configuration destroy stops audio.
		saveListIndex();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case 2: {
				// Fills the info dialog from the trackInfo fields. The title falls back to
				// track_has_no_title, and each of artist, album, year, stream data and description
				// shows its heading, divider and text only when non-empty, and is GONE otherwise.
				if(!showingTrackInfo || trackInfoView == null) return;

				TextView titleText = trackInfoView.findViewById(com.dalrinor.topnokiaringtone.R.id.title_text);
				if(titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(com.dalrinor.topnokiaringtone.R.string.track_has_no_title));
				}

				View artistHeadingView = trackInfoView.findViewById(com.dalrinor.topnokiaringtone.R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(com.dalrinor.topnokiaringtone.R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(com.dalrinor.topnokiaringtone.R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if(artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if(artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if(artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if(artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if(artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeadingView = trackInfoView.findViewById(com.dalrinor.topnokiaringtone.R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(com.dalrinor.topnokiaringtone.R.id.album_line);
				TextView albumText = trackInfoView.findViewById(com.dalrinor.topnokiaringtone.R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if(albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if(albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if(albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if(albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if(albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeadingView = trackInfoView.findViewById(com.dalrinor.topnokiaringtone.R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(com.dalrinor.topnokiaringtone.R.id.year_line);
				TextView yearText = trackInfoView.findViewById(com.dalrinor.topnokiaringtone.R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if(yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if(yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if(yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if(yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if(yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingView = trackInfoView.findViewById(com.dalrinor.topnokiaringtone.R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(com.dalrinor.topnokiaringtone.R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(com.dalrinor.topnokiaringtone.R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if(shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if(shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if(shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if(shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if(shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingView = trackInfoView.findViewById(com.dalrinor.topnokiaringtone.R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(com.dalrinor.topnokiaringtone.R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(com.dalrinor.topnokiaringtone.R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if(descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if(descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = trackInfoView.findViewById(com.dalrinor.topnokiaringtone.R.id.scrollview);
						if(scrollView != null) {
							// Must post so that we can have a layout set the
							// scroll area.
							scrollView.post(new Runnable() {
								public void run() {
									// Uses trackInfoScrollY, which onSaveInstanceState captured,
									// so a recreated dialog reopens at the same scroll spot.
									scrollView.scrollTo(0, trackInfoScrollY);
								}});
						}
					}
				} else {
					if(descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if(descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if(descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			} break;
			case 3: {
				// With no pending item there is nothing to look up, so removing the progress
				// dialog is posted to run after this prepare call returns.
				final AudioItem item = pendingTrackItem;
				if(item == null) {
					if(handler != null) {
						handler.post(new Runnable() {
							public void run() {
								removeDialog(3);
							}});
					}
					break;
				}
				// Live stream info is fetched only when the URL differs from lastBadUrl. For the
				// same URL the dialog shows the item's own data with no stream metadata.
				final boolean live = item.source.isLive();
				if(live) {
					final boolean shouldLoad = differsFromLastBad(item.url);
					if(shouldLoad) {
						pendingTrackItem = item;
						final RemoteTrackInfoTask.InfoListener listener = new RemoteTrackInfoTask.InfoListener() {
							@Override
							public void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
								onTrackInfoReady(item, shoutcastInfo);
							}
						};
						RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(listener);
						// The task is stored so the progress dialog's cancel listener and
						// onDestroy can cancel it.
						trackInfoTask = remoteTrackInfoTask;
						remoteTrackInfoTask.execute(item.url);
					} else {
						onTrackInfoReady(item, ShoutcastInfo.empty());
					}
				} else {
					pendingTrackItem = item;
					// The listener posts its UI work to the handler, so dialog changes run on the
					// main thread whichever thread calls onTrackInfo.
					final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(final String title, final String album, final String artist, final String year) {
							// Lookup state is cleared at once. The dialog swap is posted, showing
							// the found title or the item's own title, the item's description and
							// no stream data.
							trackInfoTask = null;
							pendingTrackItem = null;
							if(handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(3);
										trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}});
							}
						}
					};
					// Assets are opened from the playlist folder when one is set. For example,
					// folder "sounds" and URL "a.mp3" open "sounds/a.mp3", and an empty folder
					// opens "a.mp3".
					if(item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;
						try {
							String localFile = item.url;
							final String folder = playlist != null ? playlist.folder : null;
							if(folder != null && !"".equals(folder)) {
								localFile = folder + "/" + localFile;
							}
							AssetFileDescriptor assetFileDescriptor = this.getAssets().openFd(localFile);
							assetInfoTask.execute(assetFileDescriptor);
						} catch(IOException ex) {
							// If the asset cannot be opened, the info dialog still appears, filled
							// only from the item's own title and description.
							ex.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if(handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(3);
										applyTrackInfo(item, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}});
							}
						}
					} else {
						// Non-asset items pass their URL to LocalTrackInfoTask, which reports back
						// through the same callback.
						LocalTrackInfoTask localTrackInfoTask = new LocalTrackInfoTask(callback);
						trackInfoTask = localTrackInfoTask;
						localTrackInfoTask.execute(item.url);
					}
				}
			} break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the repeat sub-menu entry that matches the stored mode; any unknown mode is shown
		// as off.
		MenuItem repeatItem = menu.findItem(com.dalrinor.topnokiaringtone.R.id.repeat_mode);
		if(repeatItem != null) {
			SubMenu submenu = repeatItem.getSubMenu();
			if(submenu != null) {
				int id;
				Playlist.RepeatMode repeat = getRepeatMode();
				switch(repeat) {
					default:
					case OFF:
						id = com.dalrinor.topnokiaringtone.R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = com.dalrinor.topnokiaringtone.R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = com.dalrinor.topnokiaringtone.R.id.repeat_mode_all;
						break;
				}
				MenuItem menuItem = submenu.findItem(id);
				if(menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request codes match the context-menu groups. When granted, the pending track is set
		// with the matching type. The pending pair is cleared for every code, including ones
		// passed to the superclass.
		switch(requestCode) {
			case 1: {
				if(grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			} break;
			case 2: {
				if(grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			} break;
			case 3: {
				if(grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			} break;
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			} break;
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed here. An EXPANDED status triggers a fresh
		// expansion, SAVED reloads with a one-day maximum age, and any other status leaves the
		// list alone.
		if(playlistExpandable) {
			AdManager.refresh();
			// Reload the playlist in case the list becomes invalid.
			final PlaylistStatus status = Audio368094_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Called when the activity is recreated for a configuration change; see retainingInstance.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// A pending info item is saved so that onCreate can mark track info as being restored and
		// avoid the one-day load.
		if(pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows; otherwise the
		// last stored value is saved.
		if(showingTrackInfo) {
			if(trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(com.dalrinor.topnokiaringtone.R.id.scrollview);
				if(scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressOnOptionsMenuReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// bindRequested guards against a second bind, since onStart can run again before a
		// connection arrives. BIND_AUTO_CREATE creates the service if it is not running.
		playerType = PodcastPreferences.getPlayerType(this);
		if(!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.dalrinor.topnokiaringtone.soundboard.action.START", null, this, SoundboardService.class);
			intent.putExtra("com.dalrinor.topnokiaringtone.extra.PLAYER_TYPE", 1);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if(audioReceiver == null) {
			// Audio service broadcasts: state, now-playing text, position, track change and error.
			IntentFilter filter = new IntentFilter("com.dalrinor.topnokiaringtone.broadcast.STATE_CHANGED");
			filter.addAction("com.dalrinor.topnokiaringtone.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalrinor.topnokiaringtone.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalrinor.topnokiaringtone.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalrinor.topnokiaringtone.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalrinor.topnokiaringtone.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalrinor.topnokiaringtone.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if(playlistReceiver == null) {
			// Playlist manager results for this activity: loaded, not loaded, saved, expanded and
			// error.
			IntentFilter filter = new IntentFilter("com.dalrinor.topnokiaringtone.Audio368094.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalrinor.topnokiaringtone.Audio368094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalrinor.topnokiaringtone.Audio368094.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalrinor.topnokiaringtone.Audio368094.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalrinor.topnokiaringtone.Audio368094.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved on stop unless the manager is already saving or expanding it.
		if(playlistExpandable && !Audio368094_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if(bindRequested) {
			// unbindService uses the same connection object that was bound, and both flags reset
			// so the next onStart binds again.
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if(audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// View references are dropped; the seek bar's update chain stops once it finds seekBar
		// null.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
		// Leaving by Home or a similar user action stops playback, except during a configuration
		// change.
		if(audioService != null && !retainingInstance && audioService.isPlaying()) {
			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		}
	}

	/**
	 * Receives the RINGTONE_SET and ERROR broadcasts registered in onStart.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Receives intents from SetRingtoneService.
		 * @param context
		 *        Context of the current process
		 * @param intent
		 *        The intent sent from the ringtone service with a broadcast
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!"com.dalrinor.topnokiaringtone.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dalrinor.topnokiaringtone.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if("com.dalrinor.topnokiaringtone.Audio368094.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, because it compares the service's list
				// with the old playlist. The service adopts the new list when it had none or held
				// the same one.
				final boolean applyToAudioService =
					audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist));

				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loaded = Audio368094_PlaylistManager.getCurrentPlaylist();
				if(loaded != null) {
					playlist = loaded;
					// The repeat and shuffle modes always come from the preferences.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);

					refreshPlaylistAdapter();
					// Saved right after loading.
					savePlaylist();

					if(applyToAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			} else if("com.dalrinor.topnokiaringtone.Audio368094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			} else if("com.dalrinor.topnokiaringtone.Audio368094.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean applyToAudioService =
					audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expanded = Audio368094_PlaylistManager.getCurrentPlaylist();
				if(expanded != null) {
					playlist = expanded;
					// The repeat and shuffle modes always come from the preferences.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);

					// No save call here: expandPlaylist already asked the manager to save after
					// expanding.
					refreshPlaylistAdapter();

					if(applyToAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}

				stopRefreshAnimation();
			} else if("com.dalrinor.topnokiaringtone.Audio368094.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if("com.dalrinor.topnokiaringtone.Audio368094.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status arrives as an enum name. PlaylistStatus.valueOf throws
				// IllegalArgumentException for a name it does not know, and only an expansion
				// error stops the spinner.
				String text = intent.getStringExtra("com.dalrinor.topnokiaringtone.PlaylistManager.extra.STATUS");
				if(text != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(text);
					switch(status) {
						case ERROR_LOADING:
						case ERROR_SAVING: {

						} break;
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
						} break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/** Handles broadcasts from the audio service. */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Every broadcast is ignored unless the service holds this activity's playlist, so
			// another list's playback cannot change this screen.
			if(!isCurrentPlaylistPlaying()) {
				return;
			} else if("com.dalrinor.topnokiaringtone.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.dalrinor.topnokiaringtone.extra.STATE");
				intent.getIntExtra("com.dalrinor.topnokiaringtone.extra.PLAYER_TYPE", 0);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.dalrinor.topnokiaringtone.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					// A missing position extra reads as 0, which shows "0:00".
					final int position = intent.getIntExtra("com.dalrinor.topnokiaringtone.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if("com.dalrinor.topnokiaringtone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if("com.dalrinor.topnokiaringtone.broadcast.TRACK_CHANGED".equals(action)) {
			} else if("com.dalrinor.topnokiaringtone.broadcast.ERROR".equals(action)) {
				// Error messages take the place of the track title text and are kept in
				// statusText.
				String text = intent.getStringExtra("com.dalrinor.topnokiaringtone.extra.ERROR_MESSAGE");
				if(text != null) {
					setStatusText(text);
				}
			}
		}
	}

	/** Brings the cache states of the playlist items in line with the files and the player. */
	final class CacheSyncTask extends AsyncTask {
		Audio368094 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// With a service, each item's cache record is reconciled with the file on disk, queued
			// items are downloaded when queue sync is on, stale PLAYING or STREAMING states become
			// STOPPED, and the current track gets its state from the player. Without a service
			// only the downloaded flag is reconciled.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if(currentPlaylist != null && activity.cacheService != null) {
				boolean cachingEnabled = CacheSettings.isEnabled();
				boolean downloadAllowed = CacheSettings.isQueueSyncEnabled();
				if(activity.audioService != null) {
					boolean playlistInService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service holds another list, an empty item is used so no entry
					// counts as current.
					AudioItem currentItem = playlistInService ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for(int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if(audioItem != null) {
							String url = audioItem.url;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if(activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// The downloaded flag survives only while caching is enabled and
								// the file exists. A record in state DOWNLOADED without the flag
								// gets the flag if the file is present, or falls back to NONE.
								if(cacheItem.cached) {
									// For example, a record marked cached whose file was deleted,
									// or any cached record while caching is off, loses its flag
									// and sets changed.
									if(!(cachingEnabled && activity.cachedFileExists(cacheItem.filePath))) {
										activity.cacheService.setCached(url, false);
										changed = true;
									}
								} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if(cachingEnabled && activity.cachedFileExists(cacheItem.filePath)) {
										activity.cacheService.setCached(url, true);
									} else {
										activity.cacheService.setState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if(downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if(audioItem.isCacheable() && !audioItem.source.isLive()) {
										activity.cacheService.download(audioItem.url);
									}
								} else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistInService || !isCurrent)) {
									activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track is written as STREAMING, PLAYING or PAUSED. A
							// stopped player leaves the record unchanged through the continue.
							if(playlistInService && isCurrent) {
								CacheItem.CacheState playState;
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										playState = CacheItem.CacheState.STREAMING;
									} else {
										playState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if(!activity.audioService.isPaused()) {
										continue;
									}
									playState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setState(url, playState);
								changed = true;
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					for(int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if(audioItem != null) {
							String url = audioItem.url;
							if(activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if(cacheItem.cached) {
									if(cachingEnabled && activity.cachedFileExists(cacheItem.filePath)) {
										continue;
									}
									activity.cacheService.setCached(url, false);
								} else {
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if(cachingEnabled && activity.cachedFileExists(cacheItem.filePath)) {
										activity.cacheService.setCached(url, true);
									} else {
										activity.cacheService.setState(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// The flag goes to onPostExecute as a Boolean.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// The list redraws only when some record changed and the task was not cancelled.
			if(!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private boolean cachedFileExists(String path) {
		// False for a null or empty path or an unbound cache service; otherwise the stored path is
		// turned into a full file path by the cache service and checked on disk.
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * True only for a non-null URL that differs from lastBadUrl.
	 */
	private boolean differsFromLastBad(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * Drops the adapter onto the recycler view or hands it the current playlist, then starts
	 * any pending auto play.
	 */
	private void refreshPlaylistAdapter() {
		if(recyclerView == null) {
			return;
		}
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.dalrinor.topnokiaringtone.R.layout.audio_list_row_audio368094));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Restores the scroll position that saveListIndex wrote under "listIndex", or the top of
		// the list when none was saved.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if(preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Auto play needs both a playlist and a bound service; the pending request stays for later
		// otherwise.
		if(playlist == null || audioService == null) return;

		// Auto play starts only if the service is stopped, or is paused on a different playlist.
		// autoPlayTrack is always cleared. autoPlayOnConnect is cleared only when one of these
		// branches ran.
		if(autoPlayTrack >= 0) {
			boolean selectedPlaylistInService = playlist.isSameAs(audioService.getPlaylist());
			if(audioService.isStopped() || (audioService.isPaused() && !selectedPlaylistInService)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else if(autoPlayOnConnect) {
			boolean selectedPlaylistInService = playlist.isSameAs(audioService.getPlaylist());
			if(audioService.isStopped() || (audioService.isPaused() && !selectedPlaylistInService)) {
				playTrack(0);
			}
		} else {
			return;
		}
		autoPlayOnConnect = false;
	}

	/**
	 * Marks the index as current first, so the list shows it even if playback cannot start. Play
	 * is sent only when the adapter has an item at that index and the service is bound.
	 */
	private void playTrack(int index) {
		if(playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dalrinor.topnokiaringtone.extra.TRACK_INDEX", index);
			// An explicit start keeps the service alive beyond the binding. The title view
			// reference is dropped so the next status text looks it up again.
			startService(intent);
			titleView = null;
			if(!serviceBound) {
				// If the connection was lost, the play intent is reused to bind again;
				// onServiceConnected then adopts the playlist.
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private static String getEventName() {
		// Evaluates to "soundboard_event".
		return "Soundboard".toLowerCase() + "_event";
	}

	private void saveListIndex() {
		if(layoutManager == null) return;

		// Stores the first fully visible row; -1, when no row is fully visible, is stored as 0.
		// commit writes synchronously.
		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
		if(position == -1) {
			position = 0;
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putInt("listIndex", position);
				editor.commit();
			}
		}
	}

	private void startRefreshAnimation() {
		if(refreshItem != null) {
			// Replaces the refresh icon with the spinner layout, and clears the deferred flag
			// because the spinner is running.
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressOnOptionsMenuReady = false;
		} else {
			// Started once the options menu is created.
			startProgressOnOptionsMenuReady = true;
		}
	}

	private void stopRefreshAnimation() {
		// Restores the plain icon and clears the deferred flag, so onCreateOptionsMenu does not
		// start a spinner after a finished or failed refresh.
		if(refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressOnOptionsMenuReady = false;
	}

	/** Fills the track info fields for a stream with the given shoutcast metadata. */
	private void applyTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
		String shoutcast;
		// Info equal by reference to ShoutcastInfo.empty() is treated like null. With song data,
		// the title becomes the item title, a blank line, and the song title.
		if(shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle() : item.title;
			// Five lines: online or offline status, current and unique listeners, peak listeners,
			// maximum listeners and bitrate.
			shoutcast = new StringBuilder()
				.append(getString(shoutcastInfo.online != 0 ? com.dalrinor.topnokiaringtone.R.string.metadata_status_online
					: com.dalrinor.topnokiaringtone.R.string.metadata_status_offline)).append(lineSeparator)
				.append(getString(com.dalrinor.topnokiaringtone.R.string.metadata_current_listeners,
					Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners))).append(lineSeparator)
				.append(getString(com.dalrinor.topnokiaringtone.R.string.metadata_peak_listeners,
					Integer.valueOf(shoutcastInfo.peakListeners))).append(lineSeparator)
				.append(getString(com.dalrinor.topnokiaringtone.R.string.metadata_max_listeners,
					Integer.valueOf(shoutcastInfo.maxListeners))).append(lineSeparator)
				.append(getString(com.dalrinor.topnokiaringtone.R.string.metadata_bitrate,
					Integer.valueOf(shoutcastInfo.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Streams have no tag data, so artist, album and year are cleared and the dialog hides
		// those rows.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void onTrackInfoReady(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		// Lookup state is cleared at once, while the dialog swap is posted to the handler so it
		// runs on the main thread.
		trackInfoTask = null;
		pendingTrackItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					applyTrackInfo(item, shoutcastInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastBad(item.url);
				}});
		}
	}

	/** Hands a refreshed playlist to the audio service, keeping the track that is playing. */
	private void applyPlaylistToService(Playlist newList) {
		if(audioService != null && newList != null) {
			Playlist oldList = audioService.getPlaylist();
			if(oldList != null) {
				Playlist.init();

				// Both callers assign playlist = newList before calling, so this compares the
				// service's list with the new one. Unchanged content skips re-indexing; changed
				// content from a different list leaves the service untouched.
				if(!oldList.equalsContent(playlist)) {
					if(!oldList.isSameAs(newList)) {
						return;
					}
					int currentIndex = oldList.getCurrentIndex();
					// The old index is kept only if it still points at the service's current item.
					// Otherwise the item is looked up in the new list, first as an item and then
					// by URL; -1 (not found) leaves the new list's index as it is.
					if(currentIndex == -1 || !AudioItem.isSame(oldList.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							currentIndex = newList.indexOf(currentItem);
							if(currentIndex == -1) {
								// Item must have been removed from the list, try again using just the URL.
								currentIndex = newList.indexOf(currentItem.url);
							}
						} else {
							currentIndex = -1;
						}
					}
					if(newList.isValidIndex(currentIndex)) {
						newList.setCurrentIndex(currentIndex);
					}
				}
				// Carries the service's playback state over, so playback can resume where it was.
				newList.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 1;
		}
	}

	private void savePlaylist() {
		// The playlist is published through the manager's static setCurrentPlaylist before the
		// SAVE intent starts, so the manager has the list to write to "Audio368094_playlist.json".
		Intent intent = new Intent("com.dalrinor.topnokiaringtone.Audio368094.PlaylistManager.action.SAVE", null,
			Audio368094.this, Audio368094_PlaylistManager.class);
		intent.putExtra("com.dalrinor.topnokiaringtone.PlaylistManager.extra.FILENAME", "Audio368094_playlist.json");
		Audio368094_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeat;
		// The preference file is shared under the SoundBoardActivity name; missing values read as
		// OFF. Playlist and service values are used only when the preferences cannot be opened.
		SharedPreferences preferences = getSharedPreferences("com.dalrinor.topnokiaringtone.SoundBoardActivity", Context.MODE_PRIVATE);
		if(preferences != null) {
			String value = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeat = Playlist.RepeatMode.valueOf(value);
		} else {
			repeat = null;
		}
		if(repeat == null) {
			if(playlist != null) {
				return playlist.repeatMode;
			}
			if(audioService != null) {
				return audioService.getRepeatMode();
			}
			repeat = Playlist.RepeatMode.OFF;
		}
		return repeat;
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The service, the playlist and the preferences are all updated, so getRepeatMode and the
		// next loaded list agree with the choice.
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getSharedPreferences("com.dalrinor.topnokiaringtone.SoundBoardActivity", Context.MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		// A toast is shown only for a message; the options-menu entries pass null and stay silent.
		if(message != null && message.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private boolean isCurrentPlaylistPlaying() {
		// True whenever the service holds this playlist, whether it is playing, paused or stopped.
		return (audioService != null && playlist != null &&
			playlist.isSameAs(audioService.getPlaylist()));
	}

	private boolean isCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// No TelephonyManager counts as a phone, while a PHONE_TYPE_NONE device, such as a
		// Wi-Fi-only tablet, does not; the ringtone option depends on this.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Always yields SEQUENTIAL.
		Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
		if(shuffle == null) {
			if(playlist != null) {
				return playlist.shuffleMode;
			}
			if(audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffle = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffle;
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// The same click listener handles OK and Cancel and tells them apart by the button code.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private void checkWriteSettingsPermission(final int requestCode, final int position) {
		// The pending pair is stored before the dialog, so onActivityResult can continue with the
		// right type and track after the settings screen closes.
		permissionRequestCode = requestCode;
		pendingTrackIndex = position;
		String message = getString(com.dalrinor.topnokiaringtone.R.string.write_settings_permission_request);
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dalrinor.topnokiaringtone"));
						// Opens the system write-settings page for this package; the result comes
						// back as request 50.
						startActivityForResult(intent, 50);
					} break;
					case DialogInterface.BUTTON_NEGATIVE: {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					} break;
					default: {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					} break;
				}
			}};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}};
		showPermissionDialog(message, okListener, cancelListener);
	}

	private boolean canWriteSettings() {
		// Before API 23 (M) the write-settings permission is granted at install, so no check is
		// needed.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void checkStoragePermission(final int requestCode, final int position) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = position;
		// Without storage permission it either explains first or asks right away, and
		// onRequestPermissionsResult then finishes the job. With permission granted, the track is
		// set now and the pending pair cleared.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(com.dalrinor.topnokiaringtone.R.string.file_save_permission_request);
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// The request reads permissionRequestCode when the button is
								// pressed, which is the code this call stored.
								ActivityCompat.requestPermissions(Audio368094.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
							} break;
							case DialogInterface.BUTTON_NEGATIVE: {
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
							} break;
							default: {
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
							} break;
						}
					}};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}};
				showPermissionDialog(message, okListener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		} else {
			switch(requestCode) {
				case 1: {
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				} break;
				case 2: {
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				} break;
				case 3: {
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				} break;
			}
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.dalrinor.topnokiaringtone.Audio368094.PlaylistManager.action.LOAD", null,
			Audio368094.this, Audio368094_PlaylistManager.class);
		intent.putExtra("com.dalrinor.topnokiaringtone.PlaylistManager.extra.FILENAME", "Audio368094_playlist.json");
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
		// PlaylistManagerReceiver handles.
		intent.putExtra("com.dalrinor.topnokiaringtone.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void setAsRingtone(int index, int type) {
		boolean externalStorageAvailable = false;
		String extState = Environment.getExternalStorageState();
		// Setting a sound needs mounted external storage; otherwise a toast names the sound type.
		if(Environment.MEDIA_MOUNTED.equals(extState)) {
			externalStorageAvailable = true;
		}
		if(externalStorageAvailable) {
			if(playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if(item != null) {
					// Live streams are refused, since there is no fixed file to use as a sound.
					if(item.source.isLive()) {
						Toast.makeText(this, getString(com.dalrinor.topnokiaringtone.R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					// Notification and alarm sounds work on any device; a ringtone only on a
					// phone. The item, its folder and the type are handed to SetRingtoneService.
					if(isCellularPhone() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(Audio368094.this, SetRingtoneService.class);
						intent.putExtra("com.dalrinor.topnokiaringtone.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.dalrinor.topnokiaringtone.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.dalrinor.topnokiaringtone.SetRingtoneService.RINGTONE_TYPE", type);
						Audio368094.this.startService(intent);
					} else {
						Toast.makeText(this, com.dalrinor.topnokiaringtone.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, com.dalrinor.topnokiaringtone.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, com.dalrinor.topnokiaringtone.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(com.dalrinor.topnokiaringtone.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int type) {
		int textId;
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE: {
				textId = com.dalrinor.topnokiaringtone.R.string.ringtone;
			} break;
			case RingtoneManager.TYPE_NOTIFICATION: {
				textId = com.dalrinor.topnokiaringtone.R.string.notification_sound;
			} break;
			case RingtoneManager.TYPE_ALARM: {
				textId = com.dalrinor.topnokiaringtone.R.string.alarm_sound;
			} break;
			default: {
				// Only the three RingtoneManager types used in this class have labels; any other
				// type throws.
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(textId);
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.dalrinor.topnokiaringtone.Audio368094.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio368094_PlaylistManager.class);
		// A base playlist with the path, modes and class name, but without the addTracks step used
		// in onCreate, is published for the manager. The intent then carries the four resource
		// array IDs for the manager to add.
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio368094/playlist_835152_495624_368094";
		expander.loadMode = Playlist.LoadMode.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();

		Audio368094_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.dalrinor.topnokiaringtone.PlaylistManager.extra.FILES_RES_ID", R.array.Audio368094_track_files);
		intent.putExtra("com.dalrinor.topnokiaringtone.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio368094_track_titles);
		intent.putExtra("com.dalrinor.topnokiaringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio368094_track_descriptions);
		intent.putExtra("com.dalrinor.topnokiaringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio368094_track_types);
		intent.putExtra("com.dalrinor.topnokiaringtone.PlaylistManager.extra.FILENAME", "Audio368094_playlist.json");
		// The manager saves after expanding, so the PLAYLIST_EXPANDED handler does not save again.
		intent.putExtra("com.dalrinor.topnokiaringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED or an expansion error stops it, or it is
		// deferred until the menu exists.
		startRefreshAnimation();
	}
}
