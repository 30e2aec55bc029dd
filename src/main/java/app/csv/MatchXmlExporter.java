/*
 * Turns a Match into an in-memory archive of rowset XML files, one table per entry, such as
 * members, squads, teams, enrolled competitors, stages and stage scores. writeAll makes one pass
 * over the non-deleted shooters to build shared lookup tables: member ids by shooter key, a
 * squad-number-to-id map, teams keyed by division and name, and short category names as tags. It
 * then hands those tables to the static write methods. Each write method fills a StringWriter with
 * writeHeader, its rows and writeFooter, then adds the text as one named archive entry. Division
 * names become numeric codes through the per-discipline tables, and every row that has a MatchId
 * column sets it to 1.
 */
package app.csv;

import app.archive.ArchiveWriter;
import app.util.IoUtils;
import app.util.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import app.model.ErrorNote;
import app.model.Level;
import app.model.Match;
import app.model.Match.Discipline;
import app.model.PackedScoreBits;
import app.model.Shooter;
import app.model.Stage;
import app.model.StageResult;
import app.model.StageScore;

/**
 * All conversion logic is static. The two instance methods, exportTo and writeAll, keep no fields,
 * so each call builds its own lookup tables and nothing carries over between exports.
 */
public class MatchXmlExporter {


    // #region generation lookup tables
    //--------------------------------------------------------------------------------------------------------------------------------
    public static class TeamInfo {
        /**
         * Set in writeAll to the number of teams already present, so the first team gets 0 and the
         * second gets 1. The value is written as TeamId in both TEAM.XML and ENROLLED.XML.
         */
        public int    teamId;
        public String divisionId; // TypeDivisionId
        public String categoryId = "0";  // TypeNonTeamCategoryId
        /**
         * Holds the shooter's divisionName. The map key also includes the shooter's name, so two
         * distinct teams can share this display name.
         */
        public String teamName;
    }

    /**
     * Keys must be lower case because lookupDisciplineCode lowercases the name with Locale.ENGLISH
     * before the lookup, so a key containing any capital letter is never found. Several spellings
     * share one code; "prod" and "production" both give "4".
     */
    public static final HashMap<String,String>            handgunCodes  = new HashMap<>();
    static {
        handgunCodes.put("open", "1");
        handgunCodes.put("ltd", "2"); handgunCodes.put("limited", "2"); handgunCodes.put("ltdten", "2"); handgunCodes.put("limited 10", "2"); handgunCodes.put("standard", "2");
        handgunCodes.put("prod", "4"); handgunCodes.put("production", "4");
        handgunCodes.put("rev", "5"); handgunCodes.put("revolver", "5");
        handgunCodes.put("ss", "18"); handgunCodes.put("single stack", "18"); handgunCodes.put("classic", "18");
        handgunCodes.put("po", "24"); handgunCodes.put("prodopt", "24"); handgunCodes.put("prodoptics", "24"); handgunCodes.put("prod optics", "24"); handgunCodes.put("productionoptics", "24"); handgunCodes.put("production optics", "24");
        handgunCodes.put("pol", "28"); handgunCodes.put("po light", "28"); handgunCodes.put("productionoptics light", "28"); handgunCodes.put("production optics light", "28");
        handgunCodes.put("pcc", "29"); handgunCodes.put("pistol caliber carbine", "29"); handgunCodes.put("pcc optics", "29"); handgunCodes.put("pc optics", "29"); handgunCodes.put("pc optic", "29");
        handgunCodes.put("pcc iron", "31"); handgunCodes.put("pc iron", "31");
    }

    /**
     * Used for Discipline.ActionAir and holds only four names. Any other name falls through to the
     * default branch of lookupDisciplineCode and gives "1".
     */
    public static final HashMap<String,String>            actionAirCodes  = new HashMap<>();
    static {
        actionAirCodes.put("open", "1");
        actionAirCodes.put("standard", "21");
        actionAirCodes.put("prod", "22"); actionAirCodes.put("production", "22");
        actionAirCodes.put("classic", "23");
    }

    /**
     * Holds spaced and unspaced variants of the same label, since the lowercased name must match a
     * key exactly; "open semi-auto" and "opensemi-auto" both give "6".
     */
    public static final HashMap<String,String>            rifleCodes  = new HashMap<>();
    static {
        rifleCodes.put("open", "6"); rifleCodes.put("opensemi-auto", "6"); rifleCodes.put("open semi-auto", "6"); rifleCodes.put("semi auto open", "6");
        rifleCodes.put("tact", "7"); rifleCodes.put("openmanual", "7"); rifleCodes.put("open manual", "7"); rifleCodes.put("manual action open", "7");
        rifleCodes.put("ltdten", "8"); rifleCodes.put("limited 10", "8"); rifleCodes.put("standardsemi-auto", "8"); rifleCodes.put("standard semi-auto", "8"); rifleCodes.put("semi auto standard", "8");
        rifleCodes.put("ltd", "9"); rifleCodes.put("limited", "9"); rifleCodes.put("standardmanual", "9"); rifleCodes.put("standard manual", "9"); rifleCodes.put("manual action standard", "9");
        rifleCodes.put("pcc", "29"); rifleCodes.put("pistol caliber carbine", "29"); rifleCodes.put("pcc optics", "29"); rifleCodes.put("pc optics", "29"); rifleCodes.put("pc optic", "29");
        rifleCodes.put("pcc iron", "31"); rifleCodes.put("pc iron", "31");
        // Six spellings of the same manual lever label all give "30". An unlisted variant, for
        // example one with a double space, gets the Rifle default "6" instead.
        rifleCodes.put("manual action lever release", "30"); rifleCodes.put("manual action lever", "30"); rifleCodes.put("manualactionlever", "30"); rifleCodes.put("manual lever", "30"); rifleCodes.put("manuallever", "30"); rifleCodes.put("mal", "30");
    }

    /**
     * Only the prefixed names are keys. A MiniRifle shooter whose division name is just "open" is
     * not found here and receives the MiniRifle default "25" from lookupDisciplineCode.
     */
    public static final HashMap<String,String>            miniRifleCodes  = new HashMap<>();
    static {
        miniRifleCodes.put("mini rifle open", "25"); miniRifleCodes.put("minirifleopen", "25");
        miniRifleCodes.put("mini rifle standard", "26"); miniRifleCodes.put("miniriflestandard", "26");
    }

    /**
     * Shotgun aliases. "standard" gives "11" here, while the same word gives "2" for Handgun and
     * "21" for ActionAir, which is why every lookup selects the discipline's table first.
     */
    public static final HashMap<String,String>            shotgunCodes  = new HashMap<>();
    static {
        shotgunCodes.put("open", "10");
        shotgunCodes.put("ltdten", "11"); shotgunCodes.put("limited 10", "11"); shotgunCodes.put("standard", "11");
        shotgunCodes.put("ltd", "12"); shotgunCodes.put("limited", "12"); shotgunCodes.put("standardmanual", "12"); shotgunCodes.put("standard manual", "12");
        shotgunCodes.put("tact", "13"); shotgunCodes.put("modified", "13");
    }

    public static final HashMap<String,String>            pccCodes  = new HashMap<>();
    static {
        pccCodes.put("pcc", "29"); pccCodes.put("pistol caliber carbine", "29"); pccCodes.put("pcc optics", "29"); pccCodes.put("pc optics", "29"); pccCodes.put("pc optic", "29");
        pccCodes.put("pcc iron", "31"); pccCodes.put("pc iron", "31");
    }

    /**
     * Routes a Discipline to its name table. A discipline with no entry here makes
     * lookupDisciplineCode skip the table and go straight to its default switch.
     */
    public static final HashMap<Discipline,HashMap<String,String>> codesByDiscipline  = new HashMap<>();
    static {
        codesByDiscipline.put(Discipline.Handgun, handgunCodes);
        codesByDiscipline.put(Discipline.Shotgun, shotgunCodes);
        codesByDiscipline.put(Discipline.Rifle, rifleCodes);
        codesByDiscipline.put(Discipline.MiniRifle, miniRifleCodes);
        codesByDiscipline.put(Discipline.ActionAir, actionAirCodes);
    }



    //--------------------------------------------------------------------------------------------------------------------------------
    // endregion



