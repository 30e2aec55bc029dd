/*
 * Holds one person of the shooter history that carries over between matches, and converts between
 * it and a match's Shooter. The constructor copies a shooter in, filing its member id, division
 * name and classification under the match type's abbreviation. toShooter reads back the values
 * stored for the target match's type, so one entry can carry different numbers for different match
 * types. The comparators order history lists by first name, last name, alias or member id.
 */
package app.model;

import app.util.StringUtils;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * A shooter of the history that carries over from match to match (shooterHistory.json), keyed by
 * makeKey of the names. The per-type maps are keyed by the match type's abbreviation.
 */
public class Competitor implements Serializable {
    public String firstName;
    public String lastName;
    public String altName;
    public String alias;
    public String email;
    public String country;
    public String state;
    public Division division;
    public LinkedHashSet<String> categories;
    public HashMap<String, String> divisions = new HashMap<>();
    public HashMap<String, String> classifications = new HashMap<>();
    public HashMap<String, String> memberIds = new HashMap<>();
    public HashMap<String, String> names = new HashMap<>();
    public HashMap<String, TimedPair> customFields = new HashMap<>();

    public Competitor() {
    }

    public Competitor(Shooter shooter, Match.MatchType matchType) {
        String typeAbbr = matchType.abbreviation;
        firstName = shooter.firstName;
        lastName = shooter.lastName;
        // The shooter's altName is kept as alias; toShooter writes it back to altName, and getKey
        // passes it to makeKey.
        alias = shooter.altName;
        email = shooter.email;
        country = shooter.country;
        state = shooter.state;
        division = shooter.division;
        categories = shooter.categories == null ? null : new LinkedHashSet<>(shooter.categories);
        memberIds.put(typeAbbr, shooter.memberId);
        // shooter.name holds the division name (Match.getNames collects it as such), so it is
        // filed under this match type.
        divisions.put(typeAbbr, shooter.name);
        classifications.put(typeAbbr, shooter.classification);
        // A shooter without properties leaves customFields as the empty map.
        if (shooter.properties != null) customFields = new HashMap<>(shooter.properties);
    }

    /**
     * Last name followed by first name, the key MatchJsonIo.loadShooterHistory files an entry
     * under; blank when all the names are blank.
     */
    public static String makeKey(String firstName, String lastName, String altName) {
        if (StringUtils.isBlank(firstName) && StringUtils.isBlank(lastName) && StringUtils.isBlank(altName)) return "";
        // Ann Smith gives SmithAnn. No separator goes between the parts, and altName only decides
        // whether the key is blank.
        return lastName + firstName;
    }

    public String getKey() {
        return makeKey(firstName, lastName, alias);
    }

    public void addMetadata(TimedPair pair) {
        customFields.put(pair.key, pair);
    }

    /** A new shooter of the match filled from this entry, with the values of the match's type. */
    public Shooter toShooter(Match match, int order) {
        String typeAbbr = match.type.abbreviation;
        Shooter shooter = new Shooter(order);
        shooter.firstName = firstName == null ? "" : firstName;
        shooter.lastName = lastName == null ? "" : lastName;
        shooter.altName = alias;
        shooter.email = email == null ? "" : email;
        shooter.country = country;
        shooter.state = state;
        // Values are copied only when this type has one stored, so otherwise the shooter keeps
        // what new Shooter(order) gave it.
        if (memberIds.get(typeAbbr) != null) shooter.memberId = memberIds.get(typeAbbr);
        if (classifications.get(typeAbbr) != null) shooter.classification = classifications.get(typeAbbr);
        // Set even when this type has no stored division, which leaves name null.
        shooter.name = divisions.get(typeAbbr);
        shooter.division = division;
        shooter.categories = categories == null ? null : new LinkedHashSet<>(categories);
        // A new map, so adding or removing properties on the shooter leaves customFields
        // unchanged; the TimedPair values themselves are shared.
        shooter.properties = new HashMap<>(customFields);
        return shooter;
    }

    private static int compareText(String a, String b) {
        // String.valueOf turns null into the text "null", so null names sort as that word instead
        // of throwing.
        return String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
    }

    public static final Comparator<Competitor> BY_FIRST_NAME = new Comparator<Competitor>() {
        @Override
        public int compare(Competitor o1, Competitor o2) {
            int c = compareText(o1.firstName, o2.firstName);
            return c != 0 ? c : compareText(o1.lastName, o2.lastName);
        }
    };

    public static final Comparator<Competitor> BY_LAST_NAME = new Comparator<Competitor>() {
        @Override
        public int compare(Competitor o1, Competitor o2) {
            int c = compareText(o1.lastName, o2.lastName);
            return c != 0 ? c : compareText(o1.firstName, o2.firstName);
        }
    };

    public static final Comparator<Competitor> BY_ALT_NAME = new Comparator<Competitor>() {
        @Override
        public int compare(Competitor o1, Competitor o2) {
            int c = compareText(o1.alias, o2.alias);
            // Equal aliases, including two null ones, fall back to last name, then first name.
            return c != 0 ? c : BY_LAST_NAME.compare(o1, o2);
        }
    };

    /** By the member id of the given match type, then by last name. */
    public static class MemberIdComparator implements Comparator<Competitor> {
        private final String typeAbbr;

        public MemberIdComparator(Match.MatchType type) {
            typeAbbr = type.abbreviation;
        }

        @Override
        public int compare(Competitor o1, Competitor o2) {
            // A missing member id for this type compares as "null", like any other text.
            int c = compareText(o1.memberIds.get(typeAbbr), o2.memberIds.get(typeAbbr));
            return c != 0 ? c : BY_LAST_NAME.compare(o1, o2);
        }
    }
}
