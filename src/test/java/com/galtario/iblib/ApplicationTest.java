/*
 * Checks under Robolectric that the manifest's application object is a BroadcastApplication whose
 * preferences and API already exist at start, and that Application.initialize() then builds the
 * remaining parts, ending with the player's hasNEON check.
 */
package com.galtario.iblib;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.galtario.BroadcastApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    @Test
    public void manifestApplicationStartsAndInitializeBuildsItsParts() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BroadcastApplication);
        assertNotNull(Application.preferences());
        assertNotNull(Application.api());

        // Every accessor below is asserted only after this call, while preferences and api are
        // checked before it.
        Application.initialize();

        assertNotNull(Application.db());
        assertNotNull(Application.queue());
        assertNotNull(Application.cache());
        assertNotNull(Application.player());
        assertNotNull(Application.equalizer());
        assertNotNull(Application.issueHistory());
        assertNotNull(Application.notificationHistory());
        assertTrue(Application.player().hasNEON());
    }
}
