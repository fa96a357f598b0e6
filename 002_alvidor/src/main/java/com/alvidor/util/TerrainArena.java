/*
 * Builds a test terrain in a server level from character layers indexed as layers[y][z], with x as
 * the index into each string, placing each block at that offset from origin. Every placed position
 * and state is recorded in order, so Built.clear can later overwrite them all. Two passes run: the
 * first places the barrier shell and ordinary cells, the second places 'w', 'k' and 'V' cells once
 * their neighbours already stand. stateOf maps one character to a block state, and climbable
 * chooses a ladder or vine attachment from neighbours in the same layer.
 */
package com.alvidor.util;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * Строит тестовый ландшафт по слоям символов и запоминает поставленные блоки, чтобы потом их убрать.
 */
public final class TerrainArena {
    private TerrainArena() {
    }

    /**
     * sx, sy and sz are the layout sizes along x, y and z. s and t hold the last 'S' and 'T' cells
     * in loop order, or null if the layout has none. placed keeps insertion order.
     */
    public record Built(BlockPos origin, int sx, int sy, int sz, BlockPos s, BlockPos t,
                        Map<BlockPos, BlockState> placed) {
        public void clear(ServerLevel level) {
            // Writes the default-case state of stateOf over every recorded position. Cells that
            // were skipped, such as '.' with box false or cells above doors, keep whatever they
            // held before.
            for (BlockPos p : placed.keySet()) level.m_7731_(p, Blocks.f_50016_.m_49966_(), 2);
        }
    }

    /** Строит ландшафт вместе с оградой из барьеров вокруг. */
    public static Built build(ServerLevel level, BlockPos origin, String[][] layers) {
        return build(level, origin, layers, true);
    }

