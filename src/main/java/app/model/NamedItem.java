/*
 * Base for items identified by a name and carrying a flag. Equality ignores case, and the hash is
 * computed on the lower-cased name to stay consistent with it.
 */
package app.model;

import java.util.Locale;

public abstract class NamedItem implements java.io.Serializable {
    public String name;
    public boolean flagged = false;

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The exact-class check means a Category and a Zone with the same name are never equal.
        if (getClass() != obj.getClass())
            return false;
        NamedItem other = (NamedItem) obj;
        if (name == null) {
            return other.name == null;
        } else return name.equalsIgnoreCase(other.name);
    }

    @Override
    public int hashCode() {
        // Lower-casing with the English locale makes names that differ only in ASCII case hash
        // alike, matching equalsIgnoreCase.
        return 31 + (name == null ? 0 : name.toLowerCase(Locale.ENGLISH).hashCode());
    }

    @Override
    public String toString() {
        return name;
    }
}
