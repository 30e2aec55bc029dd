package app.model;

import java.io.Serializable;

/** An image of a match that is downloaded into the match folder. */
public class MatchImage implements Serializable {
    public String url;

    /** The last path part of the url, without its query. */
    public String getFileName() {
        if (url == null) return null;
        String path = url;
        int query = path.indexOf('?');
        if (query >= 0) path = path.substring(0, query);
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
