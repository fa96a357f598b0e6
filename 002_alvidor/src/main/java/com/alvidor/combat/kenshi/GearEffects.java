package com.alvidor.combat.kenshi;

import com.alvidor.item.armor.GearMods;
import com.alvidor.item.armor.KenshiArmorItem;
import com.alvidor.production.BackpackType;
import com.alvidor.production.Backpacks;
import com.alvidor.skills.KenshiSkill;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

/** Live per-wearer bonus readers combining the worn armour pieces and the
 *  backpack. Multipliers multiply, bonuses add. */
public final class GearEffects {
    private GearEffects() {}

    private static final EquipmentSlot[] ARMOR = {EquipmentSlot.HEAD, EquipmentSlot.CHEST,
            EquipmentSlot.LEGS, EquipmentSlot.FEET};

    private static GearMods mods(LivingEntity e, EquipmentSlot s) {
        // Empty slots and non-Kenshi armour count as GearMods.NONE.
        return e.m_6844_(s).m_41720_() instanceof KenshiArmorItem k ? k.mods : GearMods.NONE;
    }

    private static GearMods pack(LivingEntity e) {
        BackpackType t = Backpacks.wornType(e);
        // Without a worn backpack, it counts as GearMods.NONE.
        return t == null ? GearMods.NONE : t.mods;
    }

    /** Athletics multiplier from armour and backpack (multiplicative). */
    public static float athletics(LivingEntity e) {
        // The product starts from the backpack value. A pack at 0.9 plus two pieces at 0.95, with
        // the rest at 1.0, gives about 0.812.
        float m = pack(e).athletics();
        for (EquipmentSlot s : ARMOR) m *= mods(e, s).athletics();
        return m;
    }

    /** Stealth multiplier (multiplicative). */
    public static float stealth(LivingEntity e) {
        float m = pack(e).stealth();
        for (EquipmentSlot s : ARMOR) m *= mods(e, s).stealth();
        return m;
    }

    /** Combat-skill additive bonus from gear. */
    public static int combatSkill(LivingEntity e) {
        int b = pack(e).combatSkill();
        for (EquipmentSlot s : ARMOR) b += mods(e, s).combatSkill();
        return b;
    }

    /** Combat-speed multiplier from gear. */
    public static float combatSpeed(LivingEntity e) {
        float m = pack(e).combatSpeed();
        for (EquipmentSlot s : ARMOR) m *= mods(e, s).combatSpeed();
        return m;
    }

    /** Gear's additive bonus for skill {@code s}. */
    public static int skill(LivingEntity e, KenshiSkill s) {
        int b = pack(e).skill(s);
        for (EquipmentSlot slot : ARMOR) b += mods(e, slot).skill(s);
        return b;
    }

    /** True if any armour piece grants clear eyes. */
    public static boolean clearEyes(LivingEntity e) {
        // Only armour is checked here; the backpack never grants clear eyes.
        for (EquipmentSlot s : ARMOR) if (mods(e, s).clearEyes()) return true;
        return false;
    }

    /** Weather-harshness reduction from gear, capped at 1. */
    public static float weather(LivingEntity e) {
        float w = pack(e).weather();
        for (EquipmentSlot s : ARMOR) w += mods(e, s).weather();
        // The sum is capped only from above; a negative total passes through unchanged.
        return Math.min(1f, w);
    }

    /** True when the gear in the feet slot is locked on (shackles). */
    public static boolean shackled(LivingEntity e) {
        // This checks the feet slot only, whatever item is worn there.
        return KenshiArmorItem.isLocked(e.m_6844_(EquipmentSlot.FEET));
    }
}
