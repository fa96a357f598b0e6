package com.alvidor.character;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import com.alvidor.entity.HungerComponent;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.PlayerHungerPacket;
import host.Main;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** Hunger: a joined player is told her hunger as it falls, and it rises when she eats (food); each step
 *  decays the meter; low hunger brings slowness, very low adds fatigue; robots stay full. */
class HungerTest {
    int effects;

    final LivingEntity mob = new LivingEntity() {
        final Level level = new Level();
        @Override public Level m_9236_() { return level; }
        @Override public void m_7292_(MobEffectInstance e) { effects++; }
    };

    int step(HungerComponent h, float start, boolean robot) {
        h.set(start);
        effects = 0;
        Hunger.tick(mob, h, robot);
        return effects;
    }

    @Test
    void tickDecaysAndDebuffs() {
        HungerComponent h = new HungerComponent();
        assertEquals(0, step(h, 50f, false));
        assertEquals(50f - Hunger.DECAY_PER_SECOND, h.value(), 1e-5f);
        assertEquals(1, step(h, 30f, false));
        assertEquals(2, step(h, 10f, false));
        assertEquals(0, step(h, 5f, true));
        assertEquals(100f, h.value());
    }

    @Test
    void aJoinedPlayerIsToldHerHungerAsItFallsAndRisesWhenSheEats() throws Exception {
        Main h = TestHost.server(1);
        ServerPlayer alice = h.join("Alice");
        for (int i = 0; i < 440; i++) h.tick(); // half a point of hunger goes in 20 seconds
        assertEquals(List.of(100, 99), told(alice));
        // She drinks a grog she is given (food of the mod's own, which fills up to full) until it is gone.
        h.console(new BufferedReader(new StringReader("give Alice alvidor:grog\nuse Alice")));
        for (int i = 0; i < 40 && alice.m_6117_(); i++) h.tick();
        assertEquals(List.of(100, 99, 100), told(alice));
        assertTrue(alice.m_21205_().m_41619_());
    }

    static List<Integer> told(ServerPlayer p) {
        return KenshiPackets.CHANNEL.sentTo(p).stream()
                .filter(m -> m instanceof PlayerHungerPacket).map(m -> ((PlayerHungerPacket) m).value()).toList();
    }
}
