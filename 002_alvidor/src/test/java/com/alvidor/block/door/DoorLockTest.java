/*
 * Builds a two-high sliding door beside two joined players and drives it with console "use" lines,
 * reading its state from the lower half's block entity. Alice's key locks the door and is used up.
 * Bob's plain click leaves the door shut. Sneaking Bob then clicks with lockpicks until the lock
 * breaks, and a plain click opens the door. Each step relies on the state the one before left.
 */
package com.alvidor.block.door;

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
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

/** Sliding doors: a player's key fits a lock to a closed door; a stranger's click finds it locked; a
 *  sneaking stranger's lockpicks break the lock, and the door then opens to a click. */
class DoorLockTest {

    @Test
    void aKeyLocksTheDoorAndALockpickPicksIt() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        ServerPlayer alice = h.join("Alice"), bob = h.join("Bob");
        BlockPos door = alice.m_20183_().m_7918_(2, 0, 0);
        BlockState lower = KenshiBlocks.KENSHI_DOOR.get().m_49966_();
        level.m_7731_(door, lower, 3);
        // Both halves are set by hand with flag 3 (update neighbours and send to clients); the
        // upper half differs only in HALF.
        level.m_7731_(door.m_7494_(), lower.m_61124_(KenshiDoorBlock.HALF, net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER), 3);
        // The lower half's block entity holds the lock and open state.
        AbstractSlidingDoorBlockEntity be = (AbstractSlidingDoorBlockEntity) level.m_7702_(door);
        // A console "use" line takes the block's x y z and ends in a newline.
        String click = door.m_123341_() + " " + door.m_123342_() + " " + door.m_123343_() + "\n";

        alice.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(KenshiItems.KENSHI_KEY.get()));
        h.console(new BufferedReader(new StringReader("use Alice " + click)));
        assertTrue(be.isLocked(), TestHost.said(alice).toString());
        assertTrue(alice.m_21205_().m_41619_(), "the key went into the lock");

        h.console(new BufferedReader(new StringReader("use Bob " + click)));
        assertFalse(be.isOpen(), "a locked door stays shut");

        bob.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(KenshiItems.KENSHI_LOCKPICK.get(), 64));
        bob.m_20260_(true);
        // A single try may fail, so clicks repeat up to 4000 times and stop as soon as the door no
        // longer reads locked.
        for (int i = 0; i < 4000 && be.isLocked(); i++) h.console(new BufferedReader(new StringReader("use Bob " + click)));
        assertTrue(be.isLockBroken(), TestHost.said(bob).toString());
        // Sneaking is released so that the next click is a plain use on the door.
        bob.m_20260_(false);
        h.console(new BufferedReader(new StringReader("use Bob " + click)));
        assertTrue(be.isOpen(), "a picked door opens");
    }
}
