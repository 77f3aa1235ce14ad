/*
 * Runs a playlist screen: a list of tracks with a control bar for play, pause, previous, next,
 * shuffle, repeat and seeking, driven by a bound AudioService that it commands with intents and
 * that reports back through local broadcasts. The playlist is either built at once from resource
 * arrays or, when expandable, loaded, expanded and saved by the Audio486227_PlaylistManager
 * service, which answers by broadcast and passes the playlist over through its static current
 * playlist. Services are bound and receivers registered in onStart, then released in onStop. A
 * long-press menu shows track info through managed dialogs and async fetches, shares a track, or
 * sets it as a ringtone, notification or alarm sound once WRITE_SETTINGS and storage permission
 * are held.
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
 * The activity is itself the click listener for the control buttons and the adapter's item-click
 * and context-menu listener, so refreshAdapter passes this three times to the PlaylistAdapter
 * constructor. Most state lives in fields shared by the receivers, service connections, dialogs
 * and menu handlers below. Those fields are read and written on the main thread, apart from the
 * background task and the fetch results that showTrackInfo posts back.
 */
public class Audio486227 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Background pass over the playlist that brings each cached item's flag and state into line
     * with the files on disk and with what the bound audio service is playing. It reaches the
     * services and playlist only through owner, so owner must be set before execute. The Boolean
     * result tells onPostExecute whether any cache entry was changed and the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio486227 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Nothing is reconciled unless both a playlist and a cache service exist. In that case
            // the result is false and the list is not redrawn.
            Playlist currentPlaylist = owner.playlist;
            boolean changed = false;
            if (currentPlaylist != null && owner.audioCacheService != null) {
                // A cached file counts as usable only on Wi-Fi, while a queued download is resumed
                // on any connection. Both checks are read once, before the loop, so a network
                // change during the pass is not seen until the next run.
                boolean cacheEnabled = NetworkUtils.isWifi(Audio486227.this);
                boolean downloadAllowed = NetworkUtils.isConnected(Audio486227.this);
                if (owner.audioService != null) {
                    // When the service plays a different playlist, the current item is the empty
                    // item, so no row here matches it. Rows still marked PLAYING or STREAMING are
                    // then set to STOPPED further down.
                    boolean isPlayingCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentAudioItem = isPlayingCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // isCancelled is checked before every item, so the cancel(true) in onStop ends
                    // the pass between items rather than partway through one.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentAudioItem = item.isSameAs(currentAudioItem);
                            // Only entries the cache service reports as downloaded get the flag,
                            // file and state checks. A row with no download can still receive a
                            // live play state in the block after this one.
                            if (owner.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                // A flagged entry keeps its flag only while Wi-Fi is on, the entry
                                // has a non-empty file name and that file exists under the cache
                                // path. Example: a flagged entry whose file was deleted fails the
                                // exists check, so setItemFlag(uri, false) runs and changed
                                // becomes true.
                                if (cacheItem.flagged) {
                                    boolean condition;
                                    if (cacheEnabled && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        condition = true;
                                    } else {
                                        condition = false;
                                    }
                                    if (!condition) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean condition;
                                    if (cacheEnabled && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        condition = true;
                                    } else {
                                        condition = false;
                                    }
                                    if (condition) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from cacheItem as it was fetched at the top of
                                // this item's step, after the flag updates above.
                                CacheItem.CacheState currentState = cacheItem.state;
                                // A QUEUED entry is handed back to the cache service when any
                                // connection exists, but only for downloadable items that are not
                                // live streams.
                                if (downloadAllowed && currentState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        owner.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) && (!isPlayingCurrentPlaylist || !isCurrentAudioItem)) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The item playing from this playlist takes its state from the
                            // service: STREAMING or PLAYING while playing, and PAUSED while
                            // paused. In any other player state, continue skips the write, so
                            // changed keeps its earlier value.
                            if (isPlayingCurrentPlaylist && isCurrentAudioItem) {
                                CacheItem.CacheState cacheState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                owner.audioCacheService.setItemStatus(uri, cacheState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the flag and file checks run. No play
                    // state is written, no QUEUED entry is resumed, and no stale PLAYING mark is
                    // cleared.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    boolean condition;
                                    if (cacheEnabled && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        condition = true;
                                    } else {
                                        condition = false;
                                    }
                                    if (!condition) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean condition;
                                    if (cacheEnabled && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        condition = true;
                                    } else {
                                        condition = false;
                                    }
                                    if (condition) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // The result is boxed because the raw AsyncTask passes it to onPostExecute as an
            // Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            // The list is redrawn only when the pass ran to the end without being cancelled and at
            // least one entry changed. The adapter then rebinds every row from the current cache
            // state.
            Boolean changedResult = (Boolean) object;
            if (!isCancelled() && changedResult) {
                RecyclerView recyclerView = owner.recyclerView;
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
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

    /**
     * Turns the audio service's local broadcasts into control-bar updates. Every broadcast is
     * dropped while no service is bound or the service holds a different playlist, so this
     * screen's controls follow only its own playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.Tortera.rinto.broadcast.STATE_CHANGED".equals(intentAction)) {
                AudioService.PlayerState playerState;
                // PlayerState.valueOf throws on a null or unknown name, so a STATE_CHANGED
                // broadcast needs a valid STATE extra.
                playerState = AudioService.PlayerState.valueOf(intent.getStringExtra("com.Tortera.rinto.extra.STATE"));
                intent.getIntExtra("com.Tortera.rinto.extra.PLAYER_TYPE", 0);
                switch (playerState) {
                    // Paused keeps the seek position shown but starts the blinker, so the current
                    // time flashes until playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // The seek bar may have been dropped in onStop, so it is looked up again
                    // before being reset to 0.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked on stop unless it already shows the no-track text,
                        // which keeps that placeholder visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button straight
                    // away, before any audio plays, and resets position and time to 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // updatePlaybackUi reloads the duration and position and starts the one-second
                    // progress updater again for the new playback.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the row marks follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position is in the same units as the seek bar maximum, which updatePlaybackUi
            // sets from getDuration. When the seek bar has not been found, the broadcast is
            // dropped and neither the bar nor the time label moves.
            if ("com.Tortera.rinto.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.Tortera.rinto.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                    return;
                }
                return;
            }
            if ("com.Tortera.rinto.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String nowPlayingText = intent.getStringExtra("com.Tortera.rinto.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track string. A real text is blanked
                // instead while the service is stopped and the title already shows something other
                // than no-track, which matches the Stopped handling above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            if ("com.Tortera.rinto.broadcast.TRACK_CHANGED".equals(intentAction)) {
                return;
            }
            // An error message replaces the track title. A broadcast without a message leaves the
            // title as it is.
            if ("com.Tortera.rinto.broadcast.ERROR".equals(intentAction)) {
                String errorMessage = intent.getStringExtra("com.Tortera.rinto.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the replies of the playlist manager service started by loadPlaylistFromCache,
     * expandPlaylist and savePlaylistToCache. The loaded or expanded playlist does not come in the
     * intent; it is read from the manager's static current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.Tortera.rinto.Audio486227.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // True when a service is bound and it either holds no playlist or holds the same
                // playlist as the one shown before this load. Example: the service holds nothing,
                // so the result is true and the new playlist is pushed to it. The service plays
                // another screen's playlist, so the result is false and its playback is left
                // alone. The check runs before the playlist field is replaced.
                boolean serviceHasPlaylist = !(audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat and shuffle come from preferences, so the user's last choice overrides
                // whatever modes were stored with the loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio486227_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // preparePlayer copies the service's current track and player state into the
                    // new playlist before the adapter rebinds its rows from it.
                    preparePlayer(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // After a load, the playlist is written back to the cache file.
                    // savePlaylistToCache also sets it as the manager's current playlist again.
                    savePlaylistToCache();
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // The UI was just rebuilt, so a service paused on this playlist restarts the
                    // blinker here.
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.Tortera.rinto.Audio486227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // When no usable cached copy could be loaded, the playlist is rebuilt from the
                // resource arrays through the manager instead.
                expandPlaylist();
            } else if ("com.Tortera.rinto.Audio486227.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Works like the loaded case, with two differences. The expanded playlist is not
                // saved again here, because expandPlaylist already asks the manager to save after
                // expanding. The refresh spinner is hidden whether or not a playlist came back.
                boolean serviceHasPlaylist = !(audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio486227_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    preparePlayer(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.Tortera.rinto.Audio486227.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
                if ("com.Tortera.rinto.Audio486227.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                    String statusStringValue = intent.getStringExtra("com.Tortera.rinto.PlaylistManager.extra.STATUS");
                    if (statusStringValue != null) {
                        // PlaylistStatus.valueOf throws on a status name it does not know.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusStringValue);
                        switch (status) {
                            case ERROR_EXPANDING:
                                hideRefreshAction();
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
     * Builds share text for an item. The title comes first, followed by album, artist and year in
     * parentheses, joined by commas, and then the URI when hasUrl is true. Without a title, the
     * URI is used alone. Example: title "Song", no album, artist "Band", year "1999" gives "Song
     * (Band, 1999)". The result is always the listening_to format string with this description as
     * its argument, so a null item still yields that string with an empty argument.
     */
    private String buildTrackDescription(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised block is added only when at least one of album, artist and
                // year is non-empty, so a bare title gets no empty "()".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // The title is non-empty in this branch, so when the item has a URL, a space
                // always separates the title from the URI.
                if (!audioItem.hasUrl()) {
                    description = title;
                } else {
                    if (title.length() > 0) {
                        description = title + " ";
                    }
                    description += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Sets a track as ringtone (1), notification sound (2) or alarm (3) once external storage
     * permission is held. The type and index go into fields first, so that the permission result
     * or the write-settings result can resume the same request. They are reset to -1 when the
     * request completes or is refused.
     */
    private void setTrackAsSound(final int setSoundType, final int trackIndex) {
        this.permissionRequestCode = setSoundType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a dialog explains the request and
            // only OK asks for the permission. Cancel, a dismissal or any other button clears the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String explanation = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio486227.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(explanation, okButtonListener, cancelListener);
                return;
            }

            // The sound type doubles as the permission request code, and
            // onRequestPermissionsResult maps it back to a RingtoneManager type.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, setSoundType);
            return;
        }

        // The permission is already held, so the sound is set now. Any other type number does
        // nothing but still clears the pending fields.
        switch (setSoundType) {
            case 1:
                setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver. maxAgeMillis goes to the
     * manager as the maximum age of that file: onCreate and onRestart pass 24 hours, and onCreate
     * passes 0 while track info is showing or being restored.
     */
    private void loadPlaylistFromCache(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.Tortera.rinto.Audio486227.PlaylistManager.action.LOAD", null, this, Audio486227_PlaylistManager.class);
        loadIntent.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME", "Audio486227_playlist.json");
        loadIntent.putExtra("com.Tortera.rinto.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * State of the track info dialog. showTrackInfo fills these fields and onPrepareDialog reads
     * them into the views. They survive recreation through onSaveInstanceState and onCreate, and
     * trackInfoScrollY restores the dialog's scroll offset.
     */
    @SuppressWarnings("WeakerAccess")
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is saved as a parcelable, so a recreated activity
     * can start the fetch again when the progress dialog is re-prepared.
     */
    AudioItem pendingTrackInfoItem;


    /**
     * The running fetch task. It is cancelled from the progress dialog's cancel listener and in
     * onDestroy, and cleared when its result arrives in showTrackInfo.
     */
    TrackInfoTask infoTask;

    /**
     * URI compared by isNewHtml. A live item whose URI equals this value is shown from its own
     * fields without a network fetch. The value is kept across recreation.
     */
    volatile String lastBadHtml;

    /**
     * Receives a fetch result. It clears the task fields at once, then posts the dialog work to
     * uiHandler so that the dialog calls run on the main thread whichever thread calls this. The
     * progress dialog is removed before the info dialog is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        this.infoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast;
                    // With no metadata, the title is the item title alone and the stream block is
                    // empty. Otherwise the song title follows after a blank line. The stream block
                    // then lists online status, current and unique listeners, peak listeners, max
                    // listeners and bitrate, one per line.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        String songTitle = "";
                        if (metadata.getSongTitle().length() > 0) {
                            songTitle = newline + newline + metadata.getSongTitle();
                        }
                        trackInfoTitle = audioItem.title + songTitle;
                        shoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + newline + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + newline + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared for every result, so onPrepareDialog
                    // hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A new dialog starts scrolled to the top. Only a restored dialog scrolls to a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True while the info dialog is up, and cleared by the dialog's OK and cancel listeners.
     * onPrepareDialog fills the dialog only when it is set, and onCreate uses it to choose a zero
     * max age for the cache load.
     */
    boolean showingTrackInfo;

    /**
     * SHUFFLE tints the icon with the theme color and keeps whatever drawable is set. SEQUENTIAL
     * and any other value reset the shuffle drawable and tint it with the icon color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        final ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = themeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, saves it, then
     * shows the toast if one is given. The service's copy is shuffled only when it does not hold
     * the same items as this playlist, or when there is no local playlist at all.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist backendPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (backendPlaylist != null) {
            backendPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !backendPlaylist.hasSameItems(playlist) : true) {
                    backendPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Saved under the PLAYLIST_MODE key that getShuffleMode reads. commit writes
                // synchronously, so a later getShuffleMode sees the new mode.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. OFF and ALL_TRACKS use the plain repeat icon and
     * differ only in tint: the icon color for OFF, the theme color for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        int color;
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = themeColor;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = themeColor;
                    break;
                default:
                    //noinspection deprecation
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the service is told through its setRepeatMode call rather than through a
     * field on its playlist. The mode is also saved under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * OK and Cancel share one click listener, which tells them apart by its which argument. Back
     * or touching outside goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Ids of the managed dialogs, built in onCreateDialog and filled in onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;

    static final int DIALOG_GETTING_TRACK_INFO = 3;

    View trackInfoView;

    /**
     * Shows exactly one of the play and pause buttons. Pause appears only when isPlaying is true
     * and the service holds this screen's playlist, so playback of another playlist leaves play
     * visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisPlaylist = isPlaying && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlayingThisPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlayingThisPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null URI and for the URI held in lastBadHtml. Otherwise true.
     */
    private boolean isNewHtml(String currentHtmlUrl) {
        return currentHtmlUrl != null && !currentHtmlUrl.equals(this.lastBadHtml);
    }

    /**
     * Explains the need for WRITE_SETTINGS and, on OK, opens the system write-settings screen with
     * request code 50. onActivityResult then continues with setTrackAsSound if the permission was
     * granted there. Cancel, dismissal or any other button clears the pending request.
     */
    private void requestWriteSettingsPermission(int setSoundType, int trackIndex) {
        this.permissionRequestCode = setSoundType;
        this.pendingTrackIndex = trackIndex;
        String explanation = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package data URI makes the settings screen open on this app's own
                        // entry.
                        settingsIntent.setData(Uri.parse("package:com.Tortera.rinto"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(explanation, clickListener, cancelListener);
    }

    /**
     * The playlist this screen shows. It is replaced by the service's copy when both are the same
     * playlist, and by the manager's copy after a load or expand.
     */
    private Playlist playlist;

    /**
     * The pending sound type: 1 ringtone, 2 notification, 3 alarm. pendingTrackIndex holds the
     * row. A value of -1 in either field means no request is pending, and onActivityResult resumes
     * only when both are set.
     */
    private int permissionRequestCode = -1;

    private int pendingTrackIndex = -1;

    private static boolean enabled;

    private AudioService audioService;

    /**
     * Both colors start at the same value and are recomputed by applyToolbarColor in onCreate and
     * again when the toolbar swatch is ready.
     */
    private int themeColor = -536870913;

    private int iconColor = -536870913;

    /**
     * serviceBinding is set when a bind is requested and serviceBound when the connection arrives.
     * onStart uses both to avoid a second bind, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;

    /**
     * When true, track 0 is played once, either when the service connects or when the adapter is
     * refreshed. onCreate sets it false, and each of those two paths clears it after running.
     */
    private boolean autoPlayPending;

    private boolean serviceBinding = false;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * These flags gate both the context menu entries and the handlers for those entries.
     */
    private boolean ringtoneAllowed = true;

    private boolean notificationAllowed = true;

    private boolean alarmAllowed = true;

    private boolean shareAllowed = true;

    private TextView trackTitleView;

    /**
     * The last text passed to setTrackTitle. It is compared with the no-track string to decide
     * whether the title is cleared or refreshed, and it is saved across recreation.
     */
    private String statusText;

    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private AudioCacheManager serviceSession;

    private AudioCacheService audioCacheService;

    private boolean cacheServiceBound;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioServiceReceiver audioServiceReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Whether the options menu keeps the refresh item. It is true for expandable playlists and
     * survives recreation.
     */
    private boolean needRefreshAction;

    /**
     * Set when the refresh spinner was requested before the menu item existed. onCreateOptionsMenu
     * then starts it.
     */
    private boolean progressRunning;

    /**
     * Set when the activity returns a retained instance and cleared in onPause.
     */
    private boolean retainingInstance;

    private MenuItem refreshMenuItem;

    /**
     * Whether the manager service must expand the track list instead of it being built directly
     * from the resource arrays. It chooses between the load and expand paths in onCreate,
     * onRestart and onStop.
     */
    private boolean playlistExpandable;

    /**
     * Resource id of the app name, used in the fallback share text. It stays -1 until onCreate
     * looks it up.
     */
    int appNameId = -1;

    /**
     * Read from preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast is reused by showToast, so each new message updates the same toast.
     */
    private Toast toast = null;

    private boolean shareVisible = true;

    /**
     * The visibility the blinker applies on its next tick, flipped after each tick.
     */
    private boolean blinkVisible = false;

    // Toggles the current time text on and off while playback is paused.
    private TitleBlinker blinker = new TitleBlinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * Built as the activity is constructed on the main thread, so runnables posted to it run on
     * the main thread.
     */
    private final Handler uiHandler = new Handler();

    private int rotation = -1;

    /**
     * Shared by all instances and set once in the static block. isParentReachable uses it.
     */
    private static AndromoActivity.ParentChecker themeChecker;

    /**
     * Row index from the launching intent's AutoPlayTrack extra, read only on a fresh start. It is
     * played once when the service connects or the adapter refreshes, then reset to -1, and it
     * takes priority over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    int toolbarColor;

    /**
     * Moves the seek bar and time label about once a second while the service plays, rescheduling
     * itself through the seek bar's message queue. It stops as soon as the service is not playing,
     * the service is gone or the seek bar is null. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };


    /**
     * Gets the cache service object from the binder's reference. It then sets the cache service's
     * current file and preloads this screen's own cache data file. A disconnect only clears the
     * bound flag and the session.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Audio486227_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            serviceSession = null;
        }
    };

    /**
     * On connect, the controls are redrawn and the blinker resumes for a service paused on this
     * playlist. The two playlists are then reconciled. A service with no playlist, or an empty
     * one, receives this playlist without auto start. A service holding the same playlist has its
     * object adopted here and by the adapter, so the screen and the service share one playlist
     * object.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Playlist servicePlaylist;
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // Pending auto-play runs only once both a playlist and a service exist. An
                // explicit track takes priority over track 0, and both flags are cleared once one
                // of them has played.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Null and empty messages are ignored.
     */
    @SuppressWarnings("ConstantConditions")
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(message);
                    this.toast.show();
                }
            }
        }
    }

    /**
     * A value of -1 means the primary color of the toolbar theme is used, and themeColor is kept
     * when that theme attribute is unset. Any other value is used as the color directly. The icon
     * color is the theme's secondary color against themeColor, or themeColor itself without a
     * theme. Play, pause, prev, next, the title and both times use themeColor, while shuffle and
     * repeat use iconColor.
     */
    private void applyToolbarColor(int toolbarSelection) {
        if (toolbarSelection == -1) {
            int theme;
            theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, theme));
            }
        } else {
            themeColor = toolbarSelection;
        }
        iconColor = themeColor;
        int theme;
        theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, theme), themeColor);
        }
        ImageView iv;
        TextView tv;
        iv = (ImageView) findViewById(R.id.play);
        if (iv != null) iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(themeColor);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(themeColor);
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) tv.setTextColor(themeColor);
    }

    /**
     * Checks storage, playlist, index and live-stream status, then hands the item, the playlist
     * folder and the RingtoneManager type to SetRingtoneService. Each refusal is a long toast. The
     * result is reported by SetRingtoneService broadcasts. mode must be one of the three
     * RingtoneManager types, or getRingtoneTypeLabel throws.
     */
    private void setTrackAsRingtone(int position, int mode) {
        String mediaState = Environment.getExternalStorageState();
        // Without mounted external storage no sound can be set and a toast names the sound type.
        if (!Environment.MEDIA_MOUNTED.equals(mediaState)) {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(mode));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            // An out-of-range index gives a null item and the could-not-get-item toast instead of
            // an exception.
            AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (audioItem != null) {
                if (audioItem.type.isLive()) {
                    String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(mode));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                boolean isPhone = hasPhoneService();
                // Ringtones are refused on devices without telephony. Notification and
                // alarm sounds are still allowed.
                if (!isPhone && mode == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.Tortera.rinto.SetRingtoneService.AUDIO_ITEM", audioItem);
                    serviceIntent.putExtra("com.Tortera.rinto.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.Tortera.rinto.SetRingtoneService.RINGTONE_TYPE", mode);
                    startService(serviceIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is recorded even when the view is missing, so later comparisons against the
     * no-track string see the latest text.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }


    /**
     * The view is looked up once and kept. onStop does not clear it, unlike the title view and
     * seek bar.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = ((TextView) findViewById(R.id.time_current));
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = ((TextView) findViewById(R.id.time_total));
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Sets a playlist built from path, modes and owner class, without the resource arrays, as the
     * manager's current playlist. It then asks the manager to fill it from the four resource
     * arrays and save it to the JSON file. The local variable shadows the field, so the shown
     * playlist changes only when PLAYLIST_EXPANDED arrives. The refresh spinner runs until that
     * broadcast or an expanding error.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.Tortera.rinto.Audio486227.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio486227_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio486227/playlist_918010_787860_486227";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();

        Playlist playlist = builder.build();
        Audio486227_PlaylistManager.setCurrentPlaylist(playlist);
        expandIntent.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILES_RES_ID", R.array.Audio486227_track_files);
        expandIntent.putExtra("com.Tortera.rinto.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio486227_track_titles);
        expandIntent.putExtra("com.Tortera.rinto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio486227_track_descriptions);
        expandIntent.putExtra("com.Tortera.rinto.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio486227_track_types);
        expandIntent.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME", "Audio486227_playlist.json");
        expandIntent.putExtra("com.Tortera.rinto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter the first time, or points the existing adapter at the current playlist.
     * It then scrolls to the saved listIndex. A pending auto-play runs only when the service is
     * stopped, or paused on a different playlist. Example: autoPlayTrack 3 with a stopped service
     * plays row 3. With the service playing, row 3 is skipped but autoPlayTrack is still reset to
     * -1.
     */
    private void refreshAdapter() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio486227);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex lives in the activity's own preferences, written by savePlaybackState, and not
        // in the PREFS_NAME file.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listPosition;
            listPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }

        // Auto-play is held back until both a playlist and a bound service exist. The service
        // connection handles the other order of arrival.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending flag the method ends here and autoPlayPending is left false.
                if (!autoPlayPending) {
                    return;
                }
                boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shared-preferences file holding the shuffle and repeat modes. listIndex, player state and
     * current track go to the activity's own preferences instead.
     */
    private final static String PREFS_NAME = "com.Tortera.rinto.AudioActivity";
    private final static String PLAYLIST_MODE_PREF_NAME = "PLAYLIST_MODE";
    private final static String REPEAT_MODE_PREF_NAME = "REPEAT_MODE";

    private SharedPreferences getPrefs() {
        return getSharedPreferences(Audio486227.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Enum valueOf throws on a stored name it does not know and never returns null. The fallback
     * chain through the playlist, the service and OFF therefore runs only when getPrefs returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE_PREF_NAME, Playlist.RepeatMode.OFF.name()));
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
     * Same rule as getRepeatMode, with SEQUENTIAL as the default for a missing preference.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE_PREF_NAME, Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Stores the first fully visible row, or 0 when none is fully visible. With a playlist, it
     * also stores the playlist's player state and current index. It runs in onPause and before a
     * manual refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == RecyclerView.NO_POSITION) {
                listPosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The shared test for whether the controls and broadcasts belong to this screen. It is false
     * whenever no service is bound or no playlist exists.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime WRITE_SETTINGS check, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing telephony manager counts as a phone. Only PHONE_TYPE_NONE reports that no phone
     * service is present.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    static {
        // Both statics are set once per process, when the class loads.
        Audio486227.enabled = true;
        Audio486227.themeChecker = new AndromoActivity.ParentChecker();
    }

    /**
     * Request codes 1 to 3 are the sound types from setTrackAsSound. A grant resumes
     * setTrackAsRingtone with the saved row, which is read before the fields are reset. A denial
     * does nothing further. Other codes go to the base class, and the pending fields are cleared
     * in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Code 50 returns from the write-settings screen. resultCode is not consulted; the permission
     * is checked directly. If it was granted, the pending request goes on to the storage
     * permission step in setTrackAsSound, and if not, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setTrackAsSound(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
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
     * Play hands this playlist to the service and starts it at the playlist's current index, or 0
     * without a playlist. Prev and next go through the service only when it plays this playlist.
     * Otherwise they move this playlist's cursor and redraw the list. Shuffle toggles between its
     * two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View v) {
        Intent broadcastIntent;
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                broadcastIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }

                broadcastIntent.putExtra("com.Tortera.rinto.extra.TRACK_INDEX", trackIndex);
                broadcastIntent.putExtra("com.Tortera.rinto.extra.PLAYER_TYPE", 0);
                startService(broadcastIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop are sent to the service whatever playlist it holds, unlike prev and
            // next.
            if (audioService != null) {
                broadcastIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(broadcastIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                broadcastIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(broadcastIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                broadcastIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(broadcastIntent);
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
            if (isPlayingCurrentPlaylist()) {
                broadcastIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(broadcastIntent);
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
            Playlist.ShuffleMode shuffleMode;
            shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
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
                default:
                    break;
            }
        }
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the row index as its item id and the action as its group id: 6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. Info needs an item at the row, and ringtone also
     * needs telephony. An invalid index adds no entries at all.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if ((ringtoneAllowed) && (hasPhoneService())) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent broadcastIntent;
        Intent shareIntent;
        int id = item.getItemId();
        // An item id of -1 carries no row, so the base class handles it.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            // The menu item id carries the playlist index (see onCreateContextMenu), and the group
            // id selects the action. Setting a sound first needs WRITE_SETTINGS, then storage
            // permission, and only then is SetRingtoneService started.
            default:
                return super.onContextItemSelected(item);
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setTrackAsSound(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setTrackAsSound(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setTrackAsSound(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                    return true;
                }
                break;
            // The share text is the item's description. When that is empty, it falls back to the
            // listening_to string with the app name.
            case 4:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String description = buildTrackDescription(audioItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, AppName.getText(this, appNameId));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        shareIntent = null;
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Info only stores the item and opens the progress dialog. onPrepareDialog then starts
            // the fetch for pendingTrackInfoItem.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            // Download-then-play. A play intent for this row, carrying the playlist id, the
            // manager prefix, the title and a PendingIntent that reloads the saved playlist, is
            // wrapped as a service PendingIntent. That PendingIntent goes to the cache service as
            // the autoplay intent. Without a bound cache service, the download is requested by
            // starting the service with an intent.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        Playlist itemPlaylist = playlist;
                        if ((audioItem.isDownloadable() && !audioItem.type.isLive())) {
                            int requestId = IdGenerator.next();
                            String title = audioItem.title;
                            Intent intent = new Intent("com.Tortera.rinto.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.Tortera.rinto.extra.TRACK_INDEX", id);
                            intent.putExtra("com.Tortera.rinto.extra.PLAYER_TYPE", 0);
                            if (itemPlaylist != null) {
                                intent.putExtra("com.Tortera.rinto.extra.PLAYLIST_ID", itemPlaylist.id);
                            }
                            intent.putExtra("com.Tortera.rinto.extra.PLAYLIST_MANAGER_PREFIX", Audio486227_PlaylistManager.getActionPrefix());
                            if ((title != null) && (!title.isEmpty())) {
                                intent.putExtra("com.Tortera.rinto.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio486227_PlaylistManager.createLoadIntent(this, "Audio486227_playlist.json");
                            // Each PendingIntent gets a fresh request code from IdGenerator.
                            // PendingIntents whose intents differ only in extras would otherwise
                            // match, and an earlier one would be reused with stale extras.
                            intent.putExtra("com.Tortera.rinto.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestId, intent, 0);
                            if (pendingIntent != null) {
                                if ((audioCacheService == null)) {
                                    Intent downloadIntent = new Intent("com.Tortera.rinto.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.Tortera.rinto.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.Tortera.rinto.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.Tortera.rinto.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                } else {
                                    audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                return true;
            // Queues a download with no autoplay, either directly or through a DOWNLOAD intent
            // when no cache service is bound.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (audioCacheService == null) {
                                broadcastIntent = new Intent("com.Tortera.rinto.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                broadcastIntent.putExtra("com.Tortera.rinto.extra.FROM_URI", audioItem.uri);
                                broadcastIntent.putExtra("com.Tortera.rinto.extra.AUTOPLAY", false);
                                startService(broadcastIntent);
                            } else {
                                audioCacheService.queueDownload(audioItem.uri);
                            }
                        }
                    }
                }
                return true;
            // Cancelling needs a bound cache service. Without one, nothing is done.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the row is the current track of the playlist the
            // service holds. Otherwise the selection is consumed silently.
            case 16:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isPlayingCurrentPlaylist) {
                            if (playlist.isCurrentIndex(id)) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                broadcastIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(broadcastIntent);
                            }
                        }
                    }
                }
                return true;
            case 17:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isPlayingCurrentPlaylist) {
                            if (playlist.isCurrentIndex(id)) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                broadcastIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(broadcastIntent);
                            }
                        }
                    }
                }
                return true;
            // Resets a row's stored cache value to 0. When the row is the track playing from this
            // playlist, the service also seeks to 0. In the other path the reset needs a cache
            // service. The list redraws only if something was reset.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean refresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemValue(playlist.getCacheKey(id), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemValue(playlist.getCacheKey(id), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView recyclerView = this.recyclerView;
                        if (recyclerView != null) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                return true;
            // Deletes the row's cached file, either directly or through a DELETE intent when no
            // cache service is bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            broadcastIntent = new Intent("com.Tortera.rinto.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            broadcastIntent.putExtra("com.Tortera.rinto.extra.FROM_URI", audioItem.uri);
                            startService(broadcastIntent);
                        } else {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                return true;
        }
        // Sound and share selections that are refused fall out of the switch and still report the
        // selection as handled.
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio486227_activity_title);
    }

    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    private String getRingtoneTypeLabel(int type) {
        switch (type) {
            // Only the three types below are valid. TYPE_ALARM falls through to the alarm label,
            // and anything else throws IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
        }
        return getString(R.string.alarm_sound);
    }

    /**
     * Inflates the control bar, wires the buttons, restores the dialog and refresh state, and
     * reads the auto-play row. It then obtains the playlist. An expandable playlist is requested
     * from the cache file and arrives by broadcast, while a plain playlist is built at once from
     * the resource arrays. If the manager is already loading or expanding, no new request is made
     * and the spinner shows while it expands.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio486227_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the ids from their own layout.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (appNameId == -1) {
            appNameId = AppName.getResourceId(this);
        }

        boolean restoringTrackInfo = false;

        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = this.showingTrackInfo;
            // These bundle keys must match the ones written in onSaveInstanceState.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressRunning = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh start, so a rotation does not play the
            // track again.
            this.autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        boolean isManagerBusy = Audio486227_PlaylistManager.isLoadingOrExpanding(this);
        if (!isManagerBusy) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio486227_track_types, R.array.Audio486227_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                // Example: 24 × 60 × 60 × 1000 = 86,400,000 ms, a one-day limit. It becomes 0 when
                // the info dialog is showing or its fetch is being restored.
                maxAge = !this.showingTrackInfo && !restoringTrackInfo ? 24L * 60 * 60 * 1000 : 0L;
                loadPlaylistFromCache(maxAge);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Audio486227/playlist_918010_787860_486227";
                Playlist.PlaylistBuilder builder = playlistBuilder.withResources(this, R.array.Audio486227_track_files,
                        R.array.Audio486227_track_titles, R.array.Audio486227_track_descriptions,
                        R.array.Audio486227_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = this.getClass().getName();

                this.playlist = builder.build();
                this.refreshAdapter();
            }
        } else {
            // On recreation the saved expandable and refresh flags are kept, and only a fresh
            // start recomputes them.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio486227_track_types, R.array.Audio486227_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio486227_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // The hardware volume keys then control the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, layout);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Theme colors apply until onToolbarSwatchReady supplies the real toolbar colors.
        applyToolbarColor(-1);
    }

    /**
     * DIALOG_TRACK_INFO inflates the info layout and keeps the view in trackInfoView for
     * onPrepareDialog and onSaveInstanceState. Closing it either way clears showingTrackInfo.
     * DIALOG_GETTING_TRACK_INFO is an indeterminate progress dialog whose cancel stops a running
     * fetch and removes the dialog.
     */
    @SuppressWarnings("NullableProblems")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * refreshMenuItem is kept only when a refresh action is needed. A spinner requested before the
     * menu existed is started here. Without sharing, the share item is removed, and without
     * refresh, the refresh item is removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareVisible) {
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
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressRunning) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Attaches the ad to the same layout as onCreate once the base class reports a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, layout);
    }

    /**
     * Cancels the fetch and drops the service reference. The unbinding itself happens in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle items set the mode but leave handled false, so the base class still receives them.
     * Repeat items count as handled only when a playlist exists. Any unhandled item goes to the
     * base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position and playback state are saved before the list is rebuilt by
                // expanding.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // The share text comes from the service's now-playing text and current URI when the
            // service has a track. Otherwise it comes from this playlist's current item, and
            // failing that from the app name.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildTrackDescription(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppName.getText(this, appNameId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Saving here stores listIndex and the current track each time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != DIALOG_TRACK_INFO) {
            if (id == DIALOG_GETTING_TRACK_INFO) {
                // The progress dialog can be re-prepared after recreation with no pending item. In
                // that case it is dismissed with the error toast on the next UI turn instead of
                // starting a fetch.
                final AudioItem audioItem = this.pendingTrackInfoItem;
                if (audioItem == null) {
                    if (this.uiHandler != null) {
                        this.uiHandler.post(new Audio486227ErrorTask(this));
                    }
                } else if (audioItem.type.isLive()) {
                    // Streams fetch metadata over the network. A failure remembers the URI in
                    // lastBadHtml so the next request for it skips the fetch.
                    if (isNewHtml(audioItem.uri)) {
                        this.pendingTrackInfoItem = audioItem;
                        HtmlFetchTask htmlFetchTask = new HtmlFetchTask(new Audio486227ResultListener(this, audioItem));
                        this.infoTask = htmlFetchTask;
                        htmlFetchTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                } else {
                    // A non-live item is read through a listener bound to this item. Assets are
                    // opened from the package, and other items are read from their URI.
                    this.pendingTrackInfoItem = audioItem;
                    Audio486227InfoListener trackInfoListener = new Audio486227InfoListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                        this.infoTask = assetInfoTask;
                        try {
                            String fileName = audioItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Example: folder "music" and file "a.mp3" give "music/a.mp3". A
                            // missing or empty folder uses the file name alone.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException ioException) {
                            ioException.printStackTrace();
                            this.infoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new Audio486227ShowInfoTask(this, audioItem));
                            }
                        }
                    } else {
                        StreamMetadataTask streamMetadataTask = new StreamMetadataTask(trackInfoListener);
                        this.infoTask = streamMetadataTask;
                        streamMetadataTask.execute(new String[]{audioItem.uri});
                    }
                }
            }
        } else if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title = this.trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(this.trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(this.trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(this.trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(this.trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(this.trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, which restores the offset
                        // saved in onSaveInstanceState.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Each time the menu opens, the submenu items matching the saved shuffle and repeat modes are
     * checked. Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = this.getShuffleMode();
                int checkedId;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                } else {
                    checkedId = R.id.shuffle_mode_on;
                }
                MenuItem modeItem = subMenu.findItem(checkedId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    default:
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                }
                final MenuItem modeItem = subMenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For expandable playlists, the manager's saved status decides what happens. EXPANDED means
     * the list is expanded again, and SAVED means it is reloaded with the one-day age limit. Any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio486227_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24L * 60 * 60 * 1000;
                this.loadPlaylistFromCache(maxAge);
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
        Object object = super.onRetainCustomNonConfigurationInstance();
        this.retainingInstance = true;
        return object;
    }

    /**
     * The dialog's scroll offset is read only while the dialog is showing. Otherwise no offset is
     * saved, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                View view = this.trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    this.trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service once, guarded by serviceBound and serviceBinding, and binds the
     * cache service. It registers the three local receivers and then draws the controls. The
     * receivers are created only when null, and onStop nulls them, so each start registers each
     * receiver once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        Intent broadcastIntent;
        if (!this.serviceBound) {
            if (!this.serviceBinding) {
                this.serviceBinding = true;
                broadcastIntent = new Intent("com.Tortera.rinto.audio.action.START", null, this, AudioService.class);
                broadcastIntent.putExtra("com.Tortera.rinto.extra.PLAYER_TYPE", 0);
                bindService(broadcastIntent, this.serviceConnection, BIND_AUTO_CREATE);
            }
        }
        bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        IntentFilter filter;
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.Tortera.rinto.broadcast.STATE_CHANGED");
            filter.addAction("com.Tortera.rinto.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Tortera.rinto.broadcast.POSITION_CHANGED");
            filter.addAction("com.Tortera.rinto.broadcast.TRACK_CHANGED");
            filter.addAction("com.Tortera.rinto.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.Tortera.rinto.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Tortera.rinto.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.Tortera.rinto.Audio486227.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Tortera.rinto.Audio486227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Tortera.rinto.Audio486227.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Tortera.rinto.Audio486227.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Tortera.rinto.Audio486227.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        this.updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onServiceConnected starts the blink again on the next start.
        stopBlinking();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio486227_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToCache();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The cache connection is unbound on every stop, matching the unconditional bind in
        // onStart.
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
        // The title view and seek bar are dropped so the next start looks them up again. The
        // refresh spinner is collapsed.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A value of -1 means no toolbar color, so the control bar keeps its background. The tints are
     * still updated from selectedColor.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int selectedColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(selectedColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Moves the cursor first so the adapter returns the chosen row. Nothing plays if that row has
     * no item or no service is bound.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        } else {
            audioItem = null;
        }
        // The service receives this playlist and a play intent with the row index. Clearing
        // trackTitleView makes the next updatePlaybackUi refresh the title from the service.
        if ((audioItem != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.Tortera.rinto.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            this.trackTitleView = null;
            if (this.serviceBound) {
                this.updatePlaybackUi();
            } else {
                // Not yet bound, so the activity binds with the play intent. onServiceConnected
                // then redraws the controls.
                this.serviceBinding = true;
                bindService(playIntent, this.serviceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Nothing happens before the time view has been looked up. The view is made visible again so a
     * stop during the off phase does not leave it hidden.
     */
    private void stopBlinking() {
        if ((this.blinker != null) && (this.currentTimeView != null)) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The playlist is set as the manager's current playlist before the save starts, because the
     * intent carries only the file name.
     */
    private void savePlaylistToCache() {
        Intent saveIntent = new Intent("com.Tortera.rinto.Audio486227.PlaylistManager.action.SAVE", null, this, Audio486227_PlaylistManager.class);
        saveIntent.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME", "Audio486227_playlist.json");
        Audio486227_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    /**
     * Expands the refresh item's action view if the menu exists. Otherwise progressRunning stays
     * set so onCreateOptionsMenu starts it later.
     */
    private void showRefreshAction() {
        boolean needsStart;
        needsStart = true;
        if (this.refreshMenuItem != null) {
            needsStart = false;
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
        this.progressRunning = needsStart;
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressRunning = false;
    }

    /**
     * Redraws the control bar. With the service on this playlist: the seek bar is enabled with the
     * duration as its maximum, the title is refreshed if it is missing or shows no-track, position
     * and total are shown (-1 shows 0:00), and the progress updater starts while playing.
     * Otherwise the controls reset to 0:00 and no-track, and the list redraws.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up on every call, since onStop clears it.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    String currentTimeString;
                    int currentPosition = this.audioService.getPosition();
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        currentTimeString = TimeFormat.format(currentPosition);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTimeString = "0:00";
                    }
                    this.setCurrentTimeText(currentTimeString);
                    String totalTimeString;
                    int totalTime = this.audioService.getDuration();
                    if (totalTime != -1) {
                        totalTimeString = TimeFormat.format(totalTime);
                    } else {
                        totalTimeString = "0:00";
                    }
                    this.setTotalTimeText(totalTimeString);
                    if (this.audioService.isPlaying()) {
                        if (this.seekBar != null) {
                            this.seekBar.postDelayed(this.progressUpdater, 1000);
                        }
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    // A user drag seeks only while this playlist is the one playing. The time
                    // label follows the thumb either way.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int seekPosition, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (Audio486227.this.isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(seekPosition);
                                }
                                Audio486227.this.setCurrentTimeText(TimeFormat.format(seekPosition));
                            }
                        }
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView recyclerView = this.recyclerView;
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Hands savedPlaylist to the service together with the service's current track and player
     * state. If the service holds a different playlist, nothing changes. If it holds the same
     * playlist but not an equal one, the current row is taken from the service's playlist, or
     * found in savedPlaylist by item and then by URI. Example: the service plays the item with URI
     * X, and savedPlaylist has X at index 2, so index 2 becomes current.
     */
    private void preparePlayer(Playlist savedPlaylist) {
        if (audioService != null && savedPlaylist != null) {
            Playlist restoredPlaylist = audioService.getPlaylist();
            if (restoredPlaylist != null) {
                if (!restoredPlaylist.equalsPlaylist(playlist)) {
                    if (!restoredPlaylist.isSamePlaylist(savedPlaylist)) {
                        return;
                    }
                    int currentTrackIndex = restoredPlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.isSameTrack(restoredPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            int matchingTrackIndex = savedPlaylist.indexOf(currentItem);
                            if (matchingTrackIndex == -1) {
                                matchingTrackIndex = savedPlaylist.indexOfUri(currentItem.uri);
                            }
                            currentTrackIndex = matchingTrackIndex;
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    if (savedPlaylist.isValidIndex(currentTrackIndex)) {
                        savedPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The player state is copied even when the playlists are equal, so the rows show
                // whether the service is playing or paused.
                savedPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(savedPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected void setContentView() {
        super.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

}
