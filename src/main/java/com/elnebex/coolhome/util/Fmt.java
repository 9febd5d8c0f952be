/*
 * Formats navigation numbers into Chinese display strings, mapping any negative input to "--".
 * Distances switch from metres to kilometres at 1000, durations are rounded to whole minutes, and
 * arrival is a clock time with an optional next-day prefix.
 */
package com.elnebex.coolhome.util;

import java.util.Calendar;
import java.util.Locale;

/** 导航标量格式化:距离 / 时长 / 到达时间。 */
public final class Fmt {

    public static final String NONE = "--";

    private Fmt() {}

    /** 拐弯距离 → {主值, 单位}(负数为 {--, ""}):<1000 整米,否则 X.X 公里。 */
    public static String[] turnDistance(int remainMeter) {
        if (remainMeter < 0) return new String[]{ NONE, "" };
        if (remainMeter < 1000) return new String[]{ remainMeter + "", "米" };
        // For example, 1500 gives {"1.5","公里"} and 2000 gives {"2","公里"}, because oneDecimal drops
        // ".0".
        return new String[]{ oneDecimal(remainMeter / 1000f), "公里" };
    }

    /** 总剩余距离 → "850 米" / "18 公里"。 */
    public static String remainDistance(int meter) {
        if (meter < 0) return NONE;
        if (meter < 1000) return meter + " 米";
        float km = meter / 1000f;
        // Below 10 km one decimal is kept, otherwise the value is rounded to whole km. For
        // example, 8500 gives "8.5 公里" and 12400 gives "12 公里".
        String v = km < 10 ? oneDecimal(km) : Math.round(km) + "";
        return v + " 公里";
    }

    /** 总时长 → "23 分钟" / "1 小时" / "1 小时 23 分钟"(<1 分钟按 1 分钟)。 */
    public static String duration(int seconds) {
        if (seconds < 0) return NONE;
        // The value is rounded to the nearest minute with a floor of 1. For example, 0 s gives 1
        // and 90 s gives 2, while 5000 s becomes 83 minutes, shown as "1 小时 23 分钟".
        int mins = Math.max(1, Math.round(seconds / 60f));
        if (mins < 60) return mins + " 分钟";
        int h = mins / 60, m = mins % 60;
        return h + " 小时" + (m == 0 ? "" : " " + m + " 分钟");
    }

    /** 到达时刻 → 今天 "10:06",跨天加 "明天 "。 */
    public static String arrival(int seconds) {
        if (seconds < 0) return NONE;
        Calendar now = Calendar.getInstance();
        Calendar to = (Calendar) now.clone();
        to.add(Calendar.SECOND, seconds);
        String hm = String.format(Locale.US, "%02d:%02d",
                to.get(Calendar.HOUR_OF_DAY), to.get(Calendar.MINUTE));
        // Any different calendar day gets the "明天 " prefix, even for arrivals more than one day
        // away.
        return (to.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) ? "明天 " + hm : hm;
    }

    public static String oneDecimal(float v) {
        String s = String.format(Locale.US, "%.1f", v);
        // For example, 2.0 becomes "2" and 2.04 also becomes "2", since "%.1f" rounds first.
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    public static String num(double v, int decimals) {
        // NaN gives "--", and decimals of 0 formats a whole number.
        if (Double.isNaN(v)) return NONE;
        return String.format(Locale.US, "%." + decimals + "f", v);
    }
}
