/*
 * Tree of labelled result fragments that joinNodes renders into one string. Chainable setters mark
 * highlight, severity (1 worst, 2 slow, 3 fatal or critical), suffix and children. Subclasses
 * supply the text and the visibility.
 */
package app.model;

import app.util.StringUtils;
import java.util.List;

public abstract class ResultNode {
    public String label;
    public boolean highlighted;
    public int severity;
    public List<ResultNode> children;
    public String suffix;

    /**
     * Renders each visible node as label, ":" and text, then its children joined by spaces, then
     * its suffix. For example, label "A", text "1.2" and children "x" and "y" give "A:1.2 (x y)".
     */
    public static String joinNodes(List<ResultNode> nodes, String sep, boolean ignoreVisible) {
        StringBuilder sb = new StringBuilder();
        // With an HTML line-break separator, labels have their angle brackets escaped.
        boolean nl = "<br/>".equals(sep);
        for (int i = 0; i < nodes.size(); i++) {
            // The separator goes before a node only when output exists, and it is skipped if the
            // previous node's text ends with a newline, even when that previous node was not
            // rendered.
            if (sb.length() > 0 && i > 0) {
                String prevText = nodes.get(i - 1).getText();
                if (prevText == null || ! prevText.endsWith("\n")) sb.append(sep);
            }
            ResultNode rnode = nodes.get(i);
            if (ignoreVisible || rnode.isVisible()) {
                if (rnode.label != null) {
                    String ltx = rnode.label;
                    sb.append(nl ? StringUtils.escapeAngleBrackets(ltx) : ltx);
                    // Severity 1 tags the label as the worst.
                    if (rnode.severity == 1) sb.append("(worst)");
                    sb.append(":");
                }
                String text = rnode.getText();
                if (text != null) sb.append(text);
                if (rnode.children != null && ! rnode.children.isEmpty()) {
                    // Children of a node without text are appended bare; with text they are
                    // wrapped in parentheses.
                    if (text == null) {
                        sb.append(joinNodes(rnode.children, " ", ignoreVisible));
                    } else {
                        sb.append(" (");
                        sb.append(joinNodes(rnode.children, " ", ignoreVisible));
                        sb.append(")");
                    }
                }
                if (rnode.suffix != null) sb.append(rnode.suffix);
            }
        }
        return sb.toString();
    }
    /**
     * Setters return this, so calls can be chained.
     */
    public ResultNode setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
        return this;
    }
    public ResultNode setSeverity(int severity) {
        this.severity = severity;
        return this;
    }
    /** A split after the stage time ran out is highlighted. */
    public ResultNode markOverTime(boolean overTime) {
        return overTime ? setHighlighted(true) : this;
    }
    /** A slow split gets severity 2. */
    public ResultNode markSlow(boolean slow) {
        return slow ? setSeverity(2) : this;
    }
    /**
     * Always overwrites severity, resetting it to 0 when false, unlike markSlow, which leaves it
     * unchanged.
     */
    public ResultNode markWorst(boolean isWorst) {
        return setSeverity(isWorst ? 1 : 0);
    }
    public ResultNode markFatal() {
        return setSeverity(3);
    }
    /**
     * Like markWorst, false clears any earlier severity to 0.
     */
    public ResultNode setCritical(boolean isCritical) {
        return setSeverity(isCritical ? 3 : 0);
    }
    public ResultNode setSuffix(String suffix) {
        this.suffix = suffix;
        return this;
    }
    public ResultNode setChildren(List<ResultNode> children) {
        this.children = children;
        return this;
    }
    @Override
    public String toString() {
        // Null label or text show as "null".
        return label + ":" + getText();
    }

    public abstract String getText();

    public abstract boolean isVisible();
}
