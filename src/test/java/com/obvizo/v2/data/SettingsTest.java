/*
 * Checks Settings against the settings.json shipped in res/raw. Sections 1 and 3 must have the
 * expected types. Section 1 skips buffering when stopped and section 2 does not. Section 4
 * disables the notification player and section 3 does not. Absent ids must give null or false.
 */
package com.obvizo.v2.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void readsSectionsFromTheShippedSettings() {
        assertEquals(SettingsConstants.ModuleType.LIVE, Settings.getGbsettingsSectionsType("1"));
        assertEquals(SettingsConstants.ModuleType.PODCAST, Settings.getGbsettingsSectionsType("3"));
        assertTrue(Settings.getGbsettingsSectionsLivenobufferwhenstopped("1"));
        assertFalse(Settings.getGbsettingsSectionsLivenobufferwhenstopped("2"));
        assertTrue(Settings.getGbsettingsSectionsDisablenotificationplayer("4"));
        assertFalse(Settings.getGbsettingsSectionsDisablenotificationplayer("3"));

        assertNull(Settings.getGbsettingsSectionsType("9"));
        // The string "null" is looked up as an ordinary key and missing, unlike a null id, which
        // returns before any lookup.
        assertNull(Settings.getGbsettingsSectionsType("null"));
        assertFalse(Settings.getGbsettingsSectionsDisablenotificationplayer(null));
        assertFalse(Settings.getGbsettingsSectionsLivenobufferwhenstopped(null));
    }
}
