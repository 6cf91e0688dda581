/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time, and reports each
 * outcome through local broadcasts. onHandleIntent picks a branch by action: LOAD reads a file
 * through Playlist.Loader into the static currentPlaylist, EXPAND builds a new playlist from
 * string-array resources using the current one as a template, and SAVE writes currentPlaylist to a
 * file. Every status change goes through setStatus, which keeps it in a field and also writes it
 * to shared preferences, so static helpers such as isLoading and isSaving can read it from other
 * components. CANCEL is acted on in onStartCommand on the main thread, so it can reach a job
 * already running on the worker thread.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1602903000_b78a50d052_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives any one service instance: LOAD and EXPAND replace it on success, while
   * EXPAND and SAVE read it as their input.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it on
   * the worker thread; nothing resets it, so it stays set until the instance is destroyed.
   */
  private volatile boolean cancelled;
  /**
   * Replaced by each expand, so a cancel only reaches the most recent expander.
   */
  private volatile Playlist.Expander expander;
  /**
   * Replaced by each load and save, so a cancel only reaches the most recent loader.
   */
  private volatile Playlist.Loader loader;
  private LocalBroadcastManager broadcastManager;
  /**
   * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it to
   * fill their STATUS extra, so it must be set before they are sent.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audioplayer_1602903000_b78a50d052_PlaylistManager()
  {
    // IntentService uses this name for its worker thread.
    super("Audioplayer_1602903000_b78a50d052_PlaylistManager");
  }

  /**
   * Builds an explicit LOAD intent addressed to this service, carrying the file to read.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.peltevex.SholawatSyaikhonaMp3Offline262.Audioplayer_1602903000_b78a50d052.PlaylistManager.action.LOAD", null, context, Audioplayer_1602903000_b78a50d052_PlaylistManager.class);
    intent.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.PlaylistManager.extra.FILENAME", filename);

    // A max age of 0 never marks the saved playlist as stale
    intent.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

    return intent;
  }

  /**
   * Returns null when the read is cancelled, fails or is stale, or the file is missing or
   * unreadable. Only a fresh playlist is passed to AudioService. On cancel the status
   * is left as the caller set it.
   */
  private Playlist loadPlaylist(String filename, long max_age_in_millisecs)
  {
    Playlist playlist = null;

    // Stored in the field before opening so that onStartCommand and onDestroy can cancel the read
    // in progress.
    this.loader = new Playlist.Loader();

    try
    {
      // Taken before the open, so the age is measured from when the read began.
      long now = System.currentTimeMillis();

      this.loader.open(this, filename);

      if (this.loader.isCancelled())
      {
        return playlist;
      }
      if (this.loader.isFailed())
      {
        return playlist;
      }
      // A negative age means the saved timestamp is later than now; the check below treats that as
      // stale too.
      long time_since_last_saved = now - this.loader.timestamp;

      // With the default 86400000 ms limit, a file saved 25 hours ago gives 90000000, which
      // exceeds the limit, so the status becomes STALE and null is returned.
      if ((max_age_in_millisecs > 0L) && ((time_since_last_saved < 0L) || (time_since_last_saved > max_age_in_millisecs)))
      {
        setStatus(PlaylistStatus.STALE);
        return playlist;
      }
      playlist = this.loader.getPlaylist(this);

      setStatus(PlaylistStatus.FRESH);

      // AudioService is told here, before onHandleIntent replaces currentPlaylist and broadcasts
      // the load.
      AudioService.onPlaylistLoaded(playlist);
    }
    catch (FileNotFoundException ex)
    {
      // This catch must stay ahead of the IOException one, because FileNotFoundException is a
      // subclass and would otherwise be swallowed as ERROR_LOADING.
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  /**
   * Returns UNKNOWN until any status has been stored; stored values come from saveStatus, which
   * writes an enum constant name that valueOf turns back into the constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // It must use the same preferences name as saveStatus.
    SharedPreferences settings = context.getSharedPreferences("com.peltevex.SholawatSyaikhonaMp3Offline262.Audioplayer_1602903000_b78a50d052.PlaylistManager", Context.MODE_PRIVATE);

    if ((settings != null) && 
      (settings.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  public static String getActionPrefix()
  {
    // Broadcast actions are this prefix plus "broadcast." and a name, so receivers must register
    // with the same prefix.
    return "com.peltevex.SholawatSyaikhonaMp3Offline262.Audioplayer_1602903000_b78a50d052.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist, or a null or empty filename, ends as ERROR_SAVING with an error broadcast,
    // and nothing is written.
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);

      broadcastError(filename, null);

      return;
    }

    setStatus(PlaylistStatus.SAVING);

    // Kept in the field while writing; onDestroy leaves a loader alone while the status is SAVING.
    this.loader = new Playlist.Loader(playlist);

    try
    {
      this.loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Every transition passes through here so the field and the persisted value stay equal.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    saveStatus("STATUS", status);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.PlaylistManager.extra.FILENAME", filename);

    this.broadcastManager.sendBroadcast(intent);
  }

  private void saveStatus(String key, PlaylistStatus status)
  {
    SharedPreferences settings = getSharedPreferences("com.peltevex.SholawatSyaikhonaMp3Offline262.Audioplayer_1602903000_b78a50d052.PlaylistManager", Context.MODE_PRIVATE);

    if (settings == null) {
      return;
    }
    SharedPreferences.Editor editor = settings.edit();

    if (editor == null) {
      return;
    }
    editor.putString(key, status.name());
    // commit writes synchronously, so a readStatus call made right after sees the new value.
    editor.commit();
  }

  /**
   * The STATUS extra is taken from the current status, so callers set the error status first.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.PlaylistManager.extra.STATUS", this.status.name());

    if (filename != null) {
      intent.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }

    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING also counts as loading.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * EXPANDING also counts as saving.
   */
  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    // Created before any onHandleIntent call; every broadcast method depends on it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is never cancelled on destroy; only a pending or running load is marked
    // cancelled.
    if (this.status != PlaylistStatus.SAVING) {
      if ((this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      {
        this.loader.state = Playlist.Loader.LoaderState.CANCELLED;
      }

    }

    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
    {
      this.expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();

    if ("com.peltevex.SholawatSyaikhonaMp3Offline262.Audioplayer_1602903000_b78a50d052.PlaylistManager.action.LOAD".equals(action))
    {
      // Set before validation, so a missing filename still moves the status from LOADING to
      // ERROR_LOADING.
      setStatus(PlaylistStatus.LOADING);

      String filename = intent.getStringExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.PlaylistManager.extra.FILENAME");
      // When the extra is missing the limit defaults to 24 hours; intents from createLoadIntent
      // always pass 0, which turns the check off.
      long max_age_in_millisecs = intent.getLongExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);

        return;
      }
      Playlist playlist = loadPlaylist(filename, max_age_in_millisecs);

      // Checked after the read, so a cancel that arrived while loading wins over a successful
      // result; an expander cancelled earlier in this instance also counts.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);

        return;
      }

      if (playlist != null)
      {
        if (playlist != null) {
          Intent intentLoaded = new Intent();
          intentLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
          intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);

          // currentPlaylist is replaced only on success; a failed load keeps the earlier playlist.
          currentPlaylist = playlist;

          intentLoaded.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.PlaylistManager.extra.FILENAME", filename);
          intentLoaded.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

          this.broadcastManager.sendBroadcast(intentLoaded);
        }
      }
      else {
        Intent intentNotLoaded = new Intent();
        intentNotLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);

        // STATUS tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
        // if the read was cancelled.
        intentNotLoaded.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.PlaylistManager.extra.STATUS", this.status.name());

        intentNotLoaded.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.PlaylistManager.extra.FILENAME", filename);

        this.broadcastManager.sendBroadcast(intentNotLoaded);
      }
      return;
    }
    if ("com.peltevex.SholawatSyaikhonaMp3Offline262.Audioplayer_1602903000_b78a50d052.PlaylistManager.action.EXPAND".equals(action))
    {
      // Expansion needs a current playlist, whose id, title and metadata seed the new one.
      setStatus(PlaylistStatus.EXPANDING);

      Playlist original = currentPlaylist;

      if (original == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);

        broadcastError(null, null);

        return;
      }

      String playlistId = original.id;

      // Each resource id defaults to 0 when its extra is missing.
      int files_res_id = intent.getIntExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.PlaylistManager.extra.FILES_RES_ID", 0);
      int titles_res_id = intent.getIntExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptions_res_id = intent.getIntExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int track_types_res_id = intent.getIntExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String filename = intent.getStringExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.PlaylistManager.extra.FILENAME");

      boolean save_after_expanding = false;

      // Only an empty filename turns saving off here; a null filename still reads the flag, and
      // savePlaylist then rejects it with ERROR_SAVING.
      if ("".equals(filename))
      {
        save_after_expanding = false;
      }
      else {
        save_after_expanding = intent.getBooleanExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
      }

      Playlist playlist = null;

      if (this.cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

        broadcastError(null, original.id);

        return;
      }
      else if (original != null)
      {
        Resources resources = getResources();

        if (resources != null)
        {
          // The expanded playlist keeps the id and title of the original, and the lines below copy
          // its other metadata.
          this.expander = new Playlist.Expander(original.id, original.title);

          if (this.expander != null)
          {
            String[] files = resources.getStringArray(files_res_id);
            String[] titles = resources.getStringArray(titles_res_id);
            String[] descriptions = resources.getStringArray(descriptions_res_id);
            String[] track_types = resources.getStringArray(track_types_res_id);

            this.expander.description = original.description;
            this.expander.author = original.author;
            this.expander.category = original.category;
            this.expander.artwork = original.artwork;

            // The four arrays are handed over in this order: files, titles, descriptions, track
            // types.
            playlist = this.expander.expand(files, titles, descriptions, track_types).build();
          }

        }

      }

      // A cancel during expand discards the result, even if a playlist was built.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

        broadcastError(null, playlistId);

        return;
      }

      if (playlist != null) {
        setStatus(PlaylistStatus.EXPANDED);

        // AudioService receives the expanded playlist before it replaces currentPlaylist.
        AudioService.onPlaylistExpanded(playlist);

        if (playlist != null) {
          Intent intentExpanded = new Intent();
          intentExpanded.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
          intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);

          currentPlaylist = playlist;

          intentExpanded.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

          this.broadcastManager.sendBroadcast(intentExpanded);
        }

        // Saving happens after the expanded broadcast, so the status then moves on from EXPANDED
        // to SAVING and then SAVED or ERROR_SAVING.
        if (save_after_expanding) {
          savePlaylist(playlist, filename);

        }

      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);

        broadcastError(null, playlistId);

        return;
      }
    }
    else if ("com.peltevex.SholawatSyaikhonaMp3Offline262.Audioplayer_1602903000_b78a50d052.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);

      String filename = intent.getStringExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.PlaylistManager.extra.FILENAME");

      // Saves whatever playlist was last loaded, expanded or set through setCurrentPlaylist.
      savePlaylist(currentPlaylist, filename);

      return;
    }

    // By the time CANCEL reaches the worker thread, onStartCommand has already acted on it, so
    // nothing is left to do here.
    if ("com.peltevex.SholawatSyaikhonaMp3Offline262.Audioplayer_1602903000_b78a50d052.PlaylistManager.action.CANCEL".equals(action))
      return;
  }

  /**
   * Runs on the main thread, so CANCEL takes effect even while onHandleIntent is busy with another
   * intent.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      if ("com.peltevex.SholawatSyaikhonaMp3Offline262.Audioplayer_1602903000_b78a50d052.PlaylistManager.action.CANCEL".equals(intent.getAction()))
      {
        this.cancelled = true;

        if (this.loader != null) {
          this.loader.state = Playlist.Loader.LoaderState.CANCELLED;
        }
        if (this.expander != null) {
          this.expander.cancel();
        }
        // Stops the service, which makes onDestroy cancel the pending work; the intent is still
        // passed on and queued below.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
