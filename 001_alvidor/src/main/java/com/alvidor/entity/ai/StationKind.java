package com.alvidor.entity.ai;

import com.alvidor.block.machine.AbstractMachineBlockEntity;
import com.alvidor.util.LoadedChunks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.phys.AABB;

/**
 * Тип рабочей станции по позиции блока. Незагруженный чанк и нераспознанная позиция — {@link #UNKNOWN}.
 */
public enum StationKind {
    FURNACE,    // AbstractFurnaceBlockEntity — печи
    BENCH,      // верстак
    MACHINE,    // AbstractMachineBlockEntity — машины мода
    FARM_PLOT,  // рядом растут посевы
    BREEDING_PEN, // рядом есть животные
    /**
     * resolve never returns HAUL, SORT or TIDY.
     */
    HAUL,
    SORT,
    TIDY,
    /** A fuel generator to refuel (GeneratorWorkGoal); resolve never returns it. */
    GENERATOR,
    /** Siege breaches to patch; resolve never returns it. */
    REPAIR,
    UNKNOWN;

    /** Тип станции в pos; читает только загруженные чанки ({@link LoadedChunks#block}). */
    public static StationKind resolve(Level level, BlockPos pos) {
        if (!LoadedChunks.block(level, pos)) return UNKNOWN;
        // The first match wins, so block-entity and block checks take precedence over crops and
        // animals.
        if (level.m_7702_(pos) instanceof AbstractFurnaceBlockEntity) return FURNACE;
        if (level.m_8055_(pos).m_60734_() == Blocks.f_50091_) return BENCH;
        if (level.m_7702_(pos) instanceof AbstractMachineBlockEntity) return MACHINE;
        if (nearbyCrop(level, pos)) return FARM_PLOT;
        if (nearbyBreedable(level, pos)) return BREEDING_PEN;
        return UNKNOWN;
    }

    private static boolean nearbyCrop(Level level, BlockPos pos) {
        // Посевы в квадрате 5×5 по горизонтали и ±1 по высоте.
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Checks 5 × 5 × 3 = 75 blocks.
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++)
                for (int dy = -1; dy <= 1; dy++) {
                    m.m_122178_(pos.m_123341_() + dx, pos.m_123342_() + dy, pos.m_123343_() + dz);
                    if (level.m_8055_(m).m_60734_() instanceof CropBlock) return true;
                }
        return false;
    }

    private static boolean nearbyBreedable(Level level, BlockPos pos) {
        // Животные в пределах 4 блоков от позиции.
        AABB box = new AABB(pos).m_82400_(4.0);
        return !level.m_45976_(Animal.class, box).isEmpty();
    }
}
