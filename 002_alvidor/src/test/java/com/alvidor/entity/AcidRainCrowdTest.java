package com.alvidor.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Arrays;

import com.alvidor.TestHost;
import com.alvidor.combat.FirstAid;
import com.alvidor.combat.kenshi.GearEffects;
import com.alvidor.combat.limb.LimbType;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** A mob in the acid rain near two players of the Deadlands is hurt once a pass, not once per player. */
class AcidRainCrowdTest {

    @Test
    void aMobNearTwoPlayersIsHurtOncePerPass() throws Exception {
        Main h = TestHost.kenshi();
        h.console(new BufferedReader(new StringReader(String.join("\n", "join Ana", "op Ana", "join Bo", "as Ana kenshi world tp deadlands",
                "fill 831 -65 1553 851 -65 1573 minecraft:stone", "tp Ana 841 -64 1563", "tp Bo 845 -64 1563",
                "summon alvidor:human 843 -64 1563", "as Ana kenshi debug weather acidrain"))));
        HumanEntity mob = h.server().m_129783_().m_45976_(HumanEntity.class, new AABB(new BlockPos(843, -64, 1563)).m_82400_(2)).get(0);
        for (int i = 0; i < 100 && !hurt(mob); i++) h.tick(); // a pass each second
        float once = 0.6f * (1f - GearEffects.weather(mob)); // ACID_RAIN_DPS, less the mob's weather gear
        assertEquals(once, FirstAid.limbsOf(mob).getBluntDamage(LimbType.values()[0]), 1e-4f, "hurt once, not once per player");
    }

    private static boolean hurt(HumanEntity mob) {
        return Arrays.stream(LimbType.values()).anyMatch(t -> FirstAid.limbsOf(mob).getBluntDamage(t) > 0);
    }
}
