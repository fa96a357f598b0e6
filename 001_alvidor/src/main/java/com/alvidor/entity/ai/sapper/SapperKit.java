package com.alvidor.entity.ai.sapper;

import com.alvidor.entity.KenshiMobBase;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Sapper's personal digging kit. Kit tools are granted once into the
 * personal inventory and swapped into the main hand for digging.
 */
public final class SapperKit {
    static final String KIT_TAG = "alvidor_sapper_kit";

    private SapperKit() {
    }

    /** One-time kit grant, remembered in the persistent data. */
    static void ensure(KenshiMobBase mob) {
        var data = mob.getPersistentData();
        if (data.m_128471_(KIT_TAG)) {
            return;
        }
        // The flag is set before the grant, so a stack the inventory refuses is skipped and never
        // offered again on later calls.
        data.m_128379_(KIT_TAG, true);
        var inv = mob.getPersonalInventory();
        for (var stack : List.of(
                new ItemStack(Items.f_42427_),
                new ItemStack(Items.f_42426_)
        )) {
            if (inv.m_19183_(stack)) {
                inv.m_19173_(stack);
            }
        }
    }

    /** Tools to plan with: in-hand first, then the digging tools in the inventory. */
    static List<ItemStack> toolsForPlanning(KenshiMobBase mob) {
        List<ItemStack> out = new ArrayList<>();
        // The hand item is listed whatever it is, even when it is not a DiggerItem.
        out.add(mob.m_21205_().m_41777_());
        var inv = mob.getPersonalInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (inv.m_8020_(i).m_41720_() instanceof DiggerItem) {
                out.add(inv.m_8020_(i).m_41777_());
            }
        }
        // Before the kit is granted, plan as if it were already there.
        if (!mob.getPersistentData().m_128471_(KIT_TAG)) {
            // These are the same two items that ensure grants; keep both lists in step.
            out.add(new ItemStack(Items.f_42427_));
            out.add(new ItemStack(Items.f_42426_));
        }
        return out;
    }

    /**
     * Swap the fastest digging tool (kit counts) into the main hand for
     * {@code state}. Returns the slot to swap back when done.
     */
    static int draw(KenshiMobBase mob, BlockState state, int parked) {
        ensure(mob);
        var inv = mob.getPersonalInventory();
        // Starting from the in-hand speed means only a strictly faster inventory tool is drawn; on
        // a tie the hand stays as it is.
        float best = mob.m_21205_().m_41691_(state);
        int slot = -1;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack it = inv.m_8020_(i);
            if (!(it.m_41720_() instanceof DiggerItem)) {
                continue;
            }
            float sp = it.m_41691_(state);
            if (sp > best) {
                best = sp;
                slot = i;
            }
        }
        // Nothing beats the hand, so there is no swap and parked passes through unchanged.
        if (slot < 0) {
            return parked;
        }
        swap(mob, inv, slot);
        // parked marks the slot holding the item that was in hand before the first draw. A draw
        // from another slot leaves the mark alone, since that item is still there.
        if (slot == parked) {
            parked = -1; // swapped back into place: nothing is parked any more
        } else if (parked < 0) {
            parked = slot;
        }
        // This is false when the draw put the original item back in hand.
        mob.toolInHand = parked >= 0;
        mob.setDigging(mob.toolInHand);
        return parked;
    }

    /** Swap the parked tool back in, if any. */
    static void stow(KenshiMobBase mob, int parked) {
        // The flags are cleared even when nothing is parked. The caller must drop its parked value
        // afterwards, because this method cannot reset it.
        if (parked >= 0) {
            swap(mob, mob.getPersonalInventory(), parked);
        }
        mob.toolInHand = false;
        mob.setDigging(false);
    }

    private static void swap(KenshiMobBase mob, SimpleContainer inv, int slot) {
        // Both stacks are read before either is written, so neither is lost.
        ItemStack hand = mob.m_21205_();
        ItemStack other = inv.m_8020_(slot);
        inv.m_6836_(slot, hand);
        mob.m_8061_(EquipmentSlot.MAINHAND, other);
    }
}
