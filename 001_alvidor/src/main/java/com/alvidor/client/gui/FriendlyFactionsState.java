package com.alvidor.client.gui;

import com.alvidor.factions.FactionId;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client mirror of the player's friendly-faction set and friendly-fire toggles.
 */
@OnlyIn(Dist.CLIENT)
public final class FriendlyFactionsState {
    private FriendlyFactionsState() {}

    /**
     * Keyed by FactionId.name(). The wrapper locks on the set itself, which is the same monitor
     * that receive holds.
     */
    private static final Set<String> FRIENDLY = Collections.synchronizedSet(new HashSet<>());

    private static volatile boolean hitOwnSquad;
    private static volatile boolean hitOwnFaction;

    /** Replace the set wholesale from a packet. */
    public static void receive(List<String> names, boolean hitSquad, boolean hitFaction) {
        // Clearing and refilling under one lock means contains() never sees a half-replaced set.
        synchronized (FRIENDLY) {
            FRIENDLY.clear();
            FRIENDLY.addAll(names);
        }
        // The toggles are separate volatiles written outside the lock, so a reader can briefly see
        // the new set with the old toggles.
        hitOwnSquad = hitSquad;
        hitOwnFaction = hitFaction;
    }

    /** Whether this player's bots can hit their OWN squad's people (default off). */
    public static boolean hitsOwnSquad() { return hitOwnSquad; }

    /** Whether this player's bots can hit their OWN faction's people (default off). */
    public static boolean hitsOwnFaction() { return hitOwnFaction; }

    /** Local update so the checkbox responds at once. */
    public static void setHitsOwnSquadLocal(boolean v) { hitOwnSquad = v; }
    public static void setHitsOwnFactionLocal(boolean v) { hitOwnFaction = v; }

    /**
     * f must not be null, because its name() is read.
     */
    public static boolean isFriendly(FactionId f) {
        return FRIENDLY.contains(f.name());
    }

    /**
     * Mirror one toggle locally so the checkbox responds at once; the next full sync
     * replaces the set.
     */
    public static void setLocal(FactionId f, boolean on) {
        if (on) FRIENDLY.add(f.name());
        else FRIENDLY.remove(f.name());
    }

    /**
     * Clears only the faction set. The two hit toggles keep their values.
     */
    public static void reset() {
        FRIENDLY.clear();
    }
}
