/*
 * Keeps the app's shared sport reference data and competitor roster as static state for the whole
 * process. Built-in JSON lists of divisions, classes and categories for each match type are passed
 * to MatchJsonIo when a cache has no entry for that type. The parsed lists are then kept in maps
 * keyed by the match type's key. The competitor map is filled lazily from stored shooter history
 * by ensureLoaded, merged with shooters from matches, searched, and written back by
 * saveCompetitors; every method that locks on the roster uses the map itself as the lock.
 * initialize should run first: it sets STORAGE_DIR, which every load and save passes along, and it
 * hands the penalty and bonus lists of every type except USPSA_Pistol to MatchJsonIo.
 */
package app.base;

import android.content.Context;

import app.export.MatchJsonIo;
import app.model.Category;
import app.model.Competitor;
import app.model.Match;
import app.model.Match.MatchType;
import app.model.Rank;
import app.model.ScoringItem;
import app.model.Shooter;
import app.model.TimedPair;
import app.model.Zone;
import app.report.ErrorReporter;
import app.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;

public class SportData
{
    /**
     * Absolute path of the app's internal files directory, set by initialize; it is null until
     * then, so any load or save made earlier passes null to MatchJsonIo.
     */
    public static String STORAGE_DIR;

    /**
     * Built-in division lists as JSON, keyed by MatchType.key, passed to MatchJsonIo by
     * getDivisions when its cache has no entry; every listed division starts checked.
     */
    public static final HashMap<String, String> DIVISION_JSON = new HashMap<>();
    static {
        DIVISION_JSON.put(MatchType.USPSA_Pistol.key, "{\"divisions\":[{\"checked\":true,\"name\":\"LTD\"},{\"checked\":true,\"name\":\"LTDTEN\"},{\"checked\":true,\"name\":\"OPEN\"},{\"checked\":true,\"name\":\"PROD\"},{\"checked\":true,\"name\":\"REV\"},{\"checked\":true,\"name\":\"SS\"},{\"checked\":true,\"name\":\"TACT\"}]}");
        DIVISION_JSON.put(MatchType.ICORE.key, "{\"divisions\":[{\"checked\":true,\"name\":\"Open\"},{\"checked\":true,\"name\":\"Linited\"},{\"checked\":true,\"name\":\"Classic\"}]}");
        DIVISION_JSON.put(MatchType.IDPA.key, "{\"divisions\":[{\"checked\":true,\"name\":\"CDP\"},{\"checked\":true,\"name\":\"SSP\"},{\"checked\":true,\"name\":\"ESP\"},{\"checked\":true,\"name\":\"SSR\"},{\"checked\":true,\"name\":\"ESR\"}]}");
        DIVISION_JSON.put(MatchType.Time_Plus.key, "{\"divisions\":[{\"checked\":true,\"name\":\"Custom Defensive Pistol\"},{\"checked\":true,\"name\":\"Stock Service Pistol\"},{\"checked\":true,\"name\":\"Enhanced Service Pistol\"},{\"checked\":true,\"name\":\"Stock Service Revolver\"},{\"checked\":true,\"name\":\"Enhanced Service Revolver\"}]}");
        DIVISION_JSON.put(MatchType.Time_Plus_Points.key, "{\"divisions\":[{\"checked\":true,\"name\":\"Open\"},{\"checked\":true,\"name\":\"Limited\"},{\"checked\":true,\"name\":\"Tactical\"},{\"checked\":true,\"name\":\"Heavy Metal Limited\"},{\"checked\":true,\"name\":\"Heavy Metal Tactical\"},{\"checked\":true,\"name\":\"Heavy Optics\"},{\"checked\":true,\"name\":\"Trooper\"},{\"checked\":true,\"name\":\"Scoped Tactical\"}]}");
        DIVISION_JSON.put(MatchType.Steel_Challenge.key, "{\"divisions\":[{\"checked\":true,\"name\":\"ISP\"},{\"checked\":true,\"name\":\"ISR\"},{\"checked\":true,\"name\":\"OSR\"},{\"checked\":true,\"name\":\"PROD\"},{\"checked\":true,\"name\":\"SS\"},{\"checked\":true,\"name\":\"OPN\"},{\"checked\":true,\"name\":\"LTD\"},{\"checked\":true,\"name\":\"RFPI\"},{\"checked\":true,\"name\":\"RFPO\"},{\"checked\":true,\"name\":\"RFRI\"},{\"checked\":true,\"name\":\"RFRO\"},{\"checked\":true,\"name\":\"SGP\"}]}");
    }

