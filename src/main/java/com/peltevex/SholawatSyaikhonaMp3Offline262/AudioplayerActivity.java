/*
 * Each screen subclass gets its own playlist file and cache file, both named after its class.
 * onCreate registers for the playlist manager's broadcasts, binds the cache service and asks the
 * manager to load the playlist. The first PLAYLIST_NOT_LOADED builds the playlist from the bundled
 * arrays instead. A tap hands the track to AudioService, and a playlist link is resolved first.
 * The track-info feature shows a progress dialog, reads the tags on a thread and races the read
 * against a timeout; infoReader is the token that lets only the current read report back.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The player screen: lists the tracks of the screen's playlist, plays a tapped track through
 * AudioService, shows a track's details and downloads remote tracks through AudioCacheService.
 * Each screen subclass gives its playlist manager, its bundled playlist and, where it has them, its
 * own callback classes.
 */
public abstract class AudioplayerActivity extends Activity {
    /** How long a tag read may take before the details are shown without tags. */
    static final long INFO_TIMEOUT_MILLIS = 10000L;

    private static final String EXTRA_PREFIX = "com.peltevex.SholawatSyaikhonaMp3Offline262.PlaylistManager.extra.";
    private static final String STATUS_CHANGE = "com.peltevex.SholawatSyaikhonaMp3Offline262.AudioCache.broadcast.STATUS_CHANGE";
    private static final int MENU_INFO = 1;
    private static final int MENU_DOWNLOAD = 2;
    private static final int MENU_CANCEL_DOWNLOAD = 3;
    private static final int MENU_DELETE_DOWNLOAD = 4;

    /**
     * Only a link failure whose id, the playlist URL, equals this value shows the toast in
     * LinkCallback.
     */
    String failedItemId;
    /**
     * Gates onPrepareDialog: dialog 2's views are refreshed only once this is true.
     */
    boolean infoAvailable;
    /**
     * Filled in by the screen's callbacks; showTrackInfo clears them all to null before each read.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    String infoPath;

    /**
     * The service class and action prefix of the subclass's playlist manager; every manager action
     * and broadcast name is built from the prefix.
     */
    private final Class<?> managerClass;
    private final String managerPrefix;
    private final int titleResId;
    /**
     * Resource IDs of the bundled arrays, passed to the manager when it builds the playlist.
     */
    private final int filesResId;
    private final int titlesResId;
    private final int descriptionsResId;
    private final int trackTypesResId;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TrackAdapter adapter = new TrackAdapter();
    /**
     * null until the manager answers, and TrackAdapter shows no rows until then.
     */
    private Playlist playlist;
    /**
     * Makes sure only the first PLAYLIST_NOT_LOADED builds and saves the bundled playlist, so
     * repeated failures do not start a second build.
     */
    private boolean expandRequested;
    private AudioCacheApi cache;
    private View infoView;
    /**
     * The tag read whose result is still wanted; replacing it or setting it to null makes a read
     * in flight drop its result.
     */
    private InfoReader infoReader;
    /**
     * Posted with a delay as the read's timeout and removed by prepareInfoDialog.
     */
    private Runnable noTagsTask;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((managerPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // the first time: build the playlist from the bundled arrays and save it
                if (!expandRequested) {
                    expandRequested = true;
                    // The manager's current playlist becomes a new Playlist named after the screen
                    // class and given the screen's title.
                    setCurrentPlaylist(new Playlist(AudioplayerActivity.this.getClass().getSimpleName(), getString(titleResId)));
                    Intent expand = new Intent(managerPrefix + "action.EXPAND", null, AudioplayerActivity.this, managerClass);
                    expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", filesResId);
                    expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", titlesResId);
                    expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", descriptionsResId);
                    expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", trackTypesResId);
                    // The manager is asked to save the built playlist to the screen's playlist
                    // file, so the next onCreate can load it.
                    expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
                    expand.putExtra(EXTRA_PREFIX + "FILENAME", getPlaylistFile());
                    startService(expand);
                }
            } else if (STATUS_CHANGE.equals(action)) {
                // Status changes alter only the download-state text, so the rows are redrawn
                // without reloading the playlist.
                adapter.notifyDataSetChanged();
            } else {
                // PLAYLIST_LOADED and PLAYLIST_EXPANDED both re-read the manager's current
                // playlist.
                playlist = getCurrentPlaylist();
                adapter.notifyDataSetChanged();
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cache = (AudioCacheApi) ((ServiceBinder<?>) service).getService();
            // Points the shared cache service at this screen's cache file on every connect, then
            // redraws the rows, whose download states depend on the cache.
            cache.setCurrentFile(getCacheFile());
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // While it is null, rows show no download state and the download menu entries do
            // nothing.
            cache = null;
        }
    };

    AudioplayerActivity(Class<?> managerClass, String managerPrefix, int titleResId, int filesResId,
                        int titlesResId, int descriptionsResId, int trackTypesResId) {
        this.managerClass = managerClass;
        this.managerPrefix = managerPrefix;
        this.titleResId = titleResId;
        this.filesResId = filesResId;
        this.titlesResId = titlesResId;
        this.descriptionsResId = descriptionsResId;
        this.trackTypesResId = trackTypesResId;
    }

