package com.calrorel.utils;

public class StringUtils {
    /**
     * True when value holds something other than white space.
     */
    public static boolean isNotBlank(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
