package com.alvidor.production;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.alvidor.TestHost;
import com.alvidor.item.KenshiItems;

import host.Main;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 30 (backpack): sneak-using a pack wears it on the back slot, which keeps its contents across a reload of the player; the tooltip lists them. */
class BackpackWearTest {
    static Main host;
    static ServerLevel level;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.server(1);
        level = host.server().m_129783_();
    }

    @Test
    void sneakUseWearsThePackAndItKeepsItsContents() {
        ItemStack pack = new ItemStack(KenshiItems.BACKPACKS.get(BackpackType.SMALL).get());
        NonNullList<ItemStack> content = NonNullList.m_122780_(18, ItemStack.f_41583_);
        for (int i = 0; i < 7; i++) content.set(i, new ItemStack(KenshiItems.KAT.get(), 5));
        ContainerHelper.saveAllItems(pack.m_41784_(), content, true);
        ServerPlayer p = host.join("packer");
        p.m_21008_(InteractionHand.MAIN_HAND, pack);
        p.m_20260_(true);

        pack.m_41720_().m_7203_(level, p, InteractionHand.MAIN_HAND);
        assertTrue(p.m_21120_(InteractionHand.MAIN_HAND).m_41619_());                       // nothing was worn before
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
