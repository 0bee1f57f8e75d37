/*
 * Robolectric checks of the start screen and the settings screen. The first test follows the
 * started-activity queue: each click or menu item pushes one intent, and getNextStartedActivity
 * takes it back out in order. The second test reads the preference screen built from XML and
 * checks how many items it holds and what state each starts in.
 */
package com.valravel.nippler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void buttonsLaunchImageActivityAndMenuOpensSettings() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ShadowActivity shadow = shadowOf(main);

        main.findViewById(R.id.photo_button).performClick();
        // Removes the intent, so the next call sees the one the gallery button starts.
        Intent photo = shadow.getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals("takePhoto", photo.getStringExtra("com.valravel.nippler.launch"));

        main.findViewById(R.id.pick_image_button).performClick();
        assertEquals("pickImage",
                shadow.getNextStartedActivity().getStringExtra("com.valravel.nippler.launch"));

        // clickMenuItem returns what onOptionsItemSelected returned, which is true only for the
        // settings item.
        assertTrue(shadow.clickMenuItem(R.id.action_settings));
        assertEquals(SettingsActivity.class.getName(),
                shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsHoldTheThreeCheckBoxesWithTheirDefaults() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        // Exactly three preferences, so a new one added to the XML makes this test fail.
        assertEquals(3, settings.getPreferenceScreen().getPreferenceCount());
        // Only the filter starts checked. Censoring and the deep search start off.
        assertTrue(((CheckBoxPreference) settings.findPreference("pref_filter")).isChecked());
        assertFalse(((CheckBoxPreference) settings.findPreference("pref_censor")).isChecked());
        assertFalse(((CheckBoxPreference) settings.findPreference("pref_deep_search")).isChecked());
    }
}
