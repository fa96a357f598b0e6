package com.alvidor.combat.player;

import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

import org.junit.jupiter.api.Test;

/** Limbs, knockout: a beast near a knocked-out player does not make her its target (Forge's target-change event, which the body cancels). */
class DownedTargetTest {

    @Test
    void aBeastLeavesAKnockedOutPlayerAlone() throws Exception {
        Main h = TestHost.server(1);
        ServerPlayer ana = h.join("Ana");
        h.op("Ana");
        TestHost.floor(ana.m_284548_(), new BlockPos(0, -65, 0), 12);
        h.runAs("Ana", "kenshi debug player ko");
        h.runAs("Ana", "summon alvidor:bonedog 0 -64 4");
        Mob dog = null;
        for (Entity e : ana.m_284548_().m_8583_()) if (e instanceof Mob m && !(e instanceof ServerPlayer)) dog = m;
        for (int i = 0; i < 100; i++) {
            h.tick();
            assertNotEquals(ana, dog.m_5448_());
        }
    }
}