    /**
     * Built-in class lists in the same shape, used by getClasses; the ICORE entry holds an empty
     * array.
     */
    public static final HashMap<String, String> CLASSES_JSON = new HashMap<>();
    static {
        CLASSES_JSON.put(MatchType.USPSA_Pistol.key, "{\"classes\":[{\"checked\":true,\"name\":\"U\"},{\"checked\":true,\"name\":\"D\"},{\"checked\":true,\"name\":\"C\"},{\"checked\":true,\"name\":\"B\"},{\"checked\":true,\"name\":\"A\"},{\"checked\":true,\"name\":\"M\"},{\"checked\":true,\"name\":\"G\"},{\"checked\":true,\"name\":\"X\"}]}");
        CLASSES_JSON.put(MatchType.ICORE.key, "{\"classes\":[]}");
        CLASSES_JSON.put(MatchType.IDPA.key, "{\"classes\":[{\"checked\":true,\"name\":\"UN\"},{\"checked\":true,\"name\":\"NV\"},{\"checked\":true,\"name\":\"MM\"},{\"checked\":true,\"name\":\"SS\"},{\"checked\":true,\"name\":\"EX\"},{\"checked\":true,\"name\":\"MA\"},{\"checked\":true,\"name\":\"DM\"}]}");
        CLASSES_JSON.put(MatchType.Time_Plus.key, "{\"classes\":[{\"checked\":true,\"name\":\"Unclassified\"},{\"checked\":true,\"name\":\"Novice\"},{\"checked\":true,\"name\":\"Marksman\"},{\"checked\":true,\"name\":\"Sharp Shooter\"},{\"checked\":true,\"name\":\"Expert\"},{\"checked\":true,\"name\":\"Master\"},{\"checked\":true,\"name\":\"Trooper\"},{\"checked\":true,\"name\":\"Distinguished Master\"}]}");
        CLASSES_JSON.put(MatchType.Time_Plus_Points.key, "{\"classes\":[{\"checked\":true,\"name\":\"U\"},{\"checked\":true,\"name\":\"D\"},{\"checked\":true,\"name\":\"C\"},{\"checked\":true,\"name\":\"B\"},{\"checked\":true,\"name\":\"A\"},{\"checked\":true,\"name\":\"M\"},{\"checked\":true,\"name\":\"G\"},{\"checked\":true,\"name\":\"X\"}]}");
        CLASSES_JSON.put(MatchType.Steel_Challenge.key, "{\"classes\":[{\"checked\":true,\"name\":\"U\"},{\"checked\":true,\"name\":\"D\"},{\"checked\":true,\"name\":\"C\"},{\"checked\":true,\"name\":\"B\"},{\"checked\":true,\"name\":\"A\"},{\"checked\":true,\"name\":\"M\"},{\"checked\":true,\"name\":\"G\"}]}");
    }