    // #region big datastreams
    public static void writeEnrolled(ArchiveWriter archive, Match match, ArrayList<Stage> activeStages, HashMap<String,Integer> memberIds, TreeMap<Integer,Integer> sortedSquads,
                                     LinkedHashMap<String, TeamInfo> teams, LinkedHashMap<String,Integer> tagsAndTeamsByMemberIds, Discipline disc) throws IOException {
        // Writes ENROLLED.XML with one row per non-deleted shooter, linking MemberId to a division
        // code, age class, team, squad id, tag, power factor, disqualification data and a
        // three-letter class code. The memberIds, sortedSquads, teams and tag maps must come from
        // the same writeAll pass. Every non-deleted shooter key is unboxed from memberIds, and
        // team keys are rebuilt here with the pattern writeAll used.
        StringWriter sw = new StringWriter();
        try {
            // Inline schema that declares the sixteen columns numbered by rs:number. Row
            // attributes below use these AttributeType names, so a new row attribute needs a
            // matching declaration here.
            String head = "<s:Schema id='RowsetSchema'>\r\n" +
                    "    <s:ElementType name='row' content='eltOnly' rs:updatable='true'>\r\n" +
                    "        <s:AttributeType name='MatchId' rs:number='1' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                    "             rs:basetable='tblMatchCompetitor' rs:basecolumn='MatchId' rs:keycolumn='true'>\r\n" +
                    "            <s:datatype dt:type='int' dt:maxLength='4' rs:precision='10' rs:fixedlength='true'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='MemberId' rs:number='2' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                    "             rs:basetable='tblMatchCompetitor' rs:basecolumn='MemberId' rs:keycolumn='true'>\r\n" +
                    "            <s:datatype dt:type='int' dt:maxLength='4' rs:precision='10' rs:fixedlength='true'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='CompId' rs:number='3' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblMatchCompetitor'\r\n" +
                    "             rs:basecolumn='CompetitorId'>\r\n" +
                    "            <s:datatype dt:type='i2' dt:maxLength='2' rs:precision='5' rs:fixedlength='true'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='DivId' rs:number='4' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblMatchCompetitor'\r\n" +
                    "             rs:basecolumn='TypeDivisionId'>\r\n" +
                    "            <s:datatype dt:type='ui1' dt:maxLength='1' rs:precision='3' rs:fixedlength='true'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='CatId' rs:number='5' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblMatchCompetitor'\r\n" +
                    "             rs:basecolumn='TypeNonTeamCategoryId'>\r\n" +
                    "            <s:datatype dt:type='ui1' dt:maxLength='1' rs:precision='3' rs:fixedlength='true'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='TeamId' rs:number='6' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblMatchCompetitor'\r\n" +
                    "             rs:basecolumn='TeamId'>\r\n" +
                    "            <s:datatype dt:type='i2' dt:maxLength='2' rs:precision='5' rs:fixedlength='true'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='SquadId' rs:number='7' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                    "             rs:basetable='tblMatchCompetitor' rs:basecolumn='SquadId'>\r\n" +
                    "            <s:datatype dt:type='ui1' dt:maxLength='1' rs:precision='3' rs:fixedlength='true'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='TagId' rs:number='8' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblMatchCompetitor'\r\n" +
                    "             rs:basecolumn='TagId'>\r\n" +
                    "            <s:datatype dt:type='int' dt:maxLength='4' rs:precision='10' rs:fixedlength='true'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='MajorPF' rs:number='9' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblMatchCompetitor'\r\n" +
                    "             rs:basecolumn='MajorPowerFactor'>\r\n" +
                    "            <s:datatype dt:type='boolean' dt:maxLength='2' rs:fixedlength='true'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='Classified' rs:number='10' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblMatchCompetitor'\r\n" +
                    "             rs:basecolumn='ClassifiedScoring'>\r\n" +
                    "            <s:datatype dt:type='boolean' dt:maxLength='2' rs:fixedlength='true'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='IsDisq' rs:number='11' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblMatchCompetitor'\r\n" +
                    "             rs:basecolumn='IsDisqualified'>\r\n" +
                    "            <s:datatype dt:type='boolean' dt:maxLength='2' rs:fixedlength='true'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='DisqRuleId' rs:number='12' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                    "             rs:basetable='tblMatchCompetitor' rs:basecolumn='TypeDisqualifyRuleId'>\r\n" +
                    "            <s:datatype dt:type='i2' dt:maxLength='2' rs:precision='5' rs:fixedlength='true'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='StageDisq' rs:number='13' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblMatchCompetitor'\r\n" +
                    "             rs:basecolumn='StageDisqualification'>\r\n" +
                    "            <s:datatype dt:type='boolean' dt:maxLength='2' rs:fixedlength='true'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='DisqDt' rs:number='14' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                    "             rs:basetable='tblMatchCompetitor' rs:basecolumn='DisqualifyDateTime'>\r\n" +
                    "            <s:datatype dt:type='dateTime' rs:dbtype='variantdate' dt:maxLength='16' rs:fixedlength='true'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='DisqMemo' rs:number='15' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                    "             rs:basetable='tblMatchCompetitor' rs:basecolumn='DisqualifyMemo'>\r\n" +
                    "            <s:datatype dt:type='string' dt:maxLength='536870910' rs:long='true'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='RefNo' rs:number='16' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblMatchCompetitor'\r\n" +
                    "             rs:basecolumn='RefNo'>\r\n" +
                    "            <s:datatype dt:type='string' dt:maxLength='10'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:extends type='rs:rowbase'/>\r\n" +
                    "    </s:ElementType>\r\n" +
                    "</s:Schema>\r\n";

            // Opens the root element and copies the schema before rs:data starts. Rows must follow
            // this call, and writeFooter must come last for the document to be well-formed.
            writeHeader(sw, head);

            // Counts only non-deleted shooters in list order, the same order and filter writeAll
            // uses for member ids. With distinct shooter keys, each CompId therefore equals the
            // MemberId in its row.
            int nextCompetitorId = 1;
            for (Shooter shooter : match.shooters) {
                // Deleted shooters have no memberIds entry. Skipping them before the lookup keeps
                // the unboxing below from throwing.
                if (shooter.deleted) {
                    continue;
                }

                // Auto-unboxing throws NullPointerException on a missing key, so memberIds must
                // contain the key of every non-deleted shooter.
                int memberId = memberIds.get(shooter.getKey());
                int competitorId = nextCompetitorId++;
                // Uses the same divisionName + "_" + name pattern as writeAll's team key. A
                // shooter whose divisionName was blank created no team there, so the lookup finds
                // nothing and no TeamId attribute is written.
                String teamKey = shooter.divisionName + "_" + shooter.name;
                TeamInfo team = teams.get(teamKey);

                // Converts the raw squad number to its sequential id. A squad number absent from
                // the map is written as SquadId 0.
                Integer squadId = sortedSquads.get(shooter.squad);
                if (squadId==null) {
                    squadId = 0;
                }


                // Age class code "0" to "5" taken from the shooter's categories, written below as
                // CatId.
                String classification = getAgeClassCode(shooter);




                // TeamId is optional, so it is spliced into the format string rather than passed
                // as a %s argument. Shooters without a team get no TeamId attribute at all, not an
                // empty one.
                String teamInfoStr = "";
                if(team != null) {
                    teamInfoStr = " TeamId='" + team.teamId + "'";
                }

                // The memo becomes part of the format string, so a literal '%' has to be doubled
                String userRow = "  <z:row MatchId='1' MemberId='%s' CompId='%s' DivId='%s' CatId='%s'"+teamInfoStr+" SquadId='%s' TagId='%s' MajorPF='%s' IsDisq='%s' DisqRuleId='" + (shooter.disqualifiedFlag ? "24" : "0") + "'"
                                       + (shooter.disqualifiedFlag ? " DisqDt='" + formatDateTime(shooter.squadUpdated) + "'" : "")
                                       + (shooter.disqualifiedFlag ? " DisqMemo='" + escapeXml(buildNotes(match, shooter, activeStages)).replace("%", "%%") + "'" : "")
                                       + " StageDisq='False'" + " RefNo='%s'/>\n";

                // Arguments fill the %s slots in order: MemberId, CompId, DivId from
                // lookupDisciplineCode on the shooter's name, CatId, SquadId, and TagId from the
                // first tag the shooter carries. MajorPF is "True" only when division is non-null
                // and its name equals MAJOR ignoring case. IsDisq and RefNo from getCategoryCode
                // come last.
                sw.write(String.format(Locale.ENGLISH, userRow, memberId, competitorId, lookupDisciplineCode(disc, shooter.name), classification, squadId, findSquadId(shooter, tagsAndTeamsByMemberIds), (shooter.division != null && "MAJOR".equalsIgnoreCase(shooter.division.name) ? "True" : "False"), shooter.disqualifiedFlag ? "True" : "False", getCategoryCode(shooter)));
            }
            writeFooter(sw);

            // getBytes() without a charset argument encodes with the JVM's default charset, so
            // non-ASCII names are stored in that encoding.
            archive.addEntry("ENROLLED.XML", sw.toString().getBytes());
        } finally {
            // Closing a StringWriter has no effect on its buffer, so the text already taken by
            // toString above is unaffected whether or not an exception occurred.
            IoUtils.closeQuietly(sw);
        }
    }

    /**
     * Converts a stored timestamp string to the rowset dateTime form yyyy-MM-ddTHH:mm:ss, dropping
     * any fraction of a second. Blank or unparsable input returns one fixed constant timestamp
     * instead of failing, so DisqDt and LastModify always get a value.
     */
    public static String formatDateTime(String timeString) {
        if (StringUtils.isBlank(timeString)) {
            return "2012-02-25T22:18:46";
        }

        // A 19-character value gets ".000" appended and becomes 23 characters long. A value that
        // is 23 characters or longer is passed on unchanged. Any other short string is padded the
        // same way, and if the result does not parse, the null check below returns the fallback.
        if(timeString.length() < 23) {
            timeString = timeString + ".000";
        }

        Date date = StringUtils.parseTimestamp(timeString);
        // A null result from parseTimestamp falls back to the same constant used for blank input.
        if (date == null)
            return "2012-02-25T22:18:46";
        // A new SimpleDateFormat is created on every call because that class keeps mutable parsing
        // state and must not be shared between threads. The fixed locale keeps the output
        // independent of the host's settings.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        return format.format(date);
    }

