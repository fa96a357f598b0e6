package com.alvidor.combat;

import com.alvidor.block.cage.BoundHands;
import com.alvidor.block.cage.CageBlockEntity;
import com.alvidor.carry.CarryIndex;
import com.alvidor.carry.CarrySystem;
import com.alvidor.combat.kenshi.GearEffects;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.combat.limb.ProstheticEffects;
import com.alvidor.combat.limb.WeaponArm;
import com.alvidor.entity.CombatMobEntity;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.mount.Mounts;
import com.alvidor.skills.EntitySkills;
import com.alvidor.skills.KenshiSkill;

import java.util.UUID;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * <b>The body rules.</b>
 *
 * <p>{@link LimbHealthData} holds the raw limb healths. This class turns them into the numbers the
 * other systems share — movement speed, effective skill levels, and what a body can still do — so
 * players and mobs obey the same rules:
 * <ul>
 *   <li><b>Legs</b> scale movement speed through {@code MOVEMENT_SPEED}.</li>
 *   <li><b>Arms</b> scale the arm-driven skills and gate which arm can swing.</li>
 *   <li><b>Head</b>, <b>torso</b> and <b>legs</b> scale the skills that use them.</li>
 * </ul>
 */
public final class BodyRules {

    /**
     * Only static helpers; never instantiated.
     */
    private BodyRules() {}

    /** The three leg readings, in increasing severity. Drives the speed multiplier. */
    public enum Legs { OK, LIMP, CRAWL }

    /** Speed multiplier while crawling. */
    public static final double CRAWL_MULT = 0.28;

    /** How long combat suppresses natural regeneration, in ticks (30 seconds). */
    public static final long COMBAT_REGEN_SUPPRESS_TICKS = 600L;

    /**
     * Average leg health (as a fraction of max) at or above which the legs don't slow running at all;
     * below it {@link #legRunFactor} eases down toward {@link #LEG_ZERO_SPEED}.
     */
    public static final float LEG_FREE_HEALTH = 0.556f;

    /** Run factor at zero leg health. */
    public static final float LEG_ZERO_SPEED = 0.6f;

    /** Toughness skill level including gear bonuses, never negative. */
    public static int toughness(LivingEntity e) {
        // Gear can give a negative toughness bonus, so the sum is clamped at zero.
        return Math.max(0, EntitySkills.get(e, KenshiSkill.TOUGHNESS) + GearEffects.skill(e, KenshiSkill.TOUGHNESS));
    }

    /** The entity's limb data with its current toughness applied, or null if it has none. */
    public static LimbHealthData limbs(LivingEntity e) {
        // Toughness is written onto the limb data on every call, so any threshold read through
        // this method uses the current skill and gear level.
        LimbHealthData l = FirstAid.limbsOf(e);
        if (l != null) {
            l.setToughness(toughness(e));
        }
        return l;
    }

    /** Whether the entity takes no part in play: spectator/creative player, imprisoned, carried or lying still. */
    public static boolean outOfPlay(LivingEntity t) {
        if (t instanceof Player p && (p.m_5833_() || p.m_7500_())) return true;
        if (CageBlockEntity.isImprisoned(t)) return true;
        if (CarrySystem.carriedNow(t)) return true;
        return lyingStill(t);
    }

    /** Server-side: whether the entity is down, knocked out or playing dead. */
    public static boolean lyingStill(LivingEntity t) {
        // On the client this always answers false; the down state is read from server-side limb
        // data.
        if (t.m_9236_().f_46443_) return false;
        LimbHealthData l = limbs(t);
        // Without limb data, only a CombatMobEntity can be lying still, by its own knocked-out
        // flag.
        if (l == null) {
            return t instanceof CombatMobEntity cme && cme.isKnockedOut();
        }
        return isDown(t) || l.isPlayingDead();
    }

    public static boolean gliding(LivingEntity e) {
        return e.m_21255_();
    }

