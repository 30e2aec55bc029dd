/*
 * A tree node of a match listing: an integer type code, display fields, free-form attributes and
 * child nodes, with a text dump and a start-date ordering.
 */
package app.model;

import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/** Node of a match listing (match, stage, sponsor, document, image, search or squads). */
public class MatchItem {
    /**
     * typeName names codes 1 to 7; any other value prints as "Unknown".
     */
    public int type;
    public String name;
    public String label;
    public String date;
    public Map<String, String> attributes = new HashMap<String, String>();
    public ArrayList<MatchItem> children = new ArrayList<MatchItem>();

    public static String typeName(int type) {
        switch (type) {
            case 1: return "Match";
            case 2: return "Stage";
            case 3: return "Sponsor";
            case 4: return "Document";
            case 5: return "Image";
            case 6: return "Search";
            case 7: return "Squads";
            default: return "Unknown";
        }
    }

    /**
     * Children are appended after a newline through the list's own toString, so each child prints
     * recursively inside brackets, e.g. "Match; m; l; d\n[Stage; s; ...]".
     */
    public String toString() {
        return typeName(type) + "; " + name + "; " + label + "; " + date +
                (children.isEmpty() ? "" : "\n" + children);
    }

    /**
     * Compares the "start_date" attribute strings through StringUtils.compareNullable, which also
     * decides where nodes without that attribute land.
     */
    public static final Comparator<MatchItem> BY_START_DATE = new Comparator<MatchItem>() {
        public int compare(MatchItem a, MatchItem b) {
            return StringUtils.compareNullable(a.attributes.get("start_date"), b.attributes.get("start_date"));
        }
    };
}
