package com.alvidor.item;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Shop accounting — the Kat balance of a container is the sum of loose Kats
 * plus the Kats stored in any {@link KatPouchItem}s inside it.
 *
 * <p>Pouches are transparent here: Kats banked in a pouch still count towards the
 * balance and can still be spent as currency.</p>
 */
public final class EconomyHelper {

    private EconomyHelper() {}

    /** The player's Kat balance: loose + pouched. */
    public static long katBalance(ServerPlayer player) {
        return katBalance(player.m_150109_());
    }

    /** Total Kats across loose KAT slots and every pouch. */
    public static long katBalance(Container inv) {
        long total = 0L;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_41619_()) {
                continue;
            }
            // Loose Kats count by stack size and pouches by their stored tag. All other items are
            // ignored.
            if (s.m_41720_() == KenshiItems.KAT.get()) {
                total += s.m_41613_();
            } else if (s.m_41720_() instanceof KatPouchItem) {
                total += KatPouchItem.getKats(s);
            }
        }
        return total;
    }

    /**
     * Spends {@code amount} Kats: loose KAT stacks are drained first, then pouches.
     * Returns false and touches nothing if the total balance is short — all-or-nothing,
     * so a failed purchase never half-deducts.
     */
    public static boolean tryRemoveKats(ServerPlayer player, long amount) {
        return tryRemoveKats(player.m_150109_(), amount);
    }

    /**
     * Amounts of zero or less succeed without touching anything. Checking the balance first means
     * the two loops below always drain the full amount. For example, with 40 loose Kats and 70 in
     * a pouch, spending 90 takes all 40 loose, then 50 from the pouch, leaving 20 there.
     */
    public static boolean tryRemoveKats(Container inv, long amount) {
        if (amount <= 0L) {
            return true;
        }
        if (katBalance(inv) < amount) {
            return false;
        }
        long toRemove = amount;
        // Loose Kats first.
        for (int i = 0; i < inv.m_6643_() && toRemove > 0L; i++) {
            ItemStack s = inv.m_8020_(i);
            if (!s.m_41619_() && s.m_41720_() == KenshiItems.KAT.get()) {
                long take = Math.min(s.m_41613_(), toRemove);
                // take never exceeds the stack's count, so the int cast keeps its value.
                s.m_41774_((int) take);
                toRemove -= take;
            }
        }
        // Then pouches.
        for (int i = 0; i < inv.m_6643_() && toRemove > 0L; i++) {
            ItemStack s = inv.m_8020_(i);
            if (!s.m_41619_() && s.m_41720_() instanceof KatPouchItem) {
                long have = KatPouchItem.getKats(s);
                long take = Math.min(have, toRemove);
                if (take > 0L) {
                    KatPouchItem.setKats(s, have - take);
                    toRemove -= take;
                }
            }
        }
        return true;
    }

    /**
     * Deposits {@code amount} Kats into the first pouch in the container, if any.
     * Returns false when there is no pouch.
     */
    public static boolean addToPouch(Container inv, long amount) {
        if (amount <= 0L) {
            return true;
        }
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (!s.m_41619_() && s.m_41720_() instanceof KatPouchItem) {
                KatPouchItem.setKats(s, KatPouchItem.getKats(s) + amount);
                return true;
            }
        }
        return false;
    }

    /** Removes and returns the whole Kat balance (all-or-nothing). */
    public static long takeAllKats(Container inv) {
        // Removal cannot fail here because it asks for exactly the balance just counted.
        long n = katBalance(inv);
        if (n > 0L) {
            tryRemoveKats(inv, n);
        }
        return n;
    }

    /**
     * Gives the player {@code amount} Kats: into a pouch when the player already carries
     * one, otherwise as a fresh {@link KatPouchItem}. If the new pouch does not fit in the
     * inventory it drops at the player's feet rather than vanishing.
     */
    public static void giveKats(ServerPlayer player, long amount) {
        if (amount <= 0L) {
            return;
        }
        Inventory inv = player.m_150109_();
        // An existing pouch is always preferred, and a new pouch is only made when none is
        // carried.
        if (addToPouch(inv, amount)) {
            return;
        }
        ItemStack pouch = KatPouchItem.of(KenshiItems.KAT_POUCH, amount);
        if (!inv.m_36054_(pouch)) {
            player.m_36176_(pouch, false);
        }
    }
}
