package com.alvidor.util;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * ASCII-arena builder: stamps the layers inside a one-block barrier shell, hands back the marker
 * positions, and clears by resetting every placed position to air.
 */
public final class TerrainArena {
    private TerrainArena() {}

    /** A built arena, in absolute world coordinates. */
    public record Built(BlockPos origin, int sx, int sy, int sz, BlockPos s, BlockPos t,
                        Map<BlockPos, BlockState> placed) {
        /** Reset every placed position (interior + barrier shell) to air. */
        public void clear(ServerLevel level) {
            // Positions are reset in placement order with flag 2, so neighbours are not notified
            // during the reset.
            for (BlockPos p : placed.keySet()) {
                level.m_7731_(p, Blocks.f_50016_.m_49966_(), 2);
            }
        }
    }

    /**
     * Build one arena from ASCII layers (layer 0 = floor, one char per column: x left to right, z top to
     * bottom). Glyphs: {@code #}, {@code d}, {@code g}, {@code f}, {@code L}, {@code X} solid block glyphs ·
     * {@code s} bottom slab · {@code <}/{@code >}/{@code ^}/{@code v} stairs facing west/east/north/south ·
     * {@code G} closed fence gate facing north · {@code l} persistent leaves · {@code w} water ·
     * {@code S} start marker · {@code T} target marker · anything else air.
     */
    public static Built build(ServerLevel level, BlockPos origin, String[][] layers) {
        // All sizes come from layers[0] and its first row. Every layer needs sz rows of at least
        // sx characters, or charAt throws.
        final int sy = layers.length;
        final int sz = layers[0].length;
        final int sx = layers[0][0].length();
        BlockPos s = null, t = null;
        final Map<BlockPos, BlockState> placed = new LinkedHashMap<>();
        final BlockState barrier = Blocks.f_50375_.m_49966_();
        // Pass 0: barrier shell and every non-water cell; pass 1: the water cells.
        for (int pass = 0; pass < 2; pass++) {
            // Each range runs from -1 to the size, one cell past the grid on every side; those
            // outer cells form the shell. A 3x2x4 grid touches 5x4x6 = 120 positions.
            for (int y = -1; y <= sy; y++) {
                for (int z = -1; z <= sz; z++) {
                    for (int x = -1; x <= sx; x++) {
                        final BlockPos p = origin.m_7918_(x, y, z);
                        final boolean inside = x >= 0 && x < sx && y >= 0 && y < sy && z >= 0 && z < sz;
                        if (!inside) {
                            if (pass == 0) {
                                // Flag 2 sends the change to clients without neighbour updates.
                                // Interior cells use 3, which also notifies neighbours.
                                level.m_7731_(p, barrier, 2);
                                placed.put(p, barrier);
                            }
                            continue;
                        }
                        final char c = layers[y][z].charAt(x);
                        // Each inside cell is stamped in exactly one pass. Water is set only after
                        // the shell and every other cell exist.
                        if ((c == 'w') != (pass == 1)) continue;
                        // If a marker glyph appears twice, the last in y, z, x scan order wins.
                        // With none, the marker stays null.
                        if (c == 'S') s = p;
                        if (c == 'T') t = p;
                        final BlockState st = stateOf(c);
                        level.m_7731_(p, st, 3);
                        placed.put(p.m_7949_(), st);
                    }
                }
            }
        }
        return new Built(origin, sx, sy, sz, s, t, placed);
    }

    public static BlockState stateOf(char c) {
        return switch (c) {
            case '#' -> Blocks.f_50069_.m_49966_();
            case 's' -> Blocks.f_50404_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM);
            case '>' -> stairs(Direction.EAST);
            case '<' -> stairs(Direction.WEST);
            case '^' -> stairs(Direction.NORTH);
            case 'v' -> stairs(Direction.SOUTH);
            case 'd' -> Blocks.f_50493_.m_49966_();
            case 'l' -> Blocks.f_50050_.m_49966_().m_61124_(LeavesBlock.f_54419_, true);
            case 'w' -> Blocks.f_49990_.m_49966_();
            case 'g' -> Blocks.f_50440_.m_49966_();
            case 'G' -> Blocks.f_50192_.m_49966_()
                    .m_61124_(FenceGateBlock.f_54117_, Direction.NORTH)
                    .m_61124_(FenceGateBlock.f_53341_, false);
            case 'X' -> Blocks.f_50080_.m_49966_();
            case 'L' -> Blocks.f_49999_.m_49966_();
            case 'f' -> Blocks.f_50132_.m_49966_();
            // Unlisted glyphs, S and T included, become air, so marker cells are open.
            default -> Blocks.f_50016_.m_49966_();
        };
    }

    private static BlockState stairs(Direction up) {
        return Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, up);
    }
}
