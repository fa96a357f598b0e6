package com.alvidor.inventory;

import com.alvidor.entity.KenshiMobBase;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.Container;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * first 9 slots of a kenshi's personal inventory or a player's inventory
 */
public final class Belt {
    public static final int SIZE = 9;

    private Belt() {}
    @Nullable
    public static Container of(LivingEntity e) {
        if (e instanceof KenshiMobBase k) return k.getPersonalInventory();
        if (e instanceof Player p) return p.m_150109_();
        return null;
    }

    /** true when there are no items in the belt */
    public static boolean isEmpty(LivingEntity e) {
        Container belt = of(e);
        if (belt == null) return true;
        // Also bounded by the container's size, so a container with fewer than 9 slots is read
        // only as far as it goes.
        for (int i = 0; i < SIZE && i < belt.m_6643_(); i++) {
            if (!belt.m_8020_(i).m_41619_()) return false;
        }
        return true;
    }

    /** removes every item from the belt and hands it back as stack copies */
    public static List<ItemStack> strip(LivingEntity e) {
        List<ItemStack> out = new ArrayList<>();
        Container belt = of(e);
        if (belt == null) return out;
        for (int i = 0; i < SIZE && i < belt.m_6643_(); i++) {
            ItemStack s = belt.m_8020_(i);
            if (!s.m_41619_()) {
                out.add(s.m_41777_());
                belt.m_6836_(i, ItemStack.f_41583_);
            }
        }
        // Marked changed once after the loop, even when nothing was removed.
        belt.m_6596_();
        return out;
    }
}
