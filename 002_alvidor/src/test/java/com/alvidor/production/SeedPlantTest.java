/*
 * Drives one planting through the host's console and checks the crop's water rule. A joined player
 * holds four hemp seeds and a console use command aims at a soil block beside her. The test then
 * reads the crop's block and her held stack, and asks twice whether the crop position has water
 * near it: once with none placed, then after water is set two steps along x from the soil.
 */
package com.alvidor.production;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import com.alvidor.item.KenshiItems;

import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Production: a player's seeds used on farmland plant their crop, which finds water beside its soil. */
class SeedPlantTest {

    @Test
    void seedsPlantAndTheCropFindsWater() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        ServerPlayer alice = h.join("Alice");
        BlockPos soil = alice.m_20183_().m_7918_(2, -1, 0);
        level.m_7731_(soil, Blocks.f_50093_.m_49966_(), 3);
        alice.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(KenshiItems.SEEDS.get(KCrop.HEMP).get(), 4));

        // The use command takes the player's name and then the soil's x, y and z, all read from
        // the same position the soil was set at.
        h.console(new BufferedReader(new StringReader("use Alice " + soil.m_123341_() + " " + soil.m_123342_() + " " + soil.m_123343_() + "\n")));
        assertInstanceOf(KenshiCropBlock.class, level.m_8055_(soil.m_7494_()).m_60734_());
        // She held four seeds, so a count of three means exactly one was spent.
        assertTrue(alice.m_21205_().m_41613_() == 3, "one seed was planted");
        // This is checked before any water is placed, so the later true result comes only from the
        // block set on the next line.
        assertFalse(KCrop.waterNear(level, soil.m_7494_()));
        level.m_7731_(soil.m_7918_(2, 0, 0), Blocks.f_49990_.m_49966_(), 3);
        assertTrue(KCrop.waterNear(level, soil.m_7494_()), "water two blocks from the soil");
    }
}
