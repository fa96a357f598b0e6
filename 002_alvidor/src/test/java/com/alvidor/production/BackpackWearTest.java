package com.alvidor.production;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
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
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Backpack: sneak-using a pack wears it on the back slot, which keeps its contents across a reload of the player; the tooltip lists them.
 *  Using a pack opens its contents as a chest menu: what is put in is kept in the pack at once, another pack does not go in,
 *  the open pack itself cannot be clicked away, and the menu closes when the pack leaves the player. */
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

    @Test
    void useOpensThePackAsAMenuThatKeepsWhatIsPutIn() {
        ServerPlayer p = host.join("opener");
        ItemStack pack = new ItemStack(KenshiItems.BACKPACKS.get(BackpackType.SMALL).get());
        p.m_21008_(InteractionHand.MAIN_HAND, pack);                // hotbar slot 0
        p.m_150109_().m_6836_(9, new ItemStack(KenshiItems.KAT.get(), 5));
        p.m_150109_().m_6836_(10, new ItemStack(KenshiItems.BACKPACKS.get(BackpackType.SMALL).get()));

        pack.m_41720_().m_7203_(level, p, InteractionHand.MAIN_HAND);
        AbstractContainerMenu menu = p.f_36096_;
        assertEquals(18 + 36, menu.f_38839_.size());                 // the pack's two rows, then the player's inventory and hotbar
        menu.m_150399_(18, 0, ClickType.PICKUP, p);                   // the kats (inventory slot 9) onto the cursor
        menu.m_150399_(0, 0, ClickType.PICKUP, p);                    // into the pack
        assertEquals(1, Backpacks.fill(pack));                        // written into the pack at once
        menu.m_150399_(19, 0, ClickType.PICKUP, p);                   // the other pack onto the cursor
        menu.m_150399_(1, 0, ClickType.PICKUP, p);                    // refused by the pack's slot
        assertTrue(menu.f_38839_.get(1).m_7993_().m_41619_());
        menu.m_150399_(19, 0, ClickType.PICKUP, p);                   // put back
        menu.m_150399_(18 + 27, 0, ClickType.PICKUP, p);              // the open pack itself (hotbar 0): ignored
        assertSame(pack, p.m_21120_(InteractionHand.MAIN_HAND));
        menu.m_150399_(1, 0, ClickType.SWAP, p);                      // a number key moving the open pack: ignored
        assertSame(pack, p.m_21120_(InteractionHand.MAIN_HAND));
        menu.m_150399_(0, 0, ClickType.QUICK_MOVE, p);               // shift-click the kats out
        menu.m_150399_(18 + 35, 0, ClickType.QUICK_MOVE, p);         // they went to the hotbar's end; back in
        assertEquals(5, BackpackWearTest.contents(pack).get(0).m_41613_());

        p.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);   // the pack leaves the player
        host.tick();
        assertNotSame(menu, p.f_36096_);                              // its menu closed
    }

    private static NonNullList<ItemStack> contents(ItemStack pack) {
        NonNullList<ItemStack> list = NonNullList.m_122780_(18, ItemStack.f_41583_);
        ContainerHelper.m_18980_(pack.m_41783_(), list);
        return list;
    }
}
