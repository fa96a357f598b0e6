/*
 * Checks the lock registry kept in a level's saved data. Two chests get locks of different tiers,
 * one is marked broken, the registry is saved to a tag, one entry's tier is renamed, and the tag
 * is loaded back. Breaking a block through the break handler then removes only that block's lock.
 */
package com.alvidor.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.level.BlockEvent;

import org.junit.jupiter.api.Test;

/** Locks: a placed lock is kept in the world's saved data with its tier and broken flag,
 *  survives a save, and breaking the block (LockpickHandler's FORGE-bus handler) removes it. */
class LockRegistryTest {

    @Test
    void lockSurvivesSaveAndGoesWithItsBlock() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        BlockState block = Blocks.f_50087_.m_49966_();
        BlockPos a = new BlockPos(10, 64, -3), b = new BlockPos(11, 64, -3);
        level.m_7731_(a, block, 3);
        level.m_7731_(b, block, 3);
        LockRegistry reg = LockRegistry.get(level);
        reg.place(a, UUID.randomUUID(), LockTier.COMPLEX);
        reg.place(b, UUID.randomUUID(), LockTier.HARD);
        reg.markBroken(b);
        assertTrue(reg.isBlocking(a));
        // A broken lock stays registered but no longer blocks.
        assertFalse(reg.isBlocking(b));

        CompoundTag saved = reg.m_7176_(new CompoundTag());
        // Type 10 is the NBT compound tag, so each list entry is one lock's compound.
        ListTag list = saved.m_128437_("Locks", 10);
        for (int i = 0; i < list.size(); i++)
            if (list.m_128728_(i).m_128454_("Pos") == a.m_121878_()) list.m_128728_(i).m_128359_("Tier", "RENAMED");
        LockRegistry back = LockRegistry.load(saved);
        assertEquals(LockTier.SIMPLE, back.at(a).tier);        // unknown tier name loads as SIMPLE
        assertEquals(LockTier.HARD, back.at(b).tier);
        assertTrue(back.at(b).broken);
        assertEquals(reg.at(a).keyId, back.at(a).keyId);

        // The break event carries no player; only the lock at a should go, while b's stays.
        LockpickHandler.onBlockBreak(new BlockEvent.BreakEvent(level, a, block, null));
        assertFalse(LockRegistry.get(level).hasAny(a));
        assertTrue(LockRegistry.get(level).hasAny(b));
    }
}
