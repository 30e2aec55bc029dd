/*
 * Derives stage setup from free-text stage notes. Counts of strings, poppers, targets, rounds and
 * no-shoots are pulled out with case-insensitive regular expressions, written onto a Stage, and
 * then Stage.updateScores is called. parseStage drives the flow: it lowercases the notes, turns
 * spelled-out numbers into digits and splits the text into clause-sized paragraphs. It then sums
 * each pattern's captured number over those paragraphs and picks a score type from the match type
 * and from keywords in scoreTypesByMatchType. For USPSA pistol and ICORE matches it builds one
 * StageScore per target and spreads the leftover rounds over them.
 */
package app.export;

import app.util.NumberFormatter;
import app.util.StringUtils;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.model.Match;
import app.model.Match.MatchType;
import app.model.Stage;
import app.model.StageScore;

public class StageScoreParser {
    /**
     * Every count pattern captures its number in group 1, which sumMatches and firstMatchDouble
     * read.
     */
    public static final Pattern stringCountPattern = compile("(?:(\\d+)[\\s\\D]+?(?:string|strings))");
    public static final Pattern popperPlatePattern = compile("(?:(?<![a-zA-Z])(\\d+?)(?!(?: activate| shooting)[\\s\\D]+?)(?:\\d”|[\\s\\D])*?(?:popper|plate|clay))");
    /**
     * Poppers or plates marked no-shoot or penalty. parseStage subtracts them from the popper
     * total.
     */
    public static final Pattern noShootPopperPattern = compile("(?:(\\d+)(?:.+no.+shoot|penalty popper)\\s+(?:popper|plate|clay))");
    public static final Pattern noShootTargetPattern = compile("(?:(\\d+)(?:.+no.+shoot|.+penalty target)(?!\\s+(?:popper|plate)))");
    public static final Pattern targetCountPattern = compile("(?<!t|p|only |any |remaining |last |from |best |other |lower |upper |engage |the |string |\\D\\-| a)(\\d+?)[\\s\\D&&[^\\'\\\"]]{1,100}?(?<!activate |per |shooting |penalty |each )target");
    /**
     * Covers the labelled form such as "targets: 12". The negative lookahead skips it when
     * "target" or "plate" follows, so the number is not also counted by targetCountPattern.
     */
    public static final Pattern targetLabelCountPattern = compile("(?:targets[\\:\\s\\-]*?(\\d++)(?![\\s\\D&&[^\\'\\\\\"]]*?(?:target|plate)))");
    /**
     * Appearing or moving targets, which parseStage subtracts from the target total.
     */
    public static final Pattern movingTargetPattern = compile("(?:(?<!t|p)(\\d+)[\\s\\D]+?(?:appearing|moving)[^\\.^\\,\\n]+?target)");
    public static final Pattern roundCountPattern = compile("(?:(?<!(?:only |with |best |at least |of ))(\\d+).?+round[s]?(?! each))");
    public static final Pattern scoredHitsPattern = compile("(?:round[s]?|scored hits)\\s*[\\:\\-]?\\s+(?!each|from|and|per).*?(\\d+)");
    public static final Pattern pointsCountPattern = compile("(?:(\\d+).?+point[s]?)");
    public static final Pattern pointsLabelPattern = compile("points\\:\\s+(\\d+)");
    /**
     * Used only through firstMatchDouble, so the first duration found wins, for example "strings
     * are 5.5 seconds" gives 5.5.
     */
    public static final Pattern secondsPattern = compile("string(?:s|\\s+\\d+(?:\\:))?(?: are| will| be| is)*\\s+(\\d+(?:\\.\\d+)?)\\s+second");

    public static final Pattern rotationPattern = compile("rotation(?:\\:|\\-|\\s)*(\\d+)");

    /**
     * For each match type, maps note keywords to score types. The inner maps keep insertion order,
     * and applyScoreType takes the first keyword found in the notes. The keywords are lowercase
     * because they are compared against lowercased notes.
     */
    public static final Map<Match.MatchType, Map<String, Stage.ScoreType>> scoreTypesByMatchType =
            new LinkedHashMap<Match.MatchType, Map<String, Stage.ScoreType>>();


