/*
 * Drives AudioCacheService both through the binder's methods and through intents started by action
 * name, with a local HTTP test server as the source of downloads. Every local broadcast the
 * service sends under the listed names is kept, in order, in events. Downloads, saves, loads and
 * deletions finish on other threads, so tests wait until enough broadcasts of a kind have arrived.
 * The ServiceHost delivers started service intents and is awaited on for conditions. Each test
 * begins with no static cache maps and a newly bound service.
 */
package com.brilenor.kaliasiska.skareggae;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** AudioCacheService as bound clients and intents use it; the test plays the host of its helper services. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes that the tests complete with a name, such as DOWNLOAD for an action, DOWNLOADED for
     * a broadcast or FILENAME for an extra.
     */
    private static final String ACTION = "com.brilenor.kaliasiska.skareggae.AudioCache.action.";
    private static final String EVENT = "com.brilenor.kaliasiska.skareggae.AudioCache.broadcast.";
    private static final String EXTRA = "com.brilenor.kaliasiska.skareggae.extra.";

    private Application app;
    private ServiceHost host;
    private TestHttpServer server;
    private AudioCacheService cache;
    private final List<Intent> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clears the cache maps a previous test left in the static field, so each test starts with
        // none.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        server = new TestHttpServer();
        host = new ServiceHost();
        host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        // Only these broadcasts are recorded; one sent under any other name never reaches events.
        for (String event : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(EVENT + event);
        }
        // An intent matches only if all its categories are in the filter, so this lets broadcasts
        // that carry the default category through as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, filter);
        // The binder yields the service instance itself, and the tests call its methods directly.
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                cache = ((ServiceBinder<AudioCacheService>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Runs the main looper so the connection callback has set cache before any test uses it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        host.destroyAll();
        server.close();
    }

    private List<Intent> events(String event) {
        List<Intent> matching = new ArrayList<>();
        for (Intent intent : events) {
            if (intent.getAction().equals(EVENT + event)) {
                matching.add(intent);
            }
        }
        return matching;
    }

    /**
     * Counts are totals since setUp, not new arrivals, so callers add the number that was already
     * there.
     */
    private void awaitEvents(String event, int count) {
        host.await(count + " " + event, () -> events(event).size() >= count);
    }

    private Intent intent(String action) {
        return new Intent(ACTION + action, null, app, AudioCacheService.class);
    }

    private void download(String url) {
        // Waits for one more DOWNLOADED than before; a refused start fails the assertion instead
        // of timing out.
        int downloaded = events("DOWNLOADED").size();
        assertTrue(cache.startDownload(url));
        awaitEvents("DOWNLOADED", downloaded + 1);
    }

    /** The current cache is named, with no file of that name yet. */
    private void nameCache(String name) {
        // Loading a name that has no saved file ends in one more ERROR broadcast, and waiting for
        // it makes sure the switch is done before the test goes on.
        int errors = events("ERROR").size();
        cache.setCacheFile(name);
        awaitEvents("ERROR", errors + 1);
    }

    private static AudioCacheMap cacheWithTrack(String url, String path) {
        // Capacity 10 and no deletion listener. The item is pinned and downloaded, so the tests
        // expect it to count as cached once this map is saved and loaded again.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setTempPath(url, path);
        map.setPinned(url, true);
        map.setStatus(url, CacheItem.Status.DOWNLOADED);
        return map;
    }

    @Test
    public void downloadIntoTheCurrentCache() throws Exception {
        String url = server.url("/track.mp3");
        // The service sends this when autoplay is asked for, and it is expected as the first
        // broadcast recorded by the application's shadow.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        awaitEvents("DOWNLOADED", 1);

        assertEquals(1, events("DOWNLOADING").size());
        CacheItem item = cache.getItem(url);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.pinned);
        assertEquals(item.path, events("DOWNLOADED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(TestHttpServer.AUDIO, Files.readAllBytes(new File(item.path).toPath()));
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The download runs under a foreground notification with this id, which is taken down once
        // the download is done.
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A second request for a URL that is already cached is accepted but only reported as
        // already in the cache. An empty URL is refused, and so is a new URL when there is no
        // active network.
        assertTrue(cache.startDownload(url));
        awaitEvents("ALREADY_IN_CACHE", 1);
        assertFalse(cache.startDownload(""));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.startDownload(server.url("/other.mp3")));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelARunningDownload() {
        String url = server.url("/slow.mp3");
        assertTrue(cache.startDownload(url));
        // Waits until the download is actually running, so the cancel hits a transfer in progress
        // and not a queued one.
        host.await("downloading", () -> cache.getItem(url).status == CacheItem.Status.DOWNLOADING);
        cache.cancelDownload(url);
        // Delivers any service start the cancel queued before the held response is let go.
        host.deliverStartedServices();
        server.slowRelease.countDown();
        host.await("cancelled", () -> cache.getItem(url).status == CacheItem.Status.CANCELLED);

        String path = cache.getPath(url);
        assertFalse(new File(path).exists());
        // Neither the final file nor its partial file may remain after a cancel.
        assertFalse(new File(path + ".part").exists());
        assertTrue(events("DOWNLOADED").isEmpty());
    }

    @Test
    public void deleteACachedTrack() {
        String url = server.url("/track.mp3");
        download(url);
        String path = cache.getPath(url);

        app.startService(intent("DELETE").putExtra(EXTRA + "FROM_URI", url));
        awaitEvents("DELETED", 1);

        assertFalse(new File(path).exists());
        assertEquals(path, events("DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        // Deleting keeps the entry, set back to READY, but the track no longer counts as cached.
        assertEquals(CacheItem.Status.READY, cache.getItem(url).status);
        assertFalse(cache.isCached(url));
    }

    @Test
    public void saveTheCache() throws Exception {
        // With the cache named, a finished download is expected to save it on its own, which gives
        // the first SAVED.
        nameCache("main");
        String url = server.url("/track.mp3");
        download(url);
        awaitEvents("SAVED", 1);
        assertEquals("main", events("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheMap.load(app, "main", 10).isCached(url));

        // Called directly with nothing changed since the last save, so no service start is
        // expected to be queued. The unconditional save that follows gives the second SAVED.
        cache.onStartCommand(intent("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 100);
        assertNull(shadowOf(app).peekNextStartedService());
        app.startService(intent("SAVE_CACHE"));
        awaitEvents("SAVED", 2);
    }

    @Test
    public void loadAndSwitchCaches() throws Exception {
        String url = server.url("/track.mp3");
        cacheWithTrack(url, "/track").save(app, "other");

        cache.setCacheFile("other");
        awaitEvents("LOADED", 1);
        assertEquals("other", events("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.isCached(url));
        assertEquals("/track", cache.getPath(url));

        // A name with no saved file gives an ERROR, not LOADED.
        app.startService(intent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing"));
        awaitEvents("ERROR", 1);
    }

    @Test
    public void mergeAnotherCacheAndDeleteIt() throws Exception {
        nameCache("main");
        String own = server.url("/own.mp3");
        // An item of the current cache, to show that merging keeps it beside the merged one.
        cache.setStatus(own, CacheItem.Status.READY);
        String merged = server.url("/merged.mp3");
        cacheWithTrack(merged, "/merged").save(app, "old");

        cache.mergeAndDelete("old");
        awaitEvents("LOADED", 1);

        assertTrue(cache.isReady(own));
        assertTrue(cache.isCached(merged));
        // The old file is removed on another thread, so the test waits for that. After it, the
        // service must no longer hold the old cache's map either.
        host.await("old file deleted", () -> !app.getFileStreamPath("old").exists());
        assertNull(AudioCacheService.getCache("old"));
    }

    @Test
    public void downloadFinishingAfterASwitchIsRecordedInItsOwnCache() throws Exception {
        nameCache("first");
        String url = server.url("/slow.mp3");
        assertTrue(cache.startDownload(url));
        host.await("downloading", () -> cache.getItem(url).status == CacheItem.Status.DOWNLOADING);
        // The switch happens while the held download is still running; the download is released
        // only afterwards.
        nameCache("second");
        server.slowRelease.countDown();
        awaitEvents("DOWNLOADED", 1);

        // The finished download, with its bytes, is expected in the saved first cache on disk and
        // not in the current second one.
        AudioCacheMap first = AudioCacheMap.load(app, "first", 10);
        assertTrue(first.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getStatus(url));
        assertArrayEquals(TestHttpServer.AUDIO, Files.readAllBytes(new File(first.getPath(url)).toPath()));
        assertFalse(cache.isReady(url));
    }

    @Test
    public void itemQueriesAndUpdates() {
        String key = server.url("/item.mp3");
        assertFalse(cache.isReady(key));
        cache.setStatus(key, CacheItem.Status.QUEUED);
        // Only setStatus and setProgressAndStatus are expected to broadcast STATUS_CHANGE, two in
        // all; setProgress and setPinned send none.
        cache.setProgressAndStatus(key, 40, CacheItem.Status.DOWNLOADING);
        cache.setProgress(key, 60);
        cache.setPinned(key, true);
        // Local broadcasts arrive through the main looper, so it is run before the events are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        List<Intent> changes = events("STATUS_CHANGE");
        assertEquals(2, changes.size());
        assertEquals("QUEUED", changes.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("DOWNLOADING", changes.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals(key, changes.get(1).getStringExtra(EXTRA + "FILE"));
        assertEquals(60, cache.getItem(key).progress);
        assertTrue(cache.isReady(key));
        assertTrue(cache.isCached(key));
        // Unpinning alone makes the item stop counting as cached.
        cache.setPinned(key, false);
        assertFalse(cache.isCached(key));
    }

    @Test
    public void leastRecentlyUsedUnpinnedItemIsDroppedPastCapacity() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2. The listener records each deletion as the key and whether it succeeded, for
        // example "unpinned true".
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        File pinnedFile = new File(app.getFilesDir(), "pinned");
        File unpinnedFile = new File(app.getFilesDir(), "unpinned");
        assertTrue(pinnedFile.createNewFile() && unpinnedFile.createNewFile());
        map.setTempPath("pinned", pinnedFile.getPath());
        map.setPinned("pinned", true);
        map.setTempPath("unpinned", unpinnedFile.getPath());

        // A third key goes past capacity, so the least recently used unpinned item is dropped and
        // the pinned one stays. The deletion runs on another thread.
        map.setStatus("new", CacheItem.Status.QUEUED);

        host.await("deletion", () -> !deleted.isEmpty());
        assertEquals("[unpinned true]", deleted.toString());
        assertFalse(unpinnedFile.exists());
        assertFalse(map.isReady("unpinned"));
        assertTrue(map.isCached("pinned"));
        assertTrue(pinnedFile.exists());
    }

    @Test
    public void webPageIsRefusedAsAudio() {
        String url = server.url("/page.html");
        assertTrue(cache.startDownload(url));
        host.await("error", () -> cache.getItem(url).status == CacheItem.Status.ERROR);

        // The server answers this path with an HTML page. The error names that content type, and
        // nothing is left on disk.
        assertTrue(events("ERROR").get(0).getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertFalse(new File(cache.getPath(url)).exists());
        assertTrue(events("DOWNLOADED").isEmpty());
    }

    @Test
    public void unreadableCacheFilesGiveErrors() throws Exception {
        // Bytes that aren't a saved cache make the load fail with an ERROR.
        try (FileOutputStream out = app.openFileOutput("broken", Context.MODE_PRIVATE)) {
            out.write("no cache".getBytes());
        }
        app.startService(intent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "broken"));
        awaitEvents("ERROR", 1);

        // A directory standing at the save path makes the save fail, which gives a second ERROR
        // and no SAVED.
        assertTrue(new File(app.getFilesDir(), "blocked").mkdirs());
        app.startService(intent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "blocked"));
        awaitEvents("ERROR", 2);
        assertTrue(events("SAVED").isEmpty());
    }
}
