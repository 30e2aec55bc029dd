package app.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import app.model.Category;
import app.model.NamedItem;
import app.model.Rank;
import app.model.ScoringItem;
import app.model.Zone;

/**
 * Helper methods for some common array operations
 */
public class ArrayUtils {
    public static double sum(double[] array) {
        // A null array counts as empty and sums to 0.
        return array == null ? 0 : sumPrefix(array, array.length);
    }

    /**
     * Finds the corresponding key to a value in a map, or the default value
     */
    public static String findKeyByValue(Map<String, String> map, String value, String defaultKey) {
        // Returns the first match in the map's iteration order, so with several matches the winner
        // depends on the map type.
        for (String key : map.keySet())
            if (map.get(key).equals(value))
                return key;
        return defaultKey;
    }

    /**
     * Finds the corresponding key to a value in a map, or null
     */
    public static String findKeyByValueOrNull(Map<String, String> map, String value) {
        return findKeyByValue(map, value, null);
    }

    public static <V> int collectionSize(Collection<V> collection) {
        return collection == null ? 0 : collection.size();
    }

    public static <K, V> int mapSize(Map<K, V> map) {
        return map == null ? 0 : map.size();
    }
    
    /**
     * Checks if a map consists of values less than or equal to zero
     */
    public static boolean isMapAllNonPositive(Map<String, Integer> map) {
        if (map != null) {
            for (Integer value : map.values()) {
                // Null values are skipped, and a null or empty map counts as all non-positive.
                if (value != null && value > 0)
                    return false;
            }
        }
        return true;
    }

    /**
     * Computes the maximum of an array, never less than zero
     */
    public static double max(double[] array) {
        // Starting at 0 means an empty or all-negative array yields 0, not its true maximum.
        double result = 0;
        for (double value : array)
            if (result < value)
                result = value;
        return result;
    }

    public static LinkedHashSet<String> splitEscapedList(String value) {
        if (value == null)
            return null;

        LinkedHashSet<String> list = new LinkedHashSet<String>();
        // Splits only on commas not preceded by a backslash, so an escaped comma stays inside its
        // item.
        final String regex = "(?<![\\\\]),";

        for (String item : value.split(regex)) {
            // Unescaping must come after the split, or the restored commas would be split on.
            item = item.replace("\\,", ",");
            // Blank items are dropped and duplicates collapse, keeping first-seen order:
            // "a\,b,,c,c" gives {"a,b", "c"}.
            if (!StringUtils.isBlank(item))
                list.add(item);
        }

        // Returns null rather than an empty set when nothing usable remains, so callers must check
        // for null.
        return list.isEmpty() ? null : list;
    }

    /**
     * Joins array of strings, escaping a given character
     */
    public static String joinEscaped(Collection<String> list) {
        // This is the separator written between values.
        final char escape = ',';
        StringBuilder builder = new StringBuilder();

        if (list != null) {
            boolean isFirst = true;

            for (String value : list) {
                if (isFirst)
                    isFirst = false;
                else
                    builder.append(escape);

                // Commas inside a value are escaped so splitEscapedList can restore it: "a,b" and
                // "c" join to "a\,b,c". A null list gives "".
                builder.append(value.replace(",", "\\,"));
            }
        }

        return builder.toString();
    }

    /**
     * Computes the sum of the first elements of an array, up to a given count
     * @param array an array of doubles
     * @return the sum
     */
    public static double sumPrefix(double[] array, int range) {
        double sum = 0;
        if (array == null)
            return sum;

        // A range past the end is capped at the array length; a range of zero or less sums to 0.
        for (int ii = 0; ii < range && ii < array.length; ii++)
            sum += array[ii];
        return sum;
    }

    /**
     * Computes a CRC-16 with polynomial 0x1021 and zero initial value
     */
    public static int crc16(byte[] bytes) {
        int polynomial = 0x1021;
        int crc = 0;
        for (byte b : bytes) {
            for (int j = 0; j < 8; j++) {
                // Bits are taken most significant first, with no reflection of input or output.
                boolean bit = ((b >> (7 - j) & 1) == 1);
                boolean c15 = ((crc >> 15 & 1) == 1);
                // Bits shifted above bit 15 never feed back into c15, so they can pile up until
                // the final mask.
                crc <<= 1;
                if (c15 ^ bit)
                    crc ^= polynomial;
            }
        }

        // Keeps only the low 16 bits; empty input gives 0.
        crc &= 0xffff;
        return crc;
    }

