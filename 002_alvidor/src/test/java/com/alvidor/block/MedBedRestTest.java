/*
 * Places a med bed two blocks from a joined player on a floor made by TestHost.floor and hurts her
 * left arm by 15 through PlayerLimbState. She then uses the bed's foot from the console. She must
 * be lying down at once and still after 400 ticks, and by then the arm's hp must be above its
 * value after the damage.
 */
package com.alvidor.block;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.combat.player.PlayerLimbState;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** A wounded player who right-clicks a med bed lies down on it (sleeps) and heals while resting there. */
class MedBedRestTest {

    @Test
    void aWoundedPlayerRestingOnAMedBedHeals() throws Exception {
        Main h = TestHost.server(1);
        ServerPlayer alice = h.join("Alice");
        ServerLevel level = h.server().m_129783_();
        BlockPos foot = alice.m_20183_().m_7918_(2, 0, 0);
        TestHost.floor(level, foot, 3);
        MedBedBlock.place(level, foot);
        LimbHealthData limbs = PlayerLimbState.get(alice);
        limbs.damageLimb(LimbType.LEFT_ARM, 15f);
        PlayerLimbState.set(alice, limbs);
        // The wounded value is read back after set, so the later comparison is against what the
        // player really holds.
        float wounded = PlayerLimbState.get(alice).getHp(LimbType.LEFT_ARM);

        h.console(new BufferedReader(new StringReader("use Alice " + foot.m_123341_() + " " + foot.m_123342_() + " " + foot.m_123343_() + "\n")));
        assertTrue(alice.m_5803_(), "the player lies on the bed");
        // The bed gets 400 ticks, and the arm only has to gain by some amount in that time.
        for (int i = 0; i < 400; i++) h.tick();
        assertTrue(alice.m_5803_(), "still resting");
        // The message prints both values, so a failure shows whether the arm stayed the same or
        // lost more.
        assertTrue(PlayerLimbState.get(alice).getHp(LimbType.LEFT_ARM) > wounded, "the arm heals: " + wounded + " -> " + PlayerLimbState.get(alice).getHp(LimbType.LEFT_ARM));
    }
}
