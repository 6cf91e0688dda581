/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a saved playlist file and
 * checks its age, EXPAND builds a new playlist from the current one plus four string-array
 * resources, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so the static is* checks can answer
 * without the service instance. Results go out as local broadcasts carrying the filename, the
 * playlist id or the status name. Successful loads and expansions replace the static
 * currentPlaylist, which later EXPAND and SAVE intents read. CANCEL is handled in onStartCommand
 * on the main thread, setting flags that the worker checks between steps, because queued intents
 * run strictly one after another.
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
 * results through local broadcasts.
 */
public class Audioplayer_1602902996_56c6b3f9fd_PlaylistManager extends IntentService {

    /**
     * Shared prefix for the action and broadcast names below; those static constants call it
     * during class initialization.
     */
    public static String getPrefix() {
        return "com.peltevex.SholawatSyaikhonaMp3Offline262.Audioplayer_1602902996_56c6b3f9fd.PlaylistManager.";
    }

    public static final String LOAD_ACTION =  getPrefix() + "action.LOAD";
    public static final String EXPAND_ACTION =  getPrefix() + "action.EXPAND";
    public static final String SAVE_ACTION = getPrefix() + "action.SAVE";
    public static final String CANCEL_ACTION = getPrefix() + "action.CANCEL";

    /**
     * The four EXPAND extras each hold a string-array resource id, read with getIntExtra and
     * defaulting to 0.
     */
    public static final String FILE_PATHS_RES_EXTRA = "com.peltevex.SholawatSyaikhonaMp3Offline262.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_EXTRA = "com.peltevex.SholawatSyaikhonaMp3Offline262.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_EXTRA = "com.peltevex.SholawatSyaikhonaMp3Offline262.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_EXTRA = "com.peltevex.SholawatSyaikhonaMp3Offline262.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Maximum playlist age for LOAD in milliseconds; 0 or less turns the staleness check off, and
     * a missing extra means one day.
     */
    public static final String MAX_AGE_MILLISECS_EXTRA = "com.peltevex.SholawatSyaikhonaMp3Offline262.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * EXPAND saves its result under FILENAME_EXTRA only when this is true and the filename is not
     * empty.
     */
    public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.peltevex.SholawatSyaikhonaMp3Offline262.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String LOADED_BROADCAST =  getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String EXPANDED_BROADCAST =  getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String SAVED_BROADCAST = getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ERROR_BROADCAST = getPrefix() + "broadcast.ERROR";
    public static final String FILENAME_EXTRA = "com.peltevex.SholawatSyaikhonaMp3Offline262.PlaylistManager.extra.FILENAME";
    public static final String PLAYLIST_ID_EXTRA = "com.peltevex.SholawatSyaikhonaMp3Offline262.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries PlaylistStatus.name() on not-loaded and error broadcasts, so receivers can tell, for
     * example, STALE from NOT_FOUND.
     */
    public static final String STATUS_EXTRA = "com.peltevex.SholawatSyaikhonaMp3Offline262.PlaylistManager.extra.STATUS";
    public static final String NOT_LOADED_BROADCAST = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Private preferences file holding the last status under STATUS_PREF, so the value outlives
     * the service instance.
     */
    private static final String PREFS_NAME = "com.peltevex.SholawatSyaikhonaMp3Offline262.Audioplayer_1602902996_56c6b3f9fd.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * setStatus keeps it in step with the stored copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so it survives between service instances, since an IntentService stops itself when
     * its queue empties.
     */
    private static Playlist currentPlaylist;

