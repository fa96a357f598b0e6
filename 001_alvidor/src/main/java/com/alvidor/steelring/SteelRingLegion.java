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
 * A legionnaire of the Second Empire.
 *
 * <p>Legionnaires roll a single stat between {@link #STAT_MIN} and {@link #STAT_MAX} and get every
 * skill close to it. They are equipped as Second Empire leaders and carry a heavy weapon.</p>
 *
 * <p>The Emperor is stat 100 across the board.</p>
 */
public final class SteelRingLegion {

    private SteelRingLegion() {}

    public static final String TAG = "alvidor_legion";

    /** Stat range for everyone but the Emperor. */
    public static final int STAT_MIN = 60;
    public static final int STAT_MAX = 80;
    /** The Emperor. */
    public static final int EMPEROR_STAT = 100;

    /**
     * True only for mobs that went through enlist, which sets this same TAG. Calling crown alone
     * does not set it.
     */
    public static boolean isLegion(KenshiMobBase m) {
        return m.getPersistentData().m_128471_(TAG);
    }

    /** Weapon ids a legionnaire may be given. */
    private static final String[] WEAPONS = {
            "nodachi", "heavy_jitte", "guardless_katana", "heavy_polearm", "naginata",
    };
    private static final int QUALITY_MIN = 40;

    /** Roll a legionnaire's base stat, between STAT_MIN and STAT_MAX inclusive. */
    public static int rollStat(Random rng) {
        // The nextInt bound is exclusive, hence the +1. A bound of 21 gives 60 to 80 inclusive.
        return STAT_MIN + rng.nextInt(STAT_MAX - STAT_MIN + 1);
    }

    /**
     * Make {@code mob} an Emperor's man.
     *
     * @param officer true if the name should be an officer's.
     */
    public static void enlist(KenshiMobBase mob, Random rng, boolean armed, boolean officer, boolean rename) {
        // Random draws happen in a fixed order: stat, one per skill, then arm, then the name. A
        // seeded Random therefore gives the same legionnaire each time.
        int stat = rollStat(rng);
        // Skills land between stat-2 and stat+2 and are capped only from above, so the full range
        // is 58 to 80.
        for (KenshiSkill sk : KenshiSkill.values()) {
            // Each skill within two of the rolled stat, capped at STAT_MAX.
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
        // Tagged even when the mob is neither armed nor renamed.
        mob.getPersistentData().m_128379_(TAG, true);
    }

    /** Second Empire leader gear plus a random heavy weapon. */
    public static void arm(KenshiMobBase mob, Random rng) {
        KenshiCommand.equipRole(mob, FactionId.SECOND_EMPIRE, PatrolComposition.Rank.LEADER, rng);
        // The weapon is picked after equipRole, which also draws from rng. An unknown id leaves
        // only the leader gear and skips the quality and off-hand steps.
        Item item = KenshiItems.kenshiWeapon(WEAPONS[rng.nextInt(WEAPONS.length)]);
        if (item == null) {
            return;
        }
        ItemStack w = new ItemStack(item);
        // Quality is 40 to 60 inclusive.
        WeaponQuality.set(w, QUALITY_MIN + rng.nextInt(21));
        mob.m_8061_(EquipmentSlot.MAINHAND, w);
        if (AttackMoves.offhandLocked(mob)) {
            mob.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
        }
    }

    /** The Emperor himself — stat 100 across the board. */
    public static void crown(KenshiMobBase mob) {
        // Sets skills only. Gear, name and TAG stay as they were.
        for (KenshiSkill sk : KenshiSkill.values()) {
            mob.setSkillLevel(sk, EMPEROR_STAT);
        }
    }
}
