package com.alvidor.entity.ai;

import com.alvidor.combat.swing.SwingRegistry;
import com.alvidor.entity.CombatMobEntity;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.DispositionResolver;
import com.alvidor.event.SiegeProjectileHandler;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.SkillConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Kenshi-style ranged AI for crossbowmen:
 *
 * Tactical system:
 * - Priority targets: wounded enemies within 16 blocks
 * - Shooting range: up to 16 blocks; below 5 blocks back off, below 9 fall back to a melee ally
 * - Emergency melee: no melee allies and enemy within 4.5 blocks, or beaten in melee
 * - Post-shot relocation: only when the target is close or out of sight
 * - Position scoring: height, cover, melee allies nearby, faction danger
 * - Draw delay: up to 25 ticks to chamber a bolt, reduced by skill
 * - Flanking: 45°-90° arcs at 12.8 blocks
 * - Siege posts: hold position and fire ballistic shots
 */
public class KenshiCrossbowGoal<T extends Monster & CombatMobEntity> extends Goal {

    public static final double MIN_DIST    = 5.0;
    private static final double PANIC_DIST = 9.0; // < 9 → fall back to an ally or away
    public static final double MAX_DIST    = 16.0; // maximum shooting range
    private static final double SIEGE_DIST = 200.0; // siege shots only within 200 blocks

    private static final float SIEGE_ARROW_POWER = 3.1F;

    /**
     * These go to the arc solver. A solution matches real flight only while they agree with the
     * spawned Arrow's physics.
     */
    private static final float ARROW_GRAVITY = 0.05F, ARROW_DRAG = 0.99F; // SiegeBallistics model

    private static final double SIEGE_AIM_MISS_SQ = 9.0; // ≤3 blocks of landing miss for siege shots

    // Chamber delay in ticks before firing
    private static final int CHARGE = 25;

    // Ticks between shots
    public static final int COOLDOWN = 40; // ~2 s at 20 tps

    // Skill-based charge reduction: crossbows level 0 → 25 ticks, 100 → 11 ticks.
    private static final float CHARGE_SKILL_CUT = 0.55F;

    // Base damage of a bolt
    private static final double BOLT_BASE_DAMAGE = 3.0;

    // Initial bolt velocity range by crossbow skill: power 1.7 → 3.3
    private static final float BOLT_POWER_MIN = 1.7F;
    private static final float BOLT_POWER_MAX = 3.3F;

    // Precision shooting level 100 → inaccuracy ×0.15
    private static final float PRECISION_ACCURACY_GAIN = 0.85F;

    // Extra spread for shots fired while repositioning.
    private static final float MOVING_INACCURACY = 4.0F;

    // Ticks to wait before trying another flank after a position is picked.
    private static final int REFLANK_MIN = 80, REFLANK_RNG = 60;

    // First-person melee mode: engagement and reset distances
    private static final double MELEE_ENGAGE_DIST = 4.5; // < 4.5 with no melee allies → melee
    /**
     * Leaving at 12 blocks versus entering at 4.5 keeps melee going across a wide band.
     */
    private static final double MELEE_RETREAT_DIST = 12.0; // > 12 → back to ranged mode

    private final T mob;
    private LivingEntity target;
    private LivingEntity shootTarget;
    private LivingEntity cachedLowHpEnemy = null;
    private int lowHpScanCooldown = 0;

    /** Should this shooter move after a shot? Close range (< 7) or no LOS = relocate;
     *  otherwise only with a 0.25 chance. */
    private boolean shouldRelocate(double dist) {
        if (target == null) return false;
        if (dist < 7.0) return true;
        if (!mob.m_21574_().m_148306_(target)) return true;
        return mob.m_217043_().m_188501_() < 0.25F;
    }

    private int chargeTicks = 0;

    private int cooldown = 0;

    private Vec3 preferredPos = null;
    private int posAttemptTicks = 0;
    // Ticks until the next flank search after we settle; see REFLANK_*.
    private int reflankCooldown = 0;
    // Distance to the flank position on the previous tick — for stuck detection.
    private double lastToPos = Double.MAX_VALUE;
    private int repulsCd = 0;

    // While fleeing from a melee attacker the crossbow stays holstered.
    private boolean holstered = false;

    private boolean repositioning = false;

    private int fleeTicks = 0;

    private LivingEntity fleeFrom = null;

    private Vec3 siegeAimDir = null;
    // --- Emergency first-person melee ---
    private boolean emergencyMelee = false;

    private int meleeScanCd = 0;

    private int meleeAttackCd = 0;

    /** Saved crossbow for restoration after emergency melee. */
    private ItemStack savedCrossbow = null;
    // A crossbowman beaten in melee (3 hits from a nearby non-crossbow attacker, each
    // within 200 ticks of the last) switches to melee against that attacker and stays
    // there until it is more than MELEE_RETREAT_DIST away.
    private static final int BEATEN_HITS = 3, BEATEN_WINDOW = 200;

    /**
     * -1 differs from any stored hurt time, so the first tick after start always runs the hit
     * check.
     */
    private int lastHurtTs = -1, beatenHits = 0;

    private long beatenWindowEnd = 0;

    private boolean beatenMelee = false;

    // Minimum distance for a post-shot relocation spot.
    private static final double MIN_RELOC_DIST = 5.0;

    public KenshiCrossbowGoal(T mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (!mob.m_6084_()) return false;
        target = mob.m_5448_();
        return target != null && target.m_6084_()
            && mob.m_21205_().m_41720_() instanceof CrossbowItem
            && !stillMarchingToPost();
    }

    /** While still moving to a siege hold position, keep marching instead of
     *  flanking/firing. */
    private boolean stillMarchingToPost() {
        if (mob instanceof KenshiMobBase kmb) {
            var hold = kmb.siege().holdPos();
            // Squared distance to the hold block's centre. Beyond 2 blocks counts as still
            // marching, and both m_8036_ and m_8045_ yield to the march.
            return hold != null && mob.m_20275_(hold.m_123341_() + 0.5, hold.m_123342_(),
                    hold.m_123343_() + 0.5) > 2.0 * 2.0;
        }
        return false;
    }

