package com.alvidor.block.door;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.UUID;

import com.alvidor.block.KenshiBlocks;
import com.alvidor.item.KenshiItems;
import com.alvidor.lock.LockTier;
import com.mojang.authlib.GameProfile;

import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Sliding doors: the largest wide door (4x3) is placed whole or not at all; the clicked half
 *  of the block decides which way the panel runs, and every cell finds its way back to the master.
 *  A door's lock, broken or not, and its tier survive a save; an unknown tier loads as EASY. */
class WideDoorPlacementTest {

    @BeforeAll
    static void load() throws Exception {
        new Main(new PrintStream(new ByteArrayOutputStream()), false).load();
    }

    static BlockPlaceContext click(Level level, Player p, ItemStack stack, BlockPos pos, double hitX) {
        return new BlockPlaceContext() {
            @Override public Direction m_8125_() { return Direction.NORTH; }      // player looks north
            @Override public BlockPos m_8083_() { return pos; }
            @Override public Vec3 m_43720_() { return new Vec3(pos.m_123341_() + hitX, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5); }
            @Override public Level m_43725_() { return level; }
            @Override public Player m_43723_() { return p; }
            @Override public ItemStack m_43722_() { return stack; }
        };
    }

    @Test
    void wholePanelOrNothing() {
        KenshiWideDoorItem item = KenshiItems.KENSHI_DOOR_4X3.get();
        Level level = new Level();
        Player p = new Player(new GameProfile(UUID.randomUUID(), "builder"));
        ItemStack stack = new ItemStack(item, 2);
        BlockPos at = new BlockPos(0, 64, 0);

        // Facing south, the panel runs west; a hit on the west half starts it at the clicked block.
        // The far top corner (3 west, 2 up) is taken: nothing is placed, nothing used.
        level.m_7731_(new BlockPos(-3, 66, 0), Blocks.f_50069_.m_49966_(), 3);
        item.m_40576_(click(level, p, stack, at, 0.2));
        assertTrue(level.m_8055_(at).m_60795_());
        assertEquals(2, stack.m_41613_());

        // A hit on the east half ends the panel at the clicked block instead: all 12 cells, one item.
        item.m_40576_(click(level, p, stack, at, 0.8));
        assertEquals(1, stack.m_41613_());
        BlockPos master = new BlockPos(3, 64, 0);
        for (int r = 0; r < 3; r++) for (int c = 0; c < 4; c++) {
            BlockState s = level.m_8055_(master.m_6630_(r).m_5484_(Direction.WEST, c));
            assertSame(KenshiBlocks.KENSHI_DOOR_4X3.get(), s.m_60734_());
            assertEquals(c, s.m_61143_(KenshiWideDoorBlock.COL));
            assertEquals(r, s.m_61143_(KenshiWideDoorBlock.ROW));
            assertEquals(master, KenshiWideDoorBlock.masterFromState(master.m_6630_(r).m_5484_(Direction.WEST, c), s));
        }
    }

    @Test
    void lockAndTierSurviveASave() {
        Level level = new Level();
        BlockState door = KenshiBlocks.KENSHI_DOOR_3X2.get().m_49966_();
        level.m_7731_(new BlockPos(0, 64, 0), door, 3);
        level.m_7731_(new BlockPos(0, 64, 9), door, 3);
        AbstractSlidingDoorBlockEntity be = (AbstractSlidingDoorBlockEntity) level.m_7702_(new BlockPos(0, 64, 0));
        AbstractSlidingDoorBlockEntity back = (AbstractSlidingDoorBlockEntity) level.m_7702_(new BlockPos(0, 64, 9));
        be.lockWith(LockTier.COMPLEX);
        be.forceUnlock();
        be.setOpen(true);
        CompoundTag tag = new CompoundTag();
        be.m_183515_(tag);

        back.m_142466_(tag);
        assertTrue(back.hasAnyLock());
        assertFalse(back.isLocked());                             // picked: the lock stays, broken
        assertEquals(LockTier.COMPLEX, back.lockTier());
        assertTrue(back.isOpen());
        assertEquals(1f, back.animProgress);                      // loads open, no slide
        back.repair();
        assertTrue(back.isLocked());

        tag.m_128359_("LockTier", "RENAMED");
        back.m_142466_(tag);
        assertEquals(LockTier.EASY, back.lockTier());
    }
}