    /**
     * Writes SCORE.XML. Each shooter with a member id gets one row per active stage where they
     * have a scorecard, holding hit counts, penalties, time, hit factor, final score and
     * modification time. StageId is the 1-based position in activeStages, the same numbering
     * writeStages uses.
     */
    public static void writeScores(ArchiveWriter archive, Match match, ArrayList<Stage> activeStages, HashMap<String,Integer> memberIds, HashMap<String,Shooter> scs) throws IOException {
        StringWriter sw = new StringWriter();

        try {
            String head = "<s:Schema id='RowsetSchema'>\r\n" +
                    "    <s:ElementType name='row' content='eltOnly' rs:updatable='true'>\r\n" +
                    "        <s:AttributeType name='MatchId' rs:number='1' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                    "             rs:basetable='tblMatchStageScore' rs:basecolumn='MatchId' rs:keycolumn='true'>\r\n" +
                    "            <s:datatype dt:type='int' dt:maxLength='4' rs:precision='10' rs:fixedlength='true'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='StageId' rs:number='2' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                    "             rs:basetable='tblMatchStageScore' rs:basecolumn='StageId' rs:keycolumn='true'>\r\n" +
                    "            <s:datatype dt:type='ui1' dt:maxLength='1' rs:precision='3' rs:fixedlength='true'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='MemberId' rs:number='3' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                    "             rs:basetable='tblMatchStageScore' rs:basecolumn='MemberId' rs:keycolumn='true'>\r\n" +
                    "            <s:datatype dt:type='int' dt:maxLength='4' rs:precision='10' rs:fixedlength='true'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='ScoreA' rs:number='4' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblMatchStageScore'\r\n" +
                    "             rs:basecolumn='ScoreA'>\r\n" +
                    "            <s:datatype dt:type='ui1' dt:maxLength='1' rs:precision='3' rs:fixedlength='true'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='ScoreB' rs:number='5' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblMatchStageScore'\r\n" +
                    "             rs:basecolumn='ScoreB'>\r\n" +
                    "            <s:datatype dt:type='ui1' dt:maxLength='1' rs:precision='3' rs:fixedlength='true'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='ScoreC' rs:number='6' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblMatchStageScore'\r\n" +
                    "             rs:basecolumn='ScoreC'>\r\n" +
                    "            <s:datatype dt:type='ui1' dt:maxLength='1' rs:precision='3' rs:fixedlength='true'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='ScoreD' rs:number='7' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblMatchStageScore'\r\n" +
                    "             rs:basecolumn='ScoreD'>\r\n" +
                    "            <s:datatype dt:type='ui1' dt:maxLength='1' rs:precision='3' rs:fixedlength='true'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='Misses' rs:number='8' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblMatchStageScore'\r\n" +
                    "             rs:basecolumn='Misses'>\r\n" +
                    "            <s:datatype dt:type='ui1' dt:maxLength='1' rs:precision='3' rs:fixedlength='true'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='Penalties' rs:number='9' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                    "             rs:basetable='tblMatchStageScore' rs:basecolumn='Penalties'>\r\n" +
                    "            <s:datatype dt:type='i2' dt:maxLength='2' rs:precision='5' rs:fixedlength='true'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='ProcError' rs:number='10' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                    "             rs:basetable='tblMatchStageScore' rs:basecolumn='Procedurals'>\r\n" +
                    "            <s:datatype dt:type='ui1' dt:maxLength='1' rs:precision='3' rs:fixedlength='true'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='ShootTime' rs:number='11' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                    "             rs:basetable='tblMatchStageScore' rs:basecolumn='Time'>\r\n" +
                    "            <s:datatype dt:type='r4' dt:maxLength='4' rs:precision='7' rs:fixedlength='true'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='Remove' rs:number='12' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblMatchStageScore'\r\n" +
                    "             rs:basecolumn='RemoveScoring'>\r\n" +
                    "            <s:datatype dt:type='boolean' dt:maxLength='2' rs:fixedlength='true'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='Deduction' rs:number='13' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblMatchStageScore'\r\n" +
                    "             rs:basecolumn='Deduction'>\r\n" +
                    "            <s:datatype dt:type='boolean' dt:maxLength='2' rs:fixedlength='true'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='FlagDelete' rs:number='14' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblMatchStageScore'\r\n" +
                    "             rs:basecolumn='FlagForDelete'>\r\n" +
                    "            <s:datatype dt:type='boolean' dt:maxLength='2' rs:fixedlength='true'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='IsDisq' rs:number='15' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblMatchStageScore'\r\n" +
                    "             rs:basecolumn='Disqualified'>\r\n" +
                    "            <s:datatype dt:type='boolean' dt:maxLength='2' rs:fixedlength='true'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='DedPctg' rs:number='16' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                    "             rs:basetable='tblMatchStageScore' rs:basecolumn='DeductionPercent'>\r\n" +
                    "            <s:datatype dt:type='ui1' dt:maxLength='1' rs:precision='3' rs:fixedlength='true'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='ExtraShot' rs:number='17' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                    "             rs:basetable='tblMatchStageScore' rs:basecolumn='ExtraShot'>\r\n" +
                    "            <s:datatype dt:type='i2' dt:maxLength='2' rs:precision='5' rs:fixedlength='true'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='OverTime' rs:number='18' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                    "             rs:basetable='tblMatchStageScore' rs:basecolumn='OverTime'>\r\n" +
                    "            <s:datatype dt:type='r4' dt:maxLength='4' rs:precision='7' rs:fixedlength='true'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='HitFactor' rs:number='19' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                    "             rs:basetable='tblMatchStageScore' rs:basecolumn='HitFactor'>\r\n" +
                    "            <s:datatype dt:type='r4' dt:maxLength='4' rs:precision='7' rs:fixedlength='true'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='FinalScore' rs:number='20' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                    "             rs:basetable='tblMatchStageScore' rs:basecolumn='FinalScore'>\r\n" +
                    "            <s:datatype dt:type='i2' dt:maxLength='2' rs:precision='5' rs:fixedlength='true'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='LastModify' rs:number='21' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                    "             rs:basetable='tblMatchStageScore' rs:basecolumn='LastModified'>\r\n" +
                    "            <s:datatype dt:type='dateTime' rs:dbtype='variantdate' dt:maxLength='16' rs:fixedlength='true'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='NoVerify' rs:number='22' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblMatchStageScore'\r\n" +
                    "             rs:basecolumn='NoScoreVerify'>\r\n" +
                    "            <s:datatype dt:type='boolean' dt:maxLength='2' rs:fixedlength='true'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:extends type='rs:rowbase'/>\r\n" +
                    "    </s:ElementType>\r\n" +
                    "</s:Schema>\r\n";
            writeHeader(sw, head);

            for (Shooter shooter : match.shooters) {

                String scKey = shooter.getKey();
                // Deleted shooters were never given an id in writeAll, so this null check filters
                // them out here instead of a deleted-flag test.
                Integer memberId = memberIds.get(scKey);
                if (memberId == null) {
                    continue;
                }

                // Every active stage counts toward i + 1, so ids stay in step with writeStages,
                // whose index also advances over every entry of the same list.
                for (int i = 0; i < activeStages.size(); i++) {
                    int stageId = i+1;
                    Stage stage = activeStages.get(i);


                    // A shooter who did not shoot a stage has no scorecard for it and gets no row
                    // for that stage.
                    StageResult scoreCard = stage.getScorecard(scKey);
                    if (scoreCard == null) {
                        continue;
                    }

                    int[] shots;
                    // A disqualified scorecard exports all six counts as zero instead of the
                    // packed shots. The same flag zeroes procedurals, time, hit factor and final
                    // score below and sets Remove and NoVerify to True.
                    if (scoreCard.disqualified) {
                        shots = new int[] { 0, 0, 0, 0, 0, 0 };
                    } else {
                        // Returns six values ordered A, B, C, D, then the slot-5 total and the
                        // slot-6 total. Their start values come from the card's three hit fields.
                        shots = computeStageTotals(scoreCard.hitsFirst, scoreCard.hitsSecond, scoreCard.hitsThird, scoreCard.packedShots, match, stage);
                    }

                    // Only values that depend on the disqualified flag or on apenValue are
                    // concatenated directly. Deduction is True when apenValue is above zero and
                    // DedPctg carries apenValue itself; 10 gives Deduction='True' DedPctg='10'.
                    // ExtraShot, OverTime, FlagDelete and IsDisq are constants.
                    String row = "   <z:row MatchId='1' StageId='%s' MemberId='%s' ScoreA='%s'"
                                 + " ScoreB='%s' ScoreC='%s' ScoreD='%s' Misses='%s'"
                                 + " Penalties='%s' ProcError='%s' ShootTime='%s'"
                                 + " Remove='" + (scoreCard.disqualified ? "True" : "False") + "'"
                                 + " Deduction='" + (scoreCard.apenValue > 0 ? "True" : "False") + "'"
                                 + " DedPctg='" + Integer.toString(scoreCard.apenValue) + "'" 
                                 + " FlagDelete='False'" 
                                 + " IsDisq='False'"
                                 + " ExtraShot='0' OverTime='0' HitFactor='%s' FinalScore='%s'" 
                                 + " LastModify='%s'"
                                 + " NoVerify='" + (scoreCard.disqualified ? "True" : "False") + "'"
                                 + "/>\n";

                    // Positional mapping: shots[0] to shots[3] fill ScoreA to ScoreD, shots[4]
                    // fills Misses, shots[5] fills Penalties, and ProcError takes
                    // scoreCard.procedurals. Numbers go through %s, so they print via toString.
                    // LastModify is derived from scoreCard.uid by formatDateTime and falls back to
                    // its constant when uid does not parse.
                    sw.write(String.format(Locale.ENGLISH, row,
                            stageId, memberId, shots[0], shots[1], shots[2], shots[3], shots[4], shots[5], (scoreCard.disqualified ? 0 : scoreCard.procedurals),
                            (scoreCard.disqualified ? 0.0 : scoreCard.timeValue),
                            (scoreCard.disqualified ? 0.0 : scoreCard.hitFactor),
                            (scoreCard.disqualified ? 0 : scoreCard.finalScore),
                            formatDateTime(scoreCard.uid)));
                }
            }

            writeFooter(sw);

            archive.addEntry("SCORE.XML", sw.toString().getBytes());
        } finally {
            IoUtils.closeQuietly(sw);
        }
    }


    /**
     * Maps the shooter's categories to the CatId code written in ENROLLED.XML, and returns "0"
     * when none of the five names applies.
     */
    public static String getAgeClassCode(Shooter shooter) {

        // Tests run in a fixed order and the first hit wins. A shooter in both Lady and Junior
        // gets "1", and one in both Senior and Super Senior gets "3".
        if(shooter.isInCategory("Lady"))
            return "1";
        else if(shooter.isInCategory("Junior"))
            return "2";
        else if(shooter.isInCategory("Senior"))
            return "3";
        else if(shooter.isInCategory("Super Senior"))
            return "4";
        else if(shooter.isInCategory("Super Junior"))
            return "5";
        else
            return "0";
    } 