    /**
     * Limb data decides with the current toughness; without it, only a CombatMobEntity can be
     * down, by its own flag.
     */
    public static boolean isDown(LivingEntity e) {
        LimbHealthData l = limbs(e);
        if (l == null) {
            return e instanceof CombatMobEntity c && c.isDown();
        }
        return l.isDown(toughness(e));
    }

    public static Legs legs(LivingEntity e) {
        LimbHealthData l = limbs(e);
        // A down or dead body, or one without limb data, reads OK, so it never also counts as
        // crawling. CRAWL is tested before LIMP because it is the more severe reading.
        if (l == null || isDown(e) || l.isDead()) return Legs.OK;
        int tough = toughness(e);
        if (l.isCrawling(tough)) return Legs.CRAWL;
        return l.isLimping(tough) ? Legs.LIMP : Legs.OK;
    }

    public static double speedMult(LivingEntity e) {
        // LIMP keeps 1.0 here; a limp slows only through legRunFactor.
        double state = switch (legs(e)) {
            case OK -> 1.0;
            case LIMP -> 1.0;
            case CRAWL -> CRAWL_MULT;
        };
        // Gear and prosthetic athletics (plus swimming prosthetics in water), rounded to steps of 0.05.
        double gear = Math.round(GearEffects.athletics(e)
                * ProstheticEffects.athletics(limbs(e))
                * (e.m_20069_() ? ProstheticEffects.swimming(limbs(e)) : 1.0)
                * 20.0) / 20.0;
        // Worked example: crawling (0.28) on legs giving 0.6 with neutral gear moves at 0.28 × 0.6
        // × 1.0 = 0.168 of normal speed. Gear 0.93 rounds to 0.95 first (0.93 × 20 = 18.6 → 19).
        return state * legRunFactor(e) * gear;
    }

    /**
     * <b>Functional HP fraction</b> of one limb — 1.0 whole, 0 when amputated without a prosthetic.
     * Returns 1.0 for entities without limb data or limbs without max HP.
     */
    public static float health(LivingEntity e, LimbType lt) {
        LimbHealthData l = limbs(e);
        if (l == null) return 1f;                                 // no limb data → never "broken"
        if (l.isAmputated(lt) && !l.isProsthetic(lt)) return 0f;  // gone
        float max = l.getMaxHp(lt);
        // A limb with no max HP counts as whole, which also avoids dividing by zero; the result is
        // clamped to 0..1.
        return max <= 0f ? 1f : Math.max(0f, Math.min(1f, l.getFunctionalHp(lt) / max));
    }

    /** Effectiveness a part keeps even at zero health. */
    private static final float PART_FLOOR = 0.3f;

    /**
     * Functional effectiveness of one part, eased from {@link #PART_FLOOR} up to whole.
     */
    private static float part(float hp) {
        // Example: hp 0 → 0.3, hp 0.5 → 0.65, hp 1 → 1.0. A two-part product such as arms × torso
        // therefore never drops below 0.09.
        return PART_FLOOR + (1f - PART_FLOOR) * hp;
    }

    /**
     * How much of a skill's level the body still delivers, given injuries. Each skill reads the parts
     * it uses: arm-and-torso skills read the better arm and the worse torso part, ranged and perception
     * read the head, stealth the legs and torso.
     */
    public static float injuryFactor(LivingEntity e, KenshiSkill skill) {
        if (limbs(e) == null) return 1f;
        float rightArm = health(e, LimbType.RIGHT_ARM);
        float leftArm = health(e, LimbType.LEFT_ARM);
        // The better of the two arms.
        float arms = Math.max(rightArm, leftArm);
        // Torso and legs both take the worse of their two parts.
        float torso = Math.min(health(e, LimbType.CHEST), health(e, LimbType.STOMACH));
        float head = health(e, LimbType.HEAD);
        float legs = Math.min(health(e, LimbType.RIGHT_LEG), health(e, LimbType.LEFT_LEG));
        return switch (skill) {
            case STRENGTH, MELEE_ATTACK, MARTIAL_ARTS, LABOURING, THIEVERY,
                    LOCKPICKING, ASSASSINATION -> part(arms) * part(torso);
            case CROSSBOWS, PRECISION_SHOOTING, PERCEPTION, FIELD_MEDIC,
                    ROBOTICS -> part(head);
            case TURRETS -> part(head) * part(arms);
            case MELEE_DEFENCE -> part(arms) * part(head);
            case STEALTH -> part(legs) * part(torso);
            default -> 1f;
        };
    }

