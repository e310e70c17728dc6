/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.mine;

import java.security.SecureRandom;

/**
 * Random strings for ids, keys and file names.
 */
public final class RandomUtil {

    private static final String MIXED = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private RandomUtil() {
    }

    /** Random letters and digits of the given length. */
    public static String getRandomString(int len) {
        return random(MIXED, len);
    }

    /** Random string; with upper true only upper-case letters and digits (safe in SQL names). */
    public static String getRandomString(int len, boolean upper) {
        return random(upper ? UPPER : MIXED, len);
    }

    private static String random(String chars, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }
}
