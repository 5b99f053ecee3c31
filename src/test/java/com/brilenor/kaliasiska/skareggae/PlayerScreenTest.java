/*
 * Runs every test once for each player activity class listed in screens(), paired with the name of
 * the field where that class keeps its status message. setUp resolves the class, clears the static
 * playlist and cache state left by earlier runs, and gives every media source a known duration. It
 * also starts a local HTTP server and a ServiceHost that already holds AudioCacheService. start()
 * builds the activity and drives the host until the track list fills. The tests then click or
 * long-press item views and read the toasts, dialogs and AudioService intents that result.
 * tearDown destroys the activity, then the services, then the server.
 */
package com.brilenor.kaliasiska.skareggae;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The three player screens, each with its PlaylistManager, AudioCacheService and AudioService as the app joins them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {

    /**
     * The name pattern labels each run with its screen class name, so a failure shows which screen
     * broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Audioplayer_1580461035_78f5d7d63d", "statusMessage"},
                {"Audioplayer_1587639139_c0b42bcf7e", "downloadStatusMessage"},
                {"Audioplayer_1592903775_78d2c08b10", "errorMessage"},
        });
    }

    private final String screen;
    /**
     * The activity field that onlyErrorsAndRefusalsSetTheStatusMessage reads by reflection; each
     * screen uses a different name for it.
     */
    private final String messageField;
    private Class<? extends PlayerActivity> screenClass;
    private Application app;
    private ServiceHost host;
    private TestHttpServer server;
    private ActivityController<? extends PlayerActivity> controller;

    public PlayerScreenTest(String screen, String messageField) {
        this.screen = screen;
        this.messageField = messageField;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        String name = "com.brilenor.kaliasiska.skareggae." + screen;
        // asSubclass throws at once if the named class is not a PlayerActivity, so a wrong table
        // entry fails in setup rather than inside a test.
        screenClass = Class.forName(name).asSubclass(PlayerActivity.class);
        // Static fields keep their values between tests, so a playlist held by an earlier run
        // would otherwise leak into this one.
        ReflectionHelpers.setStaticField(Class.forName(name + "_PlaylistManager"), "currentPlaylist", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Every data source reports 1000 ms of media with no preparation delay, so the shadow
        // player accepts any downloaded file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        server = new TestHttpServer();
        host = new ServiceHost();
        // Creating the cache service here registers its binder before the activity exists, so the
        // activity's bind succeeds during setup.
        host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Still null when a test builds its activity without start(), as
        // onlyErrorsAndRefusalsSetTheStatusMessage does.
        if (controller != null) {
            controller.destroy();
        }
        // The activity goes first so it lets go of the services before they are destroyed; closing
        // the server last also releases any held slow response.
        host.destroyAll();
        server.close();
    }

    /** A saved playlist whose tracks the test server serves; a.mp3 is audio, missing.mp3 is not found. */
    private void savePlaylist() throws Exception {
        Playlist playlist = new Playlist();
        playlist.id = "saved";
        playlist.baseURL = server.url("/");
        playlist.files = new String[] {"a.mp3", "missing.mp3"};
        playlist.titles = new String[] {"Track A", "Track B"};
        playlist.descriptions = new String[] {"First", "Second"};
        playlist.trackTypes = new String[] {"mp3", "mp3"};
        // Writing to PLAYLIST_FILE makes the next start() load these two tracks instead of the
        // bundled arrays.
        new Playlist.PlaylistLoader(playlist).save(app, PlayerActivity.PLAYLIST_FILE);
    }

    private RecyclerView start() {
        controller = Robolectric.buildActivity(screenClass).setup();
        RecyclerView tracks = controller.get().findViewById(R.id.tracks);
        // Each poll delivers started service intents and idles the main looper, so background
        // loading can reach the adapter.
        host.await("tracks", () -> tracks.getAdapter().getItemCount() > 0);
        // Running 100 ms more of main-looper time lets delayed posts and layout finish, so view
        // holders exist for the first positions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return tracks;
    }

    private static View track(RecyclerView tracks, int position) {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so this
        // fails with a NullPointerException for an off-screen track.
        return tracks.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(RecyclerView tracks, int position) {
        return ((TextView) track(tracks, position)).getText().toString();
    }

    /** Dialog 2 once it is shown; dialog 3 is removed by then. */
    private AlertDialog awaitInfoDialog() {
        ShadowActivity activity = shadowOf(controller.get());
        host.await("track info", () -> activity.getDialogById(2) != null && activity.getDialogById(2).isShowing());
        // The progress dialog shown on long press must be gone once the info dialog is up.
        assertNull(activity.getDialogById(3));
        return (AlertDialog) activity.getDialogById(2);
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void firstRunExpandsTheBundledPlaylistAndLaterRunsLoadIt() throws Exception {
        RecyclerView tracks = start();
        // The first start has no saved file, so the list must come from R.array.playlist_titles.
        assertTrue(tracks.getLayoutManager() instanceof ColumnGridLayoutManager);
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        assertEquals(titles.length, tracks.getAdapter().getItemCount());
        assertEquals(titles[0], title(tracks, 0));
        // Waiting for the file proves the first run wrote the expanded playlist.
        host.await("saved playlist", () -> app.getFileStreamPath(PlayerActivity.PLAYLIST_FILE).exists());
        controller.destroy();

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, PlayerActivity.PLAYLIST_FILE);
        Playlist saved = loader.getPlaylist(app);
        saved.titles[0] = "Saved title";
        // Changing a title in the saved copy shows whether the second start reads the file or the
        // bundled arrays.
        new Playlist.PlaylistLoader(saved).save(app, PlayerActivity.PLAYLIST_FILE);
        assertEquals("Saved title", title(start(), 0));
    }

    @Test
    public void tapPlaysTheFetchedTrack() throws Exception {
        savePlaylist();
        RecyclerView tracks = start();
        track(tracks, 0).performClick();
        // The play intent is only seen after the host hands it to AudioService, which follows a
        // finished download.
        host.await("play", () -> host.lastDelivered(AudioService.ACTION_PLAY) != null);

        Intent play = host.lastDelivered(AudioService.ACTION_PLAY);
        assertEquals(0, play.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        // The played file must hold exactly the server's 40000 bytes, so a partial download fails
        // here.
        assertArrayEquals(TestHttpServer.AUDIO, Files.readAllBytes(new File(play.getStringExtra(AudioService.EXTRA_FILE)).toPath()));
        assertEquals("saved", AudioService.playlist.id);
        assertEquals(0, AudioService.playlist.currentIndex);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void failedFetchesShowTheirStatusMessage() throws Exception {
        savePlaylist();
        RecyclerView tracks = start();
        track(tracks, 1).performClick();
        host.await("error", () -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("404"));

        // With no active network, the next tap is refused before any request is made; the toast is
        // already there without waiting.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        track(tracks, 0).performClick();
        assertEquals(app.getString(R.string.download_refused), ShadowToast.getTextOfLatestToast());
        // No track was played earlier in this test, so any play intent here would come from the
        // refused tap.
        assertNull(host.lastDelivered(AudioService.ACTION_PLAY));
    }

    @Test
    public void longPressShowsTheTrackInfoOnce() throws Exception {
        savePlaylist();
        // The key must be the same full URL the retriever is given, base URL plus file name, or
        // the shadow returns no metadata.
        DataSource source = DataSource.toDataSource(server.url("/a.mp3"), new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        RecyclerView tracks = start();
        track(tracks, 0).performLongClick();
        // The progress dialog appears synchronously on the long press, before any metadata
        // arrives.
        assertTrue(shadowOf(controller.get()).getDialogById(3) instanceof ProgressDialog);

        AlertDialog info = awaitInfoDialog();
        assertTrue(message(info).contains("Artist: The Artist\nAlbum: The Album"));
        // Letting the timeout pass after the info dialog is shown must not replace it, which is
        // the once in the test name.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PlayerActivity.TRACK_INFO_TIMEOUT_MILLIS));
        assertSame(info, shadowOf(controller.get()).getDialogById(2));

        // The retriever throws for the second track, so the expected outcome is a toast and no
        // progress dialog left behind.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(server.url("/missing.mp3"), new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        track(tracks, 1).performLongClick();
        host.await("toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(controller.get()).getDialogById(3));
    }

    @Test
    public void timeoutShowsTheItemsOwnDetails() throws Exception {
        savePlaylist();
        RecyclerView tracks = start();
        // AsyncTasks submitted from here on never run, so a metadata lookup run that way cannot
        // finish and only the timeout can produce the dialog.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        track(tracks, 0).performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PlayerActivity.TRACK_INFO_TIMEOUT_MILLIS));

        AlertDialog info = awaitInfoDialog();
        assertFalse(message(info).contains("Artist"));
        // Either the file name or the description counts as the item's own details.
        assertTrue(message(info).contains("a.mp3") || message(info).contains("First"));
    }

    @Test
    public void onlyErrorsAndRefusalsSetTheStatusMessage() {
        // get() without setup() only constructs the activity, so its status field starts as null
        // and no lifecycle code runs.
        PlayerActivity activity = Robolectric.buildActivity(screenClass).get();
        // The nested DownloadListener takes the outer activity and the item, so it is built by
        // name and reflection per screen class.
        Downloader.Listener listener = (Downloader.Listener) ReflectionHelpers.callConstructor(
                ReflectionHelpers.loadClass(getClass().getClassLoader(), screenClass.getName() + "$DownloadListener"),
                ReflectionHelpers.ClassParameter.from(screenClass, activity),
                ReflectionHelpers.ClassParameter.from(AudioItem.class, new AudioItem("T", "http://127.0.0.1/t.mp3", "D")));
        listener.onStatus("downloading", Downloader.STATUS_DOWNLOADING);
        assertNull(ReflectionHelpers.getField(activity, messageField));
        listener.onStatus("refused", Downloader.STATUS_REFUSED);
        // A progress status after a refusal must not overwrite the stored refusal message, while
        // an error does.
        listener.onStatus("progress", 0);
        assertEquals("refused", ReflectionHelpers.getField(activity, messageField));
        listener.onStatus("failed", Downloader.STATUS_ERROR);
        assertEquals("failed", ReflectionHelpers.getField(activity, messageField));
    }
}
