/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND builds a new playlist from four string-array resources
 * plus the current playlist's metadata and can then save it, and SAVE writes the current playlist
 * to a file. Every status change goes through setStatus, which keeps it in a volatile field and
 * commits it to shared preferences, so the static helpers such as isExpanding can read it without
 * a service instance. Results leave as local broadcasts, and the loaded or expanded playlist is
 * held in a static field read through getCurrentPlaylist. CANCEL intents are acted on in
 * onStartCommand, on the main thread, while the worker may still be busy.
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
 * IntentService that loads/expands/saves playlists, and persists and broadcasts their statuses.
 */
public class Audioplayer_1602903000_a887e11c85_PlaylistManager
        extends IntentService {

    private static final String ACTION_LOAD =
            "com.peltevex.SholawatSyaikhonaMp3Offline262.Audioplayer_1602903000_a887e11c85.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.peltevex.SholawatSyaikhonaMp3Offline262.Audioplayer_1602903000_a887e11c85.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.peltevex.SholawatSyaikhonaMp3Offline262.Audioplayer_1602903000_a887e11c85.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.peltevex.SholawatSyaikhonaMp3Offline262.Audioplayer_1602903000_a887e11c85.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.peltevex.SholawatSyaikhonaMp3Offline262.Audioplayer_1602903000_a887e11c85.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.peltevex.SholawatSyaikhonaMp3Offline262.Audioplayer_1602903000_a887e11c85.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.peltevex.SholawatSyaikhonaMp3Offline262.Audioplayer_1602903000_a887e11c85.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.peltevex.SholawatSyaikhonaMp3Offline262.Audioplayer_1602903000_a887e11c85.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.peltevex.SholawatSyaikhonaMp3Offline262.Audioplayer_1602903000_a887e11c85.PlaylistManager.broadcast.ERROR";

    /**
     * Extras use this prefix, which is not the one returned by getPrefix; only the action and
     * broadcast names begin with that.
     */
    private static final String EXTRA_PREFIX =
            "com.peltevex.SholawatSyaikhonaMp3Offline262.PlaylistManager.extra";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, used only when a LOAD intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day
    private static final String PREFS_ROOT = "com.peltevex.SholawatSyaikhonaMp3Offline262.Audioplayer_1602903000_a887e11c85.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Static, so it is shared by every instance of this service and by callers of
     * getCurrentPlaylist, and it outlives the service within the process.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy mark it cancelled from the main thread while
     * the worker uses it.
     */
    private volatile Playlist.Loader playlistFile;
    private volatile Playlist.Expander playlistBuilder;
    private LocalBroadcastManager broadcaster;
    /**
     * Set only by a CANCEL intent in onStartCommand; nothing here clears it, so it stays true for
     * the rest of this instance's life.
     */
    private volatile boolean cancelled;

    public Audioplayer_1602903000_a887e11c85_PlaylistManager() {
        super(Audioplayer_1602903000_a887e11c85_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an {@link Intent} to load the playlist from the specified file.
     *
     * @param ctx Context
     * @param filename Filename for playlist file
     * @return Intent to load the playlist
     */
    static Intent loadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx,
                Audioplayer_1602903000_a887e11c85_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the age check, so a file from this intent is
        // accepted however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads playlist from file.
     *
     * @param filename Filename of file to load
     * @param maxAgeMillisecs Maximum allowed age of playlist, in milliseconds
     * @return Playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns a non-null playlist only on the FRESH path; every other outcome is reported
        // through the status field, which the caller puts into its broadcast.
        Playlist playlist = null;
        playlistFile = new Playlist.Loader();
        if (playlistFile != null) {
            try {
                // Check to see if cached playlist is too old.
                long now = System.currentTimeMillis();
                playlistFile.open(this, filename);
                // A cancelled load sets no status here, so the caller's LOADING status stays and
                // null is returned.
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    // With maxAgeMillisecs 86,400,000 and a file written two hours before now,
                    // fileAge is 7,200,000, so the playlist is FRESH; a timestamp later than now
                    // gives a negative age and STALE unless the limit is 0 or below.
                    long fileAge = now - playlistFile.timestamp;
                    if ((maxAgeMillisecs <= 0) || ((fileAge >= 0)
                            && (fileAge <= maxAgeMillisecs))) {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Notifies AudioService before onHandleIntent updates the static current
                        // playlist and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status of this service from app preferences.
     *
     * @param ctx Context to get app preferences from
     * @return Persisted status, or UNKNOWN if none is stored
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_ROOT, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(KEY_STATUS)) {
            // persistStatus always stores status.name(), so the value round-trips; a stored string
            // that is not a PlaylistStatus name would make valueOf throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs
                    .getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Gets the prefix of this manager's action and broadcast names: the preferences name followed
     * by a period.
     *
     * @return Action prefix
     */
    public static String getPrefix() {
        // Action and broadcast names all begin with this value, so receivers can match them by
        // prefix.
        return PREFS_ROOT + '.';
    }

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	Audioplayer_1602903000_a887e11c85_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves this playlist to a file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // The status is set before broadcastError because that method reads the status field into
        // the broadcast's status extra.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the field so onDestroy and onStartCommand can reach it, though onDestroy
        // leaves the loader alone while the status is SAVING.
        playlistFile = new Playlist.Loader(playlist);
        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets playlist status.
     *
     * @param status Status of playlist
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(KEY_STATUS, status);
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers inside this app's process get it.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Persists status of playlist fetch service to app preferences.
     *
     * @param key Preferences key identifying the status to persist
     * @param status Current status of playlist service
     */
    private void persistStatus(String key, PlaylistStatus status) {
        // commit writes synchronously on the calling thread, so the status is stored before the
        // next step and before another component calls readStatus.
        SharedPreferences prefs = getSharedPreferences(PREFS_ROOT, MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, status.name());
        editor.commit();
    }

    /**
     * Broadcasts an error message.
     *
     * @param filename Name associated with the error, if any
     * @param playlistId ID of playlist associated with the error, if any
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was set last, so callers must set the error status first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Gets the currently loaded playlist.
     *
     * @return Currently loaded playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Determines whether this playlist is being expanded.
     *
     * @param ctx Context
     * @return true if playlist is being expanded; false otherwise
     */
    static boolean isExpanding(ContextWrapper ctx) {
        // Reads the persisted status rather than the field, so it reflects the last committed
        // value, which survives the service and process ending.
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines whether this playlist is being loaded or expanded.
     *
     * @param ctx Context
     * @return true if playlist is being loaded or expanded; false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Determines whether this playlist is being saved or expanded.
     *
     * @param ctx Context
     * @return true if playlist is being saved or expanded; false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast path uses it.
        broadcaster = LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while saving, so a save in progress keeps its state; the
        // expander is cancelled regardless of status.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null)
                && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.Loader.LoaderState.CANCELLED;
        }
        if ((playlistBuilder != null)
                && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored without changing the status.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is committed before the filename check, so a missing or empty filename moves
            // the status straight on to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillisecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Any of three cancellation markers counts, and it wins even when a playlist was
            // loaded, so the result is then reported as CANCELLED_LOADING and not as loaded.
            if (cancelled || ((playlistFile != null) && playlistFile.isCancelled())
                    || ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else {
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before sending, so receivers calling
                        // getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here the status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
                    // the load was cancelled.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // A snapshot taken once, so the expansion uses a single playlist's id and metadata
            // throughout.
            final Playlist currentPlaylist = getCurrentPlaylist();
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Captured before expansion so that error broadcasts can still name the playlist.
            final String playlistId = currentPlaylist.id;
            // All four extras must name string-array resources; the default 0 is not a valid
            // resource ID, and getStringArray would then throw.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, so a true save flag with no filename leads to
            // savePlaylist, which sets ERROR_SAVING; an empty filename disables saving.
            final boolean saveAfterExpanding = (!"".equals(filename))
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            // Only the service-wide flag is checked here; a cancellation during expansion is
            // caught afterwards through the expander.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            } else {
                final Resources res = this.getResources();
                if (res != null) {
                    // Assigned to the field before expanding so that a CANCEL handled in
                    // onStartCommand can reach this expander.
                    playlistBuilder = new Playlist.Expander(currentPlaylist.id, currentPlaylist.title);
                    if (playlistBuilder != null) {
                        final String[] resFiles = res.getStringArray(filesResId);
                        final String[] resTitles = res.getStringArray(titlesResId);
                        final String[] resDescriptions = res.getStringArray(descriptionsResId);
                        final String[] resTrackTypes = res.getStringArray(trackTypesResId);
                        
                        // Expand files, using the metadata of the current playlist
                        playlistBuilder.description = currentPlaylist.description;
                        playlistBuilder.author = currentPlaylist.author;
                        playlistBuilder.category = currentPlaylist.category;
                        playlistBuilder.artwork = currentPlaylist.artwork;
                        expandedPlaylist = playlistBuilder
                                .expand(resFiles, resTitles, resDescriptions, resTrackTypes)
                                .build();
                    }
                }
            }
            // Cancellation is checked before the result, so a cancelled expansion is never
            // reported as an error or as expanded.
            if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            } else {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the new playlist before the broadcast goes out and before
                // the static current playlist is replaced.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The setter reaches the static field, which the local currentPlaylist shadows.
                    setCurrentPlaylist(expandedPlaylist);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                // Saving runs only after EXPANDED has been committed and broadcast, and then moves
                // the status on to SAVING and SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves the static current playlist, which may be null; savePlaylist then sets
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread, so it takes effect while the worker is still handling
                // an earlier intent instead of waiting its turn in the queue.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.Loader.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // Asks the service to stop; its onDestroy then marks any pending or running loader
                // or expander cancelled.
                stopSelf();
            }
        }
        // The superclass still queues every intent for onHandleIntent, CANCEL included, where it
        // has no further effect.
        return super.onStartCommand(intent, flags, startId);
    }

}
