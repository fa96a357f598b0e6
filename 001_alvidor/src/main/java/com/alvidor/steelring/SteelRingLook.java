package com.alvidor.steelring;

import com.alvidor.factions.FactionId;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.Locale;

/**
 * What the world looks like once Cat-Lon is up: the Cat-Lon faction takes the Empire's red and
 * Second Empire cloaks switch to the Emperor's texture.
 */
public final class SteelRingLook {

    private SteelRingLook() {}

    /** The Empire's red. */
    public static final int EMPIRE_RED = 0xE3122B;

    /** Whether Cat-Lon is awakened. */
    private static volatile boolean awakened;

    public static boolean awakened() {
        return awakened;
    }

    /** Sets the awakened state and recolours the Cat-Lon faction to match. */
    public static void apply(boolean awake) {
        // Returns early when nothing changes, so the faction colour is only written on a real
        // switch.
        if (awakened == awake) {
            return;
        }
        awakened = awake;
        WorldFaction.CAT_LON.color = awake ? EMPIRE_RED : WorldFaction.CAT_LON.defaultColor;
    }

    /** Which cloak texture a faction uses. */
    public static String cloakPath(FactionId faction) {
        // Compared by identity and checked first, so a null faction is fine here and falls through
        // to the wilderness cloak.
        if (awakened && faction == FactionId.SECOND_EMPIRE) {
            return "textures/entity/cloak_emperor/second_empire.png";
        }
        String key = (faction == null || faction == FactionId.NONE)
                ? "wilderness" : faction.name().toLowerCase(Locale.ROOT);
        return "textures/entity/cloak/" + key + ".png";
    }

    /** 64-bit finalizer mix. */
    public static long mix(long h) {
        // Each xor-shift and odd multiply can be undone, so distinct inputs give distinct outputs.
        // Long overflow wraps in Java.
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        return h;
    }
}