    /**
     * Builds the RefNo value by repeating the first character of classification three times, so
     * "B" or "Bravo" gives "BBB". A blank classification, or a first character outside G, M, A, B,
     * C, D and U, gives "UUU".
     */
    public static String getCategoryCode(Shooter shooter) {

        if(StringUtils.isBlank(shooter.classification))
            return "UUU";

        // The check is case-sensitive, so a lower-case "b" is not in the allowed set and yields
        // "UUU".
        char classification = shooter.classification.charAt(0);

        if("GMABCDU".indexOf(classification) == -1)
            return "UUU";

        return new StringBuilder().append(classification).append(classification).append(classification).toString();
    }


    /**
     * Writes THEMATCH.XML with a single row: escaped match name, date, level code, a fixed
     * CountryId, discipline code and squad count. SquadCount is the size of sortedSquads, which
     * includes the 0 entry writeAll seeds. Squads 1, 2 and 3 therefore give 4, while squads 0, 1
     * and 2 give 3.
     */
    public static void writeMatch(ArchiveWriter archive, Match match, TreeMap<Integer,Integer> sortedSquads, Discipline disc) throws IOException {
        StringWriter sw = new StringWriter();
        try {
            String head = "<s:Schema id='RowsetSchema'>\r\n" +
                    "    <s:ElementType name='row' content='eltOnly' rs:updatable='true'>\r\n" +
                    "        <s:AttributeType name='MatchId' rs:number='1' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblMatch'\r\n" +
                    "             rs:basecolumn='MatchId' rs:keycolumn='true' rs:autoincrement='true'>\r\n" +
                    "            <s:datatype dt:type='int' dt:maxLength='4' rs:precision='10' rs:fixedlength='true'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='MatchName' rs:number='2' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                    "             rs:basetable='tblMatch' rs:basecolumn='MatchName'>\r\n" +
                    "            <s:datatype dt:type='string' dt:maxLength='50'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='MatchDt' rs:number='3' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                    "             rs:basetable='tblMatch' rs:basecolumn='MatchDt'>\r\n" +
                    "            <s:datatype dt:type='dateTime' rs:dbtype='variantdate' dt:maxLength='16' rs:fixedlength='true'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='ClubId' rs:number='4' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblMatch'\r\n" +
                    "             rs:basecolumn='ClubId'>\r\n" +
                    "            <s:datatype dt:type='i2' dt:maxLength='2' rs:precision='5' rs:fixedlength='true'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='Chrono' rs:number='5' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblMatch'\r\n" +
                    "             rs:basecolumn='Chronograph'>\r\n" +
                    "            <s:datatype dt:type='boolean' dt:maxLength='2' rs:fixedlength='true'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='MatchLevel' rs:number='6' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                    "             rs:basetable='tblMatch' rs:basecolumn='TypeMatchLevel'>\r\n" +
                    "            <s:datatype dt:type='ui1' dt:maxLength='1' rs:precision='3' rs:fixedlength='true'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='CountryId' rs:number='7' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                    "             rs:basetable='tblMatch' rs:basecolumn='TypeCountryId'>\r\n" +
                    "            <s:datatype dt:type='string' dt:maxLength='3'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='FirearmId' rs:number='8' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                    "             rs:basetable='tblMatch' rs:basecolumn='TypeFirearmId'>\r\n" +
                    "            <s:datatype dt:type='ui1' dt:maxLength='1' rs:precision='3' rs:fixedlength='true'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='SquadCount' rs:number='9' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                    "             rs:basetable='tblMatch' rs:basecolumn='SquadCount'>\r\n" +
                    "            <s:datatype dt:type='ui1' dt:maxLength='1' rs:precision='3' rs:fixedlength='true'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='MD' rs:number='10' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblMatch'\r\n" +
                    "             rs:basecolumn='MatchDirector'>\r\n" +
                    "            <s:datatype dt:type='string' dt:maxLength='40'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='RM' rs:number='11' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblMatch'\r\n" +
                    "             rs:basecolumn='RangeMaster'>\r\n" +
                    "            <s:datatype dt:type='string' dt:maxLength='40'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='SD' rs:number='12' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblMatch'\r\n" +
                    "             rs:basecolumn='StatsDirector'>\r\n" +
                    "            <s:datatype dt:type='string' dt:maxLength='40'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:extends type='rs:rowbase'/>\r\n" +
                    "    </s:ElementType>\r\n" +
                    "</s:Schema>\r\n";
            writeHeader(sw, head);

            // ClubId, MD, RM and SD are declared in the schema but not written, so those
            // attributes are absent from the row.
            String row = "   <z:row MatchId='1' MatchName='%s' MatchDt='%s' Chrono='False' MatchLevel='%s' CountryId='%s' FirearmId='%s' SquadCount='%s'/>\n";

            // Fall back to level 1 when the level is missing or invalid
            Level level = match.level != null && match.level != Level.INV ? match.level : Level.L1;

            // match.date is used as is, with "T00:00:00" appended and no parsing or escaping, so
            // whatever text it holds goes straight into MatchDt.
            sw.write(String.format(Locale.ENGLISH, row,
                    escapeXml(match.name), match.date+"T00:00:00", level.code, "CAN", getDisciplineCode(disc), sortedSquads.size()));

            writeFooter(sw);

            archive.addEntry("THEMATCH.XML", sw.toString().getBytes());
        } finally {
            IoUtils.closeQuietly(sw);
        }
    }

    /**
     * Writes STAGE.XML with one row per active stage whose score type is not chrono. Target
     * counts, round counts and points come from sumStageRounds, countScoredStages and
     * getMaxPoints, and several other columns are fixed strings.
     */
    public static void writeStages(ArchiveWriter archive, ArrayList<Stage> activeStages, Discipline disc) throws IOException {
        StringWriter sw = new StringWriter();
        try {
            String head = "<s:Schema id='RowsetSchema'>\r\n" +
                          "    <s:ElementType name='row' content='eltOnly' rs:updatable='true'>\r\n" +
                          "        <s:AttributeType name='MatchId' rs:number='1' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                          "             rs:basetable='tblMatchStage' rs:basecolumn='MatchId' rs:keycolumn='true'>\r\n" +
                          "            <s:datatype dt:type='int' dt:maxLength='4' rs:precision='10' rs:fixedlength='true'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='StageId' rs:number='2' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                          "             rs:basetable='tblMatchStage' rs:basecolumn='StageId' rs:keycolumn='true'>\r\n" +
                          "            <s:datatype dt:type='ui1' dt:maxLength='1' rs:precision='3' rs:fixedlength='true'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='StageName' rs:number='3' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                          "             rs:basetable='tblMatchStage' rs:basecolumn='StageName'>\r\n" +
                          "            <s:datatype dt:type='string' dt:maxLength='32'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='Location' rs:number='4' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                          "             rs:basetable='tblMatchStage' rs:basecolumn='Location'>\r\n" +
                          "            <s:datatype dt:type='string' dt:maxLength='32'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='FirearmId' rs:number='5' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                          "             rs:basetable='tblMatchStage' rs:basecolumn='TypeFirearmId'>\r\n" +
                          "            <s:datatype dt:type='ui1' dt:maxLength='1' rs:precision='3' rs:fixedlength='true'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='CourseId' rs:number='6' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                          "             rs:basetable='tblMatchStage' rs:basecolumn='TypeStageCourseId'>\r\n" +
                          "            <s:datatype dt:type='ui1' dt:maxLength='1' rs:precision='3' rs:fixedlength='true'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='ScoringId' rs:number='7' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                          "             rs:basetable='tblMatchStage' rs:basecolumn='TypeScoringId'>\r\n" +
                          "            <s:datatype dt:type='ui1' dt:maxLength='1' rs:precision='3' rs:fixedlength='true'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='TrgtTypeId' rs:number='8' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                          "             rs:basetable='tblMatchStage' rs:basecolumn='TypeTargetClassifyId'>\r\n" +
                          "            <s:datatype dt:type='ui1' dt:maxLength='1' rs:precision='3' rs:fixedlength='true'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='IcsStageId' rs:number='9' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                          "             rs:basetable='tblMatchStage' rs:basecolumn='TypeStdStageSetupId'>\r\n" +
                          "            <s:datatype dt:type='i2' dt:maxLength='2' rs:precision='5' rs:fixedlength='true'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='Remove' rs:number='10' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblMatchStage'\r\n" +
                          "             rs:basecolumn='RemoveScoring'>\r\n" +
                          "            <s:datatype dt:type='boolean' dt:maxLength='2' rs:fixedlength='true'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='TrgtPaper' rs:number='11' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                          "             rs:basetable='tblMatchStage' rs:basecolumn='TrgtPaper'>\r\n" +
                          "            <s:datatype dt:type='ui1' dt:maxLength='1' rs:precision='3' rs:fixedlength='true'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='TrgtPopper' rs:number='12' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                          "             rs:basetable='tblMatchStage' rs:basecolumn='TrgtPopper'>\r\n" +
                          "            <s:datatype dt:type='ui1' dt:maxLength='1' rs:precision='3' rs:fixedlength='true'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='TrgtPlates' rs:number='13' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                          "             rs:basetable='tblMatchStage' rs:basecolumn='TrgtPlates'>\r\n" +
                          "            <s:datatype dt:type='ui1' dt:maxLength='1' rs:precision='3' rs:fixedlength='true'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='TrgtVanish' rs:number='14' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                          "             rs:basetable='tblMatchStage' rs:basecolumn='TrgtDisappear'>\r\n" +
                          "            <s:datatype dt:type='ui1' dt:maxLength='1' rs:precision='3' rs:fixedlength='true'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='TrgtPenlty' rs:number='15' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                          "             rs:basetable='tblMatchStage' rs:basecolumn='TrgtPenalty'>\r\n" +
                          "            <s:datatype dt:type='ui1' dt:maxLength='1' rs:precision='3' rs:fixedlength='true'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='MinRounds' rs:number='16' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                          "             rs:basetable='tblMatchStage' rs:basecolumn='MinRounds'>\r\n" +
                          "            <s:datatype dt:type='ui1' dt:maxLength='1' rs:precision='3' rs:fixedlength='true'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='ReportOn' rs:number='17' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblMatchStage'\r\n" +
                          "             rs:basecolumn='ReportOn'>\r\n" +
                          "            <s:datatype dt:type='boolean' dt:maxLength='2' rs:fixedlength='true'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='MaxPoints' rs:number='18' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                          "             rs:basetable='tblMatchStage' rs:basecolumn='MaxPoints'>\r\n" +
                          "            <s:datatype dt:type='i2' dt:maxLength='2' rs:precision='5' rs:fixedlength='true'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='StartPos' rs:number='19' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                          "             rs:basetable='tblMatchStage' rs:basecolumn='StartPosition'>\r\n" +
                          "            <s:datatype dt:type='string' dt:maxLength='536870910' rs:long='true'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='StartOn' rs:number='20' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                          "             rs:basetable='tblMatchStage' rs:basecolumn='StartOn'>\r\n" +
                          "            <s:datatype dt:type='string' dt:maxLength='8'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='StringCnt' rs:number='21' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                          "             rs:basetable='tblMatchStage' rs:basecolumn='StringsOfFire'>\r\n" +
                          "            <s:datatype dt:type='ui1' dt:maxLength='1' rs:precision='3' rs:fixedlength='true'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='Descriptn' rs:number='22' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                          "             rs:basetable='tblMatchStage' rs:basecolumn='Description'>\r\n" +
                          "            <s:datatype dt:type='string' dt:maxLength='536870910' rs:long='true'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:extends type='rs:rowbase'/>\r\n" +
                          "    </s:ElementType>\r\n" +
                          "</s:Schema>\r\n";
            writeHeader(sw, head);

            // Seventeen %s slots in attribute order. Every value is positional, so adding a column
            // here means inserting its argument at the matching position below.
            String stageRow = "   <z:row MatchId='%s' StageId='%s' StageName='%s' FirearmId='%s' CourseId='%s' ScoringId='%s' TrgtTypeId='%s' IcsStageId='%s' Remove='%s' TrgtPaper='%s' TrgtPopper='%s' TrgtPlates='%s' TrgtVanish='%s' TrgtPenlty='%s' MinRounds='%s' ReportOn='%s' MaxPoints='%s'/>\n";
            Locale fmt = Locale.ENGLISH;

            for (int index = 0; index < activeStages.size(); index++) {
                Stage stage = activeStages.get(index);
                // Chrono stages are not exported, but still take up a stage id
                if(stage.scoreType == Stage.ScoreType.ScoreType_Chrono)
                    continue;

                // Example: position 2 plus three active targets with scoringType 2, 2 and 3 gives
                // 9. CourseId is then getSquadGroup(9), which is "1"; MinRounds is 9; and
                // MaxPoints is rounds * 5, which is 45.
                int rounds = sumStageRounds(stage);
                // Number of active targets with penalties above zero, written to TrgtVanish and
                // subtracted from the active target count for TrgtPaper. Five targets with two
                // penalty targets give TrgtPaper 3 and TrgtVanish 2. TrgtPopper takes
                // stage.position, TrgtPlates is 0, and TrgtPenlty is getMaxPoints only on
                // tie-break stages.
                int pens = countScoredStages(stage);


                // Arguments follow the attribute order of stageRow
                sw.write(String.format(fmt, stageRow,
                                "1", index + 1, escapeXml(stage.name),
                                getDisciplineCode(disc),
                                getSquadGroup(rounds),
                                "1",
                                "2",
                                "0",
                                "False",
                                stage.getActiveTargets().size() - pens,
                                stage.position,
                                0,
                                pens,
                                stage.tieBreak ? getMaxPoints(stage) : 0,
                                rounds,
                                "False",
                                rounds*5));
            }

            writeFooter(sw);

            archive.addEntry("STAGE.XML", sw.toString().getBytes());
        } finally {
            IoUtils.closeQuietly(sw);
        }
    }

