/*
 * Converts HTML to its body's plain text with Jsoup, returning the input unchanged if parsing
 * throws.
 */
package app.util;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class HtmlUtils {
    public static String htmlToText(String html) {
        try {
            Document doc = Jsoup.parse(html);
            return doc.body().text();
        } catch (Throwable ignored) {
        }

        return html;
    }
}
