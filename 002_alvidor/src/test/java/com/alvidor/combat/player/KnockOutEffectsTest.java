/*
 * Joins an operator player and checks that she does not look downed. It knocks her out with the
 * debug command and, after one tick, expects both effects applied, her height equal to
 * DownedPose.KO's and a downed look with an eye height below 0.5. A debug reset followed by 30
 * ticks must clear both effects and the downed look.
 */
package com.alvidor.combat.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;

import org.junit.jupiter.api.Test;

/** Limbs, knockout: a knocked-out player lies low, slowed and weakened, while down; once her body is
 *  whole again she stands at full height and the effects run out. */
class KnockOutEffectsTest {

    @Test
    void aDownedPlayerLiesLowAndIsSlowedUntilSheIsUpAgain() throws Exception {
        Main h = TestHost.server(1);
        ServerPlayer ana = h.join("Ana");
        h.op("Ana");
        // The two vanilla effects are cast to MobEffect so the has-effect checks below can take
        // them.
        MobEffect slow = (MobEffect) MobEffects.f_19597_, weak = (MobEffect) MobEffects.f_19613_;
        assertFalse(DownedPose.looksDowned(ana), "standing: " + ana.m_20206_());
        h.runAs("Ana", "kenshi debug player ko");
        h.tick();
        assertTrue(ana.m_21023_(slow) && ana.m_21023_(weak), "down: slowed and weakened");
        // One tick after the knockout is enough for her height to match the KO dimensions.
        assertEquals(DownedPose.KO.f_20378_, ana.m_20206_(), "down: she lies at the knocked-out height");
        assertTrue(DownedPose.looksDowned(ana) && ana.m_20192_() < 0.5);
        h.runAs("Ana", "kenshi debug player reset");
        // The effects are not expected to end at the reset itself; 30 ticks are allowed for them
        // to run out.
        for (int i = 0; i < 30; i++) h.tick();
        assertFalse(ana.m_21023_(slow) || ana.m_21023_(weak), "up again: the effects ran out");
        assertFalse(DownedPose.looksDowned(ana), "up again: " + ana.m_20206_());
    }
}
