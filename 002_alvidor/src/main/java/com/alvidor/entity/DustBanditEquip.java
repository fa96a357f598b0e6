package com.alvidor.entity;

import com.alvidor.command.KenshiCommand;
import com.alvidor.entity.npc.NpcComposition;
import com.alvidor.factions.FactionCrossbows;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionOutfit;

import java.util.Random;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/**
 * Dust Bandits equipment: a crossbow or faction melee weapon, a heavy or
 * partial light faction outfit, and fighter stats from
 * {@link NpcComposition}.
 */
public final class DustBanditEquip {

    private DustBanditEquip() {
    }

    public static void makeBandit(KenshiMobBase unit, RandomSource rnd) {
        unit.setFactionId(FactionId.DUST_BANDITS);
        apply(unit, rnd);
    }

    /** (Re)dress a Dust Bandit — leader roll 15%, crossbow 30%,
     *  heavy outfit 20% (otherwise partial light), composition stats. */
    static void apply(KenshiMobBase unit, RandomSource rnd) {
        // The rolls draw from rnd in a fixed order, so the same rnd state yields the same bandit.
        boolean boss = rnd.m_188501_() < 0.15f;
        // Leaders get stats 15-30, the rest 5-15.
        int stat = boss ? 15 + rnd.m_188503_(16) : 5 + rnd.m_188503_(11);

        if (rnd.m_188501_() < 0.3f) {
            // The crossbow follows the unit's current faction, while the melee path is fixed to
            // DUST_BANDITS. makeBandit sets the faction first, so both agree there.
            unit.m_8061_(EquipmentSlot.MAINHAND,
                    FactionCrossbows.stack(unit.getFactionId(), rnd));
        } else {
            unit.m_8061_(EquipmentSlot.MAINHAND,
                    KenshiCommand.factionMeleeWeapon(FactionId.DUST_BANDITS, rnd));
        }
        FactionId f = FactionId.DUST_BANDITS;
        if (rnd.m_188501_() < 0.20f) // 20% heavy outfit, the rest light
            FactionOutfit.dress(unit, f, FactionOutfit.Tier.HEAVY,
                    new Random(rnd.m_188505_()));
        else
            FactionOutfit.dressPartly(unit, f, FactionOutfit.Tier.LIGHT, 0.6f,
                    new Random(rnd.m_188505_()));
        // The offhand is cleared after dressing, so it ends empty whatever the outfit put there.
        unit.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
        NpcComposition.applyFighter(unit, f,
                boss ? NpcComposition.Profile.LEADER : NpcComposition.Profile.BANDIT,
                stat, new Random(rnd.m_188505_()));
    }
}
