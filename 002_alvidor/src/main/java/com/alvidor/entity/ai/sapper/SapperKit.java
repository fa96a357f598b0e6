package com.alvidor.entity.ai.sapper;

import com.alvidor.entity.KenshiMobBase;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The sapper's working loadout: the main hand plus the digging tools in its personal
 * inventory, with a one-time pickaxe/shovel allowance.
 *
 * <p>Tools are a mining-speed multiplier, not a gate: a bare-handed sapper is slow but
 * still works.
 */
public final class SapperKit {

    /** One-shot marker meaning "the one-time allowance has been considered". */
    static final String KIT_TAG = "alvidor_sapper_kit";

    private SapperKit() {}

    /**
     * Top up the pack with a kit; top up only the missing piece.
     *
     * <p>The allowance is one-shot: once the tag is set the kit never comes back. A
     * sapper that loses its tools afterwards stays without them.
     */
    static void ensure(KenshiMobBase mob) {
        CompoundTag data = mob.getPersistentData();
        if (data.m_128471_(KIT_TAG)) {
            return;
        }
        // The tag is set before anything is added, so the allowance is spent even when neither
        // tool fits in the pack.
        data.m_128379_(KIT_TAG, true);

        SimpleContainer inv = mob.getPersonalInventory();
        boolean hasPick = has(inv, PickaxeItem.class);
        boolean hasShovel = has(inv, ShovelItem.class);
        // A pick is added only if the pack has none and the check on a fresh pick passes;
        // otherwise nothing replaces it later.
        if (!hasPick && inv.m_19183_(new ItemStack(Items.f_42427_))) {
            inv.m_19173_(new ItemStack(Items.f_42427_));
        }
        if (!hasShovel && inv.m_19183_(new ItemStack(Items.f_42426_))) {
            inv.m_19173_(new ItemStack(Items.f_42426_));
        }
    }

    private static boolean has(SimpleContainer inv, Class<?> type) {
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (type.isInstance(inv.m_8020_(i).m_41720_())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Everything the sapper could dig with: the main hand, every digging tool in the
     * pack, and the kit while the one-time allowance is still pending.
     * Swapping in the best is {@link #draw}'s job.
     */
    static List<ItemStack> toolsForPlanning(KenshiMobBase mob) {
        List<ItemStack> out = new ArrayList<>();
        out.add(mob.m_21205_().m_41777_());
        SimpleContainer inv = mob.getPersonalInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (inv.m_8020_(i).m_41720_() instanceof DiggerItem) {
                out.add(inv.m_8020_(i).m_41777_());
            }
        }
        // While the allowance is pending, a pick and a shovel are listed even if the pack already
        // has one, because draw runs ensure before choosing.
        if (!mob.getPersistentData().m_128471_(KIT_TAG)) {
            out.add(new ItemStack(Items.f_42427_));
            out.add(new ItemStack(Items.f_42426_));
        }
        return out;
    }

    /**
     * Take the best tool for {@code s} out of the pack into the hand, swapping the
     * held item into that slot. Returns the slot holding the original hand item, or
     * -1 once the hand holds it again.
     */
    static int draw(KenshiMobBase mob, BlockState s, int parked) {
        ensure(mob);
        SimpleContainer inv = mob.getPersonalInventory();
        // The held item sets the bar, and a pack tool must be strictly faster to be drawn, so a
        // tie keeps the hand.
        float best = mob.m_21205_().m_41691_(s);
        int slot = -1;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack it = inv.m_8020_(i);
            if (it.m_41720_() instanceof DiggerItem) {
                float sp = it.m_41691_(s);
                if (sp > best) {
                    best = sp;
                    slot = i;
                }
            }
        }
        // No faster tool: hand and parked slot stay as they are.
        if (slot < 0) {
            return parked;
        }
        swap(mob, inv, slot);
        // Parked tracks where the original hand item sits. Example: sword in hand, pick in slot 2,
        // so the sword goes to slot 2 and parked is 2. A better shovel in slot 5 then takes the
        // hand, the pick goes to slot 5, and parked stays 2. Drawing slot 2 brings the sword back
        // and parked becomes -1.
        if (slot == parked) {
            parked = -1;
        } else if (parked < 0) {
            parked = slot;
        }
        // The digging pose follows whether a pack tool is out.
        mob.toolInHand = parked >= 0;
        mob.setDigging(mob.toolInHand);
        return parked;
    }

    /** Hang the digging tool back in its slot; the original hand item returns to the hand. */
    static void stow(KenshiMobBase mob, int parked) {
        if (parked >= 0) {
            // Swapping with the parked slot returns the original hand item and hangs the tool
            // there.
            swap(mob, mob.getPersonalInventory(), parked);
        }
        mob.toolInHand = false;
        mob.setDigging(false);
    }

    /**
     * The stacks themselves change places between hand and slot, so a slot is never left empty by
     * a draw.
     */
    private static void swap(KenshiMobBase mob, SimpleContainer inv, int slot) {
        ItemStack hand = mob.m_21205_();
        ItemStack other = inv.m_8020_(slot);
        inv.m_6836_(slot, hand);
        mob.m_8061_(EquipmentSlot.MAINHAND, other);
    }
}
