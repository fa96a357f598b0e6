package com.alvidor.animal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.AlviDor;
import com.alvidor.TestHost;

import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;

import org.junit.jupiter.api.Test;

/** Job 34 (animals): a goat and a bull put in the world live through the server's ticks with their goals and move
 *  control; job 3: their spawn rule, registered at load, refuses a spot near a player and takes one far away. */
class AnimalTickTest {

    @Test
    void aGoatAndABullTickAndSpawnAwayFromPlayers() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        BlockPos alice = h.join("Alice").m_20183_();
        Mob goat = KenshiAnimals.type(AnimalSpecies.GOAT).m_20615_(level);
        Mob bull = KenshiAnimals.type(AnimalSpecies.BULL).m_20615_(level);
        goat.m_6034_(6, 64, 0);
        bull.m_6034_(-6, 64, 0);
        level.m_7967_(goat);
        level.m_7967_(bull);
        for (int i = 0; i < 100; i++) h.tick();
        assertTrue(goat.m_6084_() && bull.m_6084_());
        assertTrue(goat.f_19797_ >= 100 && bull.f_19797_ >= 100, "both ticked");
        assertFalse(goat.f_21345_.m_148105_().isEmpty());
        assertNotNull(goat.m_21566_().f_24974_);

        assertFalse(SpawnPlacements.m_217074_(KenshiAnimals.type(AnimalSpecies.GOAT), level, MobSpawnType.NATURAL,
                alice.m_7918_(3, 0, 0), RandomSource.m_216327_()), "no spawn within 48 blocks of a player");
        assertTrue(SpawnPlacements.m_217074_(KenshiAnimals.type(AnimalSpecies.BULL), level, MobSpawnType.NATURAL,
                alice.m_7918_(100, 0, 0), RandomSource.m_216327_()), "open sky far from players");
    }
}