    @Override
    public boolean m_8045_() {
        if (!mob.m_6084_()) return false;
        target = mob.m_5448_();
        if (target == null || !target.m_6084_()) return false;
        if (stillMarchingToPost()) return false;
        // Keep running while the crossbow is swapped out for emergency melee
        return mob.m_21205_().m_41720_() instanceof CrossbowItem || savedCrossbow != null;
    }

    @Override
    public void m_8056_() {
        chargeTicks = 0; cooldown = 0; posAttemptTicks = 0; reflankCooldown = 0;
        cachedLowHpEnemy = null; lowHpScanCooldown = 0;
        repulsCd = 0;
        emergencyMelee = false;
        meleeScanCd = 0; meleeAttackCd = 0;
        savedCrossbow = null;
        lastHurtTs = -1; beatenHits = 0; beatenMelee = false;
        holstered = false;
        repositioning = false;
        fleeTicks = 0; fleeFrom = null;
        siegeAimDir = null;
        ((CombatMobEntity) mob).setForceHolster(false);
        // The first spot is picked at start, so the opening ticks already have a destination.
        preferredPos = target != null ? calcPreferredPos() : null;
    }

    @Override
    public void m_8041_() {
        chargeTicks = 0;
        cooldown = 0;
        preferredPos = null;
        cachedLowHpEnemy = null;
        siegeAimDir = null;
        // Restore before the melee flags are cleared, so a blade equipped for emergency melee goes
        // back to inventory when the goal stops.
        restoreCrossbow();
        emergencyMelee = false; beatenMelee = false; beatenHits = 0;
        fleeTicks = 0; fleeFrom = null;
        if (holstered) { holstered = false; ((CombatMobEntity) mob).setForceHolster(false); }
        holdStill();
    }

    /** Stand still: KenshiMobBase holds via its locomotion; plain mobs stop their
     *  vanilla navigation. */
    private void holdStill() {
        if (mob instanceof KenshiMobBase kmb) kmb.locomotion.hold();
        else mob.m_21573_().m_26573_();
    }

    /** Path to `dest` at `speed` — KenshiMobBase routes through its locomotion with a
     *  combat move intent; plain mobs keep the vanilla nav. gapJump allows jumping gaps. */
    private void moveTo(Vec3 dest, double speed, boolean gapJump) {
        if (mob instanceof KenshiMobBase kmb) {
            kmb.locomotion.request(new com.alvidor.entity.ai.locomotion.MoveIntent(
                    dest, com.alvidor.entity.ai.locomotion.Urgency.COMBAT, speed)
                    .withGapJump(gapJump));
        } else {
            mob.m_21573_().m_26519_(dest.f_82479_, dest.f_82480_, dest.f_82481_, speed);
        }
    }

