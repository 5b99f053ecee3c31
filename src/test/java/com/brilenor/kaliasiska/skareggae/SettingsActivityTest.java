/*
 * Resolves ACTION_APPLICATION_PREFERENCES, limited to the app's package, and checks that it lands
 * on SettingsActivity. It then opens the activity with that intent, finds its
 * PreferenceFragmentCompat in android.R.id.content, and lays the list out at 480 by 800. The first
 * row must be the adaptive columns preference, with a title allowed more than one line.
 */
package com.brilenor.kaliasiska.skareggae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void settingsOpenFromTheirIntentWithAMultiLineTitle() {
        Intent intent = new Intent(Intent.ACTION_APPLICATION_PREFERENCES)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolution goes through the manifest, so this fails if SettingsActivity drops its filter
        // for the action.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull(info);
        assertEquals(SettingsActivity.class.getName(), info.activityInfo.name);

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        RecyclerView list = fragment.getListView();
        // Measuring and laying out the list creates its rows; before this getChildAt(0) would be
        // null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        TextView title = list.getChildAt(0).findViewById(android.R.id.title);
        assertEquals(activity.getString(R.string.adaptive_columns), title.getText().toString());
        // A one-line limit would cut a long title, so any other maxLines value passes.
        assertFalse(title.getMaxLines() == 1);
    }
}
