package com.alvidor.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.HumanoidArm;
import org.junit.jupiter.api.Test;

/** Player body, main arm: a player's main arm is the right; one who lost her right arm takes the main hand
 *  in her left (the mod's PlayerMainArmMixin), so she still breaks blocks with it. */
class MainArmTest {
    @Test
    void aLostRightArmMovesTheMainHandToTheLeft() throws Exception {
        Main h = TestHost.server(1);
        h.console(new BufferedReader(new StringReader(String.join("\n", "join Ana", "op Ana", "join Bo", "op Bo",
                "as Bo kenshi debug player damage right_arm 100", "setblock 0 -62 2 minecraft:stone"))));
        var bo = h.server().m_6846_().m_11255_("Bo");
        for (int i = 0; i < 12000 && BodyRules.isDown(bo); i++) h.tick(); // the shock of the loss wears off (some 2300 ticks)
        assertEquals(HumanoidArm.RIGHT, h.server().m_6846_().m_11255_("Ana").m_5737_());
        assertEquals(HumanoidArm.LEFT, bo.m_5737_());
        h.console(new BufferedReader(new StringReader("hit Bo 0 -62 2")));
        assertTrue(h.server().m_129783_().m_8055_(new BlockPos(0, -62, 2)).m_60795_(), "the stone still stands");
    }
}