    @Override
    public void m_8037_() {
        if (target == null || !target.m_6084_()) return;

        double dist = mob.m_20270_(target);
        boolean hasLOS = mob.m_21574_().m_148306_(target);

        // --- Siege hold position: stand at the post and shoot from there ---
        if (mob instanceof KenshiMobBase kmb && kmb.siege().holdPos() != null) {
            tickHoldAndShoot(dist);
            return;
        }

        // Scan for wounded enemies only every 10 ticks
        if (lowHpScanCooldown-- <= 0) {
            cachedLowHpEnemy = findLowHpNearby();
            lowHpScanCooldown = 10;
        }
        // A dead cached target is dropped at once rather than at the next scan.
        if (cachedLowHpEnemy != null && !cachedLowHpEnemy.m_6084_()) cachedLowHpEnemy = null;

        shootTarget = (cachedLowHpEnemy != null) ? cachedLowHpEnemy : target;

        // Close range: watch the main target; otherwise aim at the shot target
        if (dist < PANIC_DIST) {
            // Inside 9 blocks the look stays on the main target, the one movement reacts to, even
            // while a wounded enemy is the shot target.
            aimAt(target);
        } else {
            aimAt(shootTarget);
        }

        // ── Beaten in melee → switch to melee against the attacker ──
        LivingEntity beater = mob.m_21188_();
        int hurtTs = mob.m_21213_();
        // hurtTs changes once per registered hit, so each hit counts once however many ticks the
        // attacker stays set.
        if (hurtTs != lastHurtTs) {
            lastHurtTs = hurtTs;
            // Only count a hit from a living attacker nearby that isn't holding a crossbow.
            if (beater != null && beater.m_6084_()
                    && !(beater.m_21205_().m_41720_() instanceof CrossbowItem)
                    && mob.m_20270_(beater) < 6.0F) {
                long now = mob.m_9236_().m_46467_();
                // The window slides: each counted hit pushes its end 200 ticks ahead, and a longer
                // gap restarts the count. Hits at 0, 150 and 320 count 3; hits at 0 and 250
                // restart at 1.
                if (now > beatenWindowEnd) beatenHits = 0;
                beatenWindowEnd = now + BEATEN_WINDOW;
                beatenHits++;
                if (beatenHits >= BEATEN_HITS && !emergencyMelee) {
                    beatenMelee = true;
                    mob.m_6710_(beater);
                    target = beater; fleeTicks = 0; fleeFrom = null;
                    enterEmergencyMelee();
                    // Recomputed so the melee scan below judges the new attacker's distance, not
                    // the old target's.
                    dist = mob.m_20270_(target); // distance to the new target
                }
            }
        }
        // Every 15 ticks: enter or leave emergency melee. Beaten melee ends once the
        // target is beyond MELEE_RETREAT_DIST; ordinary emergency melee also ends as soon
        // as a melee ally is nearby.
        if (--meleeScanCd <= 0) {
            meleeScanCd = 15;
            boolean noAllies = countMeleeAllies() == 0;
            if (emergencyMelee) {
                // Beaten melee ends only on distance, while ordinary emergency melee also ends
                // once any melee ally counts. countMeleeAllies returns Integer.MAX_VALUE for
                // teamless or plain mobs, so noAllies is false for them: they never enter melee by
                // proximity.
                boolean quit = beatenMelee ? (dist > MELEE_RETREAT_DIST) : (!noAllies || dist > MELEE_RETREAT_DIST);
                if (quit) { exitEmergencyMelee(); beatenMelee = false; beatenHits = 0; }
            } else if (noAllies && dist < MELEE_ENGAGE_DIST) {
                enterEmergencyMelee();
            }
        }

        // Emergency melee: move toward enemy and attack with the body
        if (emergencyMelee) {
            // Sprints only while more than 1.5 blocks away; swings below 2.5 blocks, at most every
            // 20 ticks.
            mob.m_6858_(dist > 1.5);
            moveTo(target.m_20182_(), 1.3, true);
            if (--meleeAttackCd <= 0 && dist < 2.5) {
                com.alvidor.combat.swing.SwingRegistry.get(mob.m_9236_()).start(mob, target, AttackDirChoice.pick(mob, target));
                meleeAttackCd = 20;
            }
            // With cooldown and charge zeroed, ranged mode resumes ready to chamber at once, with
            // no half-charged bolt from before melee.
            cooldown = 0;
            chargeTicks = 0;
            return;
        }

        // Start fleeing when hit by a non-crossbow enemy within 12 blocks (100 ticks ≈ 5 s)
        LivingEntity hurt = mob.m_21188_();
        if (hurt != null && hurt.m_6084_()
            && !(hurt.m_21205_().m_41720_() instanceof CrossbowItem)
            && mob.m_20270_(hurt) < 12.0F) {
            fleeFrom = hurt; fleeTicks = 100;
        }
        if (fleeTicks > 0) fleeTicks--;
        // 18 rather than 12 gives hysteresis: flight starts under 12 blocks and is dropped only
        // beyond 18.
        if (fleeFrom != null && (!fleeFrom.m_6084_() || mob.m_20270_(fleeFrom) > 18.0F)) {
            fleeTicks = 0; fleeFrom = null;
        }
        if (fleeTicks > 0 && fleeFrom != null && !emergencyMelee) {
            // Holstered here; it is drawn again only in the settled branch, at a siege post, or
            // when the goal stops.
            if (!holstered) { holstered = true; ((CombatMobEntity) mob).setForceHolster(true); }
            mob.m_6858_(true);
            chargeTicks = 0; preferredPos = null;
            LivingEntity ally = findNearestMeleeAlly();
            Vec3 away = mob.m_20182_().m_82546_(fleeFrom.m_20182_()).m_82541_();
            if (ally != null && mob.m_20270_(ally) > 3.0) {
                moveTo(ally.m_20182_(), 1.3, true);
            } else {
                double bx = mob.m_20185_() + away.f_82479_*10, bz = mob.m_20189_() + away.f_82481_*10;
                moveTo(new Vec3(bx, mob.m_20186_(), bz), 1.3, true);
            }
            // Reload keeps counting down while fleeing, so the shooter can charge as soon as it
            // stops.
            if (cooldown > 0) cooldown--;
            return;
        }

        if (--repulsCd <= 0) {
            repulsCd = 3;
            // Repulsion is skipped while more than 3 blocks from a chosen spot, so the nudge
            // doesn't fight the path. Otherwise it runs every 3 ticks.
            boolean navigating = preferredPos != null && mob.m_20182_().m_82554_(preferredPos) > 3.0;
            if (!navigating) applyArcherRepulsion();
        }

        // Under 5 blocks: back off 4 blocks without gap jumping, and swing below 2.2 blocks at
        // most every 20 ticks.
        if (dist < MIN_DIST) {
            // Too close: sprint away from the target.
            repositioning = true;
            Vec3 away = mob.m_20182_().m_82546_(target.m_20182_()).m_82541_();
            moveTo(new Vec3(mob.m_20185_()+away.f_82479_*4, mob.m_20186_(),
                    mob.m_20189_()+away.f_82481_*4), 1.3, false);
            mob.m_6858_(true);
            // Point-blank: swing at the target.
            if (dist < 2.2 && --meleeAttackCd <= 0) {
                meleeAttackCd = 20;
                com.alvidor.combat.swing.SwingRegistry.get(mob.m_9236_()).start(mob, target, AttackDirChoice.pick(mob, target));
            }
        } else if (dist < PANIC_DIST) {
            // Close: sprint to a melee ally; with none nearby, sprint back to a real gap.
            repositioning = true;
            LivingEntity ally = findNearestMeleeAlly();
            // An ally within 2.5 blocks counts as reached. The shooter then retreats 8 blocks
            // straight away from the target instead.
            if (ally != null && mob.m_20270_(ally) > 2.5) {
                mob.m_6858_(true);
                moveTo(ally.m_20182_(), 1.3, true);
            } else {
                Vec3 away = mob.m_20182_().m_82546_(target.m_20182_()).m_82541_();
                double bx = mob.m_20185_() + away.f_82479_*8, bz = mob.m_20189_() + away.f_82481_*8;
                moveTo(new Vec3(bx, mob.m_20186_(), bz), 1.3, true);
                mob.m_6858_(true);
            }
        } else if (dist > MAX_DIST || (!hasLOS && dist > 7.0)) {
            // Too far or no line of sight: close in on the target.
            repositioning = true;
            moveTo(target.m_20182_(), 1.0, true);
            chargeTicks = 0;
        } else {
            // Optimal range: move to high ground or take cover
            mob.m_6858_(false);
            // In shooting range: draw the crossbow.
            if (holstered) { holstered = false; ((CombatMobEntity) mob).setForceHolster(false); }
            // A bolt being charged pins the shooter. Movement resumes only after the shot or once
            // the charge decays to 0.
            if (chargeTicks > 0) {
                holdStill(); // charging a shot — don't reposition
            } else if (preferredPos != null) {
                // End the move when the spot is reached, the attempt times out, or we are stuck.
                double toPos = mob.m_20182_().m_82554_(preferredPos);
                // Stuck means that after 8 attempt ticks the distance shrank by less than 0.35
                // since the previous tick. The posAttemptTicks gate leaves the first ticks of a
                // move unjudged.
                boolean stuck = posAttemptTicks > 8 && toPos > lastToPos - 0.35;
                lastToPos = toPos;
                // A move ends within 3 blocks, after 40 attempt ticks, or when stuck. All three
                // settle and start the re-flank wait.
                if (toPos > 3.0 && posAttemptTicks < 40 && !stuck) {
                    repositioning = true;
                    mob.m_6858_(true);
                    moveTo(preferredPos, 1.3, true);
                    posAttemptTicks++;
                } else {
                    // Settle here: hold in place, shoot. Wait before picking a new flank.
                    repositioning = false;
                    holdStill(); // settled and holding
                    mob.m_6858_(false);
                    preferredPos = null;
                    // 80 plus a random 0 to 59, so 80 to 139 ticks.
                    reflankCooldown = REFLANK_MIN
                            + mob.m_217043_().m_188503_(REFLANK_RNG);
                }
            } else if (reflankCooldown > 0) {
                // Just settled: hold and shoot; no re-flank yet.
                repositioning = false;
                holdStill();
                reflankCooldown--;
            } else {
                // Cooldown spent: pick a new flank position.
                preferredPos = calcPreferredPos();
                posAttemptTicks = 0;
            }
        }

        if (cooldown > 0) cooldown--;

        // Never charge while holstered.
        if (holstered) chargeTicks = 0;

        // Charge and fire when shootTarget is visible, in range, and no friendly blocks the line
        if (cooldown == 0 && !holstered) {
            // Distance here is to shootTarget. A wounded priority target that has moved past 16
            // blocks is not fired on, even with the main target close.
            boolean canShoot = mob.m_21574_().m_148306_(shootTarget) && mob.m_20270_(shootTarget) <= MAX_DIST
                && !friendlyInLineOfFire();
            if (canShoot) {
                chargeTicks++;
                if (chargeTicks >= chargeTicksNeeded()) {
                    shoot();
                    chargeTicks = 0;
                    cooldown = xbowCooldownTicks();
                    // Relocate only if the target is close or out of LOS (or by chance);
                    // otherwise stay put until the re-flank cooldown runs out.
                    if (shouldRelocate(dist)) {
                        // Relocating clears the re-flank wait so the new spot is used at once;
                        // staying starts a fresh 80 to 139 tick wait instead.
                        preferredPos = calcRelocationPos();
                        // Reset so the stuck test doesn't compare against the previous move's last
                        // distance.
                        posAttemptTicks = 0; lastToPos = Double.MAX_VALUE; // fresh attempt
                        reflankCooldown = 0;
                    } else {
                        reflankCooldown = REFLANK_MIN + mob.m_217043_().m_188503_(REFLANK_RNG);
                    }
                }
            } else if (chargeTicks > 0) {
                // Losing the shot drains the charge by 2 per tick instead of clearing it, so a
                // brief break costs little: 20 charged ticks drain in 10.
                chargeTicks = Math.max(0, chargeTicks - 2);
            }
        }
    }

