/*
 * Stores seven 8-bit counters in one long, splitting each value into a low nibble in bits 0–27 and
 * a high nibble 32 bits higher. getField and setField select a slot by number, 1 to 7, and
 * delegate to the matching getSlotN or withSlotN for array[index]. Slots 5 and 6 are out of bit
 * order: slot 6 sits at bits 16–19 and slot 5 at bits 20–23. Bits 28–31 and 60–63 belong to no
 * slot.
 */
package app.model;

/**
 * Packed 8-bit counters stored in a {@code long}: each slot keeps its low nibble
 * in the lower 32 bits and its high nibble in the upper 32 bits.
 */
public class PackedScoreBits {
    /**
     * Slot numbers outside 1 to 7 return 0; the index must lie within the array.
     */
    public static int getField(long[] array, int index, int slot) {
        switch ((slot)) {
            case 1: return getSlot1(array[index]);
            case 2: return getSlot2(array[index]);
            case 3: return getSlot3(array[index]);
            case 4: return getSlot4(array[index]);
            case 5: return getSlot5(array[index]);
            case 6: return getSlot6(array[index]);
            case 7: return getSlot7(array[index]);
        }

        return 0;
    }

    /**
     * Adds the low nibble in bits 0–3 to the high nibble shifted from bits 32–35 down to bits 4–7.
     * For example, 0x5 in bits 0–3 and 0xA in bits 32–35 give 0x5 + 0xA0 = 165.
     */
    public static int getSlot1(long position) {
        return (int) (((position & 0xf) >>> 0) + ((position & 0xf00000000L) >>> 28));
    }

    /**
     * Follows the same scheme at bits 4–7 and 36–39: the first shift drops the low nibble to bits
     * 0–3, and the second moves the high nibble from bit 36 to bit 4.
     */
    public static int getSlot2(long position) {
        return (int) (((position & 0xf0) >>> 4) + ((position & 0xf000000000L) >>> 32));
    }

    public static int getSlot3(long position) {
        return (int) (((position & 0xf00) >>> 8) + ((position & 0xf0000000000L) >>> 36));
    }

    public static int getSlot4(long position) {
        return (int) (((position & 0xf000) >>> 12) + ((position & 0xf00000000000L) >>> 40));
    }

    public static int getSlot5(long position) {
        return (int) (((position & 0xf00000) >>> 20) + ((position & 0xf0000000000000L) >>> 48));
    }

    public static int getSlot6(long position) {
        // Reads bits 16–19 and 48–51, the nibbles withSlot6 writes, which lie below slot 5's.
        return (int) (((position & 0xf0000) >>> 16) + ((position & 0xf000000000000L) >>> 44));
    }

    public static int getSlot7(long position) {
        return (int) (((position & 0xf000000) >>> 24) + ((position & 0xf00000000000000L) >>> 52));
    }

    /**
     * Slot numbers outside 1 to 7 leave the array unchanged.
     */
    public static void setField(long[] array, int index, int slot, int value) {
        switch ((slot)) {
            case 1:  array[index] = withSlot1(value, array[index]);
                break;
            case 2:  array[index] = withSlot2(value, array[index]);
                break;
            case 3:  array[index] = withSlot3(value, array[index]);
                break;
            case 4:  array[index] = withSlot4(value, array[index]);
                break;
            case 5:  array[index] = withSlot5(value, array[index]);
                break;
            case 6:  array[index] = withSlot6(value, array[index]);
                break;
            case 7:  array[index] = withSlot7(value, array[index]);
                break;
        }
    }

    /** Update slot 1 (bits {@code 0}–{@code 3} and {@code 32}–{@code 35}), preserving other fields. */
    public static long withSlot1(int value, long position) {
        // Both nibbles are cleared first, so a small value also zeroes any earlier high nibble.
        if (value < 0x10) {
            return (position & ~0xfL & ~0xf00000000L) |
                    (value << 0);
        }

        // Splits the value. For 0xA5, 0x5 goes into bits 0–3, and 0xA0 shifted by 28 puts 0xA into
        // bits 32–35.
        if (value < 0x100) {
            return (position & ~0xfL & ~0xf00000000L) |
                    ((0xfL & value) << 0) | (0xf0L & value) << 28;
        }

        // A value of 256 or more cannot fit, so the position is returned unchanged.
        return position;
    }

