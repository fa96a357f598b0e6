/*
 * Hatches a goat and a bull from spawn eggs on a laid floor and ticks the server. It checks that
 * both lived and ticked and that the goat has goals and a move control. It then hurts the bull
 * until a blow lands and waits for the bull to target the player. Last, it asks the registered
 * spawn placement rule about a spot 3 blocks from the player and one 100 away. hatch() is also
 * used by other animal tests.
 */
package com.alvidor.animal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;

import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** Animals: a goat and a bull hatched from a player's spawn eggs live through the server's ticks with their
 *  goals and move control, and a bull answers the player who hurt it; their spawn rule, registered at load, refuses a spot near a player and takes one
 *  far away. */
class AnimalTickTest {

    /**
     * Puts the species' egg in the main hand and has the console use it at the given spot; the
     * empty hand shows it was used. It returns the first mob of the species' type in the player's
     * level, so a second one of that species would make the pick ambiguous.
     */
    static Mob hatch(Main h, ServerPlayer p, AnimalSpecies s, BlockPos at) throws Exception {
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(KenshiAnimals.EGGS.get(s).get()));
        h.console(new BufferedReader(new StringReader("use " + p.m_36316_().getName() + " " + at.m_123341_() + " " + at.m_123342_() + " " + at.m_123343_() + "\n")));
        assertTrue(p.m_21205_().m_41619_(), "the egg is used up");
        return p.m_9236_().m_45976_(Mob.class, null).stream().filter(m -> m.m_6095_() == KenshiAnimals.type(s)).findFirst().orElseThrow();
    }

    @Test
    void aGoatAndABullTickAndSpawnAwayFromPlayers() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        ServerPlayer alice = h.join("Alice");
        BlockPos at = alice.m_20183_();
        TestHost.floor(level, at, 8);
        Mob goat = hatch(h, alice, AnimalSpecies.GOAT, at.m_7918_(6, 0, 0));
        Mob bull = hatch(h, alice, AnimalSpecies.BULL, at.m_7918_(-6, 0, 0));
        // The goat stands exactly where it was hatched, before any tick moves it.
        assertEquals(at.m_7918_(6, 0, 0), goat.m_20183_());
        for (int i = 0; i < 100; i++) h.tick();
        assertTrue(goat.m_6084_() && bull.m_6084_());
        assertTrue(goat.f_19797_ >= 100 && bull.f_19797_ >= 100, "both ticked");
        assertFalse(goat.f_21345_.m_148105_().isEmpty());
        assertNotNull(goat.m_21566_().f_24974_);
        // The hurt call returns false on a dodge, so it is retried once a tick, up to 20 times.
        for (int i = 0; i < 20 && !bull.m_6469_(bull.m_269291_().m_269075_(alice), 1.0F); i++) h.tick(); // a bull may dodge a blow
        for (int i = 0; i < 40 && bull.m_5448_() != alice; i++) h.tick();
        assertSame(alice, bull.m_5448_(), "a bull answers the one who hurt it");

        // A spot 3 blocks away is inside the 48-block exclusion, so the rule refuses it.
        assertFalse(SpawnPlacements.m_217074_(KenshiAnimals.type(AnimalSpecies.GOAT), level, MobSpawnType.NATURAL,
                at.m_7918_(3, 0, 0), RandomSource.m_216327_()), "no spawn within 48 blocks of a player");
        assertTrue(SpawnPlacements.m_217074_(KenshiAnimals.type(AnimalSpecies.BULL), level, MobSpawnType.NATURAL,
                at.m_7918_(100, 0, 0), RandomSource.m_216327_()), "open sky far from players");
    }
}