    /**
     * Friendly-fire line check: raycast from the shooter's eyes toward shootTarget and report
     * whether a living entity the shooter must not attack stands in the firing line. Entities
     * a projectile passes through ({@link SiegeProjectileHandler#passesThrough}) don't block.
     */
    private boolean friendlyInLineOfFire() {
        Vec3 from = mob.m_146892_();
        Vec3 to = shootTarget.m_146892_();
        EntityHitResult hit = ProjectileUtil.m_37304_(mob.m_9236_(), mob, from, to,
                new AABB(from, to).m_82400_(1.0),
                e -> e instanceof LivingEntity le && le.m_6084_() && le != mob && le != shootTarget);
        if (hit == null) return false;
        if (!(hit.m_82443_() instanceof LivingEntity blocker)) return false;
        if (SiegeProjectileHandler.passesThrough(mob, blocker)) return false;
        // A blocker we shouldn't attack → don't fire. A hostile in the way is not gated here.
        return !DispositionResolver.shouldAttack(mob, blocker);
    }

    private Vec3 calcPreferredPos() {
        if (target == null) return null;
        net.minecraft.world.level.Level lvl = mob.m_9236_();
        Vec3 best = null;
        double bestScore = -1e9;
        // Ten random candidates on a 7 to 14 block ring around the target; the best score wins.
        // Any unskipped candidate beats -1e9. If all ten are skipped, the flank fallback is used,
        // and it may be null.
        for (int i = 0; i < 10; i++) {
            double ang = mob.m_217043_().m_188500_() * Math.PI * 2;
            double rad = 7.0 + mob.m_217043_().m_188500_() * 7.0;
            double cx = target.m_20185_() + Math.cos(ang) * rad;
            double cz = target.m_20189_() + Math.sin(ang) * rad;
            int sy = lvl.m_6924_(
                net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE,
                net.minecraft.util.Mth.m_14107_(cx), net.minecraft.util.Mth.m_14107_(cz));
            // Candidates whose surface is more than 10 blocks above or below the shooter are
            // skipped.
            if (Math.abs(sy - mob.m_146904_()) > 10) continue;
            double score = 0;
            // Height over the target is clamped to -2..4, worth -2.4 to +4.8.
            score += net.minecraft.util.Mth.m_14045_(sy - target.m_146904_(), -2, 4) * 1.2;
            // Cover: solid block on target-facing side with open space on top
            net.minecraft.world.phys.Vec3 toT = new net.minecraft.world.phys.Vec3(
                target.m_20185_()-cx, 0, target.m_20189_()-cz).m_82541_();
            net.minecraft.core.BlockPos coverP = net.minecraft.core.BlockPos.m_274561_(
                cx + toT.f_82479_*1.5, sy, cz + toT.f_82481_*1.5);
            net.minecraft.core.BlockPos coverUp = coverP.m_7494_();
            // Cover needs a non-empty collision shape 1.5 blocks toward the target at surface
            // height, with an empty one above it.
            boolean cover = !lvl.m_8055_(coverP).m_60812_(lvl, coverP).m_83281_()
                         && lvl.m_8055_(coverUp).m_60812_(lvl, coverUp).m_83281_();
            if (cover) score += 2.5;
            // Penalize spots right next to a same-team melee fighter.
            if (isTooCloseToMelee(new net.minecraft.world.phys.Vec3(cx, sy, cz))) score -= 4.0;
            // Penalize spots the faction has marked as dangerous.
            if (mob instanceof KenshiMobBase kmb) {
                score -= com.alvidor.factions.FactionBlackboard
                        .of(kmb.getFactionId()).dangerAt(
                        net.minecraft.core.BlockPos.m_274561_(cx, sy, cz)) * 0.8;
            }
            // Each block of travel costs 0.08, so a spot 10 blocks away loses 0.8, less than
            // cover's 2.5.
            score -= mob.m_20182_().m_82554_(new net.minecraft.world.phys.Vec3(cx, sy, cz)) * 0.08;
            if (score > bestScore) { bestScore = score; best = new net.minecraft.world.phys.Vec3(cx, sy, cz); }
        }
        return best != null ? best : calcFlankPos(target);
    }

