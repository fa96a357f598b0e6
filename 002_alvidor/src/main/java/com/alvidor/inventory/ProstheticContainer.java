package com.alvidor.inventory;

import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.item.ProstheticItem;
import com.alvidor.item.ProstheticQuality;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * four prosthetic slots bridging {@link LimbHealthData}'s prosthetic record to
 * item slots.
 *
 * <ul>
 *   <li>putting an item into an empty slot installs a prosthetic on that limb
 *       (series and quality taken from a {@link ProstheticItem}), emptying a
 *       slot removes it.</li>
 *
 *   <li>swapping one item for another leaves the limb data untouched.</li>
 *
 *   <li>the limb's hp is shown as item damage; the stored stack itself keeps
 *       no damage.</li>
 * </ul>
 */
public final class ProstheticContainer implements Container {

    /** limb of each slot, index 0–3. */
    public static final LimbType[] SLOTS = {
            LimbType.RIGHT_ARM, LimbType.LEFT_ARM,
            LimbType.RIGHT_LEG, LimbType.LEFT_LEG
    };

    /** stored prosthetic item per {@link #SLOTS} index. */
    private final Supplier<ItemStack[]> backing;
    /** live health data this container installs/removes prosthetics on. */
    private final Supplier<LimbHealthData> getLimbs;
    /** writes the changed health data back. */
    private final Consumer<LimbHealthData> setLimbs;

    /**
     * All three are called on every access, so the container always reflects the current array and
     * health data.
     */
    public ProstheticContainer(Supplier<ItemStack[]> backing,
                               Supplier<LimbHealthData> getLimbs,
                               Consumer<LimbHealthData> setLimbs) {
        this.backing = backing;
        this.getLimbs = getLimbs;
        this.setLimbs = setLimbs;
    }

    private ItemStack[] items() { return backing.get(); }

    public LimbHealthData limbs() { return getLimbs.get(); }

    @Override
    public int m_6643_() { return SLOTS.length; }

    @Override
    public boolean m_7983_() {
        for (ItemStack s : items()) if (!s.m_41619_()) return false;
        return true;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return displayCopy(slot);
    }

    /** copy of {@code items()[slot]} with the limb's hp fraction pushed into
     * vanilla durability (shown as item damage); empty or undamageable stacks
     * are returned as stored. */
    private ItemStack displayCopy(int slot) {
        ItemStack raw = items()[slot];
        if (raw.m_41619_() || raw.m_41776_() <= 0) return raw;
        ItemStack display = raw.m_41777_();
        LimbType lt = SLOTS[slot];
        LimbHealthData l = getLimbs.get();
        float base = l.getBaseMaxHp(lt);
        // Example: base 40 and hp 10 give frac 0.25; with a max damage of 100 the copy shows
        // damage 75. A base of 0 counts as full health.
        float frac = base > 0f ? Math.max(0f, Math.min(1f, l.getHp(lt) / base)) : 1f;
        display.m_41721_(Math.round((1f - frac) * display.m_41776_()));
        return display;
    }

    @Override
    public ItemStack m_7407_(int slot, int count) {
        // always takes the whole stack, whatever the count
        if (items()[slot].m_41619_()) return ItemStack.f_41583_;
        // The copy is taken before clearing, so the returned stack carries the limb's condition as
        // damage. m_6836_ reads that damage back when the stack is installed again.
        ItemStack taken = displayCopy(slot);
        m_6836_(slot, ItemStack.f_41583_);
        return taken;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        // Clearing goes through m_6836_, so taking the stack also removes the limb's prosthetic.
        ItemStack taken = displayCopy(slot);
        m_6836_(slot, ItemStack.f_41583_);
        return taken;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        ItemStack[] arr = items();
        // Example: incoming damage 30 of max 100 gives condition 0.7. Empty or undamageable stacks
        // count as 1.
        ItemStack prev = arr[slot];
        // condition to carry into a fresh install, read from the incoming
        // damage before the stored copy is cleaned
        float condition = (stack.m_41619_() || stack.m_41776_() <= 0) ? 1f
                : 1f - (float) stack.m_41773_() / stack.m_41776_();
        // the stored stack keeps no damage; condition lives in the limb data
        ItemStack clean = stack.m_41619_() ? stack : stack.m_41777_();
        if (!clean.m_41619_()) clean.m_41721_(0);
        arr[slot] = clean;
        boolean prevEmpty = prev.m_41619_(), nowEmpty = clean.m_41619_();
        if (prevEmpty == nowEmpty) return;   // an item -> item swap isn't an install/uninstall
        LimbType lt = SLOTS[slot];
        LimbHealthData l = getLimbs.get();
        if (nowEmpty) {
            l.removeProsthetic(lt);
        } else {
            boolean ok = clean.m_41720_() instanceof ProstheticItem pi
                    ? l.installProsthetic(lt, pi.series(),
                            ProstheticQuality.get(clean))
                    : l.installProsthetic(lt);
            // Condition is set only when the install succeeded. A refused install still leaves the
            // item stored in the slot.
            if (ok) l.setProstheticCondition(lt, condition);
        }
        // Reached only on install or removal. Swaps return earlier and write nothing back.
        setLimbs.accept(l);
    }

    /**
     * No-op: changes persist only through setLimbs inside m_6836_.
     */
    @Override
    public void m_6596_() {}

    @Override
    public boolean m_6542_(Player player) { return true; }

    @Override
    public void m_6211_() {
        // Goes through m_6836_, so every filled slot also uninstalls its limb's prosthetic.
        for (int i = 0; i < items().length; i++) m_6836_(i, ItemStack.f_41583_);
    }
}
