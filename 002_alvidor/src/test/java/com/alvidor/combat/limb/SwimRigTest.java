/*
 * Builds a stone floor under a four-block pool and summons a cannibal near the water's top. It
 * then ticks until the cannibal passes its swimming check. Finally it takes its BodyRig boxes and
 * checks that the first and last centres lie within half a block of each other in height.
 */
package com.alvidor.combat.limb;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.List;

import com.alvidor.TestHost;
import com.alvidor.entity.KenshiMobBase;
import host.Main;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;

/** A cannibal afloat in deep water reads itself swimming, and its body rig lays it flat. */
class SwimRigTest {

    @Test
    void aSwimmerLiesFlat() throws Exception {
        Main h = TestHost.server(1);
        h.console(new BufferedReader(new StringReader(String.join("\n", "fill -8 -65 -8 8 -65 8 minecraft:stone",
                "fill -8 -64 -8 8 -61 8 minecraft:water", "summon alvidor:cannibal 0 -61.5 0"))));
        KenshiMobBase cannibal = null;
        // Keeps the last KenshiMobBase seen; the script summons just one, the cannibal.
        for (Entity e : h.server().m_129783_().m_8583_()) if (e instanceof KenshiMobBase m) cannibal = m;
        // At most 200 ticks; if the check never holds, the loop ends and the next assertion fails
        // with its message.
        for (int i = 0; i < 200 && !cannibal.m_6069_(); i++) h.tick();
        assertTrue(cannibal.m_6069_(), "it does not read itself swimming");
        List<BodyRig.Box> bs = BodyRig.boxes(cannibal, null, 0);
        // The first box is read as the head and the last as a leg, and the same coordinate of each
        // box centre is compared.
        double head = bs.get(0).c().f_82480_, leg = bs.get(bs.size() - 1).c().f_82480_;
        assertTrue(Math.abs(head - leg) < 0.5, "head at " + head + ", leg at " + leg);
    }
}