    /**
     * Returns the constant 32 whatever stage is passed. writeStages calls it only for stages with
     * tieBreak set.
     */
    public static int getMaxPoints(Stage stage) {
        return 32;
    }

    /**
     * Writes SQUAD.XML with one row per entry of sortedSquads. SquadId is the mapped id and Squad
     * is the raw number, so writeAll's {0:0, 3:1, 7:2} yields the SquadId/Squad pairs 0/0, 1/3 and
     * 2/7.
     */
    public static void writeSquads(ArchiveWriter archive, Match match, TreeMap<Integer,Integer> sortedSquads) throws IOException {
        StringWriter sw = new StringWriter();
        try {
            String head = "<s:Schema id='RowsetSchema'>\r\n" +
                          "    <s:ElementType name='row' content='eltOnly' rs:updatable='true'>\r\n" +
                          "        <s:AttributeType name='MatchId' rs:number='1' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                          "             rs:basetable='tblMatchSquad' rs:basecolumn='MatchId' rs:keycolumn='true'>\r\n" +
                          "            <s:datatype dt:type='int' dt:maxLength='4' rs:precision='10' rs:fixedlength='true'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='SquadId' rs:number='2' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                          "             rs:basetable='tblMatchSquad' rs:basecolumn='SquadId' rs:keycolumn='true'>\r\n" +
                          "            <s:datatype dt:type='ui1' dt:maxLength='1' rs:precision='3' rs:fixedlength='true'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='Squad' rs:number='3' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblMatchSquad'\r\n" +
                          "             rs:basecolumn='Squad'>\r\n" +
                          "            <s:datatype dt:type='string' dt:maxLength='3'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:extends type='rs:rowbase'/>\r\n" +
                          "    </s:ElementType>\r\n" +
                          "</s:Schema>\r\n";
            writeHeader(sw, head);

            String row = " <z:row MatchId='1' SquadId='%s' Squad='%s'/>\n";

            // TreeMap iteration is ascending by raw squad number, so rows come out in that order.
            for (Map.Entry<Integer,Integer> entry : sortedSquads.entrySet()) {
                sw.write(String.format(Locale.ENGLISH, row,
                        entry.getValue(), entry.getKey()));
            }

            writeFooter(sw);

            archive.addEntry("SQUAD.XML", sw.toString().getBytes());
        } finally {
            IoUtils.closeQuietly(sw);
        }
    }

    /**
     * Opens the rowset document, declaring four namespace prefixes: s for the schema elements, dt
     * for data types, rs for rowset attributes and z for row elements. The z prefix refers to the
     * RowsetSchema id given in the schema. Callers write rows only after this call and finish with
     * writeFooter.
     */
    public static void writeHeader(Writer sw, String schema) throws IOException {
        sw.write("<xml xmlns:s='uuid:BDC6E3F0-6DA3-11d1-A2A3-00AA00C14882'\n" +
                  "  xmlns:dt='uuid:C2F41010-65B3-11d1-A29F-00AA00C14882'\n" +
                  "  xmlns:rs='urn:schemas-microsoft-com:rowset'\n" +
                  "  xmlns:z='#RowsetSchema'>\n");
        sw.write(schema);
        sw.write("<rs:data>\n");
    }

    /**
     * Closes rs:data and then the root element. Nothing follows </xml>, not even a newline.
     */
    public static void writeFooter(Writer sw) throws IOException {
        sw.write("</rs:data>\n");
        sw.write("</xml>");
    }

    /**
     * Writes CLASSIFY.XML with the schema and an empty rs:data, so the table is present but holds
     * no rows.
     */
    public static void writeClassifications(ArchiveWriter archive) throws IOException {
        StringWriter sw = new StringWriter();
        try {
            String head =  "<s:Schema id='RowsetSchema'>\r\n" +
                           "    <s:ElementType name='row' content='eltOnly' rs:updatable='true'>\r\n" +
                           "        <s:AttributeType name='MemberId' rs:number='1' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblMemberClassify'\r\n" +
                           "             rs:basecolumn='MemberId' rs:keycolumn='true'>\r\n" +
                           "            <s:datatype dt:type='int' dt:maxLength='4' rs:precision='10' rs:fixedlength='true'/>\r\n" +
                           "        </s:AttributeType>\r\n" +
                           "        <s:AttributeType name='DivId' rs:number='2' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblMemberClassify'\r\n" +
                           "             rs:basecolumn='TypeDivisionId' rs:keycolumn='true'>\r\n" +
                           "            <s:datatype dt:type='ui1' dt:maxLength='1' rs:precision='3' rs:fixedlength='true'/>\r\n" +
                           "        </s:AttributeType>\r\n" +
                           "        <s:AttributeType name='IntlId' rs:number='3' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblMemberClassify'\r\n" +
                           "             rs:basecolumn='TypeClassIntlId'>\r\n" +
                           "            <s:datatype dt:type='string' dt:maxLength='1'/>\r\n" +
                           "        </s:AttributeType>\r\n" +
                           "        <s:AttributeType name='NatlId' rs:number='4' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblMemberClassify'\r\n" +
                           "             rs:basecolumn='TypeClassNatlId'>\r\n" +
                           "            <s:datatype dt:type='string' dt:maxLength='1'/>\r\n" +
                           "        </s:AttributeType>\r\n" +
                           "        <s:AttributeType name='ClassId' rs:number='5' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                           "             rs:basetable='tblMemberClassify' rs:basecolumn='TypeScoreClassId'>\r\n" +
                           "            <s:datatype dt:type='string' dt:maxLength='1'/>\r\n" +
                           "        </s:AttributeType>\r\n" +
                           "        <s:extends type='rs:rowbase'/>\r\n" +
                           "    </s:ElementType>\r\n" +
                           "</s:Schema>\r\n";
            writeHeader(sw, head);

            writeFooter(sw);

            archive.addEntry("CLASSIFY.XML", sw.toString().getBytes());
        } finally {
            IoUtils.closeQuietly(sw);
        }
    }