    /**
     * The worker replaces these on each load, save or expansion, while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand; once true, later LOAD and EXPAND intents in
     * this instance take their cancelled branches.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;


    /**
     * Returns the playlist that was last loaded or expanded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Max age 0 disables the staleness test, so the file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context,
            String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Audioplayer_1602902996_56c6b3f9fd_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    /**
     * With no stored value this returns UNKNOWN; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(STATUS_PREF)) {
                String statusName = prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }

    /**
     * This and the two checks below read the persisted status, so they report the last status
     * recorded, which stays in place after the service stops.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audioplayer_1602902996_56c6b3f9fd_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1602902996_56c6b3f9fd_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onStartCommand or onHandleIntent call, so every broadcast
        // method can rely on this being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop unfinished loading and expanding work
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.Loader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 24 * 60 * 60 * 1000); // default: one day
                // A null or empty filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked whatever the load returned, so a CANCEL that arrived
                    // mid-load reports CANCELLED_LOADING even if a playlist came back.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist means stale, not found, I/O error or a failed loader;
                        // the not-loaded broadcast carries whatever status loadPlaylist left.
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once so the checks and the expansion below all work on the same playlist.
                final Playlist loadedPlaylist = currentPlaylist;
                String loadedPlaylistId = null;
                if (loadedPlaylist != null) {
                    loadedPlaylistId = loadedPlaylist.id;

                    // Each id must name a string-array resource; a missing extra gives 0, for
                    // which getStringArray throws Resources.NotFoundException.
                    final int arraysResId = intent.getIntExtra(FILE_PATHS_RES_EXTRA, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_EXTRA, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_EXTRA, 0);
                    final int track_typesResId = intent.getIntExtra(TRACK_TYPES_RES_EXTRA, 0);
                    final String expandedFilename = intent.getStringExtra(FILENAME_EXTRA);
                    // A null filename passes this test and then ends in ERROR_SAVING inside
                    // savePlaylist.
                    final boolean save = (!"".equals(expandedFilename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));

                    Playlist expandedPlaylist = null;
                    // A CANCEL handled before this intent started stops here, before any expander
                    // is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else {
                        final Resources resources = getResources();
                        if (resources != null){
                            expander = new Playlist.Expander(loadedPlaylist.id, loadedPlaylist.title);
                            if (expander != null) {
                                final String[] loadedFilePaths = resources.getStringArray(arraysResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(track_typesResId);
                                // Reading the volatile field once sends all setup calls and
                                // expand() to the same expander.
                                final Playlist.Expander currentExpander = expander;
                                currentExpander.description = loadedPlaylist.description;
                                currentExpander.author = loadedPlaylist.author;
                                currentExpander.category = loadedPlaylist.category;
                                currentExpander.artwork = loadedPlaylist.artwork;
                                expandedPlaylist = currentExpander.expand(loadedFilePaths, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expand() returns because a CANCEL can call expander.cancel()
                    // while it runs; a cancelled expansion is reported even if a playlist was
                    // built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist; broadcastPlaylistExpanded()
                        // then makes it currentPlaylist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        // Saving runs after the expanded broadcast, so the status moves EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, expandedFilename);
                        }
                    } else {
                        // Reached when nothing was built, for example because getResources()
                        // returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                } else {
                    // With no current playlist there is no id, so this error broadcast carries
                    // neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                }
            } else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                Playlist playlistToSave = currentPlaylist;
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(playlistToSave, filename);
            } else if (CANCEL_ACTION.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL reaches work already
        // running instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                // checked by LOAD and EXPAND intents that are still queued
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.Loader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // super still queues the intent, so CANCEL also reaches onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // commit() writes synchronously, so the stored status is already in place when the next
        // broadcast goes out.
        status = newStatus;
        saveStatus(STATUS_PREF, status);
    }

    /**
     * Returns null when the load is cancelled, failed, stale, not found or hits an I/O error. For
     * cancelled loads the status stays LOADING here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;
            // A fresh loader per call replaces the field, so a CANCEL targets the latest load.
            loader = new Playlist.Loader();
            if (loader != null) {
                PlaylistStatus newStatus;
                try {
                    final long nowMillis = System.currentTimeMillis();
                    loader.open(this, filename);
                    // A failed loader that throws nothing also skips this block and returns null
                    // with the status still LOADING.
                    if (!loader.isCancelled()
                            && !loader.isFailed()){
                        // Example: maxAgeMs 86,400,000 with a file saved two days ago gives ageMs
                        // 172,800,000, which is stale; a future timestamp gives a negative age and
                        // is stale too.
                        final long ageMs = nowMillis - loader.timestamp;
                        if (maxAgeMs > 0L && (ageMs < 0L || ageMs > maxAgeMs)) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before broadcastPlaylistLoaded sets
                        // currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    return playlist;
                } catch (FileNotFoundException e) {
                    // FileNotFoundException must be caught before IOException because it is a
                    // subclass of it.
                    newStatus = PlaylistStatus.NOT_FOUND;
                } catch (IOException e) {
                    e.printStackTrace();
                    newStatus = PlaylistStatus.ERROR_LOADING;
                }
                setStatus(newStatus);
            }
        return playlist;
    }

    private boolean savePlaylist(Playlist playlistToSave, String filename) {
        boolean success = false;
        // A null playlist, null filename or empty filename skips the write and falls through to
        // ERROR_SAVING.
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
                loader = new Playlist.Loader(playlistToSave);
                try {
                    loader.save(this, filename);
                    success = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        // Any failure, including an IOException from save(), ends with ERROR_SAVING and an error
        // broadcast carrying the filename.
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        return success;
    }

    private void broadcastPlaylistSaved(String filename) {

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(SAVED_BROADCAST);
        // Every broadcast adds CATEGORY_DEFAULT, so a receiver's filter must list that category to
        // match.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(EXPANDED_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is replaced, and the id added, only when a playlist is passed.
        if (playlist != null) {
            currentPlaylist = playlist;
            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(LOADED_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null) {
            currentPlaylist = playlist;
            broadcastIntent.putExtra(FILENAME_EXTRA, filename);
            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(NOT_LOADED_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
        broadcastIntent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlist_id) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
        // Load and save errors pass a filename, expand errors a playlist id; null values are left
        // out rather than stored as extras.
        if (filename != null) {
            broadcastIntent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlist_id != null) {
            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist_id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String statusPref, PlaylistStatus stat) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusPref, stat.name());
                editor.commit();
            }
        }
    }
}