    static {
        Map<String, Stage.ScoreType> uspsaPistolMap = new LinkedHashMap<String, Stage.ScoreType>();
        uspsaPistolMap.put("comstock", Stage.ScoreType.ScoreType_Comstock);
        uspsaPistolMap.put("virginia", Stage.ScoreType.ScoreType_Virginia);
        uspsaPistolMap.put("fixed time", Stage.ScoreType.ScoreType_Fixed);
        scoreTypesByMatchType.put(MatchType.USPSA_Pistol, uspsaPistolMap);

        Map<String, Stage.ScoreType> icoreMap = new LinkedHashMap<String, Stage.ScoreType>();
        icoreMap.put("shots unlimited", Stage.ScoreType.ScoreType_IcoreShotsUnlimited);
        icoreMap.put("shots limited", Stage.ScoreType.ScoreType_IcoreShotsLimited);
        icoreMap.put("fixed time", Stage.ScoreType.ScoreType_IcoreFixedTime);
        scoreTypesByMatchType.put(MatchType.ICORE, icoreMap);
    }


    /**
     * Lowercases the text and replaces one through ten with digits only where the word has a space
     * on both sides. A word at the start or end of the text, or one followed by punctuation such
     * as "two,", stays as it is. Repeated words share the space between them, so " one one "
     * becomes " 1 one ".
     */
    public static String normalizeNumberWords(String text) {
        return text.toLowerCase(Locale.ENGLISH)
                .replaceAll(" one ", " 1 ")
                .replaceAll(" two ", " 2 ")
                .replaceAll(" three ", " 3 ")
                .replaceAll(" four ", " 4 ")
                .replaceAll(" five ", " 5 ")
                .replaceAll(" six ", " 6 ")
                .replaceAll(" seven ", " 7 ")
                .replaceAll(" eight ", " 8 ")
                .replaceAll(" nine ", " 9 ")
                .replaceAll(" ten ", " 10 ");
    }

    /**
     * Adds up group 1 of every match in every paragraph. A group that does not parse counts as 0.
     * For example, paragraphs "6 targets" and "4 targets" give 10.
     */
    public static int sumMatches(Pattern regex, String... paragraphs) {
        int result = 0;
        for (String paragraph : paragraphs) {
            Matcher matcher = regex.matcher(paragraph);
            while (matcher.find()) {
                String value = matcher.group(1);
                result += NumberFormatter.parseIntOrDefault(value, 0);
            }
        }
        return result;
    }

    /**
     * Returns the value from the first paragraph that matches, or 0.0 when none does.
     */
    public static double firstMatchDouble(Pattern regex, String... paragraphs) {
        for (String paragraph : paragraphs) {
            Matcher matcher = regex.matcher(paragraph);
            if (matcher.find()) {
                String value = matcher.group(1);
                return NumberFormatter.parseDoubleOrDefault(value, 0.0);
            }
        }
        return 0.0;
    }

