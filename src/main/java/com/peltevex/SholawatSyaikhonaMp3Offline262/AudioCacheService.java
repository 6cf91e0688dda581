/*
 * Keeps an in-memory audio cache map for the cache file named by currentFilename, and coordinates
 * the helper services that load, save, update and download into it. Clients drive it through
 * onStartCommand actions or through the AudioCacheApi methods of a bound instance. Work goes out
 * to AudioCacheLoader, AudioCacheSaver, FileDownloader and AudioCacheUpdater as intents, and their
 * local broadcasts come back to four receivers that update the map and re-broadcast AudioCache
 * actions. Maps are shared between instances through a static filename-to-map registry, which the
 * save path fills before starting the saver. Every item status change stamps lastChangeTime, and
 * saves run when that stamp is newer than lastSaveTime. A foreground notification is counted up
 * per started download and dropped when finished results bring the count back to zero.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Each receiver is created and registered once in onCreate, guarded by its null check, and
     * unregistered and set back to null in onDestroy.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Static registry from cache file name to map, created lazily by registerCache and shared by
     * every instance in the process. getCache reads it, and its entries outlive onDestroy of the
     * instance that put them there.
     */
    private static Map<String,AudioCacheMap> sCacheMaps;

    /**
     * Keys with a download started or seen downloading. markPending creates it lazily, and every
     * removal that empties it sets it back to null, so null and empty both mean nothing is
     * pending.
     */
    private Set<String> pendingDownloads;

    private AudioCacheApi.CacheStatusListener statusListener;
    /**
     * Stamped by every item status change, by a merge and by a finished load. hasUnsavedChanges
     * compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Moved only when the saver reports SAVED for the name held in savingFilename, so it is the
     * arrival time of that result, not the time the save started.
     */
    private long lastSaveTime;
    /**
     * Name of the cache file the current map belongs to. It stays empty until switchCache sets it,
     * and SAVE_CACHE, LOAD_CACHE and downloads use it as the default or reported file.
     */
    private String currentFilename = "";
    /**
     * A cache file whose load waits for the running save to end. The saver receiver starts and
     * clears it on any save outcome, and startLoader and the loader receiver clear it once that
     * name is loaded.
     */
    private String pendingFilename = "";
    /**
     * Name handed to the saver that has not reported back yet; empty or null means no save is
     * outstanding. While set, startSaverService refuses a second save of the same name.
     */
    private String savingFilename;
    /**
     * Name handed to the loader that has not reported back yet. While set, startLoader refuses to
     * start the same name again.
     */
    private String loadingFilename;

    /**
     * Built lazily by getNotificationBuilder and reused for every download notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of started downloads whose result has not come back yet. startForegroundNotification
     * raises it by one, the result handlers lower it, and it is clamped at zero before the
     * foreground state is dropped.
     */
    private int foregroundCount;

    /**
     * Set in onCreate and used both to receive the helper services' broadcasts and to send this
     * service's own broadcasts.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Given to every map this service creates, and attached to every map it adopts, so a map's own
     * delete result becomes a broadcast from this service.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener()
    {
        @Override
        public final void onDeleteResult(String from, String to, boolean deleted)
        {
            // from goes out as the item key, and to is the path, which appears in the error
            // message when the delete failed.
            if (deleted)
            {
                broadcastDeleted(from, to);
            }
            else
            {
                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
            }
        }
    };

    /**
     * Built eagerly so a map exists even before onCreate. onCreate replaces it only when it is
     * null or the shared EMPTY map, and then attaches the status listener.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);

    /**
     * Attached to the current map and to any map that switchCache or mergeFile adopts, so item
     * changes in whichever map is current stamp lastChangeTime and reach the broadcasts.
     */
    private AudioCacheApi.CacheStatusListener cacheStatusListener = new AudioCacheApi.CacheStatusListener()
    {
        @Override
        public final void onStatusChanged(String from, CacheItem.CacheStatus status)
        {
            // Keep track of the last time we had a change
            lastChangeTime = System.currentTimeMillis();

            // Broadcast this status change to anyone listening
            Intent broadcast = new Intent();
            broadcast.setAction("com.peltevex.SholawatSyaikhonaMp3Offline262.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Listeners receive the status as its enum name and the item key in FILE.
            broadcast.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.STATUS", status.name());
            broadcast.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.FILE", from);
            broadcastManager.sendBroadcast(broadcast);

            // Call the listener, if any
            if (statusListener != null)
            {
                statusListener.onStatusChanged(from, status);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new binder around this same instance. Through it, callers use the
        // AudioCacheApi methods directly instead of sending intents.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must be set before any receiver is registered below and before any broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =  (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Create the notification channel, if needed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // getNotificationBuilder uses the same channel id, so download notifications land in
            // this low-importance channel on Android 8 and later. On older versions
            // NotificationCompat ignores the channel id.
            final String audioChannelID = "audio_cache";
            NotificationChannel audioChannel = new NotificationChannel(audioChannelID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Hidden on the lock screen and without badge, lights or vibration, so the download
            // notification only shows progress quietly.
            audioChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioChannel.setShowBadge(false);
            audioChannel.enableLights(false);
            audioChannel.enableVibration(false);
            notificationManager.createNotificationChannel(audioChannel);
        }

        // The field initializer already made a map, so this runs only when the map is null or the
        // shared EMPTY instance. That way the EMPTY instance never gets this service's listener
        // attached.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
        {
            currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
        }
        // From here on, item status changes in the map stamp lastChangeTime and send STATUS_CHANGE
        // broadcasts.
        currentCache.statusListener = cacheStatusListener;

        // Download results arrive here from FileDownloader, including results for keys started
        // under another cache file.
        if (downloaderReceiver == null)
        {
            // Register a filter for the broadcasts we are interested in
            IntentFilter filter = new IntentFilter("com.peltevex.SholawatSyaikhonaMp3Offline262.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.peltevex.SholawatSyaikhonaMp3Offline262.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.peltevex.SholawatSyaikhonaMp3Offline262.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.peltevex.SholawatSyaikhonaMp3Offline262.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.peltevex.SholawatSyaikhonaMp3Offline262.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Assign and register the receiver with the intent filter
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Save results from AudioCacheSaver; each one is matched against savingFilename.
        if (saverReceiver == null)
        {
            // Register a filter for the broadcasts we are interested in
            IntentFilter filter = new IntentFilter("com.peltevex.SholawatSyaikhonaMp3Offline262.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.peltevex.SholawatSyaikhonaMp3Offline262.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.peltevex.SholawatSyaikhonaMp3Offline262.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Assign and register the receiver with the intent filter
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // A newly registered saver receiver starts with no save outstanding.
                savingFilename = "";
            }
        }
        // Load results from AudioCacheLoader, for both plain loads and merge-and-delete runs.
        if (loaderReceiver == null)
        {
            // Register a filter for the broadcasts we are interested in
            IntentFilter filter = new IntentFilter("com.peltevex.SholawatSyaikhonaMp3Offline262.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.peltevex.SholawatSyaikhonaMp3Offline262.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.peltevex.SholawatSyaikhonaMp3Offline262.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.peltevex.SholawatSyaikhonaMp3Offline262.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Assign and register the receiver with the intent filter
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // A newly registered loader receiver starts with no load outstanding, so
                // startLoader accepts any name.
                loadingFilename = "";
            }
        }
        // The updater reports on downloads it recorded into cache files other than the current
        // one.
        if (updaterReceiver == null)
        {
            // Register a filter for broadcasts from the updater service
            IntentFilter filter = new IntentFilter("com.peltevex.SholawatSyaikhonaMp3Offline262.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.peltevex.SholawatSyaikhonaMp3Offline262.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.peltevex.SholawatSyaikhonaMp3Offline262.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Assign and register the receiver with the intent filter
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Each action is handled synchronously here. START, SET_ITEM and unknown actions only
        // leave the service running.
        String action = intent.getAction();

        if (!action.equals("com.peltevex.SholawatSyaikhonaMp3Offline262.AudioCache.action.START"))
        {
            if (action.equals("com.peltevex.SholawatSyaikhonaMp3Offline262.AudioCache.action.SAVE_CACHE"))
            {
                String filename = intent.getStringExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.FILENAME");
                // A missing or empty FILENAME falls back to currentFilename. If both are empty,
                // startSaverService gets an empty or null name and starts nothing.
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                {
                    filename = currentFilename;
                }
                // With ONLY_IF_CHANGED set, the save goes ahead only when a status change came
                // after the last successful save. Without it, the save is always requested, though
                // startSaverService still skips a name that is already being saved.
                if (!intent.getBooleanExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
                {
                    saveCacheNow(filename);
                }
            }
            else if (action.equals("com.peltevex.SholawatSyaikhonaMp3Offline262.AudioCache.action.LOAD_CACHE"))
            {
                String filename = intent.getStringExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.FILENAME");
                // Same fallback as for saving; startLoader then ignores an empty name or one that
                // is already loading.
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                {
                    filename = currentFilename;
                }
                startLoader(filename);
            }
            else if (action.equals("com.peltevex.SholawatSyaikhonaMp3Offline262.AudioCache.action.SET_ITEM"))
            {
                // Nothing to do
            }
            else if (action.equals("com.peltevex.SholawatSyaikhonaMp3Offline262.AudioCache.action.DOWNLOAD"))
            {
                // The boolean extras default to false, and the PendingIntent extra may be absent,
                // giving null, in which case no autoplay intent is forwarded.
                this.downloadItem(intent.getStringExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.FROM_URI"),
                                  intent.getBooleanExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.OVERWRITE", false),
                                  intent.getBooleanExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.AUTOPLAY", false),
                                  intent.getParcelableExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.AUTOPLAY_INTENT"));
            }
            else if (action.equals("com.peltevex.SholawatSyaikhonaMp3Offline262.AudioCache.action.DELETE"))
            {
                // Runs the same checks as a direct deleteItem call, and the boolean result is
                // dropped.
                this.deleteItem(intent.getStringExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.FROM_URI"));
            }
        }

        // Don't recreate the service if the system kills it
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind instead of onBind when a client binds
        // again after all clients have unbound.
        return true;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onDestroy()
    {
        // The receivers come off first, so no helper result can reach a map that is about to be
        // detached below.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save the cache to storage as needed, then de-allocate the cache references
        saveIfChanged();
        // saveIfChanged above ran while the map was still set. startSaverService registered that
        // map under currentFilename, so the registry keeps it reachable after this service lets it
        // go.
        if (currentCache != null)
        {
            // Detaching both listeners stops the map, which may stay in the static registry, from
            // calling back into this destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        // Every AudioCacheApi method checks for this null and falls back to a no-op or an empty
        // result.
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void setCurrentFile(String filename)
    {
        // filename must not be null. An empty name changes nothing.
        if (filename.length() > 0)
        {
            // This may spawn the loader service
            if (currentCache != null)
            {
                // Switching to the file that is already current would save and reload for nothing.
                if (filename.equals(currentFilename))
                {
                    return;
                }
                // With no earlier file, the in-memory map has no file of its own to be saved to.
                // Its items are instead merged into the map registered under the new name, or a
                // fresh map is made and loaded when none is registered.
                if (currentFilename == null || currentFilename.length() <= 0)
                {
                    switchCache(filename, true);
                    return;
                }
                // Registering before the save keeps the outgoing map under its own name, so a
                // later switch back to that name finds it through getCache instead of starting the
                // loader.
                registerCache(currentFilename, currentCache);
                saveCacheNow(currentFilename);
            }
            // Without copying, the registered map for the new name is taken as it is, or a fresh
            // one is made and the loader started. When there is no current map at all, this is the
            // only step.
            switchCache(filename, false);
        }
    }

    @Override
    public boolean queueDownload(String from)
    {
        // Queues a download without overwrite or autoplay. It follows the same return rules as
        // downloadItem.
        return downloadItem(from, false, false, null);
    }

    @Override
    public void cancelDownload(String from)
    {
        if (currentCache != null && from != null && from.length() > 0)
        {
            // Only bother cancelling if it is in a cancellable state
            CacheItem.CacheStatus status = currentCache.getStatus(from);
            // Only a queued or downloading item has a downloader job that can be stopped; any
            // other status is left alone.
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING)
            {
                // Send an intent to the background downloader service to request cancellation
                Intent cancelIntent = new Intent("com.peltevex.SholawatSyaikhonaMp3Offline262.FileDownloader.action.CANCEL", null,
                        getApplicationContext(),
                        FileDownloader.class);
                cancelIntent.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.FROM_URI", from);
                cancelIntent.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.TIMESTAMP", System.currentTimeMillis());
                // The cache file name lets FileDownloaderReceiver recognise the resulting
                // CANCELLED broadcast as belonging to the current file. That receiver then sets
                // CANCELLED and lowers foregroundCount.
                cancelIntent.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    @Override
    public boolean deleteItem(final String from)
    {
        // Returns false when there is no map, the key is empty, or NetworkChecker reports no
        // connection.
        if (currentCache == null || from == null || from.length() <= 0 || !NetworkChecker.isConnected())
        {
            return false;
        }

        // Only an item that the map reports as cached is handled. True is returned for it even
        // when it has no path and nothing changes.
        if (currentCache.isCached(from))
        {
            final String pathname = currentCache.getFilePath(from);
            if (pathname != null && pathname.length() > 0)
            {
                // An existing file is removed in the background by FileDeleteTask, and the map is
                // updated in its callback. A file that is already gone only has its item reset, at
                // once.
                if (new File(pathname).exists())
                {
                    // The result may come after onDestroy has let go of the cache it is for.
                    final AudioCacheMap cache = currentCache;
                    // The local copy of the map is what the callback updates, so the callback
                    // still has a map after onDestroy sets currentCache to null.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener()
                    {
                        @Override
                        public final void onDeleteFinished(boolean deleted)
                        {
                            // On success, the item goes back to not downloaded and READY, and
                            // DELETED carries the key and path. On failure, only an ERROR naming
                            // the path is sent, and the item keeps its state.
                            if (deleted)
                            {
                                cache.setDownloaded(from, false);
                                cache.setStatus(from, CacheItem.CacheStatus.READY);
                                broadcastDeleted(from, pathname);
                            }
                            else
                            {
                                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, pathname));
                            }
                        }
                    });
                    // deleteItem returns true before this delete has finished.
                    task.execute(pathname);
                }
                else
                {
                    // The item is reset without any broadcast, because no file was removed.
                    currentCache.setDownloaded(from, false);
                    currentCache.setStatus(from, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void setItemStatus(String key, CacheItem.CacheStatus status)
    {
        // Each setter below is a no-op while there is no current map, which is the case after
        // onDestroy.
        if (currentCache != null)
        {
            currentCache.setStatus(key, status);
        }
    }

    @Override
    public void setItemProgress(String key, int progress)
    {
        if (currentCache != null)
        {
            currentCache.setProgress(key, progress);
        }
    }

    @Override
    public void setItemProgressAndStatus(String key, int progress, CacheItem.CacheStatus status)
    {
        if (currentCache != null)
        {
            currentCache.setProgressAndStatus(key, progress, status);
        }
    }

    @Override
    public void setItemFlag(String key, boolean flag)
    {
        if (currentCache != null)
        {
            // The flag is stored as the item's downloaded flag.
            currentCache.setDownloaded(key, flag);
        }
    }

    @Override
    public CacheItem getItem(String key)
    {
        // Without a map, CacheItem.empty() is returned instead of null.
        if (currentCache != null)
        {
            return currentCache.getItem(key);
        }
        else
        {
            return CacheItem.empty();
        }
    }

    @Override
    public boolean isDownloaded(String key)
    {
        // Answers from the map's contains check, while isReady below answers from isCached.
        if (currentCache != null)
        {
            return currentCache.contains(key);
        }
        else
        {
            return false;
        }
    }

    @Override
    public boolean isReady(String key)
    {
        if (currentCache != null)
        {
            return currentCache.isCached(key);
        }
        else
        {
            return false;
        }
    }

    @Override
    public String getFilePath(String key)
    {
        // These getters return an empty string when there is no current map.
        if (currentCache != null)
        {
            return currentCache.getFilePath(key);
        }
        else
        {
            return "";
        }
    }

    @Override
    public String getItemKey(String path)
    {
        if (currentCache != null)
        {
            return currentCache.getItemKey(path);
        }
        else
        {
            return "";
        }
    }

    @Override
    public String getCacheDirectory()
    {
        if (currentCache != null)
        {
            return currentCache.getDirectory();
        }
        else
        {
            return "";
        }
    }

    @Override
    public void mergeAndDelete(String filename)
    {
        // filename must not be null. An empty name does nothing.
        if (filename.length() > 0)
        {
            boolean deleteFile = false;
            if (filename.length() > 0)
            {
                // Skip files already known to be missing
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null)
                {
                    // Names are flagged under notfound_ followed by the file name, either by
                    // markNotFound after the loader found no file or after mergeFile deleted it. A
                    // flagged name is never loaded again here.
                    deleteFile = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!deleteFile)
            {
                // The current file cannot be merged into itself, and mergeFile would refuse it as
                // well.
                if (!filename.equals(currentFilename))
                {
                    // Spawn the loader process to merge this cache and then delete that file
                    Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                    loaderIntent.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.FILENAME", filename);
                    loaderIntent.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.MERGE_AND_DELETE", true);
                    // The loader is started directly, not through startLoader, so loadingFilename
                    // is untouched. Its LOADED or FILE_NOT_FOUND answer carries MERGE_AND_DELETE,
                    // and AudioCacheLoaderReceiver then merges the file or flags it as missing.
                    startService(loaderIntent);
                }
            }
        }
    }

    /**
     * Announces that a key now has a local file at pathname. It is sent for results from both the
     * downloader and the updater.
     */
    void broadcastDownloaded(String url, String pathname)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.peltevex.SholawatSyaikhonaMp3Offline262.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.FROM_URI", url);
        broadcast.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.TO_PATH", pathname);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * A generic error with an empty FILE extra and no message, used when there is no key or text
     * to report.
     */
    void broadcastError()
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.peltevex.SholawatSyaikhonaMp3Offline262.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent when a cached item's file was removed; the key and the removed path go in the extras.
     */
    void broadcastDeleted(String url, String pathname)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.peltevex.SholawatSyaikhonaMp3Offline262.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.FROM_URI", url);
        broadcast.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.TO_PATH", pathname);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent when a plain load became the current map or a merge succeeded. FILENAME names the file
     * that was read.
     */
    void broadcastLoaded(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.peltevex.SholawatSyaikhonaMp3Offline262.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent when a load or save awaited by this service was cancelled.
     */
    void broadcastCancelled(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.peltevex.SholawatSyaikhonaMp3Offline262.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * ERROR_MESSAGE carries a ready-to-show text, and FILE carries the key that the text applies
     * to.
     */
    void broadcastErrorMessage(String url, String messageTitle)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.peltevex.SholawatSyaikhonaMp3Offline262.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.ERROR_MESSAGE", messageTitle);
        broadcast.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.FILE", url);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Results from AudioCacheLoader. Plain load results count only when they match the file this
     * service is waiting for, while MERGE_AND_DELETE results are handled for any name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String filename;
            String action = intent.getAction();

            if ("com.peltevex.SholawatSyaikhonaMp3Offline262.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                filename = intent.getStringExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    // A merge result leaves loadingFilename alone, because mergeAndDelete starts
                    // the loader without recording the name there.
                    if (intent.getBooleanExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.MERGE_AND_DELETE", false))
                    {
                        // Merge this cache file into the current cache
                        if (mergeFile(filename))
                        {
                            // Signal that the data in the cache has changed
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else
                    {
                        // A load that finishes after the current file changed to another name is
                        // dropped. Only the file that is still current is adopted.
                        if (filename.equals(currentFilename))
                        {
                            // Switch to the newly-loaded cache
                            switchCache(filename, true);

                            // A queued request for the same name is met by this load.
                            if (filename.equals(pendingFilename))
                            {
                                pendingFilename = "";
                            }
                            // Signal that the data in the cache has changed
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.peltevex.SholawatSyaikhonaMp3Offline262.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                // The loading of a file was cancelled
                filename = intent.getStringExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.FILENAME");
                // A cancel for a load that is no longer awaited is ignored.
                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.peltevex.SholawatSyaikhonaMp3Offline262.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                // The file that we tried to load from does not exist
                filename = intent.getStringExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.FILENAME");
                // For a merge, the missing file is flagged so mergeAndDelete skips it next time,
                // and no error is broadcast.
                if (intent.getBooleanExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.peltevex.SholawatSyaikhonaMp3Offline262.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                // There was an error loading the cache file
                filename = intent.getStringExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.FILENAME");
                // Errors during a merge are dropped without a broadcast.
                if (!intent.getBooleanExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.MERGE_AND_DELETE", false))
                {
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Results from AudioCacheSaver. Only the result for savingFilename counts, and each of the
     * three outcomes frees the save slot and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String filename;
            String action = intent.getAction();

            if ("com.peltevex.SholawatSyaikhonaMp3Offline262.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                // The file was saved successfully
                filename = intent.getStringExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.FILENAME");
                // A result for an earlier save name is ignored, so lastSaveTime only moves for the
                // save that was started last.
                if (filename != null && filename.equals(savingFilename))
                {
                    // Set the last-save time only if we are still in the same cache
                    lastSaveTime = System.currentTimeMillis();

                    // Broadcast that this cache has been saved successfully
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.peltevex.SholawatSyaikhonaMp3Offline262.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    savingFilename = "";
                    // A queued file is loaded only after the save has reported back, here or in
                    // the two branches below.
                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        // Load the next cache file that had been queued up
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.peltevex.SholawatSyaikhonaMp3Offline262.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                // Saving was cancelled
                filename = intent.getStringExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        // Load the next cache file that had been queued up
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.peltevex.SholawatSyaikhonaMp3Offline262.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                // There was an error writing the cache to storage
                filename = intent.getStringExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        // Load the next cache file that had been queued up
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader for a non-empty name unless that name is already loading.
     */
    void startLoader(String filename)
    {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
        {
            // Spawn the loader process
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.FILENAME", filename);
            // The name is recorded before startService, so a repeat call made before the result
            // arrives is refused.
            loadingFilename = filename;
            startService(loaderIntent);
            // A queued request for the same name is met by this load.
            if (filename.equals(pendingFilename))
            {
                pendingFilename = "";
            }
        }
    }

    /**
     * Makes the map registered under filename current, merging the outgoing map into it when
     * copyToCache is set. When nothing is registered, a fresh empty map is made current and
     * registered, and the loader is started to fill it. Either way, currentFilename becomes
     * filename.
     */
    private void switchCache(String filename, boolean copyToCache)
    {
        AudioCacheMap oldCache = null;
        AudioCacheMap newCache = AudioCacheService.getCache(filename);
        if (newCache == null)
        {
            currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
            currentCache.statusListener = cacheStatusListener;
            // Registered before the loader starts, so the name already resolves through getCache
            // while the load runs.
            AudioCacheService.registerCache(filename, currentCache);

            startLoader(filename);
        }
        else
        {
            oldCache = currentCache;
            newCache.deleteListener = deleteListener;
            newCache.statusListener = cacheStatusListener;

            // A map is never merged into itself, and the merge runs only when the caller asked for
            // it.
            if (oldCache != null && newCache != oldCache && copyToCache)
            {
                // The outgoing map's items go into the adopted map, so items changed before the
                // switch are kept.
                newCache.mergeFrom(oldCache);
            }
            currentCache = newCache;
        }
        currentFilename = filename;
    }

    /**
     * Folds the current map into the map registered under filename, makes that map current under
     * currentFilename, then deletes the other file and forgets its name. Returns false without
     * changing anything for an empty name, the current name, or a name with no registered map;
     * otherwise returns true.
     */
    private boolean mergeFile(String filename)
    {
        if (filename == null || filename.length() <= 0 || filename.equals(currentFilename))
        {
            return false;
        }
        AudioCacheMap otherCache = AudioCacheService.getCache(filename);
        if (otherCache == null)
        {
            return false;
        }
        {
            // The adopted map gets this service's listeners, so its changes stamp lastChangeTime
            // and produce broadcasts.
            if (otherCache != null)
            {
                // Point the other cache at this service's listeners
                otherCache.deleteListener = deleteListener;
                otherCache.statusListener = cacheStatusListener;

                // Add the items from the current cache into the other cache
                if (otherCache != currentCache && currentCache != null)
                {
                    otherCache.mergeFrom(currentCache);
                }
                // The merged map replaces the current map and takes over currentFilename in the
                // registry, so the previous current map is no longer reachable by that name.
                currentCache = otherCache;

                // Register the other cache under the current filename
                AudioCacheService.registerCache(currentFilename, currentCache);
            }
            // The cache file sits in the app's private files directory under filename. Its
            // deletion runs in the background, and the result is not checked.
            File file = getFileStreamPath(filename);
            final String path = file.getAbsolutePath();
            if (file.exists())
            {
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener()
                {
                    @Override
                    public final void onDeleteFinished(boolean deleted)
                    {
                    }
                });
                task.execute(path);
            }

            // Remember that this cache has been deleted
            markNotFound(this, filename);

            // The name is dropped from the registry so getCache no longer finds a map under the
            // deleted file's name. The same map stays registered under currentFilename.
            if (filename != null && filename.length() > 0)
            {
                if (sCacheMaps != null)
                {
                    sCacheMaps.remove(filename);
                }
            }
        }
        return true;
    }

    /**
     * Saves the current map under currentFilename only when a change is newer than the last save.
     * It runs on destroy and whenever the last outstanding download ends.
     */
    private void saveIfChanged()
    {
        // Save if there have been changes to the data since the last save time
        if (hasUnsavedChanges())
        {
            // Spawn the saver process
            startSaverService(currentFilename, currentCache);
        }
    }

    /**
     * Requests a save whether or not anything changed, though startSaverService may still skip it.
     */
    private void saveCacheNow(String filename)
    {
        // Always save the cache to file right now, spawning the saver process
        startSaverService(filename, currentCache);
    }

    /**
     * Starts AudioCacheSaver for thisCache under filename. It needs a non-empty name, a map, and
     * no save of the same name already outstanding.
     */
    private void startSaverService(String filename, AudioCacheMap thisCache)
    {
        // Don't save the same file multiple times in a row
        if (filename != null && filename.length() > 0 && thisCache != null && !filename.equals(savingFilename))
        {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the name before the saver starts, which also keeps it
            // reachable after onDestroy sets currentCache to null.
            AudioCacheService.registerCache(filename, thisCache);
            saverIntent.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.FILENAME", filename);
            // Marks the save as outstanding until the saver receiver sees a result for this name.
            savingFilename = filename;

            // Start the saver intent
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Example: a status change stamped 5000 after a save stamped 4000 gives true. Both stamps
     * start at 0, so with no change yet the result is false.
     */
    private boolean hasUnsavedChanges()
    {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once and reused. setContentText and setProgress change this shared builder, so every
     * later build carries the last text and progress that were given.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            final String audioChannelID = "audio_cache";
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), audioChannelID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call uses the same notification id, so another download replaces the shown notification
     * instead of adding one, while the count still rises by one per call.
     */
    private void startForegroundNotification(Notification note)
    {
        // Run in the foreground, counting how many requests are active
        foregroundCount++;
        startForeground(R.id.audio_download_notification, note);
    }

    /**
     * A null key or no pending set gives false.
     */
    boolean isPending(String from)
    {
        return (pendingDownloads != null && from != null && pendingDownloads.contains(from));
    }

    private void markPending(String from)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }
        // An ArraySet holds each key once, so marking a key twice still needs only a single
        // removal.
        pendingDownloads.add(from);
    }

    /**
     * Returns true when the key is already pending, when the file is already cached and present,
     * or when a download was started. Returns false for an empty key, no cache, or no network.
     * Only a download started raises the notification, which its result takes down.
     */
    public boolean downloadItem(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // Make sure the download isn't already in progress before attempting it again
        if (isPending(from))
        {
            // A repeat request while the key is pending starts nothing and does not raise
            // foregroundCount again.
            return true;
        }

        if (currentCache == null || from == null || from.length() <= 0)
        {
            return false;
        }

        // A cached key whose file has gone missing falls through and is downloaded again. With
        // overwrite set, the cache is not consulted at all.
        if (!overwrite && currentCache.isCached(from))
        {
            // Already in the cache and not overwriting
            String pathname = currentCache.getFilePath(from);
            if (new File(pathname).exists())
            {
                currentCache.setStatus(from, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(from, pathname);
                return true;
            }
        }
        // No notification, status change or count change happens when there is no connection.
        if (!NetworkChecker.isConnected())
        {
            return false;
        }

        // Show a notification while we are downloading one or more files
        startForegroundNotification(getNotificationBuilder().setContentText("").build());

        // Remember the download is queued, and tell everyone about it
        currentCache.setStatus(from, CacheItem.CacheStatus.QUEUED);

        // Make sure the path for storing the file exists
        new File(currentCache.getDirectory()).mkdirs();
        // The map picks and records the local file name for the key, so getFilePath below returns
        // the destination inside the cache directory.
        String name = currentCache.makeFileName(from);
        currentCache.setFileName(from, name);

        // Build the intent for the downloader service
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.FROM_URI", from);
        downloadIntent.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.TO_PATH", currentCache.getFilePath(from));
        // The download asks for audio types, and text/html is passed below as a reply type the
        // downloader must not accept.
        downloadIntent.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.AUTOPLAY", autoplay);
        // The cache file name comes back in every downloader broadcast, and FileDownloaderReceiver
        // uses it to tell whether the result belongs to the current file.
        downloadIntent.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.AUDIO_CACHE_FILENAME", currentFilename);
        downloadIntent.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
        {
            downloadIntent.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        downloadIntent.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.OVERWRITE", overwrite);

        ArrayList<String> mimetypes = new ArrayList<>();
        mimetypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.UNACCEPTABLE_MIME_TYPES", mimetypes);
        // The key is marked pending only after the downloader has been started. Its results later
        // remove the key and lower foregroundCount.
        startService(downloadIntent);

        // Remember that the download is pending, so we can bring down the
        // foreground intent when all downloads are complete
        markPending(from);

        // Worked count: two different keys started give foregroundCount 2. The first result lowers
        // it to 1 and the notification stays; the second lowers it to 0, which saves if anything
        // changed and leaves the foreground state.
        return true;
    }

    /**
     * Tells listeners that a requested key is already on disk at pathname and that no download was
     * started.
     */
    private void broadcastAlreadyInCache(String url, String pathname)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.peltevex.SholawatSyaikhonaMp3Offline262.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.FROM_URI", url);
        broadcast.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.TO_PATH", pathname);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Handles the FileDownloader broadcasts. The flag forCurrentFile is true when the broadcast's
     * AUDIO_CACHE_FILENAME equals currentFilename. Then the key is handled even if the current
     * cache does not yet hold it. Otherwise a key is handled only when the current cache contains
     * it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean forCurrentFile = false;
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.AUDIO_CACHE_FILENAME");
            // A null or different AUDIO_CACHE_FILENAME means the download was started under
            // another cache file.
            if (filename != null && filename.equals(currentFilename))
            {
                forCurrentFile = true;
            }

            // This is a separate if, so the DOWNLOADED chain below is still tested after it; a
            // single action can match only one of them.
            if ("com.peltevex.SholawatSyaikhonaMp3Offline262.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String from = intent.getStringExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.FROM_URI");
                // Results for a key that is neither in the current file nor in the current map are
                // ignored.
                if (from == null || from.length() <= 0 || (!forCurrentFile && !currentCache.contains(from)))
                {
                    return;
                }
                String to = intent.getStringExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.TO_PATH");
                // A key that was not started here is also marked pending, but foregroundCount is
                // not raised for it.
                currentCache.setStatus(from, CacheItem.CacheStatus.DOWNLOADING);

                // Assume that any downloading item is being handled in the foreground
                markPending(from);
                // The TO_PATH extra is passed on as it came, and it may be null.
                broadcastDownloading(from, to);
            }

            if ("com.peltevex.SholawatSyaikhonaMp3Offline262.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String from = intent.getStringExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.FROM_URI");
                if (from == null || from.length() <= 0)
                {
                    return;
                }
                // Both this block and the forwarding block below can run for a key that is in the
                // current map but whose download was started under another file.
                if (forCurrentFile || currentCache.contains(from))
                {
                    String to = intent.getStringExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.TO_PATH");
                    currentCache.setDownloaded(from, true);
                    currentCache.setStatus(from, CacheItem.CacheStatus.DOWNLOADED);

                    // Autoplay sends the PendingIntent supplied with the download request, and a
                    // cancelled PendingIntent is skipped silently.
                    if (intent.getBooleanExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.AUTOPLAY", false))
                    {
                        PendingIntent autostartIntent = intent.getParcelableExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.AUTOPLAY_INTENT");
                        if (autostartIntent != null)
                        {
                            try
                            {
                                autostartIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                                // Ignore this
                            }
                        }
                    }

                    // Only need to remove this if it has been added to the pending list
                    boolean canRemove = forCurrentFile || isPending(from);

                    // Remove this from the list of downloads to still do
                    if (pendingDownloads != null)
                    {
                        // canRemove was read before this removal. Once the key leaves the set,
                        // isPending would be false and the count would never drop.
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    // DOWNLOADED is announced after the item is flagged and set to DOWNLOADED, so
                    // listeners that read the map see the new state.
                    broadcastDownloaded(from, to);

                    // If foreground and nothing else is pending, stop being in the foreground
                    if (canRemove)
                    {
                        // Example: with two downloads outstanding, this result leaves 1 and the
                        // notification stays up.
                        --foregroundCount;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            // Saving here stores the statuses changed by the downloads that just
                            // ended.
                            saveIfChanged();
                            // Passing true removes the notification along with the foreground
                            // state.
                            stopForeground(true);
                        }
                    }
                }
                // A result for another file is recorded into that file's cache by
                // AudioCacheUpdater, which reports back through AudioCacheUpdaterReceiver.
                if (!forCurrentFile)
                {
                    String to = intent.getStringExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.TO_PATH");
                    // A broadcast with no cache file name, key or path cannot be forwarded and is
                    // dropped.
                    if (filename != null && filename.length() > 0 && from != null && from.length() > 0 && to != null && to.length() > 0)
                    {
                        Intent downloadSetIntent = new Intent("com.peltevex.SholawatSyaikhonaMp3Offline262.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(),
                                AudioCacheUpdater.class);
                        if (intent != null)
                        {
                            // All of the downloader's extras, including AUTOPLAY and its
                            // PendingIntent, are copied into the updater intent before the three
                            // extras below set the target.
                            downloadSetIntent.putExtras(intent.getExtras());
                        }
                        downloadSetIntent.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.AUDIO_CACHE_FILENAME", filename);
                        downloadSetIntent.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.KEY", from);
                        downloadSetIntent.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.PATH", to);
                        // ContextCompat uses startForegroundService on Android 8 and later, and
                        // plain startService before that.
                        ContextCompat.startForegroundService(AudioCacheService.this, downloadSetIntent);
                    }
                }
            }
            else if ("com.peltevex.SholawatSyaikhonaMp3Offline262.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String from = intent.getStringExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.FROM_URI");
                if (from == null || from.length() <= 0 || (!forCurrentFile && !currentCache.contains(from)))
                {
                    return;
                }
                // Both byte counts default to 0 when the extras are missing.
                long progress = intent.getLongExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.PROGRESS_BYTES", 0L);
                long total = intent.getLongExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.TOTAL_BYTES", 0L);

                // Show only the file name part of the destination path
                String pathname = intent.getStringExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.TO_PATH");
                if (pathname == null)
                {
                    pathname = "";
                }
                else
                {
                    // Example: /data/files/audio/track.mp3 gives track.mp3. A path that has only
                    // backslashes is cut at its last backslash, and a path with neither separator
                    // stays whole.
                    int slash = pathname.lastIndexOf('/');
                    if (slash < 0)
                    {
                        slash = pathname.lastIndexOf('\\');
                    }
                    if (slash >= 0)
                    {
                        pathname = pathname.substring(slash + 1);
                    }
                }

                // The byte counts are cast to int for the progress bar, and a total of 0 gives
                // setProgress(0, 0, false), which shows no bar. Notifying under the foreground id
                // updates the notification raised by startForeground in place.
                Notification note = getNotificationBuilder().setContentText(pathname)
                        .setProgress((int)total, (int)progress, false).build();
                notificationManager.notify(R.id.audio_download_notification, note);
            }
            else if ("com.peltevex.SholawatSyaikhonaMp3Offline262.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String from = intent.getStringExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.FROM_URI");
                if (from == null || from.length() <= 0 || (!forCurrentFile && !currentCache.contains(from)))
                {
                    return;
                }

                // Mark the item as cancelled
                currentCache.setStatus(from, CacheItem.CacheStatus.CANCELLED);

                // Read before the key is removed from pendingDownloads, for the same reason as in
                // DOWNLOADED.
                boolean canRemove = (forCurrentFile || isPending(from));

                if (canRemove)
                {
                    // Remove this from the list of downloads to still do
                    if (pendingDownloads != null)
                    {
                        // The key leaves the pending set before the count is lowered, so a later
                        // result for the same key no longer lowers the count.
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    // If foreground and nothing else is pending, stop being in the foreground
                    --foregroundCount;
                    // The last outstanding download ending, however it ended, saves any changes
                    // and drops the notification.
                    if (foregroundCount <= 0)
                    {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.peltevex.SholawatSyaikhonaMp3Offline262.FileDownloader.broadcast.ERROR".equals(action))
            {
                String from = intent.getStringExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.FROM_URI");
                if (from == null || from.length() <= 0 || (!forCurrentFile && !currentCache.contains(from)))
                {
                    return;
                }
                // The ERROR status reaches listeners through the map's status listener before the
                // error broadcast below.
                currentCache.setStatus(from, CacheItem.CacheStatus.ERROR);

                boolean canRemove = forCurrentFile || isPending(from);

                String messageTitle = intent.getStringExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.ERROR_MESSAGE");
                // With a message, the ERROR broadcast carries the text and the key. Without one,
                // the generic broadcastError is sent, whose FILE is empty.
                if (messageTitle != null && messageTitle.length() > 0)
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.peltevex.SholawatSyaikhonaMp3Offline262.AudioCache.broadcast.ERROR");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Like broadcastErrorMessage: the downloader's message text and the key it failed for.
                    broadcast.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.ERROR_MESSAGE", messageTitle);
                    broadcast.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.FILE", from);
                    broadcastManager.sendBroadcast(broadcast);
                }
                else
                {
                    broadcastError();
                }

                // As with cancellation, the count drops only for a key belonging to the current
                // file or still pending.
                if (canRemove)
                {
                    // Remove this from the list of downloads to still do
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    // If foreground and nothing else is pending, stop being in the foreground
                    --foregroundCount;
                    if (foregroundCount <= 0)
                    {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    private void broadcastDownloading(String url, String pathname)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.peltevex.SholawatSyaikhonaMp3Offline262.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.FROM_URI", url);
        broadcast.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.TO_PATH", pathname);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Results from AudioCacheUpdater for downloads that finished under another cache file. Only
     * keys still in pendingDownloads lower foregroundCount, and a SAVED result is announced as
     * DOWNLOADED either way.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String pathname;
            String from;
            String action = intent.getAction();

            if ("com.peltevex.SholawatSyaikhonaMp3Offline262.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                // Results without a key are ignored, because there is nothing to remove or
                // announce.
                from = intent.getStringExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.KEY");
                if (from == null || from.length() <= 0)
                {
                    return;
                }

                pathname = intent.getStringExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.PATH");
                // Autoplay here relies on the AUTOPLAY and AUTOPLAY_INTENT extras coming back in
                // the updater's broadcast.
                if (intent.getBooleanExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.AUTOPLAY", false))
                {
                    PendingIntent autostartIntent = intent.getParcelableExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.AUTOPLAY_INTENT");
                    if (autostartIntent != null)
                    {
                        try
                        {
                            autostartIntent.send();
                        }
                        catch (PendingIntent.CanceledException e)
                        {
                            // Ignore this
                        }
                    }
                }

                // Remove this from the list of downloads to still do if it is the correct cache
                if (isPending(from))
                {
                    // The current map is not touched here, because the item was recorded into
                    // another file's cache.
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    // DOWNLOADED is sent before the count is lowered, so listeners hear of the
                    // file before the notification can go away.
                    broadcastDownloaded(from, pathname);

                    // If foreground and nothing else is pending, stop being in the foreground
                    --foregroundCount;
                    if (foregroundCount <= 0)
                    {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                else
                {
                    // A key that is not pending here is still announced, without changing the
                    // count.
                    broadcastDownloaded(from, pathname);
                }
            }
            else if ("com.peltevex.SholawatSyaikhonaMp3Offline262.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // Cancel results only release the pending key and the foreground count; no
                // broadcast is sent for them.
                from = intent.getStringExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.KEY");
                if (from == null || from.length() <= 0)
                {
                    return;
                }

                // Remove this from the list of downloads to still do if it is the correct cache
                if (isPending(from))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    // If foreground and nothing else is pending, stop being in the foreground
                    --foregroundCount;
                    if (foregroundCount <= 0)
                    {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.peltevex.SholawatSyaikhonaMp3Offline262.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                // Error results also only release the pending key and the foreground count, with
                // no error broadcast.
                from = intent.getStringExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.KEY");
                if (from == null || from.length() <= 0)
                {
                    return;
                }

                // Remove this from the list of downloads to still do if it is the correct cache
                if (isPending(from))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    // If foreground and nothing else is pending, stop being in the foreground
                    --foregroundCount;
                    if (foregroundCount <= 0)
                    {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Puts newCache under filename, or removes the entry when newCache is null. A null or empty
     * name is ignored. ConcurrentHashMap rejects null keys and values, and these checks keep both
     * out.
     */
    public static void registerCache(String filename, AudioCacheMap newCache)
    {
        if (filename != null && filename.length() > 0)
        {
            // Created on first use, and shared by every caller in the process from then on.
            if (sCacheMaps == null)
            {
                sCacheMaps = new ConcurrentHashMap<>();
            }

            if (sCacheMaps != null)
            {
                if (newCache != null)
                {
                    sCacheMaps.put(filename, newCache);
                }
                else
                {
                    sCacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns the map registered under filename, or null for a null or empty name, no registry
     * yet, or no entry.
     */
    public static AudioCacheMap getCache(String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            if (sCacheMaps != null)
            {
                return sCacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * The size given to every map this service creates.
     */
    static int defaultCacheSize()
    {
        return 1024;
    }

    /**
     * Writes the notfound_ flag that mergeAndDelete reads, in the same preferences file.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply writes to disk in the background, and the new value is visible to
                    // later reads at once.
                    editor.apply();
                }
            }
        }
    }
}
