package com.alvidor.item;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Server helpers for the kat currency: conventional kat stacks plus kat pouches
 * (a pouch item storing kats in its {@code Kats} NBT long, holding any amount).
 */
public final class EconomyHelper {

    private EconomyHelper() {}

    /** Total kats carried by a player: conventional kats + every kat pouch. */
    public static long katBalance(ServerPlayer player) {
        return katBalance(player.m_150109_());
    }

    /** Total kats in an inventory: conventional kats + every kat pouch. */
    public static long katBalance(Inventory inv) {
        // The total is a long because pouch counters are longs and can exceed any int stack total.
        long total = 0;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_41619_()) continue;
            if (s.m_41720_() == KenshiItems.KAT.get()) total += s.m_41613_();
            else if (s.m_41720_() instanceof KatPouchItem) total += KatPouchItem.getKats(s);
        }
        return total;
    }

    /** Removes {@code amount} kats, drawing conventional stacks first, then pouches. No-op if short. */
    public static boolean tryRemoveKats(ServerPlayer player, long amount) {
        return tryRemoveKats(player.m_150109_(), amount);
    }

    /** Removes {@code amount} kats from an inventory. No-op (returns false) if short. */
    public static boolean tryRemoveKats(Inventory inv, long amount) {
        // A zero or negative amount succeeds without touching the inventory.
        if (amount <= 0) return true;
        // Checking the full balance first makes removal all-or-nothing: the loops below never run
        // and then come up short.
        if (katBalance(inv) < amount) return false;
        long toRemove = amount;
        for (int i = 0; i < inv.m_6643_() && toRemove > 0; i++) {
            ItemStack s = inv.m_8020_(i);
            if (!s.m_41619_() && s.m_41720_() == KenshiItems.KAT.get()) {
                // take never exceeds the stack count, so the int cast cannot truncate.
                long take = Math.min(s.m_41613_(), toRemove);
                s.m_41774_((int) take);
                toRemove -= take;
            }
        }
        // Pouches are drawn only after every kat stack is spent. For example, owing 100 with 40
        // loose kats and a 500 pouch leaves no loose kats and 440 in the pouch.
        for (int i = 0; i < inv.m_6643_() && toRemove > 0; i++) {
            ItemStack s = inv.m_8020_(i);
            if (!s.m_41619_() && s.m_41720_() instanceof KatPouchItem) {
                long have = KatPouchItem.getKats(s);
                long take = Math.min(have, toRemove);
                if (take > 0) {
                    KatPouchItem.setKats(s, have - take);
                    toRemove -= take;
                }
            }
        }
        return true;
    }

    /** Credits {@code amount} kats into the player's first pouch, or gives a new pouch (dropped if the inventory is full). */
    public static void giveKats(ServerPlayer player, long amount) {
        if (amount <= 0) return;
        Inventory inv = player.m_150109_();
        // Only the first pouch found is credited.
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (!s.m_41619_() && s.m_41720_() instanceof KatPouchItem) {
                KatPouchItem.setKats(s, KatPouchItem.getKats(s) + amount);
                return;
            }
        }
        ItemStack pouch = KatPouchItem.of(KenshiItems.KAT_POUCH, amount);
        // If the inventory cannot take the new pouch, it is dropped at the player instead.
        if (!inv.m_36054_(pouch)) player.m_36176_(pouch, false);
    }
}
