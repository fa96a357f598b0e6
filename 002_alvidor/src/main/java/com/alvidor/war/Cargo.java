package com.alvidor.war;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A caravan's two-part hold: {@code train} is what it takes to trade and {@code loot} is what it picks up on the way.
 */
public final class Cargo {
    /** Most stacks the hold carries, train and loot together. */
    public static final int SLOTS = 27;
    /**
     * The accessors hand out these lists themselves, so callers change the cargo directly. SLOTS
     * bounds stacks(), not the size of either list.
     */
    private final List<ItemStack> train = new ArrayList<>();
    private final List<ItemStack> loot = new ArrayList<>();

    public List<ItemStack> train() {
        return train;
    }

    public List<ItemStack> loot() {
        return loot;
    }

    /**
     * Stacks that test empty are skipped. This is the count that SLOTS and full() use.
     */
    public int stacks() {
        int n = 0;
        for (ItemStack s : train)
            if (!s.m_41619_())
                n++;
        for (ItemStack s : loot)
            if (!s.m_41619_())
                n++;
        return n;
    }

    public boolean isEmpty() {
        // Checks the list sizes, not their contents, so lists holding only empty stacks are not
        // empty here even though stacks() is 0.
        return train.isEmpty() && loot.isEmpty();
    }

    /** Take one item out of the train; loot is not touched. */
    public boolean takeOne(Item item) {
        // The first matching stack gives one item and is removed once it runs out. Returns false
        // when the train has none.
        for (int i = 0; i < train.size(); i++) {
            ItemStack s = train.get(i);
            if (!s.m_41619_() && s.m_41720_() == item) {
                s.m_41774_(1);
                if (s.m_41619_())
                    train.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Into the loot, topping up matching stacks first. Returns how many items did not fit.
     */
    public int addLoot(ItemStack s) {
        int left = s.m_41613_();
        for (ItemStack l : loot) {
            if (left <= 0)
                break;
            if (ItemStack.m_150942_(l, s)) {
                // Room left in a matching stack. For example, a limit of 64 holding 50 with 20 to
                // place adds 14, leaving 6.
                int add = Math.min(left, l.m_41741_() - l.m_41613_());
                l.m_41769_(add);
                left -= add;
            }
        }
        // New stacks are opened only while the train and loot together stay under SLOTS. With 26
        // stacks in use, one more is opened and the rest is returned.
        while (left > 0 && stacks() < SLOTS) {
            int add = Math.min(left, s.m_41741_());
            loot.add(s.m_255036_(add));
            left -= add;
        }
        return left;
    }

    public boolean full() {
        return stacks() >= SLOTS;
    }

    /** Put one item back into the train. */
    public void giveBack(Item item) {
        // Tops up the first matching stack that has room, or starts a new stack without checking
        // SLOTS.
        for (ItemStack s : train)
            if (s.m_41720_() == item && s.m_41613_() < s.m_41741_()) {
                s.m_41769_(1);
                return;
            }
        train.add(new ItemStack(item));
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128365_("train", list(train));
        t.m_128365_("loot", list(loot));
        return t;
    }

    public static Cargo load(CompoundTag t) {
        Cargo c = new Cargo();
        // 10 = compound tag type
        read(t.m_128437_("train", 10), c.train);
        read(t.m_128437_("loot", 10), c.loot);
        return c;
    }

    private static ListTag list(List<ItemStack> stacks) {
        ListTag l = new ListTag();
        for (ItemStack s : stacks)
            if (!s.m_41619_())
                l.add(s.m_41739_(new CompoundTag()));
        return l;
    }

    private static void read(ListTag l, List<ItemStack> into) {
        for (Tag e : l) {
            ItemStack s = ItemStack.m_41712_((CompoundTag) e);
            // Entries that load empty are dropped.
            if (!s.m_41619_())
                into.add(s);
        }
    }
}
