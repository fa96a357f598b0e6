/*
 * Enters a player at the hub of a Kenshi host, makes her operator and sends her to the Black
 * Desert. She must be whole after 40 dry ticks, and after a water block is set where she stands
 * and 40 more ticks run, every limb type must be below its max hp.
 */
package com.alvidor.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.combat.player.PlayerLimbState;
import host.Main;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Weather hazards: in the Kenshi world a player who steps into water in the Black Desert is burnt on every limb. */
class AcidWaterTest {

    @Test
    void waterInTheBlackDesertBurnsEveryLimb() throws Exception {
        Main h = TestHost.kenshi();
        ServerPlayer ana = TestHost.enterAtTheHub(h, "Ana");
        h.op("Ana");
        assertEquals(1, h.runAs("Ana", "kenshi world tp the_black_desert"));
        for (int i = 0; i < 40; i++) h.tick();
        assertTrue(untouched(ana), "dry, she is whole");
        // The block goes in her own column, at the floor of her height, so the water fills the
        // cell her body is in.
        h.run("setblock " + ana.m_146903_() + " " + (int) Math.floor(ana.m_20186_()) + " " + ana.m_146907_() + " minecraft:water");
        for (int i = 0; i < 40; i++) h.tick();
        LimbHealthData limbs = PlayerLimbState.get(ana);
        for (LimbType t : LimbType.values()) assertTrue(limbs.getHp(t) < limbs.getMaxHp(t), "in the water her " + t + " is burnt");
    }

    /**
     * True only when every limb type's hp equals its max. The first limb found below max returns
     * false.
     */
    static boolean untouched(ServerPlayer p) {
        LimbHealthData limbs = PlayerLimbState.get(p);
        for (LimbType t : LimbType.values()) if (limbs.getHp(t) < limbs.getMaxHp(t)) return false;
        return true;
    }
}
