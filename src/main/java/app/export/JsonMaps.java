/*
 * Converts between JSON text and nested maps and lists using Jackson's streaming parser and
 * generator, and provides small predicate objects for picking maps out of lists. Reading starts at
 * readMap or readMapFromString, which consume the root object through readRootObject. From there
 * readObject and readArray recurse into each other for nested containers and store every scalar as
 * its text. Writing runs the other way: toJsonString passes the map to writeObject, which calls
 * writeValue for each entry, and writeValue recurses into writeObject or writeArray. The Filter
 * instances read fields through getValue, so a blank string counts as missing.
 */
package app.export;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import lombok.SneakyThrows;

import app.util.IoUtils;
import app.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class JsonMaps {
    /**
     * Predicate over one item, with subclasses supplying test. The shared filters below are
     * stateless, so one instance can be reused by many callers.
     */
    public static abstract class Filter<T> {
        public abstract boolean test(T item);

        /**
         * The combined filter evaluates this filter first and calls other only when this one
         * passed, so other never sees items that this filter rejected.
         */
        public Filter<T> and(Filter<T> other) {
            return new Filter<T>() {
                @Override
                public boolean test(T item) {
                    return Filter.this.test(item) && other.test(item);
                }
            };
        }
    }

    /**
     * Single factory shared by every parser and generator created in this class.
     */
    public static final JsonFactory jsonFactory = new JsonFactory();

    /**
     * Matches when documentName contains "stage" in any case, for example "Stage 3 Brief". The
     * field is cast to String, and a missing or blank name gives false.
     */
    public static final Filter<Map<String, ?>> stageDocumentFilter = new Filter<Map<String, ?>>() {
        @Override
        public boolean test(Map<String, ?> remaining) {
            String documentName = (String) getValue(remaining, "documentName");
            if (documentName != null) {
                String lower = documentName.toLowerCase(Locale.ENGLISH);
                if (lower.contains("stage"))
                    return true;
            }
            return false;
        }
    };
    public static final Filter<Map<String, ?>> diagramOrBriefFilter = new Filter<Map<String, ?>>() {
        @Override
        public boolean test(Map<String, ?> remaining) {
            String documentName = (String) getValue(remaining, "documentName");
            if (documentName != null) {
                String lower = documentName.toLowerCase(Locale.ENGLISH);
                if (lower.contains("diagram") || lower.contains("brief"))
                    return true;
            }
            return false;
        }
    };
    /**
     * equalsIgnoreCase returns false for a null argument, so a missing or blank stageName simply
     * fails the test.
     */
    public static final Filter<Map<String, ?>> matchStageFilter = new Filter<Map<String, ?>>() {
        @Override
        public boolean test(Map<String, ?> remaining) {
            return "match".equalsIgnoreCase((String) getValue(remaining, "stageName"));
        }
    };
    public static final Filter<Map<String, Object>> acceptAllFilter = new Filter<Map<String, Object>>() {
        @Override
        public boolean test(Map<String, Object> remaining) {
            return true;
        }
    };


    /**
     * Serializes the map through writeObject into an in-memory writer. An IOException gives an
     * empty string rather than an exception. The finally block closes the generator after the
     * return value has been taken.
     */
    public static String toJsonString(Map<String, Object> map) {
        StringWriter writer = new StringWriter();
        JsonGenerator generator = null;
        try {
            generator = jsonFactory.createGenerator(writer);
            writeObject(generator, map);
            // The generator buffers its output, so without this flush the writer could still be
            // missing the tail of the JSON.
            generator.flush();
            return writer.toString();
        } catch (IOException ioException) {
            // swallow
            return "";
        } finally {
            IoUtils.closeQuietly(generator);
        }
    }

    /**
     * Stops at the first item that passes. A null or empty list gives false.
     */
    public static <T> boolean anyMatch(List<T> values, Filter<T> filter) {
        if (values != null) {
            for (T value : values) {
                if (filter.test(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    @SneakyThrows
    public static JsonParser createParser(InputStream inputStream) {
        JsonParser parser = jsonFactory.createParser(inputStream);
        // With auto-close turned off, closing the parser leaves the caller's stream open, so the
        // caller keeps ownership of the stream.
        parser.configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, false);

        return parser;
    }

    @SneakyThrows
    public static JsonParser createParserFromString(String json) {
        JsonParser parser = jsonFactory.createParser(json);
        parser.configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, false);

        return parser;
    }

    /**
     * Expects the parser to sit just past a START_ARRAY token and reads elements until the
     * matching END_ARRAY. Nested arrays and objects are read recursively into new lists and
     * LinkedHashMaps. SneakyThrows lets a Jackson IOException escape even though none is declared.
     */
    @SneakyThrows
    public static ArrayList<Object> readArray(ArrayList<Object> result, JsonParser parser) {
        JsonToken eventType;

        while (true) {
            eventType = parser.nextToken();
            if (eventType == JsonToken.END_ARRAY) {
                return result;
            }

            JsonToken token = parser.getCurrentToken();
            // A null token means the input ended before END_ARRAY. The elements gathered so far
            // are returned.
            if (token == null) {
                break;
            }

            switch (token) {
                case START_ARRAY:
                    ArrayList<Object> list = new ArrayList<>();
                    readArray(list, parser);
                    result.add(list);
                    break;
                case START_OBJECT:
                    Map<String, Object> objectResult = new LinkedHashMap<>();
                    readObject(objectResult, parser);
                    result.add(objectResult);
                    break;
                case VALUE_NULL:
                    result.add(null);
                    break;
                case VALUE_STRING:
                case VALUE_TRUE:
                case VALUE_FALSE:
                case VALUE_NUMBER_INT:
                case VALUE_NUMBER_FLOAT:
                    // Numbers and booleans are stored as their text, not as typed values. For
                    // example, [1, true] becomes the list "1", "true".
                    Object value = parser.getText();
                    result.add(value);
                    break;
            }
        }

        return result;
    }

    /**
     * The parser is never closed here, and because auto-close is off, the caller must still close
     * inputStream.
     */
    public static Map<String, Object> readMap(InputStream inputStream) {
        JsonParser parser = createParser(inputStream);

        Map<String, Object> result = new LinkedHashMap<>();
        return readRootObject(result, parser);
    }

    public static Map<String, Object> readMapFromString(String json) {
        // Blank or null input gives an empty map without creating a parser.
        if (StringUtils.isBlank(json))
            return new LinkedHashMap<String, Object>();

        JsonParser parser = createParserFromString(json);

        Map<String, Object> result = new LinkedHashMap<>();
        return readRootObject(result, parser);
    }

    /**
     * Reads the first token. If it is not START_OBJECT, for example a top-level array or empty
     * input, the map passed in is returned unfilled.
     */
    @SneakyThrows
    public static Map<String, Object> readRootObject(Map<String, Object> result, JsonParser parser) {
        JsonToken eventType = parser.nextToken();
        if (eventType == JsonToken.START_OBJECT) {
            result = readObject(result, parser);
        }
        return result;
    }

    /**
     * Expects the parser to be just past START_OBJECT and fills result with each field until
     * END_OBJECT. The result is the same map that was passed in.
     */
    @SneakyThrows
    public static Map<String, Object> readObject(Map<String, Object> result, JsonParser parser) {
        while (true) {
            JsonToken eventType = parser.nextToken();
            if (eventType == JsonToken.END_OBJECT) {
                return result;
            }

            String key = parser.getCurrentName();
            // A null name here means the input ran out before END_OBJECT. The fields read so far
            // are kept.
            if (key == null) {
                break;
            }

            // Moves from the field name to its value token, which selects the branch below.
            eventType = parser.nextToken();
            switch (eventType) {
                case START_ARRAY:
                    ArrayList<Object> list = new ArrayList<>();
                    readArray(list, parser);
                    // A repeated key replaces the earlier value but keeps the position of its
                    // first appearance in the LinkedHashMap.
                    result.put(key, list);
                    break;
                case START_OBJECT:
                    Map<String, Object> fragment = new LinkedHashMap<>();
                    readObject(fragment, parser);
                    result.put(key, fragment);
                    break;
                case VALUE_STRING:
                case VALUE_TRUE:
                case VALUE_FALSE:
                case VALUE_NUMBER_INT:
                case VALUE_NUMBER_FLOAT:
                    Object value = parser.getText();
                    result.put(key, value);
                    break;
                case VALUE_NULL:
                    result.put(key, null);
                    break;
            }
        }

        return result;
    }

    @SuppressWarnings("unchecked")
    public static <T> T getValue(Map<String, ?> values, String key) {
        // Blank strings are normalized to null, so "  " and a missing key look the same to every
        // filter. The cast is unchecked, so a wrong T only fails where the caller uses the result.
        Object obj = values == null ? null : values.get(key);
        if (obj instanceof String && StringUtils.isBlank((String) obj))
            obj = null;

        return (T) obj;
    }

    public static <T> List<T> filterList(List<T> sourceList, Filter<T> filter) {
        // Always returns a new list, empty for a null source, with the passing items in their
        // source order.
        List<T> result = new ArrayList<T>();
        if (sourceList != null) {
            for (T value : sourceList) {
                if (filter.test(value))
                    result.add(value);
            }
        }
        return result;
    }


    @SuppressWarnings("unchecked")
    public static void writeValue(JsonGenerator generator, Object value) throws IOException {
        // Only Long and Integer are written as JSON numbers. Any other non-container value, such
        // as a Double or Boolean, is written as its toString text. Because readObject stores
        // numbers as text, reading {"a":1} and writing it back gives {"a":"1"}.
        if (value == null)
            generator.writeNull();
        else if (value instanceof Long)
            generator.writeNumber((Long) value);
        else if (value instanceof Integer)
            generator.writeNumber((Integer) value);
        else if (value instanceof Map<?, ?>)
            writeObject(generator, (Map<String, Object>) value);
        else if (value instanceof List<?>)
            writeArray(generator, (List<Object>) value);
        else
            generator.writeString(value.toString());
    }

    public static void writeArray(JsonGenerator generator, List<Object> list) throws IOException {
        generator.writeStartArray();
        for (Object item : list) {
            writeValue(generator, item);
        }
        generator.writeEndArray();
    }

    public static void writeObject(JsonGenerator generator, Map<String, Object> map) throws IOException {
        generator.writeStartObject();
        // Fields are written in the map's iteration order, which for the LinkedHashMaps built by
        // readObject is the order of the input.
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            generator.writeFieldName(entry.getKey());
            writeValue(generator, entry.getValue());
        }
        generator.writeEndObject();
    }

    @SuppressWarnings("unchecked")
    public static <T> T getOrNull(List<?> values, int index) {
        // A null list or an index at or past the end gives null instead of an
        // IndexOutOfBoundsException.
        return (values == null || index >= values.size()) ? null : (T) values.get(index);
    }

    public static Filter<Map<String, ?>> keyValueFilter(String key, String value) {
        return new KeyValueFilter(key, value);
    }

    /**
     * Matches maps whose field equals expectedValue exactly, so case matters. The value is read
     * through getValue, so a blank stored value never matches, and a stored non-String value never
     * equals a String.
     */
    public static class KeyValueFilter extends Filter<Map<String, ?>> {
        public final String key;
        public final String expectedValue;

        public KeyValueFilter(String key, String value) {
            this.key = key;
            this.expectedValue = value;
        }

        @Override
        public boolean test(Map<String, ?> data) {
            Object value = getValue(data, key);
            return expectedValue.equals(value);
        }
    }
}
