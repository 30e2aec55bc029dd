/*
 * Turns loosely typed division names into canonical names, and loads per-classifier percentage
 * tables from bundled CSV resources. classifierTable picks the resource from the match's type and
 * date. Date-ranged arrays feed selectTableFile, and the IDPA type goes through idpaTable, which
 * also inspects the match's classifier codes. loadClassifierTable reads each found resource once,
 * and later calls are served from the shared static classifierCache. classifierKey builds lookup
 * keys in the same "code_division" form the loader writes, so keys and table entries line up.
 */
package app.model;

import app.csv.lib.CsvFormat;
import app.csv.lib.CsvRow;
import app.util.IoUtils;
import app.util.NumberFormatter;
import app.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/** USPSA / IDPA / Steel Challenge / ICORE classifier tables and division normalization. */
public class ClassifierCatalog {

    /**
     * Keys are lower-case with spaces removed because lookupAlias normalizes input that way. For
     * example, "Carry Optics" becomes "carryoptics" and maps back to "Carry Optics", and "L 10"
     * becomes "l10" and maps to "Limited 10".
     */
    public static final Map<String, String> pistolAliases = new HashMap<String, String>();

    static {
        pistolAliases.put("open", "Open");
        pistolAliases.put("opn", "Open");
        pistolAliases.put("o", "Open");
        pistolAliases.put("limited", "Limited");
        pistolAliases.put("lim", "Limited");
        pistolAliases.put("ltd", "Limited");
        pistolAliases.put("l", "Limited");
        pistolAliases.put("limited10", "Limited 10");
        pistolAliases.put("ltdten", "Limited 10");
        pistolAliases.put("lim10", "Limited 10");
        pistolAliases.put("l10", "Limited 10");
        pistolAliases.put("production", "Production");
        pistolAliases.put("prod", "Production");
        pistolAliases.put("p", "Production");
        pistolAliases.put("revolver", "Revolver");
        pistolAliases.put("rev", "Revolver");
        pistolAliases.put("r", "Revolver");
        pistolAliases.put("singlestack", "Single Stack");
        pistolAliases.put("ss", "Single Stack");
        pistolAliases.put("carryoptics", "Carry Optics");
        pistolAliases.put("co", "Carry Optics");
        pistolAliases.put("pcc", "PCC");
    }

    /**
     * Maps normalized names to short division codes for the Steel_Challenge type. Several
     * spellings share a code: "revolver" and "isr" both give "ISR", and plain "pcc" gives "PCCI".
     */
    public static final Map<String, String> divisionCodes = new HashMap<String, String>();

    static {
        divisionCodes.put("co", "CO");
        divisionCodes.put("carryoptics", "CO");
        divisionCodes.put("isr", "ISR");
        divisionCodes.put("revolver", "ISR");
        divisionCodes.put("osr", "OSR");
        divisionCodes.put("openrevolver", "OSR");
        divisionCodes.put("ltd", "LTD");
        divisionCodes.put("limited", "LTD");
        divisionCodes.put("open", "OPN");
        divisionCodes.put("opn", "OPN");
        divisionCodes.put("o", "OPN");
        divisionCodes.put("pcc", "PCCI");
        divisionCodes.put("pcci", "PCCI");
        divisionCodes.put("pcco", "PCCO");
        divisionCodes.put("prd", "PROD");
        divisionCodes.put("prod", "PROD");
        divisionCodes.put("production", "PROD");
        divisionCodes.put("rfpi", "RFPI");
        divisionCodes.put("rfpo", "RFPO");
        divisionCodes.put("rfri", "RFRI");
        divisionCodes.put("rfro", "RFRO");
        divisionCodes.put("singlestack", "SS");
        divisionCodes.put("ss", "SS");
    }

    /**
     * Normalized names for the ICORE type; "l6", "lim6" and "limited6" all map to "Limited 6".
     */
    public static final Map<String, String> icoreClasses = new HashMap<String, String>();

    static {
        icoreClasses.put("o", "Open");
        icoreClasses.put("open", "Open");
        icoreClasses.put("l", "Limited");
        icoreClasses.put("lim", "Limited");
        icoreClasses.put("limited", "Limited");
        icoreClasses.put("l6", "Limited 6");
        icoreClasses.put("lim6", "Limited 6");
        icoreClasses.put("limited6", "Limited 6");
        icoreClasses.put("c", "Classic");
        icoreClasses.put("clc", "Classic");
        icoreClasses.put("classic", "Classic");
    }

