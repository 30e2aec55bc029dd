/*
 * Result node holding fixed text, with an optional label and highlight.
 */
package app.model;

public class TextNode extends ResultNode {
    public final String text;

    public TextNode(String text) {
        label = null;
        this.text = text;
    }

    public TextNode(String text, boolean highlighted) {
        label = null;
        this.text = text;
        this.highlighted = highlighted;
    }

    /**
     * A labelled node renders as "label:text" in joinNodes.
     */
    public TextNode(String label, String text) {
        this.label = label;
        this.text = text;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public boolean isVisible() {
        // Always visible, so joinNodes never skips it.
        return true;
    }
}
