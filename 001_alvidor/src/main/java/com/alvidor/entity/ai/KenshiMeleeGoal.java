package com.alvidor.entity.ai;

import com.alvidor.combat.BodyRules;
import com.alvidor.combat.CombatBoard;
import com.alvidor.combat.CombatMath;
import com.alvidor.combat.Woundedness;
import com.alvidor.combat.swing.AttackMove;
import com.alvidor.combat.swing.AttackMoves;
import com.alvidor.combat.swing.BlockDefence;
import com.alvidor.combat.swing.SwingRegistry;
import com.alvidor.crime.WeaponWarn;
import com.alvidor.entity.CombatMobEntity;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.lod.SimIndex;
import com.alvidor.skills.EntitySkills;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;

import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class KenshiMeleeGoal<T extends PathfinderMob & CombatMobEntity> extends Goal {

    private final T mob;
    private int attackCooldown = 0;

    public KenshiMeleeGoal(T mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (!mob.m_6084_()) return false;

        // Crossbow holders don't melee.
        if (mob.m_21205_().m_41720_() instanceof net.minecraft.world.item.CrossbowItem) return false;

        LivingEntity target = mob.m_5448_();
        if (target == null || !target.m_6084_()) return false;

        if (!mob.m_6779_(target)) {
            mob.m_6710_(null);
            return false;
        }
        // Melee only starts with a ready weapon (see weaponReady()).
        return weaponReady();
    }

    /**
     * The single weapon-readiness gate for starting an attack, respecting the drawn state.
     * Unarmed / non-weapons attack freely; a weapon attacks only once drawn.
     */
    private boolean weaponReady() {
        ItemStack held = mob.m_21205_();
        if (held.m_41619_()) return true;
        if (!WeaponWarn.isWeapon(held)) return true;
        return mob.isWeaponDrawn();
    }

    @Override
    public boolean m_8045_() {
        if (!mob.m_6084_()) return false;
        if (!weaponReady()) return false;
        if (mob.m_21205_().m_41720_() instanceof net.minecraft.world.item.CrossbowItem) return false;
        LivingEntity target = mob.m_5448_();
        return target != null && target.m_6084_();
    }

    @Override
    public void m_8056_() {
        this.mob.m_6858_(true);
        attackCooldown = 0;
        rangeReactionLeft = -1;
        sidestepTicks = 0;
        slotUpdateCd = 0;
        // Gives a start delay of 0 to 7 ticks from the mob's id bucket (13 gives 5), so mobs that
        // engage on the same tick don't swing in lockstep.
        startupStagger = mob.m_19879_() % 8;
        wasInDirectMode = false;
        stuckFallbackTimer = 0;
        stuckCheckCd = STUCK_CHECK;
        prevPosAtCheck = mob.m_20182_();
        retaliateCommitCd = 0;
        inStandby = false;
        slotScanCd = 0;
    }

    /** Beyond this squared distance the mob chases the target directly. */
    private static final double DIRECT_DIST_SQ = 64.0;
    private boolean wasInDirectMode = false;

    /** Combat positioning: local waypoint from CityNav. */
    private BlockPos combatWp = null;
    private int combatWpCd = 0;

    /** No-gain detection: give up chasing if distance stays constant for too long. */
    private int noGainCheckCd = 0;
    private int noGainTicks = 0;
    private double bestDistToTarget = Double.MAX_VALUE;

    /** Per-target aggression tracking: when this attacker started + last time it hit. */
    private net.minecraft.world.entity.LivingEntity trackedTarget = null;
    private long engageStartTick = 0;
    private long lastHitTick = 0;
    private static final int NO_HIT_ESCALATE_TICKS = 140;
    /** Spacing band: hold this far inside the weapon's reach. */
    private static final double KEEP_DISTANCE_MARGIN = 0.9;
    /** Max body turn per tick while facing the target. */
    private static final float TURN_DEG_PER_TICK = 18.0f;

    /** Reaction delay: random 2..5 ticks from entering reach to swinging. Per swing. */
    private int rangeReactionLeft = -1;
    private static final int RANGE_REACTION_MIN_TICKS = 2;
    private static final int RANGE_REACTION_SPREAD_TICKS = 4;
    public static final int ATTACK_COOLDOWN = 20; // ticks between attacks

    /** Direct-chase stuck detection: if barely moved between checks, fall back for a while. */
    private static final int STUCK_CHECK = 20;
    private static final int STUCK_FALLBACK = 80;
    private static final double STUCK_MIN_SQ = 1.5;
    private int stuckFallbackTimer = 0;
    private int stuckCheckCd = STUCK_CHECK;
    private Vec3 prevPosAtCheck = null;

    /** Formation slot: index within the squad or the UUID-sorted ally list. */
    private int cachedSlotIndex = 0;
    private int cachedTotalSlots = 1;
    private int slotUpdateCd = 0;

    /** Standby: park outside the fight while melee slots are full, until a slot frees, the
     *  target comes close, or we get hurt. */
    private static final double STANDBY_RADIUS = 5.5;
    private boolean inStandby = false;
    private int slotScanCd = 0;
    private int cachedActiveNearby = 0;
    private float prevHealthStandby = Float.MAX_VALUE;
    private static final double ACTIVE_RADIUS_SQ = 16.0;
    private static final int MAX_MELEE_SLOTS = 4;
    /** Retaliation check cadence: switch to a nearby attacker that hurt us. */
    private int hurtCheckCd = 0;
    /** After retaliating, commit — don't bounce back to standby mid-fight. */
    private int retaliateCommitCd = 0;

    /** Jump attack: leap at target from range during pursuit. */
    private static final int JUMP_COOLDOWN = 60;
    private static final float JUMP_CHANCE = 0.03f;
    private static final double JUMP_MIN_DIST = 1.8;
    private static final double JUMP_MAX_DIST = 4.5;
    private boolean pendingJumpAttack = false;
    private int jumpCooldown = 0;

    /** Post-attack perpendicular slide-by. */
    private int sidestepTicks = 0;
    private float sidestepDir = 1f;

    @Override
    public void m_8041_() {
        this.mob.m_21573_().m_26573_();
        this.mob.m_6858_(false);
        this.pendingJumpAttack = false;
        this.jumpCooldown = 0;
        this.sidestepTicks = 0;
        this.wasInDirectMode = false;
        this.inStandby = false;
        this.combatWp = null;
        this.combatWpCd = 0;
        this.noGainTicks = 0;
        this.bestDistToTarget = Double.MAX_VALUE;
        this.closeStuckTicks = 0;
        this.closeStuckPrevDist = Double.MAX_VALUE;
    }

    @Override
    public void m_8037_() {
        // Startup stagger: hold still before engaging. Desyncs mobs that start together.
        if (startupStagger > 0) {
            startupStagger--;
            LivingEntity t = mob.m_5448_();
            if (t != null) mob.m_21563_().m_24960_(t, 30, 30);
            return;
        }
        // Periodic slot refresh — find our position in the fight
        if (--slotUpdateCd <= 0) {
            slotUpdateCd = 40; // every 2 seconds
            updateSlotCache();
        }

        LivingEntity target = mob.m_5448_();
        if (target == null || !target.m_6084_()) return;
        // Per-target aggression: reset timers when the target switches.
        if (target != trackedTarget) {
            trackedTarget = target;
            // The no-hit timer starts at engagement, so a new target gets a full 140 ticks before
            // escalation.
            engageStartTick = mob.f_19797_;
            lastHitTick = mob.f_19797_;
        }

        // Face the known target.
        mob.m_21563_().m_24960_(target, 30, 30);

        double distSq = mob.m_20280_(target);
        double dist = Math.sqrt(distSq);
        boolean canSee = mob.m_21574_().m_148306_(target);

        if (mob instanceof KenshiMobBase kmb0) {
            if (canSee) {
                HuntMemory.saw(kmb0, target);
            } else if (!HuntMemory.remembers(kmb0, target)) {
                // Hunt over — the trail's cold. Drop the target and stand down.
                mob.m_6710_(null);
                kmb0.perception.lastSeenEnemyPos = null;
                return;
            }
        }
        // Close on the last known position while the target is out of sight.
        Vec3 believedPos = (!canSee && mob instanceof KenshiMobBase kb0 && kb0.perception.lastSeenEnemyPos != null)
                ? Vec3.m_82512_(kb0.perception.lastSeenEnemyPos) : target.m_20182_();

        if (attackCooldown > 0) attackCooldown--;
        if (jumpCooldown > 0) jumpCooldown--;

        // Combat positioning: beyond 6 blocks, route via a local CityNav waypoint.
        if (dist > 6) {
            if (--combatWpCd <= 0) {
                combatWpCd = 20;
                combatWp = (mob.m_9236_() instanceof ServerLevel sl && mob instanceof KenshiMobBase kb)
                    ? com.alvidor.worldgen.city.CityNav.combatWaypoint(sl, kb, target) : null;
            }
            if (combatWp != null && dist > 6) {
                // Once at the local waypoint, drop the override and close to true melee via the
                // direct path below — otherwise the mob stops 6+ blocks short and never hits.
                double wd = mob.m_20275_(combatWp.m_123341_() + 0.5, mob.m_20186_(), combatWp.m_123343_() + 0.5);
                if (wd < 6.25) { // ~2.5 blocks
                    combatWp = null;
                    combatWpCd = 0;
                } else {
                    mob.m_6858_(true);
                    if (mob.m_21573_().m_26571_() || mob.f_19797_ % 10 == 0)
                        mob.m_21573_().m_26519_(combatWp.m_123341_() + 0.5, combatWp.m_123342_(), combatWp.m_123343_() + 0.5, 1.25);
                    noGainTicks = 0; // routing via waypoint, not stuck
                    // Waypoint routing returns early, so no stuck checks, spacing or attacks run
                    // this tick.
                    return;
                }
            }
        }

        // No-gain detection: if distance hasn't improved in 10 seconds, give up.
        if (dist > 6) {
            if (--noGainCheckCd <= 0) {
                noGainCheckCd = 20;
                // The first check after a reset always counts as a gain because the best distance
                // starts at MAX_VALUE. After that, progress must beat the best by more than a
                // block: with a best of 12, only a distance under 11 resets the counter.
                if (dist < bestDistToTarget - 1) {
                    bestDistToTarget = dist;
                    noGainTicks = 0;
                } else {
                    noGainTicks += 20;
                }
                // Someone else digging toward the target keeps us back legitimately; don't mark it
                // unreachable in that case.
                if (noGainTicks > 200 && com.alvidor.entity.ai.sapper.SapperClaims.someoneElseDigging(
                        target.m_20148_(), mob.m_20148_(), mob.m_9236_().m_46467_())) {
                    noGainTicks = 0; // contested siege spot, not unreachable — hold and keep waiting
                }
                // Eleven checks in a row, 20 ticks apart, without a one-block gain pass 200. The
                // target is then marked unreachable for the next 200 ticks and dropped.
                if (noGainTicks > 200 && mob instanceof KenshiMobBase kmb) {
                    kmb.unreachableId = target.m_19879_();
                    kmb.unreachableUntil = mob.f_19797_ + 200;
                    mob.m_6710_(null);
                    noGainTicks = 0;
                    bestDistToTarget = Double.MAX_VALUE;
                    return;
                }
            }
        } else {
            // Close enough that progress no longer counts; reset trackers so far-then-close
            // doesn't immediately trip unreachable on re-engage.
            noGainTicks = 0;
            bestDistToTarget = Double.MAX_VALUE;
        }

        // Retaliation: every 5 ticks, switch to a nearby attacker that hurt us.
        if (--hurtCheckCd <= 0) {
            hurtCheckCd = 5;
            LivingEntity attacker = mob.m_21188_();
            // While the 40-tick commit is running, retaliation can't retarget again. The slot gate
            // below also requires it to be zero, so a mob that just retaliated can't be sent to
            // standby.
            if (retaliateCommitCd == 0 && attacker != null && attacker != target
                && attacker.m_6084_() && mob.m_20270_(attacker) < 6 && attacker instanceof CombatMobEntity
                && mob.m_6779_(attacker)) {
                mob.m_6710_(attacker);
                inStandby = false;
                wasInDirectMode = false;
                retaliateCommitCd = 40;
            }
        }
        if (retaliateCommitCd > 0) retaliateCommitCd--;

        // Slot gate: standby OR fight. Once all melee slots on the target are taken, the excess
        // park outside and rotate in as a slot frees. Team 0 mobs and all-in siege mobs attack
        // directly.
        boolean queueUp = !(mob instanceof KenshiMobBase kmbAllIn) || !kmbAllIn.siege().allIn();
        // The cast always holds because T is bounded by CombatMobEntity.
        if (queueUp && ((CombatMobEntity) mob).getTeamId() != 0 && retaliateCommitCd == 0) {
            if (--slotScanCd <= 0) {
                slotScanCd = 5;
                cachedActiveNearby = countNearbyAttackers(target);
            }
            if (inStandby) {
                // Release when a slot frees, the target comes close, or we take damage.
                float curHp = Woundedness.condition(mob);
                // Health is sampled every tick in standby, so any drop of more than 0.01 since the
                // last tick releases the mob.
                boolean damaged = curHp < prevHealthStandby - 0.01f;
                prevHealthStandby = curHp;
                if (cachedActiveNearby < MAX_MELEE_SLOTS || distSq <= ACTIVE_RADIUS_SQ
                    || distSq <= KenshiMeleeGoal.PROVOKE_SQ || damaged) {
                    inStandby = false;
                    wasInDirectMode = false;
                }
            } else if (distSq > ACTIVE_RADIUS_SQ && cachedActiveNearby >= MAX_MELEE_SLOTS) {
                // No free slot — don't idle. Take any uncontested enemy before settling for standby.
                LivingEntity secondary = findUncontested();
                if (secondary != null) {
                    mob.m_6710_(secondary);
                    wasInDirectMode = false;
                    return; // engage the new target this tick
                }
                inStandby = true;
                wasInDirectMode = false;
                prevHealthStandby = Woundedness.condition(mob);
            }
            if (inStandby) { navigateToStandby(target); return; }
        }

        // Direct chase when far; when stuck, fall through to normal pathing for a while.
        if (stuckFallbackTimer > 0) stuckFallbackTimer--;
        if (distSq > DIRECT_DIST_SQ && stuckFallbackTimer <= 0) {
            // Teammate avoidance: side-step a human-radius overlapper.
            if (((CombatMobEntity) mob).getTeamId() != 0 && mob instanceof KenshiMobBase self) {
                double rangeSq = 1.5 * 1.5;
                SimIndex.forEachNear(self, SimIndex.ringFor(1.5), ally -> {
                    if (ally.getTeamId() != ((CombatMobEntity) mob).getTeamId()) return true;
                    if (!(mob.m_20280_(ally) > rangeSq)) {
                        Vec3 push = mob.m_20182_().m_82546_(ally.m_20182_());
                        double d = push.m_165924_();
                        // The unit push is scaled by 0.06 / d, so nearer allies push harder: d 0.5
                        // gives 0.12 per tick, d 1.5 gives 0.04. The d > 0.01 guard avoids
                        // dividing by almost nothing.
                        if (d > 0.01) mob.m_20256_(mob.m_20184_().m_82549_(push.m_82541_().m_82490_(0.06 / d)));
                    }
                    return true;
                });
            }

            if (!wasInDirectMode) {
                // Just entered direct mode: stop any existing path and reset stuck tracking.
                mob.m_21573_().m_26573_();
                wasInDirectMode = true;
                // Taking a fresh reference point here means the first stuck check measures only
                // movement made while in direct mode.
                prevPosAtCheck = mob.m_20182_();
                stuckCheckCd = STUCK_CHECK;
            }
            if (--stuckCheckCd <= 0) {
                stuckCheckCd = STUCK_CHECK;
                Vec3 cur = mob.m_20182_();
                // The mob must have moved at least 1.5 (squared) in 20 ticks, otherwise it
                // switches to normal pathing for 80 ticks.
                if (prevPosAtCheck != null && cur.m_82557_(prevPosAtCheck) < 1.5) {
                    stuckFallbackTimer = STUCK_FALLBACK;
                    wasInDirectMode = false;
                }
                prevPosAtCheck = cur;
            }
            // Not stuck: continue direct chase. Stuck: fall through.
            if (stuckFallbackTimer <= 0) {
                if (mob instanceof KenshiMobBase kmb) {
                    kmb.locomotion.request(new com.alvidor.entity.ai.locomotion.MoveIntent(
                        believedPos, com.alvidor.entity.ai.locomotion.Urgency.COMBAT, 1.3)
                        .withGapJump(gapJumpAllowed()));
                } else {
                    mob.m_21566_().m_6849_(believedPos.f_82479_, believedPos.f_82480_, believedPos.f_82481_, 1.3);
                }
                mob.m_6858_(true);
                return;
            }
        }
        // Clearing this means the next entry into direct mode stops the path and restarts stuck
        // tracking.
        wasInDirectMode = false;

        // Post-attack sidestep: slide perpendicular to the target. No sliding while mounted.
        boolean mounted = mob.m_20202_() != null;
        if (sidestepTicks > 0) {
            sidestepTicks--;
            if (!mounted) {
                Vec3 toTarget = target.m_20182_().m_82546_(mob.m_20182_()).m_82541_();
                // Swapping the horizontal components and negating one turns the direction to the
                // target by 90 degrees. The slide adds 0.18 per tick for 7 ticks, and sidestepDir
                // picks the side.
                Vec3 perp = new Vec3(-toTarget.f_82481_, 0, toTarget.f_82479_).m_82490_(0.18 * sidestepDir);
                mob.m_20256_(mob.m_20184_().m_82549_(perp));
                // Aiming movement at the mob's own spot at speed 0 leaves the velocity nudge as
                // the only motion.
                mob.m_21566_().m_6849_(mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), 0);
                faceTarget(target);
            }
            mob.m_21573_().m_26573_();
            return;
        }

        // In striking range: hold at the keep-distance band, facing the target whether we advance
        // or retreat. Otherwise close in.
        double attackReachSq = CombatMath.meleeReachSq(mob, target);
        double keepAtSq = keepDistanceSq();
        // Reach alone is not enough: without sight there is no spacing and no swing, only closing
        // in.
        boolean inStrike = distSq <= attackReachSq && canSee;
        boolean stunned = BlockDefence.isStunned(mob);
        if (inStrike && !stunned) {
            mob.m_21573_().m_26573_();
            mob.m_6858_(false);
            // Outside the keep band → press in; inside it → step back.
            double sign = distSq < keepAtSq ? -1.0 : 1.0;
            Vec3 pressDir = target.m_20182_().m_82546_(mob.m_20182_()).m_82541_().m_82490_(sign);
            stepKeepingFace(target, pressDir, 0.09);
        } else if (stunned) {
            // Stunned — back off, still facing the threat.
            mob.m_21573_().m_26573_();
            mob.m_6858_(false);
            Vec3 back = mob.m_20182_().m_82546_(target.m_20182_()).m_82541_();
            stepKeepingFace(target, back, 0.12);
        } else {
            navigateClose(target, dist, believedPos);
            mob.m_6858_(true);
        }

        // Jump attack: occasionally leap at the target from short range. Skip while mounted.
        if (!mounted && canSee && mob.m_20096_() && dist > JUMP_MIN_DIST && dist <= JUMP_MAX_DIST
            && jumpCooldown == 0 && !((CombatMobEntity) mob).isCrawling()
            && !((CombatMobEntity) mob).isKnockedOut() && mob.m_217043_().m_188501_() < JUMP_CHANCE) {
            mob.m_21569_().m_24901_();
            pendingJumpAttack = true;
            // The next leap waits 60 ticks plus a random extra, so jumps don't cluster.
            jumpCooldown = JUMP_COOLDOWN + mob.m_217043_().m_188503_(100);
        }

        // Attack: reaction delay, then swing.
        if (inStrike && attackCooldown == 0 && !mob.m_21254_()) {
            // Mid-series: swing without the reaction delay.
            if (seriesLeft > 0) rangeReactionLeft = 0;
            if (rangeReactionLeft < 0) {
                // Range just opened: start reaction cooldown.
                rangeReactionLeft = RANGE_REACTION_MIN_TICKS + mob.m_217043_().m_188503_(RANGE_REACTION_SPREAD_TICKS);
            } else if (rangeReactionLeft == 0) {
                // Reaction elapsed: swing now.
                doAttack(target);
                rangeReactionLeft = -1; // reset for next swing
            } else {
                rangeReactionLeft--;
            }
        } else {
            // Leaving range, losing sight or still cooling down cancels the delay, so re-entering
            // rolls a new one.
            rangeReactionLeft = -1; // got pushed out of range → cancel
        }
    }

    /** Navigate toward the target, respecting formation slots: slotted units spread sideways
     *  around the target while still farther than 3.5 blocks. */
    private void navigateClose(LivingEntity target, double dist, Vec3 believedPos) {
        // Head for where the target was last known to be.
        double tx = believedPos.f_82479_, tz = believedPos.f_82481_;
        if (cachedTotalSlots > 1 && dist > 3.5 && mob.m_20202_() == null) {
            // Slotted: spread attackers around the target at melee range
            double norm = cachedTotalSlots > 1
                ? (cachedSlotIndex - (cachedTotalSlots - 1) / 2.0) / ((cachedTotalSlots - 1) / 2.0) : 0;
            double spread = 2.2 * norm; // ±2.2 blocks max spread at edges
            // The middle slot of an odd count gets 0, and small offsets under 0.2 blocks are
            // ignored, so those mobs head straight in.
            if (Math.abs(spread) > 0.2) {
                Vec3 toTarget = believedPos.m_82546_(mob.m_20182_()).m_82541_();
                Vec3 perp = new Vec3(-toTarget.f_82481_, 0, toTarget.f_82479_).m_82490_(spread);
                tx += perp.f_82479_;
                tz += perp.f_82481_;
            }
        }
        // No-progress watchdog: if distance hasn't improved for a while, fall back to pathfinding.
        if (--closeStuckCheckCd <= 0) {
            closeStuckCheckCd = STUCK_CHECK;
            // Checked every 20 ticks. Falling back needs three checks in a row (60 ticks) without
            // closing by more than a block.
            if (dist < closeStuckPrevDist - 1.0) closeStuckTicks = 0; else closeStuckTicks += STUCK_CHECK;
            closeStuckPrevDist = dist;
        }
        boolean noProgress = closeStuckTicks >= (STUCK_CHECK * 3);
        if (noProgress) {
            // Long engaged without landing a hit: repath every tick.
            boolean escalate = mob.f_19797_ - lastHitTick > 140
                && mob.f_19797_ - engageStartTick > 140;
            if (--closeRepathCd <= 0 || mob.m_21573_().m_26571_()) {
                // Repaths every tick when escalated, otherwise every 7 ticks, and at once when the
                // current path is done.
                closeRepathCd = escalate ? 1 : 7;
                mob.m_21573_().m_26519_(tx, mob.m_20186_(), tz, 1.3);
            }
            return;
        }
        // Swimmers steer toward the target's Y; on land keep our own Y.
        double ty = (mob instanceof KenshiMobBase km && km.swimMode()) ? believedPos.f_82480_ : mob.m_20186_();
        if (mob instanceof KenshiMobBase kmb) {
            kmb.locomotion.request(new com.alvidor.entity.ai.locomotion.MoveIntent(
                new Vec3(tx, ty, tz), com.alvidor.entity.ai.locomotion.Urgency.COMBAT, 1.3)
                .withGapJump(gapJumpAllowed()));
        } else {
            mob.m_21566_().m_6849_(tx, ty, tz, 1.3);
        }
    }

    /** Standby ends once the target is this close (squared). */
    private static final double PROVOKE_SQ = 6.25;

    /** Squared keep distance for the held weapon; 0 when there is no attack chain. */
    private double keepDistanceSq() {
        AttackMove[] chain = AttackMoves.chainFor(mob.m_21205_());
        if (chain == null || chain.length == 0) return 0.0; // unarmed: keep-distance test inert
        // The floor of 1.6 keeps short weapons from holding too close. Reach 2.0 gives max(1.6,
        // 1.1) = 1.6, so 2.56 squared.
        double keep = Math.max(1.6, chain[0].reach - KEEP_DISTANCE_MARGIN);
        return keep * keep;
    }

    /** One horizontal step at {@code speed} in {@code dir}, turning to keep facing the target. */
    private void stepKeepingFace(LivingEntity target, Vec3 dir, double speed) {
        mob.m_21566_().m_6849_(mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), 0);
        faceTarget(target);
        if (dir.m_82556_() > 1.0e-6) {
            mob.m_20256_(mob.m_20184_().m_82520_(dir.f_82479_ * speed, 0, dir.f_82481_ * speed));
        }
    }

    /** Turn the body at most {@link #TURN_DEG_PER_TICK} toward the target; body and head
     *  turn together. */
    private void faceTarget(LivingEntity target) {
        double dx = target.m_20185_() - mob.m_20185_();
        double dz = target.m_20189_() - mob.m_20189_();
        if (dx * dx + dz * dz < 1.0e-6) return; // on top of it: no meaningful direction
        // The horizontal offset is converted to degrees and shifted by 90 to match the yaw the mob
        // uses.
        float wanted = (float)(Mth.m_14136_(dz, dx) * (180.0 / Math.PI)) - 90.0f;
        // Turning is capped at 18 degrees per tick, so a half turn takes 10 ticks.
        float yaw = Mth.m_14148_(mob.m_146908_(), wanted, TURN_DEG_PER_TICK);
        mob.m_146922_(yaw);
        mob.f_20883_ = yaw;
        mob.f_20885_ = yaw;
    }

    /** Free sector around target from the combat board, or null (no free sector / not a Kenshi mob). */
    @Nullable
    private Vec3 freeSectorDir(LivingEntity target) {
        if (!(mob instanceof KenshiMobBase self)) return null;
        int sector = CombatBoard.get(mob.m_9236_()).freeSector(target, self);
        if (sector < 0) return null;
        double[] d = CombatBoard.sectorDir(target, sector);
        return new Vec3(d[0], 0.0, d[1]);
    }

    /** Deterministic fallback direction (entity-id bucket) for the standby ring. */
    private Vec3 fallbackRingDir() {
        // Eight directions 45 degrees apart. Bucket 3 gives 135 degrees.
        double angle = (mob.m_19879_() % 8) * (Math.PI / 4.0);
        return new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
    }

    private int closeRepathCd = 0;
    private int closeStuckCheckCd = 0;
    private double closeStuckPrevDist = Double.MAX_VALUE;
    private int closeStuckTicks = 0;
    private int startupStagger = 0;

    /** Series control — combat flow. {@code seriesLeft} = swings remaining in
     *  the current series (0 = none recorded). */
    private int seriesLeft;

    /** After the LAST swing of a series, count down this rest before the next series begins. */
    private static final int MAX_SERIES_REST = 20;
    private static final int BREATHER_TICKS = 10;
    private static final float BREATHER_CHANCE = 0.3f;

    /** Max enemies probed when looking for an uncontested target. */
    private static final int UNCONTESTED_CHECKS = 6;

    private void doAttack(LivingEntity target) {
        // The leap only pays off if the mob is still airborne when the swing fires. Otherwise the
        // pending flag stays set until a plain hit or a landed air swing clears it.
        boolean airAttack = pendingJumpAttack && !mob.m_20096_();
        AttackMove[] chain = AttackMoves.chainFor(mob.m_21205_());
        // Swing combat for mobs with an attack chain that can use it; otherwise a plain vanilla hit.
        if (chain == null || !BodyRules.canUseSwingCombat(mob)) {
            if (BodyRules.canSwing(mob)) {
                mob.m_6674_(net.minecraft.world.InteractionHand.MAIN_HAND);
                mob.m_7327_(target);
                lastHitTick = mob.f_19797_;
            }
            pendingJumpAttack = false;
            attackCooldown = ATTACK_COOLDOWN;
            return;
        }
        // A new length is rolled only once the previous series is used up, so later swings of a
        // series keep the first roll.
        if (seriesLeft <= 0) seriesLeft = rollSeriesLength(chain.length);
        // Swings started in the air from a jump attack get a 1.5x bonus.
        float bonusMult = airAttack ? 1.5f : 1.0f;
        com.alvidor.combat.swing.AttackMove move =
            SwingRegistry.get(mob.m_9236_()).start(mob, target, bonusMult);
        if (move != null) {
            lastHitTick = mob.f_19797_;
            if (airAttack) pendingJumpAttack = false;
            if (seriesLeft > 0) seriesLeft--;
            // Series over: slide aside for 7 ticks; direction by entity id parity.
            if (seriesLeft <= 0) {
                sidestepTicks = 7;
                sidestepDir = (mob.m_19879_() % 2 == 0) ? 1f : -1f;
            }
        }
        // Rhythm: between swings of a series just the move's own ticks; only the LAST swing
        // adds a rest scaled by melee skill.
        if (move == null) attackCooldown = ATTACK_COOLDOWN; // couldn't strike: modest back-off
        else if (seriesLeft > 0) attackCooldown = move.totalTicks;
        else attackCooldown = move.totalTicks + restAfterSeries();
    }

    private int restAfterSeries() {
        // Skill is read on a 0 to 100 scale and clamped to 0..1. Skill 75 gives round(20 * 0.25) =
        // 5 extra ticks, and skill 40 gives 12.
        float f = Mth.m_14036_(EntitySkills.get(mob, KenshiSkill.MELEE_ATTACK) / 100.0F, 0f, 1f);
        int extra = Math.round(MAX_SERIES_REST * (1f - f));
        // Short rests under 10 ticks are raised to 10 on 30% of series ends, so even skilled mobs
        // sometimes pause.
        if (extra < BREATHER_TICKS && mob.m_217043_().m_188501_() < BREATHER_CHANCE) extra = BREATHER_TICKS;
        return extra;
    }

    /** Series length: a per-mob combo chance (0-100) extends the series one swing at a time;
     *  otherwise 60% single swing, 25% partial chain, 15% full chain. */
    private int rollSeriesLength(int chainLen) {
        // A chain of 0 or 1 moves always gives a single swing.
        if (chainLen <= 1) return 1;
        int forced = (mob instanceof KenshiMobBase kmbChance) ? kmbChance.getComboChance() : -1;
        if (forced >= 0) {
            int len = 1;
            while (len < chainLen && mob.m_217043_().m_188503_(100) < forced) len++;
            return len;
        }
        float r = mob.m_217043_().m_188501_();
        if (r < 0.6f) return 1;                                 // one-and-done
        if (r < 0.85f) return 1 + mob.m_217043_().m_188503_(chainLen - 1); // partial
        return chainLen;                                        // full chain
    }

    /** Gap jumps are allowed for Kenshi mobs that aren't wall-walking. */
    private boolean gapJumpAllowed() {
        return mob instanceof KenshiMobBase km && !km.isOnWallWalk();
    }

    private void updateSlotCache() {
        if (mob instanceof KenshiMobBase kmb && kmb.m_9236_() instanceof ServerLevel sl) {
            var ownerOpt = kmb.getOwnerUUID();
            var squadOpt = kmb.getSquadId();
            if (ownerOpt.isPresent() && squadOpt.isPresent()) {
                Squad squad = PlayerSquadData.get(sl).findSquad(ownerOpt.get(), squadOpt.get());
                if (squad != null) {
                    // A mob not listed in its own squad falls back to slot 0 instead of -1.
                    cachedSlotIndex = Math.max(0, squad.getMembers().indexOf(kmb.m_20148_()));
                    cachedTotalSlots = Math.max(1, squad.getMembers().size());
                    return;
                }
            }
        }
        // Non-player: assign slot deterministically by UUID position in the ally set
        int teamId = ((CombatMobEntity) mob).getTeamId();
        // Team 0 mobs skip this and keep their last cached slot values.
        if (teamId != 0) {
            java.util.List<net.minecraft.world.entity.Mob> allies =
                com.alvidor.entity.KenshiTeamRegistry.get(mob.m_9236_()).allies(teamId, (net.minecraft.world.entity.Mob) mob);
            java.util.List<UUID> sorted = new java.util.ArrayList<>();
            for (var a : allies) sorted.add(a.m_20148_());
            // Adding itself guarantees a valid index and a total of at least 1. Sorting by UUID
            // gives allies that see the same set the same order, so their indices differ.
            sorted.add(mob.m_20148_());
            Collections.sort(sorted);
            cachedSlotIndex = sorted.indexOf(mob.m_20148_());
            cachedTotalSlots = sorted.size();
        }
    }

    /** Number of attackers pressing the target, from the shared {@link CombatBoard}. */
    private int countNearbyAttackers(LivingEntity target) {
        if (!(mob instanceof KenshiMobBase self)) return 0;
        return CombatBoard.get(mob.m_9236_()).pressureOn(target, self).attackers;
    }

    /** Find an enemy with slot pressure below the standby cap: enemies within 20 blocks via
     *  the sim index, nearest first, at most UNCONTESTED_CHECKS probes. */
    @Nullable
    private LivingEntity findUncontested() {
        if (!(mob instanceof KenshiMobBase self)) return null;
        int myTeam = ((CombatMobEntity) mob).getTeamId();
        LivingEntity primary = mob.m_5448_();
        List<KenshiMobBase> enemies = new java.util.ArrayList<>();
        double rangeSq = 20.0 * 20.0;
        SimIndex.forEachNear(self, SimIndex.ringFor(20.0), e -> {
            if (e != primary && mob.m_20280_(e) <= rangeSq
                && e.getTeamId() != myTeam && !e.isKnockedOut()) {
                enemies.add(e);
            }
            return true;
        });
        if (enemies.isEmpty()) return null;
        // Sorted by squared distance, so the probe limit applies to the nearest enemies.
        enemies.sort(Comparator.comparingDouble(mob::m_20280_));
        CombatBoard board = CombatBoard.get(mob.m_9236_());
        int checked = 0;
        for (LivingEntity e : enemies) {
            // At most 6 enemies have their pressure queried per call.
            if (++checked > UNCONTESTED_CHECKS) break;
            if (board.pressureOn(e, self).attackers < MAX_MELEE_SLOTS) return e;
        }
        return null;
    }

    /** Navigate to the standby ring: a free sector on the combat board, else straight out
     *  from the target; a dead band stops the jitter dance. */
    private void navigateToStandby(LivingEntity target) {
        Vec3 toMob = mob.m_20182_().m_82546_(target.m_20182_());
        double horiz = toMob.m_165924_();
        Vec3 dir = freeSectorDir(target);
        if (dir == null) {
            // Below half a block the offset is too short for a stable direction, so the id-bucket
            // direction is used instead.
            dir = horiz < 0.5 ? fallbackRingDir() : new Vec3(toMob.f_82479_ / horiz, 0.0, toMob.f_82481_ / horiz);
        }
        Vec3 dest = target.m_20182_().m_82549_(dir.m_82490_(5.5));
        double ringDist = horiz - 5.5;
        // The mob holds anywhere from 4 to 7 blocks out, since the ring is at 5.5 with a 1.5 dead
        // band.
        if (Math.abs(ringDist) <= 1.5) {
            // Close enough — stop to break the oscillation jitter.
            mob.m_21573_().m_26573_();
            mob.m_6858_(false);
        } else {
            // The flag is set only when more than 3 blocks off the ring, that is nearer than 2.5
            // or farther than 8.5.
            mob.m_6858_(ringDist > 3.0);
            mob.m_21573_().m_26519_(dest.f_82479_, dest.f_82480_, dest.f_82481_, 1.0);
        }
    }
}