    /**
     * Built-in category lists in the same shape, used by getCategories.
     */
    public static final HashMap<String, String> CATEGORIES_JSON = new HashMap<>();
    static {
        CATEGORIES_JSON.put(MatchType.USPSA_Pistol.key, "{\"categories\":[{\"checked\":true,\"name\":\"Junior\"},{\"checked\":true,\"name\":\"Senior\"},{\"checked\":true,\"name\":\"Super Senior\"},{\"checked\":true,\"name\":\"Lady\"},{\"checked\":true,\"name\":\"Foreign\"},{\"checked\":true,\"name\":\"Law Enforcement\"},{\"checked\":true,\"name\":\"Military\"}]}");
        CATEGORIES_JSON.put(MatchType.ICORE.key, "{\"categories\":[{\"checked\":true,\"name\":\"Junior\"},{\"checked\":true,\"name\":\"Senior\"},{\"checked\":true,\"name\":\"Super Senior\"}]}");
        CATEGORIES_JSON.put(MatchType.IDPA.key, "{\"categories\":[{\"checked\":true,\"name\":\"Junior\"},{\"checked\":true,\"name\":\"Senior\"},{\"checked\":true,\"name\":\"Distinguished Senior\"},{\"checked\":true,\"name\":\"Lady\"},{\"checked\":true,\"name\":\"International\"},{\"checked\":true,\"name\":\"Industry\"},{\"checked\":true,\"name\":\"Press\"},{\"checked\":true,\"name\":\"Law Enforcement\"},{\"checked\":true,\"name\":\"Military\"}]}");
        CATEGORIES_JSON.put(MatchType.Time_Plus.key, "{\"categories\":[{\"checked\":true,\"name\":\"Junior\"},{\"checked\":true,\"name\":\"Senior\"},{\"checked\":true,\"name\":\"Super Senior\"},{\"checked\":true,\"name\":\"Lady\"},{\"checked\":true,\"name\":\"Foreign\"},{\"checked\":true,\"name\":\"Law Enforcement\"},{\"checked\":true,\"name\":\"Military\"}]}");
        CATEGORIES_JSON.put(MatchType.Time_Plus_Points.key, "{\"categories\":[{\"checked\":true,\"name\":\"Junior\"},{\"checked\":true,\"name\":\"Senior\"},{\"checked\":true,\"name\":\"Super Senior\"},{\"checked\":true,\"name\":\"Lady\"},{\"checked\":true,\"name\":\"Foreign\"},{\"checked\":true,\"name\":\"Law Enforcement\"},{\"checked\":true,\"name\":\"Military\"}]}");
        CATEGORIES_JSON.put(MatchType.Steel_Challenge.key, "{\"categories\":[{\"checked\":true,\"name\":\"Preteen\"},{\"checked\":true,\"name\":\"Junior\"},{\"checked\":true,\"name\":\"Senior\"},{\"checked\":true,\"name\":\"Super Senior\"},{\"checked\":true,\"name\":\"Lady\"},{\"checked\":true,\"name\":\"Foreign\"},{\"checked\":true,\"name\":\"Law Enforcement\"},{\"checked\":true,\"name\":\"Military\"}]}");
    }

    /**
     * Roster keyed by Competitor.makeKey of first, last and alternate name; the map is also the
     * lock for every roster operation, and ensureLoaded treats an empty map as not yet loaded.
     */
    public static final HashMap<String, Competitor> competitors = new HashMap<>();
    /**
     * Per-type caches keyed by MatchType.key, filled on first use by the getters below; unlike the
     * roster they are read and written without a lock.
     */
    public static HashMap<String, ArrayList<Zone>> divisionCache = new HashMap<>();
    public static HashMap<String, ArrayList<Rank>> classCache = new HashMap<>();
    public static HashMap<String, ArrayList<Category>> categoryCache = new HashMap<>();

