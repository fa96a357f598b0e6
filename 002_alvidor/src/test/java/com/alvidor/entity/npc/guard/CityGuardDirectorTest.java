package com.alvidor.entity.npc.guard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import com.alvidor.TestHost;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.factions.FactionId;
import host.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;

/**
 * City life: in the Kenshi world, a new player entering the world at The Hub brings the city-guards service to
 * fill the garrison's slots once, and the city-citizens service to put the city's street recruits out.
 */
class CityGuardDirectorTest {

    @Test
    void aPlayerAtTheHubBringsItsGarrisonOnceAndItsStreetFolk() throws Exception {
        Main h = TestHost.kenshi();
        TestHost.enterAtTheHub(h, "Alice");
        ServerLevel level = h.server().m_129783_();
        // The guards' service runs every 100 ticks, the citizens' every 600; a loaded machine defers a pass.
        for (int i = 0; i < 700 || i < 3000 && level.m_6443_(KenshiMobBase.class, null, m -> m.brain().role() == BehaviorRole.RECRUIT && m.brain().guardSlot() >= 500).isEmpty(); i++) h.tick();

        Set<Integer> slots = new HashSet<>();
        int guards = 0, streetRecruits = 0;
        for (Entity e : level.m_8583_()) {
            if (!(e instanceof KenshiMobBase m) || !"city:The Hub".equals(m.brain().guardHome())) continue;
            if (m.brain().role() == BehaviorRole.RECRUIT && m.brain().guardSlot() >= 500) streetRecruits++;
            if (m.brain().role() != BehaviorRole.GUARD) continue;
            assertEquals(FactionId.HOLY_NATION_OUTLAWS, m.getFactionId()); // The Hub is held by the Holy Nation outlaws
            guards++;
            slots.add(m.brain().guardSlot());
        }
        assertEquals(38, guards); // the settlement's guard reserve
        assertEquals(guards, slots.size()); // later passes refill no slot that is held
        assertTrue(streetRecruits > 0, "no street recruits at The Hub");
    }
}
