package com.alvidor.steelring;

import com.alvidor.combat.swing.AttackMoves;
import com.alvidor.command.KenshiCommand;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.PatrolComposition;
import com.alvidor.factions.FactionId;
import com.alvidor.item.KenshiItems;
import com.alvidor.item.WeaponQuality;
import com.alvidor.skills.KenshiSkill;

import java.util.Random;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Легион Стального Кольца: набор бойцов, их вооружение и метка.
 */
public final class SteelRingLegion {

    /** Метка легионера в постоянных данных моба. */
    public static final String TAG = "alvidor_legion";

    /** Диапазон навыков легионера. */
    public static final int STAT_MIN = 60, STAT_MAX = 80;

    /** Навыки императора. */
    public static final int EMPEROR_STAT = 100;

    private SteelRingLegion() {}

    private static final String[] WEAPONS =
            {"nodachi", "heavy_jitte", "guardless_katana", "heavy_polearm", "naginata"};

    private static final WeaponQuality.Grade[] GRADES = {
            WeaponQuality.Grade.MK_III, WeaponQuality.Grade.EDGE_1,
            WeaponQuality.Grade.EDGE_2, WeaponQuality.Grade.EDGE_3,
    };

    public static boolean isLegion(KenshiMobBase m) {
        return m.getPersistentData().m_128471_(TAG);
    }

    /** Случайный уровень навыков из диапазона легионера. */
    public static int rollStat(Random rng) {
        // Both bounds are inclusive: nextInt(21) yields 60 to 80.
        return STAT_MIN + rng.nextInt(STAT_MAX - STAT_MIN + 1);
    }

    /**
     * Принять моба в легион: навыки, по желанию оружие и имя, метка.
     *
     * @param armed выдать оружие легиона
     * @param rename дать имя легионера или офицера
     */
    public static void enlist(KenshiMobBase mob, Random rng, boolean armed, boolean officer, boolean rename) {
        int stat = rollStat(rng);
        for (KenshiSkill sk : KenshiSkill.values()) {
            // Each skill is the base plus -2 to +2, capped at 80. A base of 60 can drop to 58, and
            // a base of 80 gives 78 to 80.
            mob.setSkillLevel(sk, Math.min(STAT_MAX, stat + rng.nextInt(5) - 2));
        }
        if (armed) {
            arm(mob, rng);
        }
        if (rename) {
            mob.m_6593_(Component.m_237113_(officer
                    ? SteelRingNames.officer(rng) : SteelRingNames.legionnaire(rng)));
            mob.m_20340_(true);
        }
        // The tag is set last. isLegion reads only this flag, so only mobs passed through here
        // count as legion.
        mob.getPersistentData().m_128379_(TAG, true);
    }

    /** Снаряжение Второй Империи и случайный клинок случайного качества. */
    public static void arm(KenshiMobBase mob, Random rng) {
        KenshiCommand.equipRole(mob, FactionId.SECOND_EMPIRE, PatrolComposition.Rank.LEADER, rng);
        Item item = KenshiItems.kenshiWeapon(WEAPONS[rng.nextInt(WEAPONS.length)]);
        // An unknown weapon name leaves the main hand as equipRole set it.
        if (item != null) {
            ItemStack w = new ItemStack(item);
            WeaponQuality.set(w, GRADES[rng.nextInt(GRADES.length)]);
            mob.m_8061_(EquipmentSlot.MAINHAND, w);
            // The off hand is emptied only when the new blade locks it out.
            if (AttackMoves.offhandLocked(mob)) {
                mob.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
            }
        }
    }

    /** Все навыки — на уровень императора. */
    public static void crown(KenshiMobBase mob) {
        for (KenshiSkill sk : KenshiSkill.values()) {
            // Unlike enlist, this is not capped by STAT_MAX.
            mob.setSkillLevel(sk, EMPEROR_STAT);
        }
    }
}