    /**
     * Penalty and bonus lists per match type, filled through initialize and returned by reference
     * from getPenalties and getBonuses, so edits made through those getters change these lists and
     * are what saveScoring writes.
     */
    public static final ArrayList<ScoringItem> idpaPenalties = new ArrayList<>();
    public static final ArrayList<ScoringItem> idpaBonuses = new ArrayList<>();
    public static final ArrayList<ScoringItem> icorePenalties = new ArrayList<>();
    public static final ArrayList<ScoringItem> icoreBonuses = new ArrayList<>();
    public static final ArrayList<ScoringItem> timePlusPenalties = new ArrayList<>();
    public static final ArrayList<ScoringItem> timePlusBonuses = new ArrayList<>();
    public static final ArrayList<ScoringItem> timePlusPointsPenalties = new ArrayList<>();
    public static final ArrayList<ScoringItem> timePlusPointsBonuses = new ArrayList<>();
    public static final ArrayList<ScoringItem> steelChallengePenalties = new ArrayList<>();
    public static final ArrayList<ScoringItem> steelChallengeBonuses = new ArrayList<>();

    /**
     * Merges every shooter from a match into the roster while holding one lock for the whole
     * batch. History is loaded first because once the map becomes non-empty ensureLoaded would
     * never read storage. Shooters whose key is blank are skipped. Nothing is persisted here;
     * saveCompetitors does that.
     */
    public static void addCompetitors(Collection<Shooter> shooters, Match match) {
        synchronized(competitors) {
            ensureLoaded(match);
            for ( Shooter shooter : shooters ) {
                // The combined key, not the alias alone, identifies a competitor; two shooters
                // that produce the same key end up as one entry.
                String altName = Competitor.makeKey(shooter.firstName, shooter.lastName, shooter.altName);
                if ( StringUtils.isBlank(altName) ) { continue; }
                mergeCompetitor(shooter, match.type, altName);
            }
        }
    }

    /**
     * Adds a new Competitor built from the shooter, or updates the existing entry with the same
     * key. Member id, the divisions entry and classification are stored under the match type's
     * abbreviation, so an IDPA merge leaves values recorded under USPSA_Pistol in place. Every
     * other field is overwritten with the shooter's latest value, even a null one. Takes no lock
     * itself; the callers shown here hold the competitors lock.
     */
    public static void mergeCompetitor(Shooter shooter, MatchType matchType, String altName) {
        Competitor competitor = competitors.get(altName);
        if ( competitor == null ) {
            competitor = new Competitor(shooter, matchType);
            competitors.put(altName, competitor);
        } else {
            String typeAbbr = matchType.abbreviation;
            competitor.memberIds.put(typeAbbr, shooter.memberId);
            competitor.divisions.put(typeAbbr, shooter.name);
            competitor.classifications.put(typeAbbr, shooter.classification);
            // Copying into a new LinkedHashSet keeps the shooter's order while giving the
            // competitor its own set; a null set clears the competitor's categories.
            competitor.categories = shooter.categories == null ? null : new LinkedHashSet<>(shooter.categories);
            competitor.alias = shooter.altName;
            competitor.email = shooter.email;
            competitor.country = shooter.country;
            competitor.state = shooter.state;
            competitor.division = shooter.division;
            // Plain assignment, so the competitor and the shooter share the same properties map
            // object.
            competitor.customFields = shooter.properties;
        }
    }

    /**
     * Single-shooter form of addCompetitors; the blank-key check runs before the lock is taken, so
     * a skipped shooter never triggers a history load.
     */
    public static void addCompetitor(Shooter shooter, Match match) {
        String altName = Competitor.makeKey(shooter.firstName, shooter.lastName, shooter.altName);
        if ( StringUtils.isBlank(altName) ) { return; }
        synchronized(competitors) {
            ensureLoaded(match);
            mergeCompetitor(shooter, match.type, altName);
        }
    }

    /**
     * Returns the shared penalty list for the type. USPSA_Pistol and any type not listed get a new
     * empty list on every call, so items added to it are not kept.
     */
    public static ArrayList<ScoringItem> getPenalties(MatchType matchType) {
        switch ( matchType ) {
            case Steel_Challenge: return steelChallengePenalties;
            case USPSA_Pistol: default:
                return new ArrayList<>();
            case IDPA: return idpaPenalties;
            case Time_Plus: return timePlusPenalties;
            case ICORE: return icorePenalties;
            case Time_Plus_Points: return timePlusPointsPenalties;
        }
    }

