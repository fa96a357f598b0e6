package com.alvidor.client.gui;

import com.alvidor.network.TreatyViewPacket;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/** Client-side cache of the diplomacy rows from the last {@link TreatyViewPacket}. */
public final class TreatyState {

    private TreatyState() {}


    private static final Map<String, TreatyViewPacket.Row> ROWS = new HashMap<>();

    /** The {@code may} flag of the last received packet. */
    public static boolean may;

    /** Bumped on every received packet so consumers can detect changes. */
    public static int version;

    public static void receive(TreatyViewPacket p) {
        // Each packet replaces the whole table, so a row absent from it disappears. For a repeated
        // key, the last row wins.
        ROWS.clear();
        for (TreatyViewPacket.Row r : p.rows) {
            ROWS.put(r.key(), r);
        }
        may = p.may;
        // Wraps on overflow, so consumers should check only whether it changed, not whether it
        // grew.
        version++;
    }

    public static @Nullable TreatyViewPacket.Row row(String key) {
        return ROWS.get(key);
    }

    /** Translation key of the status tag for a diplomacy target, or "" when there is no treaty. */
    public static String tag(String key) {
        TreatyViewPacket.Row r = ROWS.get(key);
        // A negative type means no treaty. Types 0 and 1 are peace and trade, and every type above
        // 1 is shown as alliance.
        if (r == null || r.type() < 0) {
            return "";
        }
        return "alvidor.treaty.tag." + switch (r.type()) {
            case 0 -> "peace";
            case 1 -> "trade";
            default -> "alliance";
        };
    }
}