    private Vec3 calcRelocationPos() {
        // Up to three flank tries, each needing at least 5 blocks of travel and no melee teammate
        // within 3 blocks. Otherwise the spot is 8 blocks straight away from the target, including
        // height, since the direction is normalised in 3D.
        for (int i = 0; i < 3; i++) {
            Vec3 c = calcFlankPos(target);
            if (c != null && mob.m_20182_().m_82554_(c) >= MIN_RELOC_DIST && !isTooCloseToMelee(c))
                return c;
        }
        if (target != null) {
            Vec3 away = mob.m_20182_().m_82546_(target.m_20182_()).m_82541_();
            return mob.m_20182_().m_82549_(away.m_82490_(8.0));
        }
        return null;
    }

    /** Same-team non-crossbow fighter within 3 blocks of pos, using the sim-tier ring index. */
    private boolean isTooCloseToMelee(Vec3 pos) {
        int myTeam = ((CombatMobEntity) mob).getTeamId();
        if (myTeam == 0 || !(mob instanceof KenshiMobBase self)) return false;
        double rangeSq = 9.0; // 3.0²
        // found is set at the first match, and the callback returns false there.
        boolean[] found = {false};
        com.alvidor.entity.lod.SimIndex.forEachNear(mob.m_9236_(), pos.f_82479_, pos.f_82481_,
            com.alvidor.entity.lod.SimIndex.ringFor(3.0), self, e -> {
                if (e.getTeamId() == myTeam && pos.m_82557_(e.m_20182_()) <= rangeSq
                        && !(e.m_21205_().m_41720_() instanceof CrossbowItem)) {
                    found[0] = true; return false;
                }
                return true;
            });
        return found[0];
    }

    /** Same-team crossbowmen within 5 blocks push this shooter away, weighted by
     *  inverse distance, as a small velocity nudge. */
    private void applyArcherRepulsion() {
        int myTeam = ((CombatMobEntity) mob).getTeamId();
        if (myTeam == 0 || !(mob instanceof KenshiMobBase self)) return;
        double rangeSq = 25.0; // 5.0²
        Vec3[] repulse = {Vec3.f_82478_};
        int[] count = {0};
        com.alvidor.entity.lod.SimIndex.forEachNear(self, com.alvidor.entity.lod.SimIndex.ringFor(5.0), other -> {
            if (other.getTeamId() == myTeam && mob.m_20280_(other) <= rangeSq
                    && other.m_21205_().m_41720_() instanceof CrossbowItem) {
                Vec3 away = mob.m_20182_().m_82546_(other.m_20182_());
                double dSq = away.m_82556_();
                // Teammates closer than 0.1 blocks are skipped because their direction is
                // undefined.
                if (dSq < 0.01) return true;
                // Each crossbowman adds a unit push scaled by 1/distance: 0.5 at 2 blocks, 0.2 at
                // 5. The sum times 0.06 is added to velocity.
                repulse[0] = repulse[0].m_82549_(away.m_82541_().m_82490_(1.0 / Math.sqrt(dSq)));
                count[0]++;
            }
            return true;
        });
        // Pushes from opposite sides can cancel; below a combined length of 0.1 no nudge is
        // applied.
        if (count[0] > 0 && repulse[0].m_82556_() > 0.01) {
            mob.m_20256_(mob.m_20184_().m_82549_(repulse[0].m_82490_(0.06)));
        }
    }

    private Vec3 calcFlankPos(LivingEntity tgt) {
        // Rotates the shooter's offset from the target by 45 to 90° toward a random side. The spot
        // is 12.8 blocks from the target at the shooter's height. Rotation keeps length, so null
        // comes only when the shooter is within 0.01 blocks of the target horizontally.
        double dx = mob.m_20185_() - tgt.m_20185_();
        double dz = mob.m_20189_() - tgt.m_20189_();
        double angle = (mob.m_217043_().m_188499_() ? 1 : -1)
            * (Math.PI * 0.25 + mob.m_217043_().m_188500_() * Math.PI * 0.25);
        double cos = Math.cos(angle), sin = Math.sin(angle);
        double ndx = dx * cos - dz * sin, ndz = dx * sin + dz * cos;
        double len = Math.sqrt(ndx * ndx + ndz * ndz);
        if (len < 0.01) return null;
        double opt = 12.8;
        return new Vec3(tgt.m_20185_() + ndx/len*opt, mob.m_20186_(),
                        tgt.m_20189_() + ndz/len*opt);
    }

