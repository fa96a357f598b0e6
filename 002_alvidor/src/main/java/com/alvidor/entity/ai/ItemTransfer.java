/*
 * Moves item stacks into a container. addStack first tops up matching partial stacks and then puts
 * whatever is left into an empty slot. moveOneStack applies this to one source slot and updates
 * that slot.
 */
package com.alvidor.entity.ai;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

final class ItemTransfer {

    private ItemTransfer() {
    }

    /**
     * The passed stack is shrunk by the amount placed, and the method returns true if any amount
     * moved. Example: 40 items and a matching 50/64 stack gives 14 added to that stack and 26 left
     * over; the 26 then go into an empty slot.
     */
    static boolean addStack(Container dest, ItemStack stack) {
        boolean any = false;
        for (int j = 0; j < dest.m_6643_() && !stack.m_41619_(); j++) {
            ItemStack d = dest.m_8020_(j);
            if (!d.m_41619_() && ItemStack.m_150942_(d, stack) && d.m_41613_() < d.m_41741_()) {
                int add = Math.min(stack.m_41613_(), d.m_41741_() - d.m_41613_());
                d.m_41769_(add);
                stack.m_41774_(add);
                dest.m_6596_();
                any = true;
            }
        }
        // A copy of the whole remainder fills the first empty slot, and setting the count to 0
        // ends the loop.
        for (int j = 0; j < dest.m_6643_() && !stack.m_41619_(); j++) {
            if (dest.m_8020_(j).m_41619_()) {
                dest.m_6836_(j, stack.m_41777_());
                stack.m_41764_(0);
                any = true;
            }
        }
        return any;
    }

    static boolean moveOneStack(Container source, int i, Container dest) {
        ItemStack s = source.m_8020_(i);
        if (s.m_41619_()) return false;
        boolean moved = addStack(dest, s);
        if (moved) {
            // A fully moved slot is set to the empty stack; a partly moved one keeps the reduced
            // stack and is only marked changed.
            if (s.m_41619_()) source.m_6836_(i, ItemStack.f_41583_);
            else source.m_6596_();
        }
        return moved;
    }
}
