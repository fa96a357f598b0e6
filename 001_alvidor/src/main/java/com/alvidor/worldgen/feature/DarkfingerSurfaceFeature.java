/*
 * Colours Darkfinger ground by height. pickSurface maps y plus a noise jitter onto a band value t
 * and picks one of five sands. strata puts red sandstone under red-toned tops and plain sandstone
 * under the rest for four layers, then stone. The two mod sands are looked up through init on
 * first use and cached in volatile fields.
 */
package com.alvidor.worldgen.feature;

import com.alvidor.block.KenshiBlocks;
import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/** Darkfinger surface: sand bands by height, jittered by noise, turning red toward the top. */
public final class DarkfingerSurfaceFeature extends KenshiSurfaceFeature {

    private static final long N_SHIM = 19217621925317889L;
    private static final long N_SHIM2 = 19217621925317890L;

    private static final BlockState SAND = Blocks.f_49992_.m_49966_();
    private static final BlockState RED_SAND = Blocks.f_49993_.m_49966_();
    private static final BlockState SANDSTONE = Blocks.f_50062_.m_49966_();
    private static final BlockState RED_SANDSTONE = Blocks.f_50394_.m_49966_();
    private static final BlockState STONE = Blocks.f_50069_.m_49966_();

    private volatile BlockState golden;
    private volatile BlockState rust;

    // Resolved lazily because the mod blocks are registered after this feature is created.
    private void init() {
        // golden doubles as the resolved flag, since it is set after rust.
        if (golden != null) return;
        rust = KenshiBlocks.RUST_SAND.get().m_49966_();
        golden = KenshiBlocks.GOLDEN_SAND.get().m_49966_();
    }

    public DarkfingerSurfaceFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    protected BlockState pickSurface(int x, int y, int z) {
        // Must run before the band checks, because golden and rust stay null until init assigns
        // them.
        init();
        double jitter = fbm(N_SHIM, x, z, 9.0, 2) * 6.5
                + fbm(N_SHIM2, x, z, 23.0, 2) * 4.0;
        // Example: at y 90 with zero jitter, t = (90 - 72) / 39 ≈ 0.46, which lands in the red
        // sand band (0.42 to 0.64). A jitter of -2 lowers t to 16 / 39 ≈ 0.41, which gives golden
        // sand instead.
        double t = (y - 72.0 + jitter) / 39.0; // 0=sand ... 1=red sandstone
        if (t < 0.20) return SAND;
        if (t < 0.42) return golden;
        if (t < 0.64) return RED_SAND;
        if (t < 0.85) return rust;
        return RED_SANDSTONE;
    }

    @Override
    protected BlockState strata(BlockState top, int depthBelow, int x, int y, int z) {
        if (depthBelow < 4) {
            // Golden sand counts as a light top here, so plain sandstone goes under it.
            return top == RED_SAND || top == rust || top == RED_SANDSTONE
                    ? RED_SANDSTONE : SANDSTONE;
        }
        return STONE;
    }

    @Override
    protected int subsurfaceDepth() {
        return 6;
    }
}
