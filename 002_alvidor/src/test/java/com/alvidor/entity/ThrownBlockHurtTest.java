/*
 * Checks that a falling block given per-block fall damage and a cap hurts the mob under it once,
 * at the capped amount. A one-worker test server gets a joined player, a floor and a human mob. A
 * highest-priority hurt listener then records only the hurts that reach that mob from the
 * falling-block source. The server ticks until the block is gone or a minute passes.
 */
package com.alvidor.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;

import org.junit.jupiter.api.Test;

/** BlockThrowGoal: a block thrown as the fighters throw it (6 a block fallen, at most 12) hurts the mob it lands on. */
class ThrownBlockHurtTest {

    @Test
    void aThrownBlockHurtsWhatItLandsOn() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        h.join("Ana"); // a player near, so the mob is not frozen
        TestHost.floor(level, new BlockPos(0, -64, 0), 3);
        HumanEntity mob = KenshiEntities.HUMAN.get().m_20615_(level);
        mob.m_6034_(0.5, -64, 0.5);
        level.m_7967_(mob);
        List<Float> hurts = new ArrayList<>();
        // The listener is added before the block exists so no hurt is missed. Checking both the
        // mob and the source keeps every other hurt out of the list.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, LivingHurtEvent.class,
                e -> { if (e.getEntity() == mob && "fallingBlock".equals(e.getSource().m_19385_())) hurts.add(e.getAmount()); });
        // The block starts at y -58 and the mob stands at y -64, so it falls 6 blocks: 6 × 6 = 36,
        // which the cap of 12 cuts down.
        FallingBlockEntity block = FallingBlockEntity.m_201971_(level, new BlockPos(0, -58, 0), Blocks.f_50069_.m_49966_());
        block.f_31943_ = false;
        block.m_149656_(6.0F, 12);
        // Waits on wall time rather than ticks. A block that never lands leaves the list empty and
        // fails the assertion instead of hanging the test.
        for (long deadline = System.currentTimeMillis() + 60_000; !block.m_213877_() && System.currentTimeMillis() < deadline; ) h.tick();

        assertEquals(List.of(12.0F), hurts, "the block fell 6 blocks onto the mob: 36, capped at 12");
    }
}
