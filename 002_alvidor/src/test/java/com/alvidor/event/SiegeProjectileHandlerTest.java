/*
 * Spawns a Holy Nation patrol and a Dust Bandits patrol and moves the two groups apart. It then
 * lines up a shooter, an ally and a foe on one line and fires an arrow from the shooter. After at
 * most 20 ticks it checks, through limb health, that the ally took no damage, the foe did, and the
 * arrow is spent.
 */
package com.alvidor.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import com.alvidor.TestHost;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.mob.combat.PatrolBattleTest;
import host.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.projectile.Arrow;

import org.junit.jupiter.api.Test;

/** The siege projectile handler lets an arrow pass through the shooter's ally (its impact is cancelled), and the arrow flies on into a foe. */
class SiegeProjectileHandlerTest {

    @Test
    void anArrowPassesThroughAnAllyIntoAFoe() throws Exception {
        Main h = TestHost.server(1);
        h.join("Alice");
        ServerLevel level = h.server().m_129783_();
        h.run("kenshi spawn enemy patrol holy_nation");
        h.run("kenshi spawn enemy patrol dust_bandits");
        List<KenshiMobBase> nation = PatrolBattleTest.members(level, FactionId.HOLY_NATION);
        List<KenshiMobBase> bandits = PatrolBattleTest.members(level, FactionId.DUST_BANDITS);
        // The rest of each patrol is parked at z 40 and z -40, about thirty blocks from the z 10.5
        // firing line, so no other member stands in the arrow's path.
        for (KenshiMobBase m : nation) m.m_6034_(m.m_20185_(), 0, 40);
        for (KenshiMobBase m : bandits) m.m_6034_(m.m_20185_(), 0, -40);
        KenshiMobBase shooter = nation.get(0), ally = nation.get(1), foe = bandits.get(0);
        shooter.m_6034_(0.5, 0, 10.5);
        ally.m_6034_(4.5, 0, 10.5);
        // Shooter, ally and foe sit 4 and 5 blocks apart at x 0.5, 4.5 and 9.5, all at z 10.5.
        foe.m_6034_(9.5, 0, 10.5);
        foe.m_146922_(-90f); // its back to the shot: no shield covers it

        Arrow arrow = new Arrow(level, shooter);
        arrow.m_6686_(1, 0, 0, 2f, 0f);
        level.m_7967_(arrow);
        // The loop stops early once the arrow's m_213877_ turns true; otherwise 20 ticks is the
        // cap.
        for (int i = 0; i < 20 && !arrow.m_213877_(); i++) h.tick();

        assertFalse(hurt(ally), "the ally is passed through");
        assertTrue(hurt(foe), "the foe behind is hit");
        assertTrue(arrow.m_213877_(), "the arrow is spent in the foe");
    }

    private static boolean hurt(KenshiMobBase m) {
        LimbHealthData limbs = m.getLimbs();
        // A mob counts as hurt when any limb's hp is below its maximum, so full hp on every limb
        // means untouched.
        return Arrays.stream(LimbType.values()).anyMatch(t -> limbs.getHp(t) < limbs.getMaxHp(t));
    }
}