    /**
     * Writes TAG.XML with one row per tag in the map's insertion order, which is the order
     * writeAll found the short category names, with ids 1, 2, 3 and so on. Only the tag text needs
     * escaping; the id is an integer.
     */
    public static void writeTags(ArchiveWriter writer, LinkedHashMap<String,Integer> tags) throws IOException {
        StringWriter sw = new StringWriter();
        try {
            String head = "<s:Schema id='RowsetSchema'>\r\n" +
                          "    <s:ElementType name='row' content='eltOnly' rs:updatable='true'>\r\n" +
                          "        <s:AttributeType name='TagId' rs:number='1' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblTag'\r\n" +
                          "             rs:basecolumn='TagId' rs:keycolumn='true' rs:autoincrement='true'>\r\n" +
                          "            <s:datatype dt:type='int' dt:maxLength='4' rs:precision='10' rs:fixedlength='true'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='Tag' rs:number='2' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblTag'\r\n" +
                          "             rs:basecolumn='Tag'>\r\n" +
                          "            <s:datatype dt:type='string' dt:maxLength='3'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:extends type='rs:rowbase'/>\r\n" +
                          "    </s:ElementType>\r\n" +
                          "</s:Schema>\r\n";
            writeHeader(sw, head);

            for (Map.Entry<String,Integer> x : tags.entrySet()) {
                sw.write(String.format(Locale.ENGLISH, "  <z:row TagId='%s' Tag='%s'/>\n",
                        x.getValue(), escapeXml(x.getKey())));
            }

            writeFooter(sw);

            writer.addEntry("TAG.XML", sw.toString().getBytes());
        } finally {
            IoUtils.closeQuietly(sw);
        }
    }


    /**
     * Writes TEAM.XML with one row per team, in the order writeAll first met each division and
     * name pair. writeAll never assigns categoryId, so every row's CatId is the TeamInfo default
     * "0".
     */
    public static void writeTeams(ArchiveWriter writer, LinkedHashMap<String,TeamInfo> teams) throws IOException {
        StringWriter sw = null;
        try {
            sw = new StringWriter();

            String head = "<s:Schema id='RowsetSchema'>\r\n" +
                    "    <s:ElementType name='row' content='eltOnly' rs:updatable='true'>\r\n" +
                    "        <s:AttributeType name='MatchId' rs:number='1' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                    "             rs:basetable='tblMatchTeam' rs:basecolumn='MatchId' rs:keycolumn='true'>\r\n" +
                    "            <s:datatype dt:type='int' dt:maxLength='4' rs:precision='10' rs:fixedlength='true'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='TeamId' rs:number='2' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblMatchTeam'\r\n" +
                    "             rs:basecolumn='TeamId' rs:keycolumn='true'>\r\n" +
                    "            <s:datatype dt:type='i2' dt:maxLength='2' rs:precision='5' rs:fixedlength='true'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='DivId' rs:number='3' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblMatchTeam'\r\n" +
                    "             rs:basecolumn='TypeDivisionId'>\r\n" +
                    "            <s:datatype dt:type='ui1' dt:maxLength='1' rs:precision='3' rs:fixedlength='true'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='CatId' rs:number='4' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblMatchTeam'\r\n" +
                    "             rs:basecolumn='TypeNonTeamCategoryId'>\r\n" +
                    "            <s:datatype dt:type='ui1' dt:maxLength='1' rs:precision='3' rs:fixedlength='true'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='Team' rs:number='5' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblMatchTeam'\r\n" +
                    "             rs:basecolumn='Team'>\r\n" +
                    "            <s:datatype dt:type='string' dt:maxLength='32'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:extends type='rs:rowbase'/>\r\n" +
                    "    </s:ElementType>\r\n" +
                    "</s:Schema>\r\n";

            writeHeader(sw, head);

            // teamName comes from the shooter's divisionName and is escaped. divisionId is already
            // a code string from lookupDisciplineCode.
            for (TeamInfo x : teams.values()) {
                sw.write(String.format(Locale.ENGLISH, "   <z:row MatchId='1' TeamId='%s' DivId='%s' CatId='%s' Team='%s'/>\n",
                        x.teamId, x.divisionId, x.categoryId, escapeXml(x.teamName)));
            }

            writeFooter(sw);

            writer.addEntry("TEAM.XML", sw.toString().getBytes());
        } finally {
            IoUtils.closeQuietly(sw);
        }
    }


    /**
     * Writes CLUB.XML with the schema and an empty data section, so the table exists with no rows.
     */
    public static void writeClubs(ArchiveWriter writer, Match match) throws IOException {
        StringWriter sw = null;
        try {
            sw = new StringWriter();

            String head = "<s:Schema id='RowsetSchema'>\r\n" +
                    "    <s:ElementType name='row' content='eltOnly' rs:updatable='true'>\r\n" +
                    "        <s:AttributeType name='ClubId' rs:number='1' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblMatch'\r\n" +
                    "             rs:basecolumn='ClubId'>\r\n" +
                    "            <s:datatype dt:type='i2' dt:maxLength='2' rs:precision='5' rs:fixedlength='true'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='ClubCode' rs:number='2' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                    "             rs:basetable='tblClub' rs:basecolumn='ClubCode'>\r\n" +
                    "            <s:datatype dt:type='string' dt:maxLength='6'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='Club' rs:number='3' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblClub'\r\n" +
                    "             rs:basecolumn='Club' rs:keycolumn='true'>\r\n" +
                    "            <s:datatype dt:type='string' dt:maxLength='50'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='Contact' rs:number='4' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                    "             rs:basetable='tblClub' rs:basecolumn='Contact'>\r\n" +
                    "            <s:datatype dt:type='string' dt:maxLength='50'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='Address1' rs:number='5' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                    "             rs:basetable='tblClub' rs:basecolumn='Address1'>\r\n" +
                    "            <s:datatype dt:type='string' dt:maxLength='40'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='Address2' rs:number='6' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                    "             rs:basetable='tblClub' rs:basecolumn='Address2'>\r\n" +
                    "            <s:datatype dt:type='string' dt:maxLength='40'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='City' rs:number='7' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblClub'\r\n" +
                    "             rs:basecolumn='City'>\r\n" +
                    "            <s:datatype dt:type='string' dt:maxLength='20'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='Province' rs:number='8' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                    "             rs:basetable='tblClub' rs:basecolumn='Province'>\r\n" +
                    "            <s:datatype dt:type='string' dt:maxLength='24'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='CountryId' rs:number='9' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                    "             rs:basetable='tblClub' rs:basecolumn='TypeCountryId'>\r\n" +
                    "            <s:datatype dt:type='string' dt:maxLength='3'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='PostCode' rs:number='10' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                    "             rs:basetable='tblClub' rs:basecolumn='PostCode'>\r\n" +
                    "            <s:datatype dt:type='string' dt:maxLength='10'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='Phone' rs:number='11' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblClub'\r\n" +
                    "             rs:basecolumn='Phone'>\r\n" +
                    "            <s:datatype dt:type='string' dt:maxLength='20'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='PhoneAlt' rs:number='12' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                    "             rs:basetable='tblClub' rs:basecolumn='PhoneAlternate'>\r\n" +
                    "            <s:datatype dt:type='string' dt:maxLength='20'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='PhoneFax' rs:number='13' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                    "             rs:basetable='tblClub' rs:basecolumn='PhoneFax'>\r\n" +
                    "            <s:datatype dt:type='string' dt:maxLength='20'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='Email' rs:number='14' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblClub'\r\n" +
                    "             rs:basecolumn='Email'>\r\n" +
                    "            <s:datatype dt:type='string' dt:maxLength='36'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:AttributeType name='WebSite' rs:number='15' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                    "             rs:basetable='tblClub' rs:basecolumn='WebSite'>\r\n" +
                    "            <s:datatype dt:type='string' dt:maxLength='64'/>\r\n" +
                    "        </s:AttributeType>\r\n" +
                    "        <s:extends type='rs:rowbase'/>\r\n" +
                    "    </s:ElementType>\r\n" +
                    "</s:Schema>";

            // This schema string has no trailing line break, so <rs:data> follows </s:Schema> on
            // the same line. Whitespace there does not affect the XML structure.
            writeHeader(sw, head);

            writeFooter(sw);

            writer.addEntry("CLUB.XML", sw.toString().getBytes());
        } finally {
            IoUtils.closeQuietly(sw);
        }
    }




