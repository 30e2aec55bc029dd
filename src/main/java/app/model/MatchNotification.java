/*
 * Value/label pair for a match notification, ordered by value. Equality and hashing use both
 * fields.
 */
package app.model;

import app.util.StringUtils;
import java.util.Comparator;

public class MatchNotification implements java.io.Serializable {
    public String value;
    public String label;

    public MatchNotification() {
    }

    public static final Comparator<MatchNotification> byValue = new Comparator<MatchNotification>() {
        @Override
        public int compare(MatchNotification o1, MatchNotification o2) {
            // A null notification compares as if its value were null, and
            // StringUtils.compareNullable orders the values.
            return StringUtils.compareNullable(o1 == null ? null : o1.value, o2 == null ? null : o2.value);
        }
    };

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MatchNotification other = (MatchNotification) obj;
        // Label and value must both match, and two nulls count as equal for each field.
        if (label == null) {
            if (other.label != null)
                return false;
        } else if (!label.equals(other.label))
            return false;
        if (value == null) {
            return other.value == null;
        } else return value.equals(other.value);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same two fields as equals. For example, with both null the result is 31 × (31 ×
        // 1 + 0) + 0 = 961.
        result = prime * result + (label == null ? 0 : label.hashCode());
        result = prime * result + (value == null ? 0 : value.hashCode());
        return result;
    }

}
