package com.alvidor.war.siege;

import com.alvidor.block.siege.SiegeEngineBlockEntity;
import com.alvidor.block.turret.TurretBlock;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.siege.SiegeEngines;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.territory.SiegeDamageData;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;

/** Как боец ломает осадную машину вживую: подходит к ней, бьёт с интервалом
 * {@link #SWING} и, если в руке меч или топор, заодно рубит турель рядом.
 */
public final class Wreck {

    /** Квадрат дистанции до машины, начиная с которой боец к ней идёт. */
    static final double REACH2 = 5.0 * 5.0;

    /** Тиков между ударами. */
    static final long SWING = 20L;

    /** Квадрат дистанции до точки расчёта, на которой боец считается подошедшим. */
    static final double ARRIVED2 = 6.0;

    private Wreck() {}

    /** {@code true}, если боец у машины и бьёт её; {@code false}, пока он к ней идёт. */
    public static boolean at(ServerLevel level, KenshiMobBase m, SiegeEngineBlockEntity mark) {
        // Walks only while both far from the machine (25 = 5 blocks squared) and farther than
        // ARRIVED2 (about 2.45 blocks) from the crew point. Being near either counts as arrived.
        if (mark.distanceToSqr(m) >= REACH2
            && SiegeEngines.crewReach2(m, mark.crewPoint()) > ARRIVED2) {
            m.siege().moveToId(mark.handle());
            return false;
        }
        // Clears the move target so the fighter stops heading to the machine while striking.
        m.siege().moveToId(-1);
        m.m_21563_().m_24946_(mark.getX(), mark.getY() + 1.0, mark.getZ());

        long now = level.m_46467_();
        // At most one strike per SWING ticks. In between it still returns true, so the caller
        // treats the fighter as at the machine.
        if (now - m.siege().structShotAt() < SWING) return true;
        m.siege().structShotAt(now);
        m.m_6674_(InteractionHand.MAIN_HAND);

        // Damage grows with melee skill: skill 50 gives 8 + 50/5 = 18.
        mark.hurt(m.m_269291_().m_269333_(m), 8.0f + m.getSkillLevel(KenshiSkill.MELEE_ATTACK) / 5f);

        /** Мечом или топором заодно рубит ближнюю турель. */
        ItemStack hand = m.m_21205_();
        // The turret hit shares the machine's SWING timing and happens only with a sword or axe in
        // the main hand.
        BlockPos gunner = hand.m_41720_() instanceof SwordItem || hand.m_41720_() instanceof AxeItem
            ? turretNear(level, m.m_20183_()) : null;
        if (gunner != null) {
            SiegeDamageData.get(level).hit(level, gunner, SiegeDamageData.turretMeleeDamage(hand), m);
            m.swingAtStructure();
        }
        return true;
    }

    /** Первая турель в кубе ±5 блоков по горизонтали и ±3 по высоте, или {@code null}. */
    @Nullable
    public static BlockPos turretNear(ServerLevel level, BlockPos at) {
        // Scans dx, then dy, then dz from the lowest corner, up to 11*7*11 = 847 block lookups.
        // "First" means lowest x, then lowest y, then lowest z.
        int r = 5;
        for (int dx = -r; dx <= r; dx++)
            for (int dy = -3; dy <= 3; dy++)
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos p = at.m_7918_(dx, dy, dz);
                    if (level.m_8055_(p).m_60734_() instanceof TurretBlock)
                        return p;
                }
        return null;
    }
}
