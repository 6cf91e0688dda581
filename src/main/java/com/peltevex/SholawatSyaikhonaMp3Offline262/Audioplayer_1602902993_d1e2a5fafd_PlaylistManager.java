/*
 * Handles playlist requests on a background worker thread: loading one from a file, expanding the
 * current one from string-array resources, saving it, and cancelling the work in progress. Each
 * request moves through PlaylistStatus values via setStatus, which keeps the value in memory and
 * in private shared preferences, so the static readStatus, isLoading, isExpanding and isSaving
 * helpers can report progress to other components. Results go out as local broadcasts carrying
 * filename, playlist id or status extras. The playlist itself lives in the static currentPlaylist
 * field: a successful load fills it, expand reads and replaces it, and save writes it. Cancel
 * intents are caught in onStartCommand on the main thread and set flags that onHandleIntent checks
 * after each step.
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

/**
 * Loads, expands and saves playlists in the background and reports the
 * outcome through local broadcasts.
 */
public class Audioplayer_1602902993_d1e2a5fafd_PlaylistManager extends IntentService {
  // Intent actions
  private static final String ACTION_LOAD = "com.peltevex.SholawatSyaikhonaMp3Offline262.Audioplayer_1602902993_d1e2a5fafd.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.peltevex.SholawatSyaikhonaMp3Offline262.Audioplayer_1602902993_d1e2a5fafd.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.peltevex.SholawatSyaikhonaMp3Offline262.Audioplayer_1602902993_d1e2a5fafd.PlaylistManager.action.SAVE";
  /**
   * Acted on in onStartCommand, so it takes effect while another intent is still being handled;
   * onHandleIntent does nothing with it.
   */
  private static final String ACTION_CANCEL = "com.peltevex.SholawatSyaikhonaMp3Offline262.Audioplayer_1602902993_d1e2a5fafd.PlaylistManager.action.CANCEL";

  // Broadcast actions
  private static final String BROADCAST_PLAYLIST_LOADED = "com.peltevex.SholawatSyaikhonaMp3Offline262.Audioplayer_1602902993_d1e2a5fafd.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.peltevex.SholawatSyaikhonaMp3Offline262.Audioplayer_1602902993_d1e2a5fafd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.peltevex.SholawatSyaikhonaMp3Offline262.Audioplayer_1602902993_d1e2a5fafd.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.peltevex.SholawatSyaikhonaMp3Offline262.Audioplayer_1602902993_d1e2a5fafd.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = "com.peltevex.SholawatSyaikhonaMp3Offline262.Audioplayer_1602902993_d1e2a5fafd.PlaylistManager.broadcast.ERROR";

  /**
   * The extra keys use a shorter prefix than the action and broadcast names, without the
   * Audioplayer segment.
   */
  private static final String EXTRA_FILENAME = "com.peltevex.SholawatSyaikhonaMp3Offline262.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.peltevex.SholawatSyaikhonaMp3Offline262.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.peltevex.SholawatSyaikhonaMp3Offline262.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.peltevex.SholawatSyaikhonaMp3Offline262.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.peltevex.SholawatSyaikhonaMp3Offline262.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.peltevex.SholawatSyaikhonaMp3Offline262.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.peltevex.SholawatSyaikhonaMp3Offline262.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.peltevex.SholawatSyaikhonaMp3Offline262.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.peltevex.SholawatSyaikhonaMp3Offline262.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  // Shared preferences
  private static final String PREFS_NAME = "com.peltevex.SholawatSyaikhonaMp3Offline262.Audioplayer_1602902993_d1e2a5fafd.PlaylistManager";
  /**
   * setStatus stores the enum's name() under this key, and readStatus parses it back with valueOf.
   */
  private static final String PREF_STATUS = "STATUS";

  /**
   * Set in onCreate, so all broadcasts stay inside this app's process.
   */
  private LocalBroadcastManager broadcaster;
  
