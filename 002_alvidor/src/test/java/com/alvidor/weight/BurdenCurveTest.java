package com.alvidor.weight;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alvidor.TestHost;
import com.alvidor.entity.KenshiMobBase;
import host.Main;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Weight: the burden curve has no jump at its joints; speed, strength xp and leg damage
 *  each start at their threshold and stop at their cap; a player's rider weighs as a body of its size. */
class BurdenCurveTest {

    @Test
    void curveJoinsAndCaps() {
        // Free to half capacity, 0.9 at capacity from both sides, halved at double, floored.
        assertEquals(1f, Burden.speedMult(0.5f));
        assertEquals(0.9f, Burden.speedMult(1f), 1e-6f);
        assertEquals(0.9f, Burden.speedMult(1.0001f), 1e-3f);
        assertEquals(0.5f, Burden.speedMult(2f), 1e-6f);
        assertEquals(0.2f, Burden.speedMult(50f));
        // Strength xp only over capacity; it stops rising at ratio 5.
        assertEquals(0f, Burden.xpPerSec(1f));
        assertEquals(0.8f, Burden.xpPerSec(2f), 1e-6f);
        assertEquals(Burden.xpPerSec(5f), Burden.xpPerSec(40f));
        // Legs from 2.5 on, at most 4 a second.
        assertEquals(0f, Burden.legDamagePerSec(2.5f));
        assertEquals(0.4f, Burden.legDamagePerSec(3f), 1e-6f);
        assertEquals(4f, Burden.legDamagePerSec(100f));
    }

    @Test
    void aRiderWeighsAsAHumanBody() throws Exception {
        Main h = TestHost.server(1);
        ServerPlayer alice = h.join("Alice");
        assertEquals(1, h.run("ks human"));
        KenshiMobBase bo = alice.m_284548_().m_45976_(KenshiMobBase.class, null).get(0);
        bo.m_7998_(alice, true);
        // A standing human (0.6 x 1.8) is the reference body.
        assertEquals(Burden.BODY_KG + Burden.gear(bo), Burden.carried(alice), 1e-3f);
    }
}
