/*
 * Keeps a map of cached audio entries keyed by source URI, answers queries about it, and
 * coordinates separate services that download files, save and load the map, and write download
 * results into other cache files. Requests arrive as onStartCommand actions or as direct calls on
 * a bound instance. Work is handed to those services by Intent, and their results come back as
 * local broadcasts that the four inner receivers turn into map updates and AudioCache broadcasts.
 * The current map, currentFileName and a static name-to-map registry are shared by all of these
 * paths. Comparing lastChangeTime with lastSaveTime decides whether a save is due, and
 * foregroundCount keeps the download notification in the foreground until the counted downloads
 * have ended.
 */
package cloud.torviria.HajarBoussak;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// 音频缓存服务:维护 AudioCacheMap,调度 FileDownloader / AudioCacheSaver / AudioCacheLoader 并广播状态
public class AudioCacheService extends Service implements CacheStatusListener {

	// 全局缓存注册表:fileName → AudioCacheMap
	// registerCache() 写入,getCache() 读取
    private static Map<String, AudioCacheMap> caches;
    
    // 活动下载跟踪(按 fromUri)
    private Set<String> activeDownloads;
    
    // 前台通知计数:showForegroundNotification 时 +1;下载结束时 -1,归零后 stopForeground
    private int foregroundCount;
    
    // 下载通知构造器(懒加载)
    private NotificationCompat.Builder notificationBuilder;

