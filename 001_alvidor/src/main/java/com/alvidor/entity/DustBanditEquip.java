/*
 * Turns a KenshiMobBase into a randomly rolled dust bandit. makeBandit sets the faction and then
 * calls apply. apply rolls leader status, gives every skill the same level, picks a main-hand item
 * and armour pieces, and empties the off hand. All randomness comes from the caller's
 * RandomSource.
 */
package com.alvidor.entity;

import com.alvidor.command.KenshiCommand;
import com.alvidor.factions.FactionId;
import com.alvidor.skills.KenshiSkill;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class DustBanditEquip {
    private DustBanditEquip() {}

    public static void makeBandit(KenshiMobBase mob, RandomSource rnd) {
        mob.setFactionId(FactionId.DUST_BANDITS);
        apply(mob, rnd);
    }

    static void apply(KenshiMobBase mob, RandomSource rnd) {
        boolean leader = rnd.m_188501_() < 0.15f;
        // Leaders (a 15% roll) get 15 to 30 in every skill and others get 5 to 15. For example,
        // m_188503_(16) returning 7 gives a leader 22.
        int stat = leader ? (15 + rnd.m_188503_(16)) : (5 + rnd.m_188503_(11));
        for (KenshiSkill sk : KenshiSkill.values()) mob.setSkillLevel(sk, stat);

        // 30% of bandits get this fixed item, and the rest draw a weapon from the dust bandit
        // faction table.
        if (rnd.m_188501_() < 0.3f) {
            mob.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42717_));
        } else {
            mob.m_8061_(EquipmentSlot.MAINHAND, KenshiCommand.factionMeleeWeapon(FactionId.DUST_BANDITS, rnd));
        }

        // One in five gets all four armour pieces. Otherwise each slot is rolled on its own at
        // 30%, so a bandit may get none.
        if (rnd.m_188501_() < 0.2f) {
            mob.equipIfAllowed(EquipmentSlot.HEAD, new ItemStack(Items.f_42468_));
            mob.equipIfAllowed(EquipmentSlot.CHEST, new ItemStack(Items.f_42469_));
            mob.equipIfAllowed(EquipmentSlot.LEGS, new ItemStack(Items.f_42470_));
            mob.equipIfAllowed(EquipmentSlot.FEET, new ItemStack(Items.f_42471_));
        } else {
            if (rnd.m_188501_() < 0.3f) mob.equipIfAllowed(EquipmentSlot.HEAD, new ItemStack(Items.f_42468_));
            if (rnd.m_188501_() < 0.3f) mob.equipIfAllowed(EquipmentSlot.CHEST, new ItemStack(Items.f_42469_));
            if (rnd.m_188501_() < 0.3f) mob.equipIfAllowed(EquipmentSlot.LEGS, new ItemStack(Items.f_42470_));
            if (rnd.m_188501_() < 0.3f) mob.equipIfAllowed(EquipmentSlot.FEET, new ItemStack(Items.f_42471_));
        }
        // The off hand is always cleared, overwriting whatever it held.
        mob.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
    }
}
