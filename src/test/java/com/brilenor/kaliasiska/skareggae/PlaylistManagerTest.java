/*
 * Runs every test against four playlist manager services, one per build listed in managers(), each
 * paired with its static playlist field and status method name. setUp clears that field and
 * AudioService.playlist, then collects in order every local broadcast the build sends under its
 * own action prefix. send() gives each intent to a new service and then runs its worker looper
 * before the main looper. That order makes onHandleIntent finish and its broadcasts arrive before
 * the assertions. Controllers are kept in a list so tearDown can destroy every service a test
 * created.
 */
package com.brilenor.kaliasiska.skareggae;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The four builds of the playlist service, each through its own code and the intents the app sends. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys have no build name in them, unlike the action and broadcast names built by
     * prefix().
     */
    private static final String EXTRA = "com.brilenor.kaliasiska.skareggae.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each row holds the build, the name of its static playlist field and the name of its
        // static status method.
        return Arrays.asList(new Object[][] {
                {"Audioplayer_1580456833_5264563d81", "sharedPlaylist", "readStatus"},
                {"Audioplayer_1580461035_78f5d7d63d", "currentPlaylist", "readStatus"},
                {"Audioplayer_1587639139_c0b42bcf7e", "currentPlaylist", "getStatus"},
                {"Audioplayer_1592903775_78d2c08b10", "currentPlaylist", "readStatus"},
        });
    }

    private final String build;
    private final String playlistField;
    private final String statusMethod;
    private Class<? extends IntentService> managerClass;
    private final List<ServiceController<? extends IntentService>> controllers = new ArrayList<>();
    /**
     * Filled on the main thread in arrival order, so assertBroadcast indexes follow the order the
     * service sent them in.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;

    public PlaylistManagerTest(String build, String playlistField, String statusMethod) {
        this.build = build;
        this.playlistField = playlistField;
        this.statusMethod = statusMethod;
    }

    private String prefix() {
        return "com.brilenor.kaliasiska.skareggae." + build + ".PlaylistManager.";
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        managerClass = Class.forName("com.brilenor.kaliasiska.skareggae." + build + "_PlaylistManager")
                .asSubclass(IntentService.class);
        // Static fields keep their values between tests, so a playlist from an earlier test is
        // cleared here.
        ReflectionHelpers.setStaticField(managerClass, playlistField, null);
        AudioService.playlist = null;
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + name);
        }
        // An intent's categories must all be in the filter, so this lets broadcasts carrying
        // CATEGORY_DEFAULT match; intents with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers through the main looper, which is why finish() idles it
        // after the worker.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        for (ServiceController<? extends IntentService> controller : controllers) {
            controller.destroy();
        }
    }

    private ServiceController<? extends IntentService> create() {
        // Only onCreate runs here; each intent is delivered later through startCommand.
        ServiceController<? extends IntentService> controller = Robolectric.buildService(managerClass).create();
        controllers.add(controller);
        return controller;
    }

    /** Hands the intent to a new service, as the system does, and waits for its work and broadcasts. */
    private void send(Intent intent) {
        finish(create().withIntent(intent).startCommand(0, 1));
    }

    private void finish(ServiceController<? extends IntentService> controller) {
        // mServiceLooper is IntentService's own worker looper; idling it runs the queued
        // onHandleIntent calls.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).idle();
        // Broadcasts sent from the worker are posted to the main looper, so idling it only after
        // the worker delivers them all.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent action(String name) {
        // An explicit intent: the action is prefix plus action. plus the name, and the component
        // is the build's manager class.
        return new Intent(prefix() + "action." + name, null, app, managerClass);
    }

    private Intent loadIntent(String filename) throws Exception {
        return ReflectionHelpers.callStaticMethod(managerClass, "createLoadIntent",
                ReflectionHelpers.ClassParameter.from(Context.class, app),
                ReflectionHelpers.ClassParameter.from(String.class, filename));
    }

    private PlaylistStatus status() {
        // The parameter type must be ContextWrapper, the declared type, for the reflective lookup
        // to find the method; the Application is passed as one.
        return ReflectionHelpers.callStaticMethod(managerClass, statusMethod,
                ReflectionHelpers.ClassParameter.from(ContextWrapper.class, app));
    }

    private void assertBroadcast(int index, String name, String status) {
        Intent intent = broadcasts.get(index);
        assertEquals(prefix() + "broadcast." + name, intent.getAction());
        // Success broadcasts carry no STATUS extra, so those checks pass null.
        assertEquals(status, intent.getStringExtra(EXTRA + "STATUS"));
    }

    private static Playlist playlist(String id, String... files) {
        Playlist playlist = new Playlist();
        playlist.id = id;
        playlist.name = "Name of " + id;
        playlist.files = files;
        // Sharing one array keeps all four lengths equal; with no files each array is empty.
        playlist.titles = files;
        playlist.descriptions = files;
        playlist.trackTypes = files;
        return playlist;
    }

    @Test
    public void loadOfASavedPlaylistReachesLoadedAndAudioService() throws Exception {
        // The id differs from the file name, so the broadcast's PLAYLIST_ID must come from the
        // file's contents.
        new Playlist.PlaylistLoader(playlist("saved-id", "a.mp3")).save(app, "saved");

        send(loadIntent("saved"));

        assertEquals(1, broadcasts.size());
        assertBroadcast(0, "PLAYLIST_LOADED", null);
        assertEquals("saved-id", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("saved-id", AudioService.playlist.id);
        assertArrayEquals(new String[] {"a.mp3"}, AudioService.playlist.files);
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void expandWithTheAppsArraysSavesTheTracksAppended() throws Exception {
        // A current playlist with one track lets the test check that the bundled tracks are
        // appended to it rather than replacing it.
        ReflectionHelpers.setStaticField(managerClass, playlistField, playlist("current-id", "first.mp3"));
        Intent expand = action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", "expanded")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

        send(expand);

        assertEquals(2, broadcasts.size());
        assertBroadcast(0, "PLAYLIST_EXPANDED", null);
        assertEquals("current-id", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertBroadcast(1, "PLAYLIST_SAVED", null);
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "expanded");
        Playlist saved = loader.getPlaylist(app);
        assertEquals("current-id", saved.id);
        String[] appFiles = app.getResources().getStringArray(R.array.playlist_files);
        // Only the tail is compared: with n bundled files the saved list holds n + 1, so its last
        // n must equal the bundled array.
        assertArrayEquals(appFiles, Arrays.copyOfRange(saved.files, saved.files.length - appFiles.length, saved.files.length));
        String[] appTitles = app.getResources().getStringArray(R.array.playlist_titles);
        assertArrayEquals(appTitles, Arrays.copyOfRange(saved.titles, saved.titles.length - appTitles.length, saved.titles.length));
        // The expanded list also reaches AudioService, and matches what was saved.
        assertArrayEquals(saved.files, AudioService.playlist.files);
    }

    @Test
    public void loadsThatFindNothingSayWhy() throws Exception {
        // An empty filename ends in an ERROR broadcast with ERROR_LOADING, not in NOT_FOUND.
        send(loadIntent(""));
        new Playlist.PlaylistLoader(playlist("old-id")).save(app, "old");
        // Sleeping 20 ms makes the file older than the 10 ms MAX_AGE_MILLISECS used below, so that
        // load reports STALE.
        Thread.sleep(20);
        send(loadIntent("missing"));
        send(loadIntent("old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));

        assertEquals(3, broadcasts.size());
        assertBroadcast(0, "ERROR", "ERROR_LOADING");
        assertBroadcast(1, "PLAYLIST_NOT_LOADED", "NOT_FOUND");
        assertBroadcast(2, "PLAYLIST_NOT_LOADED", "STALE");
        assertNull(AudioService.playlist);
    }

    @Test
    public void expandAndSaveWithoutAPlaylistFail() {
        // setUp cleared the current playlist, so both EXPAND and SAVE have nothing to work on.
        send(action("EXPAND"));
        send(action("SAVE").putExtra(EXTRA + "FILENAME", "nothing"));

        assertEquals(2, broadcasts.size());
        assertBroadcast(0, "ERROR", "ERROR_EXPANDING");
        assertBroadcast(1, "ERROR", "ERROR_SAVING");
        // A failed save must not create the file.
        assertEquals(false, app.getFileStreamPath("nothing").exists());
    }

    @Test
    public void cancelDuringALoadDropsThePlaylist() throws Exception {
        new Playlist.PlaylistLoader(playlist("saved-id")).save(app, "saved");
        ServiceController<? extends IntentService> controller = create();
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        // Pausing the worker queues both intents before it handles either, so the cancel is
        // already pending when the load runs.
        shadowOf(worker).pause();
        controller.withIntent(loadIntent("saved")).startCommand(0, 1);
        // The same service gets the cancel with start id 2, as a second startService would.
        controller.withIntent(action("CANCEL")).startCommand(0, 2);
        shadowOf(worker).unPause();
        finish(controller);

        assertEquals(1, broadcasts.size());
        // Only the cancellation is reported; no PLAYLIST_LOADED broadcast is sent.
        assertBroadcast(0, "ERROR", "CANCELLED_LOADING");
        assertNull(ReflectionHelpers.getStaticField(managerClass, playlistField));
    }
}
