/*
 * Shared string, date and validation helpers. Dates go through per-thread SimpleDateFormat
 * instances, because SimpleDateFormat keeps mutable state and cannot be shared between threads.
 * Some formats are pinned to GMT or UTC while others use the device time zone, so parsing with one
 * and formatting with another shifts the clock time. Several helpers treat null and the literal
 * string "null" alike as missing. The validators return either the input unchanged or a default
 * the caller supplies; the remaining methods escape, encode, hash, compare or join strings.
 */
package app.util;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

public class StringUtils {

	/**
	 * Full timestamps with milliseconds, read and written in GMT; parseTimestamp, formatTimestamp
	 * and nowTimestamp all use this format. Each thread gets its own instance on its first get().
	 */
	public static final ThreadLocal<SimpleDateFormat> timestampFormatMs = new ThreadLocal<SimpleDateFormat>() {
	    @Override protected SimpleDateFormat initialValue() {
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
	        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
	        return sdf;
	    }
	};

    /**
     * No time zone is set, so minutes are rendered in the device's default zone.
     */
    public static final ThreadLocal<SimpleDateFormat> minuteFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        }
    };

    /**
     * Same pattern as secondFormat, but fixed to UTC instead of the default zone.
     */
    public static final ThreadLocal<SimpleDateFormat> utcSecondFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override protected SimpleDateFormat initialValue() {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            return sdf;
        }
    };

    public static final ThreadLocal<SimpleDateFormat> secondFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        }
    };

    /**
     * Date and time with no separator between them, in GMT; parseTimestamp falls back to this
     * format.
     */
    public static final ThreadLocal<SimpleDateFormat> compactFormat = new ThreadLocal<SimpleDateFormat>() {
	  	@Override protected SimpleDateFormat initialValue() {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss.SSS", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
	    	return f;
	    }
    };

    public static final ThreadLocal<SimpleDateFormat> slashDateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override protected SimpleDateFormat initialValue() {
	    	return new SimpleDateFormat("yyyy/MM/dd", Locale.US);
	    }
    };

    /**
     * Plain dates in the default zone, used by parseDate and formatDate.
     */
    public static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        }
    };

    /**
     * Month first, then day and year; parseUsDate reads input with this format.
     */
    public static final ThreadLocal<SimpleDateFormat> usDateFormat  = new ThreadLocal<SimpleDateFormat>() {
        @Override protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("MM-dd-yyyy", Locale.US);
        }
    };

    /**
     * \p{Mn} matches nonspacing combining marks, which NFD decomposition splits off accented
     * letters.
     */
    public static final Pattern diacriticPattern = Pattern.compile("\\p{Mn}");

    /* Поддержка латиноязычных особых символов */

    public static String stripDiacritics(String text) {
        // NFD turns "é" into "e" plus a combining accent, and removing the marks leaves "e".
        // Letters with no decomposition, such as those written with a stroke, survive that step,
        // so the chained replace calls map them, in lower and upper case, to plain ASCII letters.
        return diacriticPattern
                .matcher(Normalizer.normalize(text, Normalizer.Form.NFD))
                .replaceAll("")
                .replace('\u0105', 'a')
                .replace('\u0107', 'c')
                .replace('\u0111', 'd')
                .replace('\u0119', 'e')
                .replace('\u0142', 'l')
                .replace('\u0144', 'n')
                .replace('\u00F3', 'o')
                .replace('\u015B', 's')
                .replace('\u017C', 'z')
                .replace('\u017A', 'z')
                .replace('\u0104', 'A')
                .replace('\u0106', 'C')
                .replace('\u0110', 'D')
                .replace('\u0118', 'E')
                .replace('\u0141', 'L')
                .replace('\u0143', 'N')
                .replace('\u00D3', 'O')
                .replace('\u015A', 'S')
                .replace('\u017B', 'Z')
                .replace('\u0179', 'Z');
    }

    /**
     * Removes whitespace, non-breaking spaces and also '|', because the character class lists '|'
     * literally. It then turns both kinds of slash into '_', so "my file/a\b" becomes
     * "myfile_a_b".
     */
    public static String sanitizeFileName(String input) {
        return input
                .replaceAll("[\\s|\\u00A0]", "")
                .replaceAll("/", "_")
                .replaceAll("\\\\", "_");
    }

	/**
	 * Only angle brackets are replaced; '&' and quotes pass through, and null stays null.
	 */
	public static String escapeAngleBrackets(String s) {
		return s == null ? null : s.replace("<", "&lt;").replace(">", "&gt;");
	}
	
    /**
     * Returns 40 lowercase hex digits of the SHA-1 digest of the UTF-8 bytes. If getting the
     * digest or the encoding throws, the exception is swallowed and a random UUID string is
     * returned, which differs on every call.
     */
    public static String sha1Hex(String value) {
		try {
			return bytesToHex(MessageDigest.getInstance("SHA1").digest(value.getBytes("utf-8")));
		} catch (Exception ignored) {
		}
		return UUID.randomUUID().toString();
	}
	
    /**
     * Parses with the GMT millisecond format and rewrites the result with minuteFormat in the
     * default zone, so the minutes shown follow the device zone. A 19-character value without
     * milliseconds gets ".000" appended; anything that cannot be parsed is returned unchanged.
     */
    public static String reformatTimestamp(String timestamp) {
    	if (timestamp == null) return null;

    	// надёжный парс: если меньше 23 символов, считаем, что миллисекунд просто нет
        String normalized = timestamp.length() < 23 ? timestamp + ".000" : timestamp;
        Date date = parseTimestamp(normalized);

        if (date != null) {
            return minuteFormat.get().format(date);
        }
        return timestamp;
	}

    /**
     * Returns null for null input or when neither format parses. Only a ParseException from the
     * first format triggers the compact fallback, which receives the unpadded string.
     */
    public static Date parseTimestamp(String timestamp) {
        try {
            if (timestamp != null) {
                // 23 is the length of the millisecond pattern, so shorter values get ".000"
                // appended before parsing.
                return timestampFormatMs.get().parse(timestamp.length() < 23 ? timestamp + ".000" : timestamp);
            }
        }
        catch (ParseException pe) {
            try { // на случай, если поля "2022-10-24" и "10:29:16.67" объединились в строку
                return compactFormat.get().parse(timestamp);
            }
            catch (ParseException ignore) {
            }
        }
        return null;
    }

    /**
     * Builds initials. Every digit and every uppercase letter is kept. A lowercase letter is kept,
     * uppercased, only when it is the first letter at the start or after a character that is
     * neither letter nor digit. So "john smith" gives "JS", "McDonald" gives "MD", and "a1b" gives
     * "A1", because a digit does not start a new word. Null gives "?".
     */
    public static String toCamelInitials(String input) {
        if (input == null) {
            return "?";
        }
        StringBuilder result = new StringBuilder();
        boolean upperCaseNext = true; // Триггер нового слова

        for (int i = 0; i < input.length(); i++) {
            char currentChar = input.charAt(i);

            if (Character.isDigit(currentChar)) {
                result.append(currentChar);

            } else if (Character.isLetter(currentChar)) {
                if (Character.isUpperCase(currentChar)) {
                    result.append(currentChar);
                } else if (upperCaseNext) {
                    result.append(Character.toUpperCase(currentChar));
                }
                upperCaseNext = false;

            } else {
                upperCaseNext = true;
            }
        }
        return result.toString();
    }

    public static String newUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Concatenates each char's hex code with no padding or separator, so 'A' gives "41" and '\n'
     * gives "a". Because the widths vary, the output cannot be split back into characters.
     */
    public static String toHexCodes(String s) {
        char[] cc = s.toCharArray();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < cc.length; i++) {
        	b.append(Integer.toHexString(cc[i]));
        }
        return b.toString();
    }
    
	/**
	 * Edit distance kept in two rows of the dynamic-programming table, so memory grows only with
	 * b's length. v0 holds the distances from the first i characters of a to every prefix of b,
	 * and each new cell takes the cheapest of deletion, insertion or substitution. "kitten" and
	 * "sitting" give 3.
	 */
	public static int levenshteinDistance(String a, String b) {
        if (a.equals(b)) {
        	return 0;
        }
        if (a.length() == 0) {
        	return b.length();
        }
        if (b.length() == 0) {
        	return a.length();
        }

        int[] v0 = new int[b.length() + 1];
        int[] v1 = new int[b.length() + 1];

        for (int i = 0; i < v0.length; i++) {
        	v0[i] = i;
        }

        for (int i = 0; i < a.length(); i++) {
        	v1[0] = i + 1;
            for (int j = 0; j < b.length(); j++) {
                int substitutionCost = (a.charAt(i) == b.charAt(j)) ? 0 : 1;
                v1[j + 1] = Math.min(Math.min(v0[j + 1] + 1, v1[j] + 1), v0[j] + substitutionCost);
            }
            // After the swap, v0 holds the row just computed, which is why the final answer is
            // read from v0.
            int[] tmp = v0;
            v0 = v1;
            v1 = tmp; // swap
        }
        return v0[b.length()];
    }

    /**
     * The literal string "null" counts as blank, but a whitespace-only string does not.
     */
    public static boolean isBlank(String s) {
        return s == null || s.length() == 0 || "null".equals(s);
    }

	/**
	 * Both nullable-equality helpers treat two nulls as equal and null against a non-null value as
	 * unequal.
	 */
	public static boolean equalsNullSafe(String s1, String s2) {
		if (s2 == null) {
			return s1 == null;
		}
		return s2.equals(s1);
	}
	
	public static boolean equalsNullable(Object s1, Object s2) {
		if (s1 == null) {
			return s2 == null;
		}
		return s1.equals(s2);
	}

    /**
     * Any two blank values, such as null and "null" or "", compare as equal.
     */
    public static boolean equalsBlankAware(String first, String second) {
        if (isBlank(first)) {
            return isBlank(second);
        }
        return first.equals(second);
    }

    /**
     * URLEncoder uses form encoding, which leaves '*' as is and turns spaces into '+'; the extra
     * replace percent-encodes '*'. Java guarantees UTF-8 support, so the wrapped exception is not
     * expected.
     */
    public static String urlEncodeStrict(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8")
                    .replaceAll("\\*", "%2A");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * '&' is replaced first so that the entities added by the later replacements are not escaped a
     * second time. Null yields an empty string.
     */
    public static String escapeHtml(String html) {
        return html == null ? "" : html
                .replaceAll("&", "&amp;")
                .replaceAll("\"", "&quot;")
                .replaceAll(">", "&gt;")
                .replaceAll("<", "&lt;");
    }

    public static String formatTimestamp(Date date) {
        return timestampFormatMs.get().format(date);
    }

    public static String formatDate(Date date) {
        return date == null ? null : dateFormat.get().format(date);
    }

    /**
     * Current time in GMT with milliseconds, the same shape parseTimestamp reads.
     */
    public static String nowTimestamp() {
        return timestampFormatMs.get().format(new Date());
    }

    /**
     * True when b sorts after a as a string. A missing a (null or "null") counts as earlier than
     * any present b, and a missing b is never later. For equal-width timestamps from
     * timestampFormatMs, string order matches time order.
     */
    public static boolean isLaterThan(String a, String b) {
        if (a == null || "null".equals(a)) {
            return b != null && !"null".equals(b);
        }
        if (b == null || "null".equals(b)) {
            return false;
        }
        return b.compareTo(a) > 0;
    }

    /**
     * Null sorts before any value. Two non-null values compare in reverse string order, because b
     * is compared to a.
     */
    public static int compareNullable(String a, String b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        if (b == null) {
            return 1;
        }
        return b.compareTo(a);
    }

    /**
     * Returns value only if every character is a digit. An empty string passes, while a sign or a
     * decimal point gives the default.
     */
    public static String digitsOr(String defaultValue, String value) {
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isDigit(value.charAt(i))) {
                return defaultValue;
            }
        }
        return value;
    }

    /**
     * An empty string passes as is. Otherwise anything Double.parseDouble accepts passes,
     * including surrounding whitespace, exponents and "NaN"; null and non-numbers give the
     * default.
     */
    public static String numericOr(String defaultValue, String value) {
        if ("".equals(value)) {
            return value;
        }
        try {
            Double.parseDouble(value);
            return value;
        } catch (Exception ex) {
            return defaultValue;
        }
    }

	/**
	 * Requires all digits and, for non-empty input, a value no greater than maxValue: with
	 * maxValue 100, "42" passes and "150" gives the default. Digit strings too large for an int
	 * also give the default through the caught NumberFormatException.
	 */
	public static String digitsOrAtMost(String defaultValue, String s, int maxValue) {
    	for (int i = 0; i < s.length(); i++) {
    		if (!Character.isDigit(s.charAt(i))) {
    			return defaultValue;
    		}
    	}
		try {
			// Integer.parseInt() throws for empty string
			return s.length() == 0 || Integer.parseInt(s) <= maxValue ? s : defaultValue;
		}
		catch (Exception ignore) {
		}
		return defaultValue;
    }

    /**
     * Each byte yields two lowercase hex digits. Masking with 0x0f after the shift keeps sign
     * extension out, so byte -1 gives "ff". Null gives an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
    	final String chars = "0123456789abcdef";
    	StringBuilder ret = new StringBuilder();
    	if (bytes != null) {
    		for (int i = 0; i < bytes.length; i++) {
    			int v = bytes[i];
    			ret.append(chars.charAt((v >> 4) & 0x0f));
    			ret.append(chars.charAt(v & 0x0f));
    		}
    	}
    	return ret.toString();
    }
    
    /**
     * Three file-sharing URL forms are recognised by prefix, and each returns the identifier that
     * follows, cut at '/' or '&'. Any other URL is parsed as a URI, with spaces escaped first so
     * parsing accepts them, and the last path segment is returned. getPath decodes escapes, so
     * "%20" comes back as a space. A trailing '/' gives an empty string, and a failure, such as a
     * URI with no path, gives null.
     */
    public static String extractFileNameFromUrl(String url) {
        if (url == null) {
            return null;
        }

        try {
            if (url.startsWith("https://drive.google.com/file/d/")) {
            	return extractAfterPrefix(url, "https://drive.google.com/file/d/", '/');
            }
            if (url.startsWith("https://drive.google.com/uc?id=")) {
                return extractAfterPrefix(url, "https://drive.google.com/uc?id=", '&');
            }
            if (url.startsWith("https://drive.usercontent.google.com/download?id=")) {
                return extractAfterPrefix(url, "https://drive.usercontent.google.com/download?id=", '&');
            }

            String path = new URI(url.replaceAll(" ", "%20")).getPath();
            int ofs = path.lastIndexOf('/');

            if (ofs > -1) {
                return path.substring(ofs + 1);
            } else if (!isBlank(path)) {
                return path;
            }
        } catch (Exception ignore) {
        }
        return null;

    }

    public static String joinComma(Collection<?> collection) {
        return join(collection, ",");
    }

    /**
     * A null or empty collection gives an empty string, and a single element is returned through
     * toString directly. Otherwise delim goes between elements, so [1, 2, 3] with "," gives
     * "1,2,3".
     */
    public static String join(Collection<?> collection, String delim) {
        if (collection == null) {
            return "";
        }
        if (collection.size() == 1) {
            return collection.iterator().next().toString();
        }
        StringBuilder b = new StringBuilder();
        String separator = "";
        for (Object obj : collection) {
            b.append(separator).append(obj);
            separator = delim;
        }
        return b.toString();
    }

	/**
	 * A lone "-" passes; any other value is checked the way numericOr checks it.
	 */
	public static String dashOr(String defaultValue, String s) {
        if ("-".equals(s)) {
            return s;
        }
        return numericOr(defaultValue, s);
    }

    /**
     * Expects url to begin with prefix, because only the prefix's length is used, not its content.
     * Without the delimiter, the rest of the string is returned.
     */
    public static String extractAfterPrefix(String url, String prefix, char delimiter) {
        int startIndex = prefix.length();
        int endIndex = url.indexOf(delimiter, startIndex);

        if (endIndex == -1) { // Если разделитель не найден, берем всё до конца строки
            return url.substring(startIndex);
        } else { // Иначе берем текст до разделителя
            return url.substring(startIndex, endIndex);
        }
    }

	/**
	 * Reads input as MM-dd-yyyy in the default zone; null or unparseable input gives null.
	 */
	public static Date parseUsDate(String yyyyMmDd) {
		try {
			if (yyyyMmDd != null) {
				return usDateFormat.get().parse(yyyyMmDd);
			}
		}
		catch (ParseException ignore) {
		}
		return null;
	}

	public static Date parseDate(String yyyyMmDd) {
		try {
			if (yyyyMmDd != null) {
				return dateFormat.get().parse(yyyyMmDd);
			}
		}
		catch (ParseException ignore) {
		}
		return null;
	}

	public static String formatSlashDate(Date date) {
		return date == null ? null : slashDateFormat.get().format(date);
	}

	/**
	 * Quotes only values that contain a comma, double quote or newline, doubling any inner quotes,
	 * so a"b becomes "a""b".
	 */
	public static String quoteCsv(String s) {
		if (!(s.indexOf(',') > -1 || s.indexOf('\"') > -1 || s.indexOf('\n') > -1)) {
			return s;
		}
		return '"' + s.replace("\"", "\"\"") + '"';
	}
}
