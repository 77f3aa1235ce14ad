/*
 * Shows one audio playlist as a list with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService while a bound AudioCacheService
 * handles downloads and cached files. onCreate either builds the playlist from resource arrays or,
 * for an expandable list, asks Audio486228_PlaylistManager to load or expand a saved JSON file;
 * that result arrives later as a local broadcast in PlaylistManagerReceiver. onStart binds both
 * services and registers three local receivers, and onStop releases what onStart set up. When the
 * audio service connects, its playlist and this activity's playlist are reconciled, and
 * isPlayingCurrentPlaylist then decides whether service broadcasts may touch the controls. Shuffle
 * and repeat choices persist in a shared preferences file, while scroll and track position go to
 * the activity's own preferences.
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
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the control buttons and its own row-click and
 * context-menu listener; refreshPlaylistAdapter passes this instance three times to the
 * PlaylistAdapter constructor, so these callbacks all arrive here.
 */
public class Audio486228 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // Dialog ids used with showDialog/removeDialog
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Id 3 is the indeterminate progress dialog; onPrepareDialog starts the metadata fetch when it
     * is shown, and showTrackInfo removes it before showing id 2.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Assigned in onCreate before any playlist work; playTrack, updateServiceState and the
     * receivers read its adapter without a null check, so it must be set before they run.
     */
    protected RecyclerView recyclerView;
    /**
     * Kept as a field so savePlaybackState can read the first fully visible row and
     * refreshPlaylistAdapter can scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's own list. It can be swapped for the service's instance in onServiceConnected
     * when both describe the same playlist, or for the list a playlist manager broadcast delivers.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; almost every method
     * checks it for null because the binding completes after onStart returns.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects; while it is null, cache actions are sent as
     * startService intents instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeSpentView;
    private TextView timeLeftView;
    private ImageButton buttonPlay;
    private ImageButton buttonPause;
    private MenuItem refreshItem;
    /**
     * Records a request to show the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu replays it once the refresh item is found.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether the refresh item stays in the options menu; it is true only for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    /**
     * Scroll offset of the track-info dialog, saved with the instance state and reapplied when the
     * description section is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by populateTrackInfo, saved and restored across recreation,
     * and read by onPrepareDialog to fill or hide each dialog section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * -1 means the app name resource is not resolved yet; onCreate fills it before share text can
     * fall back to the app name.
     */
    int appNameId = -1;
    /**
     * Compared with a live stream's uri in isNewTrackInfoSource; a match skips the network fetch.
     * It survives recreation through the saved instance state.
     */
    volatile String lastBadHtml;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel; onPrepareDialog fills the
     * dialog only while it is true.
     */
    boolean trackInfoShowing;
    /**
     * The item whose info is being fetched. It is saved as a Parcelable so the progress dialog can
     * restart the fetch after recreation, and cleared once the info is shown or the fetch is
     * cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;
    private boolean playlistIsExpandable;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();
    /**
     * When set, a service connection or playlist refresh starts track 0; onCreate clears it and
     * both consumers clear it again after use.
     */
    private boolean pendingScrollToPlaying;
    private boolean retainingInstance;
    /**
     * With requestTrackIndex, remembers which ringtone type (1 ringtone, 2 notification, 3 alarm)
     * and which track were chosen while a permission dialog or the system settings screen is open;
     * -1 means nothing is pending.
     */
    private int requestCode = -1;
    private int requestTrackIndex = -1;
    private static boolean enabled = true;
    private int toolbarColor;
    /**
     * Re-read from PodcastPreferences in each onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. Comparisons
     * against the no_track string use it to decide whether a title may be overwritten or cleared.
     */
    private String statusText;
    /**
     * One Toast is reused so a new message replaces the shown text instead of queuing another
     * toast.
     */
    private Toast toast = null;
    /**
     * Default tints until applyToolbarColors replaces them; primaryColor colors the transport
     * buttons and times, secondaryColor the inactive shuffle and repeat indicators.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * Set and cleared by cacheServiceConnection.
     */
    private boolean cacheBound;
    /**
     * serviceBound becomes true only in onServiceConnected; bindPending covers the gap between
     * bindService and that callback, so onStart does not bind twice and onStop still unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Cancelled and dropped in onStop so a background pass does not outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * These flags gate the matching context-menu entries and actions; shareVisible controls the
     * share item in the options menu.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Flipped on every blinker tick; the current value picks the visibility set on that tick.
     */
    private boolean blinkState = false;
    /**
     * Each tick toggles the elapsed-time text between visible and invisible, so a paused track
     * shows a blinking time. stopTitleBlink stops it and forces the text visible again.
     */
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeSpentView != null)
            {
                timeSpentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Created on the thread that builds the activity, so posted runnables touch dialogs and views
     * on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Redraws position once per run and reposts itself after 1000 ms only while the service
     * reports playing, so the loop ends by itself once playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null && seekBar != null)
            {
                int pos = audioService.getPosition();
                // -1 from getPosition means no position is available; the time text then shows
                // 0:00.
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
                else
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    private int lastRotation = -1;
    private View trackInfoView;
    private int autoPlayTrack = -1;
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The binder is cast to ServiceBinder and the service object is taken from its
            // serviceReference.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so at this point the controls reflect
            // whatever list the service already holds.
            updateServiceState();
            // Reconnecting to a paused service that plays this list restarts the blinking time,
            // which onStop turned off.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                {
                    if (titleBlinker != null)
                    {
                        titleBlinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null)
            {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service receives this activity's playlist, with startIndex 0 and
                // autostart off.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;

                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track requested by the launching intent wins over pendingScrollToPlaying; both
                // are cleared so refreshPlaylistAdapter does not start playback a second time.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    pendingScrollToPlaying = false;
                }
                else if (pendingScrollToPlaying)
                {
                    playTrack(0);
                    pendingScrollToPlaying = false;
                }
            }
            // Refreshed after the service is known, because the mode lookups can fall back to the
            // service's modes.
            updateIndicatorsFromState(Audio486228.this);
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            serviceBound = false;
        }
    };
    private AudioCacheManager audioCacheManager;
    /**
     * Binding the cache service points it at its data file and preloads this activity's own cache
     * file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Audio486228_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            // The cache manager is dropped when the cache service goes away.
            audioCacheManager = null;
        }
    };

    /**
     * Re-finds the seek bar on each call because onStop clears the field. With this list playing
     * it loads duration, position and title from the service; otherwise it resets every control
     * and redraws the list.
     */
    private void updateServiceState()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }
        if (audioService != null && isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(true);
            // Duration and position share one unit: seekBar's max is the duration, so a position
            // of half the duration puts the thumb halfway, and a user drag later passes the same
            // unit to seekTo.
            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());
                // The service's title is copied only when no title view is cached yet, nothing was
                // shown, or the shown text is no_track, so an error message set by the receiver is
                // kept. playTrack clears trackTitleView to force this copy.
                if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int totalTime = audioService.getDuration();
                setTotalTimeText(totalTime != -1 ? TimeFormat.format(totalTime) : "0:00");
                // Starts the once-per-second progress loop only when the service is playing.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }
            // The listener is set anew on every call. onProgressChanged seeks only for user drags,
            // and only when this list is the one playing, but the time text follows the thumb
            // either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean userSeek)
                {
                    if (userSeek && audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });
            // Called last so the buttons reflect the service after the rest of the state has been
            // loaded.
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            // Reached when the service is unbound or plays another list: the seek bar is disabled
            // and the title falls back to no_track.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            // The adapter is notified so rows drop any playing or paused marker.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Both the blinker and the time view must exist; the text is forced visible because the
     * blinker may have stopped on an invisible tick.
     */
    private void stopTitleBlink()
    {
        if (titleBlinker != null && timeSpentView != null)
        {
            titleBlinker.stop();
            timeSpentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A playing state counts only when this activity's list is the one playing. Exactly one of the
     * two buttons is visible: playing shows pause, anything else shows play. The buttons are
     * looked up lazily because the controls come from an inflated stub.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlayingCurrentPlaylist();
        if (buttonPlay == null)
        {
            buttonPlay = (ImageButton)findViewById(R.id.play);
        }
        if (buttonPlay != null)
        {
            if (playing)
            {
                buttonPlay.setVisibility(View.GONE);
            }
            else
            {
                buttonPlay.setVisibility(View.VISIBLE);
            }
        }
        if (buttonPause == null)
        {
            buttonPause = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonPause != null)
        {
            if (playing)
            {
                buttonPause.setVisibility(View.VISIBLE);
            }
            else
            {
                buttonPause.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated first, even if the view is not found, so later comparisons against
     * no_track still see what was asked for.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the view up lazily, like setTotalTimeText, so calls made before the layout is ready
     * are dropped silently.
     */
    private void setCurrentTimeText(String time)
    {
        if (timeSpentView == null)
        {
            timeSpentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeSpentView != null)
        {
            timeSpentView.setText(time);
        }
    }

    private void setTotalTimeText(String time)
    {
        if (timeLeftView == null)
        {
            timeLeftView = (TextView) findViewById(R.id.time_total);
        }
        if (timeLeftView != null)
        {
            timeLeftView.setText(time);
        }
    }

    /**
     * Moves the current index first, even when nothing is played. Playback needs both a row item
     * from the adapter and a connected service. The play intent carries the index, and if the
     * service is not bound yet it is bound with the same intent so onServiceConnected finishes the
     * refresh.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(trackIndex) : null);
        if (item != null && audioService != null)
        {
            // The service gets this playlist before the play intent, with startIndex 0 and
            // autostart off.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Tortera.rinto.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached view makes updateServiceState treat the title as unset and copy
            // the new track's title from the service.
            trackTitleView = null;
            if (!serviceBound)
            {
                bindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateServiceState();
            }
        }
    }

    /**
     * Keeps the new list's current index on the track the service is playing. If the service's
     * list is not the same playlist as the new one, nothing is handed over. Example: the service
     * list's index is 4 but its item there is not the playing item, and the playing item is found
     * at 2 in the new list, so index 2 is set.
     */
    private static void updateFromPlaylist(Audio486228 activity, Playlist playlist)
    {
        if (activity.audioService != null && playlist != null)
        {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // When the service holds the very list the activity held, no index remapping is
                // needed; only the player state is copied below.
                if (!servicePlaylist.equalsPlaylist(activity.playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(playlist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.isSameTrack(servicePlaylist.getItem(index), activity.audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = activity.audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // Looks the playing item up by identity first and falls back to its
                            // uri, so an item that was rebuilt with the same source still matches.
                            index = playlist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (playlist.isValidIndex(index))
                    {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copies the service's state so list rows show playing or paused for the right
                // entry.
                playlist.playerState = activity.audioService.getPlayerState();
            }
            // This also runs when the service held no list at all; the new list is then handed
            // over unchanged and startIndex is reset.
            activity.audioService.setPlaylist(playlist);
            activity.audioService.startIndex = 0;
        }
    }

    /**
     * Static helper used by the receiver: rewinds the seek bar and time text after playback stops.
     */
    private static void resetProgressDisplay(Audio486228 activity)
    {
        if (activity.seekBar == null)
        {
            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        }
        if (activity.seekBar != null)
        {
            activity.seekBar.setProgress(0);
        }
        activity.setCurrentTimeText("0:00");
    }

    /**
     * True only with the cache service bound, a non-empty file name, and a file present at the
     * cache path the service builds for that name.
     */
    private static boolean isCachedFile(Audio486228 activity, String fileName)
    {
        return activity.audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(activity.audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * The playlist itself goes through the manager's static setCurrentPlaylist before the intent
     * starts, because the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.Tortera.rinto.Audio486228.PlaylistManager.action.SAVE", null, this, Audio486228_PlaylistManager.class);
        intent.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME", "Audio486228_playlist.json");
        Audio486228_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds an empty playlist with this activity's path, modes and owner class, hands it to the
     * manager, and passes the four resource array ids for the manager to fill it. The refresh
     * spinner stays until PLAYLIST_EXPANDED arrives or an ERROR_EXPANDING status does.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.Tortera.rinto.Audio486228.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio486228_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio486228/playlist_918010_787860_486228";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClass = getClass().getName();
        Audio486228_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILES_RES_ID", R.array.Audio486228_track_files);
        intent.putExtra("com.Tortera.rinto.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio486228_track_titles);
        intent.putExtra("com.Tortera.rinto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio486228_track_descriptions);
        intent.putExtra("com.Tortera.rinto.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio486228_track_types);
        intent.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME", "Audio486228_playlist.json");
        intent.putExtra("com.Tortera.rinto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with primaryColor. SEQUENTIAL and any other
     * value use secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode newMode)
    {
        // A missing indicator view makes the call do nothing.
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            int color = secondaryColor;
            switch (newMode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * This no-argument overload opens a file named for AudioActivity, which holds the shuffle and
     * repeat choices. getPreferences(MODE_PRIVATE) is the Activity's own per-activity file, used
     * for the scroll and track position.
     */
    private SharedPreferences getPreferences()
    {
        return getSharedPreferences("com.Tortera.rinto.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored name, defaulting to SEQUENTIAL. valueOf either returns a constant or throws
     * for an unknown name, so the fallback chain below runs only when the preferences object is
     * null.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        SharedPreferences preferences = getPreferences();
        Playlist.ShuffleMode mode = null;
        if (preferences != null)
        {
            String modeString = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    mode = audioService.getShuffleMode();
                }
                else
                {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * The activity's list is reshuffled first, then the service's list only if its items differ
     * from it. The indicator, the stored preference and an optional toast follow; commit writes
     * the preference synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = newMode;
            // Only a switch to SHUFFLE reorders; going back to SEQUENTIAL just changes the mode
            // field.
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service list is reshuffled only when hasSameItems reports false for this
                // playlist, which was already shuffled above.
                if (playlist == null || !servicePlaylist.hasSameItems(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(newMode);
        SharedPreferences preferences = getPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", newMode.name());
                prefsEditor.commit();
            }
        }
        // Menu selections pass null, so only the indicator button shows a toast.
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OFF uses secondaryColor. ONE_TRACK and ALL_TRACKS end with primaryColor as the final filter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode newMode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            int color = secondaryColor;
            switch (newMode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same lookup as getPlaylistMode with OFF as the default; the fallback chain runs only when
     * the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences preferences = getPreferences();
        Playlist.RepeatMode mode = null;
        if (preferences != null)
        {
            String modeString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else
            {
                if (audioService != null)
                {
                    mode = audioService.getRepeatMode();
                }
                else
                {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * The service gets the mode through its setter while the activity's list field is written
     * directly; the preference is then committed so getRepeatMode sees it on the next lookup.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);

        SharedPreferences preferences = getPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", newMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Writes to the activity's own preferences, not the shared mode file. Nothing is saved before
     * the layout manager exists; a list with no fully visible row stores 0; player state and track
     * index are stored only when a playlist exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == RecyclerView.NO_POSITION)
            {
                scrollPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", scrollPosition);
                    if (playlist != null)
                    {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * False leaves window coloring to this activity's own applyToolbarColors and
     * onToolbarSwatchReady.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * A color of -1 means use the toolbar theme's primary text color. If that theme attribute is
     * missing, primaryColor keeps its previous value. secondaryColor is derived from primaryColor
     * through the theme when the attribute exists.
     */
    private void applyToolbarColors(int color)
    {
        // Example: called with -1 from onCreate and the toolbar theme resolves, so primaryColor
        // comes from that theme's primary color and secondaryColor from getSecondaryColor.
        // Transport buttons and both time texts get primaryColor; the shuffle and repeat
        // indicators get secondaryColor until updateShuffleIndicator or updateRepeatIndicator tint
        // them again.
        if (color == -1)
        {
            int colorAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (colorAttr != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, colorAttr));
                primaryColor = color;
            }
        }
        else
        {
            primaryColor = color;
        }
        // secondaryColor defaults to primaryColor and is replaced only when the toolbar theme
        // attribute resolves.
        secondaryColor = primaryColor;

        int colorAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (colorAttr != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, colorAttr), primaryColor);
        }
        ImageView tintImageView = (ImageView)findViewById(R.id.play);
        if (tintImageView != null)
        {
            tintImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        tintImageView = (ImageView)findViewById(R.id.pause);
        if (tintImageView != null)
        {
            tintImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        tintImageView = (ImageView)findViewById(R.id.prev);
        if (tintImageView != null)
        {
            tintImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        tintImageView = (ImageView)findViewById(R.id.next);
        if (tintImageView != null)
        {
            tintImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        tintImageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (tintImageView != null)
        {
            tintImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tintImageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (tintImageView != null)
        {
            tintImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Empty or null messages show nothing. The toast is created once with empty text and then only
     * its text changes.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts; any type other than ringtone,
     * notification or alarm throws.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int descResId = R.string.ringtone;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                descResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                descResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                descResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(descResId);
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid item, not a live stream,
     * then phone ability for the ringtone type only. Example: a notification sound on a device
     * with no phone radio still proceeds, because the condition is canSetRingtone() or a type
     * other than ringtone.
     */
    private void setAsRingtoneType(int trackIndex, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (canSetRingtone() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            // The copy is done by SetRingtoneService, which gets the item, the
                            // playlist's folder and the type as extras.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.Tortera.rinto.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.Tortera.rinto.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.Tortera.rinto.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back-press and outside touches.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener listener,
                               DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Remembers the pending type and track before asking, because the answer comes back later in
     * onActivityResult. OK opens the system write-settings screen for this package with request
     * code 50; declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestType, final int trackIndex)
    {
        requestCode = requestType;
        requestTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.Tortera.rinto"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                requestCode = -1;
                                requestTrackIndex = -1;
                                break;

                            default:
                                requestCode = -1;
                                requestTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        requestCode = -1;
                        requestTrackIndex = -1;
                    }
                });
    }

    /**
     * With storage permission already granted it sets the sound at once and clears the pending
     * request. Otherwise it asks the system, through a rationale dialog when Android says one
     * should be shown, using requestType as the request code so onRequestPermissionsResult can
     * tell the three types apart.
     */
    private void requestStoragePermissionForRingtone(final int requestType, final int trackIndex)
    {
        requestCode = requestType;
        requestTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The field requestCode equals requestType here, since it
                                        // was assigned above before the dialog opened.
                                        ActivityCompat.requestPermissions(Audio486228.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                requestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        requestCode = -1;
                                        requestTrackIndex = -1;
                                        break;

                                    default:
                                        requestCode = -1;
                                        requestTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                requestCode = -1;
                                requestTrackIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            requestType);
            }
        }
        else
        {
            // Request types 1, 2 and 3 map to ringtone, notification and alarm; any other value
            // does nothing and just clears the pending state.
            switch (requestType)
            {
                case 1:
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
            }
            requestCode = -1;
            requestTrackIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the ringtone types from requestStoragePermissionForRingtone; the
     * stored track index is used because the system callback carries none. A denied or empty
     * result does nothing, and every outcome clears the pending state.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneType(this.requestTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneType(this.requestTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneType(this.requestTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.requestCode = -1;
        requestTrackIndex = -1;
    }

    /**
     * True for a non-null source that differs from lastBadHtml; a null source counts as not new.
     */
    private boolean isNewTrackInfoSource(String source)
    {
        return source != null && !source.equals(lastBadHtml);
    }

    /**
     * Clears the task and the pending item first, then posts the dialog work to the handler so it
     * runs on the activity's thread even if a task listener calls this from elsewhere. The
     * progress dialog is removed before the info dialog opens, and the scroll offset starts at 0.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    populateTrackInfo(Audio486228.this, item, metadata);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfoSource(item.uri);
                }
            });
        }
    }

    /**
     * metadata is compared by reference with the shared empty instance, so only real stream
     * metadata builds the extra section. Artist, album and year are cleared every time, which
     * hides those sections in the dialog.
     */
    private static void populateTrackInfo(Audio486228 activity, AudioItem item, TrackMetadata metadata)
    {
        if (metadata != null && metadata != TrackMetadata.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            StringBuilder shoutcast = new StringBuilder();
            // A non-empty song title is placed under the item title, separated by two line breaks.
            activity.trackInfoTitle = (metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title);
            // A non-zero online value selects the online status text.
            int connectedStringId = (metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast.append(activity.getString(connectedStringId));
            shoutcast.append(lineSeparator);
            shoutcast.append(activity.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
            shoutcast.append(lineSeparator);
            shoutcast.append(activity.getString(R.string.metadata_peak_listeners, metadata.peakListeners));
            shoutcast.append(lineSeparator);
            shoutcast.append(activity.getString(R.string.metadata_max_listeners, metadata.maxListeners));
            shoutcast.append(lineSeparator);
            shoutcast.append(activity.getString(R.string.metadata_bitrate, metadata.bitrate));

            activity.trackInfoShoutcast = shoutcast.toString();
        }
        else
        {
            activity.trackInfoTitle = item.title;
            activity.trackInfoShoutcast = "";
        }
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.description;
    }

    /**
     * Example: title T, album A, no artist, year Y gives T (A, Y); a url item appends a space and
     * its uri. Without a title only the uri is used. The result is always wrapped in the
     * listening_to string, so it is never empty.
     */
    private String describeTrack(AudioItem item)
    {
        String nowPlaying = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                nowPlaying = title;
                if (hasAlbum || hasArtist || hasYear)
                {
                    nowPlaying = title + " (";
                    if (hasAlbum)
                    {
                        nowPlaying += album;
                        if (hasArtist)
                        {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            nowPlaying += artist;
                            if (hasYear)
                            {
                                nowPlaying += ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                nowPlaying += year;
                            }
                        }
                    }
                    nowPlaying += ")";
                }
                if (item.hasUrl())
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
            else
            {
                String source = item.uri;
                if (source != null && source.length() > 0)
                {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Creates the adapter on first use, otherwise gives the existing one the new list, then
     * scrolls to the saved first row. A pending autoplay or pending start plays only when the
     * service is stopped, or paused on a different playlist. Example: the service is paused on
     * this same list, so nothing starts, yet the autoplay request is still consumed.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio486228));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // The saved row index is restored even for a list that has since changed size; the
            // layout manager bounds the scroll.
            int scrollPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
        boolean scrollDone = false;
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean shouldStart = false;
                boolean playlistsSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped())
                {
                    shouldStart = true;
                }
                else
                {
                    if (audioService.isPaused() && !playlistsSame)
                    {
                        shouldStart = true;
                    }
                }
                if (shouldStart)
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                scrollDone = true;
            }
            else if (pendingScrollToPlaying)
            {
                boolean shouldStart = false;
                boolean playlistsSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped())
                {
                    shouldStart = true;
                }
                else if (audioService.isPaused() && !playlistsSame)
                {
                    shouldStart = true;
                }
                if (shouldStart)
                {
                    playTrack(0);
                }
                scrollDone = true;
            }
            if (scrollDone)
            {
                pendingScrollToPlaying = false;
            }
        }
    }

    /**
     * With the menu item present the action view is expanded at once; otherwise the request is
     * remembered in refreshSpinning for onCreateOptionsMenu.
     */
    private void showRefreshItem()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
        else
        {
            refreshSpinning = true;
        }
    }

    /**
     * Clears the remembered request too, so a later menu creation does not start the spinner
     * again.
     */
    private void hideRefreshItem()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * A toolbar color of -1 leaves the controls' background alone; the accent color goes to
     * applyToolbarColors, where -1 means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor)
    {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    /**
     * The dialog's scroll offset is read from its view only while the info dialog is showing;
     * otherwise the last stored offset is not saved at all.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Static helper that reloads both indicators from the current mode lookups.
     */
    private static void updateIndicatorsFromState(Audio486228 activity)
    {
        activity.updateShuffleIndicator(activity.getPlaylistMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());
    }

    /**
     * True only when both the service and a playlist exist and the service holds the same
     * playlist; receivers and control updates use it to ignore playback of other lists.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Share is pinned to the action bar or removed by shareVisible. The refresh item is kept only
     * when refreshNeeded; a spinner requested earlier is started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
            {
                showRefreshItem();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio item matching the stored modes each time the menu opens: SEQUENTIAL checks
     * shuffle off and any other mode checks shuffle on; repeat defaults to off unless ONE_TRACK or
     * ALL_TRACKS is stored.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null)
            {
                int radioId = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem radioItem = shuffleMenu.findItem(radioId);
                if (radioItem != null)
                {
                    radioItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null)
            {
                int radioId = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                        radioId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        radioId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem radioItem = repeatMenu.findItem(radioId);
                if (radioItem != null)
                {
                    radioItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Cases that set itemProcessed return true; all others are passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean itemProcessed = false;
        int itemId = item.getItemId();
        switch (itemId)
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemProcessed = true;
                break;

            case R.id.refresh:
                // The scroll and track position are saved before the list is rebuilt by
                // expandPlaylist.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                itemProcessed = true;
                break;

            // The repeat choices take effect only with a playlist loaded; without one they are
            // passed on to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemProcessed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemProcessed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemProcessed = true;
                }
                break;

            case R.id.share:
            {
                String message = "";
                // Share text prefers the service's now-playing title plus the current item's url;
                // with no track loaded it describes the list's current item; with neither it names
                // the app.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl())
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    message = describeTrack(playlist.getCurrentItem());
                }
                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to,
                            AppName.getText(this, appNameId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);

                itemProcessed = true;
            }
            break;

            // These two cases leave itemProcessed false, so the item is also passed to the
            // superclass below.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                // Stop is sent as an intent to the service class; without a connected service
                // nothing is sent, but the item still counts as handled.
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                itemProcessed = true;
                break;

            default:
                break;
        }

        if (!itemProcessed)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Play hands this playlist to the service and starts at its current index, or 0 without a
     * list. Previous and next go to the service only while this list is playing; otherwise they
     * just move the list's own current index and redraw the rows.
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
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.Tortera.rinto.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Tortera.rinto.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, showing a toast each time.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (getRepeatMode())
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The menu item id is the track index and the group id picks the action. onCreateContextMenu
     * here adds groups 6, 1, 2, 3 and 4; items with id -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int itemID = menuItem.getItemId();
        if (itemID == -1)
        {
            return super.onContextItemSelected(menuItem);
        }
        boolean result = true;
        switch (menuItem.getGroupId())
        {
            default:
                result = super.onContextItemSelected(menuItem);
                break;

            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15:
                playTrack(itemID);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Group 11 downloads a non-live, downloadable item and plays it when the download
            // finishes: the play intent is wrapped in a PendingIntent that the cache service
            // fires.
            case 11:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemID);
                    if ((item != null) &&
                            item.isDownloadable() && !item.type.isLive())
                    {
                        // Two IdGenerator values give the two PendingIntents different request
                        // codes. PendingIntents that differ only in extras would otherwise resolve
                        // to the same one.
                        int uniqueId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        // The play intent names the playlist by id and carries the manager's
                        // action prefix, the title and a nested PendingIntent that loads the saved
                        // playlist file.
                        Intent intent = new Intent("com.Tortera.rinto.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.Tortera.rinto.extra.TRACK_INDEX", itemID);
                        intent.putExtra("com.Tortera.rinto.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            intent.putExtra("com.Tortera.rinto.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.Tortera.rinto.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio486228_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            intent.putExtra("com.Tortera.rinto.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Audio486228_PlaylistManager.createLoadIntent(this,
                                "Audio486228_playlist.json");
                        intent.putExtra("com.Tortera.rinto.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        playlistLoadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, uniqueId, intent, 0);
                        // With the cache service bound the download starts directly; otherwise a
                        // DOWNLOAD intent carries the uri, the autoplay flag and the
                        // PendingIntent.
                        if (autoPlayIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(item.uri, false, true, autoPlayIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.Tortera.rinto.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.Tortera.rinto.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.Tortera.rinto.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.Tortera.rinto.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Group 12 queues a download without autoplay, for the same non-live, downloadable
            // items.
            case 12:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemID);
                    if ((item != null) &&
                            item.isDownloadable() && !item.type.isLive())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.queueDownload(item.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.Tortera.rinto.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Tortera.rinto.extra.FROM_URI", item.uri);
                            intent.putExtra("com.Tortera.rinto.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Group 19 deletes the cached copy by uri, directly or through a DELETE intent.
            case 19:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemID);
                    if (item != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCache(item.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.Tortera.rinto.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Tortera.rinto.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // Group 13 cancels a download and needs the cache service bound; there is no intent
            // fallback.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item = playlist.getItem(itemID);
                    if (item != null)
                    {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            // Groups 16, 17 and 18 act only when the long-pressed row is the current item of the
            // list the service is playing.
            case 16:
                if (audioService != null && playlist != null)
                {
                    boolean playlistsSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean selectedItem = playlistsSame && playlist.isCurrentIndex(itemID);
                    if (selectedItem)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null)
                {
                    boolean playlistsSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean selectedItem = playlistsSame && playlist.isCurrentIndex(itemID);
                    if (selectedItem)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Rewinding the playing row seeks to 0; for any row with the cache service bound, the
            // value stored under the playlist's cache key for that row is reset to 0, and the rows
            // are redrawn.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean playlistsSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean selectedItem = playlistsSame && playlist.isCurrentIndex(itemID);
                    boolean changed = false;
                    if (selectedItem)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemValue(playlist.getCacheKey(itemID), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemValue(playlist.getCacheKey(itemID), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Groups 1 to 3 first need permission to write system settings, then storage
            // permission; the type number travels through both steps as the request code.
            case 1:
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionForRingtone(1, itemID);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, itemID);
                    }
                }
                break;

            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionForRingtone(2, itemID);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, itemID);
                    }
                }
                break;

            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionForRingtone(3, itemID);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, itemID);
                    }
                }
                break;

            case 6:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemID);
                    if (item != null)
                    {
                        item.type.isLive();
                        // The item is stored before the dialog is shown because onPrepareDialog
                        // reads it to start the fetch.
                        pendingTrackInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Group 4 shares the long-pressed track's description as plain text.
            case 4:
                if (shareAllowed)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemID);
                        if (item != null)
                        {
                            String nowPlaying = describeTrack(item);
                            if (nowPlaying.length() == 0)
                            {
                                nowPlaying = getString(R.string.listening_to,
                                        AppName.getText(this, appNameId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
        }

        return result;
    }

    /**
     * Negative indexes, such as a row with no position, are ignored.
     */
    @Override
    public void onItemClick(int index)
    {
        if (index < 0)
        {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Ads are attached again to the content layout after the superclass's delayed load.
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Nothing is added for an invalid index. The track-info entry needs a non-null item, and the
     * ringtone entry also needs a device that can place calls.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && canSetRingtone())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Before Android M apps can write system settings without asking, so this returns true there.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A device reporting no phone radio cannot take a ringtone; when no TelephonyManager is
     * returned the check allows it.
     */
    private boolean canSetRingtone()
    {
        boolean canSet = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null)
        {
            canSet = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return canSet;
    }

    /**
     * Drops every broadcast while this activity's list is not the one playing, so another
     * playlist's playback never moves these controls. A state change also redraws the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
            {
                return;
            }
            if ("com.Tortera.rinto.broadcast.STATE_CHANGED".equals(action))
            {
                // Update the state (playing/paused/stopped, plus track position if available)
                String stateName = intent.getStringExtra("com.Tortera.rinto.extra.STATE");
                intent.getIntExtra("com.Tortera.rinto.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state)
                {
                    // Playing reloads everything from the service, including restarting the
                    // progress loop.
                    case Playing:
                        updateServiceState();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Stopped rewinds the display and blanks the title, except when it already
                    // shows no_track.
                    case Stopped:
                        resetProgressDisplay(Audio486228.this);
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Paused leaves the position where it is and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                        break;

                    // Preparing shows the new title and the pause button before playback begins,
                    // with the position at zero.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                if ("com.Tortera.rinto.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Update progress within the track
                    if (seekBar != null)
                    {
                        int positionMillisecs = intent.getIntExtra("com.Tortera.rinto.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(positionMillisecs);
                        setCurrentTimeText(TimeFormat.format(positionMillisecs));
                    }
                }
                else
                {
                    if ("com.Tortera.rinto.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                    {
                        // Update track title/status
                        String text = intent.getStringExtra("com.Tortera.rinto.extra.NOW_PLAYING_TEXT");
                        // An empty text becomes no_track. While stopped, a new text blanks the
                        // title instead, unless no_track is what is shown.
                        if (text == null || text.length() == 0)
                        {
                            text = getString(R.string.no_track);
                        }
                        else
                        {
                            if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                                    statusText != null &&
                                    !statusText.equals(getString(R.string.no_track)))
                            {
                                text = "";
                            }
                        }
                        setTrackTitle(text);
                    }
                    else if (!"com.Tortera.rinto.broadcast.TRACK_CHANGED".equals(action) &&
                            "com.Tortera.rinto.broadcast.ERROR".equals(action))
                    {
                        // Show error message
                        String message = intent.getStringExtra("com.Tortera.rinto.extra.ERROR_MESSAGE");
                        if (message != null)
                        {
                            setTrackTitle(message);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-item flags and states with the files on disk and with the
     * service's playback, off the main thread. The activity field must be assigned before execute,
     * since doInBackground reads it without a null check. The loops stop early once the task is
     * cancelled, and the result says whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        Audio486228 activity;

        @Override
        protected final Object doInBackground(Object... params)
        {
            boolean dirty = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // isOnWifi is read once per pass, and every cached check is isOnWifi && file
                // exists. A pass off Wi-Fi therefore treats every file as missing: cached items are
                // cleared and DOWNLOADED items drop back to NONE.
                boolean isOnWifi = NetworkUtils.isWifi(Audio486228.this);
                boolean isOnline = NetworkUtils.isConnected(Audio486228.this);
                AudioItem libraryItem;
                int count;

                // With the service connected, rows also get their playback state synced; without
                // it only the downloaded flags are checked.
                if (activity.audioService != null)
                {
                    boolean playlistsMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the lists differ the empty item stands in for the service's item, and
                    // playlistsMatch is also checked wherever the current item matters.
                    AudioItem currentItem = (playlistsMatch ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());
                    count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        libraryItem = activity.playlist.getItem(i);
                        if (libraryItem != null)
                        {
                            String id = libraryItem.uri;
                            boolean isCurrentItem = libraryItem.isSameAs(currentItem);
                            // Flag and state fixes apply only to items the cache service reports
                            // as downloaded.
                            if (activity.audioCacheService.isDownloaded(id))
                            {
                                CacheItem item = activity.audioCacheService.getItem(id);
                                // Example: a flagged item whose file is gone, or any flagged item
                                // seen off Wi-Fi, loses its flag; an unflagged DOWNLOADED item is
                                // flagged if its file exists, else set back to NONE.
                                if (item.flagged)
                                {
                                    boolean cached = isOnWifi && isCachedFile(activity,
                                            item.fileName);
                                    if (!cached)
                                    {
                                        activity.audioCacheService.setItemFlag(id, false);
                                        dirty = true;
                                    }
                                }
                                else
                                {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean cached = isOnWifi && isCachedFile(activity,
                                                item.fileName);
                                        if (cached)
                                        {
                                            activity.audioCacheService.setItemFlag(id, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                        }
                                        dirty = true;
                                    }
                                }
                                CacheItem.CacheState currentState = item.state;
                                // Queued downloads start only while online, and never for live
                                // streams or items that are not downloadable.
                                if (isOnline && currentState == CacheItem.CacheState.QUEUED)
                                {
                                    if (libraryItem.isDownloadable() && !libraryItem.type.isLive())
                                    {
                                        activity.audioCacheService.queueDownload(libraryItem.uri);
                                    }
                                }
                                else
                                {
                                    // A row still marked playing or streaming that is not the
                                    // service's current item of this list is set to STOPPED.
                                    if ((currentState == CacheItem.CacheState.PLAYING ||
                                            currentState == CacheItem.CacheState.STREAMING) &&
                                            (!playlistsMatch || !isCurrentItem))
                                    {
                                        activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }
                            // The current row mirrors the service: streaming or playing while
                            // playing, paused while paused; a stopped service leaves it unchanged.
                            if (playlistsMatch && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.PLAYING);
                                    }
                                    dirty = true;
                                }
                                else
                                {
                                    if (activity.audioService.isPaused())
                                    {
                                        activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.PAUSED);
                                        dirty = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        libraryItem = activity.playlist.getItem(i);
                        if (libraryItem != null)
                        {
                            String id = libraryItem.uri;
                            if (activity.audioCacheService.isDownloaded(id))
                            {
                                CacheItem item = activity.audioCacheService.getItem(id);
                                if (item.flagged)
                                {
                                    boolean cached = isOnWifi && isCachedFile(activity,
                                            item.fileName);
                                    if (cached)
                                    {
                                        // continue skips the dirty mark, so items that need no
                                        // change do not trigger a redraw.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(id, false);
                                }
                                else
                                {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    boolean cached = isOnWifi && isCachedFile(activity,
                                            item.fileName);
                                    if (cached)
                                    {
                                        activity.audioCacheService.setItemFlag(id, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                    }
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            }

            return dirty;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * The result is the Boolean from doInBackground; rows are redrawn only when something
         * changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            boolean dirty = (Boolean)result;
            if (!isCancelled() && dirty)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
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
    }

    /**
     * Handles the manager's broadcasts. A loaded or expanded list replaces the activity's list
     * with the stored modes applied, and is handed to the service only if the service had no list
     * or held the list being replaced.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.Tortera.rinto.Audio486228.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, because it must compare the
                // service's list with the old one.
                boolean playlistsMatch = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio486228_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // updateFromPlaylist runs before the adapter refresh so the rows show the
                    // index of the track the service is playing.
                    updateFromPlaylist(Audio486228.this, playlist);
                    refreshPlaylistAdapter();
                    updateIndicatorsFromState(Audio486228.this);
                    // The loaded list is saved again so the file reflects the stored modes and
                    // current index.
                    savePlaylist();
                    if (playlistsMatch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateServiceState();
                    // A paused service on this list restarts the blinking time after the list
                    // swap.
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                        {
                            if (titleBlinker != null)
                            {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.Tortera.rinto.Audio486228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // If the file isn't found, expand the playlist
                expandPlaylist();
            }
            else if ("com.Tortera.rinto.Audio486228.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // If the playlist was expanded, use it.
                boolean playlistsMatch = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                // Same steps as PLAYLIST_LOADED except there is no savePlaylist or
                // updateServiceState call, and the spinner is hidden even when no list arrived.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio486228_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateFromPlaylist(Audio486228.this, playlist);
                    refreshPlaylistAdapter();
                    updateIndicatorsFromState(Audio486228.this);
                    if (playlistsMatch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
            }
            else if ("com.Tortera.rinto.Audio486228.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.Tortera.rinto.Audio486228.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra("com.Tortera.rinto.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    // Only ERROR_EXPANDING has an effect: it stops the refresh spinner. A status
                    // name that is not a PlaylistStatus constant makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        case ERROR_LOADING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.Tortera.rinto.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.Tortera.rinto.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The activity title string doubles as the analytics title.
        return getString(R.string.Audio486228_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activities come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the material style name.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        // audio_main must contain the music_controls stub and the recycler view that onCreate
        // looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. If the right was granted and a type and track are still
     * pending, the flow continues to storage permission; otherwise the pending request is cleared.
     * The superclass sees every result.
     */
    @Override
    protected void onActivityResult(int activityRequestCode, int resultCode, Intent data)
    {
        if (activityRequestCode == 50)
        {
            if (canWriteSettings())
            {
                if (requestCode != -1 && requestTrackIndex != -1)
                {
                    requestStoragePermissionForRingtone(requestCode, requestTrackIndex);
                }
            }
            else
            {
                requestCode = -1;
                requestTrackIndex = -1;
            }
        }
        super.onActivityResult(activityRequestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The control stub is inflated before the buttons are looked up, since they live in the
     * inflated layout. Saved state is restored next, then the playlist is built from resources,
     * loaded from its file, or left to a manager already working, followed by volume, ads and
     * colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio486228_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id.
            stub.setInflatedId(View.NO_ID);
            // If inflation yields no view the stub is hidden so it takes no space.
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (buttonPlay == null)
        {
            buttonPlay = (ImageButton)findViewById(R.id.play);
        }
        if (buttonPlay != null)
        {
            buttonPlay.setOnClickListener(this);
        }

        if (buttonPause == null)
        {
            buttonPause = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonPause != null)
        {
            buttonPause.setOnClickListener(this);
        }

        ImageButton buttonPrev = (ImageButton)findViewById(R.id.prev);
        if (buttonPrev != null)
        {
            buttonPrev.setOnClickListener(this);
        }
        ImageButton buttonNext = (ImageButton)findViewById(R.id.next);
        if (buttonNext != null)
        {
            buttonNext.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            indicatorRepeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1)
        {
            appNameId = AppName.getResourceId(this);
        }

        // The info dialog must come back if it was showing or if a fetch was in progress when the
        // activity was destroyed.
        boolean infoMustShow = false;
        if (savedInstanceState != null)
        {
            infoMustShow = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = infoMustShow;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                infoMustShow = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // The autoplay extra is honored only on a fresh start, so recreation after rotation
            // does not restart the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingScrollToPlaying = false;
        // When the manager is not already loading, an expandable list is loaded from its file; any
        // other list is built directly from the four resource arrays.
        if (!Audio486228_PlaylistManager.isLoading(this))
        {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio486228_track_types, R.array.Audio486228_track_files);
            if (playlistIsExpandable)
            {
                refreshNeeded = true;
                // Max age 0 while the info dialog must reappear, otherwise one day
                // (DateUtils.DAY_IN_MILLIS, 86400000 ms).
                loadPlaylistFile(trackInfoShowing || infoMustShow ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Audio486228/playlist_918010_787860_486228";
                Playlist.PlaylistBuilder trackBuilder = playlistBuilder.withResources(this, R.array.Audio486228_track_files,
                        R.array.Audio486228_track_titles, R.array.Audio486228_track_descriptions,
                        R.array.Audio486228_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClass = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // During a load already in progress, expandability is worked out only on a fresh
            // start; after recreation the restored flags are kept.
            if (savedInstanceState == null)
            {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio486228_track_types, R.array.Audio486228_track_files);
                refreshNeeded = playlistIsExpandable;
            }
            if (Audio486228_PlaylistManager.isExpanding(this))
            {
                showRefreshItem();
            }
        }

        // Volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies an
        // accent.
        applyToolbarColors(-1);
    }

    /**
     * The file name and maximum age travel in the intent; PlaylistManagerReceiver handles the
     * loaded and not-loaded broadcasts, expanding the list when loading fails.
     */
    private void loadPlaylistFile(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.Tortera.rinto.Audio486228.PlaylistManager.action.LOAD",
                null, this, Audio486228_PlaylistManager.class);
        intent.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME",
                "Audio486228_playlist.json");
        intent.putExtra("com.Tortera.rinto.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Unknown ids go to the superclass. The progress dialog's cancel stops a running fetch and
     * removes itself. The info dialog stores its inflated view in trackInfoView, which
     * onPrepareDialog fills and onSaveInstanceState reads the scroll offset from.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog = null;
        switch (dialogId)
        {
            default:
                dialog = super.onCreateDialog(dialogId);
                break;

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // With no running task, cancel only dismisses the dialog; the pending item
                        // stays set.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
            }
            break;

            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Both OK and cancel clear the flag, so the dialog is not restored
                                // after recreation.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
            }
            break;
        }

        return dialog;
    }

    @Override
    protected void onDestroy()
    {
        // A fetch still running is cancelled so it does not call back into a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Scroll and track position are saved on every pause.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For the info dialog, each section (artist, album, year, stream details, description) is
     * shown with its heading and divider only when its text is non-empty. For the progress dialog,
     * the fetch matching the pending item's kind is started.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId)
        {
            default:
                break;

            case DIALOG_TRACK_INFO:
                if (trackInfoShowing && trackInfoView != null)
                {
                    TextView trackInfoTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoTitleView != null)
                    {
                        // An empty or null title shows the track_has_no_title text instead.
                        trackInfoTitleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    trackInfoTitleView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoTitleView != null)
                        {
                            trackInfoTitleView.setText(trackInfoArtist);
                            trackInfoTitleView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (trackInfoTitleView != null)
                        {
                            trackInfoTitleView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    trackInfoTitleView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoTitleView != null)
                        {
                            trackInfoTitleView.setText(trackInfoAlbum);
                            trackInfoTitleView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (trackInfoTitleView != null)
                        {
                            trackInfoTitleView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    trackInfoTitleView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoTitleView != null)
                        {
                            trackInfoTitleView.setText(trackInfoYear);
                            trackInfoTitleView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (trackInfoTitleView != null)
                        {
                            trackInfoTitleView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoTitleView != null)
                        {
                            trackInfoTitleView.setText(trackInfoShoutcast);
                            trackInfoTitleView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (trackInfoTitleView != null)
                        {
                            trackInfoTitleView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    trackInfoTitleView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoTitleView != null)
                        {
                            trackInfoTitleView.setText(trackInfoDescription);
                            trackInfoTitleView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the dialog's layout, when
                                // the ScrollView has a height to scroll within; it is restored
                                // only when there is a description.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (trackInfoTitleView != null)
                        {
                            trackInfoTitleView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem pendingItem = this.pendingTrackInfoItem;
                if (pendingItem != null)
                {
                    // Live streams are fetched over the network unless the uri matches
                    // lastBadHtml, in which case the dialog opens with empty metadata.
                    if (pendingItem.type.isLive())
                    {
                        if (isNewTrackInfoSource(pendingItem.uri))
                        {
                            pendingTrackInfoItem = pendingItem;
                            HtmlFetchTask htmlFetchTask = new HtmlFetchTask(new Audio486228ResultListener(this, pendingItem));
                            trackInfoTask = htmlFetchTask;
                            htmlFetchTask.execute(new String[]{pendingItem.uri});
                        }
                        else
                        {
                            showTrackInfo(pendingItem, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingTrackInfoItem = pendingItem;
                        Audio486228InfoListener fileInfoTaskListener = new Audio486228InfoListener(this, pendingItem);
                        // Assets are read through a file descriptor; a non-empty playlist folder
                        // is prefixed to the uri, so folder F and uri a.mp3 open F/a.mp3. Other
                        // items go to StreamMetadataTask with the uri.
                        if (pendingItem.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(fileInfoTaskListener);
                            trackInfoTask = assetInfoTask;
                            try
                            {
                                String path = pendingItem.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                String assetPath = assetFolder != null && !"".equals(assetFolder) ?
                                        assetFolder + "/" + path : path;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the task is dropped and the info
                                // dialog is posted with the item alone.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Audio486228ShowInfoTask(this, pendingItem));
                                }
                            }
                        }
                        else
                        {
                            StreamMetadataTask streamMetadataTask = new StreamMetadataTask(fileInfoTaskListener);
                            trackInfoTask = streamMetadataTask;
                            streamMetadataTask.execute(new String[]{pendingItem.uri});
                        }
                    }
                }
                else
                {
                    // Nothing pending, as after a cancelled fetch, so the progress dialog is
                    // removed again with the error toast.
                    if (handler != null)
                    {
                        handler.post(new Audio486228ErrorTask(this));
                    }
                }
            }
            break;
        }
    }

    /**
     * Only expandable lists react: an EXPANDED status expands again, and a SAVED status reloads
     * the file with a one-day maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistIsExpandable)
        {
            AdManager.resume();
            PlaylistStatus status = Audio486228_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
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

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set here and cleared in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the audio service with a START intent unless a binding exists or is pending, binds the
     * cache service on every start, registers each receiver once, then syncs the controls with
     * whatever is bound so far.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playbackType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending)
        {
            bindPending = true;
            Intent intent = new Intent("com.Tortera.rinto.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Tortera.rinto.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // onStop unbinds this connection unconditionally, so each start must bind it again.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Tortera.rinto.broadcast.STATE_CHANGED");
            filter.addAction("com.Tortera.rinto.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Tortera.rinto.broadcast.POSITION_CHANGED");
            filter.addAction("com.Tortera.rinto.broadcast.TRACK_CHANGED");
            filter.addAction("com.Tortera.rinto.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Tortera.rinto.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Tortera.rinto.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Tortera.rinto.Audio486228.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Tortera.rinto.Audio486228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Tortera.rinto.Audio486228.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Tortera.rinto.Audio486228.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Tortera.rinto.Audio486228.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateServiceState();
    }

    /**
     * Stops what onStart began: saves an expandable list unless a save is running, cancels the
     * cache pass, unbinds both services and unregisters the receivers. The receiver fields are
     * nulled so onStart registers fresh ones.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // onServiceConnected starts the blink again on the next start.
        stopTitleBlink();
        if (playlistIsExpandable && !Audio486228_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both flags are cleared so the next onStart binds again.
        if (serviceBound || bindPending)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        unbindService(cacheServiceConnection);
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next updates look them up afresh.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Returns "audio_event", built from the lower-cased type name.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }
}
