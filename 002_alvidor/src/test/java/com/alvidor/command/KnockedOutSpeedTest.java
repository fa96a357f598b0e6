package com.alvidor.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.alvidor.TestHost;
import com.alvidor.item.KenshiItems;
import host.Main;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /kenshi debug player: a knocked-out player's legs stop her, and her speed reads 0, never below, as the host keeps it;
 *  a test scenario's kit that her full inventory can't take drops at her feet. */
class KnockedOutSpeedTest {
    static Main h;

    @BeforeAll
    static void start() throws Exception {
        h = TestHost.server(1);
    }

    @Test
    void aKnockedOutPlayersSpeedIsNotBelowZero() throws Exception {
        ServerPlayer ana = h.join("Ana");
        h.op("Ana");
        h.runAs("Ana", "kenshi debug player ko");
        h.tick();
        h.runAs("Ana", "kenshi debug player speed");
        List<String> said = TestHost.said(ana);
        assertTrue(said.stream().anyMatch(s -> s.contains("сейчас 0.0000 (0%)")), said.toString());
    }

    @Test
    void aFullInventorysFirstAidKitDropsAtHerFeet() {
        ServerPlayer bo = h.join("Bo");
        h.op("Bo");
        h.run("give Bo minecraft:stone " + 64 * 36);
        h.runAs("Bo", "kenshi debug player test fak");
        boolean kit = false;
        for (var e : bo.m_284548_().m_8583_())
            kit |= e instanceof net.minecraft.world.entity.item.ItemEntity i && i.m_32055_().m_150930_(KenshiItems.BASIC_FIRST_AID_KIT.get());
        assertTrue(kit, TestHost.said(bo).toString());
    }
}
