package com.alvidor.city;

import com.alvidor.entity.ai.CitizenRepairGoal;
import com.alvidor.entity.siege.SiegeDirector;
import com.alvidor.worldgen.city.CitySites;

import net.minecraft.server.level.ServerLevel;

/**
 * Восстановление разрушенных блоков города. Жители копят кредит ремонта по дням (не выше MAX_CREDIT),
 * за проход восстанавливается не больше PER_PASS блоков в загруженных чанках; во время осады ремонта нет.
 */
public final class CityRecovery {
    private CityRecovery() {}

    /** Блоков ремонта на жителя в день. */
    public static final double BLOCKS_PER_CITIZEN_PER_DAY = 6;
    /** Верхний предел накопленного кредита. */
    public static final double MAX_CREDIT = 840.0;
    /**
     * Upper limit on blocks restored in one pass, whatever the credit.
     */
    public static final int PER_PASS = 24;

    /** Начисление кредита за пропущенные дни: min(кредит + дни × жители × ставка, MAX_CREDIT). */
    public static double accrue(double credit, long days, int citizens) {
        // For example, credit 100 over 2 days with 10 citizens gives min(840, 100 + 2 × 10 × 6) =
        // 220. With no days or no citizens, the credit is only clamped.
        return days <= 0 || citizens <= 0
                ? Math.min(credit, MAX_CREDIT)
                : Math.min(MAX_CREDIT, credit + days * citizens * BLOCKS_PER_CITIZEN_PER_DAY);
    }

    /** Один проход ремонта. Возвращает число восстановленных блоков. */
    public static int tick(ServerLevel level, CitySites.City c, CityData cd, long cityLong) {
        // No repair, and no day bookkeeping, while a siege is active within 160 blocks of the
        // centre.
        if (SiegeDirector.isUnderSiege(level, new net.minecraft.core.BlockPos(c.cx(), c.flatY(), c.cz()), 160)) return 0;
        // A day is 24000 ticks of day time.
        long day = level.m_46468_() / 24000L;
        long last = cd.recoveryDay(cityLong);
        if (last < 0) { cd.setRecoveryDay(cityLong, day); return 0; }   // первый проход: только запомнить день
        if (day > last) {
            int[] pop = com.alvidor.entity.npc.patrol.PatrolSim.get(level).population(com.alvidor.entity.npc.patrol.PatrolSim.key(c));
            // Without population data, no credit accrues, but the day still advances.
            int citizens = pop == null ? 0 : pop[2];
            cd.setRecoveryCredit(cityLong, accrue(cd.recoveryCredit(cityLong), day - last, citizens));
            cd.setRecoveryDay(cityLong, day);
        }
        double credit = cd.recoveryCredit(cityLong);
        if (credit < 1) return 0;   // кредита меньше блока
        // Iterates a copy because entries are removed during the loop.
        java.util.List<PendingDamage> damages = cd.getDamagesCopy(cityLong);
        if (damages.isEmpty()) return 0;
        // For example, credit 30.7 gives a budget of 24, and credit 5.9 gives 5.
        int budget = (int) Math.min(PER_PASS, Math.floor(credit));
        int done = 0;
        for (PendingDamage d : damages) {
            if (done >= budget) break;
            if (!com.alvidor.util.LoadedChunks.block(level, d.pos)) continue;   // чанк не загружен — ждём
            // Player blocks and blocks already restored are dropped without using budget.
            if (cd.isPlayerPlaced(cityLong, d.pos)) { cd.removeDamage(cityLong, d.pos); continue; }  // блок игрока не трогаем
            if (level.m_8055_(d.pos).equals(d.original)) { cd.removeDamage(cityLong, d.pos); continue; }  // уже на месте
            CitizenRepairGoal.placeRestored(level, d.pos, d.original);
            cd.removeDamage(cityLong, d.pos);
            done++;
        }
        // Only blocks actually placed are charged against the credit.
        if (done > 0) cd.setRecoveryCredit(cityLong, credit - done);
        return done;
    }
}
