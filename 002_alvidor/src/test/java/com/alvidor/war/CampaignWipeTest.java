package com.alvidor.war;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;

import org.junit.jupiter.api.Test;

/** War campaigns: a raid wiped out at its camp still ends, once, and one already settling is put at home (its
 *  own class: one host a test JVM, and {@link CampaignSaveTest} starts the Kenshi world). */
class CampaignWipeTest {

    @Test
    void aRaidWipedOutAtItsCampStillEnds() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel overworld = h.server().m_129783_();
        Campaign c = CampaignSaveTest.raid(UUID.randomUUID());
        c.advance(Stage.CAMP, "test", overworld.m_46467_(), 20_000);
        c.remove(c.roster().get(0).id);                                     // the last fighter fell
        List<Campaign> ended = new ArrayList<>();
        IEventBus.EventListener<CampaignEndedEvent> l = e -> ended.add(e.campaign);
        MinecraftForge.EVENT_BUS.addListener(l);
        CampaignData.get(overworld).add(c);
        for (int i = 0; i < 2000 && CampaignData.get(overworld).byId(c.id) != null; i++) h.tick();
        assertNull(CampaignData.get(overworld).byId(c.id));
        assertEquals(List.of(c), ended);
        MinecraftForge.EVENT_BUS.unregister(l);
    }

    @Test
    void aSettlingCampaignArrivesHome() {
        Campaign c = CampaignSaveTest.raid(UUID.randomUUID());
        c.advance(Stage.SETTLE, "test", 100, 2_000);
        Campaigns.forceArrive(c);
        assertEquals(10.0, c.x);
        assertEquals(10.0, c.z);
    }
}
