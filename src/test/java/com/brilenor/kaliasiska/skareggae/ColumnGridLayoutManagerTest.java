/*
 * Checks how ColumnGridLayoutManager sets its column count from the RecyclerView's width. Three
 * desired columns become 5 on an 1800 px wide view. The desired count stands while the width is 0,
 * and it is also kept when the adaptive columns preference is off.
 */
package com.brilenor.kaliasiska.skareggae;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A display of 1800 x 1200 px: the reference width is 1200, so 3 desired columns are ideally 400 px wide. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1800dp-h1200dp-land-mdpi")
public class ColumnGridLayoutManagerTest {

    private Activity activity;
    private RecyclerView recyclerView;

    private void showRecyclerView() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        recyclerView = new RecyclerView(activity);
        activity.setContentView(recyclerView);
    }

    /**
     * Runs the main looper's pending work, which includes the layout pass that gives the view its
     * width.
     */
    private void layOut() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void laidOutViewGetsTheCommentsExampleCount() {
        showRecyclerView();
        layOut();
        assertEquals(1800, recyclerView.getWidth());
        // Set on a view that is already laid out, the manager is expected to count 5 columns at
        // once, with no further layout.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(manager);
        assertEquals(5, manager.getSpanCount());
        // Hidden and shown again, the view is counted from the desired 3 once more.
        ViewGroup content = (ViewGroup) recyclerView.getParent();
        content.removeView(recyclerView);
        content.addView(recyclerView);
        assertEquals(5, manager.getSpanCount());
    }

    @Test
    public void viewOfWidthZeroIsRecountedOnLayout() {
        showRecyclerView();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(manager);
        // The view is not laid out yet, so its width is 0 and the desired 3 is expected to stand
        // until layout runs.
        assertEquals(0, recyclerView.getWidth());
        assertEquals(3, manager.getSpanCount());
        layOut();
        assertEquals(5, manager.getSpanCount());
    }

    @Test
    public void desiredCountIsKeptWithAdaptiveColumnsOff() {
        showRecyclerView();
        // commit writes the preference at once, before the manager that is expected to read it is
        // created.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("adaptive_columns", false).commit();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(manager);
        layOut();
        assertEquals(1800, recyclerView.getWidth());
        assertEquals(3, manager.getSpanCount());
    }
}
