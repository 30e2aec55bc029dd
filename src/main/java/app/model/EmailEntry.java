package app.model;

import java.io.Serializable;

/** One entry of a named e-mail list. */
public class EmailEntry implements Serializable {
    public String key;
    public String value;
}
