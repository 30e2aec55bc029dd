/*
 * Checks the match templates two ways. Through the template list screen, clicking a row returns
 * the template's file name in the result intent, and that name loads back as a match of the row's
 * type. Directly, every file under assets/templates is listed and loaded. Both tests expect one
 * template per listable type plus one extra with the "upl" tag, and both load a template from a
 * file name and a context through AppState.loadTemplate.
 */
package app.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;
import java.util.TreeSet;

import app.model.Match;

import com.alvatec.ixvolia.ActivityMatchTemplateList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The match templates shipped under assets/templates: the template list offers one per listable
 * match type and one for the "upl" subtype, and the one picked loads as a match of that type.
 */
@RunWith(RobolectricTestRunner.class)
public class MatchTemplatesTest {

    @Test
    public void pickingATemplateGivesAMatchOfItsType() {
        // The first start made its match from the default template, which alone sets the subtype.
        assertEquals(Match.MatchType.USPSA_Pistol, AppState.currentMatch.type);
        assertEquals("uspsa", AppState.currentMatch.nameFormat);

        // Runs AsyncTask work on the calling thread, so the list has its rows once setup and the
        // looper idle return.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<ActivityMatchTemplateList> controller = Robolectric.buildActivity(ActivityMatchTemplateList.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ActivityMatchTemplateList screen = controller.get();
        int listable = 0;
        for (Match.MatchType type : Match.MatchType.values()) if (type.listable) listable++;
        // One row per listable type plus the tagged template: with five listable types, for
        // example, the list must show six rows.
        assertEquals(listable + 1, screen.listView.getCount());

        // The index into visibleMatches is used as the list position for the click, so the
        // adapter's visible order must match the list view's rows; the last matching index wins if
        // more than one row has the type.
        int idpa = -1;
        for (int i = 0; i < screen.matchAdapter.visibleMatches.size(); i++) {
            if (screen.matchAdapter.visibleMatches.get(i).type == Match.MatchType.IDPA) idpa = i;
        }
        screen.listView.performItemClick(null, idpa, 0);
        // Clicking a row sets a result intent whose "ext_name" extra is the template's asset file
        // name, which loadTemplate then takes as is.
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("idpa.json", result.getStringExtra("ext_name"));
        Match picked = AppState.loadTemplate(result.getStringExtra("ext_name"), screen);
        assertEquals(Match.MatchType.IDPA, picked.type);
        assertFalse(picked.penalties.isEmpty());
    }

    @Test
    public void everyTemplateLoadsAsTheTypeItsFileNames() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String[] files = context.getAssets().list("templates");
        TreeSet<String> expected = new TreeSet<>();
        // Expected names come from templateKey(null, null) for each listable type plus the "upl"
        // variant, and both sides are compared as sorted sets, so the order of the asset listing
        // does not matter.
        for (Match.MatchType type : Match.MatchType.values()) {
            if (type.listable) expected.add(type.templateKey(null, null));
        }
        expected.add(Match.MatchType.Time_Plus_Points.templateKey(null, "upl"));
        assertEquals(expected, new TreeSet<>(Arrays.asList(files)));
        for (String file : files) {
            Match template = AppState.loadTemplate(file, context);
            // This is the reverse mapping: each file's loaded type and tag must give back its own
            // file name, so a template stored under another type's name, or one without its "upl"
            // tag, fails here.
            assertEquals(file, template.type.templateKey(null, template.hasTag("upl") ? "upl" : null));
            assertTrue(file, template.name.length() > 0);
        }
    }
}
