/*
 * Immutable pair of a field name and a map of properties keyed by Class. Two descriptors are equal
 * when both the name and the property map are equal, and hashCode combines the same two parts so
 * hashing agrees with equals.
 */
package encoding;

import java.util.Collections;
import java.util.Map;

public final class FieldDescriptor {
    public final String name;

    public final Map<Class<?>, Object> properties;

    public FieldDescriptor(String name, Map<Class<?>, Object> properties) {
        this.name = name;
        this.properties = properties;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof FieldDescriptor)) return false;

        FieldDescriptor descriptor = (FieldDescriptor) other;

        return name.equals(descriptor.name) && properties.equals(descriptor.properties);
    }

    @Override
    public int hashCode() {
        // Combines the name hash times 31 with the map hash; both parts are also compared in
        // equals.
        return name.hashCode() * 31 + properties.hashCode();
    }

    @Override
    public String toString() {
        // Shows only the property values, not their Class keys.
        return "FieldDescriptor{" +
                "name=" + name +
                ", properties=" + properties.values() +
                "}";
    }

    public static FieldDescriptor of(final String name) {
        // The empty map makes this descriptor equal to any other descriptor with the same name and
        // no properties.
        return new FieldDescriptor(name, Collections.<Class<?>, Object>emptyMap());
    }

    public String getName() {
        return name;
    }
}
