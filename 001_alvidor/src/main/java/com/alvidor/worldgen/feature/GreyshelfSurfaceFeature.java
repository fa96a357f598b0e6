package com.alvidor.worldgen.feature;

import com.alvidor.block.KenshiBlocks;
import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Fills the surface columns inside a grey-shelf zone, picked per column:
 * <ul>
 *   <li><b>Cobbled ledge stripes</b> — bands of cobblestone on every sixth
 *       layer of height, where the zone noise allows.</li>
 *   <li><b>Gravel veins</b> — thin gravel lines along the zero crossing of a
 *       second noise.</li>
 *   <li><b>Dusty patches</b> — modded dusty dirt in the low zone noise.</li>
 * </ul>
 * Everything else is bare stone, with cobble where the zone noise is high.
 * Below the surface it lays a shallow stone/cobble underlay.
 */
public final class GreyshelfSurfaceFeature extends KenshiSurfaceFeature {

    private static final long N_ZONE = 20076370689148161L; // ledge bands / shelf deck
    private static final long N_VEIN = 20076353341181442L; // gravel veins

    private static final BlockState STONE  = Blocks.f_50069_.m_49966_();
    private static final BlockState COBBLE = Blocks.f_50652_.m_49966_();
    private static final BlockState GRAVEL = Blocks.f_49994_.m_49966_();
    private BlockState dusty; // resolved from the registry on first use

    /**
     * Looked up on first use rather than in a static field, so the registry is read only once
     * generation runs; dusty stays set after that.
     */
    private void init() {
        if (dusty != null) return;
        dusty = KenshiBlocks.DUSTY_DIRT.get().m_49966_();
    }

    public GreyshelfSurfaceFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    protected BlockState pickSurface(int bx, int by, int bz) {
        init();
        // Ledge stripes: bands of cobble on the lower two of every six layers.
        if (Math.floorMod(by, 6) < 2 && fbm(N_ZONE, bx, bz, 30.0, 2) > -0.2) {
            // Checked before the veins, so on stripe layers cobble wins over gravel. floorMod
            // keeps the bands regular below y 0: by -1 gives 5, not -1.
            return COBBLE;
        }
        // Gravel veins along the zero crossing of the vein noise.
        if (Math.abs(fbm(N_VEIN, bx, bz, 14.0, 2)) < 0.05) {
            // The narrow ±0.05 band around zero keeps the veins thin.
            return GRAVEL;
        }

        // Reuses N_ZONE at scale 26 with 3 octaves. Thresholds are tested high first, so values
        // from -0.4 to 0.45 give stone.
        double ridge = fbm(N_ZONE, bx, bz, 26.0, 3);
        if (ridge > 0.45)   return COBBLE;  // shelf deck edges
        if (ridge < -0.4)   return dusty;   // dusty patches
        return STONE;                       // bare shelf deck
    }

    @Override
    protected BlockState strata(BlockState top, int depthBelow, int bx, int by, int bz) {
        // Same underlay for every surface: stone first, cobble deeper down.
        return depthBelow < 3 ? STONE : COBBLE;
    }

    @Override
    protected int subsurfaceDepth() {
        return 5;
    }
}
