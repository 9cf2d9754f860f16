/*
 * Keeps the active audio cache map (item status, file name, path, downloaded flag) and drives
 * downloads, loads and saves by starting helper services and reacting to their local broadcasts. A
 * static registry keyed by cache file name holds maps outside the service instance: saves register
 * the map before the saver starts, and loads take their result from it. downloadFile marks an item
 * QUEUED, starts FileDownloader and enters the foreground; the receivers update the map,
 * rebroadcast under AudioCache actions and count finished downloads down. When the count reaches
 * zero, the map is saved if it changed and the foreground notification is removed. Changes are
 * tracked by comparing lastChangeTime with lastSaveTime.
 */
package com.cydevia.lagujudika;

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

/**
 * Works both as a bound service (onBind hands out a LocalBinder) and as a started one
 * (onStartCommand dispatches the AudioCache actions). Every call that touches cacheMap either
 * checks it for null or runs only while the receivers are registered, between onCreate and
 * onDestroy.
 */
public class AudioCacheService extends Service implements AdSlot {
  /**
   * Passed as the first argument to every AudioCacheMap built in this class, and returned by
   * getMaxCacheSize.
   */
  private static final int MAX_CACHE_SIZE_MB = 1024;

  /**
   * Static, so it outlives any one service instance. It stays null until the first putCacheMap.
   * ConcurrentHashMap rejects null keys and values, and putCacheMap screens out both.
   */
  private static Map<String, AudioCacheMap> cacheMaps;


  /**
   * Name of the cache file whose map is active; empty while none is. Each download is tagged with
   * it, and FileDownloaderReceiver compares the tag with it to tell results for the active cache
   * from results for others.
   */
  String currentFileName = "";

  /**
   * lastChangeTime is stamped on every item status change and on each applied load. lastSaveTime
   * is stamped when the saver's SAVED broadcast arrives. isChangedSinceSave compares the two.
   */
  private long lastSaveTime, lastChangeTime;
  /**
   * Raised once per startForegroundWith and lowered by each counted download result. It is clamped
   * at zero, and reaching zero triggers saveIfChanged and stopForeground.
   */
  private int activeDownloads;

  /**
   * Name of the save in progress, or empty. saveCacheFile refuses a second save of the same name
   * until the saver reports SAVED, CANCELLED or ERROR for it.
   */
  private String savingFileName;
  /**
   * Name of the load in progress, or empty. loadCacheFile refuses to start the same load twice,
   * and loader results for other names are ignored.
   */
  private String loadingFileName;
  /**
   * A load to run once the current save ends. The saver receiver starts it after any save outcome,
   * and loadCacheFile clears it when that name is loaded.
   */
  private String queuedFileName = "";
  private AdSlot.StatusListener statusListener;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  /**
   * Keys whose download was started here or reported DOWNLOADING. The set is null whenever it
   * would be empty, so every reader checks for null.
   */
  private Set<String> pendingDownloads;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Assigned in onCreate. Every broadcast method and the map status listener send through it, so
   * they rely on onCreate having run.
   */
  LocalBroadcastManager broadcaster;
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;

  /**
   * The active map. The constructor creates it, switchCacheFile and the LOADED handler replace it,
   * and onDestroy sets it to null.
   */
  AudioCacheMap cacheMap;

  private AudioCacheMap.DeleteCallback deleteCallback;

