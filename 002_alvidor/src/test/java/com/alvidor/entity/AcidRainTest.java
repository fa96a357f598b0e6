/*
 * Starts a Kenshi host, sends an operator to the Deadlands, lays a stone floor and summons a human
 * mob two blocks from her. The mob must show no limb damage over 40 ticks of clear weather, then
 * some blunt limb damage once she starts acid rain with the debug weather command.
 */
package com.alvidor.entity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Arrays;

import com.alvidor.TestHost;
import com.alvidor.combat.FirstAid;
import com.alvidor.combat.limb.LimbType;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** The acid rain an operator starts (the level's weather) hurts a mob under the open sky of the Deadlands. */
class AcidRainTest {

    @Test
    void acidRainHurtsAMobInTheDeadlands() throws Exception {
        Main h = TestHost.kenshi();
        h.console(new BufferedReader(new StringReader(String.join("\n", "join Ana", "op Ana", "as Ana kenshi world tp deadlands",
                "fill 831 -65 1553 851 -65 1573 minecraft:stone", "tp Ana 841 -64 1563", "summon alvidor:human 843 -64 1563"))));
        HumanEntity mob = h.server().m_129783_().m_45976_(HumanEntity.class, new AABB(new BlockPos(843, -64, 1563)).m_82400_(2)).get(0);
        // The 40 clear ticks come first so that any harm from another source fails this check, and
        // the later hurt can only be the rain's.
        for (int i = 0; i < 40; i++) h.tick();
        assertFalse(hurt(mob), "no rain, no harm");
        h.console(new BufferedReader(new StringReader("as Ana kenshi debug weather acidrain")));
        // The loop stops at the first hurt and gives up after 100 ticks, so rain that never harms
        // fails the assertion instead of looping forever.
        for (int i = 0; i < 100 && !hurt(mob); i++) h.tick(); // a hurt each second
        assertTrue(hurt(mob), "the acid rain hurt the mob's limbs");
    }

    /**
     * A mob counts as hurt when any limb type shows blunt damage above zero.
     */
    private static boolean hurt(HumanEntity mob) {
        return Arrays.stream(LimbType.values()).anyMatch(t -> FirstAid.limbsOf(mob).getBluntDamage(t) > 0);
    }
}
