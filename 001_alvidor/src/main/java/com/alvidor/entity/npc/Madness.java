package com.alvidor.entity.npc;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.KenshiNames;
import com.alvidor.factions.FactionId;
import com.alvidor.item.KenshiItems;
import com.alvidor.skills.KenshiSkill;

import java.util.Random;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Безумие: превращает моба в маньяка фракции {@link FactionId#MADNESS} — искажённое красное имя,
 * боевой режим, случайное оружие без брони и случайные скиллы.
 */
public final class Madness {
    private Madness() {}

    /** Собрать маньяка из свежесозданного KenshiMobBase. */
    public static void makeMad(KenshiMobBase mob, Random rng) {
        // Faction and combat mode are set first, and the goals only at the end, after gear and
        // skills are in place.
        mob.setFactionId(FactionId.MADNESS);
        mob.setCombatMode(true);
        mob.m_6593_(Component.m_237113_("§4" + MadnessSpeech.corruptName(KenshiNames.randomSk(rng), rng)));

        // имя видно над головой всегда
        mob.m_20340_(true);

        mob.m_8061_(EquipmentSlot.MAINHAND, weaponFor(rng));

        // броня и вторая рука — пустые
        for (EquipmentSlot slot : new EquipmentSlot[]{
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.OFFHAND}) {
            // All five slots are set to an empty stack, so nothing from spawn remains in them.
            mob.m_8061_(slot, ItemStack.f_41583_);
        }

        rollStats(mob, rng);

        mob.addMadnessGoals();
    }

    /** Роллит все скиллы маньяку рандомным уровнем 0..100. */
    private static void rollStats(KenshiMobBase mob, Random rng) {
        for (KenshiSkill sk : KenshiSkill.values()) {
            // nextInt(101) excludes its bound, so levels run 0 through 100 inclusive.
            mob.setSkillLevel(sk, rng.nextInt(101));
        }
    }

    /** Доска — 60%, другое оружие — 30%, иначе без оружия. */
    private static ItemStack weaponFor(Random rng) {
        // Values 0..9: 0-5 give the plank (6 in 10), 6-8 the other item (3 in 10), and 9 leaves
        // the hand empty (1 in 10).
        int r = rng.nextInt(10);
        if (r < 6) return new ItemStack(KenshiItems.plank());
        if (r < 9) return new ItemStack(Items.f_42386_);
        return ItemStack.f_41583_; // unarmed
    }
}
