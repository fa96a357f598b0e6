package com.alvidor.lock;

import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;

import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Locks: a city chest in The Hub is locked two times in five by its position, a negative position hash too:
 *  a stranger opens one whose share leaves it unlocked. */
class CityChestLockTest {

    @Test
    void cityChestAtANegativeHashOpensWhenItsShareLeavesItUnlocked() throws Exception {
        Main h = TestHost.kenshi();
        ServerPlayer alice = TestHost.enterAtTheHub(h, "Alice");
        ServerLevel hub = alice.m_284548_();
        BlockPos chest = alice.m_20183_().m_122029_();
        while (Mth.m_14130_(chest.m_123341_(), chest.m_123342_(), chest.m_123343_()) >= 0
                || Math.floorMod(Mth.m_14130_(chest.m_123341_(), chest.m_123342_(), chest.m_123343_()), 5L) < 2)
            chest = chest.m_122029_();
        hub.m_7731_(chest, Blocks.f_50087_.m_49966_(), 3);
        ((Container) hub.m_7702_(chest)).m_6836_(0, new ItemStack(Items.f_42406_, 5)); // an empty chest is never locked
        h.console(new BufferedReader(new StringReader(
                "use Alice " + chest.m_123341_() + " " + chest.m_123342_() + " " + chest.m_123343_() + "\n")));
        assertNotSame(alice.f_36095_, alice.f_36096_, TestHost.said(alice).toString());
    }
}
