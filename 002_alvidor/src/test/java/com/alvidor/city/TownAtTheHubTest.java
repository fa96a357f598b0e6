package com.alvidor.city;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import com.alvidor.block.StandardBlockEntity;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.factions.FactionId;
import com.alvidor.territory.Territories;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;
import host.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * In the Kenshi world a player at The Hub founds a town with /kenshi world city, whose platform also
 * levels The Hub's ground; then The Hub's housing finds its beds, so its civilians spawn, and the city-structure pass
 * raises The Hub's standards and stalls at its gates.
 */
class TownAtTheHubTest {
    static Main h;
    static ServerPlayer alice;
    static ServerLevel level;

    @BeforeAll
    static void foundATown() throws Exception {
        h = TestHost.kenshi();
        alice = TestHost.enterAtTheHub(h, "Alice");
        level = h.server().m_129783_();
        h.op("Alice");
        assertEquals(1, h.runAs("Alice", "kenshi world city Foo united_cities 30"), TestHost.said(alice).toString());
    }

    @Test
    void theCityCommandBuildsItsPlatform() {
        assertTrue(level.m_6924_(Heightmap.Types.WORLD_SURFACE, alice.m_146903_(), alice.m_146907_()) > 63); // a deck above the sea
    }

    @Test
    void theHubsCiviliansSpawnAndItsStructurePassRaisesItsStandards() {
        long civilians = 0;
        for (int i = 0; i < 3000 && civilians == 0; i++) {
            h.tick();
            civilians = level.m_6443_(KenshiMobBase.class, null, m -> "city:The Hub".equals(m.brain().guardHome())
                    && m.brain().role() == BehaviorRole.CITIZEN && m.brain().guardSlot() >= 300).size();
        }
        assertTrue(civilians > 0, "no resident of The Hub");
        boolean standard = false;
        for (int i = 0; i < 3000 && !standard; i += 20) { // the structure pass runs every 100 ticks, a town at a time
            for (long chunk : level.chunksHoldingPutThings())
                for (var be : level.blockEntitiesIn(ChunkPos.m_45592_(chunk), ChunkPos.m_45602_(chunk)).values())
                    standard |= be instanceof StandardBlockEntity s && s.faction() == FactionId.HOLY_NATION_OUTLAWS;
            for (int k = 0; k < 20 && !standard; k++) h.tick();
        }
        assertTrue(standard, "no standard of The Hub's holder");
        CitySites.City hub = Territories.cityAt(level, alice.m_146903_(), alice.m_146907_());
        assertTrue(CityStalls.nearest(level, CityPlan.of(hub, level.m_7328_()), alice.m_20185_(), alice.m_20189_()) != null, "no stall at The Hub's gates");
    }
}