    /**
     * Computes the weighted sum of the positive elements of an array
     * @param array an array of counts
     * @param weights the weight of each element
     * @return the weighted sum
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    public static double weightedSum(int[] array, ArrayList<ScoringItem> weights) {
        double sum = 0;

        if (array == null || weights == null)
            return sum;

        // Only indices present in both inputs count, and non-positive counts are skipped: counts
        // {2, -1, 3} with weights {0.5, 4} give 1.0.
        for (int ii = 0; ii < array.length && ii < weights.size(); ii++)
            if (array[ii] > 0)
                sum += weights.get(ii).points * array[ii];

        return sum;
    }

    /**
     * Computes the sum of an list
     */
    public static double sumList(List<Double> array) {
        double sum = 0d;
        if (array == null)
            return sum;
        for (int ii = 0; ii < array.size(); ii++)
            sum += array.get(ii);
        return sum;
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean isEmptyList(ArrayList<?> names) {
        return names == null || names.isEmpty();
    }

    public static boolean isEmptyArray(double[] nums) {
        return nums == null || nums.length == 0;
    }

    /**
     * Checks if a 1-dimensional array consists of values less than or equal to
     * zero
     * @param array the array to check
     * @return true if all elements are non-positive
     */
    public static boolean isArrayAllNonPositive(int[] array) {
        // A null or empty array counts as all non-positive.
        if (array != null) {
            for (int ii = 0; ii < array.length; ii++)
                if (array[ii] > 0)
                    return false;
        }
        return true;
    }

    /**
     * Checks if a 2-dimensional array consists of values less than or equal to
     * zero
     * @param array the array to check
     * @return true if all elements are non-positive
     */
    public static boolean isMatrixAllNonPositive(int[][] array) {
        if (array != null) {
            // Null rows pass, because isArrayAllNonPositive treats null as non-positive.
            for (int ii = 0; ii < array.length; ii++)
                if (!isArrayAllNonPositive(array[ii]))
                    return false;
        }
        return true;
    }

    /**
     * Checks if two arrays of <code>double</code>s are equal
     * @param array1 the first array
     * @param array2 the second array
     * @return true if both arrays are <code>null</code> or have equal elements
     */
    public static boolean doubleArraysEqual(double[] array1, double[] array2) {
        if (array1 == null && array2 == null)
            return true;

        if (array1 == null || array2 == null || array1.length != array2.length)
            return false;

        // Uses ==, so NaN never equals itself and 0.0 equals -0.0.
        for (int ii = 0; ii < array1.length; ii++)
            if (array1[ii] != array2[ii])
                return false;

        return true;
    }

    /**
     * Checks if two arrays of <code>int</code>s are equal
     * @param array1 the first array
     * @param array2 the second array
     * @return true if both arrays are <code>null</code> or have equal elements
     */
    public static boolean intArraysEqual(int[] array1, int[] array2) {
        if (array1 == null && array2 == null)
            return true;

        if (array1 == null || array2 == null || array1.length != array2.length)
            return false;

        for (int ii = 0; ii < array1.length; ii++)
            if (array1[ii] != array2[ii])
                return false;

        return true;
    }

    /**
     * Checks if two prefixes of arrays of <code>int</code>s are equal
     * @param array1 the first array
     * @param array2 the second array
     * @return true if both arrays are <code>null</code> or have equal elements within the range
     */
    public static boolean intArraysPrefixEqual(int[] array1, int[] array2, int range) {
        if (array1 == null && array2 == null)
            return true;

        // An array shorter than range makes the result unequal. Elements past range are ignored,
        // so a range of zero or less matches any two non-null arrays.
        if (array1 == null || array2 == null || array1.length < range || array2.length < range)
            return false;

        for (int ii = 0; ii < range; ii++)
            if (array1[ii] != array2[ii])
                return false;

        return true;
    }

    /**
     * Checks if two arrays of <code>long</code>s are equal
     * @param array1 the first array
     * @param array2 the second array
     * @return true if both arrays are <code>null</code> or have equal elements
     */
    public static boolean longArraysEqual(long[] array1, long[] array2) {
        if (array1 == null && array2 == null)
            return true;

        if (array1 == null || array2 == null || array1.length != array2.length)
            return false;

        for (int ii = 0; ii < array1.length; ii++)
            if (array1[ii] != array2[ii])
                return false;

        return true;
    }

    /**
     * Checks if two 2D arrays of <code>int</code>s are equal
     * @param array1 the first array
     * @param array2 the second array
     * @return true if both arrays are <code>null</code> or have equal elements
     */
    public static boolean int2DArraysEqual(int[][] array1, int[][] array2) {
        if (array1 == null && array2 == null)
            return true;

        if (array1 == null || array2 == null || array1.length != array2.length)
            return false;

        // Rows are compared by content, and two null rows at the same index count as equal.
        for (int ii = 0; ii < array1.length; ii++)
            if (!intArraysEqual(array1[ii], array2[ii]))
                return false;

        return true;
    }

    /**
     * For each negative integer in an array, represent it as zero
     * @param array an array of ints
     */
    public static void clampNegative(int[] array) {
        if (array != null) {
            for (int ii = 0; ii < array.length; ii++)
                if (array[ii] < 0)
                    array[ii] = 0;
        }
    }

    /**
     * Represents all negative cells in a 2D array by zeros
     * @param array a 2D array of ints
     */
    public static void clampNegative2D(int[][] array) {
        if (array != null) {
            // Null rows are skipped by clampNegative.
            for (int ii = 0; ii < array.length; ii++)
                clampNegative(array[ii]);
        }
    }

    /**
     * Copy a 2D array of <code>int</code>s onto another
     * @param source the source 2D array of ints
     * @param dest the destination 2D array of ints
     */
    public static void copyMatrixInto(int[][] source, int[][] dest) {
        if (source != null) {
            // Copies only the overlap. Extra rows or columns in dest keep their values, and
            // surplus source cells are dropped.
            for (int ii = 0, iil = Math.min(source.length, dest.length); ii < iil; ii++) {
                int[] leftRow = source[ii];
                int[] rightRow = dest[ii];
                System.arraycopy(leftRow, 0, rightRow, 0, Math.min(leftRow.length, rightRow.length));
            }
        }
    }

    /**
     * Places an array of <code>double</code>s into another, with the ability to resize
     * @param source the source array of doubles
     * @param newLength the desired size of the destination array of doubles, or -1 to create exactly as large as the source
     * @return the resized array of doubles
     */
    public static double[] resizeDoubles(double[] source, int newLength) {
        // With a null source, -1 keeps null and any other length gives a zero-filled array.
        if (source == null)
            return newLength == -1 ? null : new double[newLength];

        if (newLength == -1)
            newLength = source.length;

        double[] dest = new double[newLength];
        // Shrinking truncates and growing pads with zeros: {1, 2, 3} resized to 5 gives {1, 2, 3,
        // 0, 0}.
        System.arraycopy(source, 0, dest, 0, Math.min(newLength, source.length));
        return dest;
    }

    /**
     * Converts an array list to an array of <code>int</code>s
     * @param source an array list of ints
     * @return an array of ints
     */
    public static int[] toIntArray(ArrayList<Integer> source) {
        int[] ret = new int[source.size()];
        for (int ii = 0; ii < ret.length; ii++) {
            // Each element is unboxed, so every element must be non-null.
            ret[ii] = source.get(ii);
        }
        return ret;
    }

    /**
     * Converts an array list to an array of <code>long</code>s
     * @param source an array list of longs
     * @return an array of longs
     */
    public static long[] toLongArray(ArrayList<Object> source) {
        long[] ret = new long[source.size()];
        for (int ii = 0; ii < ret.length; ii++) {
            // Every element must be a Long; any other number type fails the cast.
            ret[ii] = (Long) source.get(ii);
        }
        return ret;
    }

    /**
     * Converts an array list to an array of <code>double</code>s
     * @param source an array list of doubles
     * @return an array of doubles
     */
    public static double[] toDoubleArray(ArrayList<Double> source) {
        double[] ret = new double[source.size()];
        for (int ii = 0; ii < ret.length; ii++) {
            ret[ii] = source.get(ii);
        }
        return ret;
    }

    /**
     * Converts an array to an array list of <code>Double</code>s
     * @param source an array of doubles
     * @return an array list of doubles
     */
    public static ArrayList<Double> toDoubleList(double[] source) {
        ArrayList<Double> ret = new ArrayList<Double>(source.length);
        for (int ii = 0, iil = source.length; ii < iil; ii++) {
            ret.add(source[ii]);
        }
        return ret;
    }

    /**
     * Places an array of <code>int</code>s into another, with the ability to resize
     * @param source the source array of ints
     * @param newLength the desired size of the destination array of ints, or -1 to create exactly as large as the source
     * @return the resized array of ints
     */
    public static int[] resizeInts(int[] source, int newLength) {
        // Same null and -1 rules as resizeDoubles.
        if (source == null)
            return newLength == -1 ? null : new int[newLength];

        if (newLength == -1)
            newLength = source.length;

        int[] dest = new int[newLength];
        // Shrinking truncates and growing pads with zeros.
        System.arraycopy(source, 0, dest, 0, Math.min(newLength, source.length));
        return dest;
    }

    /**
     * Creates a deep (cell-by-cell) copy of a matrix
     *
     * @param source the 2D matrix to deep copy
     * @return the clone of the source
     */
    public static int[][] deepCopy(int[][] source) {
        int[][] dest = null;

        if (source != null) {
            int length = source.length;
            // Each row is a new array, so later changes to the copy never reach the source. Rows
            // keep their own lengths.
            dest = new int[length][];
            for (int ii = 0; ii < length; ii++) {
                int[] leftRow = source[ii];
                int rowLength = leftRow.length;
                dest[ii] = new int[rowLength];
                System.arraycopy(leftRow, 0, dest[ii], 0, rowLength);
            }
        }

        return dest;
    }

    public static <T extends NamedItem> ArrayList<T> filterValid(ArrayList<T> source) {
        ArrayList<T> ret = new ArrayList<T>();
        for (int ii = 0; ii < source.size(); ii++) {
            T value = source.get(ii);
            // Keeps flagged items with a non-blank name, in source order; duplicates are kept.
            if (value.flagged && !StringUtils.isBlank(value.name))
                ret.add(value);
        }

        return ret;
    }

    public static <T extends NamedItem> LinkedHashSet<String> collectValidNames(ArrayList<T> array) {
        LinkedHashSet<String> ret = new LinkedHashSet<String>();
        for (int ii = 0; ii < array.size(); ii++) {
            T item = array.get(ii);
            // The first occurrence of each name decides its position in the set.
            if (item.flagged && !StringUtils.isBlank(item.name) && !ret.contains(item.name))
                ret.add(item.name);
        }

        return ret;
    }

    public static void copyNamedEntries(ArrayList<Zone> left, ArrayList<Zone> right) {
        // Replaces right's contents. contains() uses Zone.equals, so an item equal to one already
        // copied is skipped, and each kept item is a new Zone.
        right.clear();
        for (Zone item : left) {
            if (item != null && item.name != null && !item.name.equals("") && !right.contains(item))
                right.add(new Zone(item));
        }
    }

    public static void copyNamedItems(ArrayList<Category> left, ArrayList<Category> right) {
        // Replaces right's contents with copies of non-blank-named items, skipping any equal to
        // one already copied.
        right.clear();
        for (int ii = 0; ii < left.size(); ii++)
            if (!right.contains(left.get(ii)) && !StringUtils.isBlank(left.get(ii).name))
                right.add(new Category(left.get(ii)));
    }

    public static void copyNamedValues(ArrayList<Rank> left, ArrayList<Rank> right) {
        // Replaces right's contents with copies of non-blank-named items, skipping any equal to
        // one already copied.
        right.clear();
        for (int ii = 0; ii < left.size(); ii++)
            if (!right.contains(left.get(ii)) && !StringUtils.isBlank(left.get(ii).name))
                right.add(new Rank(left.get(ii)));
    }

    public static void copyWeightedItems(ArrayList<ScoringItem> left, ArrayList<ScoringItem> right) {
        // No name check here; every item not equal to one already copied is added as a copy.
        right.clear();
        for (int ii = 0; ii < left.size(); ii++)
            if (!right.contains(left.get(ii)))
                right.add(new ScoringItem(left.get(ii)));
    }
}
