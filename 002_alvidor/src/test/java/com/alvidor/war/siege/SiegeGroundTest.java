package com.alvidor.war.siege;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import com.alvidor.entity.projectile.CatapultStoneEntity;
import com.alvidor.war.Campaign;
import com.alvidor.war.CampaignData;
import com.alvidor.war.Stage;
import host.Main;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

/**
 * In the Kenshi world, with ground laid at sea level (y 63) round The Hub before its town is built (the town's
 * platform rises from it, where over the void it would carve holes), the scripted siege's camp stands on ground: its
 * engines bombard the town and none of its people falls.
 */
class SiegeGroundTest {

    @Test
    void theHubsSiegeBombardsFromGround() throws Exception {
        Main h = TestHost.kenshi();
        TestHost.enterAtTheHub(h, "Alice");
        h.op("Alice");
        for (int x = 1360; x <= 1790; x += 76)
            assertTrue(h.runAs("Alice", "fill " + x + " 63 5485 " + Math.min(x + 75, 1790) + " 63 5915 minecraft:stone") > 0);
        h.runAs("Alice", "tp Alice 1589 64 5700");
        assertEquals(1, h.runAs("Alice", "kenshi world city Foo united_cities 30"));
        ServerLevel level = h.server().m_129783_();
        Campaign siege = null;
        boolean fired = false;
        long bombardFrom = -1, deadline = System.currentTimeMillis() + 300_000;
        // a while into the bombardment: its crews stand at their posts by then
        while ((bombardFrom < 0 || level.m_46467_() < bombardFrom + 200) && System.currentTimeMillis() < deadline) {
            h.tick();
            siege = CampaignData.get(level).all().stream().filter(c -> c.scripted).findFirst().orElse(siege);
            if (siege != null && siege.stage() == Stage.BOMBARD && bombardFrom < 0) bombardFrom = level.m_46467_();
            fired |= siege != null && siege.stage() == Stage.BOMBARD && !level.m_6443_(CatapultStoneEntity.class, null, e -> true).isEmpty();
        }
        assertTrue(fired, siege == null ? "no siege" : siege.journal().toString());
        assertEquals(80, siege.alive(), siege.journal().toString());
    }
}
