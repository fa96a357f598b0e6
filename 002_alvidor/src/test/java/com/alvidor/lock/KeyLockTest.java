package com.alvidor.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.alvidor.TestHost;
import com.alvidor.item.KenshiItems;
import com.mojang.authlib.GameProfile;

import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 28 (keys, lockpick, wrench): a key locks a block once and is used up, a lockpick attempt breaks the lock and is used up, a wrench repairs it. */
class KeyLockTest {
    static Main host;
    static ServerLevel level;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.server(1);
        level = host.server().m_129783_();
    }

    /** A player on the server holding a stack in the main hand. */
    static final class Holder extends ServerPlayer {
        final UUID id = UUID.randomUUID();
        final List<String> said = new ArrayList<>();
        ItemStack held = ItemStack.f_41583_;
        boolean sneaking;
        Holder() { super(new GameProfile(UUID.randomUUID(), "picker")); }
        @Override public UUID m_20148_() { return id; }
        @Override public BlockPos m_20183_() { return new BlockPos(0, 64, 3); }
        @Override public ItemStack m_21205_() { return held; }
        @Override public ItemStack m_21120_(InteractionHand h) { return held; }
        @Override public ItemStack m_6844_(EquipmentSlot s) { return s == EquipmentSlot.MAINHAND ? held : ItemStack.f_41583_; }
        @Override public Level m_9236_() { return level; }
        @Override public AABB m_20191_() { return new AABB(-0.3, 64, 2.7, 0.3, 65.8, 3.3); }
        @Override public ServerLevel m_284548_() { return level; }
        @Override public RandomSource m_217043_() { return new RandomSource(); }
        @Override public boolean m_6144_() { return sneaking; }
        @Override public void m_5661_(Component c, boolean bar) { said.add(c.getString()); }
    }

    /** Right-clicks the block as the host does: the handler the Forge bus calls. */
    static boolean click(Holder p, BlockPos pos) {
        boolean[] cancelled = {false};
        LockpickHandler.onRightClickBlock(new PlayerInteractEvent.RightClickBlock() {
            @Override public Level getLevel() { return level; }
            @Override public net.minecraft.world.entity.player.Player getEntity() { return p; }
            @Override public BlockPos getPos() { return pos; }
            @Override public void setCanceled(boolean c) { cancelled[0] = c; }
        });
        return cancelled[0];
    }

    @Test
    void keyLocksPickBreaksWrenchRepairs() {
        BlockPos pos = new BlockPos(0, 64, 0);
        level.m_7731_(pos, Blocks.f_50087_.m_49966_(), 3);
        LockRegistry reg = LockRegistry.get(level);

        Holder owner = new Holder();
        owner.held = new ItemStack(KenshiItems.KENSHI_KEY.get(), 1);
        assertTrue(click(owner, pos));
        assertTrue(reg.isBlocking(pos), owner.said.toString());
        assertTrue(owner.held.m_41619_());                       // one key per lock
        owner.held = new ItemStack(KenshiItems.KENSHI_KEY.get(), 1);
        assertTrue(click(owner, pos));
        assertEquals(1, owner.held.m_41613_());                  // a second lock is refused, the key kept

        Holder thief = new Holder();
        thief.held = new ItemStack(KenshiItems.KENSHI_LOCKPICK.get(), 20);
        thief.sneaking = true;
        for (int i = 0; i < 8000 && reg.isBlocking(pos); i++) { click(thief, pos); host.tick(); }
        assertFalse(reg.isBlocking(pos), thief.said.toString());
        assertTrue(reg.at(pos).broken);
        assertTrue(thief.held.m_41613_() < 20);                  // each attempt uses up a pick

        owner.held = new ItemStack(KenshiItems.KENSHI_WRENCH.get());
        assertTrue(click(owner, pos));
        assertTrue(reg.isBlocking(pos));
    }
}
