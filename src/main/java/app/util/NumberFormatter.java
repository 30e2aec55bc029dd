/*
 * Formats, compares, rounds and parses numbers for text output. The fixed-decimal writers treat a
 * rounded double as a count of units of the last decimal place and insert the point by hand. The
 * other formatters round or truncate to one, two or four decimals, and String.format runs under
 * Locale.ENGLISH, so every output uses '.' as separator. The parse helpers return the given
 * default for any exception, null input included.
 */
package app.util;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

public class NumberFormatter {

    public static void writeFixedDecimal(Writer writer, double d, int decimals) throws IOException {
        // Writes round(d) as a fixed-point number with the last 'decimals' digits after the point.
        if (d == 0) {
            // Zero writes "0." followed by decimals zeros, e.g. decimals 2 gives "0.00"; the pad
            // string holds five zeros, so decimals above 5 make substring throw.
            writer.write("0.00000".substring(0, decimals + 2));
        } else {
            if (d < 0) writer.write('-');
            // d counts units of the last place: 1234.6 with decimals 2 rounds to 1235 and is
            // written as "12" "." "35", giving "12.35".
            long v = Math.abs(Math.round(d));
            String av = Long.toString(v);
            int digits = av.length();
            if (digits <= decimals) { // Left-pad with zeros:
                // With fewer digits than decimals, the prefix supplies "0." and the missing zeros:
                // 7 with decimals 3 writes "0.00" then "7", giving "0.007".
                writer.write("0.00000".substring(0, decimals + 2 - digits));
                writer.write(av);
            } else {
                writer.write(av.substring(0, digits - decimals)); // integer part
                writer.write('.');
                writer.write(av.substring(digits - decimals)); // fractional part
            }
        }
    }

    /**
     * Same algorithm as writeFixedDecimal for any Appendable, but exceptions are swallowed, so a
     * failing target ends with partial output and no error.
     */
    public static void appendFixedDecimal(Appendable writer, double d, int decimals) {
        try {
            if (d == 0) {
                writer.append("0.00000", 0, decimals + 2);
            } else {
                if (d < 0) writer.append('-');
                long v = Math.abs(Math.round(d));
                String av = Long.toString(v);
                int digits = av.length();
                if (digits <= decimals) { // Left-pad with zeros:
                    writer.append("0.00000", 0, decimals + 2 - digits);
                    writer.append(av);
                } else {
                    writer.append(av, 0, digits - decimals); // integer part
                    writer.append('.');
                    writer.append(av, digits - decimals, av.length()); // fractional part
                }
            }
        } catch (Exception ioe) { }
    }

    public static String toTenthsString(double v) {
        // The cast truncates toward zero rather than rounding: 3.27 becomes 32 and prints "3.2".
        long lv = (long)(v * 10);
        if (lv == 0) return "0.0";
        String av = Long.toString(lv);
        int digits = av.length();
        // The digit threshold counts the minus sign: -15 ("-15", 3 chars) prints "-1.5", while -5
        // falls to the "-0." branch and prints "-0.5".
        String frac = digits > (lv < 0 ? 2 : 1) ?
                av.substring(0, digits -1) + "." + av.substring(digits - 1)
                : (lv < 0 ? "-0." + av.substring(1) : "0." + av);
        return frac;
    }

    public static int compareInts(int v1, int v2) {
        return v1 < v2 ? -1 : (v1 == v2 ? 0 : 1);
    }

    public static int compareDoubles(double v1, double v2) {
        // A comparison involving NaN is neither less nor equal, so it returns 1.
        return v1 < v2 ? -1 : (v1 == v2 ? 0 : 1);
    }

    public static double roundToFourDecimals(double d) {
        // Example: 1.23456 scales to 12345.6, rounds to 12346 and returns 1.2346.
        return Math.round(d * 10000.0) / 10000.0;
    }

    public static double roundToTwoDecimals(double d) {
        return Math.round(d * 100.0) / 100.0;
    }

    public static double roundToOneDecimal(final double value) {
        return Math.round(value * 10.0) / 10.0;
    }

    public static String formatOneDecimal(double value) {
        return String.format(Locale.ENGLISH,"%.1f", roundToOneDecimal(value));
    }

    public static String formatTwoDecimals(double value) {
        return String.format(Locale.ENGLISH,"%.2f", roundToTwoDecimals(value));
    }

    public static String formatFourDecimals(double value) {
        return String.format(Locale.ENGLISH,"%.4f", roundToFourDecimals(value));
    }

    public static double parseDoubleOrDefault(String value, double defaultValue) {
        try {
            return Double.parseDouble(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static int parseIntOrDefault(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static long parseLongOrDefault(String value, long l) {
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
            return l;
        }
    }
}
