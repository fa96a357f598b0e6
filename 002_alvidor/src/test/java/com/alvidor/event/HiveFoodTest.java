/*
 * Joins a player, sets her race to hive, and has the console give her bloodrum and use it. It then
 * ticks until she stops using the item and checks that damage boost stayed while confusion is
 * gone.
 */
package com.alvidor.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import com.alvidor.limbo.PlayerRaceState;
import com.alvidor.race.KenshiRace;
import host.Main;

import java.io.BufferedReader;
import java.io.StringReader;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;

import org.junit.jupiter.api.Test;

/** Races: a hive player who drinks bloodrum keeps its strength (beneficial) and loses its nausea (harmful). */
class HiveFoodTest {
    @Test
    void aHivePlayerLosesOnlyTheHarmfulEffectsOfHerFood() throws Exception {
        Main h = TestHost.server(1);
        ServerPlayer ana = h.join("Ana");
        PlayerRaceState.apply(ana, KenshiRace.HIVE);
        h.console(new BufferedReader(new StringReader("give Ana alvidor:bloodrum\nuse Ana")));
        // The 200-tick cap bounds the wait, and the assertFalse after the loop fails the test if
        // she is still using the item.
        for (int i = 0; i < 200 && ana.m_6117_(); i++) h.tick();
        assertFalse(ana.m_6117_());
        assertTrue(ana.m_21023_(MobEffects.DAMAGE_BOOST));
        assertFalse(ana.m_21023_(MobEffects.CONFUSION));
    }
}