    /**
     * Does nothing for blank notes. Otherwise it overwrites scoreType, roundCount, countsTargets
     * and position, and for USPSA and ICORE also targets and sometimes tieBreak and fixedTime.
     */
    public static void parseStage(Match match, Stage stage, String stageNotes) {
        if (StringUtils.isBlank(stageNotes))
            return;

        // Checked against the raw notes before lowercasing, so the label must match its exact
        // case. A chrono stage returns without updateScores being called.
        if (stageNotes.contains(Stage.ScoreType.ScoreType_Chrono.label)) {
            stage.scoreType = Stage.ScoreType.ScoreType_Chrono;
            return;
        }

        stageNotes = normalizeNumberWords(stageNotes);
        // Replace dots between non-numbers with semicolons
        String replaced = stageNotes.replaceAll("(?<!\\d)\\.(?!\\d)", ";");
        // Splitting on newlines, commas and semicolons keeps the lazy patterns from matching
        // across clauses.
        String[] paragraphs = replaced.split("[\\n,;]");

        // The explicit "string N" label is searched in the whole normalized text. Pattern counting
        // over paragraphs is the fallback only when no label is found.
        int numberOfStrings = findStringCount(stageNotes);
        if (numberOfStrings == 0)
            numberOfStrings = StageScoreParser.sumMatches(stringCountPattern, paragraphs);

        int numberOfPoppers = StageScoreParser.sumMatches(popperPlatePattern, paragraphs);
        numberOfPoppers -= StageScoreParser.sumMatches(noShootPopperPattern, paragraphs);

        int numberOfTargets = StageScoreParser.sumMatches(targetCountPattern, paragraphs);
        numberOfTargets += sumMatches(targetLabelCountPattern, paragraphs);
        numberOfTargets -= StageScoreParser.sumMatches(movingTargetPattern, paragraphs);

        int numberOfRounds = StageScoreParser.sumMatches(roundCountPattern, paragraphs);
        numberOfRounds += StageScoreParser.sumMatches(scoredHitsPattern, paragraphs);

        int numberOfNoShoots = sumMatches(noShootTargetPattern, paragraphs);

        int rotationCount = StageScoreParser.sumMatches(rotationPattern, paragraphs);
        if (rotationCount > 0)
            stage.rawMode = rotationCount;

        Match.MatchType matchType = match.type;

        stage.scoreType = matchType.defaultScoreType;
        // passesScoreRule is evaluated after scoreType has been set to the match default, so this
        // ordering must stay.
        stage.roundCount = (numberOfStrings != 0) ? numberOfStrings : (stage.passesScoreRule() ? 1 : 0);
        // Taken from the default score type, before applyScoreType may change it.
        stage.countsTargets = stage.scoreType.scored;
        stage.position = numberOfPoppers;
        if (matchType == MatchType.USPSA_Pistol || matchType == MatchType.ICORE) {

            applyScoreType(match, stage, stageNotes);

            // Set up the target and round counts
            stage.targets.clear();
            // Counts run from 1 to numberOfTargets, and each target starts with one in
            // scoringType. A zero or negative target total leaves the list empty.
            for (int i = 0; i < numberOfTargets; ) {
                StageScore target = new StageScore();
                target.count = ++i;
                target.scoringType = 1;
                target.penalties = 0;
                stage.targets.add(target);
            }
            if (numberOfNoShoots > 0) {
                stage.tieBreak = true;
            }

            if (matchType == MatchType.USPSA_Pistol) {
                // calculate round counts based on point count
                int tempPointCount = sumMatches(pointsCountPattern, paragraphs);
                if (tempPointCount == 0) {
                    tempPointCount = sumMatches(pointsLabelPattern, paragraphs);
                }
                if (tempPointCount != 0) {
                    // Integer division, so 32 points gives 6 rounds. When points are given, this
                    // replaces the round total found from the text.
                    numberOfRounds = tempPointCount / 5;
                }
            }

            if (stage.scoreType == Stage.ScoreType.ScoreType_Fixed
                    || stage.scoreType == Stage.ScoreType.ScoreType_IcoreFixedTime) {
                double seconds = firstMatchDouble(secondsPattern, paragraphs);
                if (seconds > 0)
                    stage.fixedTime = seconds;
            }

            // Each target already holds one round, and poppers take one each. For example, 10
            // rounds with 2 poppers and 3 targets leaves 5.
            int remainingRoundCount = numberOfRounds - numberOfPoppers - numberOfTargets;

            // Spread the remaining rounds over the targets one at a time
            while (remainingRoundCount > 0 && numberOfTargets > 0) {
                // Round-robin over the targets. With 5 left over and 3 targets, the first pass
                // raises all three to 2 and the second raises the first two, giving 3, 3, 2.
                for (int i = 0; i < numberOfTargets; i++) {
                    stage.targets.get(i).scoringType += 1;
                    remainingRoundCount--;
                    if (remainingRoundCount == 0)
                        break;
                }
            }
        } else if (matchType == MatchType.IDPA) {
            stage.shotCount = numberOfTargets;
        }

        stage.updateScores(match);
    }

    /**
     * A USPSA pistol match tagged "ipsc" keeps its default score type. Otherwise the first keyword
     * in the match type's map that appears in the notes sets the score type, and match types
     * without a map keep whatever is already set.
     */
    public static void applyScoreType(Match match, Stage stage, String stageNotes) {
        MatchType matchType = match.type;
        if (matchType == MatchType.USPSA_Pistol && match.hasTag("ipsc"))
            return;

        Map<String, Stage.ScoreType> map = scoreTypesByMatchType.get(matchType);
        if (map == null)
            return;

        for (Map.Entry<String, Stage.ScoreType> entry : map.entrySet()) {
            if (stageNotes.contains(entry.getKey())) {
                stage.scoreType = entry.getValue();
                break;
            }
        }
    }


    /**
     * Create case-insensitive regex pattern from a raw string.
     */
    public static Pattern compile(String rawPattern) {
        return Pattern.compile(rawPattern, Pattern.CASE_INSENSITIVE);
    }

    /**
     * Searches from 10 down to 1, so "string 10" is found before "string 1", which is also part of
     * its text. Because indexOf must be greater than 0, an occurrence at the very start of the
     * text is not counted. Notes naming string 1 and string 3 give 3.
     */
    public static int findStringCount(String text) {
        for (int i = 10; i > 0; i--) {
            if (text.indexOf("string " + i) > 0)
                return i;
        }
        return 0;
    }
}
