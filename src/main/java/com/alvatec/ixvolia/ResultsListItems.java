package com.alvatec.ixvolia;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import app.model.Match;

/**
 * The entries of a results type list: each opens the results page for one index (the match, a
 * stage, class, category or team), combined or by division, for one division or a group of
 * divisions.
 */
public class ResultsListItems {

    public static class Item {
        public final int index;
        public final boolean combined;
        public final String division;
        public final LinkedHashSet<String> combinedDivisions;
        public final String label;

        public Item(int index, boolean combined, String label) {
            this(index, combined, null, null, label);
        }

        public Item(int index, boolean combined, String division, String label) {
            this(index, combined, division, null, label);
        }

        public Item(int index, boolean combined, LinkedHashSet<String> combinedDivisions, String label) {
            this(index, combined, null, combinedDivisions, label);
        }

        private Item(int index, boolean combined, String division, LinkedHashSet<String> combinedDivisions, String label) {
            this.index = index;
            this.combined = combined;
            this.division = division;
            this.combinedDivisions = combinedDivisions;
            this.label = label;
        }
    }

    /**
     * Opens the results page of the item: a series (Mixed match) gets the tournament page, matches
     * whose type has time-plus results the time-plus page.
     */
    public static void open(Activity activity, Match match, Item item) {
        Intent intent = new Intent(activity, match.type == Match.MatchType.Mixed ? ActivityTournament.class
                : match.type.timePlusResults ? ActivityMatchResultsTimePlus.class : ActivityMatchResults.class);
        intent.putExtra("index", item.index);
        intent.putExtra("combined", item.combined);
        intent.putExtra("division", item.division);
        if (item.combinedDivisions != null) {
            intent.putStringArrayListExtra("combinedDivisions", new ArrayList<String>(item.combinedDivisions));
        }
        activity.startActivity(intent);
    }
}
