package com.alvidor.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.alvidor.TestHost;
import com.alvidor.admin.network.PossessInputPacket;
import com.alvidor.combat.swing.AttackDir;
import com.alvidor.entity.KenshiMobBase;
import host.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

/** An operator possesses the mob in front of him (/kenshi admin possess), drives it with his input, and
 *  /kenshi admin unpossess gives the mob back (its control released) and him his own camera and game mode. */
class PossessionTest {

    @Test
    void possessThenUnpossessGivesTheMobBack() throws Exception {
        Main h = TestHost.server(1);
        ServerPlayer alice = h.join("Alice");
        h.op("Alice");
        ServerLevel level = h.server().m_129783_();
        h.run("ks human");
        KenshiMobBase mob = level.m_45976_(KenshiMobBase.class, null).get(0);
        mob.m_6034_(alice.m_20185_(), alice.m_20186_(), alice.m_20189_() + 4);   // straight ahead (yaw 0 faces +z)
        h.runAs("Alice", "kenshi admin possess");
        assertSame(mob, alice.m_8954_(), "the camera is on the mob");
        TestHost.send(alice, new PossessInputPacket(mob.m_19879_(), 1f, 0f, 0f, 0f, false, false, false, false, AttackDir.values()[0], 0, -1));
        assertNotNull(((Possession.Host) mob).alvidor$control(), "the admin drives the mob");

        h.runAs("Alice", "kenshi admin unpossess");
        assertNull(((Possession.Host) mob).alvidor$control(), "the mob is given back");
        assertSame(alice, alice.m_8954_());
        assertEquals(GameType.SURVIVAL, alice.f_8941_.m_9290_());
    }
}
