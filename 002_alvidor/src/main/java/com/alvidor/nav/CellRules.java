package com.alvidor.nav;

import com.alvidor.block.door.SlidingDoor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Общие правила «клетка → класс» для навигации.
 */
public final class CellRules {

    /** Классы клетки, которые возвращает kind(). */
    public static final byte SOLID = 1,         // непустая коллизия
            FREE = 2,           // пустая коллизия, без жидкости
            DANGER = 3,        // лава, огонь и прочие опасные блоки
            WET = 4,           // пустая коллизия с жидкостью
            CLIMB = 5;         // лазаемый по тегу блок

    private CellRules() {}

    /**
     * Класс клетки (SOLID/FREE/DANGER/WET/CLIMB).
     */
    public static byte kind(BlockState st, BlockGetter level, BlockPos p) {
        // Danger is tested first, so lava or fire wins over the climb and solid tests.
        if (st.m_60819_().m_205070_(FluidTags.f_13132_)     // lava
                || st.m_60734_() instanceof BaseFireBlock
                || st.m_60713_(Blocks.f_50450_)
                || st.m_60713_(Blocks.f_50128_)
                || st.m_60713_(Blocks.f_50685_)
                || st.m_60713_(Blocks.f_152499_)) {
            return DANGER;
        }
        // Climb-tagged blocks that fail the second check fall through to the collision tests.
        if (st.m_204336_(BlockTags.f_13082_) && !st.m_60838_(level, p)) {
            return CLIMB;
        }
        // Collision is checked before fluid, so a waterlogged block with collision counts as
        // SOLID.
        if (!st.m_60812_(level, p).m_83281_()) {
            return SOLID;
        }
        return st.m_60819_().m_76178_() ? FREE : WET;
    }

    /** Классы клеток для навигатора. */
    public static final byte N_AIR = 0,
            N_FLOOR = 1,        // верх на высоте целого блока и прочная опора сверху
            N_FLOOR_PART = 2,  // прочий блок высотой от полублока до блока
            N_TALL = 3,         // выше блока
            N_LOW = 4,          // не выше полублока
            N_WATER = 5,        // жидкость
            N_DANGER = 6,       // опасный блок
            N_CLIMB = 7,       // лазаемый блок
            N_DOOR = 8;        // дверь или калитка

    /** Класс блока для навигатора, считается на пустом окружении. */
    public static byte navClass(BlockState st) {
        try {
        // Evaluated on an empty getter at the origin, so the result depends only on the state and
        // fits a per-state table.
        byte k = kind(st, EmptyBlockGetter.INSTANCE,
                BlockPos.f_121853_);
        // огонь и подобное: по коллизии - свободно или твёрдо
        if (k == DANGER && (st.m_60734_() instanceof BaseFireBlock
                || st.m_60713_(Blocks.f_50450_))) {
            VoxelShape ogn = st.m_60812_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_);
            // N_FLOOR equals SOLID (both 1), so a fire block with collision reaches the default
            // branch like any solid block.
            k = ogn.m_83281_() ? (byte) FREE : N_FLOOR;
        }
        return switch (k) {
            case DANGER -> N_DANGER;
            case FREE -> N_AIR;
            case CLIMB -> N_CLIMB;
            case WET -> N_WATER;
            default -> {
                Block b = st.m_60734_();
                if (b instanceof DoorBlock || b instanceof FenceGateBlock
                        || b instanceof SlidingDoor) yield N_DOOR;
                VoxelShape sh = st.m_60812_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_);
                double top = sh.m_83297_(Direction.Axis.Y);
                // Epsilons absorb rounding. Top 1.5 gives N_TALL, 0.5 gives N_LOW, 0.75 gives
                // N_FLOOR_PART. A 1.0 top is N_FLOOR only with a sturdy upper face.
                if (top > 1.000001) yield N_TALL;
                if (top <= 0.500001) yield N_LOW;
                yield (st.m_60783_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_, Direction.UP)
                        && top >= 0.999999)
                        ? N_FLOOR : N_FLOOR_PART;
            }
        };
        } catch (Throwable t) { return N_FLOOR; }   // ошибка - считаем твёрдым
    }

    /** Таблица классов навигатора по id состояния блока. */
    public static byte[] navTable() {
        int n = Block.f_49791_.m_13562_();
        // Indexed by state id. Ids with no state, and states whose checks throw, count as N_FLOOR.
        byte[] t = new byte[n];
        for (int i = 0; i < n; i++) {
            BlockState st = Block.f_49791_.m_7942_(i);
            t[i] = st == null ? N_FLOOR : navClass(st);
        }
        return t;
    }
}
