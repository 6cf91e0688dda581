/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts plus a status value kept in SharedPreferences. onHandleIntent
 * dispatches on the intent action. LOAD goes through loadPlaylist and Playlist.Loader. EXPAND
 * builds a new playlist from four string-array resources and the metadata of the static
 * currentPlaylist, then may save it. SAVE writes currentPlaylist through savePlaylist. Every
 * status change passes through setStatus, so the static readers such as isLoading can query
 * progress from other components. CANCEL is handled in onStartCommand on the main thread, where it
 * flags the tasks the worker thread is running.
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

public class AudioplayerPlaylistManager extends IntentService {
	/**
	 * Name of the preferences file that holds the status under PREF_STATUS; saveStatus and
	 * readStatus must both use it.
	 */
	public static final String PREFS_ID = "com.peltevex.SholawatSyaikhonaMp3Offline262.Audioplayer_1602902998_01f198754f.PlaylistManager";
	public static final String ACTION_CANCEL = "com.peltevex.SholawatSyaikhonaMp3Offline262.Audioplayer_1602902998_01f198754f.PlaylistManager.action.CANCEL";
	public static final String ACTION_LOAD = "com.peltevex.SholawatSyaikhonaMp3Offline262.Audioplayer_1602902998_01f198754f.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.peltevex.SholawatSyaikhonaMp3Offline262.Audioplayer_1602902998_01f198754f.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.peltevex.SholawatSyaikhonaMp3Offline262.Audioplayer_1602902998_01f198754f.PlaylistManager.action.EXPAND";
	public static final String BROADCAST_ERROR = "com.peltevex.SholawatSyaikhonaMp3Offline262.Audioplayer_1602902998_01f198754f.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.peltevex.SholawatSyaikhonaMp3Offline262.Audioplayer_1602902998_01f198754f.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.peltevex.SholawatSyaikhonaMp3Offline262.Audioplayer_1602902998_01f198754f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.peltevex.SholawatSyaikhonaMp3Offline262.Audioplayer_1602902998_01f198754f.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.peltevex.SholawatSyaikhonaMp3Offline262.Audioplayer_1602902998_01f198754f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String EXTRA_STATUS = "com.peltevex.SholawatSyaikhonaMp3Offline262.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.peltevex.SholawatSyaikhonaMp3Offline262.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.peltevex.SholawatSyaikhonaMp3Offline262.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.peltevex.SholawatSyaikhonaMp3Offline262.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.peltevex.SholawatSyaikhonaMp3Offline262.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.peltevex.SholawatSyaikhonaMp3Offline262.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.peltevex.SholawatSyaikhonaMp3Offline262.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.peltevex.SholawatSyaikhonaMp3Offline262.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.peltevex.SholawatSyaikhonaMp3Offline262.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String PREF_STATUS = "STATUS";

	/**
	 * Set to true only by ACTION_CANCEL and never reset in this instance; volatile because
	 * onStartCommand writes it on the main thread while onHandleIntent reads it on the worker.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Holds the task for both loading and saving; onDestroy tells them apart by checking whether
	 * status is SAVING.
	 */
	private volatile Playlist.Loader loadTask;

	private volatile Playlist.Expander expandTask;