    /**
     * Returns the cached categories for the type. On the first call for a type it asks MatchJsonIo
     * with the storage path and the built-in JSON, then caches the result. Later calls return that
     * same list instance, so callers edit the cached list in place.
     */
    public static ArrayList<Category> getCategories(MatchType matchType) {
        ArrayList<Category> categories = categoryCache.get(matchType.key);
        if ( categories == null ) {
            categories = MatchJsonIo.loadCategoryHistory(STORAGE_DIR, matchType.key, CATEGORIES_JSON.get(matchType.key));
            categoryCache.put(matchType.key, categories);
        }
        return categories;
    }

    /**
     * Same lazy load-and-cache pattern as getCategories, using the class history and CLASSES_JSON.
     */
    public static ArrayList<Rank> getClasses(MatchType matchType) {
        ArrayList<Rank> classes = classCache.get(matchType.key);
        if ( classes == null ) {
            classes = MatchJsonIo.loadClassHistory(STORAGE_DIR, matchType.key, CLASSES_JSON.get(matchType.key));
            classCache.put(matchType.key, classes);
        }
        return classes;
    }

    /**
     * Same lazy load-and-cache pattern, using the division history and DIVISION_JSON.
     */
    public static ArrayList<Zone> getDivisions(MatchType matchType) {
        ArrayList<Zone> divisions = divisionCache.get(matchType.key);
        if ( divisions == null ) {
            divisions = MatchJsonIo.loadDivisionHistory(STORAGE_DIR, matchType.key, DIVISION_JSON.get(matchType.key));
            divisionCache.put(matchType.key, divisions);
        }
        return divisions;
    }

    /**
     * Mirrors getPenalties: each listed type gets its shared bonus list, and USPSA_Pistol or any
     * other type gets a new empty list on every call.
     */
    public static ArrayList<ScoringItem> getBonuses(MatchType matchType) {
        switch (matchType) {
            case IDPA: return idpaBonuses;
            case ICORE: return icoreBonuses;
            case Time_Plus_Points: return timePlusPointsBonuses;
            case Steel_Challenge: return steelChallengeBonuses;
            case Time_Plus: return timePlusBonuses;
            case USPSA_Pistol: default:
                return new ArrayList<>();
        }
    }