    /**
     * Writes MEMBER.XML with one row per non-deleted shooter, using the id writeAll assigned.
     * RegionId falls back to "CAN" when country is blank, and Province to an empty string when
     * state is blank. IcsAlias is the escaped memberId only when hasValidMemberId() is true.
     * ClassId and the default division, category and tag columns are fixed U and 0 values.
     */
    public static void writeMembers(ArchiveWriter writer, Match match, HashMap<String,Integer> memberIds) throws IOException {
        StringWriter sw = new StringWriter();
        try {
            String head = "<s:Schema id='RowsetSchema'>\r\n" +
                          "    <s:ElementType name='row' content='eltOnly' rs:updatable='true'>\r\n" +
                          "        <s:AttributeType name='MemberId' rs:number='1' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblMember'\r\n" +
                          "             rs:basecolumn='MemberId' rs:keycolumn='true' rs:autoincrement='true'>\r\n" +
                          "            <s:datatype dt:type='int' dt:maxLength='4' rs:precision='10' rs:fixedlength='true'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='Lastname' rs:number='2' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                          "             rs:basetable='tblMember' rs:basecolumn='Lastname'>\r\n" +
                          "            <s:datatype dt:type='string' dt:maxLength='25'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='Firstname' rs:number='3' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                          "             rs:basetable='tblMember' rs:basecolumn='Firstname'>\r\n" +
                          "            <s:datatype dt:type='string' dt:maxLength='15'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='Init' rs:number='4' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblMember'\r\n" +
                          "             rs:basecolumn='Comment'>\r\n" +
                          "            <s:datatype dt:type='string' dt:maxLength='1'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='IcsAlias' rs:number='5' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                          "             rs:basetable='tblMember' rs:basecolumn='ICS'>\r\n" +
                          "            <s:datatype dt:type='string' dt:maxLength='16'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='RefNo' rs:number='6' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblMember'\r\n" +
                          "             rs:basecolumn='RefNo'>\r\n" +
                          "            <s:datatype dt:type='string' dt:maxLength='10'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='InActive' rs:number='7' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblMember'\r\n" +
                          "             rs:basecolumn='InActive'>\r\n" +
                          "            <s:datatype dt:type='boolean' dt:maxLength='2' rs:fixedlength='true'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='Female' rs:number='8' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblMember'\r\n" +
                          "             rs:basecolumn='Female'>\r\n" +
                          "            <s:datatype dt:type='boolean' dt:maxLength='2' rs:fixedlength='true'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='PrintLabel' rs:number='9' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblMember'\r\n" +
                          "             rs:basecolumn='PrintLabel'>\r\n" +
                          "            <s:datatype dt:type='boolean' dt:maxLength='2' rs:fixedlength='true'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='RegionId' rs:number='10' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                          "             rs:basetable='tblMember' rs:basecolumn='TypeRegionId'>\r\n" +
                          "            <s:datatype dt:type='string' dt:maxLength='3'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='DOB' rs:number='11' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblMember'\r\n" +
                          "             rs:basecolumn='DOB'>\r\n" +
                          "            <s:datatype dt:type='dateTime' rs:dbtype='variantdate' dt:maxLength='16' rs:fixedlength='true'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='Address1' rs:number='12' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                          "             rs:basetable='tblMember' rs:basecolumn='Address1'>\r\n" +
                          "            <s:datatype dt:type='string' dt:maxLength='40'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='Address2' rs:number='13' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                          "             rs:basetable='tblMember' rs:basecolumn='Address2'>\r\n" +
                          "            <s:datatype dt:type='string' dt:maxLength='40'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='City' rs:number='14' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblMember'\r\n" +
                          "             rs:basecolumn='City'>\r\n" +
                          "            <s:datatype dt:type='string' dt:maxLength='20'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='Province' rs:number='15' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                          "             rs:basetable='tblMember' rs:basecolumn='Province'>\r\n" +
                          "            <s:datatype dt:type='string' dt:maxLength='24'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='CountryId' rs:number='16' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                          "             rs:basetable='tblMember' rs:basecolumn='TypeCountryId'>\r\n" +
                          "            <s:datatype dt:type='string' dt:maxLength='3'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='PostCode' rs:number='17' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                          "             rs:basetable='tblMember' rs:basecolumn='PostCode'>\r\n" +
                          "            <s:datatype dt:type='string' dt:maxLength='10'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='PhoneHome' rs:number='18' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                          "             rs:basetable='tblMember' rs:basecolumn='PhoneHome'>\r\n" +
                          "            <s:datatype dt:type='string' dt:maxLength='20'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='PhoneAlt' rs:number='19' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                          "             rs:basetable='tblMember' rs:basecolumn='PhoneAlternate'>\r\n" +
                          "            <s:datatype dt:type='string' dt:maxLength='20'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='PhoneFax' rs:number='20' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                          "             rs:basetable='tblMember' rs:basecolumn='PhoneFax'>\r\n" +
                          "            <s:datatype dt:type='string' dt:maxLength='20'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='Email' rs:number='21' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblMember'\r\n" +
                          "             rs:basecolumn='Email'>\r\n" +
                          "            <s:datatype dt:type='string' dt:maxLength='36'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='ClassId' rs:number='22' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                          "             rs:basetable='tblMember' rs:basecolumn='TypeScoreClassId'>\r\n" +
                          "            <s:datatype dt:type='string' dt:maxLength='1'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='DfltDivId' rs:number='23' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                          "             rs:basetable='tblMember' rs:basecolumn='DfltDivisionId'>\r\n" +
                          "            <s:datatype dt:type='ui1' dt:maxLength='1' rs:precision='3' rs:fixedlength='true'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='DfltCatId' rs:number='24' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                          "             rs:basetable='tblMember' rs:basecolumn='DfltNonTeamCategoryId'>\r\n" +
                          "            <s:datatype dt:type='ui1' dt:maxLength='1' rs:precision='3' rs:fixedlength='true'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='DfltTagId' rs:number='25' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                          "             rs:basetable='tblMember' rs:basecolumn='DfltTagId'>\r\n" +
                          "            <s:datatype dt:type='int' dt:maxLength='4' rs:precision='10' rs:fixedlength='true'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='QualId' rs:number='26' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true'\r\n" +
                          "             rs:basetable='tblMember' rs:basecolumn='TypeQualificationId'>\r\n" +
                          "            <s:datatype dt:type='int' dt:maxLength='4' rs:precision='10' rs:fixedlength='true'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='Register' rs:number='27' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblMember'\r\n" +
                          "             rs:basecolumn='Register'>\r\n" +
                          "            <s:datatype dt:type='boolean' dt:maxLength='2' rs:fixedlength='true'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:AttributeType name='Note' rs:number='28' rs:nullable='true' rs:maydefer='true' rs:writeunknown='true' rs:basetable='tblMember'\r\n" +
                          "             rs:basecolumn='Note'>\r\n" +
                          "            <s:datatype dt:type='string' dt:maxLength='536870910' rs:long='true'/>\r\n" +
                          "        </s:AttributeType>\r\n" +
                          "        <s:extends type='rs:rowbase'/>\r\n" +
                          "    </s:ElementType>\r\n" +
                          "</s:Schema>";
            writeHeader(sw, head);

            for (Shooter shooter : match.shooters) {
                if (shooter.deleted) {
                    continue;
                }

                // Unboxing throws if the key is missing. The deleted check above mirrors writeAll,
                // which registers every non-deleted shooter.
                int id = memberIds.get(shooter.getKey());
                Locale fmt = Locale.ENGLISH;
                sw.write(String.format(fmt, " <z:row MemberId='%s' Lastname='%s' Firstname='%s' InActive='False' Female='%s' PrintLabel='False' RegionId='%s' Province='%s' ClassId='U' DfltDivId='0' DfltCatId='0' DfltTagId='0' QualId='0' IcsAlias='%s' Register='False'/>\n",
                        id, escapeXml(shooter.firstName), escapeXml(shooter.lastName), shooter.isInCategory("Lady"), StringUtils.isBlank(shooter.country) ? "CAN" : shooter.country, StringUtils.isBlank(shooter.state) ? "" : escapeXml(shooter.state), shooter.hasValidMemberId() ? escapeXml(shooter.memberId) : ""));

            }

            writeFooter(sw);
            writer.addEntry("MEMBER.XML", sw.toString().getBytes());

        } finally {
            IoUtils.closeQuietly(sw);
        }
    }

    // #endregion big datastreams




    public void exportTo(OutputStream output, Match match) throws IOException {
        // Builds the whole archive in memory, then writes its bytes to output in one call. Output
        // is neither flushed nor closed here; that is left to the caller.
        ArchiveWriter archive = new ArchiveWriter();
        writeAll(archive, match);
        output.write(archive.toBytes());
    }

    /**
     * Builds lookup tables in one pass over match.shooters, skipping deleted ones, then writes the
     * ten archive entries. Every write receives maps from this same pass, which keeps MemberId,
     * SquadId, TeamId and TagId values consistent across files.
     */
    public void writeAll(ArchiveWriter archive, Match match) throws IOException {
        // The discipline selects both the code table for division names and the FirearmId written
        // to THEMATCH.XML and STAGE.XML.
        Discipline disc = match.getDiscipline();

        // Short names of at most 3 characters become tags, numbered from 1
        LinkedHashMap<String,Integer>         tags    = new LinkedHashMap<>();
        // Each short name takes the next number, so "A", "Long name", "B" yields {A:1, B:2}. The
        // LinkedHashMap keeps that order for writeTags and for the first-match search in
        // findSquadId.
        for (String n : match.categoryList) {
            if (n.length() <= 3) {
                tags.put(n, tags.size() + 1);
            }
        }
        // #region helpers

        // Quick work to prepare lookup tables for writing
        HashMap<String,Shooter>               shooters      = new HashMap<>();
        // Member ids by shooter key, numbered 1, 2, 3 and so on over non-deleted shooters in list
        // order. The member, enrolled and score writers look their shooters up here.
        HashMap<String,Integer>               shooterIds    = new HashMap<>();
        LinkedHashMap<String,TeamInfo>        teams         = new LinkedHashMap<>();
        HashMap<String,HashMap<String,String>> classificationsByDivision = new HashMap<>();
        // A TreeSet drops repeated squad numbers and keeps them ascending, which fixes the order
        // of the ids assigned below.
        TreeSet<Integer>                      sortedSquads  = new TreeSet<>();

        int index = 1;
        for (Shooter shooter1 : match.shooters) {
            if (shooter1.deleted) {
                continue;
            }

            // getKey() is the identity used by these maps and by the stage scorecards. If two
            // shooters returned the same key, the later put would replace the earlier one's
            // entries.
            String fullName = shooter1.getKey();
            shooters.put(fullName, shooter1);
            shooterIds.put(fullName, index);
            index++;

            sortedSquads.add(shooter1.squad);

            if (!StringUtils.isBlank(shooter1.classification)) {
                HashMap<String,String> classifications = classificationsByDivision.get(shooter1.name);
                if (classifications == null) {
                    classifications = new HashMap<>();
                    classificationsByDivision.put(shooter1.name, classifications);
                }
                classifications.put(fullName, shooter1.classification);
            }

            // Only shooters with a non-blank divisionName create a team. The first shooter for
            // each divisionName + "_" + name key creates it and later ones reuse it, so no later
            // shooter changes an existing team's code or name.
            if (!StringUtils.isBlank(shooter1.divisionName)) {
                String teamName = shooter1.divisionName+"_"+shooter1.name;

                TeamInfo team = teams.get(teamName);
                if (team == null) {
                    team = new TeamInfo();
                    // Uses the map size before insertion, so ids start at 0: the first team gets 0
                    // and the second gets 1.
                    team.teamId = teams.size();
                    // The team's division code comes from the shooter's name through the
                    // discipline table, the same call writeEnrolled makes for DivId.
                    team.divisionId = lookupDisciplineCode(disc, shooter1.name);
                    team.teamName = shooter1.divisionName;
                    teams.put(teamName,team);
                }
            }
        }
        // Maps each raw squad number to a sequential id in ascending order. With squads {3, 7} the
        // result is {0:0, 3:1, 7:2}.
        TreeMap<Integer,Integer> sortedSquadIds = new TreeMap<>();
        // The 0 entry is seeded first. If a shooter is in squad 0, the loop below overwrites it,
        // so squads {0, 5} become {0:1, 5:2}.
        sortedSquadIds.put(0, 0);
        int squadId = 1;
        for (Integer s : sortedSquads) {
            sortedSquadIds.put(s, squadId++);
        }

        // The order of getStages() defines StageId in both STAGE.XML and SCORE.XML, so this one
        // list object is handed to both writers.
        ArrayList<Stage> activeStages = match.getStages();


        // #endregion helpers



        // #region actually writing
        writeMembers(archive, match, shooterIds);
        writeClubs(archive, match);

        // Match, squads and enrolled all take sortedSquadIds, so SquadCount, the SQUAD.XML rows
        // and each shooter's SquadId come from the same mapping.
        writeMatch(archive, match, sortedSquadIds, disc);
        writeSquads(archive, match, sortedSquadIds);

        writeTeams(archive, teams);
        // The tags map is also the lookup for each shooter's TagId. writeTags below writes the
        // same map, so the ids in ENROLLED.XML and TAG.XML match.
        writeEnrolled(archive, match, activeStages, shooterIds, sortedSquadIds, teams, tags, disc);

        writeClassifications(archive);

        writeStages(archive, activeStages, disc);
        writeScores(archive, match, activeStages, shooterIds, shooters);
        writeTags(archive, tags);
        // #endregion actually writing
    }



