package com.calrorel.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegEx {
    /**
     * Returns the first match of regex in input, or null when there is none or input is null.
     */
    public static String firstMatch(String regex, String input) {
        if (input == null) return null;
        final Matcher matcher = Pattern.compile(regex).matcher(input);
        return matcher.find() ? matcher.group() : null;
    }
}