    /** Siege archer at its hold position: stay planted and fire ballistic shots at the
     *  target within SIEGE_DIST, releasing only when a solved arc lands close enough.
     *  Between shots it swings at a target that comes within 2.5 blocks. */
    private void tickHoldAndShoot(double dist) {
        shootTarget = target;
        if (holstered) { holstered = false; ((CombatMobEntity) mob).setForceHolster(false); }
        holdStill(); // hold position
        mob.m_6858_(false); // damp horizontal drift at the post
        Vec3 v = mob.m_20184_();
        // Horizontal velocity is cut to 20% each tick and any upward part is dropped; falling is
        // left intact.
        mob.m_20334_(v.f_82479_ * 0.2, Math.min(0.0, v.f_82480_), v.f_82481_ * 0.2);
        if (cooldown > 0) cooldown--;
        // Beyond 200 blocks or while reloading, the archer only watches the target and swings if
        // it is within 2.5 blocks.
        if (cooldown != 0 || dist > SIEGE_DIST) {
            aimAt(target); chargeTicks = 0; siegeAimDir = null;
            if (dist < 2.5 && --meleeAttackCd <= 0) {
                meleeAttackCd = 20;
                SwingRegistry.get(mob.m_9236_()).start(mob, target, AttackDirChoice.pick(mob, target));
            }
            return;
        }
        // The arc is solved once at the start of a charge and reused until release. Siege charging
        // always takes the full 25 ticks, not the skill-reduced delay.
        if (chargeTicks == 0 || siegeAimDir == null) siegeAimDir = solveSiegeAim(target);
        // With no acceptable arc, the charge drains by 2 per tick and a new solve is tried on the
        // next tick.
        if (siegeAimDir == null) { // no clean arc: keep looking and let the charge decay
            aimAt(target); chargeTicks = Math.max(0, chargeTicks - 2); return;
        }
        // The look point is 20 blocks along the solved direction, so the head faces the launch
        // angle rather than the target.
        Vec3 lookAt = mob.m_146892_().m_82549_(siegeAimDir.m_82490_(20));
        mob.m_21563_().m_24950_(lookAt.f_82479_, lookAt.f_82480_, lookAt.f_82481_, 30, 30);
        if (++chargeTicks >= CHARGE) {
            shootSiege(siegeAimDir);
            siegeAimDir = null;
            chargeTicks = 0;
            cooldown = xbowCooldownTicks();
        }
    }

    /** Direction of a ballistic shot that lands on the target, or null if the best
     *  solution misses by more than SIEGE_AIM_MISS_SQ. */
    private Vec3 solveSiegeAim(LivingEntity tgt) {
        if (!(mob.m_9236_() instanceof net.minecraft.server.level.ServerLevel sl)) return null;
        Vec3 from = mob.m_146892_();
        // Aim at mid-body height.
        Vec3 to = tgt.m_20182_().m_82520_(0, tgt.m_20206_() * 0.5, 0);
        var aim = com.alvidor.entity.siege.SiegeBallistics.solveArc(sl, from, to,
                SIEGE_ARROW_POWER, ARROW_GRAVITY, ARROW_DRAG, 0f, -75f, 0f);
        // miss() is compared with 9, a squared distance, so up to 3 blocks off is accepted.
        if (aim == null || aim.miss() > SIEGE_AIM_MISS_SQ) return null;
        return com.alvidor.entity.siege.SiegeBallistics.lookVector(aim.yaw(), aim.pitch());
    }