    // IDPA classifier code sets, one per classifier table generation
    public static final HashSet<String> idpaGroups = new HashSet<String>(Arrays.asList("1", "2", "3"));
    /**
     * idpaTable chooses a table generation only when a match's classifier codes contain every code
     * in the set.
     */
    public static final HashSet<String> idpa2017Sets = new HashSet<String>(Arrays.asList("2017_1", "2017_2", "2017_3"));
    public static final HashSet<String> idpa2018PccSets = new HashSet<String>(Arrays.asList("2018_PCC_1", "2018_PCC_2", "2018_PCC_3"));
    public static final HashSet<String> idpa5x5Sets = new HashSet<String>(Collections.singletonList("2018_5x5"));

    /**
     * Keyed by resource name, and only resources that were found are stored. Callers receive the
     * cached instance itself, so any change a caller makes to it is seen by every later lookup.
     */
    public static final HashMap<String, Map<String, Double>> classifierCache = new HashMap<String, Map<String, Double>>();

    /**
     * Only the USPSA_Pistol type is altered: every "cm" in any case and every run of whitespace is
     * deleted, so "CM 99 - 11" becomes "99-11". Other types return the name untouched.
     */
    public static String removeUnits(Match.MatchType type, String name) {
        if (type == Match.MatchType.USPSA_Pistol) {
            return unitPattern.matcher(name).replaceAll("");
        }
        return name;
    }

    /**
     * Chooses the alias table by match type and normalizes through lookupAlias. Types without a
     * table, and names missing from the table, come back unchanged.
     */
    public static String toDisplayName(Match.MatchType type, String name) {
        switch (type) {
            case Steel_Challenge:
                return lookupAlias(divisionCodes, name);
            case ICORE:
                return lookupAlias(icoreClasses, name);
            case USPSA_Pistol:
                return lookupAlias(pistolAliases, name);
            default:
                return name;
        }
    }

    /**
     * Each row after the header becomes entries keyed by the row's first cell, an underscore and
     * the header cell of the same column. For example, header ",Open,Limited" and row
     * "99-11,95.5,x" give "99-11_Open"=95.5 and "99-11_Limited"=0.0, because unparseable cells
     * default to 0.0.
     */
    public static Map<String, Double> loadClassifierTable(String resourceName) throws IOException {
        Map<String, Double> cached = classifierCache.get(resourceName);
        if (cached != null) return cached;

        Map<String, Double> classifierTable = new LinkedHashMap<String, Double>();
        BufferedReader reader = null;
        InputStream inputStream = null;
        try {
            // A missing resource leaves the table empty and uncached, so later calls try to load
            // it again.
            inputStream = ClassifierCatalog.class.getResourceAsStream("/com/alvatec/ixvolia/" + resourceName);
            if (inputStream != null) {
                reader = new BufferedReader(new InputStreamReader(inputStream));
                Iterator<CsvRow> iterator = CsvFormat.STANDARD.parse(reader).iterator();
                // The first row is the header whose cells name the columns; its first cell is
                // never read because the column loop starts at 1.
                CsvRow firstLine = iterator.next();
                while (iterator.hasNext()) {
                    CsvRow line = iterator.next();
                    String categoryLabel = line.get(0);
                    for (int i = 1; i < line.size(); ++i) {
                        String key = categoryLabel + "_" + firstLine.get(i);
                        double percent = NumberFormatter.parseDoubleOrDefault(line.get(i), 0.0);
                        // The LinkedHashMap keeps file order, and a repeated key keeps the last
                        // value read.
                        classifierTable.put(key, percent);
                    }
                }
                classifierCache.put(resourceName, classifierTable);
            }
        } finally {
            // closeBoth runs whether parsing succeeds or throws.
            IoUtils.closeBoth(reader, inputStream);
        }
        return classifierTable;
    }

    /**
     * Walks the rows in order and loads the first whose exclusive end date lies after the given
     * date. A null end date matches any date, so that row must come last. Dates are compared as
     * strings, so they must share the cutoffs' zero-padded year-month-day form. For example,
     * "2019-03-15" is not before "2018-07-01" or "2018-11-20" but is before "2019-05-01", so
     * uspsa_classifiers_20181120.csv is loaded. If no row matches, the result is an empty map.
     */
    public static Map<String, Double> selectTableFile(String[][] tableFiles, String date) throws IOException {
        for (String[] entry : tableFiles) {
            String cutoffDate = entry[0];
            if (cutoffDate == null || date.compareTo(cutoffDate) < 0) {
                return loadClassifierTable(entry[1]);
            }
        }
        return Collections.emptyMap();
    }

