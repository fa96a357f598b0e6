package com.alvidor.diag.prof.kcp;

import java.util.Arrays;

/**
 * Одна строка потока событий: вид (kind), время, тик и пары
 * «ключ-значение» подряд. Ёмкость растёт сама.
 */
public final class Ev {

    public final int kind;
    public final long tMs;
    public final long tick;

    private int n;
    /**
     * These are parallel arrays indexed by argument slot, starting with room for 6 arguments.
     */
    private int[] keys = new int[6];
    private byte[] tags = new byte[6];
    private long[] vals = new long[6];
    private String[] texts; // создаётся при первом text()

    public Ev(int kind, long tMs, long tick) {
        this.kind = kind;
        this.tMs = tMs;
        this.tick = tick;
    }

    private int slot(int key, int tag) {
        // All the arrays double together, 6 to 12 to 24, so the slots stay aligned. texts grows
        // only once it exists.
        if (n == keys.length) {
            keys = Arrays.copyOf(keys, n * 2);
            tags = Arrays.copyOf(tags, n * 2);
            vals = Arrays.copyOf(vals, n * 2);
            if (texts != null) texts = Arrays.copyOf(texts, n * 2);
        }
        keys[n] = key;
        tags[n] = (byte) tag;
        return n++;
    }

    public Ev i(int key, long v) {
        vals[slot(key, Kcp.ARG_INT)] = v;
        return this;
    }

    public Ev d(int key, int dictId) {
        vals[slot(key, Kcp.ARG_DICT)] = dictId;
        return this;
    }

    /** дробное значение тысячными, округлённым целым */
    public Ev milli(int key, double v) {
        // The value is rounded, not truncated, so 1.2346 becomes 1235.
        vals[slot(key, Kcp.ARG_MILLI)] = Math.round(v * 1000.0);
        return this;
    }

    /**
     * строковое значение, пишется в строку события как есть, мимо словаря
     */
    public Ev text(int key, String s) {
        int slot = slot(key, Kcp.ARG_TEXT);
        // texts is sized to the current capacity, so it stays aligned with the arrays slot() has
        // already grown.
        if (texts == null) texts = new String[keys.length];
        texts[slot] = s;
        return this;
    }

    /** время пишется разностью с предыдущей строкой */
    public void encode(VarBuf out, long prevMs) {
        out.uv(kind);
        // The delta is signed, because a row may carry an earlier time than the one before it.
        out.sv(tMs - prevMs);
        // A negative tick is written as 0, because the field is unsigned.
        out.uv(Math.max(0, tick));
        out.uv(n);
        for (int k = 0; k < n; k++) {
            out.uv(keys[k]);
            out.u8(tags[k]);
            switch (tags[k]) {
                // Dictionary ids are non-negative, so they use an unsigned varint.
                case Kcp.ARG_DICT -> out.uv(vals[k]);
                case Kcp.ARG_TEXT -> out.str(texts[k]);
                // целые и тысячные - знаковым varint
                default -> out.sv(vals[k]);
            }
        }
    }
}