  /**
   * Builds both callbacks before onCreate. The map created here gets its status listener only in
   * onCreate.
   */
  public AudioCacheService() {
    deleteCallback = new AudioCacheMap.DeleteCallback() {
      @Override
      public final void onDeleted(String key, String fileName, boolean result) {
        // A successful delete is reported as DELETED. A failed one is reported as an ERROR
        // carrying the localized message with the file name.
        if (result == true)
          broadcastDeleted(key, fileName);
        else
          broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, fileName));

      }
    };

    cacheMap = new AudioCacheMap(MAX_CACHE_SIZE_MB, deleteCallback);

    // Attached to maps only in onCreate, switchCacheFile and the LOADED handler, all after
    // broadcaster is set. Each status change stamps lastChangeTime, so the next saveIfChanged
    // writes the map. It then broadcasts STATUS_CHANGE with the status name and the item key, and
    // finally forwards the change to the outside listener if one is set.
    mapStatusListener = new AdSlot.StatusListener() {
      @Override
      public void onStatusChanged(String url, CacheItem.Status status) {
        lastChangeTime = System.currentTimeMillis();

        final Intent broadcast = new Intent();
        broadcast.setAction("com.cydevia.lagujudika.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cydevia.lagujudika.extra.STATUS", status.name());
        broadcast.putExtra("com.cydevia.lagujudika.extra.FILE", url);
        broadcaster.sendBroadcast(broadcast);

        if (statusListener != null)
          statusListener.onStatusChanged(url, status);
      }
    };


  }

  static int getMaxCacheSize() {
    return MAX_CACHE_SIZE_MB;
  }

  private AdSlot.StatusListener mapStatusListener;

  /**
   * Each call counts one more active download. Every call posts under the same notification id, so
   * repeated calls replace one foreground notification rather than adding more.
   */
  private void startForegroundWith(final Notification notification) {
    ++activeDownloads;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * A null or empty name is ignored. A null map removes the entry, because ConcurrentHashMap
   * cannot hold a null value.
   */
  public static void putCacheMap(String cacheFileName, AudioCacheMap map) {
    if (cacheFileName == null || cacheFileName.length() <= 0) {
      return;
    }

    if (cacheMaps == null)
      cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();

    if (cacheMaps != null) {
      if (map != null)
        cacheMaps.put(cacheFileName, map);
      else
        cacheMaps.remove(cacheFileName);
    }
  }

  /**
   * Reads the boolean "notfound_" plus the name from the preferences file named after this class,
   * defaulting to false. An empty name always yields false; the name must not be null, since
   * length() is called on it directly.
   */
  static boolean isMarkedNotFound(final Context context, final String cacheFileName) {
    if (cacheFileName.length() > 0) {
      SharedPreferences sharedPrefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
      if (sharedPrefs != null) {
        final String key = "notfound_" + cacheFileName;
        return sharedPrefs.getBoolean(key, false);
      }
    }
    return false;
  }

  /**
   * Skipped for a null or empty name, a null map, or a name that is already being saved. The map
   * is registered under the name first, and the intent carries only the name.
   */
  private void saveCacheFile(final String fileName, final AudioCacheMap cacheMap) {
    if (fileName == null || fileName.length() <= 0
        || cacheMap == null
        || fileName.equals(savingFileName))
      return;

    Intent intent = new Intent(this, AudioCacheSaver.class);
    putCacheMap(fileName, cacheMap);
    intent.putExtra("com.cydevia.lagujudika.extra.FILENAME", fileName);
    // Set before the saver starts, so a second request for the same name arriving before the
    // result is dropped by the check above.
    savingFileName = fileName;
    ContextCompat.startForegroundService(this, intent);
  }

  /**
   * Returns null for a null or empty name, before any map has been registered, or when no map is
   * stored under the name.
   */
  public static AudioCacheMap getCacheMap(final String cacheFileName) {
    return (cacheFileName != null
        && cacheFileName.length() > 0
        && cacheMaps != null) ? cacheMaps.get(cacheFileName) : null;
  }


  /**
   * Sets the flag that isMarkedNotFound reads. apply() writes asynchronously, but the in-memory
   * preferences see the value at once.
   */
  private static void markNotFound(final Context context, final String cacheFileName) {
    if (cacheFileName == null || cacheFileName.length() <= 0)
      return;

    final SharedPreferences sharedPrefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
    if (sharedPrefs != null) {
      SharedPreferences.Editor editor = sharedPrefs.edit();
      if (editor != null) {
        final String key = "notfound_" + cacheFileName;
        editor.putBoolean(key, true);
        editor.apply();
      }
    }
  }

  /**
   * Saves the active map to currentFileName. When currentFileName is empty, saveCacheFile returns
   * without doing anything.
   */
  private void saveIfChanged() {
    if (isChangedSinceSave()) {
      saveCacheFile(currentFileName, cacheMap);
    }
  }

  private void broadcastAlreadyInCache(String key, String path) {
    final Intent broadcast = new Intent();
    broadcast.setAction("com.cydevia.lagujudika.AudioCache.broadcast.ALREADY_IN_CACHE");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.cydevia.lagujudika.extra.FROM_URI", key);
    broadcast.putExtra("com.cydevia.lagujudika.extra.TO_PATH", path);
    broadcaster.sendBroadcast(broadcast);
  }

  /**
   * Example: a status change at 1000 and SAVED at 1200 give false; a further change at 1500 gives
   * true. lastSaveTime is taken when SAVED is received, not when the save starts.
   */
  private boolean isChangedSinceSave() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Built once and shared. The foreground post and the progress updates both reuse it, so text and
   * progress set on it carry over to the next build. Its channel "audio_cache" is created in
   * onCreate on Android O and later.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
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
   * ArraySet ignores duplicates, so adding a key twice leaves one entry.
   */
  private void addPendingDownload(final String key) {
    if (pendingDownloads == null)
      pendingDownloads = new ArraySet<String>();
    pendingDownloads.add(key);
  }

  final void saveCache(final String cacheFileName) {
    saveCacheFile(cacheFileName, cacheMap);
  }

  /**
   * This and the setters below do nothing while no map is active, as after onDestroy.
   */
  public final void setItemSize(String key, int sizeBytes) {
    if (cacheMap != null) {
      cacheMap.setItemSize(key, sizeBytes);
    }
  }

  /**
   * Passes position through to the map unchanged.
   */
  public final void setItemStatusAt(String key, int position, CacheItem.Status status) {
    if (cacheMap != null) {
      cacheMap.setItemStatus(key, position, status);
    }
  }

  public final void setItemStatus(String key, CacheItem.Status status) {
    if (cacheMap != null) {
      cacheMap.setItemStatus(key, status);
    }
  }

  final void broadcastDownloaded(final String fromUri, final String toPath) {
    final Intent broadcast = new Intent();
    broadcast.setAction("com.cydevia.lagujudika.AudioCache.broadcast.DOWNLOADED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.cydevia.lagujudika.extra.FROM_URI", fromUri);
    broadcast.putExtra("com.cydevia.lagujudika.extra.TO_PATH", toPath);
    broadcaster.sendBroadcast(broadcast);
  }

  /**
   * With no map registered for the name, a fresh empty map becomes active at once and is
   * registered before loading starts. The loaded items arrive later through the LOADED broadcast.
   * With mergePrevious, items of the previous active map are merged into a map that is already
   * registered.
   */
  final void switchCacheFile(String cacheFileName, boolean mergePrevious) {
    AudioCacheMap map = getCacheMap(cacheFileName);
    if (map == null) {
      cacheMap = new AudioCacheMap(MAX_CACHE_SIZE_MB, deleteCallback);
      cacheMap.statusListener = mapStatusListener;
      putCacheMap(cacheFileName, cacheMap);
      loadCacheFile(cacheFileName);
    } else {
      // A map taken from the registry may carry no callbacks, or ones cleared in onDestroy.
      // Attaching them here routes its status changes and deletes through this service.
      map.deleteCallback = deleteCallback;
      map.statusListener = mapStatusListener;
      // Merging is skipped when the registered map is already the active one.
      if (mergePrevious && cacheMap != null
          && map != cacheMap) {
        map.merge(cacheMap);
      }
      cacheMap = map;
    }
    // Set in both branches, so downloads started from now on are tagged with this name and their
    // results count as active.
    currentFileName = cacheFileName;
  }

  /**
   * Returns true when the key is already pending, is already on disk, or has just been queued.
   * Returns false for a null or empty key, no active map, or when CachePolicy.isAvailable() is
   * false.
   */
  public final boolean downloadFile(final String key, boolean allowOverwrite, boolean autoplay, PendingIntent autoplayIntent) {
    // Checked first, so a repeated request neither starts a second download nor raises
    // activeDownloads twice.
    if (isPendingDownload(key))
      return true;

    if (cacheMap != null
        && key != null && key.length() > 0) {

      // Already downloaded and the file is still there: nothing to fetch
      if (!allowOverwrite && cacheMap.isItemDownloaded(key)) {
        final String path = cacheMap.getItemPath(key);
        // If the recorded file has gone from disk, control falls through and the item is
        // downloaded again.
        if (new File(path).exists()) {
          cacheMap.setItemStatus(key, CacheItem.Status.READY);
          broadcastAlreadyInCache(key, path);
          return true;
        }
      }

      if (CachePolicy.isAvailable()) {

        // Goes through the map, so mapStatusListener broadcasts STATUS_CHANGE with QUEUED.
        cacheMap.setItemStatus(key, CacheItem.Status.QUEUED);

        // The result of mkdirs is not checked; a directory that already exists is fine.
        new File(cacheMap.getDirectory()).mkdirs();

        // The new name is stored on the item before the path is read for the TO_PATH extra below.
        String fileName = cacheMap.createFileName(key);
        cacheMap.setItemFileName(key, fileName);

        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.cydevia.lagujudika.extra.FROM_URI", key);
        downloadIntent.putExtra("com.cydevia.lagujudika.extra.TO_PATH", cacheMap.getItemPath(key));
        downloadIntent.putExtra("com.cydevia.lagujudika.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.cydevia.lagujudika.extra.AUTOPLAY", autoplay);
        // The tag lets result broadcasts be matched to this cache after currentFileName has moved
        // on to another file.
        downloadIntent.putExtra("com.cydevia.lagujudika.extra.AUDIO_CACHE_FILENAME", currentFileName);
        downloadIntent.putExtra("com.cydevia.lagujudika.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
          downloadIntent.putExtra("com.cydevia.lagujudika.extra.AUTOPLAY_INTENT", autoplayIntent);
        downloadIntent.putExtra("com.cydevia.lagujudika.extra.OVERWRITE", false);

        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.cydevia.lagujudika.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        // Clears any file name left on the shared builder by earlier progress updates.
        Notification notification = getNotificationBuilder().setContentText("").build();
        // Each queued download raises activeDownloads and posts the shared notification as the
        // foreground one. The result receivers lower the count again.
        startForegroundWith(notification);

        startService(downloadIntent);

        // Added after the service has been started, so later calls for this key return early at
        // the pending check.
        addPendingDownload(key);

        return true;
      }
    }
    return false;
  }

  public final String getCacheDirectory() {
    return (cacheMap != null) ? cacheMap.getDirectory() : "";
  }

  /**
   * The path of a file in the cache directory.
   */
  final String getCacheFilePath(String fileName) {
    return new File(getCacheDirectory(), fileName).getPath();
  }

  /**
   * Ignored for a null or empty name, or while that same name is loading. loadingFileName is
   * cleared again by the loader's LOADED, CANCELLED, FILE_NOT_FOUND or ERROR result for it.
   */
  final void loadCacheFile(String fileName) {
    if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.cydevia.lagujudika.extra.FILENAME", fileName);
      loadingFileName = fileName;
      startService(intent);
      if (fileName.equals(queuedFileName))
        queuedFileName = "";
    }
  }

  final void broadcastDeleted(final String fromUri, final String toPath) {
    final Intent broadcast = new Intent();
    broadcast.setAction("com.cydevia.lagujudika.AudioCache.broadcast.DELETED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.cydevia.lagujudika.extra.FROM_URI", fromUri);
    broadcast.putExtra("com.cydevia.lagujudika.extra.TO_PATH", toPath);
    broadcaster.sendBroadcast(broadcast);
  }

  /**
   * Pinning is stored as the item's downloaded flag.
   */
  public final void setItemPinned(final String key, boolean pinned) {
    if (cacheMap != null) {
      cacheMap.setItemDownloaded(key, pinned);
    }
  }

  /**
   * Carries an empty FILE extra and no message, for failures not tied to one item.
   */
  final void broadcastError() {
    final Intent broadcast = new Intent();
    broadcast.setAction("com.cydevia.lagujudika.AudioCache.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.cydevia.lagujudika.extra.FILE", "");
    broadcaster.sendBroadcast(broadcast);
  }

  final void broadcastErrorMessage(final String key, final String message) {
    final Intent broadcast = new Intent();
    broadcast.setAction("com.cydevia.lagujudika.AudioCache.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.cydevia.lagujudika.extra.ERROR_MESSAGE", message);
    broadcast.putExtra("com.cydevia.lagujudika.extra.FILE", key);
    broadcaster.sendBroadcast(broadcast);
  }

  final boolean isPendingDownload(final String key) {
    return (pendingDownloads != null
        && key != null
        && pendingDownloads.contains(key));
  }

  /**
   * Queues a download with no overwrite and no autoplay.
   */
  public final boolean queueDownload(final String key) {
    return downloadFile(key, false, false, null);
  }

  /**
   * Returns true whenever an active map holds the key as downloaded and CachePolicy.isAvailable()
   * is true, even if the path is empty or the asynchronous delete fails later. The outcome of an
   * actual delete is reported by broadcast.
   */
  public final boolean deleteCachedFile(final String key) {

    if (cacheMap != null
        && key != null
        && key.length() > 0
        && CachePolicy.isAvailable()
        && cacheMap.isItemDownloaded(key)) {
      final String path = cacheMap.getItemPath(key);
      if (path != null && path.length() > 0) {
        if (new File(path).exists()) {
          // FileDeleteTask runs asynchronously. The flag and status are reset only on success, and
          // a failure leaves the item marked as downloaded.
          FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
            @Override
            public final void onResult(boolean result) {
              if (result) {
                cacheMap.setItemDownloaded(key, false);
                cacheMap.setItemStatus(key, CacheItem.Status.READY);
                broadcastDeleted(key, path);
              } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
              }
            }
          });
          deleteTask.execute(new String[]{path});
        } else {
          // The file is already gone, so only the flags are reset; no DELETED broadcast is sent in
          // this case.
          cacheMap.setItemDownloaded(key, false);
          cacheMap.setItemStatus(key, CacheItem.Status.READY);
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Returns CacheItem.empty() rather than null when no map is active.
   */
  public final CacheItem getItem(final String key) {
    return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
  }

  public final boolean containsItem(final String key) {
    return cacheMap != null ? cacheMap.containsItem(key) : false;
  }

  public final boolean isItemDownloaded(final String key) {
    return cacheMap != null ? cacheMap.isItemDownloaded(key) : false;
  }

  public final String getItemPath(final String key) {
    return cacheMap != null ? cacheMap.getItemPath(key) : "";
  }

  public final String getItemFileName(final String key) {
    return cacheMap != null ? cacheMap.getItemFileName(key) : "";
  }

  final void broadcastLoaded(final String cacheFileName) {
    final Intent broadcast = new Intent();
    broadcast.setAction("com.cydevia.lagujudika.AudioCache.broadcast.LOADED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.cydevia.lagujudika.extra.FILENAME", cacheFileName);
    broadcaster.sendBroadcast(broadcast);
  }

  /**
   * Used for cancelled loads and cancelled saves alike.
   */
  final void broadcastCancelled(final String cacheFileName) {
    final Intent broadcast = new Intent();
    broadcast.setAction("com.cydevia.lagujudika.AudioCache.broadcast.CANCELLED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.cydevia.lagujudika.extra.FILENAME", cacheFileName);
    broadcaster.sendBroadcast(broadcast);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets its own LocalBinder wrapping this instance.
    return new LocalBinder<>(this);
  }

  @Override
  public void onCreate() {
    // broadcaster must be set before anything below, since the receivers and mapStatusListener
    // send through it.
    super.onCreate();


    broadcaster = LocalBroadcastManager.getInstance(this);

    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    // Notification channels exist only from Android O. This one must exist before the first
    // foreground notification built on "audio_cache".
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      notificationChannel.setShowBadge(false);
      notificationChannel.enableLights(false);
      notificationChannel.enableVibration(false);

      notificationManager.createNotificationChannel(notificationChannel);
    }

    // AudioCacheMap.EMPTY is replaced here, so the service never works on that shared instance.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
      cacheMap = new AudioCacheMap(MAX_CACHE_SIZE_MB, deleteCallback);
    }

    cacheMap.statusListener = mapStatusListener;

    // Each receiver is registered at most once per lifetime; onDestroy unregisters it and sets it
    // back to null.
    if (downloaderReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.cydevia.lagujudika.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("com.cydevia.lagujudika.FileDownloader.broadcast.DOWNLOADING");
      intentFilter.addAction("com.cydevia.lagujudika.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("com.cydevia.lagujudika.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.cydevia.lagujudika.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      downloaderReceiver = new FileDownloaderReceiver();

      if (downloaderReceiver != null)
        broadcaster.registerReceiver(downloaderReceiver, intentFilter);
    }

    if (saverReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.cydevia.lagujudika.AudioCacheSaver.broadcast.SAVED");
      intentFilter.addAction("com.cydevia.lagujudika.AudioCacheSaver.broadcast.CANCELLED");
      intentFilter.addAction("com.cydevia.lagujudika.AudioCacheSaver.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      saverReceiver = new AudioCacheSaverReceiver();

      if (saverReceiver != null) {
        broadcaster.registerReceiver(saverReceiver, intentFilter);
        // Starts with no save in progress, so the first saveCacheFile for any name goes ahead.
        savingFileName = "";
      }
    }

    if (loaderReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.cydevia.lagujudika.AudioCacheLoader.broadcast.LOADED");
      intentFilter.addAction("com.cydevia.lagujudika.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      intentFilter.addAction("com.cydevia.lagujudika.AudioCacheLoader.broadcast.CANCELLED");
      intentFilter.addAction("com.cydevia.lagujudika.AudioCacheLoader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      loaderReceiver = new AudioCacheLoaderReceiver();

      if (loaderReceiver != null) {
        broadcaster.registerReceiver(loaderReceiver, intentFilter);
        // Likewise starts with no load in progress.
        loadingFileName = "";
      }
    }

    if (updaterReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.cydevia.lagujudika.AudioCacheUpdater.broadcast.SAVED");
      intentFilter.addAction("com.cydevia.lagujudika.AudioCacheUpdater.broadcast.CANCELLED");
      intentFilter.addAction("com.cydevia.lagujudika.AudioCacheUpdater.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      updaterReceiver = new AudioCacheUpdaterReceiver();

      if (updaterReceiver != null) {
        broadcaster.registerReceiver(updaterReceiver, intentFilter);
      }
    }
  }

  @Override
  public void onDestroy() {

    // Receivers are unregistered first, so no result handler runs against the map once it is set
    // to null below.
    if (downloaderReceiver != null) {
      broadcaster.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if (saverReceiver != null) {
      broadcaster.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      // Clearing this lets the saveIfChanged below go ahead even if a save of currentFileName was
      // still running.
      savingFileName = "";
    }

    if (loaderReceiver != null) {
      broadcaster.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }

    if (updaterReceiver != null) {
      broadcaster.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // Must come before cacheMap is set to null. The map stays in the static registry for the saver
    // after this instance is gone.
    saveIfChanged();

    if (cacheMap != null) {
      // Detaching the callbacks stops the registered map from calling back into a destroyed
      // service.
      cacheMap.statusListener = null;
      cacheMap.deleteCallback = null;
    }

    cacheMap = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Intent and action must be non-null, since equals is called on the action directly. START and
    // SET_ITEM do nothing beyond starting the service.
    final String action = intent.getAction();
    if (action.equals("com.cydevia.lagujudika.AudioCache.action.START")) {
    } else if (action.equals("com.cydevia.lagujudika.AudioCache.action.SAVE_CACHE")) {
      String fileName = intent.getStringExtra("com.cydevia.lagujudika.extra.FILENAME");
      // A missing or empty FILENAME falls back to the active cache file. If both are empty,
      // saveCacheFile ignores the request.
      if ((fileName == null || fileName.length() == 0)
          && currentFileName != null && currentFileName.length() > 0)
        fileName = currentFileName;

      boolean save = true;
      // With ONLY_IF_CHANGED, a save is skipped when no status change happened after the last
      // SAVED; without it, the save always runs.
      boolean onlyIfChanged = intent.getBooleanExtra("com.cydevia.lagujudika.extra.ONLY_IF_CHANGED", false);
      if (onlyIfChanged) {
        if (!isChangedSinceSave()) {
          save = false;
        }
      }

      if (save)
        saveCache(fileName);

    } else if (action.equals("com.cydevia.lagujudika.AudioCache.action.LOAD_CACHE")) {
      String fileName = intent.getStringExtra("com.cydevia.lagujudika.extra.FILENAME");
      if ((fileName == null || fileName.length() == 0)
          && currentFileName != null && currentFileName.length() > 0)
        fileName = currentFileName;
      loadCacheFile(fileName);
    } else if (action.equals("com.cydevia.lagujudika.AudioCache.action.SET_ITEM")) {

    } else if (action.equals("com.cydevia.lagujudika.AudioCache.action.DOWNLOAD")) {
      final String key = intent.getStringExtra("com.cydevia.lagujudika.extra.FROM_URI");
      final boolean allowOverwrite = intent.getBooleanExtra("com.cydevia.lagujudika.extra.OVERWRITE", false);
      final boolean autoplay = intent.getBooleanExtra("com.cydevia.lagujudika.extra.AUTOPLAY", false);
      final PendingIntent autoplayIntent = intent.getParcelableExtra("com.cydevia.lagujudika.extra.AUTOPLAY_INTENT");
      downloadFile(key, allowOverwrite, autoplay, autoplayIntent);
    } else if (action.equals("com.cydevia.lagujudika.AudioCache.action.DELETE")) {
      String keyUri = intent.getStringExtra("com.cydevia.lagujudika.extra.FROM_URI");
      deleteCachedFile(keyUri);
    }

    // The system will not recreate the service after killing it, so pending work must be requested
    // again.
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes the system call onRebind for later binds instead of onBind.
    return true;
  }

  /**
   * Handles FileDownloader results. A result counts for the active cache when its tag equals
   * currentFileName. Otherwise it touches the map only if the active map already holds the key.
   * cacheMap is used without a null check, which holds because onDestroy unregisters this receiver
   * before setting the map to null.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      final String tagFileName = intent.getStringExtra("com.cydevia.lagujudika.extra.AUDIO_CACHE_FILENAME");
      final boolean signalForActiveCache = (tagFileName != null && tagFileName.equals(currentFileName));

      if ("com.cydevia.lagujudika.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        final String key = intent.getStringExtra("com.cydevia.lagujudika.extra.FROM_URI");
        if (key != null && key.length() > 0
            && (signalForActiveCache || cacheMap.containsItem(key))) {
          final String path = intent.getStringExtra("com.cydevia.lagujudika.extra.TO_PATH");
          cacheMap.setItemStatus(key, CacheItem.Status.DOWNLOADING);
          // Recorded again so that a download started elsewhere but reported here is still counted
          // as pending.
          addPendingDownload(key);

          final Intent broadcast = new Intent();
          broadcast.setAction("com.cydevia.lagujudika.AudioCache.broadcast.DOWNLOADING");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("com.cydevia.lagujudika.extra.FROM_URI", key);
          broadcast.putExtra("com.cydevia.lagujudika.extra.TO_PATH", path);
          broadcaster.sendBroadcast(broadcast);
        }
      }

      // This handler has two parts: it updates the active map when the key belongs to it, and it
      // forwards the result to AudioCacheUpdater when the tag names another cache. A key held by
      // the active map under a foreign tag goes through both parts.
      if ("com.cydevia.lagujudika.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        final String key = intent.getStringExtra("com.cydevia.lagujudika.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          if (signalForActiveCache || cacheMap.containsItem(key)) {
            final String path = intent.getStringExtra("com.cydevia.lagujudika.extra.TO_PATH");
            cacheMap.setItemDownloaded(key, true);
            cacheMap.setItemStatus(key, CacheItem.Status.DOWNLOADED);

            boolean autoplay = intent.getBooleanExtra("com.cydevia.lagujudika.extra.AUTOPLAY", false);
            if (autoplay) {
              PendingIntent autoplayIntent = intent.getParcelableExtra("com.cydevia.lagujudika.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  // A cancelled PendingIntent is ignored, and only the autoplay is lost.
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException e) {

                }
              }
            }

            // Computed before the key is removed, because isPendingDownload reads the set that the
            // next lines clear.
            boolean decrementCounter = signalForActiveCache || isPendingDownload(key);
            // remove pending or extra pending
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }

            broadcastDownloaded(key, path);

            if (decrementCounter) {
              --activeDownloads;
              // Example: count 1, last result arrives, so 0: save if changed, then remove the
              // foreground notification. A stray result at 0 gives -1, which is clamped back to 0.
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }


          // Downloaded for another cache file: let the updater record it there
          if (!signalForActiveCache) {
            final String path = intent.getStringExtra("com.cydevia.lagujudika.extra.TO_PATH");
            if (tagFileName != null && !tagFileName.isEmpty()
                && key != null && !key.isEmpty()
                && path != null && !path.isEmpty()) {
              Intent updateIntent = new Intent("com.cydevia.lagujudika.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null)
                updateIntent.putExtras(intent.getExtras());

              updateIntent.putExtra("com.cydevia.lagujudika.extra.AUDIO_CACHE_FILENAME", tagFileName);
              updateIntent.putExtra("com.cydevia.lagujudika.extra.KEY", key);
              updateIntent.putExtra("com.cydevia.lagujudika.extra.PATH", path);
              ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
            }
          }

        }
        return;
      }

      // Updates the shared foreground notification with the file name and byte counts. Example:
      // TO_PATH "/x/y/song.mp3" gives "song.mp3". A path with neither separator is shown whole.
      if ("com.cydevia.lagujudika.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String key = intent.getStringExtra("com.cydevia.lagujudika.extra.FROM_URI");
        if (key != null && key.length() > 0
            && (signalForActiveCache || cacheMap.containsItem(key))) {
          final long bytesCopied = intent.getLongExtra("com.cydevia.lagujudika.extra.PROGRESS_BYTES", 0);
          final long bytesTotal = intent.getLongExtra("com.cydevia.lagujudika.extra.TOTAL_BYTES", 0);
          final String path = intent.getStringExtra("com.cydevia.lagujudika.extra.TO_PATH");

          String filename = "";
          if (path != null) {
            filename = path;
            int pos = path.lastIndexOf('/');
            if (pos < 0) {
              pos = path.lastIndexOf('\\');
            }
            if (pos >= 0) {
              ++pos;
              filename = filename.substring(pos);
            }
          }

          Notification notification = getNotificationBuilder()
              .setContentText(filename)
              .setProgress((int) bytesTotal, (int) bytesCopied, false)
              .build();
          // Posts under the same id as the foreground notification, so it replaces that
          // notification rather than adding one.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
        return;
      }

      // Unlike DOWNLOADED, the pending entry is removed only when the result is counted.
      if ("com.cydevia.lagujudika.FileDownloader.broadcast.CANCELLED".equals(action)) {
        final String key = intent.getStringExtra("com.cydevia.lagujudika.extra.FROM_URI");
        if (key != null && key.length() > 0
            && (signalForActiveCache || cacheMap.containsItem(key))) {
          cacheMap.setItemStatus(key, CacheItem.Status.CANCELLED);

          boolean decrementCounter = signalForActiveCache || isPendingDownload(key);
          if (decrementCounter) {
            // remove pending or extra pending
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }

            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();

              stopForeground(true);
            }

          }
        }
        return;
      }

      if ("com.cydevia.lagujudika.FileDownloader.broadcast.ERROR".equals(action)) {
        final String key = intent.getStringExtra("com.cydevia.lagujudika.extra.FROM_URI");
        if (key != null && key.length() > 0
            && (signalForActiveCache || cacheMap.containsItem(key))) {
          cacheMap.setItemStatus(key, CacheItem.Status.ERROR);

          final String message = intent.getStringExtra("com.cydevia.lagujudika.extra.ERROR_MESSAGE");

          // A non-empty message goes out with the key; otherwise the generic ERROR is sent with an
          // empty FILE extra.
          if (message != null && message.length() > 0) {
            broadcastErrorMessage(key, message);
          } else {
            broadcastError();
          }

          boolean decrementCounter = signalForActiveCache || isPendingDownload(key);
          if (decrementCounter) {

            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }

            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }

        }
      }
    }
  }

  /**
   * Handles AudioCacheLoader results. MERGE_AND_DELETE selects a mode in which the loaded file is
   * absorbed into the active cache and then removed. Results for names other than loadingFileName
   * are ignored in plain mode.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("com.cydevia.lagujudika.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        final String fileName = intent.getStringExtra("com.cydevia.lagujudika.extra.FILENAME");
        // In merge-and-delete mode, the map registered by the loader under the other file name is
        // adopted. Its callbacks are attached, the previous active map is merged into it, and it
        // is registered under currentFileName. The old file is then deleted from the app's private
        // files directory, marked as not found, and dropped from the registry.
        if (fileName != null && fileName.length() > 0) {
          final boolean mergeAndDelete = intent.getBooleanExtra("com.cydevia.lagujudika.extra.MERGE_AND_DELETE", false);
          boolean broadcastSuccess = false;
          if (mergeAndDelete) {
            // Adopt the loaded map, then delete its file and mark it as not found
            if (fileName.length() > 0
                && !fileName.equals(currentFileName)) {
              AudioCacheMap newCache = getCacheMap(fileName);
              if (newCache != null) {
                newCache.deleteCallback = deleteCallback;
                newCache.statusListener = mapStatusListener;
                if (newCache != cacheMap) {
                  if (cacheMap != null)
                    newCache.merge(cacheMap); // Use these item instead
                }
                cacheMap = newCache;
                // With an empty currentFileName this registration is skipped by putCacheMap.
                putCacheMap(currentFileName, cacheMap);

                File f = getFileStreamPath(fileName);
                final String fullPath = f.getAbsolutePath();
                if (f.exists()) {
                  FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                    @Override
                    public final void onResult(boolean result) {
                    }
                  });
                  // The delete result is ignored; the file is marked as not found either way.
                  deleteTask.execute(fullPath);
                }
                markNotFound(AudioCacheService.this, fileName);

                if (fileName.length() > 0
                    && cacheMaps != null) {
                  cacheMaps.remove(fileName);
                }

                broadcastSuccess = true;
              }
            }
          } else {
            // Only a load for the active file is applied. The loaded map replaces the active one,
            // with the previous active map merged into it.
            if (fileName.equals(currentFileName)) {
              switchCacheFile(fileName, true);
              if (fileName.equals(queuedFileName))
                queuedFileName = "";
              broadcastSuccess = true;
            }
          }
          if (broadcastSuccess) {
            // Stamping a change makes the next saveIfChanged write the loaded or merged map.
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(fileName);

            // Only a plain load clears loadingFileName; a merge-and-delete load leaves it as it
            // was.
            if (!mergeAndDelete)
              loadingFileName = "";
          }
        }
        return;
      }

      if ("com.cydevia.lagujudika.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        final String fileName = intent.getStringExtra("com.cydevia.lagujudika.extra.FILENAME");

        if (fileName != null && fileName.equals(loadingFileName)) {
          broadcastCancelled(fileName);
          loadingFileName = "";
        }
        return;
      }

      if ("com.cydevia.lagujudika.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        final String fileName = intent.getStringExtra("com.cydevia.lagujudika.extra.FILENAME");
        final boolean mergeAndDelete = intent.getBooleanExtra("com.cydevia.lagujudika.extra.MERGE_AND_DELETE", false);
        // In merge-and-delete mode, a missing file is only marked as not found, with no error
        // broadcast. Otherwise it is reported only when it is the load in progress.
        if (mergeAndDelete) {
          markNotFound(AudioCacheService.this, fileName);
        } else {
          if (fileName != null && fileName.equals(loadingFileName)) {
            broadcastError();
            loadingFileName = "";
          }
        }
        return;
      }

      if ("com.cydevia.lagujudika.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        final String fileName = intent.getStringExtra("com.cydevia.lagujudika.extra.FILENAME");
        final boolean mergeAndDelete = intent.getBooleanExtra("com.cydevia.lagujudika.extra.MERGE_AND_DELETE", false);
        // Errors from merge-and-delete loads are dropped silently.
        if (!mergeAndDelete) {
          if (fileName != null && fileName.equals(loadingFileName)) {
            broadcastError();
            loadingFileName = "";
          }
        }
        return;
      }
    }
  }

  /**
   * Handles AudioCacheSaver results for the save in progress only. Each outcome clears
   * savingFileName and then starts the queued load, if any.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

      final String action = intent.getAction();

      if ("com.cydevia.lagujudika.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        final String cacheFileName = intent.getStringExtra("com.cydevia.lagujudika.extra.FILENAME");
        if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
          // Marks the point isChangedSinceSave compares against, and so ends the pending change
          // state.
          lastSaveTime = System.currentTimeMillis();
          final Intent broadcast = new Intent();
          broadcast.setAction("com.cydevia.lagujudika.AudioCache.broadcast.SAVED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("com.cydevia.lagujudika.extra.FILENAME", cacheFileName);
          broadcaster.sendBroadcast(broadcast);

          savingFileName = "";
          if (queuedFileName != null && queuedFileName.length() > 0) {
            loadCacheFile(queuedFileName);
            queuedFileName = "";
          }
        }
        return;
      }

      if ("com.cydevia.lagujudika.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        final String cacheFileName = intent.getStringExtra("com.cydevia.lagujudika.extra.FILENAME");
        if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
          broadcastCancelled(cacheFileName);
          savingFileName = "";
          if (queuedFileName != null && queuedFileName.length() > 0) {
            loadCacheFile(queuedFileName);
            queuedFileName = "";
          }
        }
        return;
      }

      if ("com.cydevia.lagujudika.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        final String cacheFileName = intent.getStringExtra("com.cydevia.lagujudika.extra.FILENAME");
        if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
          broadcastError();
          savingFileName = "";
          if (queuedFileName != null && queuedFileName.length() > 0) {
            loadCacheFile(queuedFileName);
            queuedFileName = "";
          }
        }
        return;
      }
    }
  }

  /**
   * Handles AudioCacheUpdater results for downloads recorded into a cache file other than the
   * active one. Only keys still pending here lower activeDownloads.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("com.cydevia.lagujudika.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        final String key = intent.getStringExtra("com.cydevia.lagujudika.extra.KEY");
        if (key != null && key.length() > 0) {
          final String path = intent.getStringExtra("com.cydevia.lagujudika.extra.PATH");

          final boolean autoplay = intent.getBooleanExtra("com.cydevia.lagujudika.extra.AUTOPLAY", false);
          // Autoplay for downloads recorded by the updater is sent here, after the record has been
          // saved.
          if (autoplay) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cydevia.lagujudika.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException e) {
              }
            }
          }

          final boolean decrementCounter = isPendingDownload(key);

          // remove pending or extra pending
          if (decrementCounter) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            // DOWNLOADED is broadcast whether or not the key was pending; the pending case also
            // counts the download as finished.
            broadcastDownloaded(key, path);

            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          } else {
            broadcastDownloaded(key, path);
          }

        }
        return;
      }

      if ("com.cydevia.lagujudika.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        final String key = intent.getStringExtra("com.cydevia.lagujudika.extra.KEY");

        // Cancelled and failed updates send no broadcast; they only release a pending key and its
        // count.
        if (key != null && key.length() > 0
            && isPendingDownload(key)) {

          if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty())
              pendingDownloads = null;
          }

          --activeDownloads;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
        return;
      }

      if ("com.cydevia.lagujudika.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        final String key = intent.getStringExtra("com.cydevia.lagujudika.extra.KEY");

        if (key != null && key.length() > 0
            && isPendingDownload(key)) {

          if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty())
              pendingDownloads = null;
          }

          --activeDownloads;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
    }
  }
}
