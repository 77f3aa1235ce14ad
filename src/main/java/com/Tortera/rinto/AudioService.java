/*
 * Runs one MediaPlayer over the current playlist and keeps the screens informed. Commands arrive
 * as start intents in onStartCommand; play prepares a player asynchronously and onPrepared starts
 * it. onCompletion moves on through the playlist, and onError or a failed setup stops everything
 * through fail. Every state change goes through setPlayerState, which copies it into the playlist,
 * broadcasts it and refreshes the notification. Playlist managers hand loaded playlists in through
 * the static running instance, posted onto the main-thread handler.
 */
package com.Tortera.rinto;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist that the screens hand to it, one track at a time, with a MediaPlayer. The
 * screens bind it for its getters and start it with the actions that get...Action() return; it
 * reports its state, position, now-playing text, track changes and errors by local broadcast and
 * shows a notification while it plays, which opens the screen that owns the playlist. A track is
 * an asset under the playlist's folder, a file that the audio cache holds, or a URL, which is
 * streamed.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** Broadcast by name in the STATE extra of STATE_CHANGED. */
    public enum PlayerState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PREFIX = "com.Tortera.rinto.audio.action.";
    private static final String BROADCAST_PREFIX = "com.Tortera.rinto.broadcast.";
    private static final String EXTRA_PREFIX = "com.Tortera.rinto.extra.";
    private static final String CHANNEL_ID = "com.Tortera.rinto.audio";
    private static final int NOTIFICATION_ID = 486200;

    /** The instance that is running, for the playlist managers' static calls. */
    private static AudioService running;

    /**
     * With autoStart set, the playlist that a play intent named by its id is being loaded by its
     * manager, and track startIndex plays as soon as the manager hands it over. A screen that
     * hands its own playlist resets both.
     */
    public int startIndex;
    private boolean autoStart;
    private String pendingPlaylistId;

    /**
     * Screens share this object by reference: getPlaylist hands it out, setPlaylist replaces it,
     * and setPlayerState writes its playerState.
     */
    private Playlist playlist;
    /**
     * Kept apart from the playlist's current index. takePlaylist uses it to find the playing track
     * in a replacement list, and a resume checks that the track still matches.
     */
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlayerState playerState = PlayerState.Stopped;
    /**
     * setDataSource sets this when the player reads item.uri over the network. It is not cleared
     * on stop, which is why isStreaming also checks currentItem.
     */
    private boolean streaming;
    /**
     * Created in onCreate on the main thread, so runnables posted to it run there.
     */
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /** A manager has loaded a saved playlist. */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** A manager has expanded a playlist. */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /** The managers call from their worker thread; the playlist reaches the service on its own. */
    private static void handOver(final Playlist newPlaylist) {
        // Read once into a local so the posted runnable uses the instance seen now. With no
        // running service or a null playlist, the hand-over is dropped.
        final AudioService service = running;
        if (service != null && newPlaylist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(newPlaylist);
                }
            });
        }
    }

    /**
     * The playlist that a pending play intent waits for starts playing. A copy of the playlist
     * that the service holds replaces it, pointed at the track that is playing.
     */
    private void takePlaylist(Playlist newPlaylist) {
        // The playlist that onPlayIntent waits for has arrived. It replaces any current one and
        // startIndex plays.
        if (autoStart && newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId)) {
            autoStart = false;
            playlist = newPlaylist;
            play(startIndex);
        } else if (playlist != null && playlist != newPlaylist && playlist.isSamePlaylist(newPlaylist)) {
            // With no current item the index is -1. If isValidIndex rejects the index, the copy
            // keeps its own current index.
            int index = currentItem != null ? newPlaylist.indexOf(currentItem) : -1;
            if (newPlaylist.isValidIndex(index)) {
                newPlaylist.setCurrentIndex(index);
            }
            newPlaylist.playerState = playerState;
            playlist = newPlaylist;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onDestroy clears this only if it still points to this instance, so the static hand-over
        // always reaches the live service.
        running = this;
        handler = new Handler();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            onPlayIntent(intent);
        } else if (getPauseAction().equals(action)) {
            // Pause applies only while playing. While Preparing the player hasn't started yet, so
            // the intent is ignored.
            if (playerState == PlayerState.Playing) {
                player.pause();
                setPlayerState(PlayerState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action) && playlist != null) {
            // Next passes MANUAL, where onCompletion passes COMPLETED. The result of advance is
            // ignored, and play stops the service if the new index is invalid.
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            play(playlist.getCurrentIndex());
        } else if (getPrevAction().equals(action) && playlist != null) {
            playlist.previous();
            play(playlist.getCurrentIndex());
        }
        // With START_NOT_STICKY, a killed process doesn't recreate the service until a screen
        // starts it again.
        return START_NOT_STICKY;
    }

    /**
     * Plays the track of TRACK_INDEX, or resumes it when it is the paused one. A play intent that
     * names another playlist by PLAYLIST_ID, as the audio cache sends after a download, has that
     * playlist loaded through PLAYLIST_LOAD_INTENT first.
     */
    private void onPlayIntent(Intent intent) {
        // Without TRACK_INDEX the playlist's current index is used, or 0 when there is no
        // playlist.
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        // A load happens only when both extras are present and the named playlist isn't the one
        // already held. The index is kept in startIndex for takePlaylist.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            startIndex = index;
            try {
                loadIntent.send();
                // autoStart is set only after send succeeds, so a cancelled PendingIntent leaves
                // no playlist waiting.
                autoStart = true;
            } catch (PendingIntent.CanceledException e) {
                autoStart = false;
            }
        } else if (playerState == PlayerState.Paused && playlist != null && playlist.isCurrentIndex(index)
                && currentItem.isSameAs(playlist.getItem(index))) {
            player.start();
            setPlayerState(PlayerState.Playing);
        } else {
            play(index);
        }
    }

    /** Prepares the playlist's track at index; it starts once prepared. */
    private void play(int index) {
        // No playlist or an invalid index is treated as the end: everything stops, the service
        // included.
        if (playlist == null || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        // The old player is released before a new one is built, so at most one MediaPlayer exists
        // at a time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getCurrentItem();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(currentItem);
            // prepareAsync returns at once. Later, onPrepared starts playback or onError reports
            // the failure.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A source that can't be opened, such as a missing asset, stops playback and
            // broadcasts ERROR. No TRACK_CHANGED is sent.
            fail();
            return;
        }
        // These go out only once the source is set, in this order: TRACK_CHANGED with the index,
        // the now-playing text, then the Preparing state.
        Intent trackChanged = new Intent(BROADCAST_PREFIX + "TRACK_CHANGED");
        trackChanged.putExtra(EXTRA_PREFIX + "TRACK_INDEX", index);
        broadcastManager.sendBroadcast(trackChanged);
        broadcastNowPlayingText();
        setPlayerState(PlayerState.Preparing);
    }

    /**
     * An asset path is the playlist's folder and the item's URI ("sounds" and "a.mp3" give
     * "sounds/a.mp3"); without a folder it is the URI alone.
     */
    private void setDataSource(AudioItem item) throws IOException {
        AudioCacheManager cache = AudioCacheService.running();
        // A cache entry is used only if its file still exists on disk; otherwise the URI is
        // streamed.
        String cachedFile = cache != null && cache.isCached(item.uri) ? cache.getCachePath(item.uri) : null;
        streaming = false;
        if (item.isAsset()) {
            String folder = playlist.folder;
            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
            AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
            try {
                // The setDataSource overload that takes an AssetFileDescriptor exists from API 24.
                // Older devices pass the file descriptor with its offset and length, because the
                // asset is a slice of a larger file.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    player.setDataSource(descriptor);
                } else {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                }
            } finally {
                // The descriptor is closed once setDataSource returns, and also when it throws.
                descriptor.close();
            }
        } else if (cachedFile != null && new File(cachedFile).exists()) {
            player.setDataSource(cachedFile);
        } else {
            streaming = true;
            player.setDataSource(item.uri);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setPlayerState(PlayerState.Playing);
    }

    /** The playlist moves on as its repeat mode says; at its end the service stops. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer doesn't also call
        // onCompletion.
        return true;
    }

    /** Stops, then tells the screens which track could not be played. */
    private void fail() {
        // Read before stop, because stop clears currentItem and the text would then be empty.
        String title = getNowPlayingText();
        stop();
        Intent error = new Intent(BROADCAST_PREFIX + "ERROR");
        error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.audio_service_error, title));
        broadcastManager.sendBroadcast(error);
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setPlayerState(PlayerState.Stopped);
        broadcastNowPlayingText();
        // stopSelf ends the started service; a screen that is still bound keeps it alive until it
        // unbinds.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setPlayerState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent stateChanged = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        stateChanged.putExtra(EXTRA_PREFIX + "STATE", state.name());
        // PLAYER_TYPE is always 0 from this service.
        stateChanged.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(stateChanged);
        updateNotification();
    }

    private void broadcastNowPlayingText() {
        Intent textChanged = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        textChanged.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(textChanged);
    }

    /**
     * Shown from Preparing to Paused with the now-playing text; a tap opens the screen that owns
     * the playlist, else the app.
     */
    private void updateNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (playerState == PlayerState.Stopped) {
            manager.cancel(NOTIFICATION_ID);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does no harm, so from Android 8 the channel
            // is created on every update.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // The owning screen opens with a fromNotification extra set to true. Without an owner
        // class the app's launch intent is used, and if that is null the notification has no tap
        // action.
        Intent launch = playlist != null && playlist.ownerClass != null
                ? new Intent().setClassName(this, playlist.ownerClass).putExtra("fromNotification", true)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(playerState == PlayerState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setOngoing(playerState != PlayerState.Paused);
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPrevAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /** The track that is prepared or playing; null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The title of the current track, else its URI; empty when stopped. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** A prepared track: playing or paused. */
    public boolean hasTrack() {
        return playerState == PlayerState.Playing || playerState == PlayerState.Paused;
    }

    /** In milliseconds; -1 without a prepared track. */
    public int getPosition() {
        // In the Preparing and Stopped states the player is never queried.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** In milliseconds; -1 without a prepared track. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            // POSITION_CHANGED carries the requested position and is sent right after seekTo is
            // called. Seeks while Preparing or Stopped are ignored.
            player.seekTo(position);
            Intent positionChanged = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            positionChanged.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            broadcastManager.sendBroadcast(positionChanged);
        }
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    /** The current track comes from the network rather than from an asset or a file. */
    public boolean isStreaming() {
        return currentItem != null && streaming;
    }
}
