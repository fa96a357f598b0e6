/*
 * Drops a spawned human from y -50 onto a floor at y -64 and checks how the fall spread over its
 * limbs, using green hit points from LimbHealthData. It records each limb's value first, ticks
 * until any limb drops or 60 seconds of wall time pass, then requires the right leg hurt, both
 * legs hurt alike within 0.001 and the five other parts unchanged.
 */
package com.alvidor.combat.limb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import com.alvidor.entity.HumanEntity;
import com.alvidor.entity.KenshiEntities;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

/** BodyHit: a fall is in the host's fall tag, so it hurts both legs alike and no other part. */
class FallLegsTest {

    @Test
    void aFallHurtsBothLegs() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        h.join("Ana"); // a player near, so the mob is not frozen
        TestHost.floor(level, new BlockPos(0, -64, 0), 4);
        HumanEntity mob = KenshiEntities.HUMAN.get().m_20615_(level);
        mob.m_6034_(0.5, -50, 0.5);
        level.m_7967_(mob);
        float[] fresh = new float[LimbType.values().length];
        // Indexed by ordinal, one slot per LimbType, so hurt compares part by part.
        for (LimbType t : LimbType.values()) fresh[t.ordinal()] = mob.getLimbs().getGreenHp(t);
        float right = fresh[LimbType.RIGHT_LEG.ordinal()], left = fresh[LimbType.LEFT_LEG.ordinal()];
        // The loop stops at the first hurt limb; the deadline only bounds a mob that never takes
        // damage.
        for (long deadline = System.currentTimeMillis() + 60_000; !hurt(mob, fresh) && System.currentTimeMillis() < deadline; ) h.tick();

        LimbHealthData limbs = mob.getLimbs();
        assertTrue(limbs.getGreenHp(LimbType.RIGHT_LEG) < right, "the fall hurt the right leg");
        assertEquals(right - limbs.getGreenHp(LimbType.RIGHT_LEG), left - limbs.getGreenHp(LimbType.LEFT_LEG), 1e-3f, "both legs alike");
        for (LimbType other : new LimbType[]{LimbType.HEAD, LimbType.CHEST, LimbType.STOMACH, LimbType.RIGHT_ARM, LimbType.LEFT_ARM})
            assertEquals(fresh[other.ordinal()], limbs.getGreenHp(other), 1e-3f, other + " untouched");
    }

    private static boolean hurt(HumanEntity mob, float[] fresh) {
        for (LimbType t : LimbType.values()) if (mob.getLimbs().getGreenHp(t) < fresh[t.ordinal()]) return true;
        return false;
    }
}