    // text_type -1 returns every competitor; 0..4 select the field matched against the prefix
    public static ArrayList<Competitor> searchCompetitors(int text_type, String text, Match match) {
        // Holds the roster lock for the whole search, including the initial load. Type -1 returns
        // an unsorted copy of all competitors and ignores text; every other type reads text, so
        // text must not be null there.
        synchronized(competitors) {
            ensureLoaded(match);
            if ( text_type == -1 ) {
                return new ArrayList<>(competitors.values());
            }
            // Text shorter than two characters returns nothing; for example "a" finds no one even
            // when names start with it.
            if ( text.length() < 2 ) { return new ArrayList<>(); }
            ArrayList<Competitor> out = new ArrayList<>();
            // Locale.ENGLISH keeps case folding independent of the device locale; each candidate
            // field is lowercased the same way before comparing.
            String lower = text.toLowerCase(Locale.ENGLISH);
            for ( Map.Entry<String, Competitor> entry : competitors.entrySet() ) {
                Competitor matchCheck = entry.getValue();
                // Each branch fires only for its own type, adds the competitor and moves on.
                // Alias, first name and last name use a case-insensitive prefix test, so "ab"
                // matches "Abcd" but not "xAbcd".
                if ( text_type == 4 && matchCheck.alias != null && matchCheck.alias.toLowerCase(Locale.ENGLISH).startsWith(lower) ) {
                    out.add(matchCheck);
                    continue;
                }
                if ( text_type == 0 && matchCheck.firstName != null && matchCheck.firstName.toLowerCase(Locale.ENGLISH).startsWith(lower) ) {
                    out.add(matchCheck);
                    continue;
                }
                if ( text_type == 1 && matchCheck.lastName != null && matchCheck.lastName.toLowerCase(Locale.ENGLISH).startsWith(lower) ) {
                    out.add(matchCheck);
                    continue;
                }
                if ( text_type == 2 ) {
                    // Only the member id recorded under the current match's type abbreviation is
                    // searched; ids stored under other types are ignored.
                    String memberNo = matchCheck.memberIds.get(match.type.abbreviation);
                    if ( memberNo != null && memberNo.toLowerCase(Locale.ENGLISH).startsWith(lower) ) {
                        out.add(matchCheck);
                    }
                    continue;
                }
                // The NFC tag must equal the text as a whole value, ignoring case, rather than
                // start with it; competitors without custom fields or without this key are
                // skipped.
                if ( text_type == 3 && matchCheck.customFields != null ) {
                    TimedPair nfc_id = matchCheck.customFields.get("nfc_id");
                    if ( nfc_id != null && lower.equalsIgnoreCase(nfc_id.value) ) {
                        out.add(matchCheck);
                    } else {
                        continue;
                    }
                }
            }
            // Types 0, 1 and 4 sort by the name that was searched; every other type, including 2
            // and 3, sorts with the member-id comparator for the match type.
            Comparator<Competitor> comparator = text_type == 0 ? Competitor.BY_FIRST_NAME :
                    text_type == 1 ? Competitor.BY_LAST_NAME :
                            text_type == 4 ? Competitor.BY_ALT_NAME :
                                    new Competitor.MemberIdComparator(match.type);
            Collections.sort(out, comparator);
            return out;
        }
    }

