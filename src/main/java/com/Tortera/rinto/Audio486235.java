/*
 * Runs an audio playlist screen: a track list plus a play/pause/seek control bar, backed by a
 * bound AudioService for playback and a bound AudioCacheService for downloads. The playlist is
 * either built from resource arrays or loaded and expanded by the Audio486235_PlaylistManager
 * service, which returns it through static setLoadedPlaylist/getLoadedPlaylist and local
 * broadcasts. Player broadcasts update the UI only while the service plays this activity's
 * playlist. onCreate builds the views and starts the playlist, onStart binds the services and
 * registers receivers, and onStop reverses both. Shuffle and repeat modes persist in shared
 * preferences, and the context menu drives sound setting, sharing, track info and cache actions.
 */
package com.Tortera.rinto;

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
import android.graphics.PorterDuff;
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
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * PlaylistAdapter calls back onItemClick for taps and onCreateContextMenu for long presses. The
 * activity is also the click listener for the control-bar buttons wired in onCreate.
 */
public class Audio486235 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	private static boolean initialized = true;
	/**
	 * One checker instance is shared by every instance of this activity, and isParentReachable
	 * queries it with the key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Each of the three receivers is created and registered in onStart, then unregistered and
	 * nulled in onStop, so a non-null field means the receiver is currently registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Holds the last text passed to setTrackTitle, and is kept even when the title view cannot be
	 * found. Several branches compare it with the no_track string to decide whether the title may
	 * be replaced or blanked. It is saved and restored with the instance state.
	 */
	private String statusText;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Set from the binder in playerConnection and nulled in onDestroy. onServiceDisconnected
	 * leaves it set and clears only serviceBound.
	 */
	private AudioService audioService;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action item, or null when the menu is not built yet or needRefreshAction removed
	 * the item. startRefreshAnimation and stopRefreshAnimation both accept null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
	 * startProgressWhenActionReady records a spinner that was requested before that item existed,
	 * so onCreateOptionsMenu can start it later. Both flags survive recreation through the
	 * instance state.
	 */
	private boolean needRefreshAction;
	private boolean startProgressWhenActionReady;
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once the service connects or the list view refreshes, and the
	 * flag is then reset to false.
	 */
	private boolean autoPlayFirst;
	private boolean retainingInstance;
	/**
	 * The activity's playlist. When the bound service already holds the same playlist,
	 * playerConnection swaps in the service's instance, so both refer to one object.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheManager cacheSession;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * One Toast is reused by showToast, so each new message replaces the text of the shared toast.
	 */
	private Toast toast = null;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Track info state: showTrackInfo fills these strings, onPrepareDialog renders them in dialog
	 * 2, and onSaveInstanceState and onCreate carry them across recreation together with the
	 * scroll offset.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	int trackInfoScrollY;

	/**
	 * The item whose info is being fetched while progress dialog 3 is up. onPrepareDialog reads it
	 * to pick a fetch task, and onCreate treats a restored non-null value as an info dialog in
	 * progress.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running metadata fetch. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask metadataTask;
	/**
	 * The uri that isNewBadHtml compares against: a live item with this uri skips the HTML fetch
	 * and shows empty metadata. volatile makes a write from another thread visible to the main
	 * thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Stays -1 until onCreate resolves it with AppName.getResourceId. The share texts fall back to
	 * the app name through this id.
	 */
	int appNameId = -1;

	private boolean titleBlinkVisible = false;
	/**
	 * Each tick toggles the current-time view between visible and invisible. It does nothing until
	 * that view has been looked up. stopBlinkingTitle forces the view visible when stopping.
	 */
	private TitleBlinker titleBlinker  = new TitleBlinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (titleBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);

				}

				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Created on the thread that constructs the activity, so posted runnables, such as the one in
	 * showTrackInfo, run on that thread's looper.
	 */
	private final Handler handler = new android.os.Handler();

	/**
	 * Polls the service once a second while it plays. Each tick writes the position into the seek
	 * bar and the current-time text, then reposts itself only if isPlaying is still true. A null
	 * seekBar, as left by onStop, ends the loop, and refreshPlayerUi posts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar == null) {
				return;
			}

			int seekPos = audioService.getPosition();
			// A position of -1 shows 0:00 in the time text.
			if (seekPos != -1) {
				seekBar.setProgress(seekPos);
				setCurrentTimeText(TimeFormat.format(seekPos));
			} else {
				seekBar.setProgress(seekPos);
				setCurrentTimeText("0:00");
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	private int toolbarColor;
	/**
	 * Initial tints. applyThemeColors, called at the end of onCreate, overwrites them when the
	 * theme or the toolbar swatch supplies a color.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * Together these keep onStart from binding the player twice. bindingInProgress is set when a
	 * bind is requested and serviceBound when it connects. onStop unbinds if either is set and
	 * clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	/**
	 * Switches for the context menu entries and for showing share in the action bar. Each is true,
	 * and none is changed in this class.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInActionBar = true;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Pending sound request carried through the permission steps. The code is 1, 2 or 3 (ringtone,
	 * notification, alarm) and the index is the list position. -1 in either means nothing is
	 * pending. Permission results, refusals and cancels reset both.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;



	/**
	 * On connect, reads the service out of the binder and refreshes the control bar. When the
	 * service is paused on this playlist, it starts blinking the time. It then reconciles the
	 * playlists, plays any pending auto-play request and syncs the shuffle and repeat icons.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder binderService) {
			ServiceBinder binder = (ServiceBinder) binderService;
			// The steps below check audioService for null before they use it.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			refreshPlayerUi();

			if (audioService != null) {
				// A paused service gets a blinking time display.
				if (isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
					if (titleBlinker != null) {
						titleBlinker.start();
					}
				}
			}

			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						// The service already holds the same playlist, so the activity adopts the
						// service's instance. The current index and player state shown here then
						// match playback, and the adapter is pointed at that instance.
						if (playlist.isSamePlaylist (servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.startIndex = 0;
							audioService.setAutoStart(false);

							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								((PlaylistAdapter) adapter).setPlaylist (servicePlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
					}

					// A track index from the launching intent wins over autoPlayFirst. Both
					// requests are consumed here, so a later connect does not replay them.
					if (autoPlayTrackIndex >= 0) {
						playTrackAt(autoPlayTrackIndex);
						autoPlayTrackIndex = -1;
						autoPlayFirst = false;
					} else if (autoPlayFirst) {
						playTrackAt(0);
						autoPlayFirst = false;
					}
				}
			}

			// The icons follow the modes stored in preferences, not the service's modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps the old reference.
			serviceBound = false;
		}
	};

	/**
	 * On connect, keeps the cache service and points it at its current data file and at a preload
	 * file, using the names given here.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder binderService) {
			ServiceBinder cacheBinder = (ServiceBinder) binderService;
			audioCacheService = (AudioCacheService) cacheBinder.serviceReference.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Audio486235_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheSession = null;
		}
	};

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A windowColor of -1 leaves the control bar background alone. The toolbarColor passed to
	 * applyThemeColors is this method's parameter, not the field just set from windowColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int windowColor, int toolbarColor) {
		if (windowColor != -1) {
			this.toolbarColor = windowColor;
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(toolbarColor);
	}

	/**
	 * Turns player broadcasts into control bar updates. Every broadcast is ignored unless the
	 * service plays this activity's playlist, so a different playlist playing in the service never
	 * changes this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.Tortera.rinto.broadcast.STATE_CHANGED".equals(intentAction)) {
				String stateName = intent.getStringExtra("com.Tortera.rinto.extra.STATE");
				int streamType = intent.getIntExtra("com.Tortera.rinto.extra.PLAYER_TYPE", 0);

				// The STATE extra must be the name of a PlayerState constant: valueOf throws for
				// any other string and for null.
				switch(AudioService.PlayerState.valueOf(stateName)) {
					// Preparing shows the new title and the pause button, stops any blink, and
					// rewinds the bar and the time to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinkingTitle();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlinkingTitle();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					// onStop clears seekBar, so it is looked up again here. The title is blanked
					// only when it shows something other than the no_track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinkingTitle();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}

				// Rows are redrawn after every state change, so the list reflects the new player
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.Tortera.rinto.broadcast.POSITION_CHANGED".equals(intentAction)) {
				if (seekBar != null) {
					int currentTime = intent.getIntExtra("com.Tortera.rinto.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentTime);
					setCurrentTimeText(TimeFormat.format(currentTime));
				}
			} else if ("com.Tortera.rinto.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				String nowPlayingText = intent.getStringExtra("com.Tortera.rinto.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no_track string. A stopped player blanks the title
				// instead, unless the title already shows no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			} else if ("com.Tortera.rinto.broadcast.TRACK_CHANGED".equals(intentAction)) {
			} else if ("com.Tortera.rinto.broadcast.ERROR".equals(intentAction)) {
				String errorMessage = intent.getStringExtra("com.Tortera.rinto.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			if ("com.Tortera.rinto.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
			} else if ("com.Tortera.rinto.SetRingtoneService.ERROR".equals(intentAction)) {
			}
		}
	}

	/**
	 * Handles the replies of Audio486235_PlaylistManager. The new playlist arrives through the
	 * static getLoadedPlaylist, not in the intent, and an error's status arrives in the STATUS
	 * extra.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			if ("com.Tortera.rinto.Audio486235.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				// Computed before playlist is replaced, so it asks whether the service holds no
				// playlist or the one this activity showed until now.
				boolean reloadingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// The user's stored modes override whatever modes the loaded playlist carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio486235_PlaylistManager.getLoadedPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded playlist is written back through the manager right away. The
					// expanded branch below skips this step, because expandPlaylist already sets
					// SAVE_AFTER_EXPANDING.
					savePlaylist();

					if (reloadingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlayerUi();

					if (audioService != null) {
						if (isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
							if (titleBlinker != null) {
								titleBlinker.start();
							}
						}
					}
				}
			} else if ("com.Tortera.rinto.Audio486235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				// There is no saved playlist to load, so the playlist is rebuilt from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.Tortera.rinto.Audio486235.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				boolean reloadingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio486235_PlaylistManager.getLoadedPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (reloadingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The refresh spinner stops whether or not a playlist came back.
				stopRefreshAnimation();
			} else if ("com.Tortera.rinto.Audio486235.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
			} else if ("com.Tortera.rinto.Audio486235.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				// Only ERROR_EXPANDING stops the spinner; load and save errors change nothing.
				// valueOf throws if the string is not a PlaylistStatus name.
				String playlistStatusString = intent.getStringExtra("com.Tortera.rinto.PlaylistManager.extra.STATUS");
				if (playlistStatusString != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands newPlaylist to the service while keeping its place; at the call sites playlist already
	 * refers to newPlaylist. If the service's playlist equals it, only the player state is copied.
	 * If the service holds a different playlist altogether, the method returns without touching
	 * the service. Otherwise the service's current track is located in newPlaylist first. The
	 * service then gets newPlaylist with startIndex 0, and with no service playlist it gets
	 * newPlaylist unchanged.
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null) {
			return;
		}
		Playlist currentPlaylist = audioService.getPlaylist();
		if (currentPlaylist != null) {
			if (!currentPlaylist.equalsPlaylist(playlist)) {
				if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}
				// The old playlist's index is kept when it still points at the service's current
				// track. Otherwise the track is searched for in newPlaylist, first as an item and
				// then by uri. Example: the old index is -1 while the service plays B, and B sits
				// at index 2 of newPlaylist, so indexOf returns 2 and that becomes the current
				// index.
				int globalIndex = currentPlaylist.getCurrentIndex();
				if (globalIndex == -1 || !AudioItem.isSameTrack(currentPlaylist.getItem(globalIndex), audioService.getCurrentItem())) {
					// Global index is invalid or doesn't match current item
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						globalIndex = newPlaylist.indexOf(currentItem);
						if (globalIndex == -1) {
							globalIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
					} else {
						globalIndex = -1;
					}
				}
				// A result of -1, or any index outside the playlist, leaves newPlaylist's own
				// current index as it is.
				if (newPlaylist.isValidIndex(globalIndex)) {
					newPlaylist.setCurrentIndex(globalIndex);
				}
			}
			newPlaylist.playerState = audioService.getPlayerState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio486235_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The order matters: views and the control bar come first, then saved state, then the
	 * playlist. The playlist step reads showingTrackInfo and may call refreshPlaylistView on the
	 * recycler set up above.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Needed before onStart, which registers the receivers with this manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio486235_activity_title);

		// The control bar is a ViewStub replaced by the music_controls layout. With NO_ID as the
		// inflated id, the inflated root keeps the id its layout gives it.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View musicControlsView = stub.inflate();
			if (musicControlsView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached for updatePlayPauseButtons; the other controls are
		// only wired to onClick.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		View prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		View nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		View shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		View repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// True when the info dialog was showing or a fetch for it was running. It makes the
		// playlist load below use a max age of 0.
		boolean wasShowingTrackInfo = false;

		if (appNameId == -1) {
			appNameId = AppName.getResourceId(this);
		}

		if (savedInstanceState != null) {
			wasShowingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) {
				wasShowingTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// The AutoPlayTrack extra counts only on a fresh start. After recreation
			// savedInstanceState is non-null, so the request is not repeated.
			autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// If the manager is idle, an expandable playlist is loaded through it and the list waits
		// for PLAYLIST_LOADED; otherwise the playlist is built here from the resource arrays. If
		// the manager is already busy, the result comes later through its broadcast.
		if (!Audio486235_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio486235_track_types, R.array.Audio486235_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Max age for the saved playlist: 0 ms when track info was being shown, else
				// 86400000 ms, which is 24 × 60 × 60 × 1000, one day.
				startPlaylistLoad(showingTrackInfo || wasShowingTrackInfo ? 0 : 86400000L);
			} else {
				// Built synchronously from the four parallel resource arrays, with the stored
				// shuffle and repeat modes and this class as owner.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio486235/playlist_918010_787860_486235";
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio486235_track_files, R.array.Audio486235_track_titles, R.array.Audio486235_track_descriptions, R.array.Audio486235_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClass = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}
		else {
			// The flags are recomputed only on a fresh start; after recreation the restored values
			// stand. A running expansion restarts the spinner, which waits for the menu if needed.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio486235_track_types, R.array.Audio486235_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio486235_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks applyThemeColors to take the active color from the toolbar theme.
		applyThemeColors(-1);

	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Binds the player unless a bind is active or pending, always binds the cache service,
	 * registers the receivers and draws the control bar. The player bind sends the START action
	 * with PLAYER_TYPE 0.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindingInProgress) {
			bindingInProgress = true;
			Intent intent = new Intent("com.Tortera.rinto.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.Tortera.rinto.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Bound on every start and unbound on every stop, so the two calls stay paired.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is created only while its field is null. onStop nulls it, so there is one
		// registration per start.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.Tortera.rinto.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.Tortera.rinto.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.Tortera.rinto.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.Tortera.rinto.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.Tortera.rinto.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.Tortera.rinto.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.Tortera.rinto.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.Tortera.rinto.Audio486235.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.Tortera.rinto.Audio486235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.Tortera.rinto.Audio486235.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.Tortera.rinto.Audio486235.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.Tortera.rinto.Audio486235.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Runs again from playerConnection once the binding connects.
		refreshPlayerUi();

	}

	/**
	 * Applies only to expandable playlists. After a stop, an EXPANDED status triggers a fresh
	 * expansion and a SAVED status triggers a load with a one-day max age; other statuses do
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus playlistStatus = Audio486235_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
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

	/**
	 * The scroll offset is read from the live dialog only while it shows. Otherwise no offset is
	 * stored, and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState (outState);
		if (gettingTrackInfoItem!= null) {
			outState.putParcelable( "GettingTrackInfo", gettingTrackInfoItem);
		}
		// This key must match the one onCreate reads.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance  = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Undoes onStart. The playlist is saved unless the manager is already saving or expanding.
	 */
	@Override
	protected void onStop() {

		super.onStop();
		// onServiceConnected starts the blink again on the next start.
		stopBlinkingTitle();

		if (playlistExpandable) {
			if (!Audio486235_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbindService throws IllegalArgumentException for a connection that is not bound, hence
		// the flag check. The cache connection is bound in every onStart, so it is unbound
		// unconditionally.
		if (serviceBound || bindingInProgress) {
			unbindService(playerConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		unbindService(cacheConnection);

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Dropping the cached views makes later calls look them up again. A null seekBar also ends
		// the progressUpdater loop.
		trackTitleView = null;

		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Saves the scroll and track state on every pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * Cancels a running metadata fetch and drops the item and service references.
	 */
	@Override
	protected void onDestroy() {

		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();

	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored; otherwise the tapped row
	 * starts playing.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		String eventName = getAnalyticsEventName();
		String activityTitle = getActivityTitleForAnalytics();
	}

	/**
	 * Each menu item's group id names the action and its item id carries the list position, which
	 * onContextItemSelected decodes. Track info is offered only for a real item, and the ringtone
	 * entry only on devices with telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, int position) {
		if (playlist == null) {
			return;
		}

		if (!playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);

		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && hasTelephony()) {
			contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled) {
			contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
			contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}

	}

	/**
	 * Share is either pinned to the action bar or removed. The refresh item is kept only when
	 * needRefreshAction is set, and a spinner requested before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareInActionBar) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * The share text comes from the service's now-playing text plus the current item's uri.
	 * Without a service track it comes from the playlist's current item, and with neither it names
	 * the app. The shuffle cases leave handled false, so the base class also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {

			case R.id.goto_current_track:
				Toast.makeText(this,R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// Scroll and track state are saved before the playlist is rebuilt.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				String eventName = getAnalyticsEventName();
				String activityTitle = getActivityTitleForAnalytics();
				handled = true;
				break;

			// Example: the now-playing text "Song A" and an item with a url give the listening_to
			// text for "Song A", then a space, then the item's uri.
			case R.id.share:
				String nowPlaying = "";

				if (audioService != null && audioService.hasTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, nowPlayingText);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += currentItem.uri;
					}
				} else {
					// With no service track, the playlist's current item is formatted with its
					// title, details and uri.
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						nowPlaying = formatNowPlaying(currentItem);
					}
				}

				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppName.getText(this, appNameId));
				}

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(share);


				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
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

			// Stop is sent as a service intent built from the service's own stop action and class.
			case R.id.stop:
				if (audioService != null) {
					Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(svc);
				}

				handled = true;
				break;

			default:
				handled = false;
				break;
		}

		// Unhandled ids go to the base class, and its answer is returned.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		}


		return true;
	}

	/**
	 * Each time the menu opens, checks the submenu entries that match the stored modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				int menuItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleMenuSubItem = shuffleSubMenu.findItem(menuItemId);
				if (shuffleMenuSubItem != null) {
					shuffleMenuSubItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
			if (repeatSubmenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						menuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem repeatSubItemMenu = repeatSubmenu.findItem(menuItemId);
				if (repeatSubItemMenu != null) {
					repeatSubItemMenu.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The item id is the list position and the group id is the action: 1–3 sound types, 4 share, 6
	 * info, 11–19 playback and cache actions. Sound types need WRITE_SETTINGS first and then
	 * storage access, and the group number serves as the request code through both steps.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// A position of -1 goes straight to the base class.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		boolean handled = true;

		switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						handleStoragePermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						handleStoragePermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						handleStoragePermission(3,  position);
					} else {
						requestWriteSettingsPermission (3, position);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String name = formatNowPlaying(audioItem);
							if (name.length() == 0) {
								name = getString(R.string.listening_to, AppName.getText(this, appNameId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, name);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Showing dialog 3 makes onPrepareDialog start the fetch for gettingTrackInfoItem, and
			// showTrackInfo later swaps it for dialog 2.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLive();
						gettingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Download, then play. The PLAY intent for this track is wrapped in a PendingIntent
			// and handed to the cache service, together with a PendingIntent that reloads the
			// playlist file. Items that are not downloadable or are live are skipped.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
						// Fresh request codes from IdGenerator.next keep each PendingIntent from
						// matching an older one, which getService would otherwise return as is.
						int pendingIntentId = IdGenerator.next();
						PendingIntent pendingIntent = null;
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;

						Intent playIntent = new Intent("com.Tortera.rinto.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.Tortera.rinto.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.Tortera.rinto.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.Tortera.rinto.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.Tortera.rinto.extra.PLAYLIST_MANAGER_PREFIX", Audio486235_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.Tortera.rinto.extra.TITLE", title);
						}

						Intent loadPlaylistIntent = Audio486235_PlaylistManager.createLoadIntent(this, "Audio486235_playlist.json");
						PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
						playIntent.putExtra("com.Tortera.rinto.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

						pendingIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);

						if (pendingIntent != null) {
							// Uses the bound cache service when there is one. Otherwise it starts
							// the service with a DOWNLOAD intent carrying the same uri and
							// autoplay PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent serviceIntent = new Intent("com.Tortera.rinto.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.Tortera.rinto.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.Tortera.rinto.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.Tortera.rinto.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(serviceIntent);
							}

							String eventName = getAnalyticsEventName();
							String activityTitle = getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Queues a download without autoplay, with the same bound-or-intent choice as group
			// 11.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(audioItem.uri);
						} else {
							Intent serviceIntent = new Intent("com.Tortera.rinto.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.Tortera.rinto.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.Tortera.rinto.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; there is no intent path here.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15: {
				playTrackAt(position);

				String eventName = getAnalyticsEventName();
				String activityTitle = getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop (groups 16 and 17) apply only when the tapped row is the current
			// track of the playlist the service is playing.
			case 16: {
				boolean isSamePlaylist = false;
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (playlist.isSamePlaylist (servicePlaylist)) {
						if (playlist.isCurrentIndex(position)) {
							isSamePlaylist = true;
						}
					}
				}
				if (isSamePlaylist) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(svc);
				}
				break;
			}
			case 17: {
				boolean isSamePlaylist = false;
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (playlist.isSamePlaylist(servicePlaylist)) {
						if (playlist.isCurrentIndex(position)) {
							isSamePlaylist = true;
						}
					}
				}
				if (isSamePlaylist) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(svc);
				}
				break;
			}
			// Resets the saved position to 0. The current track is also sought to 0, and the cache
			// entry is zeroed when the cache service is bound. Rows redraw only if something
			// changed.
			case 18: {
				boolean updated = false;
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemValue(playlist.getCacheKey(position), 0);
						}
						updated = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemValue(playlist.getCacheKey(position), 0);
						updated = true;
					}
					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached file, either through the bound service or with a DELETE intent.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(audioItem.uri);
						} else {
							Intent serviceIntent = new Intent("com.Tortera.rinto.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.Tortera.rinto.extra.FROM_URI", audioItem.uri);
							startService(serviceIntent);
						}
					}
				}
				break;
			default:
				handled = false;
				break;
		}

		if (handled) {
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Dispatches the control bar buttons by view id.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {

			return;
		}

		int id = v.getId();

		// Play gives the service this playlist before the PLAY intent, so playback starts from the
		// activity's list.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Plays from the playlist's current index, or from 0 when there is no playlist.
				svc.putExtra("com.Tortera.rinto.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				svc.putExtra("com.Tortera.rinto.extra.PLAYER_TYPE", 0);
				startService(svc);
				String eventName = getAnalyticsEventName();
				String activityTitle = getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(svc);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(svc);
			}
		} else if (id == R.id.prev) {
			if (isPlayingPlaylist()) {
				Intent svc = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(svc);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent svc = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(svc);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode (Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
			}
		}

	}

	/**
	 * autoPlayTrackIndex holds the AutoPlayTrack extra from a fresh launch, or -1 when there is
	 * none. displayRotation records the display rotation at creation, or -1 if no display was
	 * found.
	 */
	private int autoPlayTrackIndex = -1;
	private int displayRotation = -1;

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Request codes 1–3 are the sound types from handleStoragePermission. pendingTrackIndex
		// holds the list position stored before the request. Both fields are cleared afterwards,
		// granted or not.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is. With a playlist it also stores the
	 * player state and current index. commit writes synchronously, so the values are stored before
	 * onPause returns.
	 */
	private void savePlaybackState() {
		if (layoutManager == null) {
			return;
		}
		int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (visibleIndex == -1) {
			visibleIndex = 0;
		}
		// getPreferences is this activity's private file for scroll and track state. It is
		// separate from getPrefs, which holds the shuffle and repeat modes.
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", visibleIndex);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}

	}


	/**
	 * Builds "title (artist, album, year)" from the parts present, appends the uri for items with
	 * a url, and wraps the result in listening_to. Example: title "Song", artist "A", no album,
	 * year "Y" and a url give "Song (A, Y)", a space, then the uri. An item without a title uses
	 * its uri, and a null item gives listening_to with empty text.
	 */
	private String formatNowPlaying(AudioItem item) {
		String text = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear =  year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				if (item.hasUrl()) {
					text = title.length() > 0 ? title + " " : title;
					text += item.uri;
				} else {
					text = title;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Acts only once the time view has been looked up. It forces the view visible, so a stop never
	 * leaves it hidden mid-blink.
	 */
	private void stopBlinkingTitle() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A shared, named file for the shuffle and repeat modes, so the modes persist across instances
	 * of this activity.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.Tortera.rinto.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF. valueOf either returns a constant or throws, so the
	 * playlist and service fallbacks run only if getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Follows the same scheme as getRepeatMode under the key PLAYLIST_MODE, defaulting to
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * True only when the service is known and holds the same playlist as this activity. The player
	 * receiver and the play/pause buttons are gated on it.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Asks the manager to load the saved playlist file, with cacheTtl as the MAX_AGE_MILLISECS
	 * extra. PlaylistManagerReceiver handles the replies.
	 */
	private void startPlaylistLoad(long cacheTtl) {

		Intent intent = new Intent("com.Tortera.rinto.Audio486235.PlaylistManager.action.LOAD", null, this, Audio486235_PlaylistManager.class);
		intent.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME", "Audio486235_playlist.json");
		intent.putExtra("com.Tortera.rinto.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheTtl);

		startService(intent);

	}

	/**
	 * Before API 23, writing system settings needs no runtime grant, so this reports true.
	 */
	private boolean canWriteSettings() {
		boolean hasPermission = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hasPermission = Settings.System.canWrite(this);
		}

		return hasPermission;
	}

	/**
	 * Stores the pending request, then asks the user to open the system write-settings screen. OK
	 * starts that screen with request code 50, which onActivityResult handles; cancel or back
	 * clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int listIndex) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = listIndex;
		String permissionText = getString(R.string.write_settings_permission_request);

		showPermissionDialog(permissionText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.Tortera.rinto"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Reports telephony unless the TelephonyManager says PHONE_TYPE_NONE. A null manager counts as
	 * telephony present.
	 */
	private boolean hasTelephony() {
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			result = false;
		}

		return result;

	}

	/**
	 * Code 50 is the write-settings screen. On return with the grant, the stored request moves on
	 * to the storage check; without the grant, the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					handleStoragePermission(permissionRequestCode, pendingTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * If the menu item does not exist yet, the spinner is remembered in
	 * startProgressWhenActionReady for onCreateOptionsMenu. If it exists, the flag is cleared.
	 */
	private void startRefreshAnimation() {
		boolean postponeAnimation = false;

		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			postponeAnimation = true;
		}

		startProgressWhenActionReady = postponeAnimation;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenActionReady = false;
	}

	/**
	 * The playlist reaches the manager through the static setLoadedPlaylist, which is set before
	 * the service starts. The intent carries only the file name.
	 */
	private void savePlaylist() {

		Intent playlistManagerIntent = new Intent("com.Tortera.rinto.Audio486235.PlaylistManager.action.SAVE", null, this, Audio486235_PlaylistManager.class);
		playlistManagerIntent.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME", "Audio486235_playlist.json");
		Audio486235_PlaylistManager.setLoadedPlaylist(playlist);

		startService(playlistManagerIntent);

	}

	/**
	 * Applies the mode to the activity's playlist and to the service's, reshuffling each. It then
	 * stores the mode under PLAYLIST_MODE and updates the icon. A null toastMessage shows no
	 * toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// When the service's playlist hasSameItems as the activity's, only its mode
				// changes and it is not shuffled again.
				boolean differentTracks = true;
				if (playlist != null) {
					differentTracks = !servicePlaylist.hasSameItems(playlist);
				}
				if (differentTracks) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}

	}

	/**
	 * SEQUENTIAL restores the shuffle drawable with the inactive tint. SHUFFLE keeps the current
	 * drawable with the active tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color;

			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and to the activity's playlist, stores it under REPEAT_MODE,
	 * redraws the icon and shows any toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}

	}

	/**
	 * OFF uses the repeat drawable with the inactive tint, ONE_TRACK the repeat-one drawable with
	 * the active tint, and ALL_TRACKS the repeat drawable with the active tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color;

			switch (repeatMode) {
				case OFF: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				}
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// This colorPrimary filter is replaced by the activeColor filter applied after
					// the switch.
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				}
				default: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The second permission step. With storage already granted, the sound is set at once and the
	 * pending request is cleared. Otherwise a rationale dialog comes first when Android asks for
	 * one, and the runtime request goes out with the sound type as its request code;
	 * onRequestPermissionsResult finishes it.
	 */
	private void handleStoragePermission(final int requestCode, final int listIndex) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = listIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String permissionText = getString(R.string.file_save_permission_request);
				showPermissionDialog(permissionText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio486235.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(Audio486235.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					setAsSound(listIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(listIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(listIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; cancel has its
	 * own listener.
	 */
	private void showPermissionDialog(String permissionText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setMessage(permissionText)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(onCancelListener);
		dialogBuilder.create().show();
	}

	/**
	 * Rejects the request with a toast when external storage is not mounted, there is no playlist
	 * or item, the item is live, or a ringtone is requested on a device without telephony.
	 * Otherwise SetRingtoneService receives the item, the playlist folder and the RingtoneManager
	 * type.
	 */
	private void setAsSound(int selectedIndex, int soundType) {
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(selectedIndex)) {
					audioItem = playlist.getItem(selectedIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.Tortera.rinto.SetRingtoneService.AUDIO_ITEM", audioItem);
						setRingtoneIntent.putExtra("com.Tortera.rinto.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.Tortera.rinto.SetRingtoneService.RINGTONE_TYPE", soundType);

						startService(setRingtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int soundType) {
		int resourceId = 0;

		switch (soundType) {
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(resourceId);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Marks the position as current, then hands the playlist to the service and sends PLAY with
	 * that index. The item is taken from the adapter only to confirm the row exists, and nothing
	 * happens without a service.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioItem audioItem = null;
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = ((PlaylistAdapter) adapter).getItem(position);
		}
		if (audioItem != null) {
			if  (audioService != null) {
				audioService.setPlaylist (playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart (false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.Tortera.rinto.extra.TRACK_INDEX", position);
				startService(intent);
				// Clearing the cached title view makes refreshPlayerUi rewrite the title from the
				// service.
				trackTitleView = null;
				// If serviceBound is false, the same intent is used to bind again; otherwise the
				// bar is redrawn now.
				if (!serviceBound) {
					bindingInProgress = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlayerUi();
				}
			}
		}
	}

	/**
	 * seekBar is looked up on every call because onStop clears it. The controls are filled in only
	 * while the service plays this playlist. Otherwise they reset to idle: disabled bar, 0:00
	 * times, the no-track title and a steady time.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled (true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when its view is not cached yet, or it shows
					// nothing or no_track, so a status such as an error message stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPos = audioService.getPosition();

					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormat.format(seekPos));
					} else {
						seekBar.setProgress (0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					// Starts the one-second progress loop while the service is playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress (0);
				}

				// A new listener is set on every refresh. User drags seek only while this playlist
				// plays, and the time text follows the drag whenever the service is known.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if(audioService != null) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}

				});

				updatePlayPauseButtons(audioService.isPlaying());

			} else {

				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText ("0:00");
				setTotalTimeText("0:00");

				setTrackTitle(getString(R.string.no_track));
				stopBlinkingTitle();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * statusText is updated even when the title view cannot be found, so the text survives into
	 * the instance state.
	 */
	private void setTrackTitle(String trackTitleText) {
		statusText = trackTitleText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitleText);
		}
	}

	private void setCurrentTimeText(String currentTimeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeString);
		}
	}

	private void setTotalTimeText(String totalTimeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeString);
		}
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist. It then scrolls to the row
	 * that savePlaybackState stored as listIndex.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio486235));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			int selectedIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(selectedIndex);
			}
		}

		if (playlist != null && audioService != null) {
			// A pending auto-play runs only if the service is stopped, or is paused on another
			// playlist. Either way the request is consumed.
			if (autoPlayTrackIndex >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist) ) {
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else if (autoPlayFirst) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}
			} else {
				// Without an auto-play request, autoPlayFirst stays as it is.
				return;
			}

			autoPlayFirst = false;
		}
	}

	/**
	 * With -1 the active color comes from the toolbar theme's primary color; otherwise it is
	 * toolbarColor. The inactive color is the theme's secondary color derived from the active one,
	 * or the active color itself when the theme attribute resolves to 0. Play, pause, prev, next
	 * and the texts take the active tint, and shuffle and repeat start with the inactive tint.
	 */
	private void applyThemeColors(int toolbarColor) {
		if (toolbarColor == -1) {
			int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, theme));
				this.activeColor = toolbarColor;
			}
		} else {
			this.activeColor = toolbarColor;
		}

		this.inactiveColor = this.activeColor;
		int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, theme), this.activeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}


		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

	}

	/**
	 * False for null and for the uri last recorded in lastBadHtml, so only a live item with a new
	 * uri triggers the HTML fetch.
	 */
	private boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Null and empty messages are ignored.
	 */
	private void showToast(String toastMessage) {
		if (toastMessage == null || toastMessage.length() <= 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(toastMessage);
			toast.show();
		}
	}

	/**
	 * Exactly one of play and pause is shown. Pause shows only when playing is reported and the
	 * service plays this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {

		isPlaying = isPlaying && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Seeds the manager with an empty playlist carrying the path, the stored modes and the owner
	 * class. It then asks the manager to fill that playlist from the resource arrays and save it
	 * to the playlist file. PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING ends the spinner
	 * started here.
	 */
	private void expandPlaylist() {
		Intent playlistManagerIntent = new Intent("com.Tortera.rinto.Audio486235.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio486235_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio486235/playlist_918010_787860_486235";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();
		Audio486235_PlaylistManager.setLoadedPlaylist(builder.build());

		playlistManagerIntent.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILES_RES_ID", R.array.Audio486235_track_files);
		playlistManagerIntent.putExtra("com.Tortera.rinto.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio486235_track_titles);
		playlistManagerIntent.putExtra("com.Tortera.rinto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio486235_track_descriptions);
		playlistManagerIntent.putExtra("com.Tortera.rinto.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio486235_track_types);
		playlistManagerIntent.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME", "Audio486235_playlist.json");
		playlistManagerIntent.putExtra("com.Tortera.rinto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(playlistManagerIntent);
		startRefreshAnimation();
	}

	/**
	 * Receives a track's metadata, or TrackMetadata.empty() when there is none, and shows it. The
	 * fetch state is cleared at once, and the dialog work is posted to handler, so it runs on the
	 * thread that created the activity.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {

		metadataTask = null;
		gettingTrackInfoItem = null;

		if (handler == null) {

			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(3);

				String separator = System.getProperty("line.separator");
				String description = "";

				// The empty marker is compared by reference. Example: item title "Station" and
				// stream title "Song" give "Station", two line separators, then "Song". The
				// description lists online status, listeners, peak, maximum and bitrate, one per
				// line.
				if (metadata != null && metadata != TrackMetadata.empty()) {
					String streamTitle = metadata.getSongTitle();
					if (streamTitle.length() > 0) {
						trackTitle = item.title + separator + separator + streamTitle;
					} else {
						trackTitle = item.title;
					}

					boolean online = metadata.online != 0;
					description = getString(online ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
					description += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator;
					description += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator;
					description += getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator;
					description += getString(R.string.metadata_bitrate, metadata.bitrate);
				} else {
					trackTitle = item.title;
				}

				// Artist, album and year are blanked, so onPrepareDialog hides their sections;
				// only the title, the stream block and the item description show.
				trackShoutcast = description;
				trackArtist = "";
				trackAlbum = "";
				trackYear = "";
				trackDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);

				isNewBadHtml(item.uri);
			}
		});

	}

	/**
	 * Dialog 2 shows track info in a view kept in trackInfoView for onPrepareDialog, and dialog 3
	 * is the indeterminate progress shown during a fetch. Closing dialog 2 either way clears
	 * showingTrackInfo, and cancelling dialog 3 cancels the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder alertBuilder;

		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				alertBuilder = new AlertDialog.Builder(this);
				alertBuilder = alertBuilder.setView(trackInfoView);
				alertBuilder = alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				});
				alertBuilder = alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				});
				dialog = alertBuilder.create();
				break;
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							gettingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			default:
				return super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * For dialog 2, fills each section from the track fields, hiding its heading, line and text
	 * when the value is empty, and restores the saved scroll offset. For dialog 3, starts the
	 * fetch for gettingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackTitle != null && trackTitle.length() > 0) {
							titleText.setText(trackTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					View separator = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (separator != null) {
							separator.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (separator != null) {
							separator.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					separator = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (separator != null) {
							separator.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (separator != null) {
							separator.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					separator = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (separator != null) {
							separator.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (separator != null) {
							separator.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					separator = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (separator != null) {
							separator.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (separator != null) {
							separator.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					separator = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (separator != null) {
							separator.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackDescription);
							text.setVisibility(View.VISIBLE);

							// Posted so the scroll runs after the new text is laid out.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (separator != null) {
							separator.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
			break;
			case 3: {

				final AudioItem item = gettingTrackInfoItem;
				if (item != null) {
					// A live item gets its metadata from an HTML fetch, unless its uri is the last
					// recorded bad one, in which case empty metadata shows at once. Other items
					// read tags from an asset file descriptor or from the stream.
					if (item.type.isLive()) {
						if (isNewBadHtml(item.uri)) {
							gettingTrackInfoItem = item;

							HtmlFetchTask httpTask = new HtmlFetchTask(new Audio486235ResultListener(this, item));

							metadataTask = httpTask;
							httpTask.execute(new String[] {item.uri});
						} else {
							showTrackInfo(item, TrackMetadata.empty());
						}
					} else
					{
						gettingTrackInfoItem = item;
						Audio486235InfoListener listener = new Audio486235InfoListener(this, item);
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							metadataTask = task;

							try {
								String uri = item.uri;
								// The asset path is the playlist folder, "/" and the uri; for
								// example, folder "music" and uri "a.mp3" give "music/a.mp3". With
								// no folder, the uri is used alone.
								String pathname = playlist != null ? playlist.folder : null;
								if (pathname != null && !"".equals(pathname)) {
									pathname += "/" + uri;
								} else {
									pathname = uri;
								}
								AssetFileDescriptor afd = getAssets().openFd(pathname);
								task.execute(new AssetFileDescriptor[] {afd});
							} catch (IOException ioe) {
								// If the asset cannot be opened, the fetch state is cleared and an
								// Audio486235ShowInfoTask for the item is posted.
								ioe.printStackTrace();
								metadataTask = null;
								gettingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Audio486235ShowInfoTask(this, item));
								}
							}
						} else {
							StreamMetadataTask task = new StreamMetadataTask(listener);
							metadataTask = task;
							task.execute(new String[]{item.uri});
						}

					}
				} else
				{
					// With no item to look up, the progress dialog is removed and the error
					// toast shown.
					if (handler != null) {
						handler.post(new Audio486235ErrorTask(this));
					}
				}
			}
		}
	}

	/**
	 * A background pass that reconciles the cache service's records with the files on disk and
	 * with playback. It then redraws the list if any record changed, and it reads the playlist and
	 * both services through activity.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Must be set before execute, because doInBackground reads everything through it.
		 */
		Audio486235 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			boolean playlistUpdated = false;

			// Both branches run only while a playlist and the cache service exist. With a player,
			// the playback states are refreshed as well.
			Playlist playlist = activity.playlist;
			if (playlist != null && activity.audioCacheService != null) {
				// File existence is checked only on Wi-Fi. Off Wi-Fi, fileExists stays false in
				// every branch below, so flagged records are unflagged and DOWNLOADED ones are
				// reset to NONE.
				boolean onWifi = NetworkUtils.isWifi(Audio486235.this);
				boolean connected = NetworkUtils.isConnected(Audio486235.this);
				boolean playlistPlaying = false;
				AudioItem currentItem;
				if (activity.audioService != null) {
					playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					if (playlistPlaying) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}

					int n = activity.playlist.size();
					// The loop stops early when the task is cancelled.
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isSameItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A flagged record whose file cannot be confirmed is unflagged. A
								// DOWNLOADED, unflagged record is flagged if its file exists and
								// reset to NONE otherwise.
								if (cacheItem.flagged)  {
									boolean fileExists = false;
									if (onWifi && activity.audioCacheService != null) {
										String cachePath = cacheItem.fileName;
										if (cachePath != null && cachePath.length() > 0) {
											String filePath = activity.audioCacheService.getCachePath(cachePath);
											File cacheFile = new File(filePath);
											if (cacheFile.exists()) {
												fileExists = true;
											}
										}
									}

									if (!fileExists) {
										activity.audioCacheService.setItemFlag(uri, false);
										playlistUpdated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (onWifi && activity.audioCacheService != null) {
										String cachePath = cacheItem.fileName;
										if (cachePath != null && cachePath.length() > 0) {
											String filePath = activity.audioCacheService.getCachePath(cachePath);
											File cacheFile = new File(filePath);
											if (cacheFile.exists()) {
												fileExists = true;
											}
										}
									}

									if (fileExists) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									playlistUpdated = true;
								}

								// cacheItem was read before the updates above, so state holds the
								// value from that time.
								CacheItem.CacheState state = cacheItem.state;
								// While connected, QUEUED items are queued again if
								// downloadable and not live.
								if (connected && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLive()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING ||state == CacheItem.CacheState.STREAMING)
										&& (!playlistPlaying || !isSameItem)) {
									// A record left PLAYING or STREAMING for a track that is not
									// currently playing becomes STOPPED.
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									playlistUpdated = true;
								}
							}

							// The current track's record follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused. A stopped player leaves the
							// record alone.
							if (playlistPlaying && isSameItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									playlistUpdated = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									playlistUpdated = true;
								}
							}
						}
					}
				} else {
					// Without a player only the file checks run. continue skips playlistUpdated
					// when a flagged record's file is confirmed or the record is in any other
					// state.
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.flagged) {
									boolean fileExists = false;
									if (onWifi && activity.audioCacheService != null) {
										String cachePath = cacheItem.fileName;
										if (cachePath != null && cachePath.length() > 0) {
											String filePath = activity.audioCacheService.getCachePath(cachePath);
											File cacheFile = new File(filePath);
											if (cacheFile.exists()) {
												fileExists = true;
											}
										}
									}

									if (!fileExists) {
										activity.audioCacheService.setItemFlag(uri, false);
									} else {
										continue;
									}
								} else if  (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (onWifi && activity.audioCacheService != null) {
										String cachePath = cacheItem.fileName;
										if (cachePath != null && cachePath.length() > 0) {
											String filePath = activity.audioCacheService.getCachePath(cachePath);
											File cacheFile = new File(filePath);
											if (cacheFile.exists()) {
												fileExists = true;
											}
										}
									}
									if (fileExists) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
								playlistUpdated = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
			}

			return new Boolean(playlistUpdated);
		}

		/**
		 * Runs on the main thread; the list redraws only after an uncancelled pass that changed
		 * something.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}
}
