package com.alvidor.captivity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Slavery: a crafting table and a furnace the camp's owner places on her land are its stations, where auto-work sends a slave. */
class SlaveStationTest {

    @Test
    void placedTableAndFurnaceAreTheCampsStations() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        h.console(new BufferedReader(new StringReader(String.join("\n", "fill -20 -65 -20 20 -65 20 minecraft:stone",
                "join Ana", "join Bo", "op Bo", "give Ana alvidor:city_beacon", "give Ana minecraft:crafting_table",
                "give Ana minecraft:furnace", "use Ana 0 -65 0", "select Ana 2", "use Ana 6 -65 2", "select Ana 3",
                "use Ana 6 -65 -2", "tp Bo 3 -64 3", "as Bo kenshi debug captive enslaveme"))));
        ServerPlayer bo = h.server().m_6846_().m_11255_("Bo");
        assertEquals(new BlockPos(6, -64, 2), workAt(h, level, bo), "the nearer station, the table");
        h.console(new BufferedReader(new StringReader("hit Ana 6 -64 2")));
        assertEquals(new BlockPos(6, -64, -2), workAt(h, level, bo), "the table gone, the furnace");
    }

    /** The station auto-work sends the slave to, once the morning lets her out into the camp. */
    private static BlockPos workAt(Main h, ServerLevel level, ServerPlayer slave) {
        long deadline = System.currentTimeMillis() + 60_000;
        CaptiveBook.Rec r = CaptiveBook.get(level).of(slave.m_20148_());
        while ((r.workAt == null || level.m_8055_(r.workAt).m_60795_()) && System.currentTimeMillis() < deadline) h.tick();
        return r.workAt;
    }
}
