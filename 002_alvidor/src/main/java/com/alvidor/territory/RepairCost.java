package com.alvidor.territory;

import com.alvidor.ruin.PhantomIndex;
import com.alvidor.ruin.Ruin;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Стоимость починки разрушенных блоков на земле маяка и подсчёт
 * оставшихся работ.
 */
public final class RepairCost {

    /** Обычный блок. */
    public static final int BLOCK = 1;
    /** Твёрдый блок (от {@link #HARD_FROM}). */
    public static final int HARD = 2;
    /** Блок с блок-сущностью. */
    public static final int MACHINE = 4;

    /** Порог, с которого блок считается твёрдым. */
    private static final float HARD_FROM = 5f;

    private RepairCost() {}

    /** Цена одного блока; воздух бесплатен. */
    public static int of(BlockState st) {
        if (st.m_60795_()) return 0;
        // Block entities are checked before hardness, so any machine costs MACHINE whatever its
        // hardness.
        if (st.m_155947_()) return MACHINE;
        // A hardness of 5 costs HARD; 4.9 costs BLOCK.
        return st.m_60734_().m_155943_() >= HARD_FROM ? HARD : BLOCK;
    }

    /** Число разрушенных блоков и суммарная цена их починки. */
    public record Backlog(int jobs, int need) {}

    /**
     * Разрушенные блоки из {@link PhantomIndex} в радиусе маяка {@code owner},
     * лежащие на его земле и с известным исходным состоянием.
     */
    public static Backlog backlog(ServerLevel level, UUID owner) {
        BlockPos beacon = TerritoryData.get(level).beaconOf(owner);
        // Without a beacon there is nothing to repair, so an empty backlog is returned.
        if (beacon == null) return new Backlog(0, 0);
        int r = Territories.heldRadius(TerritoryData.get(level), owner);
        int jobs = 0, need = 0;
        for (BlockPos p : PhantomIndex.near(beacon, r)) {
            // The search area can reach other owners' land, so only positions this beacon owns
            // count.
            if (!owner.equals(Territories.beaconOwnerAt(level, p.m_123341_(), p.m_123343_()))) continue;
            BlockState was = Ruin.originalAt(level, p);
            // Positions with no known original state are neither counted nor priced.
            if (was == null) continue;
            jobs++;
            need += of(was);
        }
        return new Backlog(jobs, need);
    }
}
