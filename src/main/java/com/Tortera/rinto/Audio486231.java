/*
 * Shows a playlist of audio tracks and mirrors a bound playback service in a seek bar, title text,
 * play and pause buttons, and shuffle and repeat indicators. On create, the playlist is either
 * loaded from a saved JSON file through a playlist manager service or built straight from resource
 * arrays. The manager answers with broadcasts that PlaylistManagerReceiver turns into a new list,
 * or into an expansion that builds the list and saves it. onStart binds the playback and cache
 * services and registers the local receivers, and onStop saves, unbinds and unregisters them, so
 * audioService, audioCacheService and the receivers are live between those calls. Row clicks and
 * context menu choices become intents or direct calls to those services. Shuffle and repeat modes
 * are stored in shared preferences and pushed into both this screen's list and the service's list.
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
 * Serves as the click listener for the player controls and as the adapter's row-click and context
 * menu callback, so refreshAdapter passes this activity to PlaylistAdapter in all three roles.
 */
public class Audio486231 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener
{
	/**
	 * Ids for the managed dialogs: onCreateDialog builds each dialog once, and onPrepareDialog
	 * refills it on every showDialog call.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_PROGRESS = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it, and it stays
	 * clear of 1 to 3, which the storage permission requests use.
	 */
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

	// Ringtone requests, also used as permission request codes
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;

	// Context menu groups
	private static final int RINGTONE_CONTEXT_MENU_GROUP = 1;
	private static final int NOTIFICATION_CONTEXT_MENU_GROUP = 2;
	private static final int ALARM_CONTEXT_MENU_GROUP = 3;
	private static final int SHARE_CONTEXT_MENU_GROUP = 4;
	/**
	 * Like the groups above, these are matched against getGroupId in onContextItemSelected, while
	 * an entry's item id carries the track index; onCreateContextMenu here adds only groups 1 to 4
	 * and 6.
	 */
	private static final int MENU_TRACK_INFO = 6;
	private static final int CACHE_AND_PLAY = 11;
	private static final int CACHE = 12;
	private static final int CANCEL_CACHE = 13;
	private static final int PLAY = 14;
	private static final int RESUME_PLAY = 15;
	private static final int PAUSE_PLAY = 16;
	private static final int STOP_PLAY = 17;
	private static final int PLAY_FROM_START = 18;
	private static final int DELETE_FROM_CACHE = 19;

	/**
	 * Shared by every instance of this screen; isParentReachable delegates to it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Also compared with the no_track string to decide whether a new now-playing text may
	 * overwrite it, and saved and restored across recreation.
	 */
	private String statusText;                                                   // Last status text set on title view
	private int toolbarColor;
	private View trackInfoView;

	/**
	 * Contents of the track info dialog. showTrackInfo fills them, onPrepareDialog copies them
	 * into the dialog's views, and onSaveInstanceState and onCreate carry them across recreation,
	 * so a reopened dialog shows the same text and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * pendingItem is the track whose info is being fetched behind the progress dialog, and
	 * pendingTask is the background task doing the fetch. showTrackInfo, the dialog's cancel
	 * listener and onDestroy clear them. pendingItem is saved as a parcelable, and a non-null
	 * value read back in onCreate makes the playlist load with a zero max age.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * URI whose page fetch last failed; for a live item with this URI, onPrepareDialog shows empty
	 * metadata instead of fetching again. Being volatile, a write made on any thread is visible to
	 * the main thread, where isNewHtml reads it.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays describe a playlist that the manager service must expand. It
	 * decides whether the refresh action is shown, whether onStop saves the playlist, and whether
	 * onRestart reloads or re-expands it; saved state carries it across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play the first track once both the playlist and the bound service exist; onCreate
	 * sets it false, and onServiceConnected or refreshAdapter clear it after acting on it.
	 */
	private boolean shouldAutoPlay;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * refreshItem is the refresh menu entry and exists only when needRefreshAction holds.
	 * startRefreshSpin can run before the options menu exists, so it sets startProgressWhenReady
	 * instead, and onCreateOptionsMenu starts the spin once the item is found.
	 */
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog is meant to be visible; its OK button and cancel clear it.
	 * onPrepareDialog fills the dialog only when this is set, and onCreate loads the playlist with
	 * a zero max age when it comes back as true.
	 */
	boolean showingTrackInfo;

	/**
	 * The list this screen shows. onServiceConnected may replace it with the service's own
	 * instance when both describe the same playlist, after which changes made through either
	 * reference are seen by both.
	 */
	private Playlist playlist;

	private AudioCacheManager cacheManager;
	private Audio486231.CacheSyncTask cacheSyncTask;

	/**
	 * Both hold -1 when nothing is pending. They are set together when a ringtone, notification or
	 * alarm request starts, and reset together when it completes, is refused or is cancelled.
	 */
	private int pendingRequestCode = -1;                                      // Ringtone/alarm sound/notification request
	private int pendingTrack = -1;                                            // Track waiting for write system settings

	/**
	 * serviceBinding is set as soon as bindService is called and stays set until onStop, so
	 * onStart does not bind a second time before onServiceConnected runs; onStop unbinds when
	 * either flag is set.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected( ComponentName component, IBinder binder )
		{
			// The binder carries a reference to the service instance, so the activity then queries
			// its playlist, state and position by direct calls rather than by intents.
			audioService = (AudioService)( (ServiceBinder)binder ).serviceReference.get();
			serviceBound = true;
			updateUi();
			// A service already paused on this screen's list makes the current time blink, as the
			// Paused broadcast does.
			if ( audioService != null && isPlayingCurrent() && audioService.getPlayerState()
				== AudioService.PlayerState.Paused )
			{
				startBlink();
			}
			if ( playlist != null && audioService != null )
			{
				// A missing or empty service playlist receives this one without autostart. If the
				// service already holds an equivalent list, this screen adopts that instance, so
				// the current index and player state are shared, and the adapter is pointed at it.
				Playlist newPlaylist = audioService.getPlaylist();
				if ( newPlaylist == null || newPlaylist.size() == 0 )
				{
					audioService.setPlaylist( playlist );
					audioService.startIndex = 0;
					audioService.setAutoStart( false );
				}
				else if ( playlist.isSamePlaylist( newPlaylist ) )
				{
					playlist = newPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoStart( false );
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if ( adapter != null ) adapter.setPlaylist( newPlaylist );
				}
				// A track from the launch intent wins over shouldAutoPlay, and each request is
				// consumed once, so a later rebind does not restart playback; refreshAdapter
				// applies the same request if the playlist arrives after the service.
				if ( autoPlayTrack >= 0 )
				{
					playTrack( autoPlayTrack );
					autoPlayTrack = -1;
					shouldAutoPlay = false;
				}
				else if ( shouldAutoPlay )
				{
					playTrack( 0 );
					shouldAutoPlay = false;
				}
			}
			updateModeIcons();
		}

		// Only the bound flag is cleared; audioService keeps its reference until onDestroy sets it
		// to null.
		@Override
		public final void onServiceDisconnected( ComponentName component )
		{
			serviceBound = false;
		}
	};

	/**
	 * Index from the launch intent's AutoPlayTrack extra. -1 means none, and it is also forced on
	 * recreation, so a rotation does not start playback again.
	 */
	private int autoPlayTrack = -1;

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected( ComponentName component, IBinder binder )
		{
			// Points the cache service at its shared data file and preloads this screen's own
			// file; both names are constants, so every instance of this screen uses the same
			// files.
			audioCacheService = (AudioCacheService)( (ServiceBinder)binder ).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile( "audio_cache.dat" );
			audioCacheService.preload( "Audio486231" + "_cache" + ".dat" );
		} // onServiceConnected

