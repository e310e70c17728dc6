/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.mine;

/**
 * Gives the successor of a code in a digit alphabet, keeping the code's length.
 */
public class SequenceGenerator {

    /** Decimal digits. */
    public static final String numberListSimple = "0123456789";

    private final String seed;
    private final int length;
    private String numberList = numberListSimple;

    /** Generator for the successor of seed, padded to length. */
    public SequenceGenerator(String seed, int length) {
        this.seed = seed == null ? "" : seed;
        this.length = length;
    }

    /** Sets the alphabet, lowest digit first. */
    public void setNumberList(String numberList) {
        if (numberList != null && numberList.length() > 1) {
            this.numberList = numberList;
        }
    }

    /** The successor of the seed, e.g. "00000000" gives "00000001". */
    public String nextSequence() {
        char[] c = seed.toCharArray();
        int base = numberList.length();
        boolean carry = true;
        for (int i = c.length - 1; i >= 0 && carry; i--) {
            int d = Math.max(numberList.indexOf(c[i]), 0) + 1;
            carry = d == base;
            c[i] = numberList.charAt(carry ? 0 : d);
        }
        StringBuilder sb = new StringBuilder();
        if (carry) {
            sb.append(numberList.charAt(1));
        }
        sb.append(c);
        while (sb.length() < length) {
            sb.insert(0, numberList.charAt(0));
        }
        return sb.toString();
    }
}
