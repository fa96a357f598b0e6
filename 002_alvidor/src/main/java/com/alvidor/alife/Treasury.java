package com.alvidor.alife;

import com.alvidor.city.CityRuleData;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.trade.Prosperity;
import com.alvidor.worldgen.city.CitySites;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;

/**
 * Per-city treasury, stored in {@link CityRuleData}. Only {@code city:} keys
 * have one. */
public final class Treasury {
    private Treasury() {}

    /** Seed amounts indexed by tier. */
    static final int[] SEED = { 4_000, 8_000, 16_000 };
    /**
     * Index of the largest seed, 2.
     */
    public static final int SEED_GEN = SEED.length - 1;

    /** Seed amount for {@code gen}, clamped to the table. */
    public static int seed(int gen) {
        // An out-of-range gen is clamped: -1 gives 4,000 and 5 gives 16,000.
        return SEED[Math.max(0, Math.min(SEED.length - 1, gen))];
    }

    /** True for a {@code city:} key. */
    public static boolean has(String cityKey) {
        return cityKey != null && cityKey.startsWith("city:");
    }

    public static int of(ServerLevel level, String cityKey) {
        // Non-city keys, including out: keys and null, read as 0.
        return has(cityKey) ? CityRuleData.get(level).of(cityKey).treasury : 0;
    }

    /**
     * Credit {@code n}. For an NPC holder the treasury is capped at
     * {@link #NPC_CAP} scaled by the city's prosperity (and never lowered by
     * the cap); a player holder is uncapped.
     *
     * <p>Returns the amount actually credited.</p>
     */
    public static int add(ServerLevel level, String cityKey, int n) {
        if (!has(cityKey) || n <= 0) return 0;
        CityRuleData rule = CityRuleData.get(level);
        CityRuleData.Rec r = rule.of(cityKey);
        // An unknown city has no player holder, so it is treated as NPC-held and capped.
        boolean npc = playerHolder(level, cityKey) == null;
        int before = r.treasury;
        int cap = npc ? (int) Math.round(NPC_CAP * Prosperity.capMult(Prosperity.get(level).of(cityKey)))
                      : Integer.MAX_VALUE;
        // Example with a cap of 40,000: 39,000 plus 5,000 stops at 40,000 and returns 1,000. A
        // treasury already at 45,000 stays there and returns 0.
        r.treasury = npc ? Math.max(before, Math.min(cap, before + n)) : before + n;
        rule.markDirty();
        return r.treasury - before;
    }

    /** Base cap on an NPC-held treasury. */
    public static final int NPC_CAP = 40_000;

    /**
     * Take up to {@code n}.
     *
     * @return the amount actually taken.
     */
    public static int take(ServerLevel level, String cityKey, int n) {
        if (!has(cityKey) || n <= 0) return 0;
        CityRuleData rule = CityRuleData.get(level);
        CityRuleData.Rec r = rule.of(cityKey);
        // Never takes more than is held, so the result can be below n, and it is 0 when the
        // treasury is empty.
        int got = Math.min(r.treasury, n);
        r.treasury -= got;
        // Marked dirty only when something was actually taken.
        if (got > 0) rule.markDirty();
        return got;
    }

    /** The player holding the city, or {@code null} if none or the city is unknown. */
    @Nullable
    static UUID playerHolder(ServerLevel level, String cityKey) {
        var c = WorldSim.cityByKey(level, cityKey);
        return c == null ? null : CityOwnership.playerHolderOf(level, c);
    }
}
