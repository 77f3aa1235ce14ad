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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter. refreshAdapter passes this to the adapter constructor
 * for those roles.
 */
public class Audio486241 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

    /**
     * Background pass over the playlist that reconciles each cache entry with the network, the
     * cached file on disk and the player's state. doInBackground returns a Boolean telling whether
     * any entry changed, and onPostExecute redraws the list only in that case. Playlist and
     * services are read through the activity field, not the outer instance.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object... params) {
            // Set by every branch that writes a flag or status, so a pass that writes nothing
            // makes onPostExecute skip the redraw.
            boolean changed = false;
            Playlist playlist = activity.playlist;
            // Both a playlist and a bound cache service are needed; otherwise the pass writes
            // nothing and returns false.
            if (playlist != null && activity.audioCacheService != null) {
                // Network state is sampled once per pass, so every item in one run is judged
                // against the same Wi-Fi and connectivity snapshot.
                boolean isWifi = NetworkUtils.isWifi(Audio486241.this);
                boolean isConnected = NetworkUtils.isConnected(Audio486241.this);
                // With a player service the loop also syncs per-track play states; the else branch
                // below does only the flag reconciliation.
                if (activity.audioService != null) {
                    AudioItem playingItem = null;
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, the comparison item is
                    // AudioItem.empty() rather than the service's current item, because that item
                    // belongs to a different playlist.
                    if (isSamePlaylist)
                        playingItem = activity.audioService.getCurrentItem();
                    else
                        playingItem = AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop checks isCancelled on each row, so a cancel from onStop ends the
                    // pass between items instead of after the whole list.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isSameTrack = item.isSameAs(playingItem);
                            // Only entries the cache service reports as downloaded get the flag
                            // and stale-state checks; the play-state sync further down runs for
                            // every row.
                            if (activity.audioCacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                // A flagged entry stays flagged only while on Wi-Fi with its cache
                                // file present. Example: a flagged entry checked on mobile data,
                                // or one whose file was deleted, gets its flag cleared and counts
                                // as a change.
                                if (cacheItem.flagged) {
                                    if (!(isWifi && isCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    // An unflagged entry in DOWNLOADED state is flagged when on
                                    // Wi-Fi with the file present, and otherwise reset to NONE.
                                    // Either way it counts as a change; unflagged entries in other
                                    // states are left alone here.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (isWifi && isCachedFile(cacheItem.fileName)) {
                                            activity.audioCacheService.setItemFlag(fromUri, true);  
                                        }
                                        else {
                                            activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // While connected, a QUEUED entry is queued again, but only
                                // if its item is downloadable and not a live stream.
                                if (isConnected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                     && (!isSamePlaylist || !isSameTrack)) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // For the row the service is playing in this list, the cache state
                            // follows the player: playing and streaming gives STREAMING, playing
                            // alone gives PLAYING, paused gives PAUSED. Any other player state
                            // leaves the entry untouched. This runs whether or not the entry was
                            // downloaded.
                            if (isSamePlaylist && isSameTrack) {
                                CacheItem.CacheState state = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        state = CacheItem.CacheState.STREAMING;
                                    else 
                                       state = CacheItem.CacheState.PLAYING;    
                                }
                                else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    state = null;   
                                }
                                if (state != null) {
                                    activity.audioCacheService.setItemStatus(fromUri, state);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player service only the Wi-Fi and file flag rules from above
                    // apply; no play states are written.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.flagged) {
                                    if (!(isWifi && isCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (isWifi && isCachedFile(cacheItem.fileName)) {
                                            activity.audioCacheService.setItemFlag(fromUri, true);  
                                        }
                                        else {
                                            activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed because the raw AsyncTask returns Object; onPostExecute casts it back.
            return Boolean.valueOf(changed);
        }

        /**
         * True only with a bound cache service, a non-empty file name and an existing file at the
         * path getCachePath builds. A null or empty name, or no service, gives false without
         * touching the disk.
         */
        private boolean isCachedFile(String fileName) {
            if (activity.audioCacheService != null && fileName != null && fileName.length() > 0) {
                File file = new File(activity.audioCacheService.getCachePath(fileName));
                return file.exists();
            }
            return false;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled task's result is dropped; otherwise the list is redrawn only when
            // something changed and the RecyclerView and its adapter exist.
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * The activity whose playlist, services and RecyclerView the pass reads and writes.
         */
        Audio486241 activity;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the player broadcasts listed in onStart's filter. It is registered with the
     * LocalBroadcastManager in onStart and unregistered in onStop, so it runs only while the
     * activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every player broadcast is ignored unless the service is playing this activity's
            // playlist; this also drops everything while audioService is null.
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.Tortera.rinto.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.Tortera.rinto.extra.STATE");
                intent.getIntExtra("com.Tortera.rinto.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to hold the exact name of a PlayerState constant and
                // throws for any other value, including a missing extra.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);
                switch (state) {
                    // Preparing: shows the new title, switches to the pause button, stops any
                    // blink and resets the seek bar and time to zero before the duration is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing: refreshPlaybackUi reads duration and position again and restarts
                    // progressUpdater, since the track may be new.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused: the current-time view starts blinking; stopTitleBlink in the other
                    // states ends it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;
                    case Stopped:
                        // seekBar may have been nulled by onStop, so it is looked up again before
                        // being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(com.Tortera.rinto.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A title other than the no-track text is blanked when playback stops; a
                        // null statusText is left as is.
                        if (statusText != null && !statusText.equals(getString(com.Tortera.rinto.R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }
                // After any state change the whole list is redrawn so row indicators follow the
                // player. recyclerView is set in onCreate and not checked here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.Tortera.rinto.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need the seek bar; with the extra missing, position defaults to
                // 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.Tortera.rinto.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.Tortera.rinto.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows the no-track string. While the player is stopped,
                // a non-empty text is replaced by an empty title unless the title already shows
                // the no-track string.
                String nowPlayingText = intent.getStringExtra("com.Tortera.rinto.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(com.Tortera.rinto.R.string.no_track);
                else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(com.Tortera.rinto.R.string.no_track)))
                        nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.Tortera.rinto.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.Tortera.rinto.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; an error broadcast without a message leaves
                // the title alone.
                String errorMessage = intent.getStringExtra("com.Tortera.rinto.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives results from Audio486241_PlaylistManager, which loadPlaylist, savePlaylist and
     * expandPlaylist start. The loaded list comes from the manager's static getLastPlaylist, not
     * from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Tortera.rinto.Audio486241.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced. True when a service is bound
                // and it either has no playlist yet or plays the list this screen held until now.
                boolean playlistPlaying = (audioService != null) && ((audioService.getPlaylist() == null) ? true : audioService.getPlaylist().isSamePlaylist(playlist));
                // Stored shuffle and repeat choices from preferences are copied onto the loaded
                // list, so they override whatever modes it was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist lastPlaylist = Audio486241_PlaylistManager.getLastPlaylist();
                // A null last playlist leaves the current list, adapter and service untouched.
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before the adapter is repointed, so the list the
                    // adapter gets already carries the service's current track and player state.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list, now carrying the current modes, is written back through the
                    // manager.
                    savePlaylist();
                    // If the service was playing the old list, or had none, it is switched to the
                    // new object with start index 0, so later service actions act on the list this
                    // screen shows.
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                            
                    refreshPlaybackUi();
                    if (audioService != null) {
                        // A paused player of this list resumes the blinking time after the reload.
                        if (isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (titleBlinker != null)
                                titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.Tortera.rinto.Audio486241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no usable saved list exists, the playlist is rebuilt from the resource
                // arrays through the manager.
                expandPlaylist();
            }
            else if ("com.Tortera.rinto.Audio486241.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for PLAYLIST_LOADED, but without saving or refreshing the player
                // controls here.
                boolean playlistPlaying = (audioService != null) && ((audioService.getPlaylist() == null) ? true : audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist lastPlaylist = Audio486241_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh spinner is hidden even when the manager provided no playlist, so a
                // failed expand can't leave it spinning.
                hideRefreshSpinner();
            }
            else if ("com.Tortera.rinto.Audio486241.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.Tortera.rinto.Audio486241.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf requires an exact PlaylistStatus name. Of the listed statuses only
                // ERROR_EXPANDING changes the screen, by hiding the spinner that expandPlaylist
                // showed.
                String statusName = intent.getStringExtra("com.Tortera.rinto.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Alternated on each blinker tick; true means the next tick makes the time view visible.
     */
    private boolean titleBlinkOn;

    // Toggles the current-time view while playback is paused
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public void run() {
            // Each call flips the time view between visible and invisible, so alternate calls show
            // and hide it; stopTitleBlink forces it visible again when the blink stops.
            if (timeCurrentView != null) {
                if (titleBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Set in onCreate. Several receivers, onClick and playTrackAt call getAdapter on it without a
     * null check, so it must exist before any of them run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager listLayoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made while the refresh menu item doesn't exist yet;
     * onCreateOptionsMenu replays it. Saved and restored across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh menu item is kept. Set when the playlist comes from the manager, and
     * removed from the menu otherwise.
     */
    private boolean needRefreshAction;

    private static boolean ready = true;
    private AudioCacheManager cacheManager;
    private View trackInfoView;
    /**
     * Resource id for the app name used in share text; -1 means not resolved yet, which onCreate
     * fixes.
     */
    int appNameId = -1;

    private TextView timeTotalView;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * The list shown and handed to the service. It is replaced by the manager's loaded list, or by
     * the service's own object when both describe the same playlist.
     */
    private Playlist playlist;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * The track info dialog's contents. onPrepareDialog reads these, and they are saved and
     * restored through the KEY_TRACKINFO_ constants so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata fetch is pending. Set before showDialog(DIALOG_PROGRESS) and cleared
     * when showTrackInfo runs, on cancel, on an asset open failure or in onDestroy. It is saved so
     * a recreated activity can show the progress dialog again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch. Cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * A live stream whose uri equals this value skips the HTML fetch; see isNewHtml.
     */
    volatile String lastBadHtml;

    /**
     * Whether the track arrays call for the manager to load or expand the playlist, as decided by
     * Playlist.isExpandable; when false, onCreate builds the list itself.
     */
    private boolean playlistExpandable;

    /**
     * Request to play row 0 once the list and service are both ready; onCreate clears it, and
     * onServiceConnected and refreshAdapter consume it.
     */
    private boolean autoPlayFirst;

    private AudioServiceReceiver audioReceiver;
    /**
     * True from bindService until onStop; keeps onStart from binding a second time while a bind is
     * still in progress.
     */
    private boolean serviceBinding;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;

    private boolean cacheBound;

    /**
     * The last text given to setTrackTitle, kept even when no title view exists. Other methods
     * compare it with the no-track string to decide whether a new title may overwrite it, and it
     * is saved across recreation.
     */
    private String statusText;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private AudioService audioService;
    private boolean serviceBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * These four flags decide which context menu entries are offered and whether selecting one
     * acts.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Permission request in progress: type 1, 2 or 3 for ringtone, notification or alarm and the
     * row it applies to, with -1 meaning none. They carry the request across the system settings
     * screen and the permission dialog.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private AudioCacheService audioCacheService;
    private boolean shareMenuShown = true;
    private LocalBroadcastManager broadcastManager;
    private int displayRotation = -1;
    private boolean retainingInstance;
    /**
     * Row from the AutoPlayTrack extra on a fresh start; -1 means none. Consumed by whichever runs
     * first with both list and service ready, onServiceConnected or refreshAdapter.
     */
    private int pendingAutoPlayTrack = -1;

    boolean showingTrackInfo;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * showTrackInfo and onPrepareDialog run there too.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Ids for the legacy showDialog, onCreateDialog and onPrepareDialog flow.
     */
    static final int DIALOG_TRACKINFO = 2;
    static final int DIALOG_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CHANGE_WRITE_SETTINGS = 50;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_LASTBAD7HTML = "LastBad7Html";
    private static final String KEY_SHOWINGTRACKINFO = "ShowingTrackInfo";
    private static final String KEY_GETTINGTRACKINFO = "GettingTrackInfo";
    private static final String KEY_TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACKINFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACKINFO_SCROLLY = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Connection to AudioService. On connect it refreshes the controls, reconciles this screen's
     * playlist with the service's and runs any pending autoplay request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            // The service comes from the binder's serviceReference; later steps test audioService
            // for null before using it.
            audioService = (AudioService)serviceBinder.serviceReference.get();
            serviceBound = true;
            
            // Runs first so the controls show the service's state before the playlists are
            // compared.
            refreshPlaybackUi();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            }
            
            if (playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                // A service with no list or an empty one takes this screen's playlist, without
                // starting playback on its own.
                if (playingPlaylist == null || playingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(playingPlaylist)) {
                    playlist = playingPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playingPlaylist);
                    }
                }
                // A pending autoplay track wins over autoPlayFirst, and both are cleared once a
                // track is started. Example: extra AutoPlayTrack=3 plays row 3, and the next
                // connect plays nothing.
                if (pendingAutoPlayTrack >= 0) {
                    playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it names the cache files the service uses.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            cacheBound = true;
            // The current file is set before preload on every connect, so each bind starts from
            // the same file names.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Audio486241_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache manager reference is dropped along with the bound flag.
            cacheManager = null;
        }
    };

    /**
     * Updates the seek bar and time once a second while the service plays. It re-posts itself
     * through the seek bar only while isPlaying is true, so it stops on pause or stop, or once
     * onStop has nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, and the time reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item, wrapped in the listening_to string. Example: title Song
     * with artist Ann and album Blue gives Song (Ann, Blue), followed by a space and the uri when
     * the item has a URL. An item without a title falls back to its uri, and a null item to an
     * empty text.
     */
    private String describeTrack(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parenthesis is added only when artist, album or year is present, with those
                // present joined by commas in that order.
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
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The uri is appended after a space only when hasUrl reports one.
                if (audioItem.hasUrl()) {
                    if (title.length() > 0)
                        title += " ";
                    title += audioItem.uri;
                }
                text = title;
            }
            else {
                String fromUri = audioItem.uri;
                if (fromUri != null && fromUri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // The result always goes through the listening_to format string, even when text is empty.
        return getString(com.Tortera.rinto.R.string.listening_to, text);
    }

    /**
     * Storage permission step for setting a sound. type is 1, 2 or 3, and the type and row are
     * stored as pending first. Without permission, either a rationale dialog or the system request
     * runs with type as the request code, and onRequestPermissionsResult finishes the job. With
     * permission, the sound is set at once and the pending pair is cleared.
     */
    private void requestWritePermission(int type, int pos) {
        pendingPermissionType = type;
        pendingPermissionTrack = pos;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(com.Tortera.rinto.R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingPermissionType is the request code, so
                                    // onRequestPermissionsResult's cases 1 to 3 line up with the
                                    // sound types.
                                    ActivityCompat.requestPermissions(Audio486241.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Declining, or any other button, drops the pending request so
                                    // a later result can't act on it.
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                        }
                    }
                );
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else {
            // Maps type 1 to the ringtone, 2 to the notification sound and 3 to the alarm sound;
            // any other type does nothing.
            switch (type) {
                case 1:
                    setRingtoneFromItem(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(pos, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Ends a metadata fetch: clears the pending fetch at once, then on the UI thread removes the
     * progress dialog, fills the trackInfo fields and shows the info dialog. Artist, album and
     * year are always blanked here, so only title, stream statistics and description can appear.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        metadataTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    String shoutcast = "";
                    // Stream statistics are built only for real metadata; a null or the shared
                    // TrackMetadata.empty() instance leaves that section empty and uses the plain
                    // item title.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineEnd = System.getProperty("line.separator");
                        String songTitle = metadata.getSongTitle();
                        // With a song title, the title becomes the item title, a blank line, then
                        // the song title. Example: "Morning Mix", newline, newline, "Song A".
                        trackInfoTitle = (songTitle.length() > 0) ? audioItem.title + lineEnd + lineEnd + songTitle : audioItem.title;
                        // Each statistic goes on its own line, joined with the system line
                        // separator; a nonzero online value picks the online status string.
                        shoutcast = getString(metadata.online != 0 ? com.Tortera.rinto.R.string.metadata_status_online : com.Tortera.rinto.R.string.metadata_status_offline)
                            + lineEnd + getString(com.Tortera.rinto.R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                            + lineEnd + getString(com.Tortera.rinto.R.string.metadata_peak_listeners, metadata.peakListeners)
                            + lineEnd + getString(com.Tortera.rinto.R.string.metadata_max_listeners, metadata.maxListeners)
                            + lineEnd + getString(com.Tortera.rinto.R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Blank strings make onPrepareDialog hide the artist, album and year sections.
                    trackInfoArtist = "";  
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses the dialog created once in onCreateDialog; onPrepareDialog
                    // copies these fields into it each time.
                    showDialog(DIALOG_TRACKINFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Checks, in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and a phone radio for ringtones. Each failed check ends in a toast. The file work runs in
     * SetRingtoneService with the item, folder and type.
     */
    private void setRingtoneFromItem(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (!(audioItem.type.isLive())) {
                        // Notification and alarm sounds need no phone radio; only the ringtone
                        // type is refused on devices without one.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.Tortera.rinto.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.Tortera.rinto.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.Tortera.rinto.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, 
                                com.Tortera.rinto.R.string.unable_to_set_ringtone_on_wifi, 
                                Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                    else {
                        Toast.makeText(this, 
                            getString(com.Tortera.rinto.R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), 
                            Toast.LENGTH_LONG
                        ).show();
                    }
                }
                else {
                    Toast.makeText(this, 
                        com.Tortera.rinto.R.string.error_could_not_get_selected_item, 
                        Toast.LENGTH_LONG
                    ).show();
                }
            }
            else {
                Toast.makeText(this, 
                    com.Tortera.rinto.R.string.error_no_playlist, 
                    Toast.LENGTH_LONG
                ).show();
            }
        }
        else {
            Toast.makeText(this, 
                getString(com.Tortera.rinto.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), 
                Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * False for a null uri or one equal to lastBadHtml. Example: with lastBadHtml set to a
     * stream's uri, that stream skips the HTML fetch and shows empty metadata, while any other uri
     * returns true.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * DIALOG_TRACKINFO inflates the info layout into trackInfoView and leaves it empty;
     * onPrepareDialog fills it. Both closing paths clear showingTrackInfo so a later recreation
     * doesn't reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACKINFO:
                trackInfoView = LayoutInflater.from(this).inflate(com.Tortera.rinto.R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                       showingTrackInfo = false;
                   }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();

            // An indeterminate progress dialog shown while metadata is fetched; cancelling it
            // stops the fetch.
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(com.Tortera.rinto.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Without a running task, a cancel just lets the dialog close and leaves
                        // the pending item alone.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs before each showing. For the info dialog it applies the saved fields; for the progress
     * dialog it starts the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACKINFO:
                // Fields are applied only while showingTrackInfo is true. Each of the five
                // sections shows its heading, divider and text when the text is non-empty, and
                // otherwise hides all three with GONE.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(com.Tortera.rinto.R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title shows the track_has_no_title string instead of a
                        // blank line.
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? 
                            trackInfoTitle : 
                            getString(com.Tortera.rinto.R.string.track_has_no_title)
                        );
                    }
                    View headingView = trackInfoView.findViewById(com.Tortera.rinto.R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(com.Tortera.rinto.R.id.artist_line);
                    TextView infoText = (TextView)trackInfoView.findViewById(com.Tortera.rinto.R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (infoText != null) {
                            infoText.setText(trackInfoArtist);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (infoText != null)
                            infoText.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(com.Tortera.rinto.R.id.album_heading);
                    lineView = trackInfoView.findViewById(com.Tortera.rinto.R.id.album_line);
                    infoText = (TextView)trackInfoView.findViewById(com.Tortera.rinto.R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (infoText != null) {
                            infoText.setText(trackInfoAlbum);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (infoText != null)
                            infoText.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(com.Tortera.rinto.R.id.year_heading);
                    lineView = trackInfoView.findViewById(com.Tortera.rinto.R.id.year_line);
                    infoText = (TextView)trackInfoView.findViewById(com.Tortera.rinto.R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                       if (headingView != null)
                           headingView.setVisibility(View.VISIBLE);
                       if (lineView != null)
                           lineView.setVisibility(View.VISIBLE);
                       if (infoText != null) {
                           infoText.setText(trackInfoYear);
                           infoText.setVisibility(View.VISIBLE);
                       }
                    }
                    else {
                       if (headingView != null)
                           headingView.setVisibility(View.GONE);
                       if (lineView != null)
                           lineView.setVisibility(View.GONE);
                       if (infoText != null)
                           infoText.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(com.Tortera.rinto.R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(com.Tortera.rinto.R.id.shoutcast_line);
                    infoText = (TextView)trackInfoView.findViewById(com.Tortera.rinto.R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (infoText != null) {
                            infoText.setText(trackInfoShoutcast);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (infoText != null)
                            infoText.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(com.Tortera.rinto.R.id.description_heading);
                    lineView = trackInfoView.findViewById(com.Tortera.rinto.R.id.description_line);
                    infoText = (TextView)trackInfoView.findViewById(com.Tortera.rinto.R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (infoText != null) {
                            infoText.setText(trackInfoDescription);
                            infoText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the description text has been
                            // laid out; trackInfoScrollY is 0 for a fresh dialog and the saved
                            // offset after recreation.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.Tortera.rinto.R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (infoText != null)
                            infoText.setVisibility(View.GONE);
                    }
                }
            break;
            case DIALOG_PROGRESS:
                // Starts the fetch that suits the item. Live streams use HtmlFetchTask, unless the
                // uri matches lastBadHtml, in which case empty metadata is shown at once. Assets
                // use AssetInfoTask; everything else uses StreamMetadataTask. Every path ends in
                // the track info dialog.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            HtmlFetchTask htmlTask = new HtmlFetchTask(new Audio486241ResultListener(this, item));
                            metadataTask = htmlTask;
                            htmlTask.execute(new String[] { item.uri });
                        }
                        else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else {
                        pendingTrackItem = item;
                        Audio486241InfoListener infoListener = new Audio486241InfoListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                            metadataTask = assetTask;
                            try {
                                String fromUri = item.uri;
                                // The asset path is the playlist folder, a slash and the item uri
                                // when the folder is non-empty. Example: folder tracks and uri
                                // a.mp3 open tracks/a.mp3; an empty or missing folder opens the
                                // uri as is.
                                String assetPath = playlist != null ? playlist.folder : null;
                                if (assetPath != null && !"".equals(assetPath))
                                    fromUri = assetPath + "/" + fromUri;
                                AssetFileDescriptor assetFd = getAssets().openFd(fromUri);
                                assetTask.execute(new AssetFileDescriptor[] { assetFd });
                            }
                            catch (IOException ex) {
                                ex.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Audio486241ShowInfoTask(this, item));
                                }
                            }
                        }
                        else {
                            StreamMetadataTask streamTask = new StreamMetadataTask(infoListener);
                            metadataTask = streamTask;
                            streamTask.execute(new String[] { item.uri });
                        }
                    }
                }
                else {
                    // No item is pending, for example after a cancel, so the dialog is removed with
                    // the error toast. This is posted so the removal runs after the current show.
                    if (uiHandler != null) {
                        uiHandler.post(new Audio486241ErrorTask(this));
                    }
                }
            break;
        }
    }

    /**
     * Reads the player type, binds the audio service unless already bound or binding, binds the
     * cache service on every start and registers three local receivers if not registered. onStop
     * reverses each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action carries player type 0, which is what onClick and the context menu
            // play intents send as well.
            Intent serviceIntent = new Intent("com.Tortera.rinto.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.Tortera.rinto.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Tortera.rinto.broadcast.STATE_CHANGED");
            filter.addAction("com.Tortera.rinto.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Tortera.rinto.broadcast.POSITION_CHANGED");
            filter.addAction("com.Tortera.rinto.broadcast.TRACK_CHANGED");
            filter.addAction("com.Tortera.rinto.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Tortera.rinto.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Tortera.rinto.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Tortera.rinto.Audio486241.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Tortera.rinto.Audio486241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Tortera.rinto.Audio486241.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Tortera.rinto.Audio486241.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Tortera.rinto.Audio486241.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before either bind completes, so it shows whatever audioService holds at this
        // moment; onServiceConnected refreshes again once the service arrives.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onServiceConnected starts the blink again on the next start.
        stopTitleBlink();
        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio486241_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling with interruption makes the cache pass stop at its next row check and drops
        // its result in onPostExecute.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(audioCacheConnection);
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
        // The cached title view and seek bar are dropped so they are looked up again after
        // restart, and progressUpdater stops re-posting once seekBar is null.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * Below API 23 there is no runtime write-settings permission, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Throws for any type other than the three RingtoneManager constants; every caller passes one
     * of them.
     */
    private String getRingtoneTypeName(int type) {
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = com.Tortera.rinto.R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = com.Tortera.rinto.R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = com.Tortera.rinto.R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * True when no TelephonyManager is available; false only when it reports PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null) {
            result = (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    /**
     * The flag stays true only while the menu item doesn't exist yet; onCreateOptionsMenu then
     * sees it and calls this again to expand the item.
     */
    private void showRefreshSpinner() {
        refreshSpinning = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
    }

    /**
     * The flag is cleared even with no menu item, so a later menu creation won't show the spinner.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Asks the user to open the system write-settings screen for this package. The type and row
     * are stored first because the answer comes back through onActivityResult, which then
     * continues with requestWritePermission.
     */
    private void requestWriteSettingsPermission(int type, int pos) {
        pendingPermissionType = type;
        pendingPermissionTrack = pos;
        showConfirmDialog(getString(com.Tortera.rinto.R.string.write_settings_permission_request), 
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.Tortera.rinto"));
                            startActivityForResult(intent, REQUEST_CHANGE_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                    }
                }
            }, 
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            }
        );
    }

    /**
     * Syncs seek bar, times, title, play and pause buttons and the blink with the service. The
     * active branch needs a service playing this playlist; otherwise everything is reset to the
     * no-track state and the list is redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(com.Tortera.rinto.R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar range is the track duration, so progress values are positions
                    // in the same units the service reports.
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The service's title replaces the shown one only when no title view is
                    // cached, no title is stored or it still shows the no-track string.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(com.Tortera.rinto.R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // Duration is read again for the total time; -1 is shown as 0:00.
                    duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormat.format(duration));
                    else
                        setTotalTime("0:00");
                    // Only a playing track starts the once-a-second updater, and it keeps
                    // re-posting itself while playback lasts.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // The listener is set on each refresh. A user drag seeks only while the service
                // still plays this list, but the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(com.Tortera.rinto.R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False when no service is bound or no playlist exists; otherwise the playlist's own
     * isSamePlaylist comparison decides.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean sameList = false;
        if ((audioService != null) && (playlist != null)) {
            sameList = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return sameList;
    }

    /**
     * The time views are found once and cached; onStop leaves these cached, unlike the title view.
     */
    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(com.Tortera.rinto.R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(com.Tortera.rinto.R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view is missing, so later comparisons and
     * onSaveInstanceState see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(com.Tortera.rinto.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only when playing and this list is the one
     * playing, play in every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = (playing && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.Tortera.rinto.R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.Tortera.rinto.R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Leaves the time view visible so a blink stopped on an off tick doesn't leave the time
     * hidden; nothing happens before the time view has been found.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && timeCurrentView != null) {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A primaryColor of -1 means use the toolbar theme's primary color; a missing theme then keeps
     * the previous field value. The secondary color is derived from the theme and primary color,
     * or equals the primary when no theme is found.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, com.Tortera.rinto.R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeId));
                this.primaryColor = primaryColor;
            }
        }
        else {
            this.primaryColor = primaryColor;
        }
        secondaryColor = this.primaryColor; 
        int themeId = ThemeUtils.resolveThemeAttr(this, com.Tortera.rinto.R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, themeId), this.primaryColor);
        }
        // Primary tints play, pause, previous, next, the title and both times; secondary tints the
        // shuffle and repeat indicators.
        ImageView imageView = (ImageView)findViewById(com.Tortera.rinto.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(com.Tortera.rinto.R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(com.Tortera.rinto.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView)findViewById(com.Tortera.rinto.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        imageView = (ImageView)findViewById(com.Tortera.rinto.R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(com.Tortera.rinto.R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(com.Tortera.rinto.R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(com.Tortera.rinto.R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(com.Tortera.rinto.R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Gives audio_event; the Audio prefix is lowercased before the suffix is added.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(com.Tortera.rinto.R.string.Audio486241_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(com.Tortera.rinto.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * After the write-settings screen, a granted permission continues with the storage permission
     * step for the stored type and row, and a refusal clears them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CHANGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestWritePermission(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == com.Tortera.rinto.R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and starts at the playlist's current
                    // index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null)
                        trackIndex = playlist.getCurrentIndex();
                    serviceIntent.putExtra("com.Tortera.rinto.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.Tortera.rinto.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == com.Tortera.rinto.R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (viewId == com.Tortera.rinto.R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (viewId == com.Tortera.rinto.R.id.prev) {
                // With the service playing this list, previous goes through the service; otherwise
                // only the list's index moves back and the rows are redrawn.
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, 
                            com.Tortera.rinto.R.string.error_no_playlist, 
                            Toast.LENGTH_LONG
                        ).show();
                    }
                }
            }
            else if (viewId == com.Tortera.rinto.R.id.next) {
                // Same split as previous: a service action when playing this list, otherwise a
                // manual advance of the list's own index.
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, 
                            com.Tortera.rinto.R.string.error_no_playlist, 
                            Toast.LENGTH_LONG
                        ).show();
                    }
                }
            }
            else if (viewId == com.Tortera.rinto.R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a tap from it turns shuffle off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.Tortera.rinto.R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.Tortera.rinto.R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == com.Tortera.rinto.R.id.indicator_repeat) {
                // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(com.Tortera.rinto.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(com.Tortera.rinto.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(com.Tortera.rinto.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The broadcast manager is fetched before anything else because onStart registers
        // receivers with it without a null check.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.Tortera.rinto.R.string.Audio486241_activity_title);
        // The music controls come from a ViewStub; if inflating yields nothing, the stub is
        // hidden.
        ViewStub stub = (ViewStub)findViewById(com.Tortera.rinto.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.Tortera.rinto.R.layout.music_controls);
            // View.NO_ID makes the inflated view keep whatever id its own
            // layout gives it.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons found in the inflated controls all route to onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.Tortera.rinto.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.Tortera.rinto.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(com.Tortera.rinto.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(com.Tortera.rinto.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(com.Tortera.rinto.R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(com.Tortera.rinto.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        boolean wasShowingTrackInfo = false;
        recyclerView = (RecyclerView)findViewById(com.Tortera.rinto.R.id.recycler);
        // The recycler view must exist in the layout; it is used here without a null check.
        recyclerView.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(listLayoutManager);
        if (appNameId == -1)
            appNameId = AppName.getResourceId(this);
        // Restoring an open info dialog or a pending fetch sets wasShowingTrackInfo, which makes
        // the load below pass a max age of 0.
        if (savedInstanceState != null) {
            // Restoring a visible info dialog or a pending fetch marks wasShowingTrackInfo, and
            // statusText is shown again before the service reconnects.
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWINGTRACKINFO);
            wasShowingTrackInfo |= showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LASTBAD7HTML);
            pendingTrackItem = savedInstanceState.getParcelable(KEY_GETTINGTRACKINFO);
            if (pendingTrackItem != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACKINFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACKINFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);
            refreshSpinning = savedInstanceState.getBoolean(KEY_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Autoplay from the intent extra applies only on a fresh start, so a rotation doesn't
            // start the same track again.
            pendingAutoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When the manager is idle: an expandable list is requested from it with a max age of
        // 86400000 ms, or 0 when the info dialog is being restored. A plain list is built here
        // from the four resource arrays and shown at once.
        if (!Audio486241_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                com.Tortera.rinto.R.array.Audio486241_track_types,
                com.Tortera.rinto.R.array.Audio486241_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !wasShowingTrackInfo ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio486241/playlist_918010_787860_486241";
                builder = builder.withResources(this, 
                    com.Tortera.rinto.R.array.Audio486241_track_files, 
                    com.Tortera.rinto.R.array.Audio486241_track_titles, 
                    com.Tortera.rinto.R.array.Audio486241_track_descriptions, 
                    com.Tortera.rinto.R.array.Audio486241_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The builder takes the stored shuffle and repeat modes, so a rebuilt list starts
                // with the user's last choices.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        }
        else {
            // The manager is already busy, so its result arrives through PlaylistManagerReceiver.
            // Only a fresh start recomputes the expandable flag, and an ongoing expand shows the
            // spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    com.Tortera.rinto.R.array.Audio486241_track_types,
                    com.Tortera.rinto.R.array.Audio486241_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio486241_PlaylistManager.isExpanding(this))
                showRefreshSpinner();
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout)findViewById(com.Tortera.rinto.R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 asks applyThemeColors to take the primary color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onDestroy() {
        // A running metadata fetch is cancelled so it can't report back to a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * SEQUENTIAL shows the shuffle icon tinted with the secondary color; SHUFFLE keeps the current
     * icon and tints it with the primary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(com.Tortera.rinto.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(com.Tortera.rinto.R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(com.Tortera.rinto.R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * OFF shows the repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
     * primary color and ALL_TRACKS the repeat icon in the primary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView)findViewById(com.Tortera.rinto.R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(com.Tortera.rinto.R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(com.Tortera.rinto.R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(com.Tortera.rinto.R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, com.Tortera.rinto.R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(com.Tortera.rinto.R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this list and the service's list, shuffling when the mode is
     * SHUFFLE, then updates the icon, stores the mode under PLAYLIST_MODE and shows the message if
     * one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playingPlaylist;
        if (audioService != null) {
            playingPlaylist = audioService.getPlaylist();
        }
        else {
            playingPlaylist = null;
        }
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = mode;
            // The service's playlist is only reshuffled if it was not shuffled above already
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !playingPlaylist.hasSameItems(playlist) : true)) {
                playingPlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode reads the new value right away.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service, this list and the icon, stores it under REPEAT_MODE for
     * getRepeatMode and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast instance is kept and its text replaced, so quick repeated taps update a single
     * toast instead of queueing several.
     */
    private void showToast(String message) {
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

    /**
     * Hands newPlaylist to the service. If the service's list isn't equalsPlaylist with the
     * playlist field and isn't the same playlist as newPlaylist, the method returns and the
     * service keeps its list. For the same playlist, the current track is carried over; whenever
     * the service had a list, its player state is copied onto newPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist previousPlaylist = audioService.getPlaylist();
            if (previousPlaylist != null) {
                if (!previousPlaylist.equalsPlaylist(playlist)) {
                    if (!previousPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The previous list's current index is kept only when it still points at the
                    // service's current item. Otherwise the item is looked up in the new list,
                    // first as an item and then by uri. Example: the playing track moved from row
                    // 2 to row 5, so the new list's current index becomes 5.
                    int currentTrack = previousPlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.isSameTrack(previousPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentTrack = newPlaylist.indexOf(audioItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The group id encodes the action: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share. The item id is the row position, which onContextItemSelected reads back.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) 
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, Menu.NONE, com.Tortera.rinto.R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(com.Tortera.rinto.R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                // The ringtone entry is offered only on devices with a phone radio.
                if (hasTelephony()) {
                    menu.add(1, position, Menu.NONE, com.Tortera.rinto.R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(2, position, Menu.NONE, com.Tortera.rinto.R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, Menu.NONE, com.Tortera.rinto.R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, Menu.NONE, com.Tortera.rinto.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int pos) {
        // Negative positions are ignored.
        if (pos < 0)
            return;
        playTrackAt(pos);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Item id is the row and group id the action. Group 6 starts a metadata fetch; 1 to 3 go
     * through the write-settings and storage permission steps; 4 shares the row. Groups 11 to 19
     * handle cache and playback actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                boolean changed = false;
                menuGroups:
                switch (groupId) {
                    case 1:
                        // With write-settings permission the storage step runs now; without it the
                        // settings request comes first, and onActivityResult later runs the
                        // storage step for the same type and row.
                        if (ringtoneAllowed) {
                            if (canWriteSettings())
                                requestWritePermission(1, position);
                            else
                                requestWriteSettingsPermission(1, position);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationAllowed) {
                            if (canWriteSettings())
                                requestWritePermission(2, position);
                            else
                                requestWriteSettingsPermission(2, position);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmAllowed) {
                            if (canWriteSettings())
                                requestWritePermission(3, position);
                            else
                                requestWriteSettingsPermission(3, position);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareAllowed) {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    // describeTrack wraps its text in the listening_to string, and
                                    // the app-name text below applies only if that result is
                                    // empty.
                                    String text = describeTrack(audioItem);
                                    if (text.length() == 0)
                                        text = getString(com.Tortera.rinto.R.string.listening_to, AppName.getText(this, appNameId));
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                                }
                                else {
                                    Toast.makeText(this, 
                                        com.Tortera.rinto.R.string.error_could_not_get_selected_item, 
                                        Toast.LENGTH_LONG
                                    ).show();
                                }
                            }
                            else {
                                Toast.makeText(this, 
                                    com.Tortera.rinto.R.string.error_no_playlist, 
                                    Toast.LENGTH_LONG
                                ).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        // In this inner switch, break menuGroups leaves both switches and reaches
                        // the final return true without the analytics calls, while a plain break
                        // falls through to the analytics calls before return true.
                        switch (groupId) {
                            // Group 11 downloads a row and plays it afterwards: a PLAY intent for
                            // the row is wrapped in a PendingIntent along with a playlist load
                            // intent, then given to the bound cache service or, without one, sent
                            // in a DOWNLOAD service intent.
                            case 11:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null && audioItem.isDownloadable() && !(audioItem.type.isLive())) {
                                        // Separate request codes keep these PendingIntents from
                                        // matching earlier ones, since the system ignores extras
                                        // when it compares intents.
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = audioItem.title;
                                        Intent playIntent = new Intent("com.Tortera.rinto.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.Tortera.rinto.extra.TRACK_INDEX", position);
                                        playIntent.putExtra("com.Tortera.rinto.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.Tortera.rinto.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.Tortera.rinto.extra.PLAYLIST_MANAGER_PREFIX", Audio486241_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.Tortera.rinto.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio486241_PlaylistManager.createLoadIntent(this, "Audio486241_playlist.json");
                                        playIntent.putExtra("com.Tortera.rinto.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (autoplayIntent != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                                                // This break leaves only the inner switch, so the
                                                // analytics calls and return true follow.
                                                break;
                                            }
                                            Intent serviceIntent = new Intent("com.Tortera.rinto.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            serviceIntent.putExtra("com.Tortera.rinto.extra.FROM_URI", audioItem.uri);
                                            serviceIntent.putExtra("com.Tortera.rinto.extra.AUTOPLAY", true);
                                            serviceIntent.putExtra("com.Tortera.rinto.extra.AUTOPLAY_INTENT", autoplayIntent);
                                            startService(serviceIntent);
                                            break;
                                        }
                                        // Reached only when PendingIntent.getService returned
                                        // null.
                                        Toast.makeText(this, 
                                            com.Tortera.rinto.R.string.error_unable_to_start_audio_service, 
                                            Toast.LENGTH_LONG
                                        ).show();
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Group 12 queues a download without autoplay, through the bound
                            // service or a DOWNLOAD intent.
                            case 12:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null && audioItem.isDownloadable() && !(audioItem.type.isLive())) {
                                        if (audioCacheService != null) {
                                            audioCacheService.queueDownload(audioItem.uri);
                                            return true;
                                        }
                                        Intent serviceIntent = new Intent("com.Tortera.rinto.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.Tortera.rinto.extra.FROM_URI", audioItem.uri);
                                        serviceIntent.putExtra("com.Tortera.rinto.extra.AUTOPLAY", false);
                                        startService(serviceIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Group 13 cancels a download and needs the bound cache service.
                            case 13:
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null) {
                                        audioCacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    } 
                                }
                                break menuGroups;
                            // Groups 14 and 15 both play the selected row.
                            case 14:
                            case 15:
                                playTrackAt(position);
                                break;
                            // Group 16 pauses, but only when the row is the service's current
                            // track in this playlist.
                            case 16:
                                if (audioService != null && playlist != null && 
                                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoStart(false);
                                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(serviceIntent);
                                    return true;
                                }
                                break menuGroups;
                            // Group 17 stops under the same condition as pause.
                            case 17:
                                if (audioService != null && playlist != null && 
                                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoStart(false);
                                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(serviceIntent);
                                    return true;
                                }
                                break menuGroups;
                            // Group 18 rewinds: the playing row seeks to 0, and the row's cache
                            // value is reset to 0 whether it is playing or not. The list is
                            // redrawn when something changed.
                            case 18:
                                if (audioService != null && playlist != null) {
                                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                        audioService.startIndex = 0;
                                        audioService.setAutoStart(false);
                                        audioService.seekTo(0);
                                        if (audioCacheService != null) {
                                            audioCacheService.setItemValue(playlist.getCacheKey(position), 0);
                                        }
                                        changed = true;
                                    }
                                    else if (audioCacheService != null) {
                                        audioCacheService.setItemValue(playlist.getCacheKey(position), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;
                            // Group 19 deletes the row's cached file, through the bound service or
                            // a DELETE intent.
                            case 19:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCache(audioItem.uri);
                                            return true;
                                        }
                                        Intent serviceIntent = new Intent("com.Tortera.rinto.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.Tortera.rinto.extra.FROM_URI", audioItem.uri);
                                        startService(serviceIntent);
                                        return true;
                                    } 
                                }
                                break menuGroups;
                            default:
                                // Unknown groups go to the superclass.
                                return super.onContextItemSelected(item);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            }
            else if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLive();
                    pendingTrackItem = audioItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            // Every case that breaks out of the outer switch also ends here, so any item with a
            // position counts as handled.
            return true;
        }
        // Items without a position go to the superclass.
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.Tortera.rinto.R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the toolbar with its own icon; when sharing is turned off it
        // is removed.
        if (shareMenuShown) {
            MenuItem item = menu.findItem(com.Tortera.rinto.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.Tortera.rinto.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(com.Tortera.rinto.R.id.share);
        }
        // The refresh item is kept only for expandable playlists. Its reference is stored, and a
        // spinner requested before the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.Tortera.rinto.R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(com.Tortera.rinto.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat submenu items that match the stored modes; OFF and
        // SEQUENTIAL use the default ids.
        MenuItem menuItem = menu.findItem(com.Tortera.rinto.R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int itemId = com.Tortera.rinto.R.id.shuffle_mode_off;
                switch (getShuffleMode()) {
                    case SEQUENTIAL:
                        break;
                    case SHUFFLE:
                        itemId = com.Tortera.rinto.R.id.shuffle_mode_on;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        menuItem = menu.findItem(com.Tortera.rinto.R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int itemId = com.Tortera.rinto.R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = com.Tortera.rinto.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = com.Tortera.rinto.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Going to the current track only shows a no-current-track toast.
            case com.Tortera.rinto.R.id.goto_current_track:
                Toast.makeText(this, com.Tortera.rinto.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.Tortera.rinto.R.id.refresh:
                // Refresh stores the scroll position first, then starts an expand that shows the
                // spinner until the manager answers.
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case com.Tortera.rinto.R.id.share: {
                // Share text is the service's now-playing text plus the track uri when the service
                // has a track, else the playlist's current item through describeTrack, else the
                // app name in the listening_to string.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !(nowPlayingText.equals(getString(com.Tortera.rinto.R.string.no_track))))
                        text = getString(com.Tortera.rinto.R.string.listening_to, nowPlayingText);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = describeTrack(audioItem);
                }
                if (text.length() == 0)
                    text = getString(com.Tortera.rinto.R.string.listening_to, 
                                                AppName.getText(this, appNameId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case com.Tortera.rinto.R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            // The repeat items need a playlist; without one they count as unhandled and go to the
            // superclass.
            case com.Tortera.rinto.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case com.Tortera.rinto.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case com.Tortera.rinto.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case com.Tortera.rinto.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case com.Tortera.rinto.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            default:
                break;
        }
        // Handled items return true; the rest return whatever the superclass returns.
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
        }
        else 
            return true;
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list scroll position and playback state are saved on every pause, so onCreate and
        // refreshAdapter can restore the scroll after a return.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad(); 
        AdManager.attach(this, (LinearLayout)findViewById(com.Tortera.rinto.R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 come from requestWritePermission and match the sound types. A
        // granted result sets that sound for the pending row.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every request code, granted or not.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists the manager's stored status decides: EXPANDED expands again,
        // and SAVED loads the saved file with a max age of 86400000 ms.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio486241_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }    
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) 
    {
        super.onSaveInstanceState(savedInstanceState);
        // The pending fetch item is saved so onCreate can reopen the progress flow after
        // recreation.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(KEY_GETTINGTRACKINFO, pendingTrackItem);
        }
        savedInstanceState.putString(KEY_LASTBAD7HTML, lastBadHtml);
        savedInstanceState.putBoolean(KEY_SHOWINGTRACKINFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View infoScrollView = trackInfoView.findViewById(com.Tortera.rinto.R.id.scrollview);
            if (infoScrollView != null) {
                trackInfoScrollY = infoScrollView.getScrollY();
                savedInstanceState.putInt(KEY_TRACKINFO_SCROLLY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(KEY_TRACKINFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACKINFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACKINFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACKINFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACKINFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(KEY_START_PROGRESS, refreshSpinning);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int bodySwatchColor, int titleSwatchColor) {
        // A body swatch of -1 leaves the controls' background untouched; the title swatch goes to
        // applyThemeColors, where -1 falls back to the theme.
        if (bodySwatchColor != -1) {
            toolbarColor = bodySwatchColor;
            LinearLayout layout = (LinearLayout)findViewById(com.Tortera.rinto.R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(titleSwatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() 
    {
        setContentView(com.Tortera.rinto.R.layout.audio_main);
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist. It then
     * scrolls to the row stored under listIndex and consumes any autoplay request once both the
     * list and the service exist.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                com.Tortera.rinto.R.layout.audio_list_row_audio486241
            ));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            // The request is honoured only when the service is stopped, or paused on another list,
            // so ongoing playback isn't interrupted, and it is cleared either way. Example:
            // AutoPlayTrack 3 with a stopped service plays row 3.
            if (pendingAutoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            }
            else if (autoPlayFirst) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            else {
                // Neither request is pending, so autoPlayFirst stays as it is.
                return;
            }
            // Reached after either request was handled, so a pending autoplay also cancels
            // autoPlayFirst.
            autoPlayFirst = false;
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file shared by shuffle and repeat modes; scroll and track state use
        // the activity's own getPreferences file instead.
        return getSharedPreferences("com.Tortera.rinto.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Normally the stored value wins, with SEQUENTIAL as its default; the playlist and service
     * fallbacks apply only when no preferences object exists. A stored string that is not a
     * ShuffleMode name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode: stored value with OFF as its default, then playlist, then
     * service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private void savePlaybackState() {
        if (listLayoutManager != null) {
            // A -1 from the layout manager, meaning no row is fully visible, is saved as row 0.
            int index = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Player state and current index are stored only when a playlist exists;
                        // the scroll position is stored regardless.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file. maxAge is passed in milliseconds, and the
     * result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.Tortera.rinto.Audio486241.PlaylistManager.action.LOAD", null, this, Audio486241_PlaylistManager.class);
        intent.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME", "Audio486241_playlist.json");
        intent.putExtra("com.Tortera.rinto.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.Tortera.rinto.Audio486241.PlaylistManager.action.SAVE", null, this, Audio486241_PlaylistManager.class);
        intent.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME", "Audio486241_playlist.json");
        // The list travels through the manager's static setLastPlaylist, not through the intent,
        // and is set before the service is started.
        Audio486241_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. The manager's last playlist is set to a list built here with path, source, modes
     * and owner but no tracks, and the spinner stays until EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Tortera.rinto.Audio486241.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio486241_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio486241/playlist_918010_787860_486241";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio486241_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILES_RES_ID", com.Tortera.rinto.R.array.Audio486241_track_files);
        intent.putExtra("com.Tortera.rinto.PlaylistManager.extra.TITLES_RES_ID", com.Tortera.rinto.R.array.Audio486241_track_titles);
        intent.putExtra("com.Tortera.rinto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.Tortera.rinto.R.array.Audio486241_track_descriptions);
        intent.putExtra("com.Tortera.rinto.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.Tortera.rinto.R.array.Audio486241_track_types);
        intent.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME", "Audio486241_playlist.json");
        intent.putExtra("com.Tortera.rinto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Plays a row: sets the list's index, then needs both an item from the adapter and a service.
     * The service gets this list and a play intent with the row index. Without a bound service the
     * same intent is used to bind, otherwise the controls are refreshed right away.
     */
    private void playTrackAt(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            audioItem = adapter.getItem(pos);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.Tortera.rinto.extra.TRACK_INDEX", pos);
            startService(serviceIntent);
            // The title view is looked up again on the next setTrackTitle.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; back or an
     * outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Registered in onStart for the two SetRingtoneService actions and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Tortera.rinto.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.Tortera.rinto.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
