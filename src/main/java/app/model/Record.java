/*
 * Record with code, name, category, source and ordered attributes, sorted by its sort key, newest
 * first.
 */
package app.model;

import java.io.Serializable;
import java.util.Comparator;
import java.util.LinkedHashMap;

public class Record implements Serializable {
    public String code;
    public String name;
    public String sortKey;
    /**
     * LinkedHashMap keeps attributes in insertion order when iterated.
     */
    public LinkedHashMap<String, String> attributes = new LinkedHashMap<>();
    public String category;
    public String source;

    /**
     * Sorts in descending order by sortKey, with null records or null keys first, the same rule as
     * Listing.bySortKey.
     */
    public static final Comparator<Record> bySortKey = new Comparator<Record>() {
        @Override
        public int compare(Record m1, Record m2) {
            String key1 = (m1 == null ? null : m1.sortKey);
            String key2 = (m2 == null ? null : m2.sortKey);
            return key1 == null ? (key2 == null ? 0 : -1) : (key2 == null ? 1 : -key1.compareTo(key2));
        }
    };

}
