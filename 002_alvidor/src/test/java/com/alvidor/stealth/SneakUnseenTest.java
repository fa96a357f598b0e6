package com.alvidor.stealth;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import com.alvidor.entity.KenshiMobBase;
import host.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;

/** Stealth: a sneaking player is seen from four fifths as far (Forge's visibility event scales it), so a cannibal goes for a farther one who stands. */
class SneakUnseenTest {

    @Test
    void aCannibalPassesTheSneakerForTheOneWhoStands() throws Exception {
        Main h = TestHost.server(1);
        h.console(new BufferedReader(new StringReader(String.join("\n", "fill -40 -65 -40 40 -65 40 minecraft:stone", "join Ana", "join Bo",
                "tp Ana 0 -64 36", "tp Bo 0 -64 -38", "sneak Ana on", "summon alvidor:cannibal 0 -64 0"))));
        ServerPlayer bo = h.server().m_6846_().m_11255_("Bo");
        KenshiMobBase cannibal = null;
        for (Entity e : bo.m_284548_().m_8583_()) if (e instanceof KenshiMobBase m) cannibal = m;
        for (int i = 0; i < 200 && cannibal.m_5448_() == null; i++) h.tick();
        assertSame(bo, cannibal.m_5448_());
    }
}
