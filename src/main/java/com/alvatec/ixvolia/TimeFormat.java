package com.alvatec.ixvolia;

/**
 * How a time is typed into a field: with its decimal point, or as hundredths of a second with the
 * point put in (1234 reads 12.34). The scores screens follow their decimal point menu setting.
 */
public interface TimeFormat {
    TimeFormat DEFAULT = new TimeFormat() {
        @Override
        public boolean isDecimalEnabled() {
            return true;
        }
    };

    boolean isDecimalEnabled();
}
