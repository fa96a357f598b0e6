package com.alvidor.entity.npc.guard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import com.alvidor.TestHost;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.factions.FactionId;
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

/** Job 48, city life: with a player at The Hub, the city-guards service fills the garrison's slots once. */
class CityGuardDirectorTest {

    @Test
    void aPlayerNearTheHubBringsItsGarrisonOnce() throws Exception {
        Main h = TestHost.server(1);
        KenshiBiomeSource bs = new KenshiBiomeSource(0L, 1, true, new HolderGetter<Biome>() {
            @Override public Optional<Holder.Reference<Biome>> m_254902_(ResourceKey<Biome> k) { return Optional.empty(); }
        });
        ServerLevel level = new ServerLevel(h.server(), Level.f_46428_, new ChunkGenerator(bs));
        h.server().addLevel(level);
        ServerPlayer player = h.join("Alice");
        player.m_8999_(level, 1600, 80, 5700, 0, 0); // The Hub, held by the Holy Nation outlaws
        for (int i = 0; i < 400; i++) h.tick(); // the service runs every 100 ticks

        Set<Integer> slots = new HashSet<>();
        int guards = 0;
        for (Entity e : level.m_8583_()) {
            if (!(e instanceof KenshiMobBase m) || m.brain().role() != BehaviorRole.GUARD) continue;
            guards++;
            slots.add(m.brain().guardSlot());
            assertEquals("city:The Hub", m.brain().guardHome());
            assertEquals(FactionId.HOLY_NATION_OUTLAWS, m.getFactionId());
        }
        assertEquals(38, guards); // the settlement's guard reserve
        assertEquals(guards, slots.size()); // later passes refill no slot that is held
    }
}
