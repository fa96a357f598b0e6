package com.alvidor.entity.npc.recruit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import com.alvidor.TestHost;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;
import host.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;

/** In the Kenshi world, a new player entering the world at The Hub makes the unique-recruits service place its named recruits once. */
class UniqueRecruitDirectorTest {

    @Test
    void uniquesOfTheHubSpawnOnceAsRecruits() throws Exception {
        Main h = TestHost.kenshi();
        ServerLevel level = h.server().m_129783_();
        TestHost.floor(level, level.m_220360_(), 72); // The Hub's ground (no terrain is generated; a mob below the world dies)
        TestHost.enterAtTheHub(h, "Alice");
        // The service runs every 600 ticks; a loaded machine defers a pass.
        for (int i = 0; i < 1300 || i < 4000 && level.m_6443_(KenshiMobBase.class, null, m -> !m.getUniqueRecruitId().isEmpty()).size() < 4; i++) h.tick();

        List<String> names = new ArrayList<>();
        for (Entity e : level.m_8583_()) {
            if (!(e instanceof KenshiMobBase mob) || mob.getUniqueRecruitId().isEmpty()) continue;
            assertEquals(BehaviorRole.RECRUIT, mob.brain().role());
            names.add(mob.getUniqueRecruitId());
        }
        assertEquals(List.of("hobbs", "izumi", "jewel", "riddly"), names.stream().sorted().toList()); // the second pass finds them alive
        assertEquals("izumi", ((KenshiMobBase) level.m_8791_(UniqueRecruitData.get(level).liveInstance("izumi"))).getUniqueRecruitId());
    }
}
