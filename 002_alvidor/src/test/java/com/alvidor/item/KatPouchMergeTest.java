/*
 * Runs the kats debug command twice so that Ana holds two pouches, then sends the console take
 * line for slot 36. The test expects a single pouch to hold her whole balance afterwards.
 */
package com.alvidor.item;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;

import host.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The KatPouchQuickMove mixin: a shift-click on a pouch gathers the kats of every other pouch into it. */
class KatPouchMergeTest {

    @Test
    void shiftClickMergesPouches() throws Exception {
        Main h = TestHost.server(1);
        h.console(new BufferedReader(new StringReader("join Ana\nop Ana\nas Ana kenshi debug kats 50\nas Ana kenshi debug kats 30\n")));
        ServerPlayer ana = h.server().m_6846_().m_11255_("Ana");
        // The balance is read before the click, so the final check catches any kats lost or
        // doubled by the merge.
        long total = EconomyHelper.katBalance(ana.m_150109_());
        h.console(new BufferedReader(new StringReader("take Ana 36\n")));
        int pouches = 0;
        long inPouch = 0;
        for (int i = 0; i < ana.m_150109_().m_6643_(); i++) {
            ItemStack s = ana.m_150109_().m_8020_(i);
            // inPouch keeps only the last pouch's count, which is enough because exactly one pouch
            // is asserted.
            if (s.m_41720_() instanceof KatPouchItem) { pouches++; inPouch = KatPouchItem.getKats(s); }
        }
        assertEquals(1, pouches, "one pouch is left");
        assertEquals(total, inPouch, "it holds every kat");
    }
}
