/*
 * Configuration entry with a key, title, override and notes. Titles fall back to the file-name
 * part of the key, and resolveValue prefers a non-blank override.
 */
package app.model;

import app.util.StringUtils;

public class Setting implements java.io.Serializable {
    /**
     * Static but not final, so these section names can be reassigned.
     */
    public static String rulesSection = "rules";
    public static String metaSection = "meta";
    public static String customSection = "custom";
    public static String DEFAULT_TYPE = "document";
    public String key;
    public String title;
    public String override;
    public String comment;
    public String note;

    public Setting() {
    }

    public Setting(Setting s) {
        key = s.key;
        title = s.title;
        override = s.override;
        comment = s.comment;
        note = s.note;
    }
    public String normalizedKey() {
        // Passes the key through StringUtils.extractFileNameFromUrl.
        return StringUtils.extractFileNameFromUrl(key);
    }

    public String resolveTitle() {
        return StringUtils.isBlank(title) ? normalizedKey() : title;
    }

    public String resolveValue() {
        // A non-blank override wins; otherwise the result is the same as resolveTitle. For
        // example, override " " with title "" gives normalizedKey().
        if (!StringUtils.isBlank(override)) {
            return override;
        } else {
            return StringUtils.isBlank(title) ? normalizedKey() : title;
        }
    }
}
