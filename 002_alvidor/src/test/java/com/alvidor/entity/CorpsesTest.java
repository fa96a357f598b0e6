/*
 * Spawns a human mob into the host's level and kills it with the limb handler's external kill
 * damage. It must be a corpse at once and still one after LIFE - 1 further steps. Within 200 steps
 * after that it must be removed as killed and no longer found by the level's id lookup.
 */
package com.alvidor.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import com.alvidor.combat.limb.LimbDamageHandler;
import host.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;

/** A killed mob stays as a corpse through the death handlers, then decays away after its life. */
class CorpsesTest {

    @Test
    void aKilledMobLiesAsACorpseThenDecays() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        HumanEntity mob = KenshiEntities.HUMAN.get().m_20615_(level);
        level.m_7967_(mob);

        assertFalse(Corpses.isCorpse(mob));
        mob.m_6469_(new DamageSource(), LimbDamageHandler.EXTERNAL_KILL_DAMAGE); // a kill the limb model lets through
        assertTrue(Corpses.isCorpse(mob), "the dead body stays in the level");
        // Running LIFE - 1 steps with the body still a corpse shows that decay does not come
        // before the corpse's life is spent.
        for (int i = 0; i < Corpses.LIFE - 1; i++) mob.m_8119_();
        assertTrue(Corpses.isCorpse(mob));
        // Capping the second loop at 200 steps means a corpse that never decays fails the removal
        // assertion instead of hanging the test.
        for (int i = 0; i < 200 && !mob.m_213877_(); i++) mob.m_8119_();
        assertEquals(Entity.RemovalReason.KILLED, mob.m_146911_(), "the corpse decays after its life");
        assertEquals(null, level.m_6815_(mob.m_19879_()));
    }
}
