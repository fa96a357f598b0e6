/*
 * Builds a camp around the column (bx, bz). It lays a roughly round pad one block below each
 * column's ground height, puts a block on the centre's ground, scatters up to five blocks into air
 * nearby, and adds three two-high cages whose lower halves are flagged as camp cages. Heights are
 * looked up per column so the layout follows uneven terrain, and every write goes through SafeGen
 * with bx, bz passed along.
 */
package com.alvidor.worldgen.feature;

import com.alvidor.block.KenshiBlocks;
import com.alvidor.block.cage.CageBlock;
import com.alvidor.block.cage.CageBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/** "Cannibal camp": a fire pit, scattered bones and 3 CageBlock cages to hold the "meat". */
public final class OrigCannibalCampFeature {
    private OrigCannibalCampFeature() {}

    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz) {
        // The pad keeps offsets with dx*dx + dz*dz <= 20. For example, (4,2) gives 20 and is kept,
        // (3,3) gives 18 and is kept, and (4,3) gives 25 and is dropped.
        final var mp = new BlockPos.MutableBlockPos();

        // ground pad
        for (int dx = -4; dx <= 4; dx++)
            for (int dz = -4; dz <= 4; dz++)
                if (dx*dx + dz*dz <= 20)
                    SafeGen.setBlock(level, bx, bz, mp, bx + dx, SafeGen.groundY(level, bx + dx, bz + dz) - 1, bz + dz,
                            Blocks.f_50546_.m_49966_());

        int cy = SafeGen.groundY(level, bx, bz);

        // fire pit
        SafeGen.setBlock(level, bx, bz, mp, bx, cy, bz, Blocks.f_50683_.m_49966_());

        // bones scattered
        for (int i = 0; i < 5; i++) {
            int ox = rand.m_188503_(7) - 3, oz = rand.m_188503_(7) - 3;
            // A centre draw is skipped, not retried, so fewer than five bones can appear, and
            // repeated offsets hit the same column.
            if (ox == 0 && oz == 0) continue;
            int gy = SafeGen.groundY(level, bx + ox, bz + oz);
            SafeGen.setBlockIfAir(level, bx, bz, mp, bx + ox, gy, bz + oz,
                    Blocks.f_50453_.m_49966_());
        }

        // 3 cages, each marked as a camp cage
        int[][] cageOffsets = { { 3, 1 }, { -3, 2 }, { 0, -3 } };
        net.minecraft.world.level.block.state.BlockState lower =
                KenshiBlocks.CAGE.get().m_49966_();
        net.minecraft.world.level.block.state.BlockState upper =
                lower.m_61124_(CageBlock.HALF, DoubleBlockHalf.UPPER);
        for (int[] o : cageOffsets) {
            int cx = bx + o[0], cz = bz + o[1];
            int gy = SafeGen.groundY(level, cx, cz);
            // The top half and the camp flag are set only when the lower half reports placement,
            // so a cage top never appears without its base.
            if (SafeGen.setBlock(level, bx, bz, mp, cx, gy, cz, lower)) {
                SafeGen.setBlock(level, bx, bz, mp, cx, gy + 1, cz, upper);
                if (level.m_7702_(new BlockPos(cx, gy, cz)) instanceof CageBlockEntity be)
                    be.setCampCage(true);
            }
        }
        // Returns true whatever the SafeGen calls reported.
        return true;
    }
}