    // #region xml boilerplate

    public static String escapeXml(String val) {
        // '&' has to be replaced first; otherwise the '&' of the entities added below would itself
        // be turned into "&amp;". The apostrophe is escaped because every attribute in these files
        // is single-quoted; double quotes can stay for the same reason. "A&B's <x>" becomes
        // "A&amp;B&#x27;s &lt;x&gt;". A null value throws NullPointerException. replaceAll reads
        // its first argument as a regex, and none of these four characters is special there.
        val = val.replaceAll("&", "&amp;");
        val = val.replaceAll("'", "&#x27;");
        val = val.replaceAll(">", "&gt;");
        val = val.replaceAll("<", "&lt;");
        return val;
    }

    /**
     * Buckets a round count: under 13 gives "1", 13 to 24 gives "2", and 25 or more gives "3". So
     * 12 gives "1", 13 gives "2" and 25 gives "3". Zero and negative counts fall in the first
     * bucket.
     */
    public static String getSquadGroup(int stageRounds) {
        if (stageRounds < 13) return "1";
        if (stageRounds < 25) return "2";
        return "3";
    }

    /**
     * FirearmId for THEMATCH.XML and STAGE.XML. Any Discipline not listed returns an empty string,
     * which is then written as an empty attribute. A null disc throws NullPointerException from
     * the switch.
     */
    public static String getDisciplineCode(Discipline disc) {

        switch (disc) { 
            case Rifle:     return "2";
            case Shotgun:   return "3";
            case Handgun:   return "1";
            case PCC:       return "7";
            case MiniRifle: return "6";
            case ActionAir: return "5";
            default:
                return "";
        }
    }

    /**
     * Turns a division name into a numeric division code: lowercase the name, look it up in the
     * discipline's table, and fall back to a per-discipline default when the table or key is
     * missing. Rifle with "Open Manual" becomes "open manual" and gives "7". Handgun with a name
     * not in its table gives the default "1".
     */
    public static String lookupDisciplineCode(Discipline disc, String discName) {
        String code = null;
        HashMap<String,String> h = codesByDiscipline.get(disc);
        if (h != null) {
            // discName must not be null, since toLowerCase would throw. Locale.ENGLISH keeps
            // locale-specific case rules, such as a dotless i under a Turkish default locale, from
            // changing the key that is searched.
            code = h.get(discName.toLowerCase(Locale.ENGLISH));
            if (code != null) {
                return code;
            }
        }

        // Per-discipline default when the name is unknown
        switch (disc) {
            // Disciplines with no case of their own, ActionAir among them, share the "1" default
            // with Handgun.
            case Shotgun:   return "10";
            case Rifle:     return "6";
            case MiniRifle: return "25";
            case PCC:       return "29";
            case Handgun:
            default:
                return "1";
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------
    // #endregion xml boilerplate



    // #region accessors/averages
    //--------------------------------------------------------------------------------------------------------------------------------

    // Adds up the packed per-target counts of all unscored targets onto the given start values
    public static int[] computeStageTotals(int hitsA, int hitsB, int hitsC, long[] shots, Match match, Stage sc) {
        // hitsA seeds the A total, hitsB seeds the slot-5 total, hitsC seeds the slot-6 total, and
        // B, C and D start at zero. Take hitsA=2, hitsB=1, hitsC=0 and one unscored target whose
        // slots 1 to 6 read 3, 1, 0, 0, 1, 0. The result is {5, 1, 0, 0, 2, 0}.
        int a = hitsA;
        int b = 0;
        int c = 0;
        int d = 0;
        int proc = hitsC;
        int pts = hitsB;

        // With no packed shots or no target list, the start values are returned unchanged.
        if (shots != null && sc.targets != null) {
            // shots[t] is paired with targets.get(t) by index. The loop stops at the shorter of
            // the two lists, so extra packed entries or extra targets are ignored.
            for (int t=0; t < shots.length &&
                 t  < sc.targets.size(); t++) {

                StageScore tg = sc.targets.get(t);
                if (tg.scored) {
                    continue;
                }

                long packed = shots[t];

                a += PackedScoreBits.getSlot1(packed);
                b += PackedScoreBits.getSlot2(packed);
                c += PackedScoreBits.getSlot3(packed);
                d += PackedScoreBits.getSlot4(packed);
                proc  += PackedScoreBits.getSlot6(packed);
                pts   += PackedScoreBits.getSlot5(packed);
            }
        }

        // writeScores depends on this order, reading index 4 as Misses and index 5 as Penalties.
        return new int[] { a, b, c, d, pts, proc };
    }

    /**
     * Returns the id of the first tag, in the map's insertion order, that the shooter carries, or
     * 0 when none matches. With tags {A:1, B:2}, a shooter tagged both A and B gets 1.
     */
    public static Integer findSquadId(Shooter shooter, LinkedHashMap<String, Integer> sortedSquads) {
        for (Map.Entry<String, Integer> squad : sortedSquads.entrySet()) {
            if (shooter.hasTag(squad.getKey())) {
                return squad.getValue();
            }
        }

        return 0;
    }

    // Collects the shooter's scorecard comments and matching error texts over all stages
    public static String buildNotes(Match match, Shooter shooter, ArrayList<Stage> activeStages) {
        // Builds the disqualification memo for ENROLLED.XML. For each active stage with a
        // scorecard, it appends the card's comment, then the detail of every match error note
        // whose detail is among the card's tags, all joined by "; ". If nothing was collected, it
        // returns the shooter's group, or "No details" when that is blank too.
        String scKey = shooter.getKey();

        String notes = "";
        for(Stage stage : activeStages) {
            // Reads the scorecards map directly, keyed by the same shooter key as memberIds.
            StageResult scoreCard = stage.scorecards.get(scKey);
            if (scoreCard == null) {
                continue;
            }

            
            notes = appendNote(notes, scoreCard.comment);
            // Error notes are tested in match.errorNotes order for each stage separately, so a
            // detail tagged on two stages is appended twice.
            if (scoreCard.tags != null && match.errorNotes != null) {
                for (ErrorNote error : match.errorNotes) {
                    if (scoreCard.tags.contains(error.detail)) {
                        notes = appendNote(notes, error.detail);
                    }
                }
            }

        }

        if (!StringUtils.isBlank(notes)) {
            return notes;
        }
        if (StringUtils.isBlank(shooter.group)) {
            return "No details";
        }
        return shooter.group;
    }

    /**
     * Appends one note with a "; " separator and ignores blank additions. ("", "late") gives
     * "late", then ("late", "slow") gives "late; slow".
     */
    public static String appendNote(String notes, String iap) {
        if (StringUtils.isBlank(iap)) {
            return notes;
        }

        if (!StringUtils.isBlank(notes)) {
            notes += "; ";
        }
        return notes += iap;
    }

    /**
     * Adds stage.position to the scoringType of every active target; position 1 with two targets
     * of scoringType 2 gives 5. writeStages uses the sum for CourseId, MinRounds and MaxPoints.
     */
    public static int sumStageRounds(Stage stage) {
        int paidCount = stage.position;
        for (StageScore t : stage.getActiveTargets()) {
            paidCount += t.scoringType;
        }

        return paidCount;
    }

    /**
     * Counts active targets with penalties above zero rather than summing penalties, so targets
     * with penalties 0, 1 and 3 give 2.
     */
    public static int countScoredStages(Stage stage) {
        int pens = 0;
        for (StageScore t : stage.getActiveTargets()) {
            if (t.penalties > 0) {
                pens++;
            }
        }

        return pens;
    }
    //--------------------------------------------------------------------------------------------------------------------------------
    // #endregion accessors/averages


}
