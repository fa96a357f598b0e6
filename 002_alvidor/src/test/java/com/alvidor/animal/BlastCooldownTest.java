package com.alvidor.animal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.world.entity.animal.Cow;
import org.junit.jupiter.api.Test;

/** A cow is hurt by the first of two like blasts a tick apart, not the second, which falls in its hurt cooldown. */
class BlastCooldownTest {
    @Test
    void twoBlastsATickApartHurtOnce() throws Exception {
        Main h = TestHost.server(1);
        h.console(new BufferedReader(new StringReader(String.join("\n", "fill -8 -65 -8 8 -65 14 minecraft:stone", "join Ana",
                "give Ana minecraft:tnt 2", "use Ana 0 -65 3", "use Ana 1 -65 3", "give Ana minecraft:flint_and_steel", "select Ana 1",
                "summon minecraft:cow 0 -64 10", "use Ana 0 -64 3", "use Ana 1 -64 3"))));
        Cow cow = h.server().m_129783_().m_45976_(Cow.class, null).get(0);
        int drops = 0;
        for (int i = 0; i < 100; i++) {
            float before = cow.m_21223_();
            h.tick();
            if (cow.m_21223_() < before) drops++;
        }
        assertEquals(1, drops);
    }
}
