package com.brilenor.kaliasiska.skareggae;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the app with Robolectric as its host; not part of the test suite (README: start command).
 * The system property "screen" names the activity to open; "tap" or "hold" the index of a track to
 * tap or long-press on a player screen. It runs the services the app starts and binds, prints the
 * texts shown and writes pictures of the screen (and of a dialog on it) to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    private final ServiceHost host = new ServiceHost();

    @Test
    public void launch() throws Exception {
        String screen = System.getProperty("screen", "SettingsActivity");
        Class<? extends Activity> activityClass =
                Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
        // The device plays whatever file it is given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        host.service(AudioCacheService.class);
        Activity activity = Robolectric.buildActivity(activityClass).setup().get();
        RecyclerView tracks = activity.findViewById(R.id.tracks);
        runUntil(10000, () -> tracks == null || tracks.getAdapter().getItemCount() > 0);

        String tap = System.getProperty("tap");
        String hold = System.getProperty("hold");
        if (tap != null) {
            tracks.findViewHolderForAdapterPosition(Integer.parseInt(tap)).itemView.performClick();
            runUntil(30000, () -> host.lastDelivered(AudioService.ACTION_PLAY) != null || ShadowToast.getLatestToast() != null);
            Intent play = host.lastDelivered(AudioService.ACTION_PLAY);
            if (play != null) {
                System.out.println("Playing track " + play.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1)
                        + ": " + play.getStringExtra(AudioService.EXTRA_FILE));
            }
        } else if (hold != null) {
            tracks.findViewHolderForAdapterPosition(Integer.parseInt(hold)).itemView.performLongClick();
            runUntil(PlayerActivity.TRACK_INFO_TIMEOUT_MILLIS + 2000,
                    () -> shadowOf(activity).getDialogById(2) != null || ShadowToast.getLatestToast() != null);
        }

        System.out.println("Screen " + screen + ":");
        printTexts(activity.getWindow().getDecorView());
        writePicture(activity.getWindow().getDecorView(), screen);
        // The activity's dialogs by id: Robolectric's removeDialog drops a dialog from them.
        for (int id : new int[] {2, 3}) {
            Dialog dialog = shadowOf(activity).getDialogById(id);
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog:");
                printTexts(dialog.getWindow().getDecorView());
                writePicture(dialog.getWindow().getDecorView(), screen + "-dialog");
            }
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        host.destroyAll();
    }

    /** Runs the app, its services and its clock until the condition holds or the time is up. */
    private void runUntil(long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            host.deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private static void writePicture(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File picture = new File("target", "screen-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + picture.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
