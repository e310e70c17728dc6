/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.mine;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date strings: stored as yyyyMMdd / yyyyMMddHHmmss, shown as yyyy-MM-dd [HH:mm:ss].
 * Short, empty or null input never throws.
 */
public final class DateTrimmer {

    private DateTrimmer() {
    }

    /** Today as yyyyMMdd. */
    public static String getYMD() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    /** Now as yyyyMMddHHmmss. */
    public static String getYMDHMS() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    /** Today as yyyy-MM-dd (used inside file names). */
    public static String getYMD_STR() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /** yyyyMMdd... to yyyy-MM-dd; shorter input comes back unchanged (null gives ""). */
    public static String getYMD_LBL(String ymd) {
        if (ymd == null) {
            return "";
        }
        if (ymd.length() < 8) {
            return ymd;
        }
        return ymd.substring(0, 4) + "-" + ymd.substring(4, 6) + "-" + ymd.substring(6, 8);
    }

    /** yyyyMMddHHmmss to yyyy-MM-dd HH:mm:ss; 8 to 13 characters give yyyy-MM-dd, shorter unchanged. */
    public static String getYMDHMS_LBL(String ymdhms) {
        if (ymdhms == null || ymdhms.length() < 14) {
            return getYMD_LBL(ymdhms);
        }
        return getYMD_LBL(ymdhms) + " " + ymdhms.substring(8, 10) + ":" + ymdhms.substring(10, 12)
                + ":" + ymdhms.substring(12, 14);
    }

    /** yyyy-MM-dd to the display form yyyy年MM月dd日; anything else comes back unchanged. */
    public static String toYMD(String lbl) {
        if (lbl == null) {
            return "";
        }
        if (lbl.length() < 10 || lbl.charAt(4) != '-' || lbl.charAt(7) != '-') {
            return lbl;
        }
        return lbl.substring(0, 4) + "年" + lbl.substring(5, 7) + "月" + lbl.substring(8, 10) + "日"
                + lbl.substring(10);
    }

    /** yyyy-MM-dd HH:mm:ss to the display form yyyy年MM月dd日 HH:mm:ss; anything else unchanged. */
    public static String toYMDHMS(String lbl) {
        return toYMD(lbl);
    }

    /** A client date such as 2010-03-05 or 2010-3-5 to the stored form 20100305. */
    public static String formatDateForVarchar(String date) {
        String s = StringTool.checkString(date);
        String[] parts = s.split("[^0-9]+");
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (int i = 0; i < parts.length && n < 3; i++) {
            String p = parts[i];
            if (p.length() == 0) {
                continue;
            }
            if (n > 0 && p.length() == 1) {
                p = "0" + p;
            }
            sb.append(p);
            n++;
        }
        return sb.length() > 8 ? sb.substring(0, 8) : sb.toString();
    }
}
