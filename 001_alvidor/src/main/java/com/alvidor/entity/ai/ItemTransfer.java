package com.alvidor.entity.ai;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * Shared helpers for moving item stacks into containers: first merge into partially filled stacks
 * of the same item, then put the remainder into an empty slot.
 */
final class ItemTransfer {

    private ItemTransfer() {}

    /**
     * Puts {@code stack} into {@code dest}: first tops up partially filled stacks of the same item
     * (up to {@code getMaxStackSize}); the remainder goes into an empty slot as a separate pile.
     * Returns {@code true} if at least 1 item moved. Mutates {@code stack} (consumes the count that
     * was put); whatever is left stays in it for the caller.
     */
    static boolean addStack(Container dest, ItemStack stack) {
        boolean any = false;

        // pass 1: to same-item stacks that are not full
        for (int j = 0; j < dest.m_6643_() && !stack.m_41619_(); j++) {
            ItemStack d = dest.m_8020_(j);
            if (d.m_41619_() || !ItemStack.m_150942_(d, stack)) continue;
            if (d.m_41613_() >= d.m_41741_()) continue;              // full stack
            // Example: 60 of a 64 maximum in dest and 10 in stack gives add 4, leaving 6 in stack.
            int add = Math.min(stack.m_41613_(), d.m_41741_() - d.m_41613_());
            d.m_41769_(add);
            stack.m_41774_(add);
            dest.m_6596_();
            any = true;
        }
        // pass 2: the remainder into the first empty slot
        for (int j = 0; j < dest.m_6643_() && !stack.m_41619_(); j++) {
            if (dest.m_8020_(j).m_41619_()) {
                // The copy must be made before the count is set to 0, otherwise an empty stack
                // would be stored.
                dest.m_6836_(j, stack.m_41777_());
                stack.m_41764_(0);
                any = true;
            }
        }
        return any;
    }

    /** Moves slot {@code i} of {@code source} into {@code dest}. Clears the slot when it was moved
     *  completely; an empty source slot is a no-op. */
    static boolean moveOneStack(Container source, int i, Container dest) {
        ItemStack s = source.m_8020_(i);
        if (s.m_41619_()) return false;
        // addStack changes s itself, so afterwards s shows what is still left.
        boolean moved = addStack(dest, s);
        if (moved) {
            // A fully moved slot is set to the empty stack; a partial move only marks the
            // container as changed.
            if (s.m_41619_()) source.m_6836_(i, ItemStack.f_41583_);
            else source.m_6596_(); // partially moved — we inform the container about the change
        }
        return moved;
    }
}
