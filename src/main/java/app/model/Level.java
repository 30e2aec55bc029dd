/*
 * Match levels, each with a display label and a short code. There are lookups from either string
 * and a filtered list of labels for a match type and its sanctioning body.
 */
package app.model;

import app.util.StringUtils;
import java.util.ArrayList;

public enum Level {
    L1("Level I", "1"), L2("Level II", "2"), L3("Level III", "3"), L4("Level IV", "4"), L5("Level V", "5"),
    INV("Invalid", "INV");
    public final String label;
    public final String code;

    Level(String s, String t) {
        label = s;
        code = t;
    }

    public static Level[] allLevels() {
        // Same order as the declared constants.
        return new Level[]{L1, L2, L3, L4, L5, INV};
    }

    /**
     * Exact, case-sensitive match on label or code: "Level II" or "2" gives L2. Any other input,
     * including null or "ii", falls back to L1, never to INV.
     */
    public static Level fromString(String s) {
        for (Level l : values()) {
            if (l.label.equals(s) || l.code.equals(s)) return l;
        }
        return L1;
    }

    // INV is only offered for USPSA pistol matches without another sanctioning body.
    public static ArrayList<String> labelsFor(Match.MatchType type, String sanctioningBody) {
        Level[] vals = values();
        ArrayList<String> res = new ArrayList<>(vals.length);
        for (Level l : vals) {
            // A blank body or "uspsa" in any case counts as no other body. For example,
            // USPSA_Pistol with "IPSC" drops INV, while USPSA_Pistol with "" keeps it.
            if (l == Level.INV && (type != Match.MatchType.USPSA_Pistol || (!StringUtils.isBlank(sanctioningBody) && ! "uspsa".equalsIgnoreCase(sanctioningBody)))) continue;
            res.add(l.label);
        }
        return res;
    }

}
