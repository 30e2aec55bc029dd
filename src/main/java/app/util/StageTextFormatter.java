/*
 * Turns match, stage and shooter model data into display text for Android views. appendTextNodes
 * walks a tree of ResultNode objects recursively, building styled text with bold labels and colour
 * spans chosen through getRankColor or the shared AccessGate highlight colour. buildShooterLabel
 * produces a shooter's label and passes it to appendShooterInfo, which adds a coloured bracketed
 * summary of initials, division and first category. buildStageSummary builds a plain StringBuilder
 * describing a stage, choosing its wording by match type and score type, and uses appendSeparator
 * to join parts with "; ". The colour helpers parse stored hex strings and fall back to black.
 */
package app.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import java.util.AbstractCollection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import app.base.AccessGate;
import app.base.AppState;

import app.model.Division;
import app.model.Listing;
import app.model.Match;
import app.model.ResultNode;
import app.model.Shooter;
import app.model.Stage;
import app.model.StageScore;

import com.alvatec.ixvolia.R;

public class StageTextFormatter {

    /**
     * Appends each visible node as a bold "label:" followed by its text, its children and its
     * suffix, putting separator between nodes. Children are rendered recursively into a fresh
     * builder and appended, which carries their spans along. For node A (label "X", text "1") and
     * node B (text "2", children "c" and "d") with separator ", ", the result is "X:1, 2 (c, d)".
     * The same builder is returned after at most one trailing whitespace or non-breaking space is
     * removed.
     */
    public static SpannableStringBuilder appendTextNodes(SpannableStringBuilder result, List<ResultNode> nodes, String separator) {
        for (int i = 0; i < nodes.size(); i++) {
            ResultNode node = nodes.get(i);
            if (!node.isVisible()) {
                continue;
            }
            // No separator goes before index 0, into an empty builder, or after text that already
            // ends in a newline or non-breaking space, since those characters already break the
            // line or run.
            if (result.length() > 0 && i > 0) {
                char last = result.charAt(result.length()-1);
                if (last != '\n' && last != '\u00A0') {
                    result.append(separator);
                }
            }
            // Start of this node's output. Every span below covers from here to the current end,
            // so the separator is never styled, and because the end is exclusive, text appended
            // later is not pulled into the span.
            int ofs = result.length();
            if (node.label != null) {
                result.append(node.label).append(':');
                result.setSpan(new StyleSpan(Typeface.BOLD), ofs, result.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            String text = node.getText();
            if (text != null) { result.append(text); }
            if (node.children != null && !node.children.isEmpty()) {
                // With no text of its own, the children stand in its place; with text, the
                // children follow it in parentheses.
                if (text == null) {
                    result.append(appendTextNodes(new SpannableStringBuilder(), node.children, separator));
                } else {
                    result.append(" (").append(appendTextNodes(new SpannableStringBuilder(), node.children, separator)).append(")");
                }
            }
            if (node.suffix != null) {
                result.append(node.suffix);
            }
            // Severity 4 paints a background in the shared highlight colour. Any other non-zero
            // value picks a text colour from getRankColor, which returns gray for values it does
            // not list.
            if (node.severity != 0) {
                if (node.severity == 4) {
                    int color = AccessGate.highlightColor;
                    result.setSpan(new BackgroundColorSpan(color), ofs, result.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                } else {
                    int color = getRankColor(node.severity);
                    result.setSpan(new ForegroundColorSpan(color), ofs, result.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }
            if (node.highlighted) {
                result.setSpan(new StyleSpan(Typeface.BOLD), ofs, result.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }

        // Only one trailing character is trimmed, so a run of trailing spaces loses only its last
        // space.
        if (result.length() > 0) {
            int last = result.length()-1;
            char ch = result.charAt(last);
            if (Character.isWhitespace(ch) || ch == '\u00A0') {
                result = result.delete(last, last + 1);
            }
        }
        return result;

    }


    /**
     * Stored colours lack the leading '#', so one is prepended; for example, "1A2B3C" becomes
     * "#1A2B3C". A null value, or any string Color.parseColor rejects, yields black instead of
     * throwing.
     */
    public static int parseHexColor(String hexPref) {
        try {
            return hexPref == null ? Color.BLACK : Color.parseColor('#' + hexPref);
        } catch (Exception e) {
            return Color.BLACK;
        }
    }

    
    /**
     * Ranks 2, 3 and 5 map to fixed colours. Every other rank, including 0 and 4, falls back to
     * gray.
     */
    public static int getRankColor(int rank) {
        switch (rank) {
            case 2: return Color.parseColor("#388E3C");
            case 3: return Color.parseColor("#D32F2F");
            case 5: return Color.parseColor("#2F58D3");
            default:  return Color.GRAY;
        }
    }


    /**
     * Keeps the iteration order of categories so later scans follow it. Categories with no stored
     * colour map to black.
     */
    public static LinkedHashMap<String, Integer> buildColorMap(LinkedHashSet<String> categories, HashMap<String, String> categoryColors) {
        LinkedHashMap<String, Integer> colorMap = new LinkedHashMap<>();
        for (String cat : categories) {
            String hexPref = categoryColors.get(cat);
            colorMap.put(cat, parseHexColor(hexPref));
        }
        return colorMap;
    }


    /**
     * Precedence follows colorMap's order, not the order of divisions: the first map key found in
     * the set wins. A null set or no match gives black.
     */
    public static int firstMatchingColor(LinkedHashMap<String, Integer> colorMap, LinkedHashSet<String> divisions) {
        if (divisions != null) {
            for (Map.Entry<String, Integer> e : colorMap.entrySet()) {
                if (divisions.contains(e.getKey())) {
                    return e.getValue();
                }
            }
        }
        return Color.BLACK;
    }


    /**
     * When ifPrefix is set, the first four characters get the highlight background, so the label
     * needs at least four characters. The span is exclusive at its start, so inserting "(DQ) " at
     * index 0 afterwards shifts the span right along with the text it covers.
     */
    public static SpannableStringBuilder buildShooterLabel(Shooter shooter, Match match) {
        String str = shooter.buildLabel(match.type, match.nameFormat);
        SpannableStringBuilder sb = new SpannableStringBuilder(str);
        if (shooter.ifPrefix) {
            sb.setSpan(new BackgroundColorSpan(AccessGate.highlightColor), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (shooter.disqualifiedFlag) {
            sb.insert(0, "(DQ) ");
        }
        return StageTextFormatter.appendShooterInfo(sb, shooter, match);
    }


    /**
     * Appends " (initials/division/category)" and colours the whole bracket, starting at its
     * leading space. Initials come from toCamelInitials, so the name "john smith" gives "JS". The
     * division and category parts appear only when the match has divisions. A missing division
     * shows Division.INVALID's name. Only the first category the iterator returns is used, and it
     * is skipped when isBlank, which also rejects the literal "null".
     */
    public static SpannableStringBuilder appendShooterInfo(SpannableStringBuilder sb, Shooter shooter, Match match) {
        int ofs = sb.length();
        sb.append(" (").append(StringUtils.toCamelInitials(shooter.name));

        if (match.hasDivisions()) {
            sb.append('/').append((shooter.division != null ? shooter.division : Division.INVALID).displayName);
            AbstractCollection cats = shooter.categories;
            if (cats != null && !cats.isEmpty()) {
                String cat = (String)cats.iterator().next();
                if (!StringUtils.isBlank(cat)) {
                    sb.append('/').append(StringUtils.toCamelInitials(cat));
                }
            }
        }
        sb.append(')');

        // A division change for this match type switches the bracket to the separate changed-info
        // colour.
        int color = shooter.isDivisionChanged(match.type) ? AccessGate.changedInfoColor : AccessGate.infoColor;

        sb.setSpan(new ForegroundColorSpan(color), ofs, sb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return sb;
    }


    /**
     * Builds a one-line stage description whose layout depends on match type first and score type
     * second. Mixed and Combined matches show the description of the listing stored under the
     * stage key, or nothing if there is none. Chrono stages show only their score-type label.
     * Every other case may start with a count, may add the label, and then adds parts specific to
     * its type.
     */
    public static StringBuilder buildStageSummary(Context ctx, Match match, Stage stage) {
        int len;
        StringBuilder b = new StringBuilder();
        if (match.type == Match.MatchType.Mixed || match.type ==  Match.MatchType.Combined) {
            Listing listing = AppState.getMatches().get(stage.key);
            if (listing != null) {
                b.append(listing.level.describe(listing.state, listing.url));
            }
        } else if (stage.scoreType == Stage.ScoreType.ScoreType_Chrono) {
            b.append(stage.scoreType.label);
        } else {
            // b is still empty here, so len is 0 and appendSeparator adds "; " only after some
            // part has been written.
            len = b.length();

            // Precision-rifle stages start with the number of active targets, which is omitted
            // when zero; shots-limited stages start with shotCount.
            if (stage.scoreType == Stage.ScoreType.ScoreType_PrsPrecisionRifle) {
                int i = stage.countActiveTargets();
                if (i > 0) {
                    b.append(i).append(" ");
                }
            } else if (stage.scoreType == Stage.ScoreType.ScoreType_PrsShotsLimited) {
                b.append(stage.shotCount).append(" ");
            }

            // The score-type label is left out for the listed match types, for any match tagged
            // "ipsc", and for both Comstock score types.
            if (!(match.type == Match.MatchType.Time_Plus || match.type == Match.MatchType.IDPA || match.type == Match.MatchType.Steel_Challenge || match.type == Match.MatchType.NRA
                    || match.hasTag("ipsc"))) {
                if (stage.scoreType != Stage.ScoreType.ScoreType_Comstock && stage.scoreType != Stage.ScoreType.ScoreType_Comstock2) {
                    b.append(stage.scoreType.label);
                }
            }

            if (match.type == Match.MatchType.Time_Plus) {
                b.append(stage.roundCount).append(ctx.getString(R.string.stage_list_strings));

            } else if (match.type == Match.MatchType.IDPA) {
                if (stage.roundCount > 1) {
                    b.append(stage.roundCount).append(ctx.getString(R.string.stage_list_strings));
                }
                if (stage.position > 0) {
                    appendSeparator(b, len);
                    b.append(stage.position).append(ctx.getString(R.string.stage_list_steel));
                }
                if (stage.shotCount > 0) {
                    appendSeparator(b, len);
                    b.append(stage.shotCount).append(ctx.getString(R.string.stage_list_targets));
                }

            } else if (match.type == Match.MatchType.Steel_Challenge) {	
                // Shows scored strings over total strings. With roundCount 5 and multiplier 1 this
                // gives "4/5" plus the strings text, then "; " and fixedTime to two decimals with
                // the seconds text.
                if (stage.roundCount > 1 && stage.multiplier > 0) {
                    b.append(stage.roundCount - stage.multiplier);
                } else {
                    b.append(stage.roundCount);
                }
                b.append('/').append(stage.roundCount).append(ctx.getString(R.string.stage_list_strings));
                b.append("; ").append(NumberFormatter.formatTwoDecimals(stage.fixedTime)).append(ctx.getString(R.string.stage_list_sec));

            } else if (match.type == Match.MatchType.Time_Plus_Points) {	
                if (stage.roundCount > 1) {
                    appendSeparator(b, len);
                    b.append(stage.roundCount).append(ctx.getString(R.string.stage_list_strings));
                }
                if (stage.scoreType == Stage.ScoreType.ScoreType_TimePlus_UPL) {
                    int c = stage.countActiveTargets();
                    if (c > 0) {
                        appendSeparator(b, len);
                        b.append(c).append(ctx.getString(R.string.stage_list_targets));
                    }
                }
                // With timeMode 0, the points text appears only for a non-zero timePlusCap;
                // otherwise the best-time text is filled in with timeMode. Neither is preceded by
                // a separator.
                if (stage.timeMode == 0) {
                    b.append(stage.timePlusCap == 0 ? "" : ctx.getString(R.string.stage_list_points, Integer.toString(stage.timePlusCap)) );

                } else {
                    b.append(ctx.getString(R.string.stage_list_best_time, Integer.toString(stage.timeMode)));

                }

            } else if (match.type == Match.MatchType.USPSA_Pistol || match.type == Match.MatchType.ICORE) {	
                // Unlike the Steel_Challenge branch, the scored count is shown only when
                // multiplier exceeds 1. So roundCount 6 with multiplier 2 gives "4/6", multiplier
                // 1 gives "6/6", and roundCount 1 gives just "1".
                if (stage.scoreType == Stage.ScoreType.ScoreType_IcoreSteel) {
                    appendSeparator(b, len);
                    if (stage.roundCount > 1) {
                        if (stage.multiplier > 1) {
                            b.append(stage.roundCount - stage.multiplier);
                        } else {
                            b.append(stage.roundCount);
                        }
                        b.append('/');
                    }
                    b.append(stage.roundCount).append(ctx.getString(R.string.stage_list_strings));
                    b.append("; ").append(NumberFormatter.formatTwoDecimals(stage.fixedTime)).append(ctx.getString(R.string.stage_list_sec));
                } else {
                    appendSeparator(b, len);
                    // substring(1) drops the first character of the formatted rounds string before
                    // it is written. The points string follows with no separator.
                    b.append(ctx.getString(R.string.stage_list_rounds, Integer.toString(stage.scoreTotal)).substring(1));
                    b.append(ctx.getString(R.string.stage_list_points, Integer.toString(stage.pistolScore)));
                    if (stage.roundCount > 1) {
                        b.append("; ").append(stage.roundCount).append(ctx.getString(R.string.stage_list_strings));
                    }
                    // A fixed time is shown only for the two fixed score types, and only when it
                    // is positive.
                    if (stage.scoreType == Stage.ScoreType.ScoreType_Fixed || stage.scoreType == Stage.ScoreType.ScoreType_IcoreFixedTime) {
                        if (stage.fixedTime > 0) {
                            b.append("; ").append(NumberFormatter.formatTwoDecimals(stage.fixedTime)).append(ctx.getString(R.string.stage_list_sec));
                        }
                    }
                }
            } else if (match.type == Match.MatchType.PRS) {
                // The penalty is the sum of bonus over targets whose scored flag is false. It is
                // shown with the points text only when positive; unscored bonuses 0.5 and 1.25
                // give a penalty of 1.75.
                if (stage.scoreType == Stage.ScoreType.ScoreType_PrsPrecisionRifle) {
                    double penalty = 0.0; 
                    for (int i = 0; i < stage.targets.size(); i++) {
                        StageScore t = stage.targets.get(i);
                        if (!t.scored) {
                            penalty += t.bonus;
                        }
                    }
                    if (penalty > 0) {
                        b.append(ctx.getString(R.string.stage_list_points, NumberFormatter.formatTwoDecimals(penalty)));
                    }
                }
                if (stage.countsTargets) {
                    appendSeparator(b, len);
                    b.append(ctx.getString(R.string.stage_list_time_required));
                }
                if (stage.customNameEnabled) {
                    appendSeparator(b, len);
                    b.append(ctx.getString(R.string.stage_edit_skills));
                }
            } else if (match.type == Match.MatchType.NRA) {
                // NRA lists the size of secondaryTargets with the targets text, then the rounds
                // text for scoreTotal. The time-required text needs both countsTargets and a
                // positive roundCount.
                appendSeparator(b, len);
                b.append(stage.secondaryTargets.size()).append(ctx.getString(R.string.stage_list_targets));
                b.append(ctx.getString(R.string.stage_list_rounds, Integer.toString(stage.scoreTotal)));
                if (stage.countsTargets && stage.roundCount > 0) {
                    b.append("; ");
                    b.append(ctx.getString(R.string.stage_list_time_required));
                }
            }
        }
        return b;
    }


    /**
     * Adds "; " only if b has grown past len, the length before this summary's parts began, so the
     * first part never gets a separator in front of it.
     */
    public static void appendSeparator(StringBuilder b, int len) {
        if (b.length() > len) {
            b.append("; ");
        }
    }


}
