/*
 * Key/value pair with a creation timestamp.
 */
package app.model;

import app.util.StringUtils;
import java.io.Serializable;

public class TimedPair implements Serializable {
    public String key;
    public String value;
    public String createdAt;

    public TimedPair() {
    }

    public TimedPair(String key, String value) {
        this.key = key;
        this.value = value;
        // Only this constructor stamps createdAt; the no-argument one leaves it null.
        createdAt = StringUtils.nowTimestamp();
    }
}