    private void shootSiege(Vec3 dir) {
        if (mob.m_9236_().m_5776_()) return;
        if (!com.alvidor.combat.RangedGate.canShoot(mob)) return;
        Arrow arrow = new Arrow(mob.m_9236_(), mob);
        Vec3 from = mob.m_146892_();
        arrow.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
        // Zero inaccuracy: siege spread comes only from the solver's accepted miss.
        arrow.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, SIEGE_ARROW_POWER, 0.0F);
        mob.m_9236_().m_7967_(arrow);
        mob.m_9236_().m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(),
                SoundEvents.f_11847_, mob.m_5720_(), 1.0F,
                1.0F / (mob.m_9236_().m_213780_().m_188501_() * 0.4F + 0.8F));
        mob.m_6674_(InteractionHand.MAIN_HAND);
        if (mob instanceof KenshiMobBase kmb) kmb.addSkillXp(KenshiSkill.CROSSBOWS, SkillConfig.XBOW_XP_SHOT);
    }

    /** Same-team conscious non-crossbow fighters within 25 blocks. Without a team, or for
     *  a non-KenshiMobBase mob, returns Integer.MAX_VALUE. */
    private int countMeleeAllies() {
        int teamId = ((CombatMobEntity) mob).getTeamId();
        // Integer.MAX_VALUE rather than 0 means allies are assumed, so the caller's noAllies test
        // stays false and teamless mobs never take the proximity route into emergency melee.
        if (teamId == 0) return Integer.MAX_VALUE;
        if (!(mob instanceof KenshiMobBase self)) return Integer.MAX_VALUE;
        double rangeSq = 625.0;
        int[] count = {0};
        com.alvidor.entity.lod.SimIndex.forEachNear(self, com.alvidor.entity.lod.SimIndex.ringFor(25.0), e -> {
            if (e.getTeamId() == teamId && mob.m_20280_(e) <= rangeSq
                    && !(e.m_21205_().m_41720_() instanceof CrossbowItem) && !e.isKnockedOut())
                count[0]++;
            return true;
        });
        return count[0];
    }

    /** Enter first-person melee: equip a sword or axe from personal inventory (or a
     *  conjured spare blade), saving the crossbow for later. */
    private void enterEmergencyMelee() {
        emergencyMelee = true;
        chargeTicks = 0;
        if (mob instanceof KenshiMobBase kmb) {
            ItemStack melee = findMeleeInInventory(kmb);
            // No blade in inventory: a mob allowed to conjure items, with an even UUID low
            // bit, gets one spare blade, only once.
            if (melee.m_41619_() && !kmb.spareBladeIssued() && kmb.mayConjureItems()
                    && (kmb.m_20148_().getLeastSignificantBits() & 1L) == 0L) {
                melee = new ItemStack(net.minecraft.world.item.Items.f_42383_);
                kmb.markSpareBladeIssued();
            }
            // savedCrossbow is set only when a weapon is actually equipped. With none it stays
            // null, and m_8045_ keeps the goal alive only because the crossbow is still in hand.
            if (!melee.m_41619_()) {
                // The copy is taken before the main hand is overwritten; restoreCrossbow hands
                // this copy back.
                savedCrossbow = mob.m_21205_().m_41777_();
                mob.m_8061_(EquipmentSlot.MAINHAND, melee);
            }
            // else: no weapon available — melee mode is entered anyway.
        }
    }

    /** Exit emergency melee and restore the crossbow. */
    private void exitEmergencyMelee() {
        emergencyMelee = false;
        restoreCrossbow();
    }

    /** Puts the held melee weapon back into personal inventory and hands back the saved
     *  crossbow; without a usable right arm the crossbow goes to inventory instead. */
    private void restoreCrossbow() {
        if (savedCrossbow == null) return;
        ItemStack held = mob.m_21205_();
        // A held melee weapon goes back to personal inventory before the crossbow returns; a held
        // crossbow is left as is.
        if (!(held.m_41720_() instanceof CrossbowItem) && mob instanceof KenshiMobBase kmb)
            kmb.getPersonalInventory().m_19173_(held);
        // Only hand the bow back to a usable right arm.
        if (((CombatMobEntity) mob).getLimbs().isUsable(com.alvidor.combat.limb.LimbType.RIGHT_ARM))
            mob.m_8061_(EquipmentSlot.MAINHAND, savedCrossbow);
        else if (mob instanceof KenshiMobBase kmb) {
            mob.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
            kmb.getPersonalInventory().m_19173_(savedCrossbow); // no right arm to hold it
        }
        savedCrossbow = null;
    }

    /** Takes one SwordItem or AxeItem out of the mob's personal inventory for
     *  first-person mode. Returns EMPTY if neither is found. */
    private static ItemStack findMeleeInInventory(KenshiMobBase kmb) {
        net.minecraft.world.SimpleContainer inv = kmb.getPersonalInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (!s.m_41619_() && (s.m_41720_() instanceof SwordItem || s.m_41720_() instanceof AxeItem)) {
                // Takes a single item, so a stacked slot keeps the rest.
                return inv.m_7407_(i, 1);
            }
        }
        return ItemStack.f_41583_;
    }

    /** Nearest same-team conscious non-crossbow fighter within 25 blocks, preferring one
     *  more than 7 blocks from the target. */
    private LivingEntity findNearestMeleeAlly() {
        int teamId = ((CombatMobEntity) mob).getTeamId();
        if (teamId == 0) return null;
        if (!(mob instanceof KenshiMobBase self)) return null;
        double rangeSq = 625.0;
        List<KenshiMobBase> allies = new ArrayList<>();
        com.alvidor.entity.lod.SimIndex.forEachNear(self, com.alvidor.entity.lod.SimIndex.ringFor(25.0), e -> {
            if (e.getTeamId() == teamId && mob.m_20280_(e) <= rangeSq
                    && !(e.m_21205_().m_41720_() instanceof CrossbowItem) && !e.isKnockedOut()) {
                allies.add(e);
            }
            return true;
        });
        if (allies.isEmpty()) return null;
        // Nearest first. The first ally more than 7 blocks from the target is chosen, else the
        // nearest overall.
        allies.sort(Comparator.comparingDouble(mob::m_20270_));
        for (KenshiMobBase ally : allies) {
            if (target == null || ally.m_20270_(target) > 7.0) return ally;
        }
        return allies.get(0);
    }

    /** Arc the shot when under siege or when the target is beyond MAX_DIST horizontally. */
    private boolean shouldArcAim(LivingEntity aim) {
        if (!(mob.m_9236_() instanceof net.minecraft.server.level.ServerLevel sl)) return false;
        // Any siege within 200 blocks of the shooter lofts every shot.
        if (com.alvidor.entity.siege.SiegeDirector.isUnderSiege(sl, mob.m_20183_(), 200)) return true;
        double dx = aim.m_20185_() - mob.m_20185_(), dz = aim.m_20189_() - mob.m_20189_();
        return Math.sqrt(dx * dx + dz * dz) > MAX_DIST;
    }

    /** Look point above the target matching the lofted launch used by fireArrow. */
    private Vec3 arcAimPoint(LivingEntity aim) {
        double dx = aim.m_20185_() - mob.m_20185_(), dz = aim.m_20189_() - mob.m_20189_();
        double gd = Math.sqrt(dx * dx + dz * dz);
        double dy = aim.m_20227_(0.33) - mob.m_20188_();
        // Same vertical term as fireArrow's lofted shot. At 20 blocks across and equal height:
        // max(2.0, 1.5) = 2.0 above eye level.
        double vy = Math.max(dy + gd * 0.1, gd * 0.05 + 0.5);
        return new Vec3(aim.m_20185_(), mob.m_20188_() + vy, aim.m_20189_());
    }

    /** Turn toward the target while the bolt is chambered, so the shot is already on target. */
    private void aimAt(LivingEntity lookTarget) {
        if (shouldArcAim(lookTarget)) {
            Vec3 p = arcAimPoint(lookTarget);
            mob.m_21563_().m_24950_(p.f_82479_, p.f_82480_, p.f_82481_, 30, 30);
        } else {
            mob.m_21563_().m_24960_(lookTarget, 30, 30);
        }
    }

    private void shoot() {
        if (mob.m_9236_().m_5776_()) return;
        // Falls back to the main target if the priority target died since the last check.
        LivingEntity aim = (shootTarget != null && shootTarget.m_6084_()) ? shootTarget : target;
        KenshiCrossbowGoal.fireArrow(mob, aim, shouldArcAim(aim),
                repositioning ? MOVING_INACCURACY : 0f);
    }

    /** Shared bolt-firing routine. Handles Arrow creation, sound, and XP.
     *  Does not check LOS or cooldown. */
    public static boolean fireArrow(Mob shooter, LivingEntity aim, boolean far) {
        return fireArrow(shooter, aim, far, 0f);
    }

    /** Adds {@code extraInaccuracy} on top of the skill scatter — repositioning
     *  shooters pass {@link #MOVING_INACCURACY}; set shooters pass 0. */
    public static boolean fireArrow(Mob shooter, LivingEntity aim, boolean far, float extraInaccuracy) {
        if (!com.alvidor.combat.RangedGate.canShoot(shooter)) return false;
        Arrow arrow = new Arrow(shooter.m_9236_(), shooter);
        arrow.m_36781_(BOLT_BASE_DAMAGE);
        double dx = aim.m_20185_() - arrow.m_20185_();
        double dy = aim.m_20227_(0.33) - arrow.m_20186_();
        double dz = aim.m_20189_() - arrow.m_20189_();
        double gd = Math.sqrt(dx*dx + dz*dz);
        // Skill: KenshiMobBase shooters use their skills; plain mobs count as level 0.
        int xbowLvl  = shooter instanceof KenshiMobBase xbowKenshi       ? xbowKenshi.getSkillLevel(KenshiSkill.CROSSBOWS)     : 0;
        int precLvl  = shooter instanceof KenshiMobBase precKenshi ? precKenshi.getSkillLevel(KenshiSkill.PRECISION_SHOOTING) : 0;
        float xbowF = net.minecraft.util.Mth.m_14036_(xbowLvl / 100.0F, 0.0F, 1.0F);
        float precF = net.minecraft.util.Mth.m_14036_(precLvl / 100.0F, 0.0F, 1.0F);
        // Base scatter shrinks with difficulty; precision skill reduces it further.
        float baseInacc = 14 - shooter.m_9236_().m_46791_().m_19028_() * 4;
        float inaccuracy = baseInacc * (1f - PRECISION_ACCURACY_GAIN * precF) + extraInaccuracy;
        // Far shots use the fixed siege power; otherwise power scales with crossbow skill.
        float power = far ? SIEGE_ARROW_POWER : net.minecraft.util.Mth.m_14179_(xbowF, BOLT_POWER_MIN, BOLT_POWER_MAX);
        // Far shots are lofted; near shots get a small upward lift.
        double vy = far ? Math.max(dy + gd * 0.1, gd * 0.05 + 0.5) : dy + gd * 0.2;
        arrow.m_6686_(dx, vy, dz, power, inaccuracy);
        shooter.m_9236_().m_7967_(arrow);
        shooter.m_9236_().m_6263_(null, shooter.m_20185_(), shooter.m_20186_(), shooter.m_20189_(),
            SoundEvents.f_11847_, shooter.m_5720_(), 1f, 1f / (shooter.m_9236_().m_213780_().m_188501_() * 0.4f + 0.8f));
        shooter.m_6674_(InteractionHand.MAIN_HAND);
        if (shooter instanceof KenshiMobBase kmb) kmb.addSkillXp(KenshiSkill.CROSSBOWS, SkillConfig.XBOW_XP_SHOT);
        return true;
    }

    /** Skill-reduced chamber delay: better crossbowman draws faster. Min 6 ticks. */
    private int chargeTicksNeeded() {
        int lvl = mob instanceof KenshiMobBase kmb ? kmb.getSkillLevel(KenshiSkill.CROSSBOWS) : 0;
        float f = net.minecraft.util.Mth.m_14036_(lvl / 100.0f, 0f, 1f);
        // Level 0 gives 25 ticks, 50 gives 18 and 100 gives 11 (25 × 0.45 = 11.25). With the level
        // clamped to 0..100, the 6-tick floor is never reached.
        return Math.max(6, Math.round(CHARGE * (1f - CHARGE_SKILL_CUT * f)));
    }

    /** Skill-reduced reload delay: a seasoned crossbowman rechambers quicker. Min 8 ticks. */
    private int xbowCooldownTicks() {
        int lvl = mob instanceof KenshiMobBase kmb ? kmb.getSkillLevel(KenshiSkill.CROSSBOWS) : 0;
        // The level is not clamped here: 0 gives 40 ticks, 50 gives 23 and 100 gives 16. The
        // 8-tick floor matters only for levels far above 100.
        float mult = 1.0f + 1.5f * lvl / 100.0f; // 1.0 → 2.5
        return Math.max(8, Math.round(COOLDOWN / mult));
    }

    /** Finds the nearest wounded enemy within 16 blocks of the mob that is a valid
     *  finish-off target (see isValidFinishTarget). */
    private LivingEntity findLowHpNearby() {
        if (target == null) return null;
        if (!(mob instanceof KenshiMobBase self)) return null;
        double rangeSq = 16.0 * 16.0;
        LivingEntity[] best = {null};
        double[] bestD = {Double.MAX_VALUE};
        com.alvidor.entity.lod.SimIndex.forEachNear(self, com.alvidor.entity.lod.SimIndex.ringFor(16.0), e -> {
            // The nearest wounded, valid enemy within 16 blocks wins; null when there is none.
            if (mob.m_20280_(e) > rangeSq || !isWounded(e) || !isValidFinishTarget(e)) return true;
            double d = mob.m_20270_(e);
            if (d < bestD[0]) { bestD[0] = d; best[0] = e; }
            return true;
        });
        return best[0];
    }

    /** Thin wrapper over the shared woundedness definition. */
    private static boolean isWounded(LivingEntity e) {
        return com.alvidor.combat.Woundedness.isWounded(e);
    }

    /** Returns true if e is a valid finish-off target (not knocked out, not a teammate, not
     *  non-hostile, not a player other than the current target). */
    private boolean isValidFinishTarget(LivingEntity e) {
        if (e instanceof CombatMobEntity c) {
            if (c.isKnockedOut()) return false;
            // Never finish off teammates
            int myTeam = ((CombatMobEntity) mob).getTeamId();
            if (myTeam != 0 && c.getTeamId() == myTeam) return false;
        }
        // Skip anyone this mob is not hostile to
        if (mob instanceof KenshiMobBase kmb && kmb.isNonHostile(e)) return false;
        // Players are finish-off targets only when they already are the main target.
        if (e instanceof Player && e != target) return false;
        return mob.m_6779_(e);
    }
}
