package com.alvidor.entity.npc.recruit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.alvidor.TestHost;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.worldgen.KenshiBiomeSource;
import host.Main;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGenerator;

import org.junit.jupiter.api.Test;

/** Job 69: a player nearing The Hub makes the unique-recruits service place its named recruits once. */
class UniqueRecruitDirectorTest {

    @Test
    void uniquesOfTheHubSpawnOnceAsRecruits() throws Exception {
        Main h = TestHost.server(1);
        KenshiBiomeSource bs = new KenshiBiomeSource(0L, 1, true, new HolderGetter<Biome>() {
            @Override public Optional<Holder.Reference<Biome>> m_254902_(ResourceKey<Biome> k) { return Optional.empty(); }
        });
        ServerLevel level = new ServerLevel(h.server(), Level.f_46428_, new ChunkGenerator(bs));
        h.server().addLevel(level);
        ServerPlayer player = h.join("Alice");
        player.m_8999_(level, 1600, 80, 5700, 0, 0); // The Hub
        for (int i = 0; i < 1300; i++) h.tick(); // the service runs every 600 ticks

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