    /** The playlist manager's current playlist. */
    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /** The playlist manager's intent that loads the given playlist file. */
    abstract Intent createLoadIntent(String filename);

    AudioListSource.ItemCallback createItemCallback(AudioItem item) {
        return new ItemLoadCallback(this, item);
    }

    InfoCallback createInfoCallback(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    Runnable createNoTagsTask(AudioItem item) {
        return new TrackInfoUpdater(this, item);
    }

    Runnable createInfoErrorTask() {
        return new TrackInfoErrorToast(this);
    }

    /** The file the screen's playlist is saved in. */
    String getPlaylistFile() {
        // A subclass named X uses "X.playlist"; getCacheFile gives "X.cache" in the same way.
        return getClass().getSimpleName() + ".playlist";
    }

    /** The screen's own audio cache file. */
    String getCacheFile() {
        return getClass().getSimpleName() + ".cache";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(titleResId);
        setContentView(R.layout.audioplayer);
        ListView list = (ListView) findViewById(R.id.audioplayer_tracks);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the same playlist the adapter shows.
                playTrack(playlist.tracks.get(position));
            }
        });
        registerForContextMenu(list);

        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(STATUS_CHANGE);
        // The services add CATEGORY_DEFAULT to their broadcasts, so the filter must carry it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load request below is sent, so the manager's
        // answer is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        startService(createLoadIntent(getPlaylistFile()));
    }

    @Override
    protected void onDestroy() {
        // Drops any pending tag read and its timeout, so neither reaches a destroyed screen.
        resetInfoDialog();
        prepareInfoDialog();
        // Registration, binding and unregistration are paired between onCreate and onDestroy.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /** A playlist link is fetched first; its first entry reaches showLoadedItem. */
    private void playTrack(AudioItem item) {
        if (AudioItem.TYPE_PLAYLIST.equals(item.type)) {
            // The link is fetched first, and LinkCallback passes the result on to the screen's
            // item callback.
            new AudioListSource(item.path, new LinkCallback(createItemCallback(item))).fetch();
        } else {
            // indexOf finds this very object, since AudioItem does not override equals. A null url
            // lets AudioService choose the source itself.
            AudioService.play(this, playlist, playlist.tracks.indexOf(item), null);
        }
    }

    void showLoadedItem(AudioItem item, AudioListItem listItem) {
        // The resolved entry's URL is passed so the service plays it instead of the link itself.
        AudioService.play(this, playlist, playlist.tracks.indexOf(item), listItem.url);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AudioItem item = playlist.tracks.get(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
        menu.setHeaderTitle(item.title);
        menu.add(0, MENU_INFO, 0, R.string.track_info);
        // Only remote tracks get the download entries, since only they go into the cache.
        if (AudioItem.TYPE_REMOTE.equals(item.type)) {
            menu.add(0, MENU_DOWNLOAD, 0, R.string.download);
            menu.add(0, MENU_CANCEL_DOWNLOAD, 0, R.string.cancel_download);
            menu.add(0, MENU_DELETE_DOWNLOAD, 0, R.string.delete_download);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item = playlist.tracks.get(((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position);
        switch (menuItem.getItemId()) {
            case MENU_INFO:
                showTrackInfo(item);
                return true;
            case MENU_DOWNLOAD:
                // Without a bound cache the choice is ignored silently, and the result of
                // queueDownload is not used.
                if (cache != null) {
                    cache.queueDownload(item.path);
                }
                return true;
            case MENU_CANCEL_DOWNLOAD:
                if (cache != null) {
                    cache.cancelDownload(item.path);
                }
                return true;
            case MENU_DELETE_DOWNLOAD:
                if (cache != null) {
                    cache.deleteItem(item.path);
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Shows dialog 3 and reads the track's tags off the main thread; the screen's info callback
     * gets them. A track with nothing to read, or a read that takes too long, runs the screen's
     * no-tags task; a read that throws runs its error task.
     */
    private void showTrackInfo(AudioItem item) {
        // Cancels any earlier read and its timeout before a new one starts.
        resetInfoDialog();
        prepareInfoDialog();
        infoAvailable = false;
        // Cleared so values from the previous track never show for this one.
        infoTitle = infoArtist = infoAlbum = infoYear = infoComment = infoDescription = infoPath = null;
        showDialog(3);
        noTagsTask = createNoTagsTask(item);
        String asset = null;
        String file = null;
        if (AudioItem.TYPE_ASSET.equals(item.type)) {
            asset = item.path;
        } else if (AudioItem.TYPE_REMOTE.equals(item.type) && cache != null && cache.isReady(item.path)) {
            file = cache.getFilePath(item.path);
        } else {
            // A track with nothing to read runs the no-tags task on the next pass of the main
            // loop, after the progress dialog is shown.
            handler.post(noTagsTask);
            return;
        }
        infoReader = new InfoReader(asset, file, createInfoCallback(item), createInfoErrorTask());
        // The timeout is 10000 ms, so a read that takes longer than 10 seconds runs the no-tags
        // task.
        handler.postDelayed(noTagsTask, INFO_TIMEOUT_MILLIS);
        new Thread(infoReader, "TrackInfo").start();
    }

    /** Drops the finished or abandoned tag read: its result is no longer delivered. */
    void resetInfoDialog() {
        infoReader = null;
    }

    /** Takes back the pending no-tags task. */
    void prepareInfoDialog() {
        if (noTagsTask != null) {
            handler.removeCallbacks(noTagsTask);
            noTagsTask = null;
        }
    }

    /** Puts the info fields into dialog 2's views, once they exist. */
    void updateInfoViews() {
        // infoView exists only after onCreateDialog has built dialog 2.
        if (infoView == null) {
            return;
        }
        setInfoText(R.id.info_title, R.string.info_title, infoTitle);
        setInfoText(R.id.info_artist, R.string.info_artist, infoArtist);
        setInfoText(R.id.info_album, R.string.info_album, infoAlbum);
        setInfoText(R.id.info_year, R.string.info_year, infoYear);
        setInfoText(R.id.info_description, R.string.info_description, infoDescription);
        setInfoText(R.id.info_path, R.string.info_path, infoPath);
    }

    /** A field the screen's callbacks leave unset (null) is not shown. */
    private void setInfoText(int viewId, int formatId, String value) {
        TextView view = (TextView) infoView.findViewById(viewId);
        // The value is formatted into the line's format string even when the view is hidden.
        view.setVisibility(value != null ? View.VISIBLE : View.GONE);
        view.setText(getString(formatId, value));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the progress dialog shown during the read, and dialog 2 shows the details.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        if (id == 2) {
            infoView = getLayoutInflater().inflate(R.layout.track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_details)
                    .setView(infoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on every showDialog(2), so the views are refreshed each time the
        // dialog opens once tags are available.
        if (id == 2 && infoAvailable) {
            updateInfoViews();
        }
    }

    /** The download state a remote track's row shows. */
    private String downloadState(AudioItem item) {
        if (!AudioItem.TYPE_REMOTE.equals(item.type) || cache == null) {
            return "";
        }
        CacheItem cached = cache.getItem(item.path);
        // States in progress show their own text; any other status falls through to the cache's
        // own ready check.
        switch (cached.status) {
            case QUEUED:
                return getString(R.string.status_queued);
            case DOWNLOADING:
                return getString(R.string.status_downloading);
            case CANCELLED:
                return getString(R.string.status_cancelled);
            case ERROR:
                return getString(R.string.status_error);
            default:
                return getString(cache.isReady(item.path) ? R.string.status_downloaded : R.string.status_not_downloaded);
        }
    }

    private final class TrackAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Shows no rows until the manager has supplied a playlist.
            return playlist != null ? playlist.tracks.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return playlist.tracks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused rather than inflated again.
            View row = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.audioplayer_row, parent, false);
            AudioItem item = playlist.tracks.get(position);
            ((TextView) row.findViewById(R.id.track_title)).setText(item.title);
            ((TextView) row.findViewById(R.id.track_description)).setText(item.description);
            ((TextView) row.findViewById(R.id.track_download_state)).setText(downloadState(item));
            return row;
        }
    }

    /** Hands a playlist link's result to the screen's item callback; tells the user of a failure. */
    private final class LinkCallback implements AudioListSource.ItemCallback {
        private final AudioListSource.ItemCallback callback;

        LinkCallback(AudioListSource.ItemCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onItemLoaded(AudioListItem item) {
            callback.onItemLoaded(item);
        }

        @Override
        public void onItemNotLoaded(String id, int reason) {
            callback.onItemNotLoaded(id, reason);
            // The id is the link's playlist URL, so the toast appears only for the failure the
            // screen is waiting for.
            if (id.equals(failedItemId)) {
                Toast.makeText(AudioplayerActivity.this, R.string.unable_to_load_playlist_link, Toast.LENGTH_LONG).show();
            }
        }
    }

    /** Reads a track's tags on its own thread and delivers them on the main thread. */
    private final class InfoReader implements Runnable {
        private final String asset;
        private final String file;
        private final InfoCallback callback;
        private final Runnable errorTask;

        InfoReader(String asset, String file, InfoCallback callback, Runnable errorTask) {
            this.asset = asset;
            this.file = file;
            this.callback = callback;
            this.errorTask = errorTask;
        }

        @Override
        public void run() {
            try {
                // Exactly one of asset and file is set, as chosen in showTrackInfo.
                final TrackInfo info = TrackInfo.read(AudioplayerActivity.this, asset, file);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Results from a read that has since been cancelled or replaced are
                        // dropped.
                        if (infoReader == InfoReader.this) {
                            callback.onTrackInfo(info);
                        }
                    }
                });
            } catch (Exception e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (infoReader == InfoReader.this) {
                            // Clears the token and cancels the timeout first, so the no-tags task
                            // does not also run after the error task.
                            resetInfoDialog();
                            prepareInfoDialog();
                            errorTask.run();
                        }
                    }
                });
            }
        }
    }
}
