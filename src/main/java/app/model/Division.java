/*
 * Divisions that carry capacity, target, stage, penalty and round limits, plus a set of lower-case
 * aliases. Equality and hashing use only the upper-cased short name. isEligible tests a category
 * string against the aliases, and the two nested subclasses either add scale factors or fix the
 * aliases and change the eligibility rule.
 */
package app.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class Division implements Serializable {
    /**
     * Sentinel whose numeric limits are all zero and whose alias set is empty.
     */
    public final static Division INVALID = new Division("Invalid", "Invalid", 0, 0, 0, 0, 0, 0);
    public final String key;
    public final String name;
    public final String displayName;
    public final int capacity;
    public final int targetCount;
    public final int stageCount;
    public final int penaltyLimit;
    public final Set<String> aliases = new HashSet<>();
    public final int minRounds;
    public final int maxRounds;

    public Division(String shortName, String longName, int capacity, int targetCount, int stageCount, int penaltyLimit, int minRounds, int maxRounds) {
        this.name = shortName;
        // The key is upper-cased with the English locale, so "ab" and "AB" get the same key and
        // are equal in equals and hashCode.
        this.key = shortName.toUpperCase(Locale.ENGLISH);
        // A null long name falls back to the short name for display.
        this.displayName = (longName == null ? shortName : longName);
        this.capacity = capacity;
        this.targetCount = targetCount;
        this.stageCount = stageCount;
        this.penaltyLimit = penaltyLimit;
        this.minRounds = minRounds;
        this.maxRounds = maxRounds;
    }

    public Division(String shortName, String longName, int capacity, int targetCount, int stageCount, int penaltyLimit, int minRounds, int maxRounds, String aliasesStr) {
        this(shortName, longName, capacity, targetCount, stageCount, penaltyLimit, minRounds, maxRounds);
        if (aliasesStr != null) {
            // Each alias is stored lower-cased, exactly as split on commas; a null string leaves
            // the set empty.
            aliases.addAll(Arrays.asList(aliasesStr.toLowerCase(Locale.ENGLISH).split(",")));
        }
    }

    /**
     * Returns true when the category is non-null and its trimmed, lower-cased form is not an
     * alias. For example, with aliases {"sp"}, the category " SP " becomes "sp" and gives false.
     */
    public boolean isEligible(String category, String divCode) {
        return category != null && ! aliases.contains(category.toLowerCase(Locale.ENGLISH).trim());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Division other = (Division) obj;
        // Only the key decides equality, so two divisions with the same name but different limits
        // are equal.
        return key.equals(other.key);
    }

    @Override
    public int hashCode() {
        // Hashes the same key that equals compares, so equal divisions share a hash.
        return 31 + key.hashCode();
    }

    @Override
    public String toString() {
        return displayName;
    }

    /**
     * Capacity, counts and round limits are all zero; only the scale factors and aliases carry data.
     */
    public static final class ScaledDivision extends Division {
        public final double scaleFactor;
        public final double pointScale;
        public final double timeScale;
        public final double penaltyScale;
        public final double startScale;
        public final double endScale;

        public ScaledDivision(String shortName, String longName, double scaleFactor, double pointScale, double timeScale, double penaltyScale, double startScale, double endScale, String aliasesStr) {
            // All limits are passed as zero, but the aliases string is still parsed by the
            // superclass.
            super(shortName, longName, 0, 0, 0, 0, 0, 0, aliasesStr);
            this.scaleFactor = scaleFactor;
            this.pointScale = pointScale;
            this.timeScale = timeScale;
            this.penaltyScale = penaltyScale;
            this.startScale = startScale;
            this.endScale = endScale;
        }
    }

    /**
     * Fixes the aliases to "small pistol", "smallpistol" and "sp".
     */
    public static final class SmallPistolDivision extends Division {
        public SmallPistolDivision(String shortName, String longName, int capacity, int targetCount, int stageCount, int penaltyLimit, int minRounds, int maxRounds) {
            super(shortName, longName, capacity, targetCount, stageCount, penaltyLimit, minRounds, maxRounds, "small pistol,smallpistol,sp");
        }

        @Override
        public boolean isEligible(String category, String divCode) {
            // Inverts the base rule: eligible only when divCode is exactly "ssaa" and the category
            // is null or matches an alias. For example, ("Small Pistol", "ssaa") gives true and
            // ("Open", "ssaa") gives false.
            return ("ssaa".equals(divCode)) && !super.isEligible(category, divCode);
        }
    }
}
