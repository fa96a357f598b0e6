// Stand-in for Forge's ItemStackHandler (no registry serves Forge), written from the mod's callers: item slots kept as stacks (empty ones are the empty stack).
package net.minecraftforge.items;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

public class ItemStackHandler {
    protected NonNullList<ItemStack> stacks;

    public ItemStackHandler() { this(1); }
    public ItemStackHandler(int a0) { stacks = NonNullList.m_122780_(a0, ItemStack.f_41583_); }
    /** Whether the stack may go into the slot: any may. */
    public boolean isItemValid(int a0, ItemStack a1) { return true; }
    /** How many items the slot holds at most: 64. */
    public int getSlotLimit(int a0) { return 64; }
    protected void onContentsChanged(int a0) {}
    /** Takes up to a1 items out of the slot (only says what it would take when a2 is set). */
    public ItemStack extractItem(int a0, int a1, boolean a2) {
        ItemStack existing = stacks.get(a0);
        if (a1 == 0 || existing.m_41619_()) return ItemStack.f_41583_;
        int take = Math.min(a1, existing.m_41741_());
        if (existing.m_41613_() <= take) {
            if (a2) return existing.m_41777_();
            stacks.set(a0, ItemStack.f_41583_);
            onContentsChanged(a0);
            return existing;
        }
        if (!a2) {
            stacks.set(a0, copyWithSize(existing, existing.m_41613_() - take));
            onContentsChanged(a0);
        }
        return copyWithSize(existing, take);
    }
    public ItemStack getStackInSlot(int a0) { return stacks.get(a0); }
    /** Puts the stack into the slot as far as it fits (only says what would be left when a2 is set); what is left over comes back. */
    public ItemStack insertItem(int a0, ItemStack a1, boolean a2) {
        if (a1.m_41619_()) return ItemStack.f_41583_;
        if (!isItemValid(a0, a1)) return a1;
        ItemStack existing = stacks.get(a0);
        int limit = Math.min(getSlotLimit(a0), a1.m_41741_());
        if (!existing.m_41619_()) {
            if (!ItemStack.m_150942_(a1, existing)) return a1;
            limit -= existing.m_41613_();
        }
        if (limit <= 0) return a1;
        boolean over = a1.m_41613_() > limit;
        if (!a2) {
            if (existing.m_41619_()) stacks.set(a0, over ? copyWithSize(a1, limit) : a1);
            else existing.m_41769_(over ? limit : a1.m_41613_());
            onContentsChanged(a0);
        }
        return over ? copyWithSize(a1, a1.m_41613_() - limit) : ItemStack.f_41583_;
    }
    /** The slots as a tag: the stacks with their slot numbers, and the size. */
    public CompoundTag serializeNBT() {
        ListTag items = new ListTag();
        for (int i = 0; i < stacks.size(); i++) {
            if (stacks.get(i).m_41619_()) continue;
            CompoundTag item = new CompoundTag();
            item.m_128405_("Slot", i);
            items.add(stacks.get(i).m_41739_(item));
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Items", items);
        tag.m_128405_("Size", stacks.size());
        return tag;
    }
    /** Reads the slots back from such a tag. */
    public void deserializeNBT(CompoundTag a0) {
        stacks = NonNullList.m_122780_(a0.m_128441_("Size") ? a0.m_128451_("Size") : stacks.size(), ItemStack.f_41583_);
        ListTag items = a0.m_128437_("Items", 10);
        for (int i = 0; i < items.size(); i++) {
            CompoundTag item = items.m_128728_(i);
            int slot = item.m_128451_("Slot");
            if (slot >= 0 && slot < stacks.size()) stacks.set(slot, ItemStack.m_41712_(item));
        }
    }

    private static ItemStack copyWithSize(ItemStack stack, int size) {
        ItemStack copy = stack.m_41777_();
        copy.m_41764_(size);
        return copy;
    }
}
