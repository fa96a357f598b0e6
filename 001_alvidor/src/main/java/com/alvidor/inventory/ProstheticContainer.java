/*
 * Exposes four limb prosthetic slots as a Container whose item array is fetched from backing on
 * every access, with limb state read through getLimbs and written back through setLimbs. m_6836_
 * is the only path that changes limb data: it calls installProsthetic or removeProsthetic when a
 * slot flips between empty and filled, then passes the data to setLimbs. m_8020_ returns a display
 * stack whose m_41721_ value reflects the limb's current hp, and m_6836_ resets that value to 0 on
 * store.
 */
package com.alvidor.inventory;

import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class ProstheticContainer implements Container {

    /**
     * Array and menu slot i belong to SLOTS[i]; ProstheticMenu's SLOT_POS follows this order.
     */
    public static final LimbType[] SLOTS = {
        LimbType.RIGHT_ARM, LimbType.LEFT_ARM, LimbType.RIGHT_LEG, LimbType.LEFT_LEG
    };

    /**
     * Suppliers rather than held values, so each call sees whatever array and limb data the owner
     * currently provides.
     */
    private final Supplier<ItemStack[]>        backing;
    private final Supplier<LimbHealthData>     getLimbs;
    private final Consumer<LimbHealthData>     setLimbs;

    public ProstheticContainer(Supplier<ItemStack[]> backing,
                               Supplier<LimbHealthData> getLimbs,
                               Consumer<LimbHealthData> setLimbs) {
        this.backing  = backing;
        this.getLimbs = getLimbs;
        this.setLimbs = setLimbs;
    }

    private ItemStack[] items() { return backing.get(); }

    public LimbHealthData limbs() { return getLimbs.get(); }

    @Override public int m_6643_() { return SLOTS.length; }

    @Override public boolean m_7983_() {
        for (ItemStack s : items()) if (!s.m_41619_()) return false;
        return true;
    }

    // Shows the limb's current health as the item's damage bar.
    @Override public ItemStack m_8020_(int slot) {
        final ItemStack raw = items()[slot];
        // A raw stack is returned as is when m_41776_ is 0 or less, since there is no scale to map
        // hp onto.
        if (raw.m_41619_() || raw.m_41776_() <= 0) return raw;
        final ItemStack display = raw.m_41777_();
        final LimbType lt    = SLOTS[slot];
        final LimbHealthData l  = getLimbs.get();
        final float base        = l.getBaseMaxHp(lt);
        // Example: base 40 and hp 10 give frac 0.25; with m_41776_ 100 the value set is round(0.75
        // * 100) = 75. Hp above base clamps to 1 and gives 0, and a base of 0 also gives frac 1
        // instead of dividing by zero.
        final float frac = base > 0
            ? Math.max(0f, Math.min(1f, l.getHp(lt) / base))
            : 1f;
        display.m_41721_(Math.round((1f - frac) * display.m_41776_()));
        return display;
    }

    @Override public ItemStack m_7407_(int slot, int count) {
        if (items()[slot].m_41619_()) return ItemStack.f_41583_;
        // count is ignored and the whole slot is taken, returning the display stack from m_8020_.
        final ItemStack taken = m_8020_(slot);
        m_6836_(slot, ItemStack.f_41583_);
        return taken;
    }

    @Override public ItemStack m_8016_(int slot) {
        final ItemStack taken = m_8020_(slot);
        m_6836_(slot, ItemStack.f_41583_);
        return taken;
    }

    @Override public void m_6836_(int slot, ItemStack stack) {
        final ItemStack[] arr = items();
        final ItemStack   prev = arr[slot];
        final ItemStack   clean = stack.m_41619_() ? stack : stack.m_41777_();
        // Zeroing the value m_8020_ set for display means the shown health always comes from limb
        // data, never from the stored item.
        if (!clean.m_41619_()) clean.m_41721_(0); // always store fully intact
        arr[slot] = clean;

        final boolean prevEmpty = prev.m_41619_();
        final boolean nowEmpty  = clean.m_41619_();
        // Swapping one filled stack for another, or writing empty over empty, leaves limb data
        // untouched; install and remove happen only on an empty/filled transition.
        if (prevEmpty == nowEmpty) return;

        final LimbType lt = SLOTS[slot];
        final LimbHealthData l = getLimbs.get();
        if (nowEmpty) l.removeProsthetic(lt);
        else          l.installProsthetic(lt);
        setLimbs.accept(l);
    }

    @Override public void m_6596_() { /* no-op */ }

    /**
     * No reach check here; ProstheticMenu.m_6875_ applies the 10.0 limit.
     */
    @Override public boolean m_6542_(Player player) { return true; }

    @Override public void m_6211_() {
        // Clearing goes through m_6836_, so each filled slot also triggers removeProsthetic.
        for (int i = 0; i < items().length; i++) m_6836_(i, ItemStack.f_41583_);
    }
}
