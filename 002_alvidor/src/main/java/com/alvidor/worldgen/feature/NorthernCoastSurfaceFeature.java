package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Far-north coast: sand shore, grass with cobble and sand zones.
 *
 * <ul>
 *   <li><b>Veins</b> — thin cobblestone lines where a fine noise field
 *       (~13 block scale) is near zero.</li>
 *   <li><b>Zones</b> — a mid-frequency noise field (~26 block scale) turns
 *       strong positives into cobblestone and strong negatives into sand;
 *       grass elsewhere.</li>
 * </ul>
 */
public final class NorthernCoastSurfaceFeature extends KenshiSurfaceFeature {

    private static final long N_ZONE = 22029103340078337L;   // zone: grass vs cobble vs sand
    private static final long N_VEIN = 22029085992111618L;   // vein: thin cobble lines

    private static final BlockState GRASS  = Blocks.f_50440_.m_49966_();
    private static final BlockState COBBLE = Blocks.f_50652_.m_49966_();
    private static final BlockState SAND   = Blocks.f_49992_.m_49966_();
    private static final BlockState DIRT   = Blocks.f_50493_.m_49966_();
    private static final BlockState STONE  = Blocks.f_50069_.m_49966_();

    public NorthernCoastSurfaceFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    protected BlockState pickSurface(int x, int y, int z) {
        // Shore: at or below sea level + 1 is always sand
        if (y <= 64) return SAND;

        // Veins are tested first, so they cut across cobble, sand and grass zones alike. The 0.05
        // band keeps them thin.
        double vein = fbm(N_VEIN, x, z, 13f, 2);
        if (Math.abs(vein) < 0.05) return COBBLE;

        // Only values within ±0.45 leave grass.
        double zone = fbm(N_ZONE, x, z, 26f, 3);
        if (zone >  0.45) return COBBLE; // bright nodes -> dense coherent cobble zones
        if (zone < -0.45) return SAND;   // dark nodes  -> cleared sandy tracts
        return GRASS;
    }

    @Override
    protected BlockState strata(BlockState top, int depthBelow, int x, int y, int z) {
        // == works because pickSurface returns these shared constants. Grass sits on 3 dirt, then
        // stone; sand and cobble tops get 3 stone, then cobble.
        if (top == GRASS) return depthBelow < 3 ? DIRT : STONE;
        return depthBelow < 3 ? STONE : COBBLE;
    }

    @Override protected int subsurfaceDepth() { return 5; }
}
