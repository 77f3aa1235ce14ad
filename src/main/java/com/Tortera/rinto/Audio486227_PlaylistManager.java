/*
 * A background IntentService that loads, expands and saves a playlist on its worker thread, and
 * reports progress through a status string committed to private SharedPreferences and through
 * local broadcasts. onHandleIntent dispatches on action strings built from getActionPrefix. LOAD
 * stores the loaded playlist in the static currentPlaylist. EXPAND rebuilds that playlist with
 * tracks from string-array resources and can then save it. SAVE writes currentPlaylist to a file.
 * CANCEL is acted on in onStartCommand on the main thread by setting flags that the worker checks
 * after loading or expanding. The static helpers read the persisted status so other components can
 * query progress without binding to the service.
 */
package com.Tortera.rinto;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio486227_PlaylistManager extends IntentService
{
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it outlives the service instance and is shared with callers of getCurrentPlaylist
   * and setCurrentPlaylist. It is replaced after each successful LOAD or EXPAND.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread.
   */
  private volatile PlaylistStatus status;
  private volatile Playlist.PlaylistLoader loader = null;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Only ever set to true, so after a CANCEL every later LOAD or EXPAND handled by this instance
   * reports cancellation.
   */
  private volatile boolean cancelled;

  public Audio486227_PlaylistManager()
  {
    super("Audio486227_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
  }

  /**
   * maxAgeMillis is the maximum age in ms, and 0 or less skips the age check. Returns null when the
   * playlist is stale, missing, unreadable, cancelled or failed. The cancelled path leaves the
   * status unchanged.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    PlaylistStatus errorStatus;
    if (this.loader != null)
    {
      try
      {
        // The time is taken before loading, so the age is measured from when the load started.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
        {
          long age = now - this.loader.timestamp;
          // a playlist older than the allowed age is not used
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is notified before onHandleIntent sets currentPlaylist and sends the
          // broadcast.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        if (this.loader.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String fileName)
  {
    // A null playlist or an empty or null name falls through to ERROR_SAVING and an error
    // broadcast, just as an IOException does.
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcast = new Intent();
        // The success broadcast carries only the file name, not a playlist id.
        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(broadcast);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * commit writes synchronously, so a readStatus call made right after this returns sees the new
   * value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.Tortera.rinto.Audio486227.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * The status extra is whatever was set last, so callers set the error status before calling
   * this.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra("com.Tortera.rinto.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      broadcast.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      broadcast.putExtra("com.Tortera.rinto.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(broadcast);
  }

  public static String getActionPrefix()
  {
    return "com.Tortera.rinto.Audio486227.PlaylistManager.";
  }

  /**
   * A max age of 0 turns off the staleness check. Intents built without this extra get a one-day
   * default in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio486227_PlaylistManager.class);
    intent.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.Tortera.rinto.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus constant.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.Tortera.rinto.Audio486227.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return result;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist currentPlaylistValue)
  {
    currentPlaylist = currentPlaylistValue;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus current = readStatus(wrapper);
    return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus current = readStatus(wrapper);
    return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
  }

  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  public void onDestroy()
  {
    // Pending or running loads are cancelled, but not while a save is in progress, so a save is
    // allowed to finish.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning() == true) || (this.loader.isPending() == true)))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning() == true) || (this.expander.isPending() == true)))
      this.expander.cancel();
    super.onDestroy();
  }

  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so the flags take effect while an
    // earlier intent is still being handled. The CANCEL intent is still passed to super and
    // reaches onHandleIntent, which does nothing with it.
    if ((intent != null) && ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ((getActionPrefix() + "action.LOAD").equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME");
        long maxAgeMillis = intent.getLongExtra("com.Tortera.rinto.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
        // Checked after the load because the cancellation flags can change while it runs. The
        // cancellation status overrides any STALE or NOT_FOUND that loadPlaylist set.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
        // ERROR_LOADING, and it is passed on so receivers can tell the cases apart.
        if (playlist == null)
        {
          Intent broadcast = new Intent();
          broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
          broadcast.addCategory("android.intent.category.DEFAULT");
          broadcast.putExtra("com.Tortera.rinto.PlaylistManager.extra.STATUS", this.status.name());
          broadcast.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME", fileName);
          this.broadcastManager.sendBroadcast(broadcast);
          return;
        }
        if (playlist != null)
        {
          Intent broadcast = new Intent();
          broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
          broadcast.addCategory("android.intent.category.DEFAULT");
          // currentPlaylist is set before sending, so receivers that call getCurrentPlaylist see
          // the new playlist.
          currentPlaylist = playlist;
          broadcast.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME", fileName);
          broadcast.putExtra("com.Tortera.rinto.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.broadcastManager.sendBroadcast(broadcast);
        }
        return;
      }
      if ((getActionPrefix() + "action.EXPAND").equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND works only on a playlist already stored by LOAD, EXPAND or setCurrentPlaylist,
        // and otherwise ends with ERROR_EXPANDING.
        Playlist source = currentPlaylist;
        if (source != null)
        {
          String sourceId = source.id;
          // Each resource id defaults to 0, which is not a valid resource, so getStringArray would
          // throw if an id is missing.
          int filesResId = intent.getIntExtra("com.Tortera.rinto.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.Tortera.rinto.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.Tortera.rinto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.Tortera.rinto.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME");
          boolean saveAfterExpanding = false;
          // A null file name passes this test, because "".equals(null) is false, and a later save
          // then ends in ERROR_SAVING.
          if (!"".equals(fileName))
            if (intent.getBooleanExtra("com.Tortera.rinto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
              saveAfterExpanding = true;
          Playlist expanded = null;
          Resources resources = null;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            return;
          }
          else
          {
            resources = null;
            if (source != null)
            {
              resources = getResources();
              expanded = null;
              if (resources != null)
              {
                this.expander = new Playlist.PlaylistBuilder(source.id, source.name);
                expanded = null;
                if (this.expander != null)
                {
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  Playlist.PlaylistBuilder builder = this.expander;
                  // Carries the source's settings over so the expanded playlist differs from it
                  // only in its tracks. The id and name are passed to the builder constructor.
                  builder.options = source.options;
                  builder.ownerClass = source.ownerClass;
                  builder.mode = source.mode;
                  builder.flags = source.flags;
                  builder.extras = source.extras;
                  expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          }
          // Cancellation can arrive while the builder runs. It is checked before the null result,
          // so a cancelled build reports CANCELLED_EXPANDING rather than an error.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourceId);
            return;
          }
          if (expanded == null)
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, sourceId);
            return;
          }
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expanded);
          if (expanded != null)
          {
            Intent broadcast = new Intent();
            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            // The expanded playlist replaces the source as currentPlaylist before the broadcast
            // goes out.
            currentPlaylist = expanded;
            broadcast.putExtra("com.Tortera.rinto.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            this.broadcastManager.sendBroadcast(broadcast);
          }
          if (saveAfterExpanding)
          {
            // Saving happens after the expanded broadcast, so receivers get PLAYLIST_EXPANDED
            // first and then PLAYLIST_SAVED or ERROR.
            savePlaylist(expanded, fileName);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
      }
      else if ((getActionPrefix() + "action.SAVE").equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever currentPlaylist holds. When it is null, savePlaylist reports
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME"));
      }
      else if ((getActionPrefix() + "action.CANCEL").equals(action));
    }
  }
}
