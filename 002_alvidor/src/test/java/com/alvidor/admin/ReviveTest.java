package com.alvidor.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.combat.player.PlayerLimbState;
import host.Main;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Admin tools: an operator revives a player who is online from a snapshot: the player is sent off, and
 *  comes back on the next login with the body the snapshot kept. */
class ReviveTest {

    @Test
    void aRevivedPlayerIsSentOffAndComesBackWhole() throws Exception {
        Main h = TestHost.server(1);
        h.join("Ana");
        h.op("Ana");
        ServerPlayer bob = h.join("Bob");
        h.op("Bob");
        assertEquals(1, h.runAs("Ana", "kenshi admin player Bob snapshot"));
        h.runAs("Bob", "kenshi debug player damage left_arm 30");
        assertTrue(arm(bob) < PlayerLimbState.get(bob).getMaxHp(LimbType.LEFT_ARM), "wounded after the snapshot");
        assertEquals(1, h.runAs("Ana", "kenshi admin player Bob revive"));
        assertNull(h.server().m_6846_().m_11255_("Bob"), "sent off");
        h.tick();
        ServerPlayer back = h.join("Bob");
        for (int i = 0; i < 5; i++) h.tick();
        LimbHealthData limbs = PlayerLimbState.get(back);
        assertEquals(limbs.getMaxHp(LimbType.LEFT_ARM), arm(back), "back whole");
    }

    static float arm(ServerPlayer p) { return PlayerLimbState.get(p).getHp(LimbType.LEFT_ARM); }
}
