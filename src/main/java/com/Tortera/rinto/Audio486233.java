/*
 * Drives one audio playlist screen: it builds or loads the playlist, shows it in a RecyclerView,
 * and forwards play, pause, stop, skip and seek requests to a bound AudioService. The service's
 * broadcasts flow back into the seek bar, time labels, title and play/pause buttons. The playlist
 * comes either straight from string-array resources or, when expandable, from
 * Audio486233_PlaylistManager, which answers LOAD, EXPAND and SAVE requests with local broadcasts
 * handled by PlaylistManagerReceiver. onStart binds the audio and cache services and registers the
 * receivers, and onStop saves, unbinds and unregisters, so broadcast-driven updates only run
 * between the two. Shuffle and repeat modes live in a private preferences file and are reapplied
 * to every playlist built or loaded. A per-track context menu offers track info, sharing, cache
 * actions and setting the track as a sound, the last through a chain of permission steps whose
 * pending state is parked in two fields.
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Tortera.rinto.AudioService.PlayerState;
import com.Tortera.rinto.Playlist.RepeatMode;
import com.Tortera.rinto.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so the adapter passes row positions into onItemClick and
 * onCreateContextMenu.
 */
public class Audio486233 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Shuffle and repeat modes live in this named file, separate from getPreferences, which holds
	 * the scroll position and playback snapshot written by savePlaybackState.
	 */
	private SharedPreferences getActivityPreferences()
	{
		return getSharedPreferences("com.Tortera.rinto.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Lower-cases the prefix, giving "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_" + "event";
	}

	/**
	 * Reads the REPEAT_MODE name written by setRepeatMode, defaulting to OFF when the key is
	 * absent. valueOf throws IllegalArgumentException for a stored name that matches no constant,
	 * so the fallback to the playlist, then the service, then OFF is reached only when no
	 * preferences object comes back.
	 */
	private RepeatMode getSavedRepeatMode()
	{
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getActivityPreferences();
		if (prefs != null)
		{
			String name = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(name);
		}
		if (repeatMode == null)
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = RepeatMode.OFF;
		return repeatMode;
	}

	/**
	 * Builds the share text from the item's tags: the title, then whichever of album, artist and
	 * year exist in parentheses joined by ", ", then the uri when hasUrl() is true. For title
	 * "Song", album "Best", no artist and year "1999" the tag part is "Song (Best, 1999)". The
	 * finished string is passed into the listening_to format string.
	 */
	private String getListeningText(AudioItem trackItem)
	{
		String title = "";
		if (trackItem != null)
		{
			String trackTitle = trackItem.title;
			if (trackTitle != null && trackTitle.length() > 0)
			{
				title = trackTitle;
				String album = trackItem.album;
				String artist = trackItem.artist;
				String year = trackItem.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear)
				{
					StringBuilder builder = new StringBuilder();
					builder.append(title);
					builder.append(" (");
					if (hasAlbum)
					{
						builder.append(album);
						if (hasArtist)
						{
							builder.append(", ");
							builder.append(artist);
						}
						if (hasYear)
						{
							builder.append(", ");
							builder.append(year);
						}
					}
					else if (hasArtist)
					{
						builder.append(artist);
						if (hasYear)
						{
							builder.append(", ");
							builder.append(year);
						}
					}
					else if (hasYear)
					{
						builder.append(year);
					}
					builder.append(")");
					title = builder.toString();
				}
				// The uri follows the tag text after a single space, so "Song (Best, 1999)"
				// becomes that text, a space, and the uri.
				if (trackItem.hasUrl())
				{
					if (title.length() > 0)
						title = title + " ";
					title = title + trackItem.uri;
				}
			}
			else
			{
				// Untitled items fall back to the bare uri, and the title stays empty if the uri
				// is missing too.
				String trackUrl = trackItem.uri;
				if (trackUrl != null && trackUrl.length() > 0)
					title = trackItem.uri;
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Mirrors getSavedRepeatMode for the PLAYLIST_MODE key written by setShuffleMode, defaulting
	 * to SEQUENTIAL; the same valueOf rule applies to an unknown stored name.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getActivityPreferences();
		if (prefs != null)
		{
			String name = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(name);
		}
		if (shuffleMode == null)
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = ShuffleMode.SEQUENTIAL;
		return shuffleMode;
	}

	/**
	 * A device with no telephony manager counts as having phone service; otherwise any phone type
	 * other than PHONE_TYPE_NONE counts. The result gates the ringtone menu entry and the
	 * TYPE_RINGTONE case in setAsSound.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null)
			return (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		else
			return true;
	}

	/**
	 * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so this reports
	 * true there; from then on Settings.System.canWrite decides.
	 */
	private boolean hasWriteSettingsPermission()
	{
		boolean hasPermission = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			hasPermission = Settings.System.canWrite(this);
		return hasPermission;
	}

	/**
	 * True only when both the service and a local playlist exist and the service holds the same
	 * playlist by isSamePlaylist. The broadcast receiver, the play/pause buttons and the seek
	 * listener all key off this, so playback of a different playlist leaves this screen's controls
	 * alone.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		boolean same = (audioService != null && playlist != null);
		if (same)
			same = playlist.isSamePlaylist(audioService.getPlaylist());
		return same;
	}

	/**
	 * A null url is never new; any other url is new unless it equals lastBadHtml, the single url
	 * carried across recreation as LastBad7Html. onPrepareDialog uses this to skip an HTML fetch
	 * for that url.
	 */
	private boolean isNewHtml(String trackUrl)
	{
		boolean isNewHtml = false;
		if (trackUrl != null && !trackUrl.equals(lastBadHtml))
			isNewHtml = true;
		return isNewHtml;
	}

	/**
	 * Asks the playlist manager service to load the JSON file, passing maxAgeMilliSecs through as
	 * the MAX_AGE_MILLISECS extra: 0 from onCreate while track info is showing, and 86,400,000 (24
	 * × 60 × 60 × 1000) otherwise. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void loadPlaylist(long maxAgeMilliSecs)
	{
		Intent intent = new Intent("com.Tortera.rinto.Audio486233.PlaylistManager.action.LOAD", null, this, Audio486233_PlaylistManager.class);
		intent.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME", "Audio486233_playlist.json");
		intent.putExtra("com.Tortera.rinto.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * Entered once write-settings access is in hand: it checks WRITE_EXTERNAL_STORAGE and either
	 * applies the sound at once or asks for the permission, showing a rationale dialog first when
	 * the platform says one should be shown.
	 */
	private void requestSoundPermission(final int type, final int itemId)
	{
		// The request is parked in fields because both the runtime-permission answer and the
		// write-settings screen come back through callbacks. permissionRequestCode holds the
		// request type (1 ringtone, 2 notification, 3 alarm) and permissionRequestTrack holds the
		// playlist position. Both go back to -1 once the request ends or is refused.
		permissionRequestCode = type;
		permissionRequestTrack = itemId;
		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// permissionRequestCode is used as the request code, so
										// onRequestPermissionsResult can tell which sound type was
										// asked for.
										ActivityCompat.requestPermissions(
										Audio486233.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										permissionRequestCode
										);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Cancel, or any other button, drops the parked request so
										// a later result can't apply it.
										permissionRequestCode = -1;
										permissionRequestTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								permissionRequestCode = -1;
								permissionRequestTrack = -1;
							}
						}
					);
			else
				ActivityCompat.requestPermissions(
					this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					type
					);
		}
		else
		{
			// The permission is already held, so the sound is applied here and the parked request
			// cleared, since no callback will follow.
			switch (type)
			{
				case PERMISSION_REQUEST_EXT_STORAGE_CODE:
					setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_NOTIFICATION_CODE:
					setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_ALARM_CODE:
					// The alarm request code is 3, while its sound type, TYPE_ALARM, is 4. Request
					// codes run 1, 2, 3, while getSoundTypeName accepts the RingtoneManager types.
					setAsSound(itemId, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			permissionRequestTrack = -1;
		}
	}

	/**
	 * Used when hasWriteSettingsPermission is false: it parks the request, explains the need, and
	 * on OK opens the system screen for this package; onActivityResult then resumes through
	 * requestSoundPermission.
	 */
	private void requestWriteSettingsPermission(final int type, final int itemId)
	{
		permissionRequestCode = type;
		permissionRequestTrack = itemId;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							// The settings screen reports back through onActivityResult with
							// WRITE_PERMISSION_REQUEST_CODE. The parked request stays in the fields
							// until then.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package: scheme opens the write-settings screen directly on this
							// app's entry.
							intent.setData(Uri.parse("package:com.Tortera.rinto"));
							startActivityForResult(intent, WRITE_PERMISSION_REQUEST_CODE);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = -1;
							permissionRequestTrack = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					permissionRequestCode = -1;
					permissionRequestTrack = -1;
				}
			}
			);
	}

	/**
	 * The intent carries only the filename; the playlist itself goes through the static
	 * setCurrentPlaylist, which is set before the service is started. The file is the same one
	 * loadPlaylist and expandPlaylist name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.Tortera.rinto.Audio486233.PlaylistManager.action.SAVE", null, this, Audio486233_PlaylistManager.class);
		intent.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME", "Audio486233_playlist.json");
		Audio486233_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Snapshots the first fully visible row, the player state and the current index into the
	 * activity's getPreferences file; with no fully visible row (NO_POSITION) it stores 0.
	 * updateRecyclerView reads listIndex back to restore the scroll. Nothing is written before
	 * onCreate has created layoutManager.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Last step of the sound chain, reached with permissions in place. It refuses with a toast
	 * when external storage isn't mounted, there is no playlist, or the index gives no item;
	 * otherwise it starts SetRingtoneService with the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void setAsSound(final int index, final int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				// An out-of-range index yields null here instead of reaching getItem, so a parked
				// position that no longer exists ends in the error toast.
				AudioItem trackItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (trackItem != null)
				{
						// Stream items can't become sounds, and TYPE_RINGTONE is refused on
						// devices without phone service.
						if (trackItem.type.isLive())
						{
							String alertText = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
							Toast.makeText(Audio486233.this, alertText, Toast.LENGTH_LONG).show();
						}
						else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(Audio486233.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(Audio486233.this, SetRingtoneService.class);
							intent.putExtra("com.Tortera.rinto.SetRingtoneService.AUDIO_ITEM", trackItem);
							intent.putExtra("com.Tortera.rinto.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.Tortera.rinto.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
				}
				else
					Toast.makeText(Audio486233.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(Audio486233.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			String alertText = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
			Toast.makeText(this, alertText, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to the label used in the refusal toasts.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		int resId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				// Any other value throws, so callers must turn the alarm request code (3) into
				// TYPE_ALARM before calling.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * The same listener serves OK and Cancel and tells them apart by its which argument; the
	 * cancel listener covers dismissal such as the back key, so each way out either continues or
	 * clears the parked request.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private static boolean defaultFlag = true;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it from
	 * task listeners run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Codes 1 to 3 also serve as the parked permissionRequestCode and as the context-menu group
	 * ids for ringtone, notification and alarm; they are not RingtoneManager types, which the
	 * permission handlers map them to.
	 */
	private final int PERMISSION_REQUEST_EXT_STORAGE_CODE = 1;
	private final int PERMISSION_REQUEST_NOTIFICATION_CODE = 2;
	private final int PERMISSION_REQUEST_ALARM_CODE = 3;
	/**
	 * Kept apart from codes 1 to 3 so onActivityResult can recognise the return from the
	 * write-settings screen.
	 */
	private final int WRITE_PERMISSION_REQUEST_CODE = 50;
	/**
	 * Sent as the PLAYER_TYPE extra on the play, start and autoplay intents.
	 */
	private final int AUDIO_PLAYER_EXO = 0;
	/**
	 * Read from the default display in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	/**
	 * Track to start once both playlist and service exist, taken from the AutoPlayTrack extra on a
	 * fresh launch only; -1 means none, and whichever of onServiceConnected or updateRecyclerView
	 * acts on it first resets it.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Last text passed to setTrackTitle, whether or not the view was found; several checks compare
	 * it with the no_track string, and it is saved across recreation as StatusText.
	 */
	private String statusText;
	/**
	 * Resource id from AppName, looked up once in onCreate and used for the fallback share text.
	 */
	int appNameId = -1;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * Set by onServiceConnected and cleared in onDestroy; while it is null no control request can
	 * be sent, so most handlers check it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * serviceBinding marks a bind in flight and serviceBound a live connection; onStart binds only
	 * when both are false, and onStop unbinds when either is true and then clears both.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;

	/**
	 * Parked sound request: type 1 to 3 and playlist position, or -1 in both when none is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestTrack = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private boolean autoPlayPending;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * True when the track resources call for expansion through the manager; it decides whether
	 * onRestart re-syncs and onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * Kept from onCreateOptionsMenu only when needRefreshAction is set, else null; the refresh
	 * spinner expands and collapses this item's action view.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the options menu keeps the refresh item; set for expandable playlists and
	 * saved across recreation as NeedRefreshAction.
	 */
	private boolean needRefreshAction;
	private AudioCacheManager cacheManager;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private CacheUpdateTask cacheTask;
	/**
	 * The list this screen shows; replaced wholesale when the manager broadcasts a loaded or
	 * expanded playlist, and swapped for the service's own instance in onServiceConnected when
	 * both are the same playlist.
	 */
	private Playlist playlist;
	/**
	 * These four flags gate both the context-menu entries and their handlers; all start true.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;

	/**
	 * Static, so one checker answers isParentReachable for every instance of this screen.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Bound in onStart and unbound in onStop. On connect it calls setCurrentFile with the shared
	 * audio_cache.dat and preload with this screen's Audio486233_cache.dat.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The service object is taken from the binder's serviceReference; the cast relies on
			// the bound service returning a ServiceBinder.
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preload("Audio486233" + "_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheManager = null;
		}
	};

	/**
	 * Bound from onStart with a START intent or from playTrack with a PLAY intent. On connect it
	 * redraws the controls, reconciles the two playlists and performs any pending autoplay.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();

			// The blink restarts only for a paused track of this playlist; Playing, Stopped and
			// Preparing broadcasts stop it again.
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				PlayerState state = audioService.getPlayerState();
				if (state == PlayerState.Paused)
					if (blinkHelper != null)
						blinkHelper.start();
			}

			// A non-empty service playlist with the same identity is adopted, so screen and
			// service share one instance with its current index and state; a different non-empty
			// service playlist is left alone, and an empty or missing one is replaced by this
			// screen's list.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				// The launch autoplay is performed here when the service binds after the playlist
				// exists; updateRecyclerView covers the opposite order.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The indicators follow the saved preferences, not the service's own modes.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	/**
	 * Plays a row: it sets the playlist's current index, hands the playlist to the service and
	 * sends the PLAY action with TRACK_INDEX. Only the index moves unless the adapter has an item
	 * there and the service is connected.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem trackItem = adapter != null ? adapter.getItem(index) : null;
		if (trackItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.Tortera.rinto.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing the cached title view makes setTrackTitle look it up again on the next
				// update.
				trackTitleView = null;
				if (!serviceBound)
				{
					serviceBinding = true;
					// serviceBinding stops onStart from binding a second time while this bind is
					// in flight.
					bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				}
				else
					updatePlaybackUi();
			}
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService, and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.Tortera.rinto.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.Tortera.rinto.SetRingtoneService.ERROR".equals(action);
		}
	};

	/**
	 * Handles the manager's answers: a loaded or expanded playlist replaces the local one, a
	 * failed load falls back to expansion, and an error from expanding ends the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.Tortera.rinto.Audio486233.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean replacePlaylist = true;
				Playlist.ShuffleMode savedShuffleMode;
				Playlist.RepeatMode savedRepeatMode;

				// Decided before the playlist field is replaced, so it compares the service's list
				// with the one shown so far: the service is updated only when it exists and either
				// has no playlist or already holds this one.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
					replacePlaylist = false;
				savedRepeatMode = getSavedRepeatMode();
				savedShuffleMode = getSavedShuffleMode();
				// The loaded list is taken from the manager's static slot, not from the broadcast.
				Playlist loadedPlaylist = Audio486233_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					// The saved modes override the loaded playlist's own, so the choice on screen
					// survives a reload.
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					// replaceCurrentPlaylist runs before drawing so that, when the service holds
					// the same playlist, its current index and player state carry over into the
					// new list first.
					replaceCurrentPlaylist();
					updateRecyclerView();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					// The freshly loaded list is written straight back to the JSON file.
					savePlaylist();
					if (replacePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isCurrentPlaylistPlaying())
					{
						PlayerState state = audioService.getPlayerState();
						if (state == PlayerState.Paused)
							if (blinkHelper != null)
								blinkHelper.start();
					}
				}
			}
			else if ("com.Tortera.rinto.Audio486233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list could be loaded, so the playlist is rebuilt through expansion,
				// which also starts the spinner.
				expandPlaylist();
			}
			else if ("com.Tortera.rinto.Audio486233.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same replacement steps as PLAYLIST_LOADED, except that no save is requested
				// here, since the EXPAND intent already sets SAVE_AFTER_EXPANDING, and the spinner
				// stops whether or not a playlist came back.
				boolean replacePlaylist = true;
				Playlist.ShuffleMode savedShuffleMode;
				Playlist.RepeatMode savedRepeatMode;

				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
					replacePlaylist = false;
				savedRepeatMode = getSavedRepeatMode();
				savedShuffleMode = getSavedShuffleMode();
				Playlist loadedPlaylist = Audio486233_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					replaceCurrentPlaylist();
					updateRecyclerView();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					if (replacePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshSpinner();
			}
			else if (!"com.Tortera.rinto.Audio486233.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.Tortera.rinto.Audio486233.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only the ERROR action reaches this block; PLAYLIST_SAVED is matched by the
				// filter but needs nothing. valueOf throws for a status name outside
				// PlaylistStatus.
				String statusName = intent.getStringExtra("com.Tortera.rinto.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						// Only a failed expansion has a spinner to stop; loading and saving errors
						// change nothing on screen.
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	};

	/**
	 * Receives the audio service's local broadcasts, registered in onStart, and mirrors them into
	 * the controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are dropped while the service holds a different playlist, so another
			// list's playback never moves this screen's seek bar or title.
			if (!isCurrentPlaylistPlaying())
				return;

			if ("com.Tortera.rinto.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.Tortera.rinto.extra.STATE");
				intent.getIntExtra("com.Tortera.rinto.extra.PLAYER_TYPE", 0);
				// valueOf throws when the STATE extra is missing or names no PlayerState; each
				// known state sets the buttons and the blink.
				PlayerState state = PlayerState.valueOf(stateString);
				switch (state)
				{
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTextBlink();
						break;
					case Stopped:
						// Stopped resets the position to 0:00 and blanks the title unless it
						// already reads no_track, which is left in place.
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeCurrent("0:00");
						updatePlayPauseButtons(false);
						stopTextBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Paused:
						// Paused keeps the position and makes the time label blink.
						updatePlayPauseButtons(false);
						if (blinkHelper != null)
							blinkHelper.start();
						break;
					case Preparing:
						// Preparing shows the service's now-playing text and the pause button at
						// once, before any audio plays.
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopTextBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeCurrent("0:00");
						break;
				}
				// Rows are redrawn after every state change so the list reflects the new player
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.Tortera.rinto.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.Tortera.rinto.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are ignored until updatePlaybackUi or the Stopped case has
				// found the seek bar; onStop clears it again.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.Tortera.rinto.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeCurrent(TimeFormat.format(seekPosition));
				}
			}
			else if ("com.Tortera.rinto.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.Tortera.rinto.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. While stopped, a title showing anything other than
				// no_track is blanked rather than replaced, matching the Stopped state handling.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlayerState() == PlayerState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.Tortera.rinto.broadcast.ERROR".equals(action))
			{
				// Errors replace the title only when a message is supplied.
				String message = intent.getStringExtra("com.Tortera.rinto.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	/**
	 * This screen tints its own controls in applyThemeColors and onToolbarSwatchReady.
	 */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Negative positions are ignored; any other row starts playing through playTrack.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position >= 0)
		{
			playTrack(position);
			getEventName();
			Audio486233.this.getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry carries the row position as its item id and the action as its group id: 6 track
	 * info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected reads the pair
	 * back. An invalid position or missing playlist leaves the menu empty.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				AudioItem trackItem = playlist.getItem(position);
				if (trackItem != null)
				{
					String title = trackItem.title;
					menu.setHeaderTitle(title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else
					menu.setHeaderTitle(R.string.audio_context_menu_title);

				// The ringtone entry needs phone service as well as its flag, matching the refusal
				// in setAsSound.
				if (ringtoneAllowed && hasPhoneService())
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				if (notificationAllowed)
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				if (alarmAllowed)
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				if (shareAllowed)
					menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio486233_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Returning from the write-settings screen: with the grant, the parked request continues into
	 * the storage permission step, and without it the request is dropped. The result code is not
	 * consulted; only canWrite decides.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case WRITE_PERMISSION_REQUEST_CODE:
			{
				if (hasWriteSettingsPermission())
				{
					if (permissionRequestCode != -1 && permissionRequestTrack != -1)
						requestSoundPermission(permissionRequestCode, permissionRequestTrack);
				}
				else
				{
					permissionRequestCode = -1;
					permissionRequestTrack = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Routes the control-bar buttons by view id.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play hands the playlist over again and starts from its current index, or 0
					// without a playlist, so play begins wherever prev and next last moved the
					// local index.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.Tortera.rinto.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.Tortera.rinto.extra.PLAYER_TYPE", AUDIO_PLAYER_EXO);
					startService(intent);
					getEventName();
					Audio486233.this.getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays this playlist, prev and next go to the service; otherwise
				// they only move the local current index and redraw, without starting playback.
				if (isCurrentPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				if (isCurrentPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not the
				// playlist's field.
				ShuffleMode mode = getSavedShuffleMode();
				if (mode == ShuffleMode.SEQUENTIAL)
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, one step per
				// press.
				RepeatMode mode = getSavedRepeatMode();
				switch (mode)
				{
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * The item id carries the row position and the group id the action, as set in
	 * onCreateContextMenu; INVALID_POSITION and unknown groups go to the base class, and each
	 * handled group returns true even when its guard did nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		if (index == AdapterView.INVALID_POSITION)
			return super.onContextItemSelected(item);
		int menuItemId = item.getGroupId();
		switch (menuItemId)
		{
			case 6:
			{
				// Track info: the item is parked in gettingTrackItem and progress dialog 3 is
				// shown; onPrepareDialog then starts the fetch for it.
				AudioItem trackItem = playlist != null ? playlist.getItem(index) : null;
				if (trackItem != null)
				{
					trackItem.type.isLive();
					gettingTrackItem = trackItem;
					showDialog(3);
				}
				break;
			}
			case 1:
			{
				// Each sound entry checks write-settings access first; the storage permission step
				// follows inside requestSoundPermission, either now or after onActivityResult.
				if (ringtoneAllowed)
					if (hasWriteSettingsPermission())
						requestSoundPermission(PERMISSION_REQUEST_EXT_STORAGE_CODE, index);
					else
						requestWriteSettingsPermission(PERMISSION_REQUEST_EXT_STORAGE_CODE, index);
				break;
			}
			case 2:
			{
				if (notificationAllowed)
					if (hasWriteSettingsPermission())
						requestSoundPermission(PERMISSION_REQUEST_NOTIFICATION_CODE, index);
					else
						requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_CODE, index);
				break;
			}
			case 3:
			{
				if (alarmAllowed)
					if (hasWriteSettingsPermission())
						requestSoundPermission(PERMISSION_REQUEST_ALARM_CODE, index);
					else
						requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_CODE, index);
				break;
			}
			case 4:
			{
				if (shareAllowed)
				{
					// Shares getListeningText for the chosen row through ACTION_SEND, falling back
					// to the app name when that text is empty; a missing playlist or item shows a
					// toast and starts nothing.
					Intent shareIntent = null;
					String listeningText = "";
					if (playlist != null)
					{
						AudioItem trackItem = playlist != null ? playlist.getItem(index) : null;
						if (trackItem != null)
						{
							listeningText = getListeningText(trackItem);
							if (listeningText.length() == 0)
								listeningText = getString(R.string.listening_to, AppName.getText(this, appNameId));
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;
			}
			// Download and then play, only for downloadable, non-live items. A PLAY intent for
			// AudioService, carrying a second PendingIntent that reloads the playlist file, is
			// wrapped in a PendingIntent and given to the cache download, directly when the cache
			// service is bound or through a DOWNLOAD intent with AUTOPLAY set when it is not.
			case 11:
			{
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLive())
					{
						// Separate request codes matter: two PendingIntents whose request code and
						// intent match resolve to the same object and keep the first one's extras.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = trackItem.title;
						Intent autoPlayIntent = new Intent("com.Tortera.rinto.audio.action.PLAY", null, this, AudioService.class);
						autoPlayIntent.putExtra("com.Tortera.rinto.extra.TRACK_INDEX", index);
						autoPlayIntent.putExtra("com.Tortera.rinto.extra.PLAYER_TYPE", AUDIO_PLAYER_EXO);
						if (currentPlaylist != null)
							autoPlayIntent.putExtra("com.Tortera.rinto.extra.PLAYLIST_ID", currentPlaylist.id);
						autoPlayIntent.putExtra("com.Tortera.rinto.extra.PLAYLIST_MANAGER_PREFIX", Audio486233_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty())
							autoPlayIntent.putExtra("com.Tortera.rinto.extra.TITLE", title);
						Intent loadPlaylistIntent = Audio486233_PlaylistManager.createLoadIntent(this, "Audio486233_playlist.json");
						autoPlayIntent.putExtra(
							"com.Tortera.rinto.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
						if (pendingIntent != null)
						{
							if (cacheService != null)
								cacheService.startDownload(trackItem.uri, false, true, pendingIntent);
							else
							{
								Intent intent = new Intent("com.Tortera.rinto.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Tortera.rinto.extra.FROM_URI", trackItem.uri);
								intent.putExtra("com.Tortera.rinto.extra.AUTOPLAY", true);
								intent.putExtra("com.Tortera.rinto.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							getEventName();
							Audio486233.this.getActivityTitleForAnalytics();
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			// Queue a download without autoplay, under the same downloadable and non-live
			// condition.
			case 12:
			{
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLive())
					{
						if (cacheService != null)
							cacheService.queueDownload(trackItem.uri);
						else
						{
							Intent intent = new Intent("com.Tortera.rinto.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.Tortera.rinto.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.Tortera.rinto.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			// Unlike download and delete, cancel is only sent to a bound cache service.
			case 13:
			{
				if (playlist != null && cacheService != null)
				{
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null)
					{
						cacheService.cancelDownload(trackItem.uri);
					}
				}
				break;
			}
			// Deletes the cached copy, through the bound service or a DELETE intent.
			case 19:
			{
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null)
					{
						if (cacheService != null)
							cacheService.deleteCache(trackItem.uri);
						else
						{
							Intent intent = new Intent("com.Tortera.rinto.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.Tortera.rinto.extra.FROM_URI", trackItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			// Pause here, and stop in group 17, act only on the row that is the service's current
			// track of this playlist.
			case 16:
			{
				if (isCurrentPlaylistPlaying())
				{
					if (playlist.isCurrentIndex(index))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			// Both groups simply play the row.
			case 14:
			case 15:
			{
				playTrack(index);
				getEventName();
				Audio486233.this.getActivityTitleForAnalytics();
				break;
			}
			// Rewind: for the service's current track of this playlist it seeks to 0 and zeroes
			// the cached value under the row's cache key; for any other row it only zeroes that
			// value, which needs the cache service. The list is redrawn whenever one of the
			// branches ran.
			case 18:
			{
				boolean doDataSetChanged = false;
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setItemValue(playlist.getCacheKey(index), 0);
						doDataSetChanged = true;
					}
					else if (cacheService != null)
					{
						cacheService.setItemValue(playlist.getCacheKey(index), 0);
						doDataSetChanged = true;
					}
					if (doDataSetChanged)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 17:
			{
				if (isCurrentPlaylistPlaying())
				{
					if (playlist.isCurrentIndex(index))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	/**
	 * Order matters: the controls stub is inflated before the buttons are looked up, and the
	 * RecyclerView and its layout manager exist before updateRecyclerView or savePlaybackState can
	 * run.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		boolean restoringTrackInfo = false;

		// Receivers go through the local broadcast manager, so only broadcasts sent within this
		// app reach them.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio486233_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated view with the id from its own layout instead of the
			// stub's.
			stub.setInflatedId(View.NO_ID);
			View controlsView = stub.inflate();
			if (controlsView == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size tells RecyclerView that adapter changes don't alter its own dimensions, which
		// saves layout passes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1)
			appNameId = AppName.getResourceId(this);

		// Restores the track-info dialog state and refresh flags saved by onSaveInstanceState
		// under the same keys. A parceled gettingTrackItem means a fetch was running, which also
		// counts as restoring track info.
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackItem != null)
				restoringTrackInfo = true;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// Autoplay comes from the launch intent only on a fresh start; after recreation it is
			// -1, so a rotation doesn't restart the track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// With the manager idle, an expandable playlist is loaded from its JSON file and a plain
		// one is built straight from the four track arrays. Track info showing or being restored
		// forces a max age of 0; otherwise 24 × 60 × 60 × 1000 = 86,400,000 ms is passed.
		if (!Audio486233_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio486233_track_types, R.array.Audio486233_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				long maxAgeMillis = ((showingTrackInfo || restoringTrackInfo) ? 0 : 24 * 60 * 60 * 1000);
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// The resource-built list gets the saved modes, this class as owner, and the same
				// path that expandPlaylist uses.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio486233" + "/" + "playlist_918010_787860_486233";
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio486233_track_files, R.array.Audio486233_track_titles, R.array.Audio486233_track_descriptions, R.array.Audio486233_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getSavedShuffleMode();
				resourceBuilder.repeatMode = getSavedRepeatMode();
				resourceBuilder.ownerClass = getClass().getName();
				playlist = resourceBuilder.build();
				updateRecyclerView();
			}
		}
		else
		{
			// With the manager busy nothing is started here, and the receiver registered in
			// onStart picks up its result; the flags are recomputed only on a fresh start, since a
			// restored bundle already held them.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio486233_track_types, R.array.Audio486233_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion already running gets its spinner back.
			if (Audio486233_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The rotation is recorded once at creation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 takes the colours from the toolbar theme until onToolbarSwatchReady supplies a
		// swatch.
		applyThemeColors(-1);

	}

	/**
	 * Receives the fetched metadata. The finished task is dropped, and the dialog work is posted
	 * to the handler so it runs on the main thread whatever thread calls this; it fills the track
	 * fields and shows dialog 2, which onPrepareDialog lays out.
	 */
	void showTrackInfoDialog(final AudioItem item, final TrackMetadata data)
	{
		currentTask = null;
		gettingTrackItem = null;
		if (handler != null)
			handler.post(
				new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
						String text = "";
						// Only a non-null result other than the object returned by
						// TrackMetadata.empty() is formatted: online state, current and unique
						// listeners, peak, maximum and bitrate, one per line.
						if (data != null && data != TrackMetadata.empty())
						{
							String nl = System.getProperty("line.separator");
							// A song title from the metadata goes under the item title after a
							// blank line.
							if (data.getSongTitle().length() > 0)
								trackTitle = item.title + nl + nl + data.getSongTitle();
							else
								trackTitle = item.title;
							text =
								getString(data.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + nl + getString(
									R.string.metadata_current_listeners,
									data.currentListeners,
									data.uniqueListeners
									) + nl + getString(R.string.metadata_peak_listeners, data.peakListeners) + nl + getString(
									R.string.metadata_max_listeners,
									data.maxListeners
									) + nl + getString(R.string.metadata_bitrate, data.bitrate);
							trackShoutcast = text;
						}
						else
						{
							trackTitle = item.title;
							trackShoutcast = text;
						}
						// The tag fields are blanked, so only title, stream details and
						// description can show.
						trackArtist = "";
						trackAlbum = "";
						trackYear = "";
						trackDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
						isNewHtml(item.uri);
					}
				}
				);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 a cancelable spinner while it is fetched; both are
	 * filled in onPrepareDialog each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its fields and scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Closing the dialog either way clears showingTrackInfo, so it is not
							// reopened after recreation.
							showingTrackInfo = false;
						}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});
				return builder.create();
			}
			case 3:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Cancelling the spinner cancels the running fetch and removes the
							// dialog so it is built afresh next time.
							if (currentTask != null)
							{
								currentTask.cancel(true);
								currentTask = null;
								gettingTrackItem = null;
								removeDialog(3);
							}
						}
					}
					);
				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuShown)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		// The refresh item exists only for expandable playlists; otherwise it is removed and no
		// spinner reference is kept.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Repeats a startRefreshSpinner call that arrived before the menu existed.
			if (startProgressWhenReady)
				startRefreshSpinner();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// Cancels a running track-info fetch and forgets the service reference; the binding itself
		// is released in onStop.
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handled items return true; anything else is offered to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// Refresh stores the scroll position and playback snapshot, then rebuilds the playlist
			// by expansion.
			case R.id.refresh:
			{
				savePlaybackState();
				expandPlaylist();
				getEventName();
				Audio486233.this.getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			// Repeat entries count as handled only with a playlist; setRepeatMode updates the
			// service too.
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			// With a track in the service, the text is its now-playing text plus the current
			// item's uri after a space; otherwise the playlist's current item through
			// getListeningText; failing both, the app name.
			case R.id.share:
			{
				String listeningText = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						listeningText = getString(R.string.listening_to, title);
					AudioItem trackItem = audioService.getCurrentItem();
					if (trackItem != null && trackItem.hasUrl())
					{
						if (listeningText.length() > 0)
							listeningText = listeningText + " ";
						listeningText = listeningText + trackItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					listeningText = getListeningText(playlist.getCurrentItem());
				else
					listeningText = "";
				if (listeningText.length() == 0)
					listeningText = getString(R.string.listening_to, AppName.getText(this, appNameId));
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
		}
		if (!handled)
			if (super.onOptionsItemSelected(item))
				return true;
			else
				return false;
		return true;
	}

	/**
	 * Each pause stores the scroll position and playback snapshot for updateRecyclerView to
	 * restore.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Runs each time a managed dialog is shown, including after recreation, so dialog 2 is filled
	 * from the track fields here and dialog 3 starts its fetch here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			// Artist, album, year, stream details and description each have a heading, a line view
			// and a text view; all three are shown when the field is non-empty and set to GONE
			// otherwise.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null)
					titleTextView.setText(
						trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title)
						);
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0)
				{
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);
					if (artistTextView != null)
					{
						artistTextView.setText(trackArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.GONE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.GONE);
					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0)
				{
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.VISIBLE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.VISIBLE);
					if (albumTextView != null)
					{
						albumTextView.setText(trackAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.GONE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.GONE);
					if (albumTextView != null)
						albumTextView.setVisibility(View.GONE);
				}
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0)
				{
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.VISIBLE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.VISIBLE);
					if (yearTextView != null)
					{
						yearTextView.setText(trackYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.GONE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.GONE);
					if (yearTextView != null)
						yearTextView.setVisibility(View.GONE);
				}
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0)
				{
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(trackShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.GONE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.GONE);
					if (shoutcastTextView != null)
						shoutcastTextView.setVisibility(View.GONE);
				}
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0)
				{
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.VISIBLE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.VISIBLE);
					if (descriptionTextView != null)
					{
						descriptionTextView.setText(trackDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new text is laid out,
						// restoring the offset saved in onSaveInstanceState.
						final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null)
						{
							scrollview.post(
								new Runnable()
								{
									@Override
									public void run()
									{
										scrollview.scrollTo(0, trackInfoScrollY);
									}
								}
								);
						}
					}
				}
				else
				{
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.GONE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.GONE);
					if (descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// Dialog 3 fetches info for the parked item. Live items fetch HTML unless the url
			// equals lastBadHtml, in which case empty metadata is shown straight away; other items
			// read tags, from an asset file descriptor for assets or from the stream uri
			// otherwise.
			final AudioItem item = gettingTrackItem;
			if (item != null)
			{
				if (item.type.isLive())
				{
					if (isNewHtml(item.uri))
					{
						gettingTrackItem = item;
						HtmlFetchTask fetchTask = new HtmlFetchTask(new Audio486233ResultListener(this, item));
						currentTask = fetchTask;
						fetchTask.execute(item.uri);
					}
					else
						showTrackInfoDialog(item, TrackMetadata.empty());
				}
				else
				{
					gettingTrackItem = item;
					Audio486233InfoListener listener = new Audio486233InfoListener(this, item);
					if (item.isAsset())
					{
						AssetInfoTask metadataTask = new AssetInfoTask(listener);
						currentTask = metadataTask;
						try
						{
							String filename = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Asset paths get the playlist folder as a prefix when one is set:
							// folder "music" and uri "a.mp3" open "music/a.mp3".
							if (folder != null && !"".equals(folder))
								filename = folder + "/" + filename;
							metadataTask.execute(getAssets().openFd(filename));
						}
						catch (IOException e)
						{
							// A missing asset clears the task state and still shows the info
							// dialog through a posted task.
							e.printStackTrace();
							currentTask = null;
							gettingTrackItem = null;
							if (handler != null)
								handler.post(new Audio486233ShowInfoTask(this, item));
						}
					}
					else
					{
						StreamMetadataTask streamTask = new StreamMetadataTask(listener);
						currentTask = streamTask;
						streamTask.execute(item.uri);
					}
				}
			}
			else
			{
				// With no parked item an error task is posted instead.
				if (handler != null)
					handler.post(new Audio486233ErrorTask(this));
			}
		}
	}

	/**
	 * Checks the submenu entries matching the saved shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem subMenuItem = null;
				ShuffleMode shuffleMode = getSavedShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL)
					subMenuItem = subMenu.findItem(R.id.shuffle_mode_off);
				else
					subMenuItem = subMenu.findItem(R.id.shuffle_mode_on);
				if (subMenuItem != null)
					subMenuItem.setChecked(true);
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem subMenuItem = null;
				RepeatMode repeatMode = getSavedRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						subMenuItem = subMenu.findItem(R.id.repeat_mode_off);
						break;
					case ONE_TRACK:
						subMenuItem = subMenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						subMenuItem = subMenu.findItem(R.id.repeat_mode_all);
						break;
				}
				if (subMenuItem != null)
					subMenuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A refusal applies nothing; the parked request is cleared after every result, including ones
	 * passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_REQUEST_EXT_STORAGE_CODE:
			{
				// The stored position, not the request code, picks the track. The sound types
				// follow the same mapping as requestSoundPermission.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case PERMISSION_REQUEST_NOTIFICATION_CODE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case PERMISSION_REQUEST_ALARM_CODE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		permissionRequestCode = -1;
		permissionRequestTrack = -1;
	}

	/**
	 * For expandable playlists, returning to the screen re-syncs with the manager: a list last
	 * expanded is expanded again, and a saved one is reloaded with the same 86,400,000 ms max age
	 * as onCreate. Other statuses leave the playlist as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.resume();
			PlaylistStatus status = Audio486233_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(24 * 60 * 60 * 1000);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks a configuration-change teardown; nothing beyond the base class's object is retained.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back. The track-info scroll offset comes from the live scroll
	 * view only while the dialog is showing; otherwise the key is left out and onCreate restores
	 * 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (gettingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null)
			{
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Pairs with onStop: it binds the audio service unless a bind is live or in flight, binds the
	 * cache service, and registers the three local receivers, each only if not already registered.
	 * updatePlaybackUi then draws from whatever service reference is held, and onServiceConnected
	 * redraws once bound.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.Tortera.rinto.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.Tortera.rinto.extra.PLAYER_TYPE", AUDIO_PLAYER_EXO);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, BIND_AUTO_CREATE);
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.Tortera.rinto.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.Tortera.rinto.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.Tortera.rinto.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.Tortera.rinto.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.Tortera.rinto.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.Tortera.rinto.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.Tortera.rinto.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.Tortera.rinto.Audio486233.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.Tortera.rinto.Audio486233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.Tortera.rinto.Audio486233.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.Tortera.rinto.Audio486233.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.Tortera.rinto.Audio486233.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// onServiceConnected starts the blink again on the next start.
		stopTextBlink();
		// The playlist is saved on every stop of an expandable screen unless the manager is
		// already saving or expanding.
		if (playlistExpandable && !Audio486233_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding only after a bind was made keeps unbindService from throwing
		// IllegalArgumentException for an unregistered connection.
		if (serviceBound || serviceBinding)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		unbindService(audioCacheServiceConnection);
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so the next start looks them up afresh.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	/**
	 * -1 means no swatch colour; any other colour paints the control bar and becomes the tint for
	 * the controls through applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int triggerColor)
	{
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout controlsView = (LinearLayout)this.findViewById(R.id.music_controls);
			if (controlsView != null)
				controlsView.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(triggerColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private Toast toast = null;

	/**
	 * One Toast is reused, so a new message replaces the text of the one showing; null or empty
	 * messages are ignored.
	 */
	private void showToast(String message)
	{
		if (!(message == null || message.length() == 0))
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Redraws the control bar from the service. For this playlist with a track it sets the seek
	 * range to the duration, the position and both time labels, and starts polling while playing;
	 * in any other case it disables the seek bar and shows no_track at 0:00.
	 */
	private void updatePlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// The title is refreshed from the service only when no title view is cached
					// yet or it shows no_track, so an error message already showing is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					int timeClock = audioService.getPosition();
					String timeClockString = "0:00";
					// -1 from getPosition or getDuration means unknown and is shown as 0:00.
					if (timeClock != -1)
					{
						seekBar.setProgress(timeClock);
						timeClockString = TimeFormat.format(timeClock);
					}
					else
					{
						seekBar.setProgress(0);
					}
					setTimeCurrent(timeClockString);

					String timeTotalString = "0:00";
					duration = audioService.getDuration();
					if (duration != -1)
						timeTotalString = TimeFormat.format(duration);
					setTimeTotal(timeTotalString);

					if (audioService.isPlaying())
					{
						// Polling starts one second later and keeps going through progressRunnable
						// while the service plays.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
					seekBar.setProgress(0);
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							// Only user drags seek, and only while this playlist is the service's;
							// the time label follows the drag either way.
							if (fromUser && audioService != null)
							{
								if (isCurrentPlaylistPlaying())
									audioService.seekTo(progress);
								setTimeCurrent(TimeFormat.format(progress));
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{}
					}
					);
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setTimeCurrent("0:00");
				setTimeTotal("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTextBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Updates position and time once and re-posts itself every 1000 ms for as long as the service
	 * reports playing, so it ends by itself on pause or stop.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int timeClock = audioService.getPosition();
					if (timeClock != -1)
					{
						seekBar.setProgress(timeClock);
						setTimeCurrent(TimeFormat.format(timeClock));
					}
					else
					{
						seekBar.setProgress(timeClock);
						setTimeCurrent("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * show means playing: the pause button is shown and play hidden, but only for this playlist;
	 * otherwise play is shown.
	 */
	private void updatePlayPauseButtons(boolean show)
	{
		show = show && isCurrentPlaylistPlaying();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (show)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (show)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void setTimeTotal(String time)
	{
		if (timeTotalView == null)
			timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(time);
	}

	private void setTimeCurrent(String time)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(time);
	}

	/**
	 * statusText is updated even when the view is missing, so later no_track comparisons and the
	 * saved StatusText see the intended title.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void stopTextBlink()
	{
		// The time view is made visible, so that it is not left hidden partway through a blink;
		// before setTimeCurrent has found it, nothing stops.
		if (blinkHelper != null && timeCurrentView != null)
		{
			blinkHelper.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each run flips the time label between visible and invisible; TitleBlinker decides when runs
	 * happen.
	 */
	private boolean textBlinkState = false;
	private Runnable textBlinkRunnable = new Runnable()
	{
		public void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(textBlinkState ? View.VISIBLE : View.INVISIBLE);
				textBlinkState = !textBlinkState;
			}
		}
	};
	/**
	 * Field initializers run in order, so textBlinkRunnable is already set when the blinker is
	 * built here.
	 */
	private TitleBlinker blinkHelper = new TitleBlinker(textBlinkRunnable);

	private void startRefreshSpinner()
	{
		// When the refresh item doesn't exist yet because the menu hasn't been created,
		// startProgressWhenReady records the call so onCreateOptionsMenu repeats it. The flag is
		// also saved across recreation as StartProgressWhenActionReady.
		startProgressWhenReady = (refreshMenuItem == null);
		if (refreshMenuItem != null)
			MenuItemCompat.expandActionView(refreshMenuItem);
	}

	/**
	 * Also clears the pending flag, so a menu created later doesn't start a spinner for finished
	 * work.
	 */
	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	/**
	 * Asks the manager to rebuild the playlist from the four track resource arrays and then save
	 * it to the JSON file. A list carrying only the path, source, saved modes and owner class goes
	 * into the manager's static slot first; the result comes back as PLAYLIST_EXPANDED, or as
	 * ERROR with ERROR_EXPANDING.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.Tortera.rinto.Audio486233.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio486233_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio486233/playlist_918010_787860_486233";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.ownerClass = getClass().getName();
		Audio486233_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILES_RES_ID", R.array.Audio486233_track_files);
		intent.putExtra("com.Tortera.rinto.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio486233_track_titles);
		intent.putExtra("com.Tortera.rinto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio486233_track_descriptions);
		intent.putExtra("com.Tortera.rinto.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio486233_track_types);
		intent.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME", "Audio486233_playlist.json");
		intent.putExtra("com.Tortera.rinto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Marks the refresh as busy; stopRefreshSpinner ends that when the result or an error
		// arrives.
		startRefreshSpinner();
	}

	/**
	 * Keeps playback continuous across a reload: when the service holds the same playlist by
	 * identity but with other contents, the service's current track is found in the new list and
	 * made the current index; the player state is then copied and the new list handed to the
	 * service. A service playlist of another identity is left untouched.
	 */
	private void replaceCurrentPlaylist()
	{
		if (audioService != null && playlist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				if (!servicePlaylist.equalsPlaylist(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(playlist))
						return;
					int foundIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is used only if its item still matches the service's
					// current item; otherwise the track is searched for in the new list, first as
					// an item and then by uri. An index that fails isValidIndex leaves the current
					// index unchanged.
					if (foundIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(foundIndex), audioService.getCurrentItem()))
					{
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null)
						{
							foundIndex = playlist.indexOf(currentTrack);
							if (foundIndex == -1)
								foundIndex = playlist.indexOfUri(currentTrack.uri);
						}
						else
							foundIndex = -1;
					}
					if (playlist.isValidIndex(foundIndex))
						playlist.setCurrentIndex(foundIndex);
				}
				playlist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Applies the mode to this playlist and to the service's, reshuffling on SHUFFLE, then updates
	 * the indicator, stores PLAYLIST_MODE for getSavedShuffleMode, and shows the toast when text
	 * is given; menu callers pass null.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toast)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				// Skipped when hasSameItems reports the service list as this list, which was
				// already shuffled above.
				if (playlist != null ? !servicePlaylist.hasSameItems(playlist) : true)
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getActivityPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

	/**
	 * Sets the mode through the service's setter and on the local playlist, then updates the
	 * indicator and stores REPEAT_MODE for getSavedRepeatMode; null or empty toast text shows
	 * nothing.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toast)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getActivityPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, restores the scroll
	 * position that savePlaybackState stored, and runs any pending autoplay.
	 */
	private void updateRecyclerView()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio486233));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay starts only when the service is stopped, or paused on a different
				// playlist, so a track of this list that is playing or paused isn't restarted; the
				// request is cleared either way.
				if (audioService.isStopped() || (audioService.isPaused() && !matches))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matches))
					playTrack(0);
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Background pass that reconciles each playlist item's cache entry with its file and with the
	 * player, returning true when any entry changed so onPostExecute redraws the list.
	 */
	final class CacheUpdateTask extends AsyncTask
	{
		Audio486233 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean updateList = false;
			Playlist playlist = activity.playlist;
			if (playlist != null && activity.cacheService != null)
			{
				boolean isOnWifi = NetworkUtils.isWifi(Audio486233.this);
				boolean isOnline = NetworkUtils.isConnected(Audio486233.this);
				if (activity.audioService != null)
				{
					final boolean isCurrentPlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem listItem = playlist.getItem(i);
						if (listItem != null)
						{
							String url = listItem.uri;
							boolean isCurrentItem = listItem.isSameAs(currentItem);
							if (activity.cacheService.isDownloaded(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// A flagged downloaded item loses its flag when its file can't be
								// confirmed; an unflagged DOWNLOADED item gains the flag when the
								// file exists, or drops to NONE when it doesn't.
								if (cacheItem.flagged)
								{
									// check if file still exists
									boolean exists =
										(isOnWifi && activity.cacheService != null && cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists());
									if (!exists)
									{
										activity.cacheService.setItemFlag(url, false);
										updateList = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// check if file still exists
									boolean exists =
										(isOnWifi && activity.cacheService != null && cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists());
									if (exists)
										activity.cacheService.setItemFlag(url, true);
									else
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									updateList = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// QUEUED entries are queued again while online, for downloadable
								// non-live items; PLAYING or STREAMING entries that aren't the
								// current item of this playlist become STOPPED.
								if (isOnline && state == CacheItem.CacheState.QUEUED)
								{
									if (listItem.isDownloadable() && !listItem.type.isLive())
										activity.cacheService.queueDownload(listItem.uri);
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									if (!(isCurrentPlaylist && isCurrentItem))
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										updateList = true;
									}
							}
							// The current item of this playlist is marked STREAMING or PLAYING
							// while playing and PAUSED while paused, whether or not it is
							// downloaded.
							if (isCurrentPlaylist && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									else
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									updateList = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									updateList = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service only the file checks run.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem listItem = playlist.getItem(i);
						if (listItem != null)
						{
							String url = listItem.uri;
							if (activity.cacheService.isDownloaded(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.flagged)
								{
									// check if file still exists
									boolean exists =
										(isOnWifi && activity.cacheService != null && cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists());
									if (!exists)
									{
										activity.cacheService.setItemFlag(url, false);
										updateList = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// check if file still exists
									boolean exists =
										(isOnWifi && activity.cacheService != null && cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists());
									if (exists)
										activity.cacheService.setItemFlag(url, true);
									else
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									updateList = true;
								}
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService cacheService = activity.cacheService;
			}
			return new Boolean(updateList);
		}

		@Override
		protected final void onCancelled()
		{}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean updateList = (Boolean)result;
			// A cancelled task doesn't redraw.
			if (!isCancelled() && updateList)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	};

	/**
	 * SHUFFLE tints the current image with primaryColor; SEQUENTIAL and any other value reset the
	 * shuffle icon and tint it with secondaryColor.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			switch (shuffleMode)
			{
				case SHUFFLE:
					button.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * OFF shows the repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in primaryColor,
	 * and ALL_TRACKS the repeat icon in primaryColor.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			switch (repeatMode)
			{
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					view.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Starting tints, replaced by applyThemeColors in onCreate and on each toolbar swatch.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * Track-info dialog state: filled by showTrackInfoDialog, read by onPrepareDialog, and saved
	 * and restored under the TrackInfo keys.
	 */
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info is being fetched, parked between the menu choice and onPrepareDialog; a
	 * non-null value at save time means a fetch was running.
	 */
	AudioItem gettingTrackItem;
	/**
	 * The running fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask currentTask;
	/**
	 * Carried across recreation as LastBad7Html and compared by isNewHtml.
	 */
	volatile String lastBadHtml;

	// -1 picks the primary color of the toolbar theme
	private void applyThemeColors(int themeColor)
	{
		// When the theme attribute doesn't resolve, -1 leaves primaryColor at its previous value.
		if (themeColor == -1)
		{
			int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeRes != 0)
			{
				themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeRes));
				primaryColor = themeColor;
			}
		}
		else
			primaryColor = themeColor;
		// secondaryColor defaults to primaryColor and is derived from it through the toolbar theme
		// when that resolves.
		secondaryColor = primaryColor;
		int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeRes != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, themeRes), primaryColor);
		}
		// Play, pause, prev, next, the title and both time labels take primaryColor; the shuffle
		// and repeat indicators take secondaryColor until their update methods retint them.
		ImageView image = (ImageView)findViewById(R.id.play);
		if (image != null)
			image.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		image = (ImageView)findViewById(R.id.pause);
		if (image != null)
			image.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null)
			text.setTextColor(primaryColor);
		text = (TextView)findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(primaryColor);
		image = (ImageView)findViewById(R.id.prev);
		if (image != null)
			image.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		image = (ImageView)findViewById(R.id.next);
		if (image != null)
			image.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		image = (ImageView)findViewById(R.id.indicator_shuffle);
		if (image != null)
			image.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		image = (ImageView)findViewById(R.id.indicator_repeat);
		if (image != null)
			image.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		text = (TextView)findViewById(R.id.time_total);
		if (text != null)
			text.setTextColor(primaryColor);
	}

	/**
	 * Last swatch colour applied to the control bar.
	 */
	private int toolbarColor;
	private View trackInfoView;
	boolean showingTrackInfo;
	/**
	 * Keeps the share action shown in the toolbar; when false, onCreateOptionsMenu removes it.
	 */
	private boolean shareMenuShown = true;
}
