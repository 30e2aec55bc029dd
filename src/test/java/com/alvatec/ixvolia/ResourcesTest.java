/*
 * Loads the real resource table and checks that numbers held in ViewIds and MenuIds still match R,
 * and that the app name string resolves.
 */
package com.alvatec.ixvolia;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.Resources;

import app.res.MenuIds;
import app.res.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app's resource table loads under Robolectric and keeps the ids that the code holds as numbers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {
    @Test
    public void pinnedIdsAndStringsResolve() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // getResourceEntryName maps the number back to its entry name, so an id that no longer
        // matches shows here as a different name.
        assertEquals("undoSDQ", res.getResourceEntryName(ViewIds.undoSDQ));
        assertEquals(R.menu.shooter_list_menu, MenuIds.shooter_list_menu);
        assertEquals("Ixvolia", res.getString(R.string.app_name));
    }
}