	// deleteListener:AudioCacheMap 删除文件后回调,结果通过广播发出
    private AudioCacheMap.DeleteListener deleteListener =
            new AudioCacheMap.DeleteListener() {
                @Override
                public final void onDeleted(String fileUri, String path, boolean success) {
                    // On success, listeners get a DELETED broadcast carrying the source URI and
                    // the removed path. On failure they get an ERROR broadcast whose message
                    // embeds the path through the string resource's format argument.
                    if (success) {
                        broadcastDeleted(fileUri, path);
                    } else {
                        // The FILE extra holds fileUri rather than a cache file name, so receivers
                        // of ERROR can tell which entry failed.
                        broadcastErrorMessage(fileUri, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };
    
    // 当前加载对象
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * Name under which currentCache is registered and saved. It stays empty until the first
     * switchToFile. It is stamped into download and cancel intents and compared with the
     * AUDIO_CACHE_FILENAME of downloader events to decide whether an event belongs to the current
     * map.
     */
    private String currentFileName = "";
    /**
     * Cache file that should be loaded once the running save ends. The saver receiver starts the
     * loader for it after SAVED, CANCELLED or ERROR. startLoader clears it when it starts that
     * same name.
     */
    private String pendingFileName = "";
    /**
     * Set on every status change and after a load or merge. saveIfChanged saves only while it is
     * greater than lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Starts at 0 and is set only by the saver's SAVED event, to saveStartTime rather than to the
     * time of the event.
     */
    private long lastSaveTime;
    /** When the running save started: changes after it are not in the file that SAVED reports. */
    private long saveStartTime;
    /**
     * When non-null, it receives each status change synchronously after the STATUS_CHANGE
     * broadcast has been sent.
     */
    private CacheStatusListener.StatusCallback statusListener;
    private NotificationManager notificationManager;
    /**
     * Assigned in onCreate. Every broadcast sent here and every receiver registration goes through
     * it.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver below is created and registered once in onCreate and unregistered and nulled
     * in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Non-empty while a save of that name is in flight. It makes startSaver drop a second request
     * for the same name, and the saver receiver matches SAVED, CANCELLED and ERROR against it.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Non-empty while a plain (non-merge) load of that name is in flight. It stops startLoader
     * from starting the same name twice until LOADED, CANCELLED, FILE_NOT_FOUND or ERROR clears
     * it.
     */
    private String loadingFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;

	// 状态变化回调:记录变更时间、广播 STATUS_CHANGE、转发外部监听器
    private CacheStatusListener.StatusCallback cacheStatusCallback =
            new CacheStatusListener.StatusCallback() {
                @Override
                public final void onStatusChanged(String uri, CacheItem.CacheStatus status) {
                    // 记录时间戳（决定是否需要保存）
                    lastChangeTime = System.currentTimeMillis();

                    // 1) 广播状态变化
                    android.content.Intent intent = new android.content.Intent();
                    // The status travels as the enum constant's name string and the FILE extra
                    // holds the entry's URI, so receivers map it back with CacheStatus.valueOf or
                    // compare names.
                    intent.setAction("cloud.torviria.ReciterApp.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    intent.putExtra("cloud.torviria.ReciterApp.extra.STATUS", status.name());
                    intent.putExtra("cloud.torviria.ReciterApp.extra.FILE", uri);
                    localBroadcastManager.sendBroadcast(intent);
                    // 2) 若设置了 statusListener → 同步回调
                    if (statusListener != null)
                        statusListener.onStatusChanged(uri, status);
                }
            };

	// 缓存容量
    static int defaultCacheSize() {
        // Capacity passed to each AudioCacheMap this class creates: the field initializer,
        // switchCache and onCreate.
        return 1024;
    }

    /**
     * Each call adds one to foregroundCount before startForeground. Because the notification id is
     * always the same, repeated calls replace one notification instead of stacking several.
     * Example: two downloads queued give a count of 2; the first DOWNLOADED drops it to 1 and the
     * notification stays; the second drops it to 0, which saves and stops the foreground state.
     */
    private void showForegroundNotification(android.app.Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

	// 有变更时保存:服务实例存在则直接保存,否则投递 SAVE_CACHE Intent
    static void requestSave(android.content.Context context,
                             AudioCacheService service) {
        // With a live instance the check happens at once through saveIfChanged. Without one the
        // service is started with SAVE_CACHE, and onStartCommand then saves only if
        // hasPendingChanges is true.
        if (service != null) {
            service.saveIfChanged();
        } else {
            // 服务未运行 → 投递 SAVE_CACHE Intent
            android.content.Intent intent = new android.content.Intent(
                    "cloud.torviria.ReciterApp.AudioCache.action.SAVE_CACHE", null,
                    context.getApplicationContext(), AudioCacheService.class);
            // No FILENAME extra is added, so onStartCommand falls back to currentFileName. If that
            // is empty too, startSaver ignores the request.
            intent.putExtra("cloud.torviria.ReciterApp.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

	// 注册缓存到全局 caches map;cache 为 null 时移除
    public static void registerCache(String fileName, AudioCacheMap cache) {
        // Null or empty names are ignored. The registry is static and created lazily as a
        // ConcurrentHashMap, so it is shared across service instances in the process, and getCache
        // is public static for other components. Passing a null cache removes the name instead of
        // storing null.
        if (fileName == null || fileName.length() <= 0)
            return;

        if (caches == null)
            caches = new ConcurrentHashMap<>();
        if (caches != null) {
            if (cache != null) {
                caches.put(fileName, cache);
            } else {
                caches.remove(fileName);
            }
        }
    }

	// 在偏好设置中标记该缓存文件已合并/不存在,避免后续重复加载
    private static void markNotFound(android.content.Context context,
                                      String fileName) {
        // Writes the boolean key "notfound_" plus the file name, for example "notfound_a.cache",
        // into the private "AudioCacheService" preferences. requestLoad reads the same key and
        // skips flagged names. apply() writes the value asynchronously.
        if (fileName == null || fileName.length() <= 0)
            return;

        android.content.SharedPreferences prefs = context.getSharedPreferences(
                "AudioCacheService", android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + fileName, true);
                editor.apply();
            }
        }
    }

	// 启动 Saver(持久化缓存)
	// 与 startLoader 对称:savingFileName 防重复
    private void startSaver(String fileName, AudioCacheMap cache) {
        // An empty name or null map means nothing is saved and savingFileName is left unchanged.
        if (fileName == null || fileName.length() <= 0)
            return;
        if (cache == null)
            return;
        // A second request for a name already being saved is dropped, not queued. Changes made
        // during the save remain pending, because lastChangeTime will be greater than the
        // lastSaveTime that SAVED sets, and the next saveIfChanged picks them up.
        if (fileName.equals(savingFileName))    // 防重复保存
            return;
        android.content.Intent saverIntent = new android.content.Intent(this, AudioCacheSaver.class);
        registerCache(fileName, cache); // 保存前先注册 map（让 Saver 能查）
        saverIntent.putExtra("cloud.torviria.ReciterApp.extra.FILENAME", fileName);
        savingFileName = fileName;  // 标记 fileName 正在保存
        // Taken just before the saver starts. Example: a save starts at t=1000 and a status change
        // comes at t=1500. SAVED then sets lastSaveTime to 1000, which is less than 1500, so a
        // further save is still due.
        saveStartTime = System.currentTimeMillis();
        // ContextCompat uses startForegroundService on API 26 and above and plain startService
        // below.
        ContextCompat.startForegroundService(this, saverIntent);
    }

	// 切换:从全局注册表 getCache(fileName) 取现成 map;没有则新建并启动 Loader
	// mergeCurrent=true:把老 map 内容合并进新 map
    private void switchCache(String fileName, boolean mergeCurrent) {
        // A map already in the registry is reused. Otherwise a fresh map is created (or, when
        // merging, the current one is kept) and filled asynchronously by the loader, and its
        // LOADED event finishes the switch, merging the kept entries into the loaded map.
        AudioCacheMap newCache = getCache(fileName);
        if (newCache == null) {
            // When not merging, or when there is no map, an empty map takes over. When merging,
            // the current map is kept and registered under the new name, so entries it already
            // holds survive until the loaded contents are merged into it or replace it.
            if (!mergeCurrent || currentCache == null)
                currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            // The constructor takes only the delete listener, so the status callback has to be
            // attached separately each time.
            currentCache.statusCallback = cacheStatusCallback;
            registerCache(fileName, currentCache);
            startLoader(fileName);
        } else {
            // The registry is static and onDestroy clears these listeners, so a map reused from it
            // gets both listeners rebound to this instance.
            newCache.deleteListener = deleteListener;
            newCache.statusCallback = cacheStatusCallback;
            // The identity check keeps a map from being merged into itself when the registry
            // already holds the current map under this name.
            if (mergeCurrent && currentCache != null && newCache != currentCache)
                newCache.mergeFrom(currentCache);
            currentCache = newCache;
        }
        // Set last in both branches. The loader receiver compares LOADED names with
        // currentFileName, and startDownload stamps this name into download intents.
        currentFileName = fileName;
    }

	// getCache(fileName):从全局 caches 取,不创建
    public static AudioCacheMap getCache(String fileName) {
        // Lookup only: returns null for a null or empty name, before the registry exists, or when
        // the name is absent.
        if (fileName == null || fileName.length() <= 0)
            return null;

        if (caches != null) {
            return caches.get(fileName);
        } else {
            return null;
        }
    }

	// saveIfChanged:只有 lastChangeTime > lastSaveTime 才保存
    private void saveIfChanged() {
        // Saves currentCache under currentFileName. With no name yet, startSaver returns and the
        // changes stay pending.
        if (hasPendingChanges()) {
            startSaver(currentFileName, currentCache);
        }
    }

	// 广播:文件已在缓存中(ALREADY_IN_CACHE)
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        // Sent by startDownload when a requested file is already present locally, in place of
        // starting a download.
        android.content.Intent broadcastIntent = new android.content.Intent();
        broadcastIntent.setAction("cloud.torviria.ReciterApp.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("cloud.torviria.ReciterApp.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("cloud.torviria.ReciterApp.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

	// hasPendingChanges:最后变更时间 > 最后保存时间
    private boolean hasPendingChanges() {
        // Strict comparison: both values start at 0, so a fresh instance has nothing to save until
        // the first change.
        return (lastChangeTime > lastSaveTime);
    }

    private NotificationCompat.Builder getNotificationBuilder() {

        // Built once and reused for every download notification. The channel id "audio_cache"
        // matches the channel onCreate creates on API 26 and above. Because the builder is shared,
        // text and progress set by one caller stay on it until another caller overwrites them.
        if (notificationBuilder == null) {

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

	// saveCache:saveIfChanged 的"无条件"版
    private void saveCache(String fileName) {
        // Saves without checking hasPendingChanges, but startSaver's guards still apply (empty
        // name, same name already saving). It always writes currentCache, even when fileName names
        // another file, as in a SAVE_CACHE intent that carries its own FILENAME.
        startSaver(fileName, currentCache);
    }

	// trackDownload:lazy 初始化 activeDownloads + add
    private void trackDownload(String fromUri) {
        // The receivers set the set back to null once it empties, so it is recreated here when
        // needed. Adding a URI already present changes nothing.
        if (activeDownloads == null)
            activeDownloads = new ArraySet<>();
        activeDownloads.add(fromUri);
    }

	// 以下方法转发给 currentCache
    @Override
    public final int getPosition(String uri) {
        // Queries and setters from here on forward to currentCache. After onDestroy sets it to
        // null, they return defaults (-1, NONE, "", false, CacheItem.empty()) or do nothing.
        if (currentCache != null) {
            return currentCache.getPosition(uri);
        } else {
            return -1;
        }
    }

    public final void setPosition(String uri, int position) {
        if (currentCache != null)
            currentCache.setPosition(uri, position);
    }

    public final void setPositionWithStatus(String uri, int position, CacheItem.CacheStatus status) {
        if (currentCache != null)
            currentCache.setPositionWithStatus(uri, position, status);
    }

    public final void setStatus(String uri, CacheItem.CacheStatus status) {
        if (currentCache != null)
            currentCache.setStatus(uri, status);
    }

	// 广播:下载完成(DOWNLOADED)
    final void broadcastDownloaded(String fromUri, String toPath) {
        // Used both for downloads finished in the current map and for results written into another
        // cache file by AudioCacheUpdater.
        android.content.Intent broadcastIntent = new android.content.Intent();
        broadcastIntent.setAction("cloud.torviria.ReciterApp.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("cloud.torviria.ReciterApp.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("cloud.torviria.ReciterApp.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

	// downloadIfNeeded:不覆盖已缓存文件的下载
    public final boolean downloadIfNeeded(String fromUri, boolean autoplay) {
        // The autoplay value travels as the AUTOPLAY extra. When the downloaded event comes back
        // with it set, the autoplay PendingIntent is fired.
        return startDownload(fromUri, false, autoplay, null);
    }

	// startDownload(fromUri, overwrite, autoplay, autoplayIntent):下载总控
	// 1. 已在下载 → 直接返回
	// 2. overwrite=false 且本地文件存在 → 广播 ALREADY_IN_CACHE
	// 3. 否则交给 FileDownloader 异步下载
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay,
                                        android.app.PendingIntent autoplayIntent) {
        // A URI already in activeDownloads counts as handled and returns true without queuing a
        // second download.
        if (isDownloading(fromUri))     // 一个文件同一时间只下载一次
            return true;
        // A null or empty URI, or no current map, leads to the final return false.
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
        // 1) 已缓存且可用 → 直接广播完成
            if (!overwrite && currentCache.isDownloaded(fromUri)) {
                String localPath = currentCache.getFilePath(fromUri);
                // The downloaded flag alone is not trusted. If the file has vanished, control
                // falls through to the network path and the file is fetched again.
                if (new File(localPath).exists()) {
                    // A file found on disk is reported as READY and broadcast as ALREADY_IN_CACHE,
                    // not as DOWNLOADED.
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, localPath);
                    return true;
                }
            }
        // 2) 投递 FileDownloader 异步下载
            if (ConnectivityUtil.isNetworkAvailable()) {
                // QUEUED is set before the downloader starts, so cancelDownload can already act on
                // this URI.
                currentCache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                File dir = new File(currentCache.getDirectory());
                // Creates the cache directory if needed. The boolean result is not checked.
                dir.mkdirs();
                String outputPath = currentCache.createFileName(fromUri);
                // Stores the generated name in the entry, so getFilePath on the next lines returns
                // the full target path that is sent as TO_PATH.
                currentCache.setFileName(fromUri, outputPath);

                android.content.Intent downloadIntent = new android.content.Intent(this, FileDownloader.class);
                downloadIntent.putExtra("cloud.torviria.ReciterApp.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("cloud.torviria.ReciterApp.extra.TO_PATH", currentCache.getFilePath(fromUri));  // 最终路径
                downloadIntent.putExtra("cloud.torviria.ReciterApp.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("cloud.torviria.ReciterApp.extra.AUTOPLAY", autoplay);
                // Records which cache file this download belongs to. If the service has switched
                // files by the time the download ends, FileDownloaderReceiver sees a different
                // name and hands the result to AudioCacheUpdater for that file.
                downloadIntent.putExtra("cloud.torviria.ReciterApp.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("cloud.torviria.ReciterApp.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    downloadIntent.putExtra("cloud.torviria.ReciterApp.extra.AUTOPLAY_INTENT", autoplayIntent);
                downloadIntent.putExtra("cloud.torviria.ReciterApp.extra.OVERWRITE", false);
                // 拒绝 HTML 响应
                java.util.ArrayList<String> unacceptableMimeTypes = new java.util.ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("cloud.torviria.ReciterApp.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                // 启动前台服务通知
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(downloadIntent);
                // Tracked right after starting, so a repeated call for the same URI returns early
                // at the isDownloading check.
                trackDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    // 文件路径/缓存管理接口
    @Override
    public final CacheItem.CacheStatus getStatus(String uri) {
        // Without a current map every URI reports NONE.
        if (currentCache != null) {
            return currentCache.getStatus(uri);
        } else {
            return CacheItem.CacheStatus.NONE;
        }
    }

    public final String getCacheDirectory() {
        if (currentCache != null)
            return currentCache.getDirectory();
        else
            return "";
    }

    /**
     * Called from the map's delete listener and from deleteFile's completion callback.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        android.content.Intent broadcastIntent = new android.content.Intent();
        broadcastIntent.setAction("cloud.torviria.ReciterApp.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("cloud.torviria.ReciterApp.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("cloud.torviria.ReciterApp.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    public final void setDownloaded(String uri, boolean downloaded) {
        if (currentCache != null)
            currentCache.setDownloaded(uri, downloaded);
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE. Receivers can tell it apart
     * from broadcastErrorMessage by the missing message.
     */
    final void broadcastError() {
        android.content.Intent broadcastIntent = new android.content.Intent();
        broadcastIntent.setAction("cloud.torviria.ReciterApp.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // 不传文件名(通用错误)
        broadcastIntent.putExtra("cloud.torviria.ReciterApp.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

	// startLoader(fileName):投 AudioCacheLoader 加载缓存文件
	// 完成 → 回 LOADED;文件不存在 → FILE_NOT_FOUND
    final void startLoader(String fileName) {
        // Plain loads never set MERGE_AND_DELETE, so their LOADED event takes the currentFileName
        // branch of the loader receiver. A second call for the same name is dropped until
        // loadingFileName is cleared.
        if (fileName == null || fileName.length() <= 0)
            return;
        if (fileName.equals(loadingFileName))
            return; // 同一文件仅加载一次
        android.content.Intent loaderIntent = new android.content.Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("cloud.torviria.ReciterApp.extra.FILENAME", fileName);
        loadingFileName = fileName;
        // Started with startService, unlike the saver, which is started as a foreground service.
        startService(loaderIntent);
        // 已开始加载 pending 文件 → 清空 pending
        if (fileName.equals(pendingFileName))
            pendingFileName = "";
    }

    /**
     * Carries the entry's URI in FILE and a readable message in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        android.content.Intent broadcastIntent = new android.content.Intent();
        broadcastIntent.setAction("cloud.torviria.ReciterApp.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("cloud.torviria.ReciterApp.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("cloud.torviria.ReciterApp.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

	// requestLoad(fileName):以合并并删除模式加载另一缓存文件(未标记 notfound 且非当前文件)
	// 合并在 LOADED 事件中完成
    public final void requestLoad(String fileName) {
        // Names flagged by markNotFound and the current file name are skipped. Merge loads do not
        // touch loadingFileName, so several of them can run at once and alongside a plain load.
        if (fileName.length() > 0) {
            boolean notFound = false;

            if (fileName.length() > 0) {
                android.content.SharedPreferences prefs = getSharedPreferences("AudioCacheService",
                        android.content.Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + fileName, false);
                }
            }

            if (!notFound && !fileName.equals(currentFileName)) {
                android.content.Intent loaderIntent = new android.content.Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("cloud.torviria.ReciterApp.extra.FILENAME", fileName);
                // The loader receiver reads MERGE_AND_DELETE from the loader's broadcasts to take
                // the merge path, under which the loaded file is merged into the current map,
                // deleted and flagged.
                loaderIntent.putExtra("cloud.torviria.ReciterApp.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

	// switchToFile(fileName):主流程切换:
	// 同文件直接返回;当前无文件名 → 合并切入;否则先保存老文件,再切入新 fileName
    public final void switchToFile(String fileName) {
        // An empty name does nothing.
        if (fileName.length() <= 0)
            return;
        if (currentCache != null) {
            // Switching to the file already in use does nothing, and no save is started.
            if (fileName.equals(currentFileName))
                return;
        // 切旧文件:registerCache + saveCache
            else if (currentFileName != null && currentFileName.length() > 0) {
                // The old map is registered under its old name before saving, because the saver is
                // started only with the name. The save then runs asynchronously while switchCache
                // below replaces currentCache.
                registerCache(currentFileName, currentCache);
                saveCache(currentFileName);
            } else {
                // No file name yet, as just after the service starts: the switch merges, so
                // entries created before any file was chosen, for example a download queued under
                // an empty name, are kept in the new file's map.
                switchCache(fileName, true);
                return;
            }
        }
        // 切入新文件
        switchCache(fileName, false);
    }

    /**
     * True only for URIs added by trackDownload and not yet removed by a receiver.
     */
    final boolean isDownloading(String fromUri) {
        return (activeDownloads != null && fromUri != null) && activeDownloads.contains(fromUri);
    }

	// cancelDownload(fromUri):QUEUED / DOWNLOADING 状态发 CANCEL Intent 给 FileDownloader
    public final void cancelDownload(String fromUri) {
        // Only QUEUED or DOWNLOADING entries get a CANCEL intent. The status is not changed here;
        // CANCELLED comes back through FileDownloaderReceiver.
        if ((currentCache != null && fromUri != null) && fromUri.length() > 0) {
        // 仅待处理/下载中的才取消
            CacheItem.CacheStatus status = currentCache.getStatus(fromUri);
            boolean isActive =
                    status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
            if (isActive) {
                android.content.Intent cancelIntent = new android.content.Intent(
                        "cloud.torviria.ReciterApp.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("cloud.torviria.ReciterApp.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("cloud.torviria.ReciterApp.extra.TIMESTAMP", System.currentTimeMillis());
                // Stamped like a download intent, with the current cache file name and the time of
                // the request.
                cancelIntent.putExtra("cloud.torviria.ReciterApp.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

	// deleteFile(fromUri):删除已下载文件,成功后发 DELETED 广播
    public final boolean deleteFile(String fromUri) {
        // Returns true whenever the entry is marked downloaded, even if the path is empty or the
        // removal is still running. The outcome of the removal arrives later as a DELETED or ERROR
        // broadcast.
        if ((currentCache != null && fromUri != null) && fromUri.length() > 0) {
            if (currentCache.isDownloaded(fromUri)) {
                final String sourcePath = currentCache.getFilePath(fromUri);
                if (sourcePath != null && sourcePath.length() > 0) {
                    // An existing file is removed on a background task whose callback clears the
                    // flag, sets READY and broadcasts. A file already missing only has its flag
                    // cleared and its status set to READY, with no broadcast.
                    if (new File(sourcePath).exists()) {
                        // 异步删除,删除后 callback 更新 cache 状态
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onComplete(boolean result) {
                                if (result) {
                                    currentCache.setDownloaded(fromUri, false);
                                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(fromUri, sourcePath);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, sourcePath));
                                }
                            }
                        }).execute(sourcePath);
                    } else {
                    // 文件已不存在 → 直接清理 cache 状态
                        currentCache.setDownloaded(fromUri, false);
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public final CacheItem getCacheItem(String uri) {
        if (currentCache != null) {
            return currentCache.getItem(uri);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean isInCache(String uri) {
        if (currentCache != null) {
            return currentCache.contains(uri);
        } else {
            return false;
        }
    }

    /**
     * Reports only the map's downloaded flag. Whether the file still exists is checked by
     * startDownload and deleteFile.
     */
    public final boolean hasFile(String fromUri) {
        if (currentCache != null) {
            return currentCache.isDownloaded(fromUri);
        } else {
            return false;
        }
    }

    /**
     * getFilePath gives the final target path; getPartialPath, below, gives the map's other path
     * form for the same URI.
     */
    public final String getFilePath(String fromUri) {
        if (currentCache != null) {
            return currentCache.getFilePath(fromUri);
        } else {
            return "";
        }
    }

    public final String getPartialPath(String fromUri) {
        if (currentCache != null) {
            return currentCache.getPartialPath(fromUri);
        } else {
            return "";
        }
    }

	// broadcastLoaded(fileName):缓存加载完成广播
    final void broadcastLoaded(String fileName) {
        // Sent after a plain load of the current file and after a merge load. FILENAME is the
        // cache file that was read.
        android.content.Intent broadcastIntent = new android.content.Intent();
        broadcastIntent.setAction("cloud.torviria.ReciterApp.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("cloud.torviria.ReciterApp.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public IBinder onBind(android.content.Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind for later binds instead of onBind.
     */
    @Override
    public boolean onUnbind(android.content.Intent intent) {
    // 返回 true:再次绑定时调用 onRebind
        return true;
    }

	// === 生命周期 ===
	// onCreate:初始化 broadcastManager + 通知渠道 + currentCache + 注册 receiver
    @Override
    public void onCreate() {
        // Order matters here: the broadcast manager must exist before any receiver is registered
        // or any status change is broadcast.
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Android O 前台服务通知渠道(LOW importance 无声)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // VISIBILITY_SECRET keeps the notification off the lock screen. Badge, lights and
            // vibration are off for this low-importance channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // 没有可用缓存 map 时创建默认的
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);

        // The map created by the field initializer has no status callback, because its constructor
        // takes only the delete listener, so it is attached here.
        currentCache.statusCallback = cacheStatusCallback;

        // 注册 FileDownloaderReceiver:订阅 DOWNLOADED/DOWNLOADING/PROGRESS/CANCELLED/ERROR
        if (downloaderReceiver == null) {
            // All four receivers are registered with LocalBroadcastManager, so they get only
            // broadcasts sent in this process. Each filter includes CATEGORY_DEFAULT, the category
            // every sender in this class adds.
            android.content.IntentFilter filter =
                    new android.content.IntentFilter("cloud.torviria.ReciterApp.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("cloud.torviria.ReciterApp.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("cloud.torviria.ReciterApp.FileDownloader.broadcast.PROGRESS");
            filter.addAction("cloud.torviria.ReciterApp.FileDownloader.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.ReciterApp.FileDownloader.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        // 注册 AudioCacheSaverReceiver:SAVED/CANCELLED/ERROR
        if (saverReceiver == null) {
            android.content.IntentFilter filter =
                    new android.content.IntentFilter("cloud.torviria.ReciterApp.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("cloud.torviria.ReciterApp.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.ReciterApp.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight.
                savingFileName = "";
            }
        }

        // 注册 AudioCacheLoaderReceiver:LOADED/FILE_NOT_FOUND/CANCELLED/ERROR
        if (loaderReceiver == null) {
            android.content.IntentFilter filter =
                    new android.content.IntentFilter("cloud.torviria.ReciterApp.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("cloud.torviria.ReciterApp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("cloud.torviria.ReciterApp.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.ReciterApp.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load in flight.
                loadingFileName = "";
            }
        }

        // 注册 AudioCacheUpdaterReceiver:SAVED/CANCELLED/ERROR
        if (updaterReceiver == null) {
            android.content.IntentFilter filter =
                    new android.content.IntentFilter("cloud.torviria.ReciterApp.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("cloud.torviria.ReciterApp.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.ReciterApp.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so results of work still running are no longer handled
        // by this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFileName is cleared before the final saveIfChanged, so a save of the same name
            // that is still in flight does not block that last save.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Its SAVED event arrives after the saver receiver is gone, so lastSaveTime is not updated
        // by it.
        saveIfChanged();    // 退出前最后一次保存
        if (currentCache != null) {
            // The map may stay in the static registry after this instance is gone. Detaching the
            // listeners stops it from calling into a destroyed service until switchCache or the
            // loader receiver rebinds them.
            currentCache.statusCallback = null;      // 解绑
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Only delegates to the superclass; no cache memory is released here.
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(android.content.Intent intent, int flags, int startId) {
        // Dispatches on the action. START and SET_ITEM do nothing beyond starting the service, and
        // actions not listed fall through to the return.
        String action = intent.getAction();
        if (action.equals("cloud.torviria.ReciterApp.AudioCache.action.START")) {
        // 无需处理
        } else if (action.equals("cloud.torviria.ReciterApp.AudioCache.action.SAVE_CACHE")) {
        // 缓存保存请求(例如由 requestSave() 发送)
            String fileName = intent.getStringExtra("cloud.torviria.ReciterApp.extra.FILENAME");
			// 优先用 intent 里的 filename,缺省用当前文件名
            if ((fileName == null || fileName.length() == 0)
                    && (currentFileName != null && currentFileName.length() > 0))
                fileName = currentFileName;
			// onlyIfChanged=true 时,跳过无变更
            boolean onlyIfChanged = intent.getBooleanExtra("cloud.torviria.ReciterApp.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED (default false) the save is attempted whether or not
            // anything changed.
            if (!onlyIfChanged || hasPendingChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("cloud.torviria.ReciterApp.AudioCache.action.LOAD_CACHE")) {
	// 缓存加载请求
            String fileName = intent.getStringExtra("cloud.torviria.ReciterApp.extra.FILENAME");
            // Same fallback as SAVE_CACHE. startLoader ignores an empty name and a name already
            // loading.
            if ((fileName == null || fileName.length() == 0)
                    && (currentFileName != null && currentFileName.length() > 0))
                fileName = currentFileName;
            startLoader(fileName);
        } else if (action.equals("cloud.torviria.ReciterApp.AudioCache.action.SET_ITEM")) {
            // 无需处理
        } else if (action.equals("cloud.torviria.ReciterApp.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("cloud.torviria.ReciterApp.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("cloud.torviria.ReciterApp.extra.OVERWRITE", false);
            boolean autoplay =
                    intent.getBooleanExtra("cloud.torviria.ReciterApp.extra.AUTOPLAY", false);
            // The autoplay PendingIntent may be absent. startDownload adds it to the download
            // intent only when it is non-null.
            final android.app.PendingIntent pending =
                    intent.getParcelableExtra("cloud.torviria.ReciterApp.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, pending);
        } else if (action.equals("cloud.torviria.ReciterApp.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("cloud.torviria.ReciterApp.extra.FROM_URI");
            // The boolean result is dropped; callers learn the outcome from DELETED or ERROR
            // broadcasts.
            deleteFile(fromUri);
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // unless new start intents are pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(android.content.Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Shared by the saver and loader receivers. FILENAME is the cache file whose save or load was
     * cancelled.
     */
    final void broadcastCancelled(String fileName) {
        android.content.Intent broadcastIntent = new android.content.Intent();
        broadcastIntent.setAction("cloud.torviria.ReciterApp.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("cloud.torviria.ReciterApp.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

	// AudioCacheSaverReceiver:订阅 Saver 完成事件
	// SAVED:lastSaveTime 时间戳 + broadcast SAVED + 若有 pendingFileName 立即 startLoader
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            // Events are handled only for the name in savingFileName. Each outcome clears it and
            // starts a waiting pending load, so loading a file never overlaps a save.
            String action = intent.getAction();
            if ("cloud.torviria.ReciterApp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            // 保存成功
                String fileName = intent.getStringExtra("cloud.torviria.ReciterApp.extra.FILENAME");
                // A SAVED for another name, or one arriving after savingFileName was reset, is
                // ignored and lastSaveTime is left as it was.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Marks the cache clean as of the save's start. Changes made after that time
                    // make hasPendingChanges true again.
                    lastSaveTime = saveStartTime;
                    android.content.Intent broadcastIntent = new android.content.Intent();
                    broadcastIntent.setAction("cloud.torviria.ReciterApp.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("cloud.torviria.ReciterApp.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    // Cleared after the broadcast, so the next startSaver for this name is no
                    // longer blocked.
                    savingFileName = "";
                    // 保存结束后加载等待中的文件
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);   // 启动缓存加载服务
                        pendingFileName = "";
                    }
                }
            } else if ("cloud.torviria.ReciterApp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
    // 保存被取消
                String fileName = intent.getStringExtra("cloud.torviria.ReciterApp.extra.FILENAME");
                // lastSaveTime is not advanced on cancel, so the changes remain pending and the
                // next saveIfChanged retries the save.
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);   // 启动缓存加载服务
                        pendingFileName = "";
                    }
                }
            } else if ("cloud.torviria.ReciterApp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // 保存错误
                String fileName = intent.getStringExtra("cloud.torviria.ReciterApp.extra.FILENAME");
                // On error, too, lastSaveTime stays put, so the same changes are saved again on
                // the next saveIfChanged.
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);   // 启动缓存加载服务
                        pendingFileName = "";
                    }
                }
            }
        }
    }

	// AudioCacheLoaderReceiver:订阅 Loader 完成 / 文件缺失事件
	// MERGE_AND_DELETE(从 requestLoad 触发):
	// 1. 把当前 map 合并进加载来的 map 并设为当前缓存
	// 2. 删除已合并的缓存文件
	// 3. markNotFound + 从 caches 移除 + broadcastLoaded
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            // LOADED follows one of two paths. Merge loads started by requestLoad fold another
            // file into the current map. A plain load of the current file finishes the switch
            // begun in switchCache. LOADED for any other name does nothing, and loadingFileName
            // stays set.
            String action = intent.getAction();
            if ("cloud.torviria.ReciterApp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            // 加载成功
                String fileName = intent.getStringExtra("cloud.torviria.ReciterApp.extra.FILENAME");
                // A missing or empty name ignores the event.
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete =
                            intent.getBooleanExtra("cloud.torviria.ReciterApp.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                    // 合并并删除
                        if (!fileName.equals(currentFileName)) {
                            // The merge depends on the loaded map being found in the static
                            // registry under the loaded file's name. If it is absent, nothing
                            // happens and no LOADED is broadcast.
                            AudioCacheMap loadedCache = getCache(fileName);
                            if (loadedCache != null) {
                                if (loadedCache != null) {
                                    loadedCache.deleteListener = deleteListener;   // 注入删除监听器
                                    loadedCache.statusCallback = cacheStatusCallback;
                                    // The current entries are merged into the loaded map, which
                                    // then becomes current and is registered under
                                    // currentFileName. Example: current file "a" holds entry X and
                                    // file "b" holds Y; afterwards "a" maps to a map with X and Y,
                                    // while "b" leaves the registry, loses its file and is flagged
                                    // not found.
                                    if (loadedCache != currentCache) {
                                        if (currentCache != null) {
                                            loadedCache.mergeFrom(currentCache); // 合并到新缓存
                                        }
                                    }
                                    currentCache = loadedCache;
                                    registerCache(currentFileName, currentCache);
                                }
                            // 删除已合并的缓存文件
                                File cacheFile = getFileStreamPath(fileName);
                                final String cacheFileName = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    // The deletion runs in the background and its result is
                                    // ignored; the file is flagged not found either way.
                                    FileDeleteTask deleteTask = new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public final void onComplete(boolean result) {
                                                }
                                            });
                                    deleteTask.execute(cacheFileName);
                                }
                                // Flagged at once, without waiting for the deletion, so
                                // requestLoad never asks for this file again.
                                markNotFound(AudioCacheService.this, fileName);
                                if (caches != null) {
                                    caches.remove(fileName);    // 旧条目移除
                                }
                                // Marks the merged map as changed, so the next saveIfChanged
                                // writes it under the current file name.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                                return;
                            }
                        }
                    } else if (fileName.equals(currentFileName)) {
                 // 当前文件加载完成
                        switchCache(fileName, true);
                        // Runs after switchCache(fileName, true). That call reuses the registry
                        // map and merges in the entries kept during the switch when the loaded map
                        // is a different object.
                        if (fileName.equals(pendingFileName))
                            pendingFileName = "";
                        // Marked as changed, so the next saveIfChanged writes the combined entries
                        // back to the file.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Cleared last, so a later startLoader for the same name is accepted
                        // again.
                        loadingFileName = "";
                    }
                }
            } else if ("cloud.torviria.ReciterApp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("cloud.torviria.ReciterApp.extra.FILENAME");
                // Cancellation of a plain load is reported only for the name being loaded. A
                // cancelled merge load is not matched unless it has the same name.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("cloud.torviria.ReciterApp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // A missing file during a merge is only flagged, with no broadcast. A missing file
                // in a plain load reports a generic error and is not flagged, so it can be
                // requested again.
                String fileName = intent.getStringExtra("cloud.torviria.ReciterApp.extra.FILENAME");
                boolean mergeAndDelete =
                        intent.getBooleanExtra("cloud.torviria.ReciterApp.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // 合并并删除模式:文件不存在 → 标记,避免再次请求
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("cloud.torviria.ReciterApp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("cloud.torviria.ReciterApp.extra.FILENAME");
                boolean mergeAndDelete =
                        intent.getBooleanExtra("cloud.torviria.ReciterApp.extra.MERGE_AND_DELETE", false);
                // Errors in merge loads are silent. Errors in a plain load of the tracked name are
                // broadcast and release loadingFileName.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

	// FileDownloaderReceiver:订阅 FileDownloader 的所有下载事件
	// 仅处理属于当前缓存文件(EXTRA_AUDIO_CACHE_FILENAME 相同)或当前缓存中已有的条目
	// 属于其他缓存文件的下载结果交给 AudioCacheUpdater 写回
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {

            // Every branch dereferences currentCache, so events are handled only while the service
            // is alive and a map is set.
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("cloud.torviria.ReciterApp.extra.AUDIO_CACHE_FILENAME");
            // True when the event's download was started for the current cache file. Events for
            // other files are still handled against the current map when it already contains the
            // URI.
            boolean isCurrentCache = (audioCacheFileName != null
                    && audioCacheFileName.equals(currentFileName));
            if ("cloud.torviria.ReciterApp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // 下载开始
                String fromUri = intent.getStringExtra("cloud.torviria.ReciterApp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The entry moves to DOWNLOADING and is tracked. A URI that did not come
                    // through startDownload is tracked here as well.
                    if (isCurrentCache || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("cloud.torviria.ReciterApp.extra.TO_PATH");
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        trackDownload(fromUri);
                        android.content.Intent broadcastIntent = new android.content.Intent();
                        broadcastIntent.setAction("cloud.torviria.ReciterApp.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("cloud.torviria.ReciterApp.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("cloud.torviria.ReciterApp.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }

            // A separate if chain: DOWNLOADING ends in its own block above, and the remaining
            // actions are tested in the else-if chain from here.
            if ("cloud.torviria.ReciterApp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // 下载完成
                String fromUri = intent.getStringExtra("cloud.torviria.ReciterApp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("cloud.torviria.ReciterApp.extra.TO_PATH");
                        // The downloaded flag is set before the status, so hasFile already reports
                        // true when the DOWNLOADED status change is broadcast.
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay =
                                intent.getBooleanExtra("cloud.torviria.ReciterApp.extra.AUTOPLAY", false);
                        if (autoplay) {
                            android.app.PendingIntent pending =
                                    intent.getParcelableExtra("cloud.torviria.ReciterApp.extra.AUTOPLAY_INTENT");
                            if (pending != null) {
                                try {
                                    // A PendingIntent that has been cancelled throws
                                    // CanceledException, which is caught so that the rest of the
                                    // completion still runs.
                                    pending.send();
                                } catch (android.app.PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the URI is removed, because isDownloading would return
                        // false afterwards.
                        boolean holdsForeground = isCurrentCache || isDownloading(fromUri);
                        if (activeDownloads != null) {
                            activeDownloads.remove(fromUri);
                            // An empty set is dropped back to null; trackDownload recreates it.
                            if (activeDownloads.isEmpty())
                                activeDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (holdsForeground) {
                            foregroundCount--;
                            // Clamped at 0 so extra decrements cannot make the count negative. At
                            // zero the map is saved if changed and stopForeground(true) also
                            // removes the notification.
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For downloads stamped with another cache file, the result is also written
                    // into that file by AudioCacheUpdater. This happens even when the current map
                    // already recorded it above.
                    if (!isCurrentCache) {
                      // 交给 AudioCacheUpdater 写回所属缓存文件
                        String toPath = intent.getStringExtra("cloud.torviria.ReciterApp.extra.TO_PATH");
                        if ((audioCacheFileName != null && !audioCacheFileName.isEmpty())
                                && (fromUri != null && !fromUri.isEmpty())
                                && (toPath != null && !toPath.isEmpty())) {
                            android.content.Intent updateIntent = new android.content.Intent(
                                    "cloud.torviria.ReciterApp.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies the downloader's extras, including AUTOPLAY and
                                // AUTOPLAY_INTENT when present, then adds the cache file name, KEY
                                // (source URI) and PATH (downloaded file).
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("cloud.torviria.ReciterApp.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            updateIntent.putExtra("cloud.torviria.ReciterApp.extra.KEY", fromUri);
                            updateIntent.putExtra("cloud.torviria.ReciterApp.extra.PATH", toPath);
                            // Started as a foreground service from this service's context.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("cloud.torviria.ReciterApp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // 更新进度
                String fromUri = intent.getStringExtra("cloud.torviria.ReciterApp.extra.FROM_URI");
                // Progress updates only change the shared notification. The map's status is left
                // alone.
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || currentCache.contains(fromUri)) {
                        long progress =
                                intent.getLongExtra("cloud.torviria.ReciterApp.extra.PROGRESS_BYTES", 0L);
                        long total =
                                intent.getLongExtra("cloud.torviria.ReciterApp.extra.TOTAL_BYTES", 0L);
                        String filePath =
                                intent.getStringExtra("cloud.torviria.ReciterApp.extra.TO_PATH");
                        // 解析文件名(非路径):notification 文本不显示路径
                        String fileName = "";
                        if (filePath != null) {
                            // Takes the text after the last '/' or, failing that, the last '\\'.
                            // Example: "/data/cache/abc.mp3" gives "abc.mp3", and a value with no
                            // separator is shown whole.
                            int idx = filePath.lastIndexOf('/');
                            if (idx < 0)
                                idx = filePath.lastIndexOf('\\');
                            if (idx >= 0)
                                fileName = filePath.substring(idx + 1);
                            else
                                fileName = filePath;
                        }

                        NotificationCompat.Builder builder = getNotificationBuilder();
                        Notification n = builder.setContentText(fileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Same id as the foreground notification, so this replaces its content in
                        // place.
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            } else if ("cloud.torviria.ReciterApp.FileDownloader.broadcast.CANCELLED".equals(action)) {
            // 下载取消
                String fromUri = intent.getStringExtra("cloud.torviria.ReciterApp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || currentCache.contains(fromUri)) {
                        // The entry becomes CANCELLED. A foreground slot is released only when
                        // this download counted toward foregroundCount.
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        boolean holdsForeground = isCurrentCache || isDownloading(fromUri);
                        if (holdsForeground) {
                            if (activeDownloads != null) {
                                activeDownloads.remove(fromUri);
                                if (activeDownloads.isEmpty())
                                    activeDownloads = null;
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("cloud.torviria.ReciterApp.FileDownloader.broadcast.ERROR".equals(action)) {
            // 下载出错
                String fromUri =
                        intent.getStringExtra("cloud.torviria.ReciterApp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || currentCache.contains(fromUri)) {
                        // The entry becomes ERROR. A non-empty ERROR_MESSAGE is forwarded with the
                        // URI; otherwise the generic error is sent.
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String errorMessage =
                                intent.getStringExtra("cloud.torviria.ReciterApp.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        boolean holdsForeground = isCurrentCache || isDownloading(fromUri);
                        if (holdsForeground) {
                            if (activeDownloads != null) {
                                activeDownloads.remove(fromUri);
                                if (activeDownloads.isEmpty())
                                    activeDownloads = null;
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

        }
    }

	// AudioCacheUpdaterReceiver:订阅 AudioCacheUpdater 写回完成事件
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            String action = intent.getAction();
            // SAVED means AudioCacheUpdater stored a download in another cache file. KEY carries
            // the source URI and PATH the file path, and the current map is not touched.
            if ("cloud.torviria.ReciterApp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // 写回完成:KEY 为下载地址,PATH 为文件路径
                String fromUri =
                        intent.getStringExtra("cloud.torviria.ReciterApp.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String path = intent.getStringExtra("cloud.torviria.ReciterApp.extra.PATH");
                    boolean autoplay =
                            intent.getBooleanExtra("cloud.torviria.ReciterApp.extra.AUTOPLAY", false);
                    if (autoplay) {
                        android.app.PendingIntent pending =
                                intent.getParcelableExtra("cloud.torviria.ReciterApp.extra.AUTOPLAY_INTENT");
                        if (pending != null) {
                            try {
                                pending.send();
                            } catch (android.app.PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    boolean holdsForeground = false;
                    // Only a URI still tracked here releases a foreground slot. DOWNLOADED is
                    // broadcast in every case.
                    if (isDownloading(fromUri)) {
                        holdsForeground = true;
                        if (activeDownloads != null) {
                            activeDownloads.remove(fromUri);
                            if (activeDownloads.isEmpty())
                                activeDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, path);
                    if (holdsForeground) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("cloud.torviria.ReciterApp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error from the updater only release the tracked URI's foreground
                // slot. Nothing is broadcast.
                String fromUri =
                        intent.getStringExtra("cloud.torviria.ReciterApp.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isDownloading(fromUri)) {
                        if (activeDownloads != null) {
                            activeDownloads.remove(fromUri);
                            if (activeDownloads.isEmpty())
                                activeDownloads = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("cloud.torviria.ReciterApp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri =
                        intent.getStringExtra("cloud.torviria.ReciterApp.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isDownloading(fromUri)) {
                        if (activeDownloads != null) {
                            activeDownloads.remove(fromUri);
                            if (activeDownloads.isEmpty())
                                activeDownloads = null;
                        }
                        // The same countdown as the downloader events: at zero the map is saved if
                        // changed and the foreground notification is removed.
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
