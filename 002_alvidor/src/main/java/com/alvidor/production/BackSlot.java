package com.alvidor.production;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The single back slot — an inventory slot outside the survival inventory.
 * Accepts only {@link BackpackItem}s; its contents are mirrored into the
 * player's {@code persistentData}.
 */
public final class BackSlot {
    /** Key of the back slot's NBT copy in the player's persistent data. */
    private static final String BACK_KEY = "alvidor_back";

    private BackSlot() {}

    /** One back container per player, held in memory only; the durable copy lives in {@code persistentData}. */
    private static final Map<Player, SimpleContainer> CONTAINERS = new WeakHashMap<>();

    /**
     * One container per player object. A cloned player is a new key and starts from
     * persistentData.
     */
    public static SimpleContainer container(final Player p) {
        return CONTAINERS.computeIfAbsent(p, k -> {
            final WeakReference<Player> owner = new WeakReference<>(k);
            SimpleContainer c = new SimpleContainer(1) {
                // Set once the slot has held or been given an item, or restore() has loaded the stored copy.
                private boolean settled;

                /** Load the stored copy from <em>persistentData</em>, only while the slot is
                 *  still empty and nothing has settled it yet, so an emptied slot stays empty. */
                private void restore() {
                    if (settled) return;
                    // An item already present is authoritative; the stored copy is ignored.
                    if (!super.m_8020_(0).m_41619_()) { settled = true; return; }   // live item: don't touch
                    // Client players have no stored copy, so they stay unsettled and empty until
                    // something is placed.
                    if (owner.get() instanceof ServerPlayer sp && sp.getPersistentData().m_128441_(BACK_KEY)) {
                        // Set before loading, so an empty stored stack still counts as settled and
                        // no further reload happens.
                        settled = true;
                        ItemStack s = ItemStack.m_41712_(sp.getPersistentData().m_128469_(BACK_KEY));
                        if (!s.m_41619_()) super.m_6836_(0, s);
                    }
                }

                // Every read or removal path restores first, so the first access after creation
                // sees the stored item.
                @Override public ItemStack m_8020_(int slot) {
                    restore(); return super.m_8020_(slot);
                }
                @Override public boolean m_7983_() { restore(); return super.m_7983_(); }
                @Override public ItemStack m_7407_(int slot, int n) {
                    restore(); return super.m_7407_(slot, n);
                }
                @Override public ItemStack m_8016_(int slot) {
                    restore(); return super.m_8016_(slot);
                }
                // Deliberate placement of an item is the new truth.
                @Override public void m_6836_(int slot, ItemStack s) {
                    // Settling before storing means a later restore never overwrites a placement,
                    // even one that clears the slot to empty.
                    settled = true; super.m_6836_(slot, s);
                }
                @Override public void m_6596_() {
                    // Writes the slot back after every change: an empty slot removes the key,
                    // anything else overwrites it.
                    restore(); super.m_6596_();
                    if (owner.get() instanceof ServerPlayer sp) {
                        ItemStack s = m_8020_(0);
                        if (s.m_41619_()) sp.getPersistentData().m_128473_(BACK_KEY);
                        else sp.getPersistentData().m_128365_(BACK_KEY, s.m_41739_(new CompoundTag()));
                    }
                }
                // Only backpacks may be inserted through container paths.
                @Override public boolean m_7013_(int slot, ItemStack s) {
                    return s.m_41720_() instanceof BackpackItem;
                }
                @Override public int m_6893_() { return 1; }
            };
            // Goes through the overridden setItem, so a container created with a stored copy is
            // settled at once.
            if (k instanceof ServerPlayer sp && sp.getPersistentData().m_128441_(BACK_KEY)) {
                c.m_6836_(0, ItemStack.m_41712_(sp.getPersistentData().m_128469_(BACK_KEY)));
            }
            return c;
        });
    }

    public static ItemStack get(final Player p) {
        return container(p).m_8020_(0);
    }

    public static ItemStack take(final Player p) {
        ItemStack s = container(p).m_8016_(0);   // empty it, don't resurrect
        // Writes the now-empty slot back so the stored copy is removed and the item cannot
        // reappear on the next load.
        container(p).m_6596_();
        return s;
    }

    /** Copy the back slot into the player's {@code persistentData}, or remove the copy when the slot is empty. */
    public static void flush(final Player p) {
        // Only server players carry the durable copy.
        if (p instanceof ServerPlayer sp) {
            SimpleContainer c = CONTAINERS.get(p);
            // No container means the slot was never touched this session, so the stored copy is
            // left as it is.
            if (c == null) return;
            ItemStack s = c.m_8020_(0);
            if (s.m_41619_()) sp.getPersistentData().m_128473_(BACK_KEY);
            else sp.getPersistentData().m_128365_(BACK_KEY, s.m_41739_(new CompoundTag()));
        }
    }

    /** Drop a player's back container so the next access reloads it from {@code persistentData}. */
    public static void forget(final Player p) { CONTAINERS.remove(p); }

    /** A {@link Slot} view onto the back container. */
    public static Slot slot(SimpleContainer c, int x, int y) {
        // Mirrors the container's rule so GUI clicks also reject non-backpacks and cap the slot at
        // 1.
        return new Slot(c, 0, x, y) {
            @Override public boolean m_5857_(ItemStack s) {
                return s.m_41720_() instanceof BackpackItem;
            }
            @Override public int m_6641_() { return 1; }
        };
    }
}
