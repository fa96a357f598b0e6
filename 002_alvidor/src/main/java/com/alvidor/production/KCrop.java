package com.alvidor.production;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** The three farm crops. */
public enum KCrop {
    // t0/d0 = the climate optimum (temperature, downfall); wt/wd weigh the distance from it.
    HEMP("hemp", BlockStateProperties.f_222999_, KMaterial.HEMP, 1.3f, 0.2f, 0.35f, 0.5f, false),
    GREENFRUIT("greenfruit", BlockStateProperties.f_61407_, KMaterial.GREENFRUIT, 0.8f, 0.7f, 0.55f, 0.8f, false),
    // Rice also needs water near its soil.
    RICE("rice", BlockStateProperties.f_61407_, KMaterial.RICEWEED, 1.0f, 0.9f, 0.45f, 0.7f, true);

    public final String id;
    public final IntegerProperty age;
    public final KMaterial product;
    private final float t0, d0, wt, wd;
    public final boolean needsWater;

    KCrop(String id, IntegerProperty age, KMaterial product, float t0, float d0, float wt, float wd,
          boolean needsWater) {
        this.id = id; this.age = age; this.product = product;
        this.t0 = t0; this.d0 = d0; this.wt = wt; this.wd = wd;
        this.needsWater = needsWater;
    }

    /**
     * Assumes ages run from 0; a property with 8 values has a max age of 7.
     */
    public int maxAge() { return age.getPossibleValues().size() - 1; }

    public String blockId() { return id + "_crop"; }

    public String seedsId() { return id + "_seeds"; }

    /**
     * Growing fitness for the biome's climate, 0.05..1.15: falls off with the distance
     * from the crop's optimum temperature and downfall. Crops that need water keep only
     * a quarter of it without water nearby.
     */
    public float fertility(Level level, BlockPos pos) {
        Biome.ClimateSettings climate = level.m_204166_(pos).m_203334_().getModifiedClimateSettings();
        // Example for hemp (t0 1.3, d0 0.2) in a biome with temperature 0.8 and downfall 0.4: 1.15
        // - 0.35*0.5 - 0.5*0.2 = 0.875.
        float raw = 1.15f - wt * Math.abs(climate.temperature() - t0)
                - wd * Math.abs(climate.downfall() - d0);
        // The water penalty comes before the clamp, so even a dry rice field keeps the 0.05 floor.
        if (needsWater && !waterNear(level, pos)) raw *= 0.25f;
        return Math.max(0.05f, Math.min(1.15f, raw));
    }

    /** Water within two blocks of the soil horizontally, at soil level or one above. */
    public static boolean waterNear(Level level, BlockPos crop) {
        BlockPos soil = crop.m_7495_();
        // A 5x2x5 box at the soil's level and the crop's level (50 positions), including both
        // blocks themselves.
        for (BlockPos p : BlockPos.m_121940_(soil.m_7918_(-2, 0, -2), soil.m_7918_(2, 1, 2)))
            if (level.m_6425_(p).m_205070_(FluidTags.f_13131_)) return true;
        return false;
    }

    /** The fertility line with its grade, plus a note when water is missing. */
    public Component describe(Level level, BlockPos pos) {
        float f = fertility(level, pos);
        // Example: 0.875 is shown as 88 and graded good.
        String band = f >= 0.9f ? "great" : f >= 0.6f ? "good" : f >= 0.3f ? "poor" : "bad";
        Component out = Component.m_237110_("alvidor.crop.fertility",
                Math.round(f * 100), Component.m_237115_("alvidor.crop.grade." + band));
        if (needsWater && !waterNear(level, pos))
            out = out.m_6881_().m_7220_(Component.m_237115_("alvidor.crop.needs_water"));
        return out;
    }

    public static KCrop byId(String id) {
        // null for an unknown id.
        for (KCrop c : values()) if (c.id.equals(id)) return c;
        return null;
    }
}