    /**
     * The level that <em>counts</em> for a skill.
     *
     * <p>Shaped by:
     * <ol>
     *   <li><b>Health</b> ({@link #injuryFactor}) and prosthetics.</li>
     *   <li><b>Gear</b> ({@link GearEffects#skill}).</li>
     *   <li>For the two <b>melee</b> skills, {@link GearEffects#combatSkill} and the held weapon's
     *       {@link WeaponSpec} modifier.</li>
     *   <li>For thievery, assassination and stealth, the gear's stealth multiplier.</li>
     * </ol>
     */
    public static int skill(LivingEntity e, KenshiSkill skill) {
        int level = EntitySkills.get(e, skill);
        // Injury and prosthetic factors multiply; the stealth-gear multiplier joins them below, so
        // it scales the base level but never the gear worth.
        float factor = injuryFactor(e, skill) * ProstheticEffects.skill(limbs(e), skill);
        int worth = GearEffects.skill(e, skill);
        switch (skill) {
            case MELEE_ATTACK, MELEE_DEFENCE -> {
                worth += GearEffects.combatSkill(e);
                WeaponSpec weapon = WeaponSpec.of(e.m_21205_().m_41720_());
                if (weapon != null) {
                    worth += skill == KenshiSkill.MELEE_ATTACK
                            ? weapon.attackMod() : weapon.defenceMod();
                }
            }
            case THIEVERY, ASSASSINATION, STEALTH -> factor *= GearEffects.stealth(e);
            default -> {
            }
        }
        // An unaffected level stays exact rather than going through float rounding.
        int base = Math.abs(factor - 1) < 0.001f ? level : Math.round(level * factor);
        // Gear worth is added after scaling, so injuries never shrink a gear bonus; a large
        // negative worth is clamped to 0.
        return Math.max(0, base + worth);
    }

    /**
     * Running factor from the average leg health: 1.0 at or above {@link #LEG_FREE_HEALTH}, easing
     * linearly down to {@link #LEG_ZERO_SPEED} at zero, rounded to steps of 0.05.
     */
    public static double legRunFactor(LivingEntity e) {
        if (limbs(e) == null) return 1.0;
        float h = (health(e, LimbType.RIGHT_LEG) + health(e, LimbType.LEFT_LEG)) * 0.5f;
        if (h >= LEG_FREE_HEALTH) return 1.0;
        // Example: average leg health 0.278 (half of 0.556) gives 0.6 + 0.4 × 0.5 = 0.8. Health
        // 0.3 gives 0.8158, which rounds to 0.80.
        double f = LEG_ZERO_SPEED + (1.0 - LEG_ZERO_SPEED) * h / LEG_FREE_HEALTH;
        return Math.round(f * 20.0) / 20.0;
    }

    /** Whether the entity can swing at all: not down, hands not bound, and a main arm able to hold. */
    public static boolean canSwing(LivingEntity e) {
        if (isDown(e)) return false;
        if (BoundHands.bound(e)) return false;
        return WeaponArm.canHoldMain(e);
    }

