/*
 * Spawns three humans in one server level and calls CarrySystem and CarryMountGuard directly, with
 * no keys or packets. The lift checks depend on their order: the first refusal needs the body
 * still standing, and the last needs it already held by carrier.
 */
package com.alvidor.carry;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.entity.HumanEntity;
import com.alvidor.entity.KenshiEntities;

import host.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraftforge.event.entity.living.LivingAttackEvent;

import org.junit.jupiter.api.Test;

/** Carrying bodies: only a downed body within reach is lifted, by one carrier at a time, and
 *  a carried body takes no attacks (CarryMountGuard). */
class CarrySystemTest {

    @Test
    void liftOnlyTheDownedAndShieldTheCarried() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        // Humans are placed at x 0, 1 and 2, so the body sits one block from both carrier and
        // other.
        HumanEntity carrier = human(level, 0), other = human(level, 2), body = human(level, 1);

        assertFalse(CarrySystem.lift(carrier, body));                       // still standing
        // 150 damage to the chest downs the body, which isDown confirms before the second lift.
        body.getLimbs().damageLimb(LimbType.CHEST, 150f, false);
        assertTrue(body.isDown());
        assertTrue(CarrySystem.lift(carrier, body));
        assertSame(body, CarrySystem.carried(carrier));
        // other is as close to the body as carrier is, so this refusal comes from the body already
        // being carried, not from distance.
        assertFalse(CarrySystem.lift(other, body));                         // already carried

        // The guard's handler is called directly rather than through an event bus, and canceling
        // is read straight from each event.
        LivingAttackEvent hit = new LivingAttackEvent(body, new DamageSource(), 5f);
        CarryMountGuard.onAttack(hit);
        assertTrue(hit.isCanceled());
        LivingAttackEvent free = new LivingAttackEvent(other, new DamageSource(), 5f);
        CarryMountGuard.onAttack(free);
        assertFalse(free.isCanceled());
    }

    /**
     * Spawns a human at (x, 64, 0) with no floor placed beneath it.
     */
    private static HumanEntity human(ServerLevel level, double x) {
        HumanEntity m = KenshiEntities.HUMAN.get().m_20615_(level);
        m.m_6034_(x, 64, 0);
        level.m_7967_(m);
        return m;
    }
}
