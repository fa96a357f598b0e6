package com.alvidor.client.ui;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/** Number/duration formatting: space-grouped numbers, comma decimals. */
public final class Fmt {
    private Fmt() {}

    /** 24000 ticks per MC day. */
    public static Component ticks(long t) {
        // For 50000 ticks this gives 2 days and 2 hours; minutes are dropped.
        long d = t / 24000;
        long h = (t % 24000) / 1000;
        if (d > 0) return Component.m_237110_("alvidor.fmt.dh", d, h);
        return h > 0 ? Component.m_237110_("alvidor.fmt.h", h)
                     : Component.m_237115_("alvidor.fmt.lt_hour");
    }

    public static Component secs(int s) {
        return s < 60 ? Component.m_237110_("alvidor.fmt.s", s)
                      : Component.m_237113_((s / 60) + ":" + String.format("%02d", s % 60));
    }

    public static Component kats(long n) {
        return Component.m_237110_("alvidor.fmt.kats", num(n));
    }

    /**
     * A weight with a comma decimal. Scales with size: big numbers are
     * whole, small ones keep more decimals; trailing zeros are dropped.
     */
    public static String kg(float v) {
        if (v >= 100) return num(Math.round(v));
        // For 2.5 this gives "2,5", and for 0.05 it gives "0,05" after trimming "0.050".
        String s = String.format(Locale.ROOT,
                v >= 10 ? "%.0f" : v >= 1 ? "%.1f" : v >= 0.1f ? "%.2f" : "%.3f", v);
        // Only trims when there is a decimal point, so a whole "50" keeps its zero.
        if (s.contains(".")) s = s.replaceAll("0+$", "").replaceAll("\\.$", "");
        return s.replace('.', ',');
    }

    /** Space-grouped number: 12 300. */
    public static String num(long n) {
        String s = Long.toString(Math.abs(n));
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            // Inserts a space before each remaining group of three: 12300 becomes "12 300".
            if (i > 0 && (s.length() - i) % 3 == 0) b.append(' ');
            b.append(s.charAt(i));
        }
        return (n < 0 ? "-" : "") + b;
    }
}
