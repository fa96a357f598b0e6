package com.alvidor.entity.npc.recruit;

import com.alvidor.command.KenshiCommand;
import com.alvidor.dialog.DialogChoice;
import com.alvidor.dialog.DialogNode;
import com.alvidor.dialog.DialogTree;
import com.alvidor.entity.IRecruitableEntity;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.entity.npc.patrol.LeaderDefense;
import com.alvidor.factions.FactionId;
import com.alvidor.race.RaceProfile;
import com.alvidor.skills.KenshiSkill;

import java.util.List;
import java.util.Random;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Recruit-specific helpers:
 *
 * <ul>
 *   <li>{@link #isFreeRecruit} — the mob is a {@code RECRUIT} without a current
 *       {@link KenshiMobBase#getOwnerUUID() owner}.
 *   <li>{@link #priceOf} and {@link #priceFor} — auto-computed price from the
 *       average of four combat stats, or the fixed price for unique characters.
 *   <li>{@link #makeRecruit} — turns an existing mob into a RECRUIT in place.
 *   <li>{@link #markRecruitVisually} — purely cosmetic sword badge on the name.
 * </ul>
 *
 * Dialog: {@link #freeDialog()} is a one-node tree whose YES choice carries the
 * {@code "__recruit__"} action and whose NO choice has none.
 */
public final class Recruits {

    /** Base price floor for any recruit before stat bonus. */
    private static final int BASE_PRICE = 30;

    /**
     * Static helpers only; the class is never instantiated.
     */
    private Recruits() {}

    /**
     * Heuristic for eligibility: the mob is currently a {@link BehaviorRole#RECRUIT}
     * and has no owner.
     */
    public static boolean isFreeRecruit(KenshiMobBase mob) {
        return mob.clientRole() == BehaviorRole.RECRUIT
                && mob.getOwnerUUID().isEmpty();
    }

    /**
     * Price scales with the average of the four "feel" stats (toughness +
     * melee-attack + melee-defence + strength): base price plus twice the average.
     */
    public static int priceOf(KenshiMobBase mob) {
        RaceProfile p = mob.raceProfile();
        // Integer division truncates: stats 10, 12, 9 and 11 sum to 42, average 10, so the price
        // is 30 + 10 * 2 = 50.
        int avg = (p.toughness() + p.meleeAttack() + p.meleeDefence() + p.strength()) / 4;
        return BASE_PRICE + avg * 2;
    }

    /**
     * Price for any hireable mob. Unique characters use their fixed price;
     * recruitable entities report their own; everything else uses {@link #priceOf}.
     */
    public static int priceFor(KenshiMobBase mob) {
        // An empty id means the mob is not unique. An id with no matching spec falls through to
        // the checks below instead of failing.
        String uid = mob.getUniqueRecruitId();
        if (!uid.isEmpty()) {
            UniqueRecruitSpec spec = UniqueRecruits.byId(uid);
            if (spec != null) return spec.priceKats();
        }
        // IRecruitableEntity implementations carry their own price.
        if (mob instanceof IRecruitableEntity rec) return rec.getRecruitPrice();
        return priceOf(mob);
    }

    /**
     * Whether the player can hire this mob. Never if it is already owned; otherwise true for:
     * <ul>
     *   <li>Mobs with a unique recruit id.
     *   <li>Any {@link IRecruitableEntity}.
     *   <li>Free RECRUIT-role mobs that aren't {@linkplain #isLeader leaders}.
     * </ul>
     */
    public static boolean canHire(KenshiMobBase mob) {
        // The owner check runs first, so an owned unique or recruitable mob is never hireable.
        if (mob.getOwnerUUID().isPresent()) return false;
        // Unique ids skip the role and leader checks entirely.
        if (!mob.getUniqueRecruitId().isEmpty()) return true;
        // Any unowned recruitable entity is hireable.
        if (mob instanceof IRecruitableEntity) return true;
        return isFreeRecruit(mob) && !isLeader(mob);
    }

    /** Whether this mob has a leader tier or is a named leader — if so, not for sale. */
    public static boolean isLeader(KenshiMobBase mob) {
        // Any tier of zero or more counts as a leader; only negative tiers mean none.
        return mob.clientLeaderTier() >= 0 || LeaderDefense.isNamedLeader(mob);
    }

    // ---------------------------------------------------------------- dialog

    /** Single-node hire prompt: YES → {@code "__recruit__"}, NO pops out. */
    private static final DialogTree FREE = DialogTree.builder("root")
            .node(new DialogNode("root", "alvidor.dialog.recruit.free", List.of(
                    new DialogChoice("alvidor.dialog.recruit.free.c1",
                            "__recruit__"),
                    new DialogChoice("alvidor.dialog.recruit.free.c2",
                            null))))
            .build();

    /**
     * Every caller gets the same shared tree instance.
     */
    public static DialogTree freeDialog() { return FREE; }

    // ---------------------------------------------------------------- visual recruit badge

    /** Crossed-swords prefix marking a recruit's name. */
    public static final String RECRUIT_GLYPH = "\u2694 ";

    /**
     * Idempotent: the prefix check keeps repeated calls from stacking badges. When m_7770_ gives
     * null, the text of m_7755_ is badged instead.
     */
    public static void markRecruitVisually(KenshiMobBase mob) {
        Component existing = mob.m_7770_();
        String base = existing != null ? existing.getString() : mob.m_7755_().getString();
        if (!base.startsWith(RECRUIT_GLYPH)) {
            mob.m_6593_(Component.m_237113_(RECRUIT_GLYPH + base));
        }
    }

    /**
     * Strips exactly one leading glyph, including its trailing space. Names without the prefix, or
     * a null m_7770_, are left alone.
     */
    public static void unmarkRecruitVisually(KenshiMobBase mob) {
        Component existing = mob.m_7770_();
        if (existing == null) return;
        String base = existing.getString();
        if (base.startsWith(RECRUIT_GLYPH)) {
            mob.m_6593_(Component.m_237113_(base.substring(RECRUIT_GLYPH.length())));
        }
    }

    // ---------------------------------------------------------------- mob creation

    /**
     * Convert an existing mob into a recruit IN-PLACE: drop into the neutral
     * FactionId, show the badged name, randomise all skills, equip a weapon +
     * loose armour, flip to RECRUIT.
     */
    public static void makeRecruit(KenshiMobBase mob, Random rng) {
        // The role is set last, after faction, name, skills and gear are in place.
        mob.setFactionId(FactionId.NONE);
        mob.m_20340_(true);
        markRecruitVisually(mob);

        for (KenshiSkill s : KenshiSkill.values()) {
            // nextInt(8) yields 0 to 7, so every skill lands in 4 to 11 inclusive.
            mob.setSkillLevel(s, 4 + rng.nextInt(8));
        }

        // Each roll below is an independent draw: 25% ranged, 50% chest, 30% head, 30% feet.
        boolean ranged = rng.nextFloat() < 0.25f;
        equip(mob, EquipmentSlot.MAINHAND,
                ranged ? new ItemStack(Items.f_42717_)
                       : KenshiCommand.randomMeleeWeapon(new Random(rng.nextLong())));
        if (rng.nextFloat() < 0.5f) equip(mob, EquipmentSlot.CHEST, new ItemStack(Items.f_42408_));
        if (rng.nextFloat() < 0.3f) equip(mob, EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
        if (rng.nextFloat() < 0.3f) equip(mob, EquipmentSlot.FEET, new ItemStack(Items.f_42463_));

        mob.setRole(BehaviorRole.RECRUIT);
    }

    private static void equip(KenshiMobBase mob, EquipmentSlot slot, ItemStack stack) {
        mob.equipIfAllowed(slot, stack);
    }

    // Random race key from the standard pool.
    private static final String[] POOL = { "human", "human", "human", "shek_male", "shek_female", "hive", "hive_warrior", "hive_prince", "sk", "smk", "soldier" };
    /**
     * "human" fills 3 of the 11 entries, so it is picked 3/11 of the time; each other key is
     * picked 1/11.
     */
    public static String randomSpec(Random rng) { return POOL[rng.nextInt(POOL.length)]; }
}