		@Override
		public final void onServiceDisconnected( ComponentName component )
		{
			cacheBound = false;
			cacheManager = null;
		}
	};

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Resolved once in onCreate; the share actions use it for the app name when no track text is
	 * available.
	 */
	int appNameId = -1;

	/**
	 * Reloaded from preferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private SeekBar seekBar;
	private Toast toast = null;

	/**
	 * Lowercases "Audio" and appends a suffix, giving "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Tints for the player controls, replaced by applyTheme. The primary color tints buttons,
	 * times and active mode indicators; the secondary color tints inactive ones.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	/**
	 * Each flag gates both adding the matching context menu entry and acting on its selection;
	 * showShareAction decides whether the toolbar share action is kept.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;

	/**
	 * Flipped by every blinker tick, so the current time alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;

	/**
	 * Asks for storage permission before setting a track as a system sound. The type (1 to 3)
	 * doubles as the permission request code, so onRequestPermissionsResult can tell which sound
	 * to set, while pendingTrack keeps the track. Without the permission, it returns after asking,
	 * either behind a rationale dialog or directly. With it, the type is mapped (REQUEST_ALARM for
	 * track 5 gives setRingtone(5, TYPE_ALARM)) and the pending pair is cleared.
	 */
	private void requestRingtoneSetting( final int type, final int track )
	{
		pendingRequestCode = type;
		pendingTrack = track;

		int permissionCheck = ContextCompat.checkSelfPermission( this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE );

		if ( permissionCheck != PackageManager.PERMISSION_GRANTED )
		{
			// Permission has not been granted

			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				// Show explanation to user asynchronously

				showPermissionDialog( this.getString( R.string.file_save_permission_request ), new DialogInterface
					.OnClickListener()
				{
					@Override
					public final void onClick( DialogInterface dialog, int which )
					{
						switch ( which )
						{
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode still holds the type here, so it serves as
								// the request code.
								ActivityCompat.requestPermissions(
									Audio486231.this,
									new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode );
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Negative, or any other button, drops the request so that a later
								// result cannot act on it.
								pendingRequestCode = -1;
								pendingTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						pendingRequestCode = -1;
						pendingTrack = -1;
					}
				} );
			}
			else
			{
				ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
					type );
			}
			// The answer comes later through onRequestPermissionsResult, which reads pendingTrack.
			return;
		}

		switch ( type )
		{
			case REQUEST_RINGTONE:
				setRingtone( track, RingtoneManager.TYPE_RINGTONE );
				break;

			case REQUEST_NOTIFICATION:
				setRingtone( track, RingtoneManager.TYPE_NOTIFICATION );
				break;

			case REQUEST_ALARM:
				setRingtone( track, RingtoneManager.TYPE_ALARM );
				break;
		}

		pendingRequestCode = -1;
		pendingTrack = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, limited to maxAge
	 * milliseconds. Its answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * handled by PlaylistManagerReceiver, and the second of these triggers expansion.
	 */
	private void loadPlaylist( long maxAge )
	{
		// Load saved playlist, expansion will be triggered if needed

		Intent playlistManagerLoad = new Intent( "com.Tortera.rinto.Audio486231" + ".PlaylistManager" + ".action" +
			".LOAD", null, this, Audio486231_PlaylistManager.class );
		playlistManagerLoad.putExtra(
			"com.Tortera.rinto" + ".PlaylistManager" + ".extra.FILENAME", "Audio486231" + "_playlist" + ".json" );
		playlistManagerLoad.putExtra(
			"com.Tortera.rinto" + ".PlaylistManager" + ".extra.MAX_AGE_MILLISECS", maxAge );
		startService( playlistManagerLoad );
	}

	/**
	 * Receives fetched metadata for an item. The pending pair is cleared at once, and the dialog
	 * work is posted to the handler created with the activity, so the caller may be on any thread.
	 * The progress dialog is removed before the info dialog is shown.
	 */
	void showTrackInfo( final AudioItem item, final TrackMetadata metadata )
	{
		pendingTask = null;
		pendingItem = null;

		if ( handler != null )
		{
			handler.post( new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog( DIALOG_PROGRESS );
					String nl = System.getProperty( "line.separator" );

					// Shoutcast metadata, if any

					if ( metadata != null && metadata != TrackMetadata.empty() )
					{
						// With non-empty stream metadata, the title becomes the item title, a
						// blank line and the song title, e.g. "Radio" with "Hits" two lines below.
						// The status text lists online state, listener counts, peak, maximum and
						// bitrate, one per line.
						trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + nl + nl + metadata
							.getSongTitle() : item.title;
						trackInfoShoutcast = getString( metadata.online != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline ) + nl + getString( R.string
							.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners ) + nl +
							getString( R.string.metadata_peak_listeners, metadata.peakListeners ) + nl + getString(
							R.string.metadata_max_listeners, metadata.maxListeners ) + nl + getString( R.string
							.metadata_bitrate, metadata.bitrate );
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Not available for shoutcast

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					// Artist, album and year stay empty here, so onPrepareDialog hides their rows
					// and shows only the item's description among them.
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( DIALOG_TRACK_INFO );

					isNewHtml( item.uri );
				}
			} );
		}
	}

	/**
	 * Builds the share text for an item: the title, then artist, album and year in parentheses
	 * joined by commas, then the URI when hasUrl is true, all placed in the listening_to string.
	 * Title "Song", artist "Band" and year "1999" with no URL give "Song (Band, 1999)". An
	 * untitled item uses its URI alone. A null item leaves the description empty, and the returned
	 * string still contains the listening_to text.
	 */
	private String describeItem( AudioItem item )
	{
		String description = "";
		if ( item != null )
		{
			if ( item.title == null || item.title.length() == 0 )
			{
				// URI only

				if ( item.uri != null && item.uri.length() > 0 ) description = item.uri;
			}
			else
			{
				String mediaTitle = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = ( artist != null && artist.length() > 0 );
				boolean hasAlbum = ( album != null && album.length() > 0 );
				boolean hasYear = ( year != null && year.length() > 0 );

				// Parentheses are added only when at least one of the three fields is non-empty,
				// so a bare title gets no "()".
				if ( hasArtist || hasAlbum || hasYear )
				{
					mediaTitle += " (";

					if ( hasArtist )
					{
						mediaTitle += artist;
						if ( hasAlbum ) mediaTitle += ", " + album;
						if ( hasYear ) mediaTitle += ", " + year;
					}
					else if ( hasAlbum )
					{
						mediaTitle += album;
						if ( hasYear ) mediaTitle += ", " + year;
					}
					else if ( hasYear )
					{
						mediaTitle += year;
					}

					mediaTitle += ")";
				}

				if ( item.hasUrl() )
				{
					if ( mediaTitle.length() > 0 ) mediaTitle += " ";
					mediaTitle += item.uri;
				}

				description = mediaTitle;
			}
		}
		return getString( R.string.listening_to, description );
	}

	/**
	 * Recolors the shuffle button for a mode. SHUFFLE changes only the tint and keeps whichever
	 * icon is already set; the other modes set the icon and the secondary tint.
	 */
	private void updateShuffleIcon( Playlist.ShuffleMode shuffleMode )
	{
		ImageButton indicator = (ImageButton)findViewById( R.id.indicator_shuffle );
		if ( indicator != null )
		{
			switch ( shuffleMode )
			{
				case SEQUENTIAL:
					indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					indicator.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
					break;

				case SHUFFLE:
					indicator.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
					break;

				default:
					indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					indicator.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to this screen's list and to the service's list, updates the icon,
	 * stores the mode under PLAYLIST_MODE, and shows the message if there is one. commit writes
	 * synchronously, so the next getShuffleModePref call sees the new value.
	 */
	private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String notificationMessage )
	{
		if ( playlist != null )
		{
			playlist.shuffleMode = shuffleMode;
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) playlist.shuffle();
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if ( servicePlaylist != null )
		{
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's list is shuffled only when hasSameItems does not match this screen's
			// list, which was just shuffled above; this keeps an equivalent list from being
			// shuffled twice.
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE && ( playlist == null || !servicePlaylist.hasSameItems(
				playlist ) ) )
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon( shuffleMode );

		SharedPreferences preferences = getPrefs();
		if ( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null )
			{
				editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
				editor.commit();
			}
		}

		if ( notificationMessage != null && notificationMessage.length() > 0 )
		{
			showToast( notificationMessage );
		}
	}

	/**
	 * Shows the repeat state. OFF uses the plain icon in the secondary tint; ONE_TRACK uses the
	 * repeat-one icon and ALL_TRACKS the plain icon, both in the primary tint.
	 */
	private void updateRepeatIcon( Playlist.RepeatMode mode )
	{
		ImageView indicator = (ImageView)findViewById( R.id.indicator_repeat );
		if ( indicator != null )
		{
			switch ( mode )
			{
				case OFF:
					indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					indicator.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
					break;

				case ONE_TRACK:
					indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
					indicator.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
					break;

				case ALL_TRACKS:
					indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					indicator.setColorFilter( ThemeUtils.getAttrColor( this, R.attr.colorPrimary ) );
					indicator.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
					break;

				default:
					indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					indicator.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}

	/**
	 * Both icons come from the stored preferences rather than from the playlist, so they can be
	 * set before any playlist is loaded.
	 */
	private void updateModeIcons()
	{
		updateShuffleIcon( getShuffleModePref() );
		updateRepeatIcon( getRepeatModePref() );
	}

	/**
	 * Pushes the repeat mode to the service and to this screen's list, then updates the icon,
	 * stores the mode under REPEAT_MODE, and shows the optional message.
	 */
	private void setRepeatMode( Playlist.RepeatMode repeatMode, String notificationMessage )
	{
		if ( audioService != null ) audioService.setRepeatMode( repeatMode );
		if ( playlist != null ) playlist.repeatMode = repeatMode;

		updateRepeatIcon( repeatMode );

		SharedPreferences preferences = getPrefs();
		if ( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null )
			{
				editor.putString( "REPEAT_MODE", repeatMode.name() );
				editor.commit();
			}
		}

		if ( notificationMessage != null && notificationMessage.length() > 0 )
		{
			showToast( notificationMessage );
		}
	}

	/**
	 * Recomputes the control colors. A toolbarTheme of -1 means derive the primary from the
	 * theme's toolbar_theme attribute, keeping the old value if none is set; any other value is
	 * used as the color itself. The secondary color starts equal to the primary and is refined
	 * from the same attribute. Both are then applied to whichever controls exist in the inflated
	 * layout.
	 */
	private void applyTheme( int toolbarTheme )
	{
		if ( toolbarTheme == -1 )
		{
			int swatchColor = ThemeUtils.resolveThemeAttr( this, R.attr.toolbar_theme );
			primaryColor = swatchColor != 0 ? ThemeUtils.getPrimaryColor( ThemeUtils.getThemeStyle( this,
				swatchColor ) ) : primaryColor;
		}
		else
		{
			primaryColor = toolbarTheme;
		}

		secondaryColor = primaryColor;
		int swatchTheme = ThemeUtils.resolveThemeAttr( this, R.attr.toolbar_theme );
		if ( swatchTheme != 0 ) secondaryColor = ThemeUtils.getSecondaryColor( ThemeUtils.getThemeStyle( this,
			swatchTheme ), primaryColor );

		ImageView play = (ImageView)findViewById( R.id.play );
		if ( play != null ) play.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );

		ImageView pause = (ImageView)findViewById( R.id.pause );
		if ( pause != null ) pause.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );

		TextView title = (TextView)findViewById( R.id.track_title );
		if ( title != null ) title.setTextColor( primaryColor );

		TextView timeCurrent = (TextView)findViewById( R.id.time_current );
		if ( timeCurrent != null ) timeCurrent.setTextColor( primaryColor );

		ImageView prev = (ImageView)findViewById( R.id.prev );
		if ( prev != null ) prev.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );

		ImageView next = (ImageView)findViewById( R.id.next );
		if ( next != null ) next.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );

		// Shuffle and repeat indicators use the secondary color

		ImageView shuffle = (ImageView)findViewById( R.id.indicator_shuffle );
		if ( shuffle != null ) shuffle.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );

		ImageView repeat = (ImageView)findViewById( R.id.indicator_repeat );
		if ( repeat != null ) repeat.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );

		TextView total = (TextView)findViewById( R.id.time_total );
		if ( total != null ) total.setTextColor( primaryColor );
	}

	/**
	 * Created with the activity and therefore bound to the main thread; track info work is posted
	 * here.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick toggles the current time view, and does nothing until setCurrentTime has looked
	 * that view up.
	 */
	private TitleBlinker titleBlinker = new TitleBlinker( new Runnable()
	{
		@Override
		public void run()
		{
			if ( currentTimeView != null )
			{
				currentTimeView.setVisibility( ( blinkVisible ) ? View.VISIBLE : View.INVISIBLE );
				blinkVisible = !blinkVisible;
			}
		}
	} );
	private int rotation = -1;
	/**
	 * Reuses one Toast, so quick repeated taps replace the shown text instead of queueing several
	 * toasts.
	 */
	private void showToast( String text )
	{
		if ( text != null && text.length() > 0 )
		{
			if ( toast == null ) toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			if ( toast != null )
			{
				toast.setText( text );
				toast.show();
			}
		}
	}

	private TextView currentTimeView;

	private TextView totalTimeView;

	private TextView titleView;

	/**
	 * Finds and caches the view on first use; a view that is missing is looked up again on the
	 * next call.
	 */
	private void setCurrentTime( String time )
	{
		if ( currentTimeView == null ) currentTimeView = (TextView)findViewById( R.id.time_current );
		if ( currentTimeView != null ) currentTimeView.setText( time );
	}

	private void setTotalTime( String time )
	{
		if ( totalTimeView == null ) totalTimeView = (TextView)findViewById( R.id.time_total );
		if ( totalTimeView != null ) totalTimeView.setText( time );
	}

	/**
	 * Also records the text in statusText, so it can be saved and compared. playTrack and onStop
	 * reset titleView, which forces a fresh lookup.
	 */
	private void setTrackTitle( String title )
	{
		statusText = title;
		if ( titleView == null ) titleView = (TextView)findViewById( R.id.track_title );
		if ( titleView != null ) titleView.setText( title );
	}

	private void startBlink()
	{
		if ( titleBlinker != null ) titleBlinker.start();
	}

	/**
	 * The view is made visible again, so stopping mid-blink does not leave the time hidden.
	 */
	private void stopBlink()
	{
		if ( titleBlinker != null && currentTimeView != null )
		{
			titleBlinker.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * Zeroes the seek bar and the current time, finding the bar first if it is not cached.
	 */
	private void resetSeekBar()
	{
		if ( seekBar == null ) seekBar = (SeekBar)findViewById( R.id.seekbar );
		if ( seekBar != null ) seekBar.setProgress( 0 );
		setCurrentTime( "0:00" );
	}

	/**
	 * False without a bound cache service or a file name; otherwise checks for the file at the
	 * path the cache service gives for that name.
	 */
	private boolean isCacheFilePresent( String fileName )
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(
			audioCacheService.getCachePath( fileName ) ).exists();
	}

	/**
	 * Hands a newly loaded or expanded list to the service while keeping its playback position.
	 * When the service's list differs from the current one but is the same playlist as
	 * newPlaylist, the selection is carried over. When it is a different playlist altogether, the
	 * method returns and the service keeps its own list. With no service list, newPlaylist is set
	 * directly.
	 */
	private void syncServicePlaylist( Playlist newPlaylist )
	{
		if ( audioService != null && newPlaylist != null )
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null )
			{
				if ( !servicePlaylist.equalsPlaylist( playlist ) )
				{
					if ( !servicePlaylist.isSamePlaylist( newPlaylist ) ) return;

					// Keep the currently playing track selected in the new playlist

					int index = servicePlaylist.getCurrentIndex();
					if ( index == -1 || !AudioItem.isSameTrack( servicePlaylist.getItem( index ), audioService
						.getCurrentItem() ) )
					{
						AudioItem current = audioService.getCurrentItem();
						if ( current != null )
						{
							index = newPlaylist.indexOf( current );
							if ( index == -1 ) index = newPlaylist.indexOfUri( current.uri );
						}
						else
						{
							index = -1;
						}
					}
					if ( newPlaylist.isValidIndex( index ) ) newPlaylist.setCurrentIndex( index );
				}
				// The new list takes the service's player state, so savePreferences later stores
				// the real state.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist( newPlaylist );
			audioService.startIndex = 0;
		}
	}

	/**
	 * Starts the manager service expanding the playlist from the resource arrays and saving it.
	 * The built list is stored as the manager's current playlist first, and the resource ids
	 * travel as extras. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status stops it.
	 */
	private void expandPlaylist()
	{
		// Expand the playlist from resources and save it

		Intent playlistManagerExpand = new Intent( "com.Tortera.rinto.Audio486231" +
			".PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio486231_PlaylistManager.class );
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
		builder.path = "Audio486231/playlist_918010_787860_486231";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleModePref();
		builder.repeatMode = getRepeatModePref();
		builder.ownerClass = this.getClass().getName();
		Audio486231_PlaylistManager.setCurrentPlaylist( builder.build() );
		playlistManagerExpand.putExtra( "com.Tortera.rinto" + ".PlaylistManager" + ".extra" +
			".FILES_RES_ID", R.array.Audio486231_track_files );
		playlistManagerExpand.putExtra( "com.Tortera.rinto" + ".PlaylistManager" + ".extra" +
			".TITLES_RES_ID", R.array.Audio486231_track_titles );
		playlistManagerExpand.putExtra( "com.Tortera.rinto" + ".PlaylistManager" + ".extra" +
			".DESCRIPTIONS_RES_ID", R.array.Audio486231_track_descriptions );
		playlistManagerExpand.putExtra( "com.Tortera.rinto" + ".PlaylistManager" + ".extra" +
			".TRACK_TYPES_RES_ID", R.array.Audio486231_track_types );
		playlistManagerExpand.putExtra(
			"com.Tortera.rinto" + ".PlaylistManager" + ".extra.FILENAME", "Audio486231" + "_playlist" + ".json" );
		playlistManagerExpand.putExtra( "com.Tortera.rinto" + ".PlaylistManager" + ".extra" +
			".SAVE_AFTER_EXPANDING", true );
		startService( playlistManagerExpand );
		startRefreshSpin();
	}

	/**
	 * Attaches an adapter on first use and afterwards swaps in the current playlist, then scrolls
	 * to the position saved by savePreferences (0 when none). A pending auto-play request is
	 * applied here when the service is already bound, and it is cleared whether or not it played.
	 */
	private void refreshAdapter()
	{
		if ( recyclerView == null ) return;

		if ( recyclerView.getAdapter() == null )
		{
			recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout
				.audio_list_row_audio486231 ) );
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if ( adapter != null ) adapter.setPlaylist( playlist );
		}

		// Get list position (first track visible on screen) set by savePreferences()

		SharedPreferences preferences = getPreferences( MODE_PRIVATE );
		if ( preferences != null )
		{
			int trackIndex = preferences.getInt( "listIndex", 0 );
			if ( layoutManager != null ) layoutManager.scrollToPosition( trackIndex );
		}

		if ( playlist != null && audioService != null )
		{
			if ( autoPlayTrack >= 0 )
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isSame = playlist.isSamePlaylist( servicePlaylist );
				// Auto play happens only when the service is stopped, or paused on a different
				// playlist, so a list paused here is not restarted.
				if ( audioService.isStopped() || ( audioService.isPaused() && !isSame ) ) playTrack( autoPlayTrack );
				autoPlayTrack = -1;
				shouldAutoPlay = false;
			}
			else if ( shouldAutoPlay )
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isSame = playlist.isSamePlaylist( servicePlaylist );
				if ( audioService.isStopped() || ( audioService.isPaused() && !isSame ) ) playTrack( 0 );
				shouldAutoPlay = false;
			}
		}
	}

	/**
	 * True only when the service and the playlist both exist and the service's list is this
	 * screen's playlist; most UI updates and broadcast handling are gated on it.
	 */
	private boolean isPlayingCurrent()
	{
		return ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) );
	}

	/**
	 * The modes live in a named preferences file, separate from the per-activity file that
	 * getPreferences returns and that savePreferences uses for the list position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences( "com.Tortera.rinto" + "." + "AudioActivity", Context.MODE_PRIVATE );
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF when absent. valueOf throws for a stored name that is
	 * not a RepeatMode and never returns null, so the fallback below applies only if getPrefs
	 * returns null.
	 */
	private Playlist.RepeatMode getRepeatModePref()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getPrefs();
		if ( preferences != null )
		{
			String mode = preferences.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() );
			repeatMode = Playlist.RepeatMode.valueOf( mode );
		}
		if ( repeatMode == null ) repeatMode = playlist != null ? playlist.repeatMode : audioService != null ?
			audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatModePref, for PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleModePref()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getPrefs();
		if ( preferences != null )
		{
			String mode = preferences.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() );
			shuffleMode = Playlist.ShuffleMode.valueOf( mode );
		}
		if ( shuffleMode == null ) shuffleMode = playlist != null ? playlist.shuffleMode : audioService != null ?
			audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
	 * playlist's player state and current track. Runs in onPause and before a manual refresh, so
	 * refreshAdapter can scroll back to that row.
	 */
	private void savePreferences()
	{
		if ( layoutManager != null )
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( index == -1 ) index = 0;

			SharedPreferences preferences = getPreferences( MODE_PRIVATE );
			if ( preferences != null )
			{
				SharedPreferences.Editor editor = preferences.edit();
				if ( editor != null )
				{
					editor.putInt( "listIndex", index );
					if ( playlist != null )
					{
						editor.putString( "playerState", playlist.playerState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The playlist reaches the manager service through its static current-playlist slot, which
	 * must be set before the service is started.
	 */
	private void savePlaylist()
	{
		Intent playlistManagerSave = new Intent( "com.Tortera.rinto.Audio486231" +
			".PlaylistManager.action.SAVE", null, this, Audio486231_PlaylistManager.class );
		playlistManagerSave.putExtra(
			"com.Tortera.rinto" + ".PlaylistManager" + ".extra.FILENAME", "Audio486231" + "_playlist" +
				".json" );
		Audio486231_PlaylistManager.setCurrentPlaylist( playlist );
		startService( playlistManagerSave );
	}

	/**
	 * Expands the refresh item's action view to show progress. If the options menu has not been
	 * created yet, the request is remembered, and onCreateOptionsMenu starts the spin.
	 */
	private void startRefreshSpin()
	{
		if ( refreshItem != null )
		{
			android.support.v4.view.MenuItemCompat.expandActionView( refreshItem );
			startProgressWhenReady = false;
		}
		else startProgressWhenReady = true;
	}

	/**
	 * Also cancels any deferred start, so a later menu creation does not spin.
	 */
	private void stopRefreshSpin()
	{
		if ( refreshItem != null ) android.support.v4.view.MenuItemCompat.collapseActionView( refreshItem );
		startProgressWhenReady = false;
	}

	/**
	 * Syncs the player controls with the service. When this screen's list is the one being played,
	 * the seek bar range, position, times and title come from the service, and a one-second
	 * progress update is scheduled while playing. Otherwise the controls are reset to the no-track
	 * state and the rows are redrawn.
	 */
	private void updateUi()
	{
		// Update seekbar to reflect current playing service

		seekBar = (SeekBar)findViewById( R.id.seekbar );
		if ( seekBar != null )
		{
			if ( audioService != null && isPlayingCurrent() )
			{
				seekBar.setEnabled( true );

				if ( audioService.hasTrack() )
				{
					seekBar.setMax( audioService.getDuration() );
					// The service's text replaces the title only when no title or the placeholder
					// is shown, so an error or status text set by a broadcast is kept.
					if ( titleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) )
					{
						setTrackTitle( audioService.getNowPlayingText() );
					}

					String currentTime = "0:00";
					int position = audioService.getPosition();
					// A position of -1 from the service leaves the bar at 0 and the time at 0:00.
					if ( position != -1 )
					{
						seekBar.setProgress( position );
						currentTime = TimeFormat.format( position );
					}
					else
					{
						seekBar.setProgress( 0 );
					}

					setCurrentTime( currentTime );

					String trackLength = "0:00";
					int duration = audioService.getDuration();
					if ( duration != -1 ) trackLength = TimeFormat.format( duration );
					setTotalTime( trackLength );

					// progressRunnable then reposts itself each second while playing.
					if ( audioService.isPlaying() ) seekBar.postDelayed( progressRunnable, 1000 );
				}
				else seekBar.setProgress( 0 );

				seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
					{
						// Programmatic setProgress calls also reach this listener; the fromUser
						// check keeps them from seeking.
						if ( fromUser && audioService != null )
						{
							if ( isPlayingCurrent() ) audioService.seekTo( progress );
							setCurrentTime( TimeFormat.format( progress ) );
						}
					}

					@Override
					public final void onStartTrackingTouch( SeekBar seekBar ) {}

					@Override
					public final void onStopTrackingTouch( SeekBar seekBar ) {}
				} );

				updatePlayPause( audioService.isPlaying() );
			}
			else
			{
				seekBar.setEnabled( false );
				seekBar.setProgress( 0 );
				updatePlayPause( false );
				setCurrentTime( "0:00" );
				setTotalTime( "0:00" );
				setTrackTitle( getString( R.string.no_track ) );
				stopBlink();

				RecyclerView.Adapter ad = recyclerView.getAdapter();
				if ( ad != null ) ad.notifyDataSetChanged();
			}
		}
	}

	/**
	 * True for any non-null URL that differs from lastBadHtml, the last page that failed,
	 * including the first fetch.
	 */
	private boolean isNewHtml( String url )
	{
		return ( url != null && !url.equals( lastBadHtml ) );
	}

	/**
	 * Shows a message with OK and Cancel. Both buttons use the same listener, which tells them
	 * apart by the which argument, and dismissing the dialog without a button calls
	 * cancelListener.
	 */
	private void showPermissionDialog( String message, DialogInterface.OnClickListener clickListener, DialogInterface
		.OnCancelListener cancelListener )
	{
		new android.support.v7.app.AlertDialog.Builder( this ).setMessage( message ).setPositiveButton( android.R.string
			.ok, clickListener ).setNegativeButton( android.R.string.cancel, clickListener ).setOnCancelListener(
			cancelListener ).create().show();
	}

	/**
	 * Explains the need and, on OK, opens the system screen that lets this package write system
	 * settings. onActivityResult receives the return under PERMISSION_REQUEST_WRITE_SETTINGS and
	 * resumes the pending request.
	 */
	private void requestWriteSettings( final int type, int track )
	{
		pendingRequestCode = type;
		pendingTrack = track;

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick( DialogInterface dialog, int which )
			{
				switch ( which )
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
						intent.setData( Uri.parse( "package:com.Tortera.rinto" ) );
						startActivityForResult( intent, PERMISSION_REQUEST_WRITE_SETTINGS );
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrack = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel( DialogInterface dialog )
			{
				pendingRequestCode = -1;
				pendingTrack = -1;
			}
		};

		showPermissionDialog( this.getString( R.string.write_settings_permission_request ), clickListener,
			cancelListener );
	}

	/**
	 * Before Android 6.0 (API 23) no separate grant exists, so this is true; from then on, the
	 * current system grant decides.
	 */
	private boolean canWriteSettings()
	{
		return ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
						Settings.System.canWrite( this ) );
	}

	/**
	 * A device without a TelephonyManager counts as a phone. Only PHONE_TYPE_NONE reports no
	 * phone, which hides the ringtone menu entry and makes setRingtone refuse ringtones.
	 */
	private boolean hasPhone()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
		return ( tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
	}

	/**
	 * Moves the seek bar and the time once, then reposts itself after 1000 ms while the service is
	 * playing, so the updates stop by themselves when playback stops.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if ( audioService != null )
			{
				if ( seekBar != null )
				{
					int position = audioService.getPosition();
					if ( position != -1 )
					{
						seekBar.setProgress( position );
						setCurrentTime( TimeFormat.format( position ) );
					}
					else
					{
						// ProgressBar clamps a negative progress to its minimum, so the bar shows
						// the start.
						seekBar.setProgress( position ); // -1
						setCurrentTime( "0:00" );
					}

					if ( audioService.isPlaying() ) seekBar.postDelayed( progressRunnable, 1000 );
				}
			}
		}
	}; // progressRunnable

	/**
	 * Starts SetRingtoneService for one track after a series of checks, each failing with a long
	 * toast. External storage must be mounted, a playlist must exist, the index must be valid, the
	 * track must not be live, and a ringtone needs a phone. The service receives the item, the
	 * playlist folder and the RingtoneManager type.
	 */
	private void setRingtone( int trackIndex, int type )
	{
		boolean isExternalStorageWriteable = Environment.MEDIA_MOUNTED.equals( Environment
			.getExternalStorageState() );
		if ( isExternalStorageWriteable )
		{
			AudioItem item = null;
			if ( playlist != null )
			{
				if ( playlist.isValidIndex( trackIndex ) ) item = playlist.getItem( trackIndex );
				if ( item != null )
				{
					if ( item.type.isLive() )
					{
						Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getTypeName( type ) ), Toast
							.LENGTH_LONG ).show();
					}
					else if ( !hasPhone() && type == RingtoneManager.TYPE_RINGTONE )
					{
						Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
					}
					else
					{
						Intent intent = new Intent( this, SetRingtoneService.class );
						intent.putExtra( "com.Tortera.rinto.SetRingtoneService.AUDIO_ITEM", item );
						intent.putExtra( "com.Tortera.rinto.SetRingtoneService.AUDIO_FOLDER", playlist
							.folder );
						intent.putExtra( "com.Tortera.rinto.SetRingtoneService.RINGTONE_TYPE", type );
						startService( intent );
					}
				}
				else
				{
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast
						.LENGTH_LONG ).show();
				}
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else
		{
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getTypeName( type ) ), Toast
				.LENGTH_LONG ).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for messages; types other than ringtone,
	 * notification and alarm throw IllegalArgumentException.
	 */
	private String getTypeName( int type )
	{
		int resource;
		switch ( type )
		{
			case RingtoneManager.TYPE_RINGTONE:
				resource = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resource = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resource = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException( "Invalid type: " + type );
		}

		return getString( resource );
	}

	/**
	 * Selects index in the playlist. If the adapter has an item there and the service exists, the
	 * service is given this list and sent a play intent with the index. When not bound yet, the
	 * same intent is used to bind, and onServiceConnected updates the UI; otherwise the UI is
	 * updated now. recyclerView must already exist, since its adapter is read without a null
	 * check.
	 */
	private void playTrack( final int index )
	{
		if ( playlist != null ) playlist.setCurrentIndex( index );

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem( index ) : null;
		if ( item != null && audioService != null )
		{
			audioService.setPlaylist( playlist );
			audioService.startIndex = 0;
			audioService.setAutoStart( false );
			Intent play = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			play.putExtra( "com.Tortera.rinto.extra.TRACK_INDEX", index );
			startService( play );
			// Forces the next updateUi to look the title view up again and fill it with the
			// service's text.
			titleView = null;
			if ( !serviceBound )
			{
				serviceBinding = true;
				bindService( play, serviceConnection, BIND_AUTO_CREATE );
			}
			else
			{
				updateUi();
			}
		}
	}

	/**
	 * Shows pause only while this screen's list is playing and play otherwise, so exactly one of
	 * the two buttons is visible.
	 */
	private void updatePlayPause( boolean isPlaying )
	{
		boolean isDisplayed = isPlayingCurrent();

		if ( playButton == null ) playButton = (ImageButton)findViewById( R.id.play );
		if ( playButton != null )
		{
			if ( isPlaying && isDisplayed ) playButton.setVisibility( View.GONE );
			else playButton.setVisibility( View.VISIBLE );
		}

		if ( pauseButton == null ) pauseButton = (ImageButton)findViewById( R.id.pause );
		if ( pauseButton != null )
		{
			if ( isPlaying && isDisplayed ) pauseButton.setVisibility( View.VISIBLE );
			else pauseButton.setVisibility( View.GONE );
		}
	}

	/**
	 * Background pass that reconciles the cache service's per-track states with the playlist and
	 * the player, and returns whether rows need redrawing; onPostExecute then redraws on the main
	 * thread. The activity field must be assigned before execute, because doInBackground reads it
	 * without a null check.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio486231 activity;

		@Override
		protected final Object doInBackground( Object[] params )
		{
			boolean updateRecycler = false;

			if ( activity.playlist != null && activity.audioCacheService != null )
			{
				// Network state is read once per pass and used for every track.
				boolean isOnWifi = NetworkUtils.isWifi(Audio486231.this);
				boolean isOnline = NetworkUtils.isConnected(Audio486231.this);
				if ( activity.audioService != null )
				{
					boolean isActiveList = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
					// When another list is playing, items are compared with AudioItem.empty()
					// rather than with a playing track.
					AudioItem currentItem = isActiveList ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int itemCount = activity.playlist.size();
					for ( int i = 0; i < itemCount; i++ )
					{
						// Cancellation is checked once per track, so onStop's cancel ends the pass
						// between items.
						if ( isCancelled() ) break;

						AudioItem item = activity.playlist.getItem( i );
						if ( item != null )
						{
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs( currentItem );
							boolean isOnCache = activity.audioCacheService.isDownloaded( uri );
							if ( isOnCache )
							{
								CacheItem cacheItem = activity.audioCacheService.getItem( uri );
								// A flagged item whose file is gone, or any flagged item while
								// off Wi-Fi, loses its flag.
								if ( cacheItem.flagged )
								{
									boolean isAvailable = isOnWifi && activity.isCacheFilePresent( cacheItem
										.fileName );
									if ( !isAvailable )
									{
										activity.audioCacheService.setItemFlag( uri, false );
										updateRecycler = true;
									}
								}
								else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
								{
									boolean isAvailable = isOnWifi && activity.isCacheFilePresent( cacheItem
										.fileName );
									if ( isAvailable ) activity.audioCacheService.setItemFlag( uri, true );
									else activity.audioCacheService.setItemStatus( uri, CacheItem.CacheState.NONE );
									updateRecycler = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads are queued again only when online and the
								// item is playable and not live.
								if ( isOnline && cacheState == CacheItem.CacheState.QUEUED )
								{
									if ( item.isDownloadable() && !item.type.isLive() )
									{
										activity.audioCacheService.queueDownload( item.uri );
									}
								}
								else if ( cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem
									.CacheState.STREAMING )
								{
									// Only playing or streaming if current list is playing and item is current track

									boolean isPlaying = ( isActiveList && isCurrentItem );
									if ( !isPlaying )
									{
										activity.audioCacheService.setItemStatus( uri, CacheItem.CacheState.STOPPED );
										updateRecycler = true;
									}
								}
							}

							// The current track of the playing list gets its state rewritten on
							// each pass: STREAMING or PLAYING while playing, PAUSED while paused,
							// and no change while stopped.
							if ( isActiveList && isCurrentItem )
							{
								if ( activity.audioService.isPlaying() )
								{
									if ( activity.audioService.isStreaming() )
									{
										activity.audioCacheService.setItemStatus( uri, CacheItem.CacheState.STREAMING );
									}
									else
									{
										activity.audioCacheService.setItemStatus( uri, CacheItem.CacheState.PLAYING );
									}
									updateRecycler = true;
								}
								else if ( activity.audioService.isPaused() )
								{
									activity.audioCacheService.setItemStatus( uri, CacheItem.CacheState.PAUSED );
									updateRecycler = true;
								}
							}
						}
					}
				}
				else
				{
					int itemCount = activity.playlist.size();
					for ( int i = 0; i < itemCount; i++ )
					{
						if ( isCancelled() ) break;

						AudioItem item = activity.playlist.getItem( i );
						if ( item != null )
						{
							String uri = item.uri;
							boolean isOnCache = activity.audioCacheService.isDownloaded( uri );
							if ( isOnCache )
							{
								CacheItem cacheItem = activity.audioCacheService.getItem( uri );
								if ( cacheItem.flagged )
								{
									// On Wi-Fi, a flagged item whose file is still there needs no
									// change and causes no redraw.
									if ( isOnWifi && activity.isCacheFilePresent( cacheItem.fileName ) ) continue;
									activity.audioCacheService.setItemFlag( uri, false );
								}
								else
								{
									// Items that are neither flagged nor downloaded are skipped
									// without marking a redraw.
									if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED ) continue;
									if ( isOnWifi && activity.isCacheFilePresent( cacheItem.fileName ) )
									{
										activity.audioCacheService.setItemFlag( uri, true );
									}
									else
									{
										activity.audioCacheService.setItemStatus( uri, CacheItem.CacheState.NONE );
									}
								}
								updateRecycler = true;
							}
						}
					}
				}
			}
			else if ( activity.playlist != null )
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return new Boolean( updateRecycler );
		} // doInBackground

		@Override
		protected final void onCancelled() {} // onCancelled

		@Override
		protected final void onPostExecute( Object result )
		{
			Boolean updateRecycler = (Boolean)result;
			// Redraws all rows only when the pass changed something and was not cancelled.
			if ( !isCancelled() && updateRecycler && activity.recyclerView != null )
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	} // class CacheSyncTask

	/**
	 * Turns playback broadcasts into UI changes. It is registered in onStart and unregistered in
	 * onStop, and ignores everything while another screen's list is playing.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			// Ignore broadcasts unless this activity's playlist is the one being played

			if ( !isPlayingCurrent() ) return;

			if ( "com.Tortera.rinto.broadcast.STATE_CHANGED".equals( action ) )
			{
				String stateName = intent.getStringExtra( "com.Tortera.rinto.extra.STATE" );
				intent.getIntExtra( "com.Tortera.rinto.extra.PLAYER_TYPE", 0 );

				// The STATE extra must be a PlayerState name; valueOf throws for a missing or
				// unknown one.
				switch ( AudioService.PlayerState.valueOf( stateName ) )
				{
					// Preparing shows the new title and the pause button, and zeroes the position
					// before any progress arrives.
					case Preparing:
						if ( audioService != null ) setTrackTitle( audioService.getNowPlayingText() );
						updatePlayPause( true );
						stopBlink();
						if ( seekBar != null ) seekBar.setProgress( 0 );
						setCurrentTime( "0:00" );
						break;

					// Stopped blanks a real title but leaves the no-track placeholder as it is.
					case Stopped:
						resetSeekBar();
						updatePlayPause( false );
						stopBlink();
						if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
						{
							setTrackTitle( "" );
						}
						break;

					case Playing:
						updateUi();
						updatePlayPause( true );
						stopBlink();
						break;

					case Paused:
						updatePlayPause( false );
						startBlink();
						break;

					default:
						break;
				}

				// Rows are redrawn after every state change so that the list shows the new state
				// of the current track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) adapter.notifyDataSetChanged();
			}
			else if ( "com.Tortera.rinto.broadcast.POSITION_CHANGED".equals( action ) )
			{
				if ( seekBar != null )
				{
					int position = intent.getIntExtra( "com.Tortera.rinto.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( position );
					setCurrentTime( TimeFormat.format( position ) );
				}
			}
			else if ( "com.Tortera.rinto.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				String text = intent.getStringExtra( "com.Tortera.rinto.extra.NOW_PLAYING_TEXT" );
				// An empty text shows the placeholder. A text that arrives while the service is
				// stopped and a real title is shown blanks the title, matching the Stopped case
				// above; for example, a stopped player sending "Song" leaves the title empty.
				if ( text == null || text.length() == 0 ) text = getString( R.string.no_track );
				else if ( audioService != null && audioService.getPlayerState() == AudioService.PlayerState
					.Stopped && statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
				{
					text = "";
				}
				setTrackTitle( text );
			}
			else if ( !"com.Tortera.rinto.broadcast.TRACK_CHANGED".equals( action )
				&& "com.Tortera.rinto.broadcast.ERROR".equals( action ) )
			{
				String errorMessage = intent.getStringExtra( "com.Tortera.rinto.extra.ERROR_MESSAGE" );
				if ( errorMessage != null )
				{
					setTrackTitle( errorMessage );
				}
			}
		} // onReceive
	} // class AudioServiceReceiver

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
		} // onReceive
	} // class AudioCacheServiceReceiver

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if ( !"com.Tortera.rinto.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
				"com.Tortera.rinto.SetRingtoneService.ERROR".equals( action );
			}
		}
	}

	/**
	 * Receives results from the playlist manager service. A loaded or expanded list replaces this
	 * screen's list, a missing saved list starts expansion, and an expansion error stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if ( "com.Tortera.rinto.Audio486231.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// True when the service exists and either has no list or is on this screen's
				// current list, e.g. false with no service, true when the service holds no
				// playlist; such a service is later given the replacement list.
				boolean isAutoPlaying = ( audioService == null || ( audioService.getPlaylist() != null && !audioService
					.getPlaylist().isSamePlaylist( playlist ) ) ? false : true );

				// Apply the mode preferences to the loaded playlist

				Playlist.RepeatMode repeatMode = getRepeatModePref();
				Playlist.ShuffleMode shuffleMode = getShuffleModePref();

				// The manager hands over its result through its static current-playlist slot
				// rather than through the intent.
				Playlist loadedPlaylist = Audio486231_PlaylistManager.getCurrentPlaylist();
				if ( loadedPlaylist != null )
				{
					// The stored modes override whatever the loaded list carried.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist( playlist );
					refreshAdapter();
					updateModeIcons();
					// The list is saved again so that the stored copy carries the applied modes.
					savePlaylist();
					if ( isAutoPlaying )
					{
						audioService.setPlaylist( playlist );
						audioService.startIndex = 0;
					}

					updateUi();

					if ( audioService != null && isPlayingCurrent() && audioService.getPlayerState()
						== AudioService.PlayerState.Paused )
					{
						startBlink();
					}
				}
			}
			else if ( "com.Tortera.rinto.Audio486231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
				action ) )
			{
				// Saved version is not available so expand the playlist and save it

				expandPlaylist();
			}
			else if ( "com.Tortera.rinto.Audio486231.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
				action ) )
			{
				// Computed as for PLAYLIST_LOADED, before playlist is replaced below.
				boolean isAutoPlaying = ( audioService == null || ( audioService.getPlaylist() != null && !audioService
					.getPlaylist().isSamePlaylist( playlist ) ) ? false : true );

				// Apply the mode preferences to the expanded playlist

				Playlist.RepeatMode repeatMode = getRepeatModePref();
				Playlist.ShuffleMode shuffleMode = getShuffleModePref();

				Playlist expandedPlaylist = Audio486231_PlaylistManager.getCurrentPlaylist();
				if ( expandedPlaylist != null )
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist( playlist );
					refreshAdapter();
					updateModeIcons();

					if ( isAutoPlaying )
					{
						audioService.setPlaylist( playlist );
						audioService.startIndex = 0;
					}
				}
				// Stops the spinner started by expandPlaylist even when the manager produced no
				// list.
				stopRefreshSpin();
			} // if PLAYLIST_EXPANDED
			else if ( "com.Tortera.rinto.Audio486231.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
			{
			}
			else if ( "com.Tortera.rinto.Audio486231.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				String statusName = intent.getStringExtra( "com.Tortera.rinto.PlaylistManager.extra.STATUS" );
				if ( statusName != null )
				{
					// valueOf throws if the STATUS extra is not a PlaylistStatus name. Only
					// an expanding error stops the spinner, since only expansion starts it.
					PlaylistStatus status = PlaylistStatus.valueOf( statusName );
					switch ( status )
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshSpin();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Negative indices are ignored; any other index is played.
	 */
	@Override
	public void onItemClick( int trackIndex )
	{
		if ( trackIndex < 0 ) return;

		playTrack( trackIndex );
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu for a track. Each entry's item id is the track index, which
	 * onContextItemSelected reads back, and the group id names the action. Nothing is added for a
	 * missing playlist or an invalid index, and the ringtone entry needs a phone-capable device.
	 */
	@Override
	public void onCreateContextMenu( ContextMenu menu, int track )
	{
		if ( playlist == null || !playlist.isValidIndex( track ) ) return;

		AudioItem item = playlist.getItem( track );

		if ( item != null )
		{
			menu.setHeaderTitle( item.title );
			menu.add( MENU_TRACK_INFO, track, 0, R.string.audio_context_menu_track_info );
		}
		else
		{
			menu.setHeaderTitle( R.string.audio_context_menu_title );
		}

		if ( ringtoneAllowed && hasPhone() )
		{
			menu.add( RINGTONE_CONTEXT_MENU_GROUP, track, 0, R.string.audio_context_menu_ringtone );
		}

		if ( notificationAllowed )
		{
			menu.add( NOTIFICATION_CONTEXT_MENU_GROUP, track, 0, R.string.audio_context_menu_notification_sound );
		}

		if ( alarmAllowed )
		{
			menu.add( ALARM_CONTEXT_MENU_GROUP, track, 0, R.string.audio_context_menu_alarm_sound );
		}

		if ( shareAllowed )
		{
			menu.add( SHARE_CONTEXT_MENU_GROUP, track, 0, R.string.audio_context_menu_share );
		}

	}

	/**
	 * The analytics title is this screen's title resource.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audio486231_activity_title );
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Delegates to the shared checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return ( parentChecker.isReachable( this, "material" ) );
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return ( getResources().getStringArray( R.array.activity_000_classes ) );
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView( com.Tortera.rinto.R.layout.audio_main );
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * On return from the write-settings screen, if the grant now exists, a complete pending
	 * request is retried through requestRingtoneSetting, which still checks the storage
	 * permission; otherwise the request is dropped. Every result is also passed to the superclass.
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		switch ( requestCode )
		{
			case PERMISSION_REQUEST_WRITE_SETTINGS:
				if ( canWriteSettings() )
				{
					if ( pendingRequestCode != -1 && pendingTrack != -1 )
					{
						requestRingtoneSetting( pendingRequestCode, pendingTrack );
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrack = -1;
				}
				break;
		}

		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the player controls. Play, pause and stop send intents to the service and do nothing
	 * without it. Previous and next go through the service when this screen's list is playing;
	 * otherwise they only move the selection in the local list and redraw the rows.
	 */
	@Override
	public void onClick( View view )
	{
		if ( view == null ) return;

		int id = view.getId();
		if ( id == R.id.play )
		{
			if ( audioService == null ) return;
			// Play gives the service this list and the selected index (0 without a playlist), with
			// player type 0.
			audioService.setPlaylist( playlist );
			audioService.startIndex = 0;

			Intent intent = null;
			intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			intent.putExtra( "com.Tortera.rinto.extra.TRACK_INDEX", ( playlist != null ? playlist
				.getCurrentIndex() : 0 ) );
			intent.putExtra( "com.Tortera.rinto.extra.PLAYER_TYPE", 0 );
			startService( intent );

			getEventName();
			getActivityTitleForAnalytics();

		}
		else if ( id == R.id.pause )
		{
			if ( audioService == null ) return;

			Intent pause = null;
			pause = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
			startService( pause );

		}
		else if ( id == R.id.stop )
		{
			if ( audioService == null ) return;
			Intent stop = null;
			stop = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
			startService( stop );

		}
		else if ( id == R.id.prev )
		{
			if ( isPlayingCurrent() )
			{
				Intent previous = null;
				previous = new Intent( audioService.getPrevAction(), null, this, audioService.getClass() );
				startService( previous );

			}
			else if ( playlist != null )
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) adapter.notifyDataSetChanged();

			}
			else Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();

		}
		else if ( id == R.id.next )
		{
			if ( isPlayingCurrent() )
			{
				Intent next = null;
				next = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
				startService( next );

			}
			else if ( playlist != null )
			{
				playlist.advance( Playlist.AdvanceReason.MANUAL );
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) adapter.notifyDataSetChanged();

			}
			else
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();

		}
		else if ( id == R.id.indicator_shuffle )
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the stored preference.
			if ( getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL )
			{
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ));
			}
			else
			{
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ));
			}

		}
		else if ( id == R.id.indicator_repeat )
		{
			// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
			// each step.
			Playlist.RepeatMode repeatMode = getRepeatModePref();
			switch ( repeatMode )
			{
				case OFF:
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
					break;

				case ONE_TRACK:
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
					break;

				case ALL_TRACKS:
					setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
					break;
			}
		}
	}

	/**
	 * Runs a chosen context menu action. The item id is the track index and the group id picks the
	 * action. An id of -1 or an unknown group goes to the superclass; the other groups return
	 * true.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem menuItem )
	{
		int itemIndex = menuItem.getItemId();
		if ( itemIndex == -1 ) return super.onContextItemSelected( menuItem );

		switch ( menuItem.getGroupId() )
		{
			// Track info only stores the item and shows the progress dialog; onPrepareDialog
			// starts the actual fetch.
			case MENU_TRACK_INFO:
				if ( playlist != null )
				{
					AudioItem trackItem = playlist.getItem( itemIndex );
					if ( trackItem != null )
					{
						trackItem.type.isLive();
						pendingItem = trackItem;
						showDialog( DIALOG_PROGRESS );
					} // if item != null
				} // if playlist != null
				break;

			// System sounds need the write-settings grant first. Without it, the request is parked
			// and resumed from onActivityResult.
			case ALARM_CONTEXT_MENU_GROUP:
				if ( alarmAllowed )
				{
					if ( canWriteSettings() ) requestRingtoneSetting( REQUEST_ALARM, itemIndex );
					else requestWriteSettings( REQUEST_ALARM, itemIndex );
				}
				break;

			case NOTIFICATION_CONTEXT_MENU_GROUP:
				if ( notificationAllowed )
				{
					if ( canWriteSettings() ) requestRingtoneSetting( REQUEST_NOTIFICATION, itemIndex );
					else requestWriteSettings( REQUEST_NOTIFICATION, itemIndex );
				}
				break;

			case RINGTONE_CONTEXT_MENU_GROUP:
				if ( ringtoneAllowed )
				{
					if ( canWriteSettings() )
					{
						requestRingtoneSetting( REQUEST_RINGTONE, itemIndex );
					}
					else
					{
						requestWriteSettings( REQUEST_RINGTONE, itemIndex );
					}
				}
				break;

			case SHARE_CONTEXT_MENU_GROUP:
				if ( shareAllowed )
				{
					Intent shareIntent = null;
					if ( playlist != null )
					{
						String shareText = "";
						AudioItem current = playlist.getItem( itemIndex );
						if ( current != null )
						{
							shareText = describeItem( current );
							if ( shareText.length() == 0 )
							{
								String title = AppName.getText( this, appNameId );
								shareText = getString( R.string.listening_to, title );
							}

							shareIntent = new Intent( Intent.ACTION_SEND );
							shareIntent.setType( "text/plain" );
							shareIntent.putExtra( Intent.EXTRA_TEXT, shareText );
						}
						else Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
					}
					else Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					if ( shareIntent != null ) startActivity( shareIntent );
				}
				break;

			case PLAY:
			case RESUME_PLAY:
				playTrack( itemIndex );
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Starts a download whose completion plays the track. The play intent names the track,
			// playlist id, manager prefix and title, plus a pending intent that reloads this saved
			// playlist. It is wrapped in a PendingIntent and handed to the cache service.
			case CACHE_AND_PLAY:
				if ( playlist != null )
				{
					AudioItem item = playlist.getItem( itemIndex );
					if ( item != null && item.isDownloadable() && !item.type.isLive() )
					{
						// The callback starts playback once the download is ready

						int requestId = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = item.title;
						Intent playIntent = new Intent( "com.Tortera.rinto.audio.action.PLAY", null, this,
							AudioService.class );
						playIntent.putExtra( "com.Tortera.rinto.extra.TRACK_INDEX", itemIndex );
						playIntent.putExtra( "com.Tortera.rinto.extra.PLAYER_TYPE", 0 );
						if ( currentPlaylist != null ) playIntent.putExtra( "com.Tortera.rinto.extra.PLAYLIST_ID",
							currentPlaylist.id );
						playIntent.putExtra( "com.Tortera.rinto.extra.PLAYLIST_MANAGER_PREFIX",
							Audio486231_PlaylistManager.getActionPrefix() );
						if ( title != null && !title.isEmpty() ) playIntent.putExtra(
							"com.Tortera.rinto.extra.TITLE", title );

						Intent loadIntent = Audio486231_PlaylistManager.createLoadIntent( this, "Audio486231" + "_playlist" + ".json" );
						playIntent.putExtra( "com.Tortera.rinto.extra.PLAYLIST_LOAD_INTENT", PendingIntent
							.getService( this, IdGenerator.next(), loadIntent, 0 ) );
						PendingIntent callback = PendingIntent.getService( this, requestId, playIntent, 0 );
						if ( callback != null )
						{
							// A bound cache service is called directly; otherwise the cache
							// service is started with a DOWNLOAD intent carrying the URI, the
							// autoplay flag and the callback.
							if ( audioCacheService != null )
							{
								audioCacheService.startDownload( item.uri, false, true, callback );
							}
							else
							{
								Intent downloadIntent = new Intent( "com.Tortera.rinto.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class );
								downloadIntent.putExtra( "com.Tortera.rinto.extra.FROM_URI", item.uri );
								downloadIntent.putExtra( "com.Tortera.rinto.extra.AUTOPLAY", true );
								downloadIntent.putExtra( "com.Tortera.rinto.extra.AUTOPLAY_INTENT", callback );
								startService( downloadIntent );
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
							return true;
						}
					}
				}
				break;

			// Queues a download only for a downloadable, non-live track, either directly or
			// through a DOWNLOAD intent with autoplay off.
			case CACHE:
				if ( playlist != null )
				{
					AudioItem item = playlist.getItem( itemIndex );
					if ( item != null && item.isDownloadable() && !item.type.isLive() )
					{
						if ( audioCacheService != null )
						{
							audioCacheService.queueDownload( item.uri );
						}
						else
						{
							Intent downloadIntent = new Intent( "com.Tortera.rinto.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class );
							downloadIntent.putExtra( "com.Tortera.rinto.extra.FROM_URI", item.uri );
							downloadIntent.putExtra( "com.Tortera.rinto.extra.AUTOPLAY", false );
							startService( downloadIntent );
						}
					}
				}
				break;

			case CANCEL_CACHE:
				if ( playlist != null && audioCacheService != null )
				{
					AudioItem item = playlist.getItem( itemIndex );
					if ( item != null )
					{
						audioCacheService.cancelDownload( item.uri );
					}
				}
				break;

			// Stop and pause act only on the current track of the list the service is playing.
			case STOP_PLAY:
				if ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() )
					&& playlist.isCurrentIndex( itemIndex ) )
				{
					Intent stopIntent = null;
					audioService.startIndex = 0;
					audioService.setAutoStart( false );
					stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( stopIntent );
				}
				break;

			case PAUSE_PLAY:
				if ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist
					.isCurrentIndex( itemIndex ) )
				{
					Intent pauseIntent = null;
					audioService.startIndex = 0;
					audioService.setAutoStart( false );
					pauseIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
					startService( pauseIntent );
				}
				break;

			// When the item is the current track of the playing list, the service seeks to 0. In
			// either branch, a bound cache service also gets the value under the item's cache key
			// set to 0, and the rows are redrawn.
			case PLAY_FROM_START:
				if ( audioService != null && playlist != null )
				{
					boolean updateRecycler = false;
					if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemIndex ) )
					{
						audioService.startIndex = 0;
						audioService.setAutoStart( false );
						audioService.seekTo( 0 );
						if ( audioCacheService != null )
						{
							audioCacheService.setItemValue( playlist.getCacheKey( itemIndex ), 0 );
						}
						updateRecycler = true;
					}
					else if ( audioCacheService != null )
					{
						audioCacheService.setItemValue( playlist.getCacheKey( itemIndex ), 0 );
						updateRecycler = true;
					}

					if ( updateRecycler )
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null ) adapter.notifyDataSetChanged();
					}
				}
				break;

			// Deletes the cached copy, either directly through a bound cache service or with a
			// DELETE intent.
			case DELETE_FROM_CACHE:
				if ( playlist != null )
				{
					AudioItem item = playlist.getItem( itemIndex );
					if ( item != null )
					{
						if ( audioCacheService != null )
						{
							audioCacheService.deleteCache( item.uri );
						}
						else
						{
							Intent deleteIntent = new Intent( "com.Tortera.rinto.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class );
							deleteIntent.putExtra( "com.Tortera.rinto.extra.FROM_URI", item.uri );
							startService( deleteIntent );
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected( menuItem );
		} // switch

		return true;
	} // onContextItemSelected


	/**
	 * Sets up the screen and starts getting a playlist. The controls stub is inflated before the
	 * buttons are looked up, because the buttons live in it. Saved state restores the dialog and
	 * title fields, and a fresh start may request auto-play. If the manager is idle, an expandable
	 * playlist is loaded through it and any other is built straight from resources. If the manager
	 * is busy, only the flags and spinner are set, and its broadcast delivers the list later.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{

		super.onCreate( savedInstanceState );

		broadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( com.Tortera.rinto.R.string.Audio486231_activity_title );

		ViewStub stub = (ViewStub)findViewById( R.id.music_controls );

		if ( stub != null )
		{
			stub.setLayoutResource( R.layout.music_controls );
			stub.setInflatedId( View.NO_ID );
			View controlsView = stub.inflate();
			if ( controlsView == null ) stub.setVisibility( View.GONE );
		}

		if ( playButton == null ) playButton = (ImageButton)findViewById( R.id.play );
		if ( playButton != null ) playButton.setOnClickListener( this );

		if ( pauseButton == null ) pauseButton = (ImageButton)findViewById( R.id.pause );
		if ( pauseButton != null ) pauseButton.setOnClickListener( this );

		ImageButton prev = (ImageButton)findViewById( R.id.prev );
		if ( prev != null ) prev.setOnClickListener( this );

		ImageButton next = (ImageButton)findViewById( R.id.next );
		if ( next != null ) next.setOnClickListener( this );

		ImageButton shuffle = (ImageButton)findViewById( R.id.indicator_shuffle );
		if ( shuffle != null ) shuffle.setOnClickListener( this );

		ImageButton repeat = (ImageButton)findViewById( R.id.indicator_repeat );
		if ( repeat != null ) repeat.setOnClickListener( this );

		recyclerView = (RecyclerView)findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );

		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		if ( appNameId == -1 )
		{
			appNameId = AppName.getResourceId( this );
		}

		boolean restore = false;
		if ( savedInstanceState != null )
		{
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			restore = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
			pendingItem = (AudioItem)savedInstanceState.getParcelable( "GettingTrackInfo" );
			if ( pendingItem != null ) restore = true;
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
			statusText = savedInstanceState.getString( "StatusText" );
			if ( statusText != null ) setTrackTitle( statusText );

		} // if savedInstanceState

		Intent intent = getIntent();
		if ( intent != null )
		{
			// Auto-play is taken only on a fresh start, so recreation does not play the track
			// again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra( "AutoPlayTrack", -1 ) : -1;
			intent.getBooleanExtra( "fromNotification", false );
		}
		shouldAutoPlay = false;

		if ( !Audio486231_PlaylistManager.isLoading( this ) )
		{
			playlistExpandable = Playlist.isExpandable( this, R.array.Audio486231_track_types, R.array
				.Audio486231_track_files );

			if ( playlistExpandable )
			{
				needRefreshAction = true;

				// Restoring an open or loading track info dialog passes 0 instead of this one-day
				// value of 86,400,000 ms.
				long maxage = 24 * 60 * 60 * 1000; // 24 hours
				if ( showingTrackInfo || restore ) maxage = 0;
				loadPlaylist( maxage );
			}
			else
			{
				// A non-expandable playlist is built synchronously from the resource arrays and
				// shown at once, with no manager service and no refresh action.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
				builder.path = "Audio486231/playlist_918010_787860_486231";
				builder = builder.withResources( this, R.array.Audio486231_track_files, R.array
					.Audio486231_track_titles, R.array.Audio486231_track_descriptions, R.array
					.Audio486231_track_types );
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleModePref();
				builder.repeatMode = getRepeatModePref();
				builder.ownerClass = this.getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		}
		else
		{
			// While the manager is busy, a fresh start works out whether the list is expandable; a
			// recreated activity keeps its saved flags.
			if ( savedInstanceState == null )
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable( this, R.array
					.Audio486231_track_types, R.array.Audio486231_track_files );
			}
			if ( Audio486231_PlaylistManager.isExpanding( this ) ) startRefreshSpin();
		}

		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		AdManager.attach( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );

		Display display = ( (WindowManager)getSystemService( WINDOW_SERVICE ) ).getDefaultDisplay();
		if ( display != null ) rotation = display.getRotation();

		// -1 makes applyTheme derive the colors from the theme; onToolbarSwatchReady may apply
		// others later.
		applyTheme( -1 );
	} // onCreate

	/**
	 * Colors the controls bar with the toolbar color unless that color is -1, and re-themes the
	 * controls from triggerColor, where -1 again means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady( int color, int triggerColor )
	{
		if ( color != -1 )
		{
			toolbarColor = color;
			LinearLayout controls = (LinearLayout)findViewById( R.id.music_controls );
			if ( controls != null ) controls.setBackgroundColor( toolbarColor );
		}

		applyTheme( triggerColor );
	}

	@Override
	protected Dialog onCreateDialog( int dialogId )
	{
		Dialog dialog = null;
		switch ( dialogId )
		{
			case DIALOG_PROGRESS:
				ProgressDialog pd = new ProgressDialog( this );
				pd.setMessage( getString( R.string.getting_track_info ) );
				pd.setIndeterminate( true );
				// Cancelling the progress dialog cancels the running fetch and forgets the item;
				// when no task exists yet, the pending item stays in place.
				pd.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						if ( pendingTask != null )
						{
							pendingTask.cancel( true );
							pendingTask = null;
							pendingItem = null;
							removeDialog( DIALOG_PROGRESS );
						}
					}
				} );
				dialog = pd;
				break;

			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from( this );
				// The inflated view is kept so that onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = inflater.inflate( com.Tortera.rinto.R.layout.audio_track_info, null );
				dialog = new android.support.v7.app.AlertDialog.Builder( this ).setView( trackInfoView )
					.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						showingTrackInfo = false;
					}
				} ).setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						showingTrackInfo = false;
					}
				} ).create();
				break;

			default:
				dialog = super.onCreateDialog( dialogId );
				break;
		}

		return dialog;
	}

	/**
	 * Inflates the options. The share entry is either pinned as an action with its icon or
	 * removed. The refresh entry is kept only when needRefreshAction is set, and a spin requested
	 * before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( com.Tortera.rinto.R.menu.audio_list_options_menu, menu );
		if ( showShareAction )
		{
			MenuItem item = menu.findItem( R.id.share );
			if ( item != null )
			{
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( item != null )
				{
					item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					item.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}

		if ( needRefreshAction )
		{
			refreshItem = menu.findItem( R.id.refresh );
			if ( startProgressWhenReady ) startRefreshSpin();
		}
		else
		{
			refreshItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( inflater, menu, false );
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.attach( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
	}

	/**
	 * Cancels any running fetch and drops the service reference; the unbinding already happened in
	 * onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if ( pendingTask != null )
		{
			pendingTask.cancel( true );
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Handles the toolbar options. Share prefers the service's now-playing text plus URL, then the
	 * selected playlist item, then the app name. The shuffle entries set the mode but leave
	 * handled false, so the superclass result is returned; the repeat entries count as handled
	 * only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean handled = false;

		switch ( item.getItemId() )
		{
			case R.id.share:
				handled = true;
				String shareText = "";
				// For example, a now-playing text "Song" for an item with a URL gives the
				// listening_to text for "Song", a space, then the URI.
				if ( audioService != null && audioService.hasTrack() )
				{
					String nowPlaying = audioService.getNowPlayingText();
					if ( nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals( getString( R.string
						.no_track ) ) )
					{
						shareText = getString( R.string.listening_to, nowPlaying );
					}

					AudioItem current = audioService.getCurrentItem();
					if ( current != null && current.hasUrl() )
					{
						if ( shareText.length() > 0 ) shareText += " ";
						shareText += current.uri;
					}
				}
				else if ( playlist != null && playlist.getCurrentIndex() != -1 )
				{
					AudioItem current = playlist.getCurrentItem();
					shareText = describeItem( current );
				}

				if ( shareText.length() == 0 )
				{
					String aboutTitle = AppName.getText( this, appNameId );
					shareText = getString( R.string.listening_to, aboutTitle );
				}

				Intent shareIntent = new Intent( Intent.ACTION_SEND );
				shareIntent.setType( "text/plain" );
				shareIntent.putExtra( Intent.EXTRA_TEXT, shareText );
				startActivity( shareIntent );
				break;

			case R.id.refresh:
				// Expand the playlist and save it

				handled = true;
				// The list position is saved first so that refreshAdapter can restore it after
				// expansion.
				savePreferences();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();

				break;

			case R.id.shuffle_mode_off:
				handled = false;
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				break;

			case R.id.shuffle_mode_on:
				handled = false;
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
				break;

			case R.id.repeat_mode_off:
				handled = playlist != null;
				if ( handled ) setRepeatMode( Playlist.RepeatMode.OFF, null );
				break;

			case R.id.repeat_mode_all:
				handled = playlist != null;
				if ( handled ) setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
				break;

			case R.id.repeat_mode_single:
				handled = playlist != null;
				if ( handled ) setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
				break;

			case R.id.goto_current_track:
				handled = true;
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				break;

			case R.id.stop:
				handled = true;
				if ( audioService != null )
				{
					startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
				}
				break;
		}

		if ( !handled )
		{
			if ( super.onOptionsItemSelected( item ) ) return true;
			else return false; // Propagate
		}
		else
		{
			return true;
		}
	} // onOptionsItemSelected

	/**
	 * Saves the list position and player state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePreferences();
		retainingInstance = false;
	}

	/**
	 * Fills a managed dialog before each display. The track info dialog shows a heading, divider
	 * and text for each non-empty field; the progress dialog starts the background fetch for
	 * pendingItem.
	 */
	@Override
	protected void onPrepareDialog( int dialogId, Dialog dialog )
	{
		super.onPrepareDialog( dialogId, dialog );

		switch ( dialogId )
		{
			case DIALOG_TRACK_INFO:
				if ( showingTrackInfo && trackInfoView != null )
				{
					TextView title = (TextView)trackInfoView.findViewById( R.id.title_text );
					if ( title != null ) title.setText( ( trackInfoTitle != null && trackInfoTitle.length() > 0 ) ?
						trackInfoTitle : getString( com.Tortera.rinto.R.string.track_has_no_title ) );

					// Show a row for each nonblank field except title

					View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
					View artistDivider = trackInfoView.findViewById( R.id.artist_line );
					TextView artist = (TextView)trackInfoView.findViewById( R.id.artist_text );
					if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
					{
						if ( artistHeading != null ) artistHeading.setVisibility( View.VISIBLE );
						if ( artistDivider != null ) artistDivider.setVisibility( View.VISIBLE );
						if ( artist != null )
						{
							artist.setText( trackInfoArtist );
							artist.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( artistHeading != null ) artistHeading.setVisibility( View.GONE );
						if ( artistDivider != null ) artistDivider.setVisibility( View.GONE );
						if ( artist != null ) artist.setVisibility( View.GONE );
					}

					View albumHeading = trackInfoView.findViewById( R.id.album_heading );
					View albumDivider = trackInfoView.findViewById( R.id.album_line );
					TextView album = (TextView)trackInfoView.findViewById( R.id.album_text );
					if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
					{
						if ( albumHeading != null ) albumHeading.setVisibility( View.VISIBLE );
						if ( albumDivider != null ) albumDivider.setVisibility( View.VISIBLE );
						if ( album != null )
						{
							album.setText( trackInfoAlbum );
							album.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( albumHeading != null ) albumHeading.setVisibility( View.GONE );
						if ( albumDivider != null ) albumDivider.setVisibility( View.GONE );
						if ( album != null ) album.setVisibility( View.GONE );
					}

					View yearHeading = trackInfoView.findViewById( R.id.year_heading );
					View yearDivider = trackInfoView.findViewById( R.id.year_line );
					TextView year = (TextView)trackInfoView.findViewById( R.id.year_text );
					if ( trackInfoYear != null && trackInfoYear.length() > 0 )
					{
						if ( yearHeading != null ) yearHeading.setVisibility( View.VISIBLE );
						if ( yearDivider != null ) yearDivider.setVisibility( View.VISIBLE );
						if ( year != null )
						{
							year.setText( trackInfoYear );
							year.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( yearHeading != null ) yearHeading.setVisibility( View.GONE );
						if ( yearDivider != null ) yearDivider.setVisibility( View.GONE );
						if ( year != null ) year.setVisibility( View.GONE );
					}

					View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
					View shoutcastDivider = trackInfoView.findViewById( R.id.shoutcast_line );
					TextView shoutcast = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
					if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
					{
						if ( shoutcastHeading != null ) shoutcastHeading.setVisibility( View.VISIBLE );
						if ( shoutcastDivider != null ) shoutcastDivider.setVisibility( View.VISIBLE );
						if ( shoutcast != null )
						{
							shoutcast.setText( trackInfoShoutcast );
							shoutcast.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( shoutcastHeading != null ) shoutcastHeading.setVisibility( View.GONE );
						if ( shoutcastDivider != null ) shoutcastDivider.setVisibility( View.GONE );
						if ( shoutcast != null ) shoutcast.setVisibility( View.GONE );
					}

					View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
					View descriptionDivider = trackInfoView.findViewById( R.id.description_line );
					TextView description = (TextView)trackInfoView.findViewById( R.id.description_text );
					if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
					{
						if ( descriptionHeading != null ) descriptionHeading.setVisibility( View.VISIBLE );
						if ( descriptionDivider != null ) descriptionDivider.setVisibility( View.VISIBLE );
						if ( description != null )
						{
							description.setText( trackInfoDescription );
							description.setVisibility( View.VISIBLE );

							final ScrollView scroll = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
							if ( scroll != null )
							{
								// Restore the saved scroll position

								scroll.post( new Runnable()
								{
									@Override
									public void run()
									{
										scroll.scrollTo( 0, trackInfoScrollY );
									}
								} );
							}
						}
					}
					else
					{
						if ( descriptionHeading != null ) descriptionHeading.setVisibility( View.GONE );
						if ( descriptionDivider != null ) descriptionDivider.setVisibility( View.GONE );
						if ( description != null ) description.setVisibility( View.GONE );
					}
				} // if showingTrackInfo
				break;

			case DIALOG_PROGRESS:
				// A null pendingItem leaves nothing to fetch, so the dialog is removed with the
				// error toast in a later post rather than during prepare.
				if ( pendingItem != null )
				{
					final AudioItem item = pendingItem;
					if ( item.type.isLive() )
					{
						// A live stream is fetched only when its URI differs from lastBadHtml;
						// otherwise empty metadata is shown right away.
						if ( isNewHtml( item.uri ) )
						{
							pendingItem = item;
							// Live items are fetched as a page by HtmlFetchTask, which reports to
							// a TrackMetadataListener for this item.
							HtmlFetchTask task = new HtmlFetchTask( new TrackMetadataListener( this, item ) );
							pendingTask = task;
							task.execute( new String[]{ item.uri } );
						}
						else
						{
							showTrackInfo( item, TrackMetadata.empty() );
						}
					}
					else
					{
						// Other items report through a TrackInfoListener: assets are read from an
						// asset file descriptor, and anything else is read by StreamMetadataTask.
						pendingItem = item;
						TrackInfoListener listener = new TrackInfoListener( this, item );

						if ( item.isAsset() )
						{
							AssetInfoTask task = new AssetInfoTask( listener );
							pendingTask = task;
							try
							{
								String uri = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Assets are opened relative to the playlist folder, e.g. folder
								// "music" and URI "a.mp3" give "music/a.mp3".
								if ( folder != null && !"".equals( folder ) ) uri = folder + "/" + uri;
								task.execute( new AssetFileDescriptor[]{ getAssets().openFd( uri ) } );
							}
							catch ( IOException ioe )
							{
								// An asset that cannot be opened clears the pending pair and posts
								// ShowTrackInfoRunnable for the item instead of starting a fetch.
								ioe.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if ( handler != null )
								{
									handler.post( new ShowTrackInfoRunnable( this, item ) );
								}
							}
						}
						else
						{
							StreamMetadataTask task = new StreamMetadataTask( listener );
							pendingTask = task;
							task.execute( new String[]{ item.uri } );
						}
					} // if item is live
				}
				else
				{
					if ( handler != null )
					{
						handler.post( new TrackInfoErrorRunnable( this ) );
					}
				}
				break;
		}
	} // onPrepareDialog

	/**
	 * Checks the radio entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		MenuItem shuffleMenu = menu.findItem( R.id.shuffle_mode );
		if ( shuffleMenu != null )
		{
			SubMenu submenu = shuffleMenu.getSubMenu();
			if ( submenu != null )
			{
				Playlist.ShuffleMode shuffleMode = getShuffleModePref();
				int id;
				id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = submenu.findItem( id );
				if ( item != null ) item.setChecked( true );
			}
		}

		MenuItem repeatMenu = menu.findItem( R.id.repeat_mode );
		if ( repeatMenu != null )
		{
			SubMenu submenu = repeatMenu.getSubMenu();
			if ( submenu != null )
			{
				Playlist.RepeatMode repeatMode = getRepeatModePref();
				int id = R.id.repeat_mode_off;
				switch ( repeatMode )
				{
					case OFF:
						id = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem item = submenu.findItem( id );
				if ( item != null ) item.setChecked( true );
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}

	/**
	 * Finishes a storage permission request. Codes 1 to 3 map to a sound type, which is set for
	 * pendingTrack only when granted. The pending state is cleared for every code, including codes
	 * passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
	{
		switch ( requestCode )
		{
			case REQUEST_RINGTONE:

				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtone( pendingTrack, RingtoneManager.TYPE_RINGTONE );
				}
				break;

			case REQUEST_NOTIFICATION:

				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtone( pendingTrack, RingtoneManager.TYPE_NOTIFICATION );
				}
				break;

			case REQUEST_ALARM:

				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtone( pendingTrack, RingtoneManager.TYPE_ALARM );
				}
				break;

			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}

		pendingRequestCode = -1;
		pendingTrack = -1;
	}

	/**
	 * On return from being stopped with an expandable playlist, an EXPANDED status means expand
	 * again and a SAVED status means reload the saved copy within the one-day limit; any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if ( playlistExpandable )
		{
			AdManager.resume();

			PlaylistStatus plstatus = Audio486231_PlaylistManager.getStatus( this );
			if ( plstatus == PlaylistStatus.EXPANDED ) expandPlaylist();
			else if ( plstatus == PlaylistStatus.SAVED )
			{
				long maxage = 24 * 60 * 60 * 1000; // 24 hours
				loadPlaylist( maxage );
			}
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );

	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves dialog and refresh state. The keys must match those read in onCreate exactly,
	 * including "LastBad7Html". The scroll offset is read from the live dialog view only while it
	 * is showing; otherwise no offset is saved, and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState( Bundle savedInstanceState )
	{
		super.onSaveInstanceState( savedInstanceState );

		if ( pendingItem != null ) savedInstanceState.putParcelable( "GettingTrackInfo", pendingItem );
		savedInstanceState.putString( "LastBad7Html", lastBadHtml );
		savedInstanceState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

		if ( showingTrackInfo && trackInfoView != null )
		{
			// Save the track info scroll position

			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null )
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}

		savedInstanceState.putString( "TrackInfoTitle", trackInfoTitle );
		savedInstanceState.putString( "TrackInfoAlbum", trackInfoAlbum );
		savedInstanceState.putString( "TrackInfoArtist", trackInfoArtist );
		savedInstanceState.putString( "TrackInfoYear", trackInfoYear );
		savedInstanceState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		savedInstanceState.putString( "TrackInfoDescription", trackInfoDescription );

		savedInstanceState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
		savedInstanceState.putBoolean( "NeedRefreshAction", needRefreshAction );
		savedInstanceState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

		savedInstanceState.putString( "StatusText", statusText );
	}

	/**
	 * Connects to the services and broadcasts for the visible period. The playback service is
	 * bound with a START intent unless it is already bound or binding; the cache service is bound
	 * on every start, matching the unbind in onStop. Receivers are registered only while their
	 * fields are null, and onStop nulls them after unregistering, so each start registers one set.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType( this );

		if ( !serviceBound && !serviceBinding )
		{
			serviceBinding = true;
			Intent intent = new Intent( "com.Tortera.rinto.audio.action.START", null, this, AudioService.class );
			intent.putExtra( "com.Tortera.rinto.extra.PLAYER_TYPE", 0 );
			bindService( intent, serviceConnection, BIND_AUTO_CREATE );
		}

		bindService( new Intent( this, AudioCacheService.class ), cacheConnection, BIND_AUTO_CREATE );

		if ( audioServiceReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.Tortera.rinto.broadcast.STATE_CHANGED" );
			filter.addAction( "com.Tortera.rinto.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.Tortera.rinto.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.Tortera.rinto.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.Tortera.rinto.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null ) broadcastManager.registerReceiver( audioServiceReceiver, filter );
		}

		if ( setRingtoneReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.Tortera.rinto.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.Tortera.rinto.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null ) broadcastManager.registerReceiver( setRingtoneReceiver, filter );
		}

		if ( playlistManagerReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.Tortera.rinto.Audio486231" +
				".PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.Tortera.rinto.Audio486231" +
				".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.Tortera.rinto.Audio486231" +
				".PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.Tortera.rinto.Audio486231" +
				".PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.Tortera.rinto.Audio486231" + ".PlaylistManager.broadcast.ERROR" );
			filter.addCategory( "android.intent.category.DEFAULT" );
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null ) broadcastManager.registerReceiver( playlistManagerReceiver, filter );
		}

		updateUi();
	} // onStart()

	/**
	 * Undoes onStart. Saves an expandable playlist unless the manager is already saving, cancels
	 * the cache pass, unbinds both services, unregisters the receivers, and forgets the cached
	 * views so the next onStart finds fresh ones.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		// onServiceConnected starts the blink again on the next start.
		stopBlink();

		if ( playlistExpandable && !Audio486231_PlaylistManager.isSaving( this ) ) savePlaylist();

		if ( cacheSyncTask != null )
		{
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}

		if ( serviceBound || serviceBinding )
		{
			unbindService( serviceConnection );
			serviceBound = false;
			serviceBinding = false;
		}

		unbindService( cacheConnection );

		if ( audioServiceReceiver != null )
		{
			broadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}

		if ( setRingtoneReceiver != null )
		{
			broadcastManager.unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}

		if ( playlistManagerReceiver != null )
		{
			broadcastManager.unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}

		titleView = null;
		seekBar = null;

		stopRefreshSpin();
	}

	@Override
	protected void onUserLeaveHint() {}

}