	/**
	 * Mirrors the last value persisted by setStatus; broadcastError sends its name as
	 * EXTRA_STATUS, so the status must be set before that call.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives each service instance and is shared with setCurrentPlaylist and
	 * getCurrentPlaylist; only a successful load or expand replaces it, and EXPAND and SAVE read
	 * it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	
	public AudioplayerPlaylistManager() {
		super("Audioplayer_1602902998_01f198754f_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent
		// without this extra gets 86400000 ms in onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the read is cancelled, fails, is stale, is missing or throws. Only a fresh
	 * playlist is returned and passed to AudioService. After a cancelled read the status is left
	 * as the caller set it.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

		Playlist playlist;
		long now;
		long age;

		playlist = null;
		this.loadTask = new Playlist.Loader();
		if (this.loadTask != null) {
			try {
				// The clock is read before the file is opened, so age is measured against the
				// start of the read.
				now = System.currentTimeMillis();
				this.loadTask.open(this, fileName);
				if (this.loadTask.isCancelled() || this.loadTask.isFailed()) {
					//
					// loading was cancelled or failed before we could do anything
					//
					// playlist stays null
					//
				}
				else {
					age = now - this.loadTask.timestamp;
					// With maxAge 86400000 and a file timestamp 90000000 ms old, age exceeds the
					// limit and the result is STALE with a null playlist; a timestamp in the
					// future gives a negative age and is stale too, while maxAge 0 or less accepts
					// any age.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = this.loadTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about a fresh playlist; stale, missing or
						// failed reads never reach it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException exc) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException exc) {
				exc.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored; stored strings come from saveStatus as enum
	 * names, so valueOf can map them back.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

		SharedPreferences prefs;
		PlaylistStatus result;

		result = PlaylistStatus.UNKNOWN;
		prefs = contextWrapper.getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getPrefix() {
		return "com.peltevex.SholawatSyaikhonaMp3Offline262.Audioplayer_1602902998_01f198754f.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Rejects a null playlist and a null or empty name with ERROR_SAVING and an error broadcast;
	 * otherwise it wraps the playlist in a Loader and moves the status from SAVING to SAVED or
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			this.loadTask = new Playlist.Loader(playlist);
			if (this.loadTask != null) {
				try {
					this.loadTask.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				}
				catch (IOException exception) {
					exception.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	/**
	 * Updates the field and the preferences together. commit is synchronous, so the status is on
	 * disk before any broadcast that follows, and receivers calling readStatus see it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		saveStatus(PREF_STATUS, newStatus);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		
		prefs = getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioplayerPlaylistManager.EXTRA_STATUS, this.status.name());
		if (fileName != null) {
			intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(AudioplayerPlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {

		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {

		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		// EXPANDING counts as both loading and saving, so isLoading and isSaving both report true
		// during an expansion.
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {

		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast helpers depend on this manager, so it must exist before any intent is
		// handled.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish, but a pending or running load is marked cancelled; an
		// expansion is always cancelled if still active.
		if (this.status != PlaylistStatus.SAVING && this.loadTask != null && (this.loadTask.isPending() || this.loadTask.isRunning())) {
			this.loadTask.state = Playlist.Loader.LoaderState.CANCELLED;
		}
		if (this.expandTask != null && (this.expandTask.isPending() || this.expandTask.isRunning())) {
			this.expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		String fileName;
		Playlist loadedPlaylist;
		Intent broadcastIntent;
		long maxAge;

		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the default limit is one day in milliseconds; createLoadIntent
				// always sets 0 instead.
				maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else {
					loadedPlaylist = loadPlaylist(fileName, maxAge);
					// Any of the three cancellation flags wins over the result. A read that
					// completed just before cancelling is still reported as CANCELLED_LOADING, and
					// currentPlaylist is not replaced.
					if (this.cancelled || (loadTask != null && this.loadTask.isCancelled()) || (this.expandTask != null && this.expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else {
						if (loadedPlaylist == null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Tells receivers why loading failed: STALE, NOT_FOUND, ERROR_LOADING,
							// or LOADING after a cancelled read.
							broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						else {
							if (loadedPlaylist != null) {
								broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only on this success path, before
								// receivers are told, so they can fetch it through
								// getCurrentPlaylist.
								currentPlaylist = loadedPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								this.broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				String filename;
				boolean saveAfterExpanding;
				Playlist sourcePlaylist;

				// Expansion copies id, title and metadata from the current playlist, so it fails
				// without one.
				sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					playlistId = sourcePlaylist.id; 
					// A missing id defaults to 0, so the caller must supply all four array ids for
					// getStringArray to find a resource.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename passes this test and
					// reaches savePlaylist, which rejects it with ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					loadedPlaylist = null;
					// A cancel that arrives before expansion starts ends the intent here, and no
					// Expander is created.
					if (this.cancelled) {
						//
						// loadedPlaylist is still null
						//
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else {
						Resources resources = getResources();
						if (resources != null) {
							// Only id and title go into the constructor; description, author,
							// category and artwork are copied in below before expand runs, so the
							// new playlist keeps the source's identity.
							this.expandTask = new Playlist.Expander(sourcePlaylist.id, sourcePlaylist.title);
							if (this.expandTask != null) {
								String[] filesArray = resources.getStringArray(filesResId);
								String[] titlesArray = resources.getStringArray(titlesResId);
								String[] descriptionsArray = resources.getStringArray(descriptionsResId);
								String[] trackTypesArray = resources.getStringArray(trackTypesResId);

								this.expandTask.description = sourcePlaylist.description;
								this.expandTask.author = sourcePlaylist.author;
								this.expandTask.category = sourcePlaylist.category;
								this.expandTask.artwork = sourcePlaylist.artwork;
								loadedPlaylist = this.expandTask.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					// Cancellation takes priority over a playlist that was built anyway, and the
					// error broadcast carries the source id captured earlier.
					if (this.expandTask != null && this.expandTask.isCancelled()) {
						//
						// expanding was cancelled before it could be completed
						//
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (loadedPlaylist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
						else {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is notified before currentPlaylist is replaced and
							// before the broadcast is sent.
							AudioService.onPlaylistExpanded(loadedPlaylist);
							if (loadedPlaylist != null) {
								broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = loadedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								this.broadcastManager.sendBroadcast(broadcastIntent);
							}
							// Saving after expanding moves the status on from EXPANDED to SAVED or
							// ERROR_SAVING, with its own broadcast.
							if (saveAfterExpanding) {
								savePlaylist(loadedPlaylist, filename);
							}
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; a null currentPlaylist at this point ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				//
				// cancelling is handled in onStartCommand
				//
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;

		if (intent != null) {
			action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so cancelling
			// reaches a task the worker is already running; the intent still goes on to super and
			// later does nothing in onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loadTask != null) {
					this.loadTask.state = Playlist.Loader.LoaderState.CANCELLED;
				}
				if (this.expandTask != null) {
					this.expandTask.cancel();
				}
				// After flagging the tasks, the service asks to stop, which leads to onDestroy and
				// its own cancellation checks.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
