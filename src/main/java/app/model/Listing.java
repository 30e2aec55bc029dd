/*
 * Lightweight listing built from a Match. It has an enabled check and two orderings: by sort key,
 * newest first, and with a chosen title pinned ahead of a delegate ordering.
 */
package app.model;

import app.util.StringUtils;
import java.io.Serializable;
import java.util.Comparator;

public class Listing implements Serializable {
    public String title;
    public String city;
    public String state;
    public String sortKey;
    public Match.MatchType level;
    public String url;
    public Boolean enabled;
    public String photo;
    public boolean featured = false;
    public boolean archived = false;

    public Listing() {
    }

    /**
     * Copies Match fields into fields with other names: id to title, regId to city, name to state,
     * date to sortKey, type to level, nameFormat to url, secure to enabled, matchPassword to
     * photo, template to featured, library to archived.
     */
    public Listing(Match m) {
        title = m.id;
        city = m.regId;
        state = m.name;
        sortKey = m.date;
        level = m.type;
        url = m.nameFormat;
        enabled = m.secure;
        photo = m.matchPassword;
        featured = m.template;
        archived = m.library;
    }

    public boolean isEnabled() {
        // A null Boolean counts as disabled instead of failing on unboxing.
        return enabled != null && enabled;
    }

    /**
     * Sorts by sortKey in descending order, with null listings or null keys first. For example,
     * null vs "b" gives -1, and "a" vs "b" gives 1, so "b" sorts before "a".
     */
    public static final Comparator<Listing> bySortKey = new Comparator<Listing>() {
        @Override
        public int compare(Listing m1, Listing m2) {
            String key1 = (m1 == null ? null : m1.sortKey);
            String key2 = (m2 == null ? null : m2.sortKey);
            return key1 == null ? (key2 == null ? 0 : -1) : (key2 == null ? 1 : -key1.compareTo(key2));
        }
    };
    /**
     * Listings whose title matches the prefix sort ahead of all others and tie with each other;
     * the rest follow the delegate comparator. Both listings must be non-null.
     */
    public static class PrefixComparator implements Comparator<Listing> {
        public final String prefix;
        public final Comparator<Listing> del;

        public PrefixComparator(String prefix, Comparator<Listing> del) {
            this.prefix = prefix;
            this.del = del;
        }

        @Override
        public int compare(Listing o1, Listing o2) {
            boolean o1pref = StringUtils.equalsBlankAware(prefix, o1.title);
            boolean o2pref = StringUtils.equalsBlankAware(prefix, o2.title);
            if (o1pref && o2pref) return 0;
            if (o1pref) return -1;
            if (o2pref) return 1;
            return del.compare(o1, o2);
        }
    }
}