    public static Map<String, Double> classifierTable(Match match) {
        try {
            String date;
            if (StringUtils.isBlank(match.date)) {
                // A match with no date is looked up as of the current date.
                date = StringUtils.formatDate(new Date());
            } else {
                date = match.date;
            }

            // Types not tested below, and any IOException while loading, fall through to the empty
            // map at the end.
            if (match.type == Match.MatchType.USPSA_Pistol)
                return selectTableFile(uspsaClassifierFiles, date);
            if (match.type == Match.MatchType.Steel_Challenge)
                return selectTableFile(steelClassifierFiles, date);
            if (match.type == Match.MatchType.IDPA)
                return idpaTable(match, date);
            if (match.type == Match.MatchType.ICORE)
                return loadClassifierTable("icore_classifiers.csv");
        } catch (IOException ignored) {
        }

        return Collections.emptyMap();
    }

    /**
     * The code sets are checked in a fixed order and the first fully contained one wins, so a
     * match holding "1", "2" and "3" uses idpa_classifiers.csv even if it also holds later codes.
     * For the 5x5 set, a date of "2019-06-01" is not before "2018-12-01" but is before
     * "2020-01-01", which gives idpa_classifiers_20181201_1.csv.
     */
    public static Map<String, Double> idpaTable(Match match, String date) throws IOException {
        AbstractCollection<String> categories = match.getClassifierCodes();
        if (categories.containsAll(idpaGroups)) {
            return loadClassifierTable("idpa_classifiers.csv");
        } else if (categories.containsAll(idpa2017Sets)) {
            if (date.compareTo("2018-12-01") < 0)
                return loadClassifierTable("idpa_classifiers_2017.csv");
            else
                return loadClassifierTable("idpa_classifiers_20181201.csv");
        } else if (categories.containsAll(idpa2018PccSets)) {
            return loadClassifierTable("idpa_classifiers_2018_2.csv");
        } else if (categories.containsAll(idpa5x5Sets)) {
            if (date.compareTo("2018-12-01") < 0)
                return loadClassifierTable("idpa_classifiers_2018_1.csv");
            else if (date.compareTo("2020-01-01") < 0)
                return loadClassifierTable("idpa_classifiers_20181201_1.csv");
            else
                return loadClassifierTable("idpa_classifiers_20200101_1.csv");
        }

        return Collections.emptyMap();
    }

    /**
     * Lower-cases in the English locale and strips spaces, but not tabs, before the lookup, so "
     * Single Stack " and "singlestack" hit the same key. On a miss the caller's original string is
     * returned, not the normalized one.
     */
    public static String lookupAlias(Map<String, String> table, String name) {
        String normalized = name.toLowerCase(Locale.ENGLISH).replace(" ", "");
        String known = table.get(normalized);
        return known != null ? known : name;
    }

    /**
     * Produces keys of the shape loadClassifierTable writes. For example, a USPSA_Pistol call with
     * "99 - 11" and "ltd" gives "99-11_Limited".
     */
    public static String classifierKey(Match.MatchType type, String firstName, String lastName) {
        return removeUnits(type, firstName) + "_" + toDisplayName(type, lastName);
    }

    // Classifier file tables: (exclusive end date, or null for no end; resource file)
    public static final String[][] uspsaClassifierFiles = {
        {"2018-07-01", "uspsa_classifiers.csv"},
        {"2018-11-20", "uspsa_classifiers_20180701.csv"},
        {"2019-05-01", "uspsa_classifiers_20181120.csv"},
        {"2020-01-07", "uspsa_classifiers_20190501.csv"},
        {"2020-11-03", "uspsa_classifiers_20200107.csv"},
        {"2021-12-08", "uspsa_classifiers_20201103.csv"},
        {"2022-03-01", "uspsa_classifiers_20211208.csv"},
        {"2022-12-09", "uspsa_classifiers_20220301.csv"},
        {"2023-05-02", "uspsa_classifiers_20221209.csv"},
        {"2024-02-09", "uspsa_classifiers_20230502.csv"},
        {"2024-07-09", "uspsa_classifiers_20240209.csv"},
        {null, "uspsa_classifiers_20240709.csv"},
    };
    /**
     * Uses the same layout as the USPSA table, in ascending end-date order with the open-ended row
     * last. A date of "2018-05-10" first falls before "2019-01-01" and selects
     * sc_classifiers_2017.csv.
     */
    public static final String[][] steelClassifierFiles = {
        {"2017-02-01", "sc_classifiers.csv"},
        {"2019-01-01", "sc_classifiers_2017.csv"},
        {"2020-01-01", "sc_classifiers_2019.csv"},
        {"2024-01-03", "sc_classifiers_2020.csv"},
        {null, "sc_classifiers_2024.csv"},
    };

    /**
     * Matches any single character other than a digit, spaces and hyphens included.
     */
    public static final Pattern nonDigitPattern = Pattern.compile("[\\D\\s\\-]");
    public static final Pattern unitPattern = Pattern.compile("(?:cm|\\s+)", Pattern.CASE_INSENSITIVE);
}