    /**
     * Update slot 2 (bits {@code 4}–{@code 7} and {@code 36}–{@code 39}). Values {@code >= 256}
     * leave the position unchanged; values {@code < 16} clear the high nibble.
     */
    public static long withSlot2(int value, long position) {
        if (value < 0x10) {
            return (position & ~0xf0L & ~0xf000000000L) |
                    (value << 4);
        }

        if (value < 0x100) {
            return (position & ~0xf0L & ~0xf000000000L) |
                    ((0xfL & value) << 4) | (0xf0L & value) << 32;
        }

        return position;
    }

    /**
     * Update slot 3 (bits {@code 8}–{@code 11} and {@code 40}–{@code 43}).
     */
    public static long withSlot3(int value, long position) {
        if (value < 0x10) {
            // This branch only assigns position, but such a value also passes the next check,
            // which rebuilds the same result from the updated position.
            position = (position & ~0xf00L & ~0xf0000000000L) |
                    (value << 8);
        }

        if (value < 0x100) {
            // The 0x0f0L mask equals 0xf0L; value bits 4–7 move up to bits 40–43.
            return (position & ~0xf00L & ~0xf0000000000L) |
                    ((0xfL & value) << 8) | (0x0f0L & value) << 36;
        }

        return position;
    }

    /**
     * Update slot 4 (bits {@code 12}–{@code 15} and {@code 44}–{@code 47}).
     */
    public static long withSlot4(int value, long position) {
        if (value < 0x10) {
            return (position & ~0xf000L & ~0xf00000000000L) |
                    (value << 12);
        }

        if (value < 0x100) {
            return (position & ~0xf000L & ~0xf00000000000L) |
                    ((0xfL & value) << 12) | (0xf0L & value) << 40;
        }

        return position;
    }

    /**
     * Update slot 5 (bits {@code 20}–{@code 23} and {@code 52}–{@code 55}).
     */
    public static long withSlot5(int value, long position) {
        if (value < 0x10) {
            // Slot 5 uses bits 20–23 and 52–55, above slot 6's nibbles.
            return (position & ~0xf00000L & ~0xf0000000000000L) |
                    (value << 20);
        }

        if (value < 0x100) {
            return (position & ~0xf00000L & ~0xf0000000000000L) |
                    ((0xfL & value) << 20) | (0xf0L & value) << 48;
        }

        return position;
    }

    /**
     * Update slot 6 (bits {@code 16}–{@code 19} and {@code 48}–{@code 51}).
     */
    public static long withSlot6(int value, long position) {
        if (value < 0x10) {
            return (position & ~0xf0000L & ~0xf000000000000L) |
                    (value << 16);
        }

        if (value < 0x100) {
            return (position & ~0xf0000L & ~0xf000000000000L) |
                    ((0xfL & value) << 16) | (0x0f0L & value) << 44;
        }

        return position;
    }

    /**
     * Update slot 7 (bits {@code 24}–{@code 27} and {@code 56}–{@code 59}).
     */
    public static long withSlot7(int value, long position) {
        if (value < 0x10) {
            // The second mask keeps every bit except 56–59, which clears the high nibble just as
            // the complemented masks do in the other slots.
            return (position & ~0xf000000L & 0xf0ffffffffffffffL) |
                    (value << 24);
        }

        if (value < 0x100) {
            // Value bits 4–7 shifted by 52 land at bits 56–59. For example, 0x3C stores 0xC at
            // bits 24–27 and 0x3 at bits 56–59.
            return (position & ~0xf000000L & 0xf0ffffffffffffffL) |
                    ((0xfL & value) << 24) | (0xf0L & value) << 52;
        }

        return position;
    }
}
