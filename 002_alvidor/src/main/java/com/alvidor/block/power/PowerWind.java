package com.alvidor.block.power;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

/**
 * The wind that drives the turbines: one world wind that gusts and veers with time, scaled at
 * each turbine by its site (biome, height above the sea, open ground around the hub). A roofed
 * turbine gets no wind at all.
 */
public final class PowerWind {

    private PowerWind() {}

    /**
     * A turbine's site multipliers; {@code open} is false when the hub has no sky above it.
     */
    public record Site(float biome, float altitude, float exposure, boolean open) {
        /** No site effects, for blocks that are not turbines. */
        public static final Site NEUTRAL = new Site(1f, 1f, 1f, true);

        /** The combined multiplier, 0 for a roofed site. */
        public float factor() {
            return open ? biome * altitude * exposure : 0f;
        }
    }

    /** Flat open land: deserts and plains catch more wind. */
    private static final ResourceKey<Biome>[] WINDY = keys("great_desert", "border_zone", "the_hook",
            "the_black_desert", "ashlands", "stobes_gamble");
    /** Sheltered land: mazes, pits and woods. */
    private static final ResourceKey<Biome>[] SHELTERED = keys("howler_maze", "sonorous_dark", "the_pits",
            "the_pits_east", "burning_forest", "sniper_valley");

    /** Site probe range around the hub, in blocks. */
    private static final int PROBE = 3;

    @SuppressWarnings("unchecked")
    private static ResourceKey<Biome>[] keys(String... ids) {
        ResourceKey<Biome>[] out = new ResourceKey[ids.length];
        for (int i = 0; i < ids.length; i++)
            out[i] = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("alvidor", ids[i]));
        return out;
    }

    /**
     * The world wind at a time, 0..1 before site effects: a slow swell over about a day with
     * shorter gusts on top. Rain and storms add to it.
     */
    public static float base(Level level, float time) {
        // Periods of about 20 minutes, 3 minutes and 40 seconds of game time.
        float w = 0.5f + 0.3f * Mth.m_14031_(time * 0.000262f)
                + 0.15f * Mth.m_14031_(time * 0.00175f + 1.3f)
                + 0.05f * Mth.m_14031_(time * 0.0079f + 4.1f);
        if (level.m_46470_()) w += 0.25f;
        else if (level.m_46471_()) w += 0.1f;
        return Mth.m_14036_(w, 0f, 1f);
    }

    /** The wind at a site, 0 when roofed. */
    public static float at(Level level, float time, Site site) {
        return base(level, time) * site.factor();
    }

    /** The world wind's heading in degrees (-180..180); it veers slowly with time. */
    public static float direction(float time) {
        return Mth.m_14177_(90f * Mth.m_14031_(time * 0.00021f) + 40f * Mth.m_14031_(time * 0.0013f + 0.7f));
    }

    /**
     * Probes the landscape around a turbine: the biome, the hub's height above the sea, and how
     * many solid blocks crowd the hub. Other kinds get {@link Site#NEUTRAL}.
     */
    public static Site site(Level level, BlockPos pos, PowerType type) {
        if (type.kind != PowerType.Kind.WIND) return Site.NEUTRAL;
        // The hub is the top cell of the column.
        int top = 0;
        for (int[] c : type.cells) top = Math.max(top, c[1]);
        BlockPos hub = pos.m_6630_(top);

        float biome = 1f;
        var here = level.m_204166_(pos);
        for (ResourceKey<Biome> k : WINDY) if (here.m_203565_(k)) biome = 1.1f;
        for (ResourceKey<Biome> k : SHELTERED) if (here.m_203565_(k)) biome = 0.85f;

        // Every 40 blocks above the sea adds a tenth; 0.85 at the sea, 1.25 at its highest.
        float altitude = Mth.m_14036_(0.85f + (hub.m_123342_() - level.m_5736_()) / 400f, 0.85f, 1.25f);

        // Each solid block in the square around the hub takes some wind away.
        int blocked = 0;
        for (int dx = -PROBE; dx <= PROBE; dx++)
            for (int dz = -PROBE; dz <= PROBE; dz++) {
                if (dx == 0 && dz == 0) continue;
                if (!level.m_8055_(hub.m_7918_(dx, 0, dz)).m_60795_()) blocked++;
            }
        float exposure = Mth.m_14036_(1.15f - blocked * 0.02f, 0.6f, 1.15f);

        boolean open = level.m_45527_(hub.m_7494_());
        return new Site(biome, altitude, exposure, open);
    }
}
