/*
 * Supplies the deadlands rules to the KenshiSurfaceFeature base by overriding three hooks: the top
 * block per column, chosen from two fbm noise fields, the layers beneath it, and a subsurface
 * depth of 5.
 */
package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Volcanic deadlands: obsidian plains broken by cracked-brick zones,
 * with deepslate lowlands and thin deepslate veins.
 */
public final class DeadlandsSurfaceFeature extends KenshiSurfaceFeature {

    private static final long N_ZONE = 8568672179897159010L;
    private static final long N_VEIN = 7942101964779341579L;

    private static final BlockState OBSIDIAN       = Blocks.f_50080_.m_49966_();
    private static final BlockState CRACKED_BRICKS = Blocks.f_152594_.m_49966_();
    private static final BlockState DEEPSLATE      = Blocks.f_152550_.m_49966_();

    public DeadlandsSurfaceFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    protected BlockState pickSurface(int x, int y, int z) {
        // The zone thresholds are tested first, so vein lines can appear only where zone lies
        // between -0.40 and 0.42. There, the narrow window |vein| < 0.06 around zero traces thin
        // lines.
        double zone = fbm(N_ZONE, x, z, 90.0, 3);
        double vein = fbm(N_VEIN, x, z, 14.0, 2);
        if (zone > 0.42)  return CRACKED_BRICKS;   // shattered plates along the fracture lines
        if (zone < -0.40) return DEEPSLATE;        // low eroded wasteland
        if (Math.abs(vein) < 0.06) return DEEPSLATE;  // weathered-rock veins
        return OBSIDIAN;
    }

    @Override
    protected BlockState strata(BlockState top, int depthBelow, int x, int y, int z) {
        // Ignores top and position: depthBelow 0 and 1 give OBSIDIAN, and anything deeper gives
        // DEEPSLATE.
        return depthBelow < 2 ? OBSIDIAN : DEEPSLATE;
    }

    @Override
    protected int subsurfaceDepth() { return 5; }
}