    /**
     * Sets STORAGE_DIR from the app's internal files directory. Then, for each type except
     * USPSA_Pistol, it passes that type's bonus and penalty lists to MatchJsonIo along with a
     * storage key and a built-in JSON list of items, each with a name, a value and a binary flag.
     */
    public static void initialize(Context context) {
        STORAGE_DIR = context.getFilesDir().getAbsolutePath();
        MatchJsonIo.loadScoringItemHistory(steelChallengeBonuses, steelChallengePenalties, STORAGE_DIR, "steelChallenge", "{\"penalties\":[{\"checked\":true,\"name\":\"Procedural\",\"binary\":false,\"value\":3.0},{\"checked\":true,\"name\":\"Miss\",\"binary\":false,\"value\":3.0},{\"checked\":true,\"name\":\"Miss Stop Plate\",\"binary\":true,\"value\":30.0}], \"bonuses\":[]}");
        MatchJsonIo.loadScoringItemHistory(idpaBonuses, idpaPenalties, STORAGE_DIR, "idpa", "{\"penalties\":[{\"checked\":true,\"name\":\"Hits on Non-Threat\",\"binary\":false,\"value\":5.0},{\"checked\":true,\"name\":\"Failure to Neutralize\",\"binary\":false,\"value\":5.0},{\"checked\":true,\"name\":\"Procedural\",\"binary\":false,\"value\":3.0},{\"checked\":true,\"name\":\"Failure to Do Right\",\"binary\":false,\"value\":20.0}], \"bonuses\":[]}");
        MatchJsonIo.loadScoringItemHistory(icoreBonuses, icorePenalties, STORAGE_DIR, "icore", "{\"penalties\":[{\"checked\":true,\"value\":5.0,\"binary\":false,\"name\":\"Miss\"},{\"checked\":true,\"value\":5.0,\"binary\":false,\"name\":\"No Shoot\"},{\"checked\":true,\"value\":5.0,\"binary\":false,\"name\":\"Premature Start\"},{\"checked\":true,\"value\":5.0,\"binary\":false,\"name\":\"Foot Fault\"},{\"checked\":true,\"value\":5.0,\"binary\":false,\"name\":\"FTE\"},{\"checked\":true,\"value\":5.0,\"binary\":false,\"name\":\"Procedural\"},{\"checked\":true,\"value\":5.0,\"binary\":false,\"name\":\"Extra Hit\"},{\"checked\":true,\"value\":5.0,\"binary\":false,\"name\":\"Extra Shot\"},{\"checked\":true,\"value\":10.0,\"binary\":false,\"name\":\"Overtime Shot\"},{\"checked\":true,\"value\":30.0,\"binary\":false,\"name\":\"Missed Stop Plate\"}], \"bonuses\":[]}");
        MatchJsonIo.loadScoringItemHistory(timePlusBonuses, timePlusPenalties, STORAGE_DIR, "timePlus", "{\"penalties\":[{\"checked\":true,\"name\":\"Paper FTN\",\"binary\":false,\"value\":10.0},{\"checked\":true,\"name\":\"Complete Miss\",\"binary\":false,\"value\":10.0},{\"checked\":true,\"name\":\"Clay/Steel FTN\",\"binary\":false,\"value\":10.0},{\"checked\":true,\"name\":\"No Shoot\",\"binary\":false,\"value\":5.0},{\"checked\":true,\"name\":\"Failure to Neutralize\",\"binary\":false,\"value\":5.0},{\"checked\":true,\"name\":\"Target not Engaged\",\"binary\":false,\"value\":15.0},{\"checked\":true,\"name\":\"Procedural\",\"binary\":false,\"value\":5.0},{\"checked\":true,\"name\":\"Stage Not Fired\",\"binary\":true,\"value\":500.0},{\"checked\":true,\"name\":\"5 seconds\",\"binary\":false,\"value\":5.0},{\"checked\":true,\"name\":\"10 seconds\",\"binary\":false,\"value\":10.0},{\"checked\":true,\"name\":\"20 seconds\",\"binary\":false,\"value\":20.0},{\"checked\":true,\"name\":\"30 seconds\",\"binary\":false,\"value\":30.0},{\"checked\":true,\"name\":\"Dummkopf\",\"binary\":false,\"value\":300.0}], \"bonuses\":[{\"checked\":true,\"name\":\"1 second\",\"binary\":false,\"value\":1.0},{\"checked\":true,\"name\":\"2 seconds\",\"binary\":false,\"value\":2.0},{\"checked\":true,\"name\":\"5 seconds\",\"binary\":false,\"value\":5.0},{\"checked\":true,\"name\":\"10 seconds\",\"binary\":false,\"value\":10.0},{\"checked\":true,\"name\":\"15 seconds\",\"binary\":false,\"value\":15.0},{\"checked\":true,\"name\":\"30 seconds\",\"binary\":false,\"value\":30.0},{\"checked\":true,\"name\":\"60 seconds\",\"binary\":false,\"value\":60.0}]}");
        MatchJsonIo.loadScoringItemHistory(timePlusPointsBonuses, timePlusPointsPenalties, STORAGE_DIR, "timePlusPoints", "{\"penalties\":[{\"checked\":true,\"name\":\"Paper FTN\",\"binary\":false,\"value\":10.0},{\"checked\":true,\"name\":\"Complete Miss\",\"binary\":false,\"value\":10.0},{\"checked\":true,\"name\":\"Clay/Steel FTN\",\"binary\":false,\"value\":10.0},{\"checked\":true,\"name\":\"No Shoot\",\"binary\":false,\"value\":5.0},{\"checked\":true,\"name\":\"Failure to Neutralize\",\"binary\":false,\"value\":5.0},{\"checked\":true,\"name\":\"Target not Engaged\",\"binary\":false,\"value\":15.0},{\"checked\":true,\"name\":\"Procedural\",\"binary\":false,\"value\":5.0},{\"checked\":true,\"name\":\"Stage Not Fired\",\"binary\":true,\"value\":500.0},{\"checked\":true,\"name\":\"5 seconds\",\"binary\":false,\"value\":5.0},{\"checked\":true,\"name\":\"10 seconds\",\"binary\":false,\"value\":10.0},{\"checked\":true,\"name\":\"20 seconds\",\"binary\":false,\"value\":20.0},{\"checked\":true,\"name\":\"30 seconds\",\"binary\":false,\"value\":30.0},{\"checked\":true,\"name\":\"Dummkopf\",\"binary\":false,\"value\":300.0}], \"bonuses\":[{\"checked\":true,\"name\":\"1 second\",\"binary\":false,\"value\":1.0},{\"checked\":true,\"name\":\"2 seconds\",\"binary\":false,\"value\":2.0},{\"checked\":true,\"name\":\"5 seconds\",\"binary\":false,\"value\":5.0},{\"checked\":true,\"name\":\"10 seconds\",\"binary\":false,\"value\":10.0},{\"checked\":true,\"name\":\"15 seconds\",\"binary\":false,\"value\":15.0},{\"checked\":true,\"name\":\"30 seconds\",\"binary\":false,\"value\":30.0},{\"checked\":true,\"name\":\"60 seconds\",\"binary\":false,\"value\":60.0}]}");
    }