    /**
     * Whether this fighter may use swing combat at all. Ordered:
     * <ol>
     *   <li>riding — only on a proper mount ({@link Mounts#mounted}) and not down;</li>
     *   <li>sleeping, down, or crawling legs — no;</li>
     *   <li>in water deeper than the jump threshold — no;</li>
     *   <li>sitting, swimming, fall-flying or sleeping pose — no;</li>
     *   <li>a {@link KenshiMobBase} that is crawling or asleep — no.</li>
     * </ol>
     */
    public static boolean canUseSwingCombat(LivingEntity e) {
        // Riding decides on its own; the sleep, leg, water and pose rules below are not checked
        // while riding.
        if (e.m_20159_()) return Mounts.mounted(e) && !isDown(e);
        if (e.m_5803_()) return false;                                            // sleeping
        if (isDown(e)) return false;                                               // wounded/defeated
        if (legs(e) == Legs.CRAWL) return false;                                   // leg injury
        if (e.m_20069_() && e.m_204036_(FluidTags.f_13131_) > e.m_20204_()) return false;   // deep water
        Pose pose = e.m_20089_();
        if (pose == Pose.SITTING || pose == Pose.SWIMMING || pose == Pose.FALL_FLYING
                || pose == Pose.SLEEPING) return false;
        if (e instanceof KenshiMobBase mob) {
            return !mob.isCrawling() && !mob.isAsleep();
        }
        return true;
    }

    /**
     * Strike multiplier from stance: 0.5 when crawling out of water, 0.7 when swimming or in deep
     * water, otherwise 1.0.
     */
    public static float strikeStanceMult(LivingEntity e) {
        boolean crawl = legs(e) == Legs.CRAWL || e.m_20143_()
                || (e instanceof KenshiMobBase kmb && kmb.isCrawling());
        // Crawling halves strikes only out of water; a crawler in water falls through to the
        // 0.7/1.0 check.
        if (crawl && !e.m_20069_()) return 0.5f;
        return (e.m_6069_() || (e.m_20069_() && e.m_204036_(FluidTags.f_13131_) > e.m_20204_())) ? 0.7f : 1.0f;
    }

    /**
     * Whether this fighter may use one given arm: not down, the arm not busy carrying, and usable.
     */
    public static boolean canUseArm(LivingEntity e, LimbType arm) {
        if (isDown(e)) return false;
        // An arm busy carrying is refused before its own usability is checked.
        if (CarryIndex.armBusy(e, arm)) return false;
        if (!WeaponArm.usable(e, arm)) return false;
        return true;
    }

    /**
     * The arm a given hand means for {@code e}: the main hand is on the main-arm side, the off hand
     * on the other.
     */
    public static LimbType armOf(LivingEntity e, InteractionHand hand) {
        boolean mainHand = hand == InteractionHand.MAIN_HAND;
        // With a right main arm, the main hand is the right arm and the off hand the left; a left
        // main arm swaps both.
        boolean rightHand = mainHand == (e.m_5737_() == HumanoidArm.RIGHT);
        return rightHand ? LimbType.RIGHT_ARM : LimbType.LEFT_ARM;
    }

    /**
     * Add/remove the leg-derived slowdown on {@code MOVEMENT_SPEED}. Touches the attribute only when the
     * factor actually changed; a changed value is applied by removing and re-adding the modifier.
     *
     * @param uuid a stable UUID of your own; one modifier slot per entity.
     * @return true if it changed the modifier.
     */
    public static boolean applyLegSpeed(LivingEntity e, UUID uuid) {
        AttributeInstance attr = e.m_21051_(Attributes.f_22279_);
        if (attr == null) return false;
        // Example: crawling with neutral gear and legs gives 0.28 - 1 = -0.72. MULTIPLY_TOTAL
        // scales by 1 + amount, so speed becomes 0.28 of normal.
        double want = speedMult(e) - 1.0;                       // 0 when unaffected, negative when slowed
        AttributeModifier existing = attr.m_22111_(uuid);
        double have = existing == null ? 0.0 : existing.m_22218_();
        // The tolerance keeps float jitter from re-adding the same modifier every tick.
        if (Math.abs(have - want) <= 1e-4) return false;        // unchanged — don't touch the attribute
        // The old modifier is removed before a new one with the same UUID is added.
        if (existing != null) attr.m_22120_(uuid);
        // At full speed no modifier is left on the attribute at all.
        if (want != 0.0) {
            attr.m_22118_(new AttributeModifier(uuid, "alvidor.crippled", want,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        return true;
    }
}