    /**
     * {@code box}: ставить ли ограду из барьеров по краям и заполнять ли воздухом клетки {@code '.'}.
     */
    public static Built build(ServerLevel level, BlockPos origin, String[][] layers, boolean box) {
        // Sizes come from the first layer and its first row, so every row must be at least sx long
        // or charAt throws. For example, 3 layers of 4 rows of 5 characters give sy=3, sz=4, sx=5.
        int sy = layers.length;
        int sz = layers[0].length;
        int sx = layers[0][0].length();
        BlockPos s = null;
        BlockPos t = null;
        var placed = new LinkedHashMap<BlockPos, BlockState>();
        var barrier = Blocks.f_50375_.m_49966_();
        for (int pass = 0; pass < 2; pass++) {
            // Bounds run from -1 to the size inclusive so the one-block shell is visited too. For
            // a 5x3x4 layout that is 7*5*6 = 210 positions per pass.
            for (int y = -1; y <= sy; y++) {
                for (int z = -1; z <= sz; z++) {
                    for (int x = -1; x <= sx; x++) {
                        BlockPos p = origin.m_7918_(x, y, z);
                        boolean inside = x >= 0 && x < sx && y >= 0 && y < sy && z >= 0 && z < sz;
                        if (!inside) {
                            // Снаружи — только ограда, в первом проходе.
                            if (box && pass == 0) {
                                level.m_7731_(p, barrier, 2);
                                placed.put(p, barrier);
                            }
                            continue;
                        }
                        char c = layers[y][z].charAt(x);
                        if (!box && c == '.') continue;
                        // Вода, лестницы и лозы — во втором проходе, когда опоры уже стоят.
                        boolean late = c == 'w' || c == 'k' || c == 'V';
                        // Late cells match only pass 1 and all others only pass 0, so each inside
                        // cell is placed exactly once.
                        if (late != (pass == 1)) continue;
                        if (c == 'S') s = p;
                        if (c == 'T') t = p;
                        // Лестницу и лозу крепим к соседнему подходящему блоку.
                        BlockState st = c == 'k' || c == 'V' ? climbable(c, layers, x, y, z) : stateOf(c);
                        // Air directly above a door would replace the door's upper half.
                        if (y > 0 && st == Blocks.f_50016_.m_49966_()
                                && "DI".indexOf(layers[y - 1][z].charAt(x)) >= 0) continue;
                        level.m_7731_(p, st, 3);
                        placed.put(p.m_7949_(), st);
                        // Дверь — два блока: ставим и верхнюю половину.
                        if (c == 'D' || c == 'I') {
                            // The upper half copies the lower state with only the half property
                            // changed. It is recorded too, so clear removes both halves.
                            BlockState up = st.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER);
                            level.m_7731_(p.m_7494_(), up, 3);
                            placed.put(p.m_7494_().m_7949_(), up);
                        }
                    }
                }
            }
        }
        return new Built(origin, sx, sy, sz, s, t, placed);
    }

    /**
     * Characters without a case, including '.', 'S' and 'T', get the default state.
     */
    public static BlockState stateOf(char c) {
        return switch (c) {
            case '#' -> Blocks.f_50069_.m_49966_();
            case 'Q' -> Blocks.f_50192_.m_49966_()
                    .m_61124_(FenceGateBlock.f_54117_, Direction.EAST).m_61124_(FenceGateBlock.f_53341_, false);
            case 'G' -> Blocks.f_50192_.m_49966_()
                    .m_61124_(FenceGateBlock.f_54117_, Direction.NORTH).m_61124_(FenceGateBlock.f_53341_, false);
            case 'L' -> Blocks.f_49999_.m_49966_();
            case 'X' -> Blocks.f_50080_.m_49966_();
            case '^' -> stairs(Direction.NORTH);
            case 'v' -> stairs(Direction.SOUTH);
            case '<' -> stairs(Direction.WEST);
            case '>' -> stairs(Direction.EAST);
            case 's' -> Blocks.f_50404_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM);
            case 'b' -> Blocks.f_50183_.m_49966_();
            case 'o' -> Blocks.f_50705_.m_49966_();
            case 'g' -> Blocks.f_50440_.m_49966_();
            case 'm' -> Blocks.f_50450_.m_49966_();
            case 'f' -> Blocks.f_50132_.m_49966_();
            case 'l' -> Blocks.f_50050_.m_49966_().m_61124_(LeavesBlock.f_54419_, true);
            case 'D' -> Blocks.f_50154_.m_49966_().m_61124_(DoorBlock.f_52726_, Direction.EAST);
            case 'I' -> Blocks.f_50166_.m_49966_().m_61124_(DoorBlock.f_52726_, Direction.EAST);
            case 'H' -> Blocks.f_50216_.m_49966_()
                .m_61124_(TrapDoorBlock.f_57515_, Half.TOP).m_61124_(TrapDoorBlock.f_57514_, true);
            case 'h' -> Blocks.f_50216_.m_49966_().m_61124_(TrapDoorBlock.f_57515_, Half.TOP);
            case 'w' -> Blocks.f_49990_.m_49966_();
            case 'd' -> Blocks.f_50493_.m_49966_();
            default -> Blocks.f_50016_.m_49966_();
        };
    }

    /**
     * Лестница ({@code 'k'}) или лоза, прикреплённая к первому подходящему соседу по горизонтали; без опоры —
     * воздух.
     */
    private static BlockState climbable(char c, String[][] layers, int x, int y, int z) {
        // The fixed order decides ties: a northern support wins over the others. Only '#', 'X',
        // 'd', 'g' and 'o' count as support, and neighbours outside the layer are skipped.
        Direction[] order = {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};
        for (Direction d : order) {
            int nx = x + d.m_122429_();
            int nz = z + d.m_122431_();
            if (nz < 0 || nz >= layers[y].length || nx < 0 || nx >= layers[y][nz].length()) continue;
            char n = layers[y][nz].charAt(nx);
            if ("#Xdgo".indexOf(n) < 0) continue;
            if (c == 'k') {
                // The ladder faces away from its support. For example, support to the north gives
                // a ladder facing south.
                return Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, d.m_122424_());
            }
            // The vine's property for the side that holds the support is set true.
            return Blocks.f_50191_.m_49966_().m_61124_(VineBlock.m_57883_(d), true);
        }
        return Blocks.f_50016_.m_49966_();
    }

    /**
     * Used for '^', 'v', '<' and '>', with the facing passed in as the argument.
     */
    private static BlockState stairs(Direction up) {
        return Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, up);
    }
}