    /**
     * Reads stored shooter history into the roster only while the map is empty, so once it is
     * loaded, repeat calls do no work. A map that is empty because it was never loaded, was
     * cleared, or had its last entry removed is read from storage again on the next call. I/O
     * failures are reported instead of thrown, so callers carry on, and if the map is still empty
     * the next call tries again.
     */
    public static void ensureLoaded(Match match) {
        // Java monitors are reentrant, so the locked callers above can call this while already
        // holding the lock.
        synchronized(competitors) {
            if (competitors.isEmpty()) {
                try {
                    MatchJsonIo.loadShooterHistory(match, competitors, STORAGE_DIR);
                } catch (IOException io) {
                    ErrorReporter.getInstance().report(io);
                }
            }
        }
    }

    /**
     * Removes the entry by the same key used when merging, then persists the whole roster at once;
     * an unknown key leaves the map unchanged but it is still rewritten.
     */
    public static void removeCompetitor(Match match, String altName) {
        synchronized(competitors) {
            ensureLoaded(match);
            competitors.remove(altName);
            saveCompetitors();
        }
    }

    /**
     * Empties the roster and writes the empty roster to storage; the next ensureLoaded then sees
     * an empty map and reads storage again.
     */
    public static void clearCompetitors() {
        synchronized(competitors) {
            competitors.clear();
            saveCompetitors();
        }
    }

    /**
     * Writes the whole roster while holding the lock, so the locked roster operations cannot
     * change it during the write; failures are reported, not thrown.
     */
    public static void saveCompetitors() {
        synchronized(competitors) {
            try {
                MatchJsonIo.writeShooterHistory(STORAGE_DIR, competitors);
            } catch (IOException io) {
                ErrorReporter.getInstance().report(io);
            }
        }
    }

    public static void saveDivisions(MatchType matchType) {
        MatchJsonIo.saveCategoryHistory(STORAGE_DIR, matchType.key, getCategories(matchType));
    }

    /**
     * Writes the cached class list for the type, loading it through getClasses first if it has not
     * been read yet.
     */
    public static void saveClasses(MatchType matchType) {
        MatchJsonIo.saveClassHistory(STORAGE_DIR, matchType.key, getClasses(matchType));
    }

    public static void saveCategories(MatchType matchType) {
        MatchJsonIo.saveDivisionHistory(STORAGE_DIR, matchType.key, getDivisions(matchType));
    }

    /**
     * Writes the type's current penalty and bonus lists under MatchType.key; for USPSA_Pistol both
     * getters return new empty lists.
     */
    public static void saveScoring(MatchType matchType) {
        MatchJsonIo.saveScoringItemHistory(STORAGE_DIR, matchType.key, getPenalties(matchType), getBonuses(matchType));
    }
}
