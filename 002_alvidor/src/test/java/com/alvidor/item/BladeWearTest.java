/*
 * Drives a one-player host through console lines and swing packets to check a katana's wear. The
 * world and gear are set up first, then Ana turns to face a spawned trader and swings until the
 * blade first takes damage. The trader is then removed, a row of blocks is mined, and the
 * whetstone is used. Each later check is measured from the wear the blows left, so the steps must
 * run in this order.
 */
package com.alvidor.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import com.alvidor.TestHost;
import com.alvidor.combat.swing.AttackDir;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.network.AttackChargePacket;
import host.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/**
 * A joined player's katana wears by her blows (the swing system's landed hits) and by the blocks she mines with
 * it, 2 for each; her whetstone then hones it back by a tenth of its durability.
 */
class BladeWearTest {

    @Test
    void aKatanaWearsByBlowsAndMiningAndAWhetstoneHonesIt() throws Exception {
        Main h = TestHost.server(1);
        ServerPlayer ana = h.join("Ana");
        // The floor at y -65 gives the trader ground to stand on, and the row at y -60, z 3 over x
        // 0..49 holds exactly the 50 blocks the mining step hits; the katana is given before the
        // whetstone.
        console(h, List.of("fill -10 -65 -10 10 -65 10 minecraft:stone", "fill 0 -60 3 49 -60 3 minecraft:stone", "op Ana",
                "give Ana alvidor:katana", "give Ana alvidor:whetstone", "select Ana 1", "as Ana kenshi spawn trader"));
        ItemStack katana = ana.m_21205_();
        Entity foe = null;
        for (Entity e : ana.m_284548_().m_8583_()) if (e instanceof KenshiMobBase) foe = e;
        // Yaw is atan2(-dx, dz) in degrees, which turns Ana toward the trader: with the trader at
        // dx 0, dz 5 this gives 0. The spawn line must have made a KenshiMobBase, or foe stays
        // null here.
        ana.m_146922_((float) Math.toDegrees(Math.atan2(-(foe.m_20185_() - ana.m_20185_()), foe.m_20189_() - ana.m_20189_())));
        // The loop ends at the first wear, after at most 20 swings; each swing charges for 10
        // ticks and then waits 40 ticks for the blow to land.
        for (int swing = 0; swing < 20 && katana.m_41773_() == 0; swing++) {
            TestHost.send(ana, new AttackChargePacket(AttackChargePacket.START, AttackDir.RIGHT));
            for (int t = 0; t < 10; t++) h.tick();
            TestHost.send(ana, new AttackChargePacket(AttackChargePacket.RELEASE));
            for (int t = 0; t < 40; t++) h.tick();
        }
        // The blows' wear is not fixed, so the later checks add to it.
        int worn = katana.m_41773_();
        assertTrue(worn > 0, "the blows wear the blade");
        foe.m_146870_(); // the trader strikes back and may cripple her arm, which can't mine

        List<String> mining = new ArrayList<>();
        // Fifty hits on x 0..49 match the filled row, so at 2 each the damage grows by 100.
        for (int x = 0; x < 50; x++) mining.add("hit Ana " + x + " -60 3");
        console(h, mining);
        assertEquals(worn + 100, katana.m_41773_(), "each block mined wears it by 2");

        // The expected value is worn + 100 - 25: the tenth of 250 comes off the mined total.
        console(h, List.of("swap Ana", "select Ana 2", "use Ana"));
        assertEquals(worn + 75, ana.m_21120_(InteractionHand.OFF_HAND).m_41773_(), "the whetstone hones a tenth of 250 back");
    }

    /**
     * The trailing newline makes the last line read as a command too.
     */
    private static void console(Main h, List<String> lines) throws Exception {
        h.console(new BufferedReader(new StringReader(String.join("\n", lines) + "\n")));
    }
}