  /**
   * Volatile because onStartCommand and onDestroy read state on the main thread while
   * onHandleIntent writes it on the worker thread; broadcastError copies this value into its
   * STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so the playlist outlives this service instance, which IntentService stops once its
   * queue is empty, and is shared by later load, expand and save requests.
   */
  private static Playlist currentPlaylist;
  /**
   * Replaced by each load and each save, so a cancel targets whichever of the two ran last.
   */
  private volatile Playlist.Loader loader;
  
  private volatile Playlist.Expander expander;
  /**
   * Set only by a cancel intent and not reset afterwards, so later load and expand intents handled
   * by this instance also end as cancelled.
   */
  private volatile boolean cancelled;

  /**
   * IntentService uses this name for its worker thread.
   */
  public Audioplayer_1602902993_d1e2a5fafd_PlaylistManager() {
    super(Audioplayer_1602902993_d1e2a5fafd_PlaylistManager.class.getSimpleName());
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet; the stored text always comes from putStatus,
   * so valueOf gets a valid constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
      status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  /**
   * A max age of 0 turns off the age check in loadPlaylist, whereas an intent without this extra
   * gets the one-day default.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602902993_d1e2a5fafd_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  /**
   * Returns null when the open is cancelled or fails, when the file is stale, when it is missing,
   * or on an I/O error; status is set to match, except that a cancelled or failed open leaves it
   * at LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    loader = new Playlist.Loader();
    try {
      // The current time, taken before the open, against which loader.timestamp is measured.
      long fileTimestampMillisecs = System.currentTimeMillis();
      loader.open(this, filename);
      if (loader.isCancelled() || loader.isFailed()) {
        // Nothing to load
        playlist = null;
      }
      else {
        // Example: with a max age of 86400000 (one day) and loader.timestamp 90000000 ms before
        // fileTimestampMillisecs, the age is 90000000, which exceeds the max, so the file is STALE.
        long fileAgeMillisecs = fileTimestampMillisecs - loader.timestamp;
        // A negative age means loader.timestamp is later than fileTimestampMillisecs, and that
        // case is also treated as stale.
        if ((maxAgeMillisecs > 0) && ((fileAgeMillisecs < 0) || (fileAgeMillisecs > maxAgeMillisecs))) {
          // We have a max age set and the playlist is either older than that or the playlist's last modified date is after now
          playlist = null;
          this.setStatus(PlaylistStatus.STALE);
        }
        else {
          // No max age set or playlist is younger than the max age, so we can load 
          playlist = loader.getPlaylist(this);
          this.setStatus(PlaylistStatus.FRESH);
          // AudioService hears of the playlist before onHandleIntent stores it in currentPlaylist
          // and broadcasts it.
          AudioService.onPlaylistLoaded(playlist);
        }
      }
    }
    catch (FileNotFoundException e) {
      // FileNotFoundException is a subclass of IOException, so this catch must come first or a
      // missing file would be reported as ERROR_LOADING.
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }
  
  /**
   * The prefix of this manager's action and broadcast names: the preferences name and a ".".
   */
  public static String getPrefix() {
    // The action and broadcast constants begin with this string; the extra keys do not.
    return PREFS_NAME + ".";
  }

  /**
   * Writing to preferences as well as the field lets the static status helpers see progress from
   * other components.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    putStatus(PREF_STATUS, status);
  }
  
  private void broadcastSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      // Broadcast the intent locally
      broadcaster.sendBroadcast(intent);
  }

  private void putStatus(String key, PlaylistStatus value) {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(key, value.name());
        // commit writes synchronously, so a readStatus call made after setStatus returns sees the
        // new value.
        prefsEditor.commit();
      }
    }
  }

  /**
   * A fresh loader wraps the playlist for writing; setting SAVING first makes onDestroy leave that
   * loader running.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      // The error broadcast carries the filename only when it is non-null, so an empty name is
      // still sent.
      broadcastError(filename, null);
      // Abort
      return;
    }
    
    setStatus(PlaylistStatus.SAVING);

    loader = new Playlist.Loader(playlist);

    try {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastSaved(filename);
    }
    catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Callers set the failure status first, because the broadcast reports the current status field.
   */
  private void broadcastError(String filename, String playlistID) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistID != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    }
    // Broadcast the intent locally
    broadcaster.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    // EXPANDING counts here and also in isLoading and isSaving, since an expand can end in a save.
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While a save is under way the loader is not marked cancelled.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.Loader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    // IntentService hands intents here one at a time, in arrival order, on its worker thread.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          // Abort
          return;
        }
        Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
        // The expander checked here may be left over from an earlier expand intent, and a
        // cancelled one sends this load down the cancelled path too.
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (pl != null) {
          if (pl != null) {
            Intent retval = new Intent();
            retval.setAction(BROADCAST_PLAYLIST_LOADED);
            retval.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist changes only on a successful load; a stale or failed load keeps the
            // previous playlist.
            currentPlaylist = pl;
            retval.putExtra(EXTRA_FILENAME, filename);
            retval.putExtra(EXTRA_PLAYLIST_ID, pl.id);
            // Broadcast the intent locally
            broadcaster.sendBroadcast(retval);
          }
        }
        else {
          Intent retval = new Intent();
          retval.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          retval.addCategory(Intent.CATEGORY_DEFAULT);
          // Carries the status loadPlaylist left behind: STALE, NOT_FOUND or ERROR_LOADING, or
          // still LOADING if the open was cancelled.
          retval.putExtra(EXTRA_STATUS, status.name());
          retval.putExtra(EXTRA_FILENAME, filename);
          // Broadcast the intent locally
          broadcaster.sendBroadcast(retval);
        }
      }  // End if ACTION_LOAD
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expanding needs a playlist already in currentPlaylist, from a successful load or from
        // setCurrentPlaylist.
        Playlist playlist = currentPlaylist;
        Playlist expandedPlaylist = null;
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          // Abort
          return;
        }
        String playlistID = playlist.id;
        // All four resource ids must be supplied: an absent extra gives 0, and getStringArray
        // throws Resources.NotFoundException for id 0.
        final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // An empty filename turns saving off; a null filename passes this test, and savePlaylist
        // then reports ERROR_SAVING.
        boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        }
        else {
          Resources res = getResources();
          if (res != null) {
            // The expander takes the id and title here, and the remaining metadata is copied onto
            // it below.
            expander = new Playlist.Expander(playlist.id, playlist.title);
            if (expander != null) {
              String[] files = res.getStringArray(filesResID);
              String[] titles = res.getStringArray(titlesResID);
              String[] descriptions = res.getStringArray(descriptionsResID);
              String[] trackTypes = res.getStringArray(trackTypesResID);
              expander.description = playlist.description;
              expander.category = playlist.category;
              expander.author = playlist.author;
              expander.artwork = playlist.artwork;
              // The four arrays are passed in this order to expand, and build turns the result
              // into a new Playlist.
              expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistID);
          return;
        }
        if (expandedPlaylist != null) {
          // Status moves to EXPANDED before the broadcast; an optional save then moves it on to
          // SAVING and then SAVED or ERROR_SAVING, with a second broadcast.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null) {
            Intent retval = new Intent();
            retval.setAction(BROADCAST_PLAYLIST_EXPANDED);
            retval.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            retval.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            // Broadcast the intent locally
            broadcaster.sendBroadcast(retval);
          }
          if (save) {
            savePlaylist(expandedPlaylist, filename);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistID);
        }
      }  // End if ACTION_EXPAND
      else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again, or ERROR_SAVING when currentPlaylist is null or the
        // filename is missing.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }

  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread as the intent arrives, before IntentService queues it, so a cancel
    // can reach a load, save or expand in progress.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) { 
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.Loader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // Stopping the service also runs onDestroy, which repeats the loader and expander cancel
      // checks.
      stopSelf();
    }
    // The cancel intent is still passed on and queued; onHandleIntent then ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

}
