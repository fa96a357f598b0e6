package com.alvidor.city;

import com.alvidor.alife.Settlement;
import com.alvidor.alife.WorldSim;
import com.alvidor.ruin.PhantomIndex;
import com.alvidor.ruin.Ruin;
import com.alvidor.war.siege.Besieged;
import com.alvidor.worldgen.city.CityLook;
import com.alvidor.worldgen.city.CitySites;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;

/**
 * Самовосстановление города: жители копят кредит ремонта, который тратится на восстановление
 * фантомных (разрушенных) блоков внутри города, по одному кредиту за блок.
 */
public final class CityRecovery {

    private CityRecovery() {
    }

    /** Прирост кредита ремонта на одного жителя за день. */
    public static final double BLOCKS_PER_CITIZEN_PER_DAY = 30.0;

    /** Потолок накопленного кредита. */
    public static final double MAX_CREDIT = 4200.0;

    /** Максимум восстановленных блоков за один проход. */
    public static final int PER_PASS = 24;

    /** Начислить кредит за {@code days} дней при {@code citizens} жителях, не выше {@link #MAX_CREDIT}. */
    public static double accrue(double credit, long days, int citizens) {
        // With no elapsed days or no citizens, the credit does not grow but is still capped.
        if (days <= 0 || citizens <= 0) return Math.min(credit, MAX_CREDIT);
        // Example: 2 days with 10 citizens adds 600, and 4000 becomes 4200 after the cap.
        return Math.min(MAX_CREDIT, credit + days * citizens * BLOCKS_PER_CITIZEN_PER_DAY);
    }

    /**
     * Один проход: восстановить до {@link #PER_PASS} фантомов внутри города, не больше доступного кредита,
     * снизу вверх. Не работает под осадой и в руинах. Возвращает число восстановленных блоков.
     */
    public static int tick(ServerLevel level, CitySites.City c, CityData cd, long cityLong) {
        // A siege within 160 blocks of the city centre pauses all repair.
        if (Besieged.under(level, new BlockPos(c.cx(), c.flatY(), c.cz()), 160)) return 0;
        if (CityLook.wall(c) == CityLook.Wall.RUIN) return 0;
        Settlement settlement = WorldSim.get(level).settlement(c);
        double credit = settlement.repairCredit;
        // Less than one whole credit cannot pay for a block.
        if (credit < 1) return 0;
        // Example: credit 10.7 gives 10 blocks; credit 500 gives 24.
        int budget = (int) Math.min(PER_PASS, Math.floor(credit)); // не больше кредита
        int done = 0;
        // The search reaches 5 blocks past the radius, so it can pick up blocks of neighbouring
        // cities; those are filtered out below.
        List<BlockPos> phantoms = PhantomIndex.near(new BlockPos(c.cx(), c.flatY(), c.cz()), c.radius() + 5);
        // Lowest Y first, so lower blocks are restored before those above them.
        phantoms.sort(Comparator.comparingInt(Vec3i::m_123342_)); // снизу вверх
        for (BlockPos p : phantoms) {
            if (done >= budget) break;
            if (!cd.inCity(cityLong, p.m_123341_(), p.m_123343_())) continue; // только внутри этого города
            // A failed restore costs no credit and does not count toward the budget.
            if (!Ruin.restore(level, p)) continue;
            done++;
        }
        // кредит списывается только за реально восстановленные блоки
        if (done > 0)  settlement.repairCredit = Math.max(0, credit - done);
        return done;
    }
}
