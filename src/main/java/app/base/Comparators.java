package app.base;

import java.util.Collections;
import java.util.Comparator;

import app.model.Match;
import app.model.Shooter;
import app.model.Stage;

/**
 * The orders the shooter lists offer. The code is what the sort preferences store; timed orders
 * rank by a stage's time, the others by the shooters' own fields.
 */
public enum Comparators {
    regular("regular", "Order entered", false, Shooter.bySortOrder),
    randomize("randomize", "Random", false, Shooter.byShuffleKey),
    shooterNum("shooterNum", "Shooter number", false, Shooter.bySortOrder),
    lastName("lastName", "Last name", false, Shooter.byLastFirst),
    firstName("firstName", "First name", false, Shooter.byFirstLast),
    alias("alias", "Alias", false, Shooter.byAltNameThenFirstLast),
    time("time", "Time", true, Shooter.bySortOrder),
    hitFactor("hitFactor", "Hit factor", false, Shooter.bySortOrder),
    squad("squad", "Squad", false, Shooter.bySquadThenFirstLast),
    division("division", "Division", false, Shooter.byDivisionThenFirstLast),
    clazz("class", "Class", false, Shooter.byClassDescThenFirstLast),
    team("team", "Team", false, Shooter.byNameThenFirstLast),
    country("country", "Country", false, Shooter.byCountryStateThenFirstLast),
    state("state", "State", false, Shooter.byCountryThenState),
    memberNum("memberNum", "Member number", false, Shooter.byMemberIdThenFirstLast);

    public final String code;
    public final String label;
    public final boolean timed;
    public final Comparator<Shooter> comparator;

    Comparators(String code, String label, boolean timed, Comparator<Shooter> comparator) {
        this.code = code;
        this.label = label;
        this.timed = timed;
        this.comparator = comparator;
    }

    /** The order stored under code; for a timed match the score order is time, else hit factor. */
    public static Comparators fromCode(String code, boolean timed) {
        for (Comparators c : values()) {
            if (c.code.equals(code)) {
                if (c == time || c == hitFactor) return timed ? time : hitFactor;
                return c;
            }
        }
        return regular;
    }

    /** The shooter order on the stage; direction 1 is ascending, -1 descending. */
    public Comparator<Shooter> comparatorFor(Match match, Stage stage, int direction) {
        Comparator<Shooter> result = (this == time || this == hitFactor) ? new Shooter.ScoringComparator(match, stage) : comparator;
        return direction < 0 ? Collections.reverseOrder(result) : result;
    }
}
