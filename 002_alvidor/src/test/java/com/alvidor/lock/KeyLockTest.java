package com.alvidor.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import com.alvidor.block.KenshiBlocks;
import com.alvidor.item.KenshiItems;

import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Keys, lockpick, wrench: a key locks a block once and is used up, a lockpick attempt breaks the lock and is used up, a wrench repairs it. */
class KeyLockTest {
    static Main host;
    static ServerLevel level;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.server(1);
        level = host.server().m_129783_();
    }

    /** A player who joined, standing by the block. */
    static ServerPlayer holder(String name) {
        ServerPlayer p = host.join(name);
        p.m_6034_(0, 64, 3);
        return p;
    }

    static ItemStack held(ServerPlayer p) { return p.m_21120_(InteractionHand.MAIN_HAND); }

    static void hold(ServerPlayer p, ItemStack s) { p.m_21008_(InteractionHand.MAIN_HAND, s); }

    /** The player right-clicks the block from the console, as the host does. */
    static void click(ServerPlayer p, BlockPos pos) throws Exception {
        host.console(new BufferedReader(new StringReader("use " + p.m_36316_().getName() + " "
                + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_() + "\n")));
    }

    @Test
    void keyLocksPickBreaksWrenchRepairs() throws Exception {
        BlockPos pos = new BlockPos(0, 64, 0);
        level.m_7731_(pos, Blocks.f_50087_.m_49966_(), 3);
        LockRegistry reg = LockRegistry.get(level);

        ServerPlayer owner = holder("owner");
        hold(owner, new ItemStack(KenshiItems.KENSHI_KEY.get(), 1));
        click(owner, pos);
        assertTrue(reg.isBlocking(pos), TestHost.said(owner).toString());
        assertTrue(held(owner).m_41619_());                       // one key per lock
        hold(owner, new ItemStack(KenshiItems.KENSHI_KEY.get(), 1));
        click(owner, pos);
        assertEquals(1, held(owner).m_41613_());                  // a second lock is refused, the key kept

        ServerPlayer thief = holder("thief");
        hold(thief, new ItemStack(KenshiItems.KENSHI_LOCKPICK.get(), 20));
        thief.m_20260_(true);
        for (int i = 0; i < 8000 && reg.isBlocking(pos); i++) click(thief, pos);
        assertFalse(reg.isBlocking(pos), TestHost.said(thief).toString());
        assertTrue(reg.at(pos).broken);
        assertTrue(held(thief).m_41613_() < 20);                  // each attempt uses up a pick

        hold(owner, new ItemStack(KenshiItems.KENSHI_WRENCH.get()));
        click(owner, pos);
        assertTrue(reg.isBlocking(pos));
    }

    /** A key used on a cage's upper half leaves the cage to its own lock: no registry lock, the key kept. */
    @Test
    void keyOnCageUpperHalfPlacesNoLock() throws Exception {
        BlockPos pos = new BlockPos(6, 64, 0);
        BlockState cage = KenshiBlocks.CAGE.get().m_49966_();
        level.m_46597_(pos, cage);
        cage.m_60734_().m_6402_(level, pos, cage, null, ItemStack.f_41583_);
        ServerPlayer owner = holder("jailer");
        hold(owner, new ItemStack(KenshiItems.KENSHI_KEY.get(), 1));
        click(owner, pos.m_7494_());
        assertFalse(LockRegistry.get(level).hasAny(pos.m_7494_()));
        assertEquals(1, held(owner).m_41613_());
    }
}
