/*
 * Runs a soundboard list screen: a playlist shown in a RecyclerView and played through a bound
 * audio service, with per-track actions for ringtone, notification or alarm sound, sharing,
 * caching and track info. An expandable playlist arrives through playlist manager broadcasts that
 * replace the local list and pass it to the service; a fixed one is built from resource arrays in
 * onCreate. Commands go to the service as intents, and its state returns as local broadcasts
 * received only between onStart and onStop. Ringtone requests survive the permission screens in
 * pendingRequestType and pendingTrackIndex, and track-info fetches share pendingItem, infoTask and
 * the trackInfo fields with dialogs 2 and 3.
 */
package com.dalrinor.topnokiaringtone;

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
import android.graphics.Color;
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
 * The activity is its own transport-button listener, item-click listener and context-menu builder,
 * which is why refreshListView passes this three times to the PlaylistAdapter.
 */
public class Audio368136 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;

	/**
	 * One checker is shared by every instance; isParentReachable asks it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Each menu flag gates both the entry added in onCreateItemContextMenu and its handling in
	 * onContextItemSelected, so clearing one hides that action and also makes a matching selection
	 * fall through.
	 */
	private boolean ringtoneMenuEnabled = true;

	private boolean notificationMenuEnabled = true;

	private boolean alarmMenuEnabled = true;

	private boolean shareMenuEnabled = true;

	/**
	 * Separate from shareMenuEnabled: this one decides in onCreateOptionsMenu whether the toolbar
	 * share item is kept and forced into the action bar, or removed.
	 */
	private boolean shareActionEnabled = true;

	/**
	 * Stays -1 if onCreate gets no display. Since -1 matches no display rotation, onPause would
	 * then never stop playback.
	 */
	private int initialRotation = -1;

	/**
	 * Resolved once in onCreate and used to name the app in the fallback share texts.
	 */
	int sourceId = -1;

	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * When true, track 0 is played once both the playlist and the service are available; onCreate
	 * always sets it false.
	 */
	private boolean autoPlayFirst;

	/**
	 * True only from onRetainCustomNonConfigurationInstance until the next onPause; while it
	 * holds, onDestroy and onUserLeaveHint leave playback running.
	 */
	private boolean retainingInstance;

	/**
	 * Index from the launching intent's "AutoPlayTrack" extra, or -1 for none. Whichever of
	 * refreshListView or onServiceConnected first finds both playlist and service consumes it.
	 */
	private int autoPlayTrack = -1;

	private Toast toast = null;

	private int noPosition = -536870913;

	private int noDuration = -536870913;

	/**
	 * Null until onCreate builds a fixed list or a LOADED or EXPANDED broadcast supplies one, so
	 * almost every reader checks it first. onServiceConnected may swap it for the service's own
	 * instance.
	 */
	private Playlist playlist;

	/**
	 * Last text put on the title line, kept so onSaveInstanceState can carry it across recreation.
	 */
	private String statusText;

	/**
	 * Decides whether onStop saves the playlist and whether onRestart reloads or re-expands it; it
	 * is saved with the instance state.
	 */
	private boolean playlistExpandable;

	private boolean progressWhenReady;

	private boolean needRefreshAction;

	private AudioCacheApi cacheApi;

	private BroadcastReceiver audioReceiver;

	private BroadcastReceiver ringtoneReceiver;

	private BroadcastReceiver playlistReceiver;

	/**
	 * Created in onCreate, before onStart needs it to register the three receivers.
	 */
	private LocalBroadcastManager broadcastManager;

	private CacheSyncTask cacheSyncTask;

	protected LinearLayoutManager layoutManager;

	protected RecyclerView recyclerView;

	/**
	 * serviceConnected runs from onServiceConnected to disconnect, while serviceBinding is set as
	 * soon as bindService is called. onStart checks both so no second bind starts while one is
	 * pending. onStop unbinds on serviceBinding because a bind can be in progress without a
	 * connection yet.
	 */
	private boolean serviceConnected = false;

	private boolean serviceBinding = false;

	/**
	 * Taken from the binder in onServiceConnected and set to null only in onDestroy, so each use
	 * checks it for null first.
	 */
	private AudioService audioService;

	/**
	 * When no cache service is bound, downloads and deletions fall back to starting
	 * AudioCacheService with an intent, and cancelling a download is skipped.
	 */
	private boolean cacheBound;

	private AudioCacheService cacheService;

	/**
	 * Non-null only after onCreateOptionsMenu kept the refresh item; showRefreshAction and
	 * hideRefreshAction swap its action view.
	 */
	private MenuItem refreshMenuItem;

	private TextView trackTitleView;

	/**
	 * The progress updater and the POSITION_CHANGED handler both do nothing while this is null;
	 * onStop clears it.
	 */
	private SeekBar seekBar;

	/**
	 * Shared by the blinker, the progress updater and the position broadcast handler; the latter
	 * two look it up again whenever it is null.
	 */
	private TextView currentTimeView;

	private int toolbarColor;

	private boolean blinkVisible = false;

	/**
	 * The handler is created during construction on the main thread, so runnables posted to it run
	 * on the UI thread.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * blinkVisible holds the visibility to apply next, and each tick flips it.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (Audio368136.this.currentTimeView != null) {
				// Because blinkVisible starts false, the first tick hides the time and the next
				// one shows it again.
				Audio368136.this.currentTimeView.setVisibility(Audio368136.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
				Audio368136.this.blinkVisible = !Audio368136.this.blinkVisible;
			}
		}

	});

	/**
	 * The updater reposts itself every 1000 ms, but only while the service is playing. A later
	 * start has to post it again. A position of -1 means there is no position and is shown as
	 * "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			// Returning here ends the loop, since the repost at the end is never reached.
			if (Audio368136.this.audioService == null || Audio368136.this.seekBar == null) {
				return;
			}
			int position = Audio368136.this.audioService.getPosition();
			if (position != -1) {
				Audio368136.this.seekBar.setProgress(position);
				// The view is looked up lazily because the field may be null before layout or
				// after being cleared.
				if (currentTimeView == null) {
					currentTimeView = findViewById(R.id.time_current);
				}
				if (currentTimeView != null) {
					currentTimeView.setText(TimeFormatter.format(position));
				}
			} else {
				Audio368136.this.seekBar.setProgress(position);
				if (currentTimeView == null) {
					currentTimeView = findViewById(R.id.time_current);
				}
				if (currentTimeView != null) {
					currentTimeView.setText("0:00");
				}
			}
			if (Audio368136.this.audioService.isPlaying()) {
				// Posting through the seek bar queues the next run on the UI thread about one
				// second later.
				Audio368136.this.seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * When the service has no playlist, it receives this one. When the service already holds the
	 * same playlist, the activity adopts the service's instance so the list shows the service's
	 * current track. When it holds a different playlist, that playlist is kept. Pending autoplay
	 * runs once: an explicit autoPlayTrack wins over autoPlayFirst, and both are cleared
	 * afterwards.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder must be a ServiceBinder; any other type makes this cast throw
			// ClassCastException.
			Audio368136.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			Audio368136.this.serviceConnected = true;
			// The binder reference can yield null, so the playlist handover and autoplay are
			// skipped in that case. Any pending autoplay then stays set for refreshListView.
			if (Audio368136.this.playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					// Every handover in this activity sets playerType to 1 and turns the service's
					// autoplay off together with setPlaylist.
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				} else if (Audio368136.this.playlist.isSameAs(serviceList)) {
					playlist = serviceList;
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					// The adapter is re-pointed too; otherwise it would keep showing the object
					// that was just replaced.
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared here. The audioService field keeps its last value.
			Audio368136.this.serviceConnected = false;
		}

	};

	/**
	 * The file names are set again on every connection. Losing the cache service also drops any
	 * cacheApi reference.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Audio368136.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			Audio368136.this.cacheBound = true;
			// The shared "audio_cache.dat" is merged before this screen's own file is made
			// current.
			Audio368136.this.cacheService.mergeCache("audio_cache.dat");
			Audio368136.this.cacheService.setCurrentFile("Audio368136_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Audio368136.this.cacheBound = false;
			Audio368136.this.cacheApi = null;
		}

	};

	/**
	 * This returns "soundboard_event".
	 */
	private static String getAnalyticsEventName() {
		return "Soundboard".toLowerCase() + "_event";
	}

	/**
	 * The maximum age is passed through unchanged. The callers use 0, or one day: 24 * 60 * 60 *
	 * 1000 = 86,400,000 ms, which fits in an int.
	 */
	private void loadPlaylist(long ifOlderThanMillis) {
		// Any LOADED or NOT_LOADED broadcast for this request reaches PlaylistManagerReceiver only
		// while it is registered, between onStart and onStop.
		Intent serviceIntent = new Intent("com.dalrinor.topnokiaringtone.Audio368136.PlaylistManager.action.LOAD", null, this, Audio368136_PlaylistManager.class);
		serviceIntent.putExtra("com.dalrinor.topnokiaringtone.PlaylistManager.extra.FILENAME", "Audio368136_playlist.json");
		serviceIntent.putExtra("com.dalrinor.topnokiaringtone.PlaylistManager.extra.MAX_AGE_MILLISECS", ifOlderThanMillis);
		startService(serviceIntent);
	}

	/**
	 * The skeleton playlist goes through the manager's static setCurrentPlaylist, not through the
	 * intent. It must therefore be set before startService. The service builds the tracks from the
	 * four resource arrays and saves the result to the same JSON file that loadPlaylist reads. The
	 * refresh progress stays up until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.dalrinor.topnokiaringtone.Audio368136.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio368136_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio368136/playlist_835152_495624_368136";
		builder.loadMode = Playlist.LoadMode.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();

		Audio368136_PlaylistManager.setCurrentPlaylist(builder.build());

		serviceIntent.putExtra("com.dalrinor.topnokiaringtone.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio368136_track_files);
		serviceIntent.putExtra("com.dalrinor.topnokiaringtone.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio368136_track_titles);
		serviceIntent.putExtra("com.dalrinor.topnokiaringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio368136_track_descriptions);
		serviceIntent.putExtra("com.dalrinor.topnokiaringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio368136_track_types);

		serviceIntent.putExtra("com.dalrinor.topnokiaringtone.PlaylistManager.extra.FILENAME", "Audio368136_playlist.json");
		serviceIntent.putExtra("com.dalrinor.topnokiaringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(serviceIntent);

		showRefreshAction();
	}

	/**
	 * The playlist travels through the manager's static field, so it is set before the service is
	 * started.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.dalrinor.topnokiaringtone.Audio368136.PlaylistManager.action.SAVE", null, this, Audio368136_PlaylistManager.class);
		serviceIntent.putExtra("com.dalrinor.topnokiaringtone.PlaylistManager.extra.FILENAME", "Audio368136_playlist.json");
		Audio368136_PlaylistManager.setCurrentPlaylist(playlist);

		startService(serviceIntent);
	}

	/**
	 * The adapter is created once and then only re-pointed at the current playlist. The scroll
	 * position comes from the activity-private "listIndex" preference and defaults to 0. If the
	 * playlist or the service is missing, pending autoplay flags are kept for onServiceConnected
	 * to handle.
	 */
	private void refreshListView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			// The adapter is created even when playlist is still null; later calls only swap the
			// playlist into it.
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio368136);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int itemIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(itemIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Because && binds tighter than ||, this reads as isStopped() || (isPaused()
				// && !isSamePlaylist). A paused service that already holds this playlist is left
				// alone, and a playing service is never interrupted.
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrackAt(autoPlayTrack);
				}
				// autoPlayTrack is cleared even when playback was not started, so a later refresh
				// cannot replay it.
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrackAt(0);
				}
			} else {
				// With nothing pending, this returns early; there is no flag to clear.
				return;
			}
			// Reached after either autoplay branch, so autoPlayFirst is also cleared when
			// autoPlayTrack was the one used.
			autoPlayFirst = false;
		}
	}

	/**
	 * True whenever the known service holds a playlist that isSameAs this one, whether or not it
	 * is playing. Previous, next and AudioServiceReceiver depend on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * The mode is stored as the enum name in the shared "SoundBoardActivity" preferences file. A
	 * missing key gives OFF, and a stored string that is not a constant name makes valueOf throw.
	 * The fallbacks below are reached only when the preferences are null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getSharedPreferences("com.dalrinor.topnokiaringtone.SoundBoardActivity", MODE_PRIVATE);
		Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * The local variable starts non-null, so this always returns SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * The service, the local playlist and the preferences are all updated, so getRepeatMode reads
	 * the new mode back. commit() writes synchronously. A null or empty message shows no toast.
	 * The single Toast is reused, so quick taps replace its text instead of queuing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.dalrinor.topnokiaringtone.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// repeatMode must not be null, because name() is called on it.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * The position saved is the first fully visible row. When none is fully visible, such as with
	 * an empty list, NO_POSITION (-1) is stored as 0. This uses the activity-private preferences,
	 * not the repeat-mode file.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					editor.commit();
				}
			}
		}
	}

	/**
	 * Before API 23 (M), WRITE_SETTINGS is granted at install time, so no runtime check applies.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * The device counts as a phone unless telephony reports PHONE_TYPE_NONE. A missing
	 * TelephonyManager also counts as a phone. Non-phones get no ringtone menu entry and are
	 * refused a ringtone in setAsRingtone.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return !(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Until the menu exists, the request is remembered in progressWhenReady and replayed by
	 * onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			// The refresh item's view is replaced by the progress layout until hideRefreshAction
			// restores it.
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressWhenReady = false;
		} else {
			// The menu is not created yet; show the progress once it is.
			progressWhenReady = true;
		}
	}

	/**
	 * progressWhenReady is cleared even when there is no menu item, so a deferred progress request
	 * is dropped as well.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressWhenReady = false;
	}

	/**
	 * The text is stored before the view lookup, so onSaveInstanceState keeps it even when the
	 * title view cannot be found yet.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * These hold a ringtone request across the system settings screen or the permission dialog,
	 * and -1 means none is pending. The types 1, 2 and 3 stand for ringtone, notification and
	 * alarm. They also serve as the storage-permission request code, so onRequestPermissionsResult
	 * can map the result back.
	 */
	private int pendingRequestType = -1;

	/**
	 * List position for the pending request; it is always set and reset together with
	 * pendingRequestType.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Request code 50 is matched in onActivityResult.
	 */
	private void requestSettingsPermission(int requestType, int trackIndex) {
		// The request is stored before the dialog opens, because onActivityResult resumes it from
		// these fields after the settings screen closes.
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int button) {
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the write-settings screen for this app.
						intent.setData(Uri.parse("package:com.dalrinor.topnokiaringtone"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Declining clears the pending request, and the settings screen is never
						// opened in that case.
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}

		},
		new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// A back press or outside touch cancels the dialog and drops the request in the
				// same way.
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}

		});
	}

	/**
	 * When storage permission is missing, the pending values stay set until
	 * onRequestPermissionsResult clears them. When it is already granted, the ringtone is set
	 * immediately and the pending values are cleared.
	 */
	private void saveWithPermission(int requestType, int trackIndex) {
		// Callers reach this only after write-settings access is granted or not needed, so only
		// the storage permission is left to check.
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// The explanation dialog appears only when the system says a rationale should be
			// shown, typically after an earlier denial.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

				String explanation = getString(R.string.file_save_permission_request);
				showConfirmDialog(explanation, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								// The field rather than the parameter supplies the request code,
								// because this listener runs later. It still holds requestType
								// unless the request was cleared meanwhile.
								ActivityCompat.requestPermissions(Audio368136.this,
										new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
										pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}

				},
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}

				});
			} else {
				// No rationale is needed, so the system dialog is requested at once, with the type
				// as request code.
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
						requestType);
			}
		} else {
			// A type other than 1, 2 or 3 sets nothing but still clears the pending request.
			switch (requestType) {
				case 1:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * External storage must be mounted. A null playlist, an invalid index, a live stream, or a
	 * ringtone on a non-phone each end with a toast. The actual work is done by
	 * SetRingtoneService, and its outcome comes back through SetRingtoneReceiver.
	 */
	private void setAsRingtone(int trackIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				// An invalid index leaves item null, which ends with the could-not-get-item toast
				// below.
				if (playlist.isValidIndex(trackIndex)) {
					 item = playlist.getItem(trackIndex);
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			if (item != null) {
				if (item.source.isLive()) {
					String typeText = getTypeLabel(type);
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, typeText),
							Toast.LENGTH_LONG).show();
					return;
				}
				// Notification and alarm sounds are still allowed on a device without telephony.
				if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.dalrinor.topnokiaringtone.SetRingtoneService.AUDIO_ITEM", item);
			// playlist is non-null here, because the null case returned above.
			intent.putExtra("com.dalrinor.topnokiaringtone.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.dalrinor.topnokiaringtone.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);
		} else {
			String typeText = getTypeLabel(type);
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, typeText), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		int res = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				res = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				res = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				res = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(res);
	}

	/**
	 * Negative positions, such as NO_POSITION, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share), and the item
	 * id carries the list position. onContextItemSelected decodes both, so the two must stay in
	 * step.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// A missing playlist or invalid position leaves the menu empty, without a header.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs both the flag and a phone device, the same test
			// setAsRingtone repeats before starting the service.
			if (ringtoneMenuEnabled && isPhoneDevice()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item is taken from the adapter rather than from the playlist. A missing adapter, or a
	 * position the adapter cannot resolve, does nothing, and recyclerView must already exist.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			// The current index moves even when the adapter then yields no item and nothing plays.
			playlist.setCurrentIndex(position);
		}
		AudioItem item = null;
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			item = adapter != null ? adapter.getItem(position) : null;
		}
		if (item == null) {
			return;
		}
		if (audioService != null) {
			// The whole playlist is handed over, while the play intent itself carries only the
			// index.
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);
			Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			audioIntent.putExtra("com.dalrinor.topnokiaringtone.extra.TRACK_INDEX", position);
			startService(audioIntent);
			// The title view is dropped so that setStatusText looks it up again.
			trackTitleView = null;
			// The play intent doubles as the bind intent when no binding exists yet.
			if (!this.serviceConnected) {
				this.serviceBinding = true;
				bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Play resumes at the playlist's current index, or at 0 when there is no playlist. Previous
	 * and next go to the service only while it plays this playlist. Otherwise they just move the
	 * local cursor and redraw the list.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		// Play hands this playlist to the service on every press, even when the service held
		// another one.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				audioIntent.putExtra("com.dalrinor.topnokiaringtone.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				audioIntent.putExtra("com.dalrinor.topnokiaringtone.extra.PLAYER_TYPE", 1);
				startService(audioIntent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			// Pause and stop are sent whatever playlist the service holds.
			if (audioService != null) {
				Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(audioIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(audioIntent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(audioIntent);
			} else if (playlist != null) {
				// previous and advance(MANUAL) move only the local cursor; the full redraw lets
				// the rows reflect the new current index.
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(audioIntent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				getString(R.string.audio_shuffle_is_on);
			} else {
				getString(R.string.audio_shuffle_is_off);
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap moves the repeat mode one step: OFF, then ONE_TRACK, then ALL_TRACKS, then
			// back to OFF.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * The track-info dialog state is restored first. If the playlist manager is idle, an
	 * expandable playlist is loaded asynchronously; otherwise the list is built synchronously from
	 * the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This must exist before onStart, which registers the receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio368136_activity_title);

		// The layout must contain R.id.recycler, since the result is used below without a null
		// check.
		recyclerView = findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// A sourceId of -1 means it has not been set yet.
		if (this.sourceId == -1) {
			this.sourceId = ResourceNames.getAppNameId(this);
		}

		boolean gettingTrackInfo;
		if (savedInstanceState != null) {
			// The field takes the saved value as is, while the local flag may also be raised below
			// by a saved pendingItem.
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo", false);
			showingTrackInfo = gettingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pendingItem means a track-info fetch was running, so the playlist load below
			// is requested with a maximum age of 0.
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			// These strings are restored so onPrepareDialog can refill dialog 2 if the system
			// shows it again after recreation.
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// setStatusText also puts the text on the title view, not only in the field.
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady", false);
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			// These restored flags are the ones used when the manager is busy below, since that
			// branch recomputes nothing when a bundle exists.
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		Intent intent = getIntent();

		if (intent != null) {
			// -1 when the extra is absent. It cannot play yet without a bound service, so
			// refreshListView or onServiceConnected picks it up later.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Autoplay from the launching intent therefore comes only from autoPlayTrack.
		autoPlayFirst = false;

		// While the manager is already loading or expanding, no new request is sent; the list
		// arrives through PlaylistManagerReceiver when that run broadcasts.
		if (!Audio368136_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio368136_track_types, R.array.Audio368136_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				if (showingTrackInfo || gettingTrackInfo) {
					loadPlaylist(0);
				} else {
					loadPlaylist(24 * 60 * 60 * 1000);
				}
			} else {
				// The four arrays are added in the same order the expand request sends them:
				// files, titles, descriptions, types.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio368136/playlist_835152_495624_368136";
				builder = builder.addTracks(this, R.array.Audio368136_track_files, R.array.Audio368136_track_titles,
						R.array.Audio368136_track_descriptions, R.array.Audio368136_track_types);
				builder.loadMode = Playlist.LoadMode.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();

				this.playlist = builder.build();

				// No request was sent for this list, so no broadcast will refresh the view; it is
				// drawn here directly.
				refreshListView();
			}
		} else {
			// Without saved state the flags are recomputed. With saved state, the values restored
			// above are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio368136_track_types, R.array.Audio368136_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Only a running expansion shows the refresh progress; a plain load does not.
			if (Audio368136_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		// The rotation is recorded so onPause can tell a rotation from really leaving. For
		// example, if the activity is created at ROTATION_0 and paused at ROTATION_90, playback
		// continues. If it is paused at ROTATION_0, playback is stopped.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}
	}

	/**
	 * After the user returns from the write-settings screen, the request is retried through
	 * saveWithPermission. That may still ask for storage permission.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Both fields are checked, so a code 50 result acts only while a request is still
				// pending.
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					saveWithPermission(pendingRequestType, pendingTrackIndex);
				}
			} else {
				// Still no access, so the request is dropped without any message.
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * An empty grantResults array means the request was interrupted, so nothing is set. The
	 * pending request is cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The refresh item is kept only when needRefreshAction is set, which is the case for
	 * expandable playlists. Any deferred progress is shown once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);
		// When enabled, share is shown in the toolbar with its own icon; otherwise the item is
		// removed from the menu.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		boolean onCreateOptionsMenu = super.onCreateOptionsMenu(inflater, menu, false);
		return onCreateOptionsMenu;
	}

	/**
	 * The repeat submenu entry that matches the stored mode is checked. Any mode not listed falls
	 * back to the "off" entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The content ad is loaded again into the same layout as in onCreate.
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	/**
	 * Playback stops unless a configuration change is retaining the instance. The running info
	 * task is cancelled.
	 */
	@Override
	protected void onDestroy() {
		if (audioService != null && !retainingInstance && audioService.isPlaying()) {
			Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(audioIntent);
		}
		if (infoTask != null) {
			// cancel(true) also lets the task's running thread be interrupted.
			infoTask.cancel(true);
			infoTask = null;
		}
		// Dropping these references means nothing later reads the old item or service through this
		// activity.
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The share text falls back in three steps: the service's current title plus its link if
	 * shareable, then a description of the playlist's current item, then the source name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				// The list position is saved first, so refreshListView scrolls back to it once
				// EXPANDED arrives.
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share: {
				String text = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					// The no_track placeholder counts as no title, so it is never shared.
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, trackTitle);
					}
					AudioItem item2 = audioService.getCurrentItem();
					// A missing current item counts as not shareable.
					boolean shareable = item2 != null ? item2.isShareable() : false;
					if (shareable) {
						// The link follows the title after a space, or stands alone when no title
						// was used.
						text += (text.length() > 0 ? " " : "") + item2.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// describeTrack already wraps its text in the listening_to string.
					text = describeTrack(playlist.getCurrentItem());
				}
				// Nothing usable above falls back to naming the app.
				if (text.length() == 0) {
					text = getString(R.string.listening_to, ResourceNames.getAppName(this, sourceId));
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.goto_current_track:
				// This entry only ever shows the no-current-track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.repeat_mode_off:
				// Repeat entries count as handled only when a playlist exists; without one the
				// superclass gets the item.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}
			// Stop counts as handled even when no service is known.
			case R.id.stop:
				if (audioService != null) {
					Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
				handled = true;
				break;
		}

		// Unhandled items go to the superclass, whose answer becomes the return value.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		} else {
			return true;
		}

		return false;
	}

	/**
	 * The item id is the track position. An id of -1 means the item is not a track item and is
	 * passed to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		// Groups 1 to 3 check write-settings access first. Without it the settings request starts;
		// with it, saveWithPermission checks storage permission.
		switch (item.getGroupId()) {
			case 1: {
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						saveWithPermission(1, index);
					} else {
						requestSettingsPermission(1, index);
					}
					// true is returned as soon as the flow starts, although the sound may be set
					// much later.
					return true;
				}
				// A disabled entry breaks out of the switch and still returns true at the end.
				break;
			}
			case 2: {
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						saveWithPermission(2, index);
					} else {
						requestSettingsPermission(2, index);
					}
					return true;
				}
				break;
			}
			case 3: {
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						saveWithPermission(3, index);
					} else {
						requestSettingsPermission(3, index);
					}
					return true;
				}
				break;
			}
			case 4: {
				if (shareMenuEnabled) {
					// Unlike the toolbar share, this describes the selected item rather than the
					// service's current track.
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String text = describeTrack(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, ResourceNames.getAppName(this, sourceId));
							}
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						this.startActivity(shareIntent);
						return true;
					}
				}
				break;
			}
			// pendingItem must be set before showDialog, because onPrepareDialog for
			// GET_TRACK_INFO reads it to choose and start the fetch.
			case 6: {
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						item2.source.isLive();
						pendingItem = item2;
						showDialog(GET_TRACK_INFO);
					}
				}
				break;
			}
			case 11: {
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					// Only cacheable items that are not live streams can be downloaded.
					if (item2 != null && item2.isCacheable() && !item2.source.isLive()) {
						// Each PendingIntent gets its own request code. PendingIntents whose
						// intents differ only in extras are otherwise treated as the same one, so
						// a second download-and-play would reuse the first track's extras.
						int requestCode = IdGenerator.next();
						Playlist pl = playlist;
						String title = item2.title;
						// This targets AudioService with the PLAY action directly, unlike
						// playTrackAt, which uses the bound service's own action and class.
						Intent serviceIntent = new Intent("com.dalrinor.topnokiaringtone.audio.action.PLAY",
								null, this, AudioService.class);
						serviceIntent.putExtra("com.dalrinor.topnokiaringtone.extra.TRACK_INDEX", index);
						serviceIntent.putExtra("com.dalrinor.topnokiaringtone.extra.PLAYER_TYPE", 1);
						if (pl != null) {
							serviceIntent.putExtra("com.dalrinor.topnokiaringtone.extra.PLAYLIST_ID", pl.id);
						}
						// Besides the index and player type, the intent carries the playlist id,
						// the manager prefix and a PendingIntent that loads this screen's JSON
						// file.
						serviceIntent.putExtra("com.dalrinor.topnokiaringtone.extra.PLAYLIST_MANAGER_PREFIX", Audio368136_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							serviceIntent.putExtra("com.dalrinor.topnokiaringtone.extra.TITLE", title);
						}
						Intent loadIntent = Audio368136_PlaylistManager.createLoadIntent(this, "Audio368136_playlist.json");
						// The load intent also gets a separate request code, so it cannot collide
						// with the play intent built below.
						serviceIntent.putExtra("com.dalrinor.topnokiaringtone.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(),
								loadIntent, 0));
						PendingIntent playIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
						if (playIntent != null) {
							// A bound cache service gets the PendingIntent directly; otherwise the
							// same link and intent go to AudioCacheService as a DOWNLOAD with
							// AUTOPLAY set.
							if (cacheService != null) {
								cacheService.startDownload(item2.url, false, true, playIntent);
							} else {
								Intent downloadIntent = new Intent("com.dalrinor.topnokiaringtone.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dalrinor.topnokiaringtone.extra.FROM_URI", item2.url);
								downloadIntent.putExtra("com.dalrinor.topnokiaringtone.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.dalrinor.topnokiaringtone.extra.AUTOPLAY_INTENT", playIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// A plain download: AUTOPLAY is false and no play intent is attached.
			case 12: {
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null && item2.isCacheable() && !item2.source.isLive()) {
						if (cacheService != null) {
							cacheService.download(item2.url);
						} else {
							Intent serviceIntent = new Intent("com.dalrinor.topnokiaringtone.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.dalrinor.topnokiaringtone.extra.FROM_URI", item2.url);
							serviceIntent.putExtra("com.dalrinor.topnokiaringtone.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
				break;
			}
			// Cancelling needs a bound cache service; unlike download and delete, there is no
			// intent fallback.
			case 13: {
				if (playlist != null && cacheService != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						cacheService.cancelDownload(item2.url);
					}
				}
				break;
			}
			// Groups 14 and 15 both start the chosen track.
			case 14:
			case 15: {
				playTrackAt(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop act only on the row the service is on, and only while it holds this
			// playlist.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
				break;
			// The list is redrawn only when the service state or a cache flag was actually
			// changed.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean changed = false;
					boolean playable = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (playable) {
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						// Resetting the service is paired with clearing the row's cache progress
						// to 0 when a cache service is bound.
						audioService.reset();
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUrl(index), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUrl(index), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletion uses the same bound-service-or-intent fallback as downloads.
			case 19: {
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						if (cacheService != null) {
							cacheService.deleteFromCache(item2.url);
						} else {
							Intent serviceIntent = new Intent("com.dalrinor.topnokiaringtone.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.dalrinor.topnokiaringtone.extra.FROM_URI", item2.url);
							startService(serviceIntent);
						}
					}
				}
				break;
			}
			// Unknown groups go to the superclass; every handled group returns true, even when it
			// changed nothing.
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Playback stops only when the rotation is unchanged, which means the activity is really being
	 * left.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (audioService != null && audioService.isPlaying()) {
			Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				int rotation = display.getRotation();
				if (initialRotation == rotation) {
					Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
			}
		}
		// The list position is saved on every pause, rotation included.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * The manager's last status decides the action: EXPANDED re-runs the expansion, and SAVED
	 * reloads with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio368136_PlaylistManager.getStatus(this);
			// Any other status leaves the current list as it is.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	/**
	 * Android calls this between onStop and onDestroy during a configuration change, so onDestroy
	 * sees retainingInstance true and leaves playback running. onPause resets the flag to false
	 * beforehand, so an ordinary finish still stops the audio.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * These keys must match the ones read back in onCreate, including "LastBad7Html".
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key is written only while a fetch is pending, so otherwise onCreate reads null.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The offset is read from the live view only while dialog 2 is showing; otherwise the key
		// is not written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * serviceBinding blocks a second bind while one is pending. Each receiver is registered only
	 * once and is removed again in onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// The player type preference is read again on every start.
		streamType = PodcastPreferences.getPlayerType(this);
		if (this.serviceConnected == false && this.serviceBinding == false) {
			this.serviceBinding = true;
			// The bind goes to SoundboardService, and audioConnection keeps the result as
			// AudioService.
			Intent soundBoardIntent = new Intent("com.dalrinor.topnokiaringtone.soundboard.action.START", null, this, SoundboardService.class);
			soundBoardIntent.putExtra("com.dalrinor.topnokiaringtone.extra.PLAYER_TYPE", 1);
			bindService(soundBoardIntent, audioConnection, BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			// All five service broadcasts go to one receiver, which tells them apart by action.
			IntentFilter filter = new IntentFilter("com.dalrinor.topnokiaringtone.broadcast.STATE_CHANGED");
			filter.addAction("com.dalrinor.topnokiaringtone.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalrinor.topnokiaringtone.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalrinor.topnokiaringtone.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalrinor.topnokiaringtone.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.dalrinor.topnokiaringtone.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.dalrinor.topnokiaringtone.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.dalrinor.topnokiaringtone.Audio368136.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.dalrinor.topnokiaringtone.Audio368136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.dalrinor.topnokiaringtone.Audio368136.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.dalrinor.topnokiaringtone.Audio368136.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.dalrinor.topnokiaringtone.Audio368136.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
	}

	/**
	 * The playlist is saved unless the manager is already saving or expanding. Views cached for
	 * this start are released.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio368136_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Both flags are reset so the next onStart binds again.
		if (serviceBinding) {
			unbindService(audioConnection);
			serviceConnected = false;
			serviceBinding = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		// This also clears progressWhenReady, so a deferred progress request does not survive the
		// stop.
		hideRefreshAction();
	}

	/**
	 * A white title swatch is ignored, so the previous color is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int titleSwatch, int actionBarSwatch) {
		if (titleSwatch != Color.WHITE) {
			toolbarColor = titleSwatch;
		}
	}

	/**
	 * Leaving through Home stops playback unless a configuration change is in progress.
	 */
	@Override
	protected void onUserLeaveHint() {
		if (audioService != null && !retainingInstance && audioService.isPlaying()) {
			Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(audioIntent);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio368136_activity_title);
	}

	@Override
	protected boolean isParentReachable() {
		boolean reachable = parentChecker.isReachable(this, "material");
		return reachable;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		// The same word that getAnalyticsEventName lowercases.
		return "Soundboard";
	}

	/**
	 * This builds the title plus the non-empty details in brackets. For example, title "T", album
	 * "A" and year "Y" with no artist give "T (A, Y)". An empty title falls back to the link. The
	 * result is always wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String trackText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				trackText = title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null ? album.length() > 0 : false;
				boolean hasArtist = artist != null ? artist.length() > 0 : false;
				boolean hasYear = year != null ? year.length() > 0 : false;
				if (hasAlbum || hasArtist || hasYear) {
					trackText += " (";
					if (hasAlbum) {
						trackText += album;
						if (hasArtist) {
							trackText += ", " + artist;
						}
						if (hasYear) {
							trackText += ", " + year;
						}
					} else if (hasArtist) {
						trackText += artist;
						if (hasYear) {
							trackText += ", " + year;
						}
					} else if (hasYear) {
						trackText += year;
					}
					trackText += ")";
				}
				if (item.isShareable()) {
					// A shareable item gets its link appended after a space.
					trackText = (trackText.length() > 0 ? trackText + " " : trackText) + item.url;
				}
			} else {
				// An untitled item shows only its link, and the shareable check is not applied to
				// it.
				String link = item.url;
				if (link != null && link.length() > 0) {
					trackText = item.url;
				}
			}
		}
		return getString(R.string.listening_to, trackText);
	}

	/**
	 * A back press or outside touch goes to cancelListener, not to the button listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The same listener handles both buttons, so it switches on the button id.
		Dialog dialog = builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create();
		dialog.show();
	}

	/**
	 * A null or empty path, or no bound cache service, counts as no file.
	 */
	private boolean cacheFileExists(String path) {
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * This hands a reloaded or expanded playlist to the service without losing the track it is on.
	 * If the service holds a different playlist, it is left untouched. If the service has no
	 * playlist, the new one is passed straight over. Otherwise the current index is carried
	 * across: first from the service list, and if that no longer points at the service's current
	 * item, it is looked up by item and then by link. The index and saved position must be copied
	 * before setPlaylist replaces the service list.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.init();
				// When the service list matches the old local list in content, the index step is
				// skipped and only the playback state is copied.
				if (!serviceList.equalsContent(playlist)) {
					if (!serviceList.isSameAs(newPlaylist)) {
						return;
					}
					// For example, service index 4 whose item matches the service's current item
					// stays 4. If the service reports -1 but plays an item found at 2 in the new
					// list, index becomes 2. An item matched neither by item nor by link gives -1.
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, or one past the end of the new list, leaves the new
					// playlist's own current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied whenever the service had a list, even when the
				// index step was skipped.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Broadcasts are ignored unless the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.dalrinor.topnokiaringtone.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.dalrinor.topnokiaringtone.extra.STATE");
				int playerType = intent.getIntExtra("com.dalrinor.topnokiaringtone.extra.PLAYER_TYPE", 0);
				// Any state change redraws every row.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dalrinor.topnokiaringtone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.dalrinor.topnokiaringtone.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing SEEK_POSITION reads as 0.
					int seekPosition = intent.getIntExtra("com.dalrinor.topnokiaringtone.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					if (currentTimeView == null) {
						currentTimeView = findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.format(seekPosition));
					}
				}
			} else if ("com.dalrinor.topnokiaringtone.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dalrinor.topnokiaringtone.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.dalrinor.topnokiaringtone.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					// Going through setStatusText stores the error text too, so it survives
					// recreation.
					setStatusText(errorMessage);
				}
			}
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.dalrinor.topnokiaringtone.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.dalrinor.topnokiaringtone.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

	/**
	 * LOADED replaces the local list, syncs it with the service, redraws and saves it again.
	 * EXPANDED does the same without saving, because the expand request already asks the manager
	 * to save. NOT_LOADED falls back to expanding from the resource arrays.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.dalrinor.topnokiaringtone.Audio368136.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed before the playlist field is replaced, so it compares the
				// service's playlist with the old local list. Moving it below the assignment would
				// compare the new list with itself. It is true when the service has no playlist
				// yet, and false when no service is bound.
				boolean same = audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) : false;
				// The modes are read before the swap because getRepeatMode can fall back to
				// playlist.repeatMode. Reading afterwards would take them from the freshly loaded
				// list.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist = Audio368136_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The new list takes over the service's current track and playback state
					// before it is drawn.
					syncServicePlaylist(playlist);
					refreshListView();
					savePlaylist();
					// same means the service held the old local list or none, so it is given the
					// new list as well.
					if (same) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			} else if ("com.dalrinor.topnokiaringtone.Audio368136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.dalrinor.topnokiaringtone.Audio368136.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean same = audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) : false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist = Audio368136_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshListView();
					if (same) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				// The progress is hidden even when the manager had no playlist to give.
				hideRefreshAction();
			} else if ("com.dalrinor.topnokiaringtone.Audio368136.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.dalrinor.topnokiaringtone.Audio368136.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.dalrinor.topnokiaringtone.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException if the status string is not a
					// PlaylistStatus constant name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					// ERROR_LOADING and ERROR_SAVING change nothing on screen.
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
					}
				}
			}
		}

	}

	/**
	 * This reconciles each playlist track's cache entry with the files on disk and with the
	 * service's playback state. It returns TRUE when any entry changed, so onPostExecute redraws
	 * the list. The activity field must be set before execute. Cancellation is checked once per
	 * track.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio368136 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean fileStateFound = false;
			boolean value = false;
			// Without a playlist or a bound cache service, the task reports no change.
			if (activity.playlist != null && activity.cacheService != null) {
				// Both settings are read once per run.
				boolean keepCached = CacheSettings.isEnabled();
				boolean syncQueue = CacheSettings.isQueueSyncEnabled();
				if (activity.audioService != null) {
					boolean isActivePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, items are compared against
					// AudioItem.empty(), so no track of this list counts as current.
					AudioItem serviceItem = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							boolean currentTrack = item.isSameAs(serviceItem);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A pinned entry loses its cached flag when its file is missing,
								// or when keep-cached is off.
								if (cacheItem.cached) {
									fileStateFound = keepCached && activity.cacheFileExists(cacheItem.filePath);
									if (!fileStateFound) {
										activity.cacheService.setCached(uri, false);
										value = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									fileStateFound = keepCached && activity.cacheFileExists(cacheItem.filePath);
									if (fileStateFound) {
										activity.cacheService.setCached(uri, true);
									} else {
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									value = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// A queued entry is restarted only with queue sync on, and only
								// for a cacheable, non-live item.
								if (syncQueue && cacheState == CacheItem.CacheState.QUEUED) {
									boolean canDownload = item.isCacheable() && !item.source.isLive();
									if (canDownload) {
										activity.cacheService.download(item.url);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING entry that is no longer the service's
									// current track is marked STOPPED.
									if (!isActivePlaylist || !currentTrack) {
										activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
										value = true;
									}
								}
							}
							// The current track's entry then takes the service's state: STREAMING,
							// PLAYING or PAUSED. A stopped service leaves it unchanged.
							if (isActivePlaylist && currentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
									value = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									value = true;
								}
							}
						}
					}
				} else {
					// With no service bound, only file state is reconciled; play states are left
					// as they are.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.cached) {
									fileStateFound = keepCached && activity.cacheFileExists(cacheItem.filePath);
									if (!fileStateFound) {
										activity.cacheService.setCached(uri, false);
									} else {
										// A pinned entry whose file is still present needs no
										// change, so value is not set for it.
										continue;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									fileStateFound = keepCached && activity.cacheFileExists(cacheItem.filePath);
									if (fileStateFound) {
										activity.cacheService.setCached(uri, true);
									} else {
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								} else {
									// Entries that are neither pinned nor downloaded are skipped
									// without counting as a change.
									continue;
								}
								value = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}
			return new Boolean(value);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean value = (Boolean)result;
			// The result is ignored if the task was cancelled or the list view is gone.
			if (!isCancelled() && value && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * Item whose info is being fetched. It is set by the context action, read by onPrepareDialog
	 * and saved with the instance state. The callbacks, a cancel or onDestroy clear it.
	 */
	AudioItem pendingItem;

	/**
	 * The running info task, kept so the progress dialog's cancel and onDestroy can stop it.
	 */
	TrackInfoTask infoTask;

	/**
	 * A live item whose link equals this value is not fetched again; differsFromLastBad makes that
	 * check, and the value is saved and restored with the instance state.
	 */
	volatile String lastBadUrl;

	/**
	 * A null URL never differs. Any other URL differs unless it equals lastBadUrl.
	 */
	private boolean differsFromLastBad(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			// Each creation inflates a fresh view and stores it in trackInfoView, so
			// onPrepareDialog and onSaveInstanceState always see the current one.
			case SHOW_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setCancelable(true).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Closing the dialog either way clears showingTrackInfo, so the next save
						// records it as closed.
						showingTrackInfo = false;
					}

				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}

				});
				dialog = builder.create();
				break;
			}
			// An indeterminate progress dialog shown while a fetch runs; its cancel listener stops
			// the task.
			case GET_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling only acts when a task is running.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(GET_TRACK_INFO);
						}
					}

				});
				dialog = progressDialog;
				break;
			}
			default: {
				return super.onCreateDialog(id);
			}
		}
		return dialog;
	}

	/**
	 * Each optional section is hidden when its text is null or empty. The scroll offset is applied
	 * after layout via post.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == SHOW_TRACK_INFO) {
			// The views are filled only while showingTrackInfo is true, which is why the info
			// callbacks set it before showDialog.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// A null or empty title shows track_has_no_title instead.
					String title = trackInfoTitle != null ? (trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)) : getString(R.string.track_has_no_title);
					titleView.setText(title);
				}
				// For every section, the heading, line and text views are shown or hidden
				// together.
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
					if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
					if (artistText != null) { artistText.setText(trackInfoArtist); artistText.setVisibility(View.VISIBLE); }
				} else {
					if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
					if (artistLine != null) { artistLine.setVisibility(View.GONE); }
					if (artistText != null) { artistText.setVisibility(View.GONE); }
				}
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
					if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
					if (albumText != null) { albumText.setText(trackInfoAlbum); albumText.setVisibility(View.VISIBLE); }
				} else {
					if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
					if (albumLine != null) { albumLine.setVisibility(View.GONE); }
					if (albumText != null) { albumText.setVisibility(View.GONE); }
				}
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
					if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
					if (yearText != null) { yearText.setText(trackInfoYear); yearText.setVisibility(View.VISIBLE); }
				} else {
					if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
					if (yearLine != null) { yearLine.setVisibility(View.GONE); }
					if (yearText != null) { yearText.setVisibility(View.GONE); }
				}
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
					if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
					if (shoutcastText != null) { shoutcastText.setText(trackInfoShoutcast); shoutcastText.setVisibility(View.VISIBLE); }
				} else {
					if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
					if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
					if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
				}
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
					if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Only the description branch restores the scroll offset, so without a
						// description the saved offset is not applied.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									// trackInfoScrollY is read when the runnable runs, not when it
									// is posted.
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
					if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
					if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
				}
			}
		} else if (id == GET_TRACK_INFO) {
			// A live item fetches remote info unless its link equals lastBadUrl, in which case
			// empty info is shown. A local item reads its asset file. Anything else is looked up
			// by URI. A null pendingItem ends with a toast.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.source.isLive()) {
					if (differsFromLastBad(item.url)) {
						pendingItem = item;
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Audio368136_StreamInfoListener(this, item));
						infoTask = task;
						task.execute(new String[] { item.url });
						return;
					}
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				pendingItem = item;
				final InfoCallback callback = new Audio368136_TrackInfoCallback(this, item);
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					infoTask = task;
					try {
						String trackFileName = item.url;
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder)) {
							// For example, folder "f" and link "a.mp3" open the asset "f/a.mp3".
							trackFileName = folder + '/' + trackFileName;
						}
						// openFd throws when the asset is missing or stored compressed; the catch
						// then shows the item without tags.
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(trackFileName) });
					} catch (final IOException e) {
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (uiHandler != null) {
							// The fallback is posted rather than run here, so it executes after
							// onPrepareDialog has returned.
							uiHandler.post(new Audio368136_ShowUntaggedTrackInfo(this, item));
						}
					}
					return;
				}
				LocalTrackInfoTask task = new LocalTrackInfoTask(callback);
				infoTask = task;
				task.execute(new String[] { item.url });
				return;
			}
			if (uiHandler != null) {
				uiHandler.post(new Audio368136_ShowTrackInfoError(this));
			}
		}
	}

	/**
	 * Ids for showDialog and removeDialog. SHOW_TRACK_INFO is the result dialog, and
	 * GET_TRACK_INFO is the progress dialog during a fetch.
	 */
	static final int SHOW_TRACK_INFO = 2;

	static final int GET_TRACK_INFO = 3;

	/**
	 * True while dialog 2 is meant to be open. It is saved and restored, and onPrepareDialog
	 * checks it before filling the views.
	 */
	boolean showingTrackInfo;

	/**
	 * Content view of dialog 2; null until that dialog is first created.
	 */
	private View trackInfoView;

	/**
	 * Scroll offset of the info text. It is 0 for each new result, captured from the view on save
	 * and reapplied after layout.
	 */
	int trackInfoScrollY;

	/**
	 * The texts dialog 2 shows, filled by setTrackInfo or the info callbacks and saved with the
	 * instance state.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * The shoutcast info is compared with ShoutcastInfo.empty() by reference. When present, the
	 * title becomes the item title, a blank line, and the stream text. Artist, album and year are
	 * always cleared.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
		String metadata;
		if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
			final String eol = System.getProperty("line.separator");
			// For example, item title "Radio" and song "Hit" give "Radio", two line breaks, then
			// "Hit". An empty song title leaves "Radio" alone.
			trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? item.title + eol + eol + shoutcastInfo.getSongTitle()
					: item.title;
			// An online value of 0 picks the offline label, and any other value picks the online
			// one. The listener counts and bitrate follow on separate lines.
			metadata = getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ eol
					+ getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
					+ eol
					+ getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
					+ eol
					+ getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
					+ eol
					+ getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
		} else {
			trackInfoTitle = item.title;
			metadata = "";
		}
		trackInfoShoutcast = metadata;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * This may be called from a task callback, so the dialog work is posted to the UI handler.
	 * infoTask and pendingItem are cleared first.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		infoTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {

				@Override
				public void run() {
					// The progress dialog is removed before dialog 2 is filled and shown.
					removeDialog(GET_TRACK_INFO);
					setTrackInfo(item, shoutcastInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(SHOW_TRACK_INFO);
					differsFromLastBad(item.url);
				}

			});
		}
	}

	/**
	 * Audio368136_TrackInfoCallback and Audio368136_ShowUntaggedTrackInfo call these three. This one
	 * ends the fetch: no task runs and no item is pending.
	 */
	void resetTrackInfoState() {
		infoTask = null;
		pendingItem = null;
	}

	/**
	 * The dialog about to be shown opens at its top.
	 */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * onPrepareDialog fills dialog 2 from the fields when showDialog shows it, so nothing is left
	 * to prepare here.
	 */
	void prepareTrackInfoDialog() {
	}

}
