package com.alvidor.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A blow knocks its target away from the one who dealt it, unless the target has a dodge pending; that blow clears the dodge. */
class KnockBackTest {

    @Test
    void aThrownKatanaPushesItsTargetButNotADodger() throws Exception {
        Main h = TestHost.server(1);
        run(h, "fill -3 -65 -3 3 -65 8 minecraft:stone", "join Ana", "join Bo", "op Bo", "as Bo kenshi skills set melee_defence 100",
                "give Ana alvidor:katana", "give Ana alvidor:katana", "give Ana alvidor:katana", "tp Bo 0 -64 3", "drop Ana");
        ServerPlayer ana = h.server().m_6846_().m_11255_("Ana"), bo = h.server().m_6846_().m_11255_("Bo");
        for (int i = 0; i < 40 && bo.m_20184_().f_82481_ <= 0.0; i++) h.tick();
        assertTrue(bo.m_20184_().f_82481_ > 0.0, "pushed away from Ana");
        for (int i = 0; i < 20; i++) h.tick();                      // the blow's hurt cooldown runs out

        bo.m_20256_(Vec3.f_82478_);
        while (!Dodge.pending(bo.m_20148_())) Dodge.roll(bo, ana);    // Bo has just dodged a blow of Ana's
        run(h, "select Ana 2", "drop Ana");
        for (int i = 0; i < 40; i++) h.tick();
        assertEquals(Vec3.f_82478_, bo.m_20184_(), "a dodger is not pushed");
        run(h, "select Ana 3", "drop Ana");
        for (int i = 0; i < 40 && bo.m_20184_().f_82481_ <= 0.0; i++) h.tick();
        assertTrue(bo.m_20184_().f_82481_ > 0.0, "pushed again: the blow that met the dodge cleared it");
    }

    private static void run(Main h, String... lines) throws Exception {
        h.console(new BufferedReader(new StringReader(String.join("\n", lines))));
    }
}
