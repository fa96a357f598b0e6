package com.alvidor.alife;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.factions.FactionOutfit;
import com.alvidor.item.Weapons;
import com.alvidor.item.armor.KenshiArmorItem;
import com.alvidor.work.WorkSite;

import java.util.List;
import java.util.Random;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;

/**
 * Pays for a settlement mob's gear out of the city's chests, and gives naked civilians
 * their faction outfit once.
 */
public final class Outfitter {
    private Outfitter() {}

    /** One game day from first market sync. */
    public static final long FREE_WINDOW = 24_000L;

    private static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND,
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /** Armour slots checked by {@link #clotheNaked}. */
    private static final EquipmentSlot[] ARMOR = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /** Persistent-data flag: this civilian has already been clothed once. */
    private static final String TAG_CLOTHED = "alvidor_clothed_once";

    /** Charges the home city's chests once for the gear this mob wears, after the free window. */
    public static void chargeOnce(ServerLevel level, KenshiMobBase mob) {
        // Nothing is charged unless takeOutfitPending() reports an outfit pending, so the checks
        // below apply only to such mobs.
        if (!mob.takeOutfitPending()) return;
        // Followers are never charged.
        if (mob.getOwnerUUID().isPresent()) return;
        String city = mob.brain().guardHome();
        if (city == null || city.isEmpty()) return;

        Settlement s = WorldSim.get(level).peekSettlement(city);
        // The free window is anchored to the settlement's first market sync.
        if (s == null || s.synced == null || s.firstSync < 0L) return;
        // Gear stays free for FREE_WINDOW ticks after the first sync. For example, a first sync at
        // tick 10,000 means charging starts at tick 34,000.
        if (level.m_46467_() - s.firstSync < FREE_WINDOW) return;

        List<Container> chests = CityStock.chests(level, WorkSite.cityId(city));
        if (chests.isEmpty()) return;

        // Slots are paid in this order from one shared set of chests, so an earlier slot can use
        // up stock a later slot needed.
        for (EquipmentSlot slot : SLOTS) {
            ItemStack worn = mob.m_6844_(slot);
            if (worn.m_41619_()) continue;
            String id = BuiltInRegistries.f_257033_.m_7981_(worn.m_41720_()).toString();
            // The piece counts as paid only when exactly one matching item was taken. Otherwise
            // the mob gives up what it wears in that slot.
            if (CityStock.take(chests, id, 1) != 1) {
                ItemStack sub = substitute(chests, slot);
                // An empty substitute leaves the slot bare.
                mob.m_8061_(slot, sub); // swap in a stocked item, or nothing
            }
        }

        // A mob left with no armour gets the civilian outfit from clotheNaked, which its tick runs next.
        mob.markArmedOnce();
    }

    /**
     * Gives a settlement civilian wearing no armour the faction's civilian outfit — once.
     * Skips followers, prisoners, downed mobs and slaves.
     */
    public static void clotheNaked(KenshiMobBase mob) {
        String city = mob.brain().guardHome();
        if (city == null || city.isEmpty()) return;
        if (mob.getOwnerUUID().isPresent()) return;                 // your follower — never clothe
        if (mob.isImprisoned()) return;                             // prisoner
        if (mob.isDown()) return;                                   // downed
        if (mob.brain().role() == BehaviorRole.SLAVE) return;       // slave
        if (mob.getPersistentData().m_128471_(TAG_CLOTHED)) return; // already clothed once

        // Any worn armour piece means the mob is not naked.
        for (EquipmentSlot slot : ARMOR)
            if (!mob.m_6844_(slot).m_41619_()) return;

        // Flag first so this happens only once.
        mob.getPersistentData().m_128379_(TAG_CLOTHED, true);
        // Seeding from the UUID's low bits makes the same mob roll the same outfit every time.
        FactionOutfit.civilian(mob, mob.getFactionId(),
                new Random(mob.m_20148_().getLeastSignificantBits()));
    }

    /** Takes one item fitting the slot from the chests (empty stack if none). */
    private static ItemStack substitute(List<Container> chests, EquipmentSlot slot) {
        for (Container c : chests)
            for (int i = 0; i < c.m_6643_(); i++) {
                ItemStack s = c.m_8020_(i);
                if (s.m_41619_()) continue;
                // Main hand accepts only weapons and off hand only shields. Armour must match the
                // slot and be neither locked nor lockable.
                boolean fits = slot == EquipmentSlot.MAINHAND
                        ? Weapons.isWeapon(s)
                        : slot == EquipmentSlot.OFFHAND
                        ? s.m_41720_() instanceof ShieldItem
                        : s.m_41720_() instanceof KenshiArmorItem a
                        && a.m_40402_() == slot && !KenshiArmorItem.isLocked(s) && !a.lockable;
                if (fits) {
                    // Only one item is removed from the stack, and the chest is flagged changed
                    // only when a substitute was found.
                    ItemStack one = s.m_41620_(1);
                    c.m_6596_();
                    return one;
                }
            }
        return ItemStack.f_41583_;
    }
}
