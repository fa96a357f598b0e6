package com.alvidor.blood.events;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import com.alvidor.network.BleedSyncPacket;
import com.alvidor.network.KenshiPackets;
import host.Main;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Blood: a player who comes into the level starts tracking a bleeding one (Forge's StartTracking) and is sent how much he bleeds. */
class BleedTrackingTest {

    @Test
    void aNewcomerSeesWhoBleeds() throws Exception {
        Main h = TestHost.server(1);
        ServerPlayer bo = h.join("Bo");
        h.op("Bo");
        h.runAs("Bo", "kenshi debug player damage chest 30");
        for (int i = 0; i < 40; i++) h.tick();
        ServerPlayer ana = h.join("Ana");
        assertTrue(KenshiPackets.CHANNEL.sentTo(ana).stream().anyMatch(m -> m instanceof BleedSyncPacket p && p.entityId() == bo.m_19879_() && p.levels() > 0),
                KenshiPackets.CHANNEL.sentTo(ana).toString());
    }
}
