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

/**
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread.
 * Each stage is stored as a status in shared preferences, and results go out as local broadcasts.
 */
public class Audio486227_PlaylistManager extends IntentService
{
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it outlives a single service instance. It is replaced only after a successful load
   * or expand.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker.
   */
  private volatile PlaylistStatus status;
  private volatile Playlist.PlaylistLoader loader = null;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile boolean cancelled;

  public Audio486227_PlaylistManager()
  {
    super("Audio486227_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
  }

  /**
   * paramLong is the maximum age in ms, and 0 or less skips the age check. Returns null when the
   * playlist is stale, missing, unreadable, cancelled or failed. The cancelled path leaves the
   * status unchanged.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist localPlaylist = null;
    PlaylistStatus localPlaylistStatus;
    if (this.loader != null)
    {
      try
      {
        long l1 = System.currentTimeMillis();
        this.loader.load(this, paramString);
        if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
        {
          // Age is now minus the stored timestamp. A negative age counts as stale too. For
          // example, with one day (86,400,000 ms) allowed, a playlist saved 25 hours ago is stale.
          long l2 = l1 - this.loader.timestamp;
          // a playlist older than the allowed age is not used
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          localPlaylist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(localPlaylist);
          return localPlaylist;
        }
        if (this.loader.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }

  /**
   * A null or empty name skips saving, but still sets ERROR_SAVING and broadcasts an error.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME", paramString);
        this.broadcastManager.sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  /**
   * commit() writes synchronously, so readStatus in other components sees the new value at once.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.Tortera.rinto.Audio486227.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }

  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(getActionPrefix() + "broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    // Reads the status field, so setStatus must run before this for the extra to be current.
    localIntent.putExtra("com.Tortera.rinto.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.Tortera.rinto.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  public static String getActionPrefix()
  {
    return "com.Tortera.rinto.Audio486227.PlaylistManager.";
  }

  /**
   * A max age of 0 disables the age check. Without this extra, onHandleIntent defaults to one day.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent(getActionPrefix() + "action.LOAD", null, paramContext, Audio486227_PlaylistManager.class);
    localIntent.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.Tortera.rinto.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localObject = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.Tortera.rinto.Audio486227.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localObject = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localObject;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * A running save is left to finish. Only loading and expanding are cancelled.
   */
  public void onDestroy()
  {
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning() == true) || (this.loader.isPending() == true)))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning() == true) || (this.expander.isPending() == true)))
      this.expander.cancel();
    super.onDestroy();
  }

  /**
   * CANCEL is handled here on the main thread. onHandleIntent runs queued intents one at a time,
   * so it would only see the cancel after the current work ends. The intent is still passed on and
   * queued, and onHandleIntent ignores it.
   */
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && ((getActionPrefix() + "action.CANCEL").equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }

  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      if ((getActionPrefix() + "action.LOAD").equals(str1))
      {
        setStatus(PlaylistStatus.LOADING);
        String str4 = paramIntent.getStringExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME");
        long l = paramIntent.getLongExtra("com.Tortera.rinto.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str4 == null) || ("".equals(str4)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str4, null);
          return;
        }
        Playlist localPlaylist3 = loadPlaylist(str4, l);
        // Checked after loading so a cancel that arrives mid-load wins over the result.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str4, null);
          return;
        }
        // The broadcast carries the status that loadPlaylist set, such as STALE or NOT_FOUND, so
        // receivers can tell why nothing was loaded.
        if (localPlaylist3 == null)
        {
          Intent localIntent3 = new Intent();
          localIntent3.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
          localIntent3.addCategory("android.intent.category.DEFAULT");
          localIntent3.putExtra("com.Tortera.rinto.PlaylistManager.extra.STATUS", this.status.name());
          localIntent3.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME", str4);
          this.broadcastManager.sendBroadcast(localIntent3);
          return;
        }
        if (localPlaylist3 != null)
        {
          Intent localIntent4 = new Intent();
          localIntent4.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
          localIntent4.addCategory("android.intent.category.DEFAULT");
          // Set before broadcasting so receivers calling getCurrentPlaylist see the new playlist.
          currentPlaylist = localPlaylist3;
          localIntent4.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME", str4);
          localIntent4.putExtra("com.Tortera.rinto.PlaylistManager.extra.PLAYLIST_ID", localPlaylist3.id);
          this.broadcastManager.sendBroadcast(localIntent4);
        }
        return;
      }
      // Builds a new playlist from the current one plus tracks from four string-array resources.
      // Their ids come from extras and default to 0. Id, name, options, mode, flags and extras are
      // copied over.
      if ((getActionPrefix() + "action.EXPAND").equals(str1))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist1 = currentPlaylist;
        if (localPlaylist1 != null)
        {
          String str2 = localPlaylist1.id;
          int i = paramIntent.getIntExtra("com.Tortera.rinto.PlaylistManager.extra.FILES_RES_ID", 0);
          int j = paramIntent.getIntExtra("com.Tortera.rinto.PlaylistManager.extra.TITLES_RES_ID", 0);
          int k = paramIntent.getIntExtra("com.Tortera.rinto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int m = paramIntent.getIntExtra("com.Tortera.rinto.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String str3 = paramIntent.getStringExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME");
          int n = 0;
          // Saving after expanding needs SAVE_AFTER_EXPANDING. A null filename passes this check,
          // and savePlaylist then reports it as an error.
          if (!"".equals(str3))
            if (paramIntent.getBooleanExtra("com.Tortera.rinto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
              n = 1;
          Object localObject = null;
          Resources localResources = null;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylist1.id);
            return;
          }
          else
          {
            localResources = null;
            if (localPlaylist1 != null)
            {
              localResources = getResources();
              localObject = null;
              if (localResources != null)
              {
                this.expander = new Playlist.PlaylistBuilder(localPlaylist1.id, localPlaylist1.name);
                localObject = null;
                if (this.expander != null)
                {
                  String[] arrayOfString1 = localResources.getStringArray(i);
                  String[] arrayOfString2 = localResources.getStringArray(j);
                  String[] arrayOfString3 = localResources.getStringArray(k);
                  String[] arrayOfString4 = localResources.getStringArray(m);
                  Playlist.PlaylistBuilder localPlaylistBuilder1 = this.expander;
                  localPlaylistBuilder1.options = localPlaylist1.options;
                  localPlaylistBuilder1.ownerClass = localPlaylist1.ownerClass;
                  localPlaylistBuilder1.mode = localPlaylist1.mode;
                  localPlaylistBuilder1.flags = localPlaylist1.flags;
                  localPlaylistBuilder1.extras = localPlaylist1.extras;
                  Playlist.PlaylistBuilder localPlaylistBuilder2 = localPlaylistBuilder1.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4);
                  localObject = localPlaylistBuilder2.build();
                }
              }
            }
          }
          // A cancel during building wins over the built result.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, str2);
            return;
          }
          if (localObject == null)
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, str2);
            return;
          }
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded((Playlist)localObject);
          if (localObject != null)
          {
            Intent localIntent2 = new Intent();
            localIntent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            localIntent2.addCategory("android.intent.category.DEFAULT");
            // Replaced before broadcasting, as for a load.
            currentPlaylist = (Playlist)localObject;
            localIntent2.putExtra("com.Tortera.rinto.PlaylistManager.extra.PLAYLIST_ID", ((Playlist)localObject).id);
            this.broadcastManager.sendBroadcast(localIntent2);
          }
          // The save runs after the EXPANDED broadcast, so the final status is SAVED or
          // ERROR_SAVING.
          if (n != 0)
          {
            savePlaylist((Playlist)localObject, str3);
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
      else if ((getActionPrefix() + "action.SAVE").equals(str1))
      {
        // Saves the static current playlist. A null playlist or filename ends as ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        String str5 = paramIntent.getStringExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, str5);
      }
      else if ((getActionPrefix() + "action.CANCEL").equals(str1));
    }
  }
}
