package com.alvidor.production;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.alvidor.TestHost;
import com.alvidor.item.KenshiItems;
import com.mojang.authlib.GameProfile;

import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 30 (backpack): sneak-using a pack wears it on the back slot, which keeps its contents across a reload of the player; the tooltip lists them. */
class BackpackWearTest {
    static ServerLevel level;

    @BeforeAll
    static void start() throws Exception {
        Main host = TestHost.server(1);
        level = host.server().m_129783_();
    }

    @Test
    void sneakUseWearsThePackAndItKeepsItsContents() {
        ItemStack[] hand = {new ItemStack(KenshiItems.BACKPACKS.get(BackpackType.SMALL).get())};
        NonNullList<ItemStack> content = NonNullList.m_122780_(18, ItemStack.f_41583_);
        for (int i = 0; i < 7; i++) content.set(i, new ItemStack(KenshiItems.KAT.get(), 5));
        ContainerHelper.saveAllItems(hand[0].m_41784_(), content, true);
        ItemStack pack = hand[0];
        ServerPlayer p = new ServerPlayer(new GameProfile(UUID.randomUUID(), "packer")) {
            @Override public boolean m_6144_() { return true; }
            @Override public ItemStack m_21120_(InteractionHand h) { return hand[0]; }
            @Override public void m_21008_(InteractionHand h, ItemStack s) { hand[0] = s; }
            @Override public Level m_9236_() { return level; }
            @Override public BlockPos m_20183_() { return BlockPos.f_121853_; }
            @Override public void m_5661_(Component c, boolean bar) {}
        };

        pack.m_41720_().m_7203_(level, p, InteractionHand.MAIN_HAND);
        assertTrue(hand[0].m_41619_());                       // nothing was worn before
        ItemStack worn = Backpacks.worn(p);
        assertNotSame(pack, worn);                            // the back slot holds its own copy
        assertEquals(2, Backpacks.fill(worn));                // 7 of 18 slots: up to two thirds
        BackSlot.forget(p);                                   // a fresh container reads the stored copy
        worn = Backpacks.worn(p);
        assertEquals(BackpackType.SMALL, Backpacks.wornType(p));
        List<Component> tip = new ArrayList<>();
        worn.m_41720_().m_7373_(worn, level, tip, null);
        assertEquals(7, tip.size(), tip.toString());          // five stacks, "2 more", the stats line
    }
}
