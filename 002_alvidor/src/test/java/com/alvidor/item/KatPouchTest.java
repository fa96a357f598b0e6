/*
 * Loads the host once, without joining a server, so the registries exist. The tests then work on
 * bare containers and slots with EconomyHelper and KatPouchItem.
 */
package com.alvidor.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import host.Main;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Kats and pouch: spending drains loose kats before the pouch and never half-way; the pouch draws out at most 64 and absorbs kat stacks. */
class KatPouchTest {

    @BeforeAll
    static void load() throws Exception {
        // The host's output goes to a discarded buffer.
        new Main(new PrintStream(new ByteArrayOutputStream()), false).load();
    }

    @Test
    void spendingIsAllOrNothingLooseFirst() {
        SimpleContainer inv = new SimpleContainer(4);
        inv.m_6836_(0, new ItemStack(KenshiItems.KAT.get(), 40));
        inv.m_6836_(2, KatPouchItem.of(KenshiItems.KAT_POUCH, 70));
        // 40 loose kats plus 70 in the pouch make 110.
        assertEquals(110, EconomyHelper.katBalance(inv));
        // 111 is one more than the balance, so the charge is refused whole.
        assertFalse(EconomyHelper.tryRemoveKats(inv, 111));
        assertEquals(40, inv.m_8020_(0).m_41613_());          // a refused charge touches nothing
        // Paying 90 empties the 40 loose kats first, then takes 50 from the pouch, which leaves
        // 20.
        assertTrue(EconomyHelper.tryRemoveKats(inv, 90));
        assertTrue(inv.m_8020_(0).m_41619_());
        assertEquals(20, KatPouchItem.getKats(inv.m_8020_(2)));
        // The 5 go into the pouch (20 + 5), and takeAllKats then returns all 25.
        assertTrue(EconomyHelper.addToPouch(inv, 5));
        assertEquals(25, EconomyHelper.takeAllKats(inv));
        assertEquals(0, EconomyHelper.katBalance(inv));
    }

    @Test
    void pouchDrawsAtMostAStackAndAbsorbsKats() {
        KatPouchItem pouchItem = KenshiItems.KAT_POUCH.get();
        ItemStack pouch = KatPouchItem.of(KenshiItems.KAT_POUCH, 150);
        SimpleContainer box = new SimpleContainer(2);
        Slot empty = new Slot(box, 0, 0, 0);
        // A secondary click on an empty slot draws one stack of 64 out of 150, leaving 86 in the
        // pouch.
        assertTrue(pouchItem.m_142207_(pouch, empty, ClickAction.SECONDARY, null));
        assertEquals(64, box.m_8020_(0).m_41613_());
        assertEquals(86, KatPouchItem.getKats(pouch));
        // The 64 drawn kats return, bringing the pouch back to 150.
        assertTrue(pouchItem.m_142207_(pouch, empty, ClickAction.SECONDARY, null)); // the kats go back in
        assertTrue(box.m_8020_(0).m_41619_());
        assertEquals(150, KatPouchItem.getKats(pouch));
    }
}
