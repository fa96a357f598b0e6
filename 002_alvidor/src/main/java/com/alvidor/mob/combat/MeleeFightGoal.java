package com.alvidor.mob.combat;

import com.alvidor.combat.BodyRules;
import com.alvidor.combat.CombatBoard;
import com.alvidor.combat.CombatMath;
import com.alvidor.combat.Woundedness;
import com.alvidor.combat.swing.AttackDir;
import com.alvidor.combat.swing.AttackMove;
import com.alvidor.combat.swing.AttackMoves;
import com.alvidor.combat.swing.BlockDefence;
import com.alvidor.entity.CombatMobEntity;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.AttackDirChoice;
import com.alvidor.entity.ai.HuntMemory;
import com.alvidor.entity.ai.locomotion.CombatMoves;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.entity.ai.sapper.SapperClaims;
import com.alvidor.skills.EntitySkills;
import com.alvidor.skills.KenshiSkill;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.phys.Vec3;

/** MeleeFightGoal — close combat, on foot and in the saddle.
 *  <p>Closes on the target, or on where it was last seen, and runs a fleeing one down by
 *  intercept. When the melee slots around the target are full the mob takes an uncontested foe
 *  or waits on a ring outside the fight. In reach it holds the weapon's spacing band, facing the
 *  foe, and swings in short series through the swing engine: a skill-driven reaction delay
 *  before a series, the move's own length between its swings and a skill-driven rest after it.
 *  A paired {@link DefenceGoal} holds the swing while a parry is up, and its riposte window lets
 *  a skilled fighter strike back at once. Riders leave the steering to {@link MountedMelee}.</p> */
public class MeleeFightGoal<T extends PathfinderMob & CombatMobEntity> extends Goal {

    private final T mob;
    /** The defence goal registered beside this one, or null for a fighter without one. */
    @Nullable private final DefenceGoal<T> guard;
    private final Gait gait = new Gait();
    private final MountedMelee horse = new MountedMelee();
    private final Lead.Escape escape = new Lead.Escape();

    /** What the goal did on its last tick, for {@link #debugState()}. */
    private enum Phase { IDLE, STAGGER, MOUNTED, CLOSE, STANDBY, STRIKE, BACKOFF, SIDESTEP, LOST }
    private Phase phase = Phase.IDLE;

    private int attackCooldown;
    /** Reaction countdown before the first swing of a series; -1 when none is running. */
    private int reactionLeft = -1;
    /** Swings left in the current series; 0 when none is running. */
    private int seriesLeft;
    private int startupStagger;
    private int sidestepTicks;
    private float sidestepDir = 1f;
    private int strafeTicks;
    private float strafeDir = 1f;
    private double lastDist = -1;
    private int swings;

    /** Per-target tracking: when this engagement started and when a swing last went out. */
    @Nullable private LivingEntity trackedTarget;
    private int engageStartTick;
    private int lastHitTick;

    /** No-gain watch: a chase that stops closing in is given up. */
    private int noGainCheckCd;
    private int noGainTicks;
    private double bestDistToTarget = Double.MAX_VALUE;

    /** Standby: park outside the fight while the melee slots on the target are full. */
    private boolean inStandby;
    private int slotScanCd;
    private int cachedActiveNearby;
    private float prevHealthStandby = Float.MAX_VALUE;
    private int hurtCheckCd;
    /** After retaliating, commit — don't bounce back to standby mid-fight. */
    private int retaliateCommitCd;

    /** Jump attack: a leap at the target from short range, the swing landing in the air. */
    private boolean pendingJumpAttack;
    private int jumpCooldown;

    /** Ticks between plain (non-swing) hits, and the back-off after a refused swing. */
    public static final int ATTACK_COOLDOWN = 20;
    private static final int MAX_MELEE_SLOTS = 4;
    private static final double ACTIVE_RADIUS_SQ = 16.0;
    /** Standby ends once the target is this close (squared). */
    private static final double PROVOKE_SQ = 6.25;
    private static final double STANDBY_RADIUS = 5.5;
    /** Spacing band: hold this far inside the weapon's reach. */
    private static final double KEEP_DISTANCE_MARGIN = 0.9;
    /** Max body turn per tick while facing the target. */
    private static final float TURN_DEG_PER_TICK = 18.0f;
    /** Aggression above which a fighter presses in instead of keeping the band. */
    private static final float PRESS_AGGRESSION = 0.7f;
    private static final int UNCONTESTED_CHECKS = 6;
    private static final int NO_GAIN_LIMIT = 200;

    private static final int JUMP_COOLDOWN = 60;
    private static final float JUMP_CHANCE = 0.03f;
    private static final double JUMP_MIN_DIST = 1.8;
    private static final double JUMP_MAX_DIST = 4.5;

    /** The longest series of swings before a rest. */
    private static final int MAX_SERIES = 3;
    /** The rest after a series for an unskilled fighter; a master rests none. */
    private static final int MAX_SERIES_REST = 20;
    private static final int BREATHER_TICKS = 10;
    private static final float BREATHER_CHANCE = 0.3f;
    /** Series length shares: one swing, a partial series, the full series. */
    private static final float SINGLE_SHARE = 0.6f;
    private static final float PARTIAL_SHARE = 0.25f;

    public MeleeFightGoal(T mob, @Nullable DefenceGoal<T> guard) {
        this.mob = mob;
        this.guard = guard;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (!this.mob.m_6084_()) return false;
        // Crossbow holders are the crossbow goal's; it draws a blade itself when pressed.
        if (this.mob.m_21205_().m_41720_() instanceof CrossbowItem) return false;
        LivingEntity target = this.mob.m_5448_();
        if (target == null || !target.m_6084_()) return false;
        if (!this.mob.m_6779_(target)) {
            this.mob.m_6710_(null);
            return false;
        }
        return true;
    }

    @Override
    public boolean m_8045_() {
        if (!this.mob.m_6084_()) return false;
        if (this.mob.m_21205_().m_41720_() instanceof CrossbowItem) return false;
        LivingEntity target = this.mob.m_5448_();
        return target != null && target.m_6084_();
    }

    @Override
    public boolean m_183429_() {
        // Reaction, spacing and the swing cadence are counted in ticks.
        return true;
    }

    @Override
    public void m_8056_() {
        // Combat mode draws the weapon; the swing engine refuses swings until the draw is done.
        this.mob.setCombatMode(true);
        this.attackCooldown = 0;
        this.reactionLeft = -1;
        this.seriesLeft = 0;
        this.sidestepTicks = 0;
        this.strafeTicks = 0;
        // A start delay of 0 to 7 ticks from the mob's id (13 gives 5), so mobs that engage on
        // the same tick don't swing in lockstep.
        this.startupStagger = this.mob.m_19879_() % 8;
        this.retaliateCommitCd = 0;
        this.inStandby = false;
        this.slotScanCd = 0;
        this.horse.reset();
        this.escape.reset();
    }

    @Override
    public void m_8041_() {
        CombatMoves.stop(this.mob);
        this.gait.stop(this.mob);
        this.pendingJumpAttack = false;
        this.jumpCooldown = 0;
        this.sidestepTicks = 0;
        this.inStandby = false;
        this.noGainTicks = 0;
        this.bestDistToTarget = Double.MAX_VALUE;
        this.trackedTarget = null;
        this.phase = Phase.IDLE;
    }

    @Override
    public void m_8037_() {
        LivingEntity target = this.mob.m_5448_();
        if (target == null || !target.m_6084_()) return;
        // Per-target tracking: a new target gets a fresh engagement and a fresh series.
        if (target != this.trackedTarget) {
            this.trackedTarget = target;
            this.engageStartTick = this.mob.f_19797_;
            this.lastHitTick = this.mob.f_19797_;
            this.seriesLeft = 0;
            this.reactionLeft = -1;
        }
        if (this.attackCooldown > 0) this.attackCooldown--;
        if (this.jumpCooldown > 0) this.jumpCooldown--;
        this.mob.m_21563_().m_24960_(target, 30f, 30f);

        // Startup stagger: hold still before engaging.
        if (this.startupStagger > 0) {
            this.startupStagger--;
            this.phase = Phase.STAGGER;
            return;
        }

        // In the saddle the horse routine steers and strikes.
        if (this.mob instanceof KenshiMobBase rider && MountedMelee.riding(this.mob)) {
            this.phase = Phase.MOUNTED;
            this.horse.tick(rider, target);
            return;
        }

        double distSq = this.mob.m_20280_(target);
        double dist = Math.sqrt(distSq);
        this.lastDist = dist;
        boolean canSee = this.mob.m_21574_().m_148306_(target);

        // Close on the last known position while the target is out of sight.
        Vec3 believedPos = target.m_20182_();
        if (this.mob instanceof KenshiMobBase kmb) {
            if (canSee) {
                HuntMemory.saw(kmb, target);
            } else if (!HuntMemory.remembers(kmb, target)) {
                // Hunt over — the trail's cold. Drop the target and stand down.
                this.mob.m_6710_(null);
                this.phase = Phase.LOST;
                return;
            } else {
                BlockPos seen = HuntMemory.believedPos(kmb, target);
                if (seen != null) believedPos = Vec3.m_82512_(seen);
            }
        }

        if (this.gaveUp(target, dist)) return;
        this.retaliate(target);
        if (this.standby(target, distSq)) return;

        // Post-series sidestep: slide perpendicular to the target.
        if (this.sidestepTicks > 0) {
            this.sidestepTicks--;
            this.phase = Phase.SIDESTEP;
            CombatMoves.stop(this.mob);
            Vec3 toTarget = target.m_20182_().m_82546_(this.mob.m_20182_()).m_82541_();
            // (-z, x) is the line turned 90 degrees; sidestepDir picks the side. 0.18 per tick
            // for 7 ticks.
            this.stepFacing(target, new Vec3(-toTarget.f_82481_, 0, toTarget.f_82479_), 0.18 * this.sidestepDir);
            return;
        }

        boolean leaving = this.escape.update(this.mob, target);
        double reachSq = CombatMath.meleeReachSq(this.mob, target);
        // Reach alone is not enough: without sight there is no spacing and no swing, only closing
        // in.
        boolean inStrike = distSq <= reachSq && canSee;
        boolean stunned = BlockDefence.isStunned(this.mob);
        if (stunned) {
            // Stunned — back off, still facing the threat.
            this.phase = Phase.BACKOFF;
            CombatMoves.stop(this.mob);
            this.gait.sprint(this.mob, false);
            this.stepFacing(target, this.mob.m_20182_().m_82546_(target.m_20182_()).m_82541_(), 0.12);
        } else if (inStrike) {
            this.phase = Phase.STRIKE;
            CombatMoves.stop(this.mob);
            this.gait.sprint(this.mob, false);
            this.space(target, distSq, reachSq);
        } else {
            this.phase = Phase.CLOSE;
            this.close(target, dist, believedPos, leaving);
        }

        this.jump(target, dist, canSee);

        // The swing: a parry being held comes first; the reaction delay opens a series.
        boolean guarding = this.guard != null && this.guard.guarding();
        if (!stunned && canSee && this.attackCooldown == 0 && !guarding && !this.mob.m_21254_()
                && Lead.reaches(this.mob, target, hitTicks(this.mob), reachSq, leaving)) {
            // Mid-series, or punishing out of a parry, the swing goes without the delay.
            boolean riposte = this.guard != null && this.guard.riposte()
                    && CombatSense.attackFrom(this.mob, CombatSense.PUNISH_FROM);
            if (this.seriesLeft > 0 || riposte) this.reactionLeft = 0;
            if (this.reactionLeft < 0) {
                this.reactionLeft = Reaction.jittered(this.mob, KenshiSkill.MELEE_ATTACK);
            } else if (this.reactionLeft == 0) {
                this.swing(target);
                this.reactionLeft = -1;
            } else {
                this.reactionLeft--;
            }
        } else if (!guarding) {
            // Leaving reach, losing sight or cooling down cancels the delay, so coming back
            // rolls a new one. A held parry only pauses it.
            this.reactionLeft = -1;
        }
    }

    // =========================================================================
    //  MOVEMENT
    // =========================================================================

    /** Close in: straight at where the target is believed to be, or ahead of a fleeing one. */
    private void close(LivingEntity target, double dist, Vec3 believedPos, boolean leaving) {
        Vec3 aim = leaving ? Lead.intercept(this.mob, target) : believedPos;
        if (this.mob.m_20202_() == null && dist > 3.5 && this.mob instanceof KenshiMobBase self) {
            // Spread out around the target: head for the least crowded side, at reach.
            int sector = CombatBoard.get(this.mob.m_9236_()).freeSector(target, self);
            if (sector >= 0 && !leaving) {
                double[] d = CombatBoard.sectorDir(target, sector);
                aim = believedPos.m_82520_(d[0] * 1.5, 0.0, d[1] * 1.5);
            }
        }
        // Swimmers steer toward the target's height; on land the mob keeps its own.
        double ty = this.mob instanceof KenshiMobBase km && km.swimMode() ? aim.f_82480_ : this.mob.m_20186_();
        CombatMoves.move(this.mob, new MoveIntent(new Vec3(aim.f_82479_, ty, aim.f_82481_), Urgency.COMBAT, 1.3)
                .withGapJump(this.gapJumpAllowed()));
        this.gait.sprint(this.mob, dist > 3.0);
    }

    /**
     * In reach: keep the spacing band, facing the target. Skilled fighters step out of a crowding
     * foe and circle while the next swing is not ready; everyone else presses in.
     */
    private void space(LivingEntity target, double distSq, double reachSq) {
        double keep = Math.max(1.6, Math.sqrt(reachSq) - KEEP_DISTANCE_MARGIN);
        double keepSq = keep * keep;
        boolean pressing = this.mob instanceof KenshiMobBase kmb && Mind.aggression(kmb) > PRESS_AGGRESSION;
        Vec3 toTarget = target.m_20182_().m_82546_(this.mob.m_20182_()).m_82541_();
        if (distSq < keepSq && !pressing && CombatSense.attackFrom(this.mob, CombatSense.KEEP_OUT_FROM)) {
            this.stepFacing(target, toTarget, -0.09);
        } else if (this.attackCooldown > 0 && CombatSense.attackFrom(this.mob, CombatSense.STRAFE_FROM)) {
            // Circle while the next swing is not ready; the side flips every 20 to 39 ticks.
            if (--this.strafeTicks <= 0) {
                this.strafeTicks = 20 + this.mob.m_217043_().m_188503_(20);
                this.strafeDir = this.mob.m_217043_().m_188499_() ? 1f : -1f;
            }
            this.stepFacing(target, new Vec3(-toTarget.f_82481_, 0, toTarget.f_82479_), 0.06 * this.strafeDir);
        } else if (distSq > keepSq) {
            this.stepFacing(target, toTarget, 0.09);
        } else {
            this.faceTarget(target);
        }
    }

    /** One horizontal push of {@code speed} along {@code dir}, turning to keep facing the target. */
    private void stepFacing(LivingEntity target, Vec3 dir, double speed) {
        // Cancel any pending move so the push alone moves the body.
        this.mob.m_21566_().m_6849_(this.mob.m_20185_(), this.mob.m_20186_(), this.mob.m_20189_(), 0.0);
        this.faceTarget(target);
        speed *= BodyRules.speedMult(this.mob);
        if (dir.m_82556_() > 1.0e-6) {
            this.mob.m_20256_(this.mob.m_20184_().m_82520_(dir.f_82479_ * speed, 0, dir.f_82481_ * speed));
        }
    }

    /** Turn the body at most {@link #TURN_DEG_PER_TICK} toward the target; body and head turn together. */
    private void faceTarget(LivingEntity target) {
        double dx = target.m_20185_() - this.mob.m_20185_();
        double dz = target.m_20189_() - this.mob.m_20189_();
        if (dx * dx + dz * dz < 1.0e-6) return; // on top of it: no meaningful direction
        float wanted = (float) (Mth.m_14136_(dz, dx) * (180.0 / Math.PI)) - 90.0f;
        float yaw = Mth.m_14148_(this.mob.m_146908_(), wanted, TURN_DEG_PER_TICK);
        this.mob.m_146922_(yaw);
        this.mob.f_20883_ = yaw;
        this.mob.f_20885_ = yaw;
    }

    /** Occasionally leap at the target from short range; the next swing then lands in the air. */
    private void jump(LivingEntity target, double dist, boolean canSee) {
        if (this.mob.m_20202_() == null && canSee && this.mob.m_20096_() && dist > JUMP_MIN_DIST
                && dist <= JUMP_MAX_DIST && this.jumpCooldown == 0 && !this.mob.isCrawling()
                && !this.mob.isKnockedOut() && this.mob.m_217043_().m_188501_() < JUMP_CHANCE) {
            this.mob.m_21569_().m_24901_();
            this.pendingJumpAttack = true;
            // The next leap waits 60 ticks plus a random extra, so jumps don't cluster.
            this.jumpCooldown = JUMP_COOLDOWN + this.mob.m_217043_().m_188503_(100);
        }
    }

    /** Gap jumps are allowed for Kenshi mobs that aren't wall-walking. */
    private boolean gapJumpAllowed() {
        return this.mob instanceof KenshiMobBase km && !km.isOnWallWalk();
    }

    // =========================================================================
    //  THE SWING
    // =========================================================================

    private void swing(LivingEntity target) {
        // The leap only pays off if the mob is still airborne when the swing goes out.
        boolean airAttack = this.pendingJumpAttack && !this.mob.m_20096_();
        if (!BodyRules.canUseSwingCombat(this.mob)) {
            // No swing combat (crawling, deep water, a bad pose): a plain hit if the arm allows.
            if (BodyRules.canSwing(this.mob)) {
                this.mob.m_6674_(InteractionHand.MAIN_HAND);
                this.mob.m_7327_(target);
                this.lastHitTick = this.mob.f_19797_;
                this.swings++;
            }
            this.pendingJumpAttack = false;
            this.attackCooldown = ATTACK_COOLDOWN;
            return;
        }
        // A new length is rolled only once the previous series is used up.
        if (this.seriesLeft <= 0) this.seriesLeft = rollSeriesLength(this.mob.m_217043_());
        // Swings started in the air from a jump attack get a 1.5x bonus.
        AttackMove move = CombatInput.attack(this.mob, target, AttackDirChoice.pick(this.mob, target),
                airAttack ? 1.5f : 1.0f);
        if (move == null) {
            // Refused (still drawing, busy, arm out): a modest back-off, the series kept.
            this.attackCooldown = ATTACK_COOLDOWN;
            return;
        }
        this.lastHitTick = this.mob.f_19797_;
        this.swings++;
        this.pendingJumpAttack = false;
        this.seriesLeft--;
        if (this.seriesLeft > 0) {
            // Between swings of a series, just the move's own ticks.
            this.attackCooldown = move.totalTicks;
            return;
        }
        // Series over: the rest, and a slide aside for 7 ticks; the side by entity id parity.
        this.attackCooldown = move.totalTicks + restTicks(EntitySkills.get(this.mob, KenshiSkill.MELEE_ATTACK),
                this.mob.m_217043_());
        if (this.mob.m_20202_() == null) {
            this.sidestepTicks = 7;
            this.sidestepDir = (this.mob.m_19879_() % 2 == 0) ? 1f : -1f;
        }
    }

    /** Ticks until a swing lands: the first hit window of the main-hand swing, 13 without one. */
    private static int hitTicks(LivingEntity mob) {
        AttackMove armed = AttackMoves.moveFor(mob, mob.m_21205_(), AttackDir.RIGHT);
        return armed != null && armed.windows.length > 0 ? armed.windows[0].from : 13;
    }

    /** Series length: 60% a single swing, 25% a partial series, 15% the full series. */
    static int rollSeriesLength(RandomSource rng) {
        float r = rng.m_188501_();
        if (r < SINGLE_SHARE) return 1;
        if (r < SINGLE_SHARE + PARTIAL_SHARE) return 1 + rng.m_188503_(MAX_SERIES - 1);
        return MAX_SERIES;
    }

    /** The mean series length of {@link #rollSeriesLength}. */
    private static double meanSeries() {
        // A partial series is 1 + nextInt(MAX_SERIES - 1): its mean is 1 + (MAX_SERIES - 2) / 2.
        return SINGLE_SHARE + PARTIAL_SHARE * (1.0 + (MAX_SERIES - 2) / 2.0)
                + (1f - SINGLE_SHARE - PARTIAL_SHARE) * MAX_SERIES;
    }

    /** The skill part of the rest after a series: {@link #MAX_SERIES_REST} at skill 0, none at 100. */
    private static int baseRest(int skill) {
        // Skill 75 gives round(20 * 0.25) = 5 ticks, skill 40 gives 12.
        float f = Mth.m_14036_(skill / 100.0F, 0f, 1f);
        return Math.round(MAX_SERIES_REST * (1f - f));
    }

    /** The rest after a series. Rests under a breather are raised to one on 30% of series ends. */
    static int restTicks(int skill, RandomSource rng) {
        int extra = baseRest(skill);
        if (extra < BREATHER_TICKS && rng.m_188501_() < BREATHER_CHANCE) extra = BREATHER_TICKS;
        return extra;
    }

    /**
     * The mean rest per swing for a melee attack skill: the expected rest after a series spread
     * over the expected series length.
     */
    public static double meanRest(int skill) {
        int extra = baseRest(skill);
        double rest = extra < BREATHER_TICKS ? extra + BREATHER_CHANCE * (BREATHER_TICKS - extra) : extra;
        return rest / meanSeries();
    }

    // =========================================================================
    //  TARGET KEEPING
    // =========================================================================

    /**
     * No-gain watch: a chase beyond 6 blocks that has not closed by a block for 200 ticks marks
     * the target unreachable for 200 ticks and drops it. Returns true when it did.
     */
    private boolean gaveUp(LivingEntity target, double dist) {
        if (dist <= 6) {
            // Close enough that progress no longer counts; reset so far-then-close doesn't trip
            // unreachable on re-engage.
            this.noGainTicks = 0;
            this.bestDistToTarget = Double.MAX_VALUE;
            return false;
        }
        if (--this.noGainCheckCd > 0) return false;
        this.noGainCheckCd = 20;
        // The first check after a reset always counts as a gain, since the best starts at
        // MAX_VALUE. After that, progress must beat the best by more than a block.
        if (dist < this.bestDistToTarget - 1) {
            this.bestDistToTarget = dist;
            this.noGainTicks = 0;
        } else {
            this.noGainTicks += 20;
        }
        // Someone else digging toward the target keeps us back legitimately.
        if (this.noGainTicks > NO_GAIN_LIMIT && SapperClaims.someoneElseDigging(
                target.m_20148_(), this.mob.m_20148_(), this.mob.m_9236_().m_46467_())) {
            this.noGainTicks = 0;
        }
        if (this.noGainTicks > NO_GAIN_LIMIT && this.mob instanceof KenshiMobBase kmb) {
            kmb.unreachableId = target.m_19879_();
            kmb.unreachableUntil = this.mob.f_19797_ + 200;
            this.mob.m_6710_(null);
            this.noGainTicks = 0;
            this.bestDistToTarget = Double.MAX_VALUE;
            this.phase = Phase.LOST;
            return true;
        }
        return false;
    }

    /** Every 5 ticks, switch to a nearby combatant that hurt us. */
    private void retaliate(LivingEntity target) {
        if (--this.hurtCheckCd <= 0) {
            this.hurtCheckCd = 5;
            LivingEntity attacker = this.mob.m_21188_();
            // While the 40-tick commit runs, retaliation can't retarget again.
            if (this.retaliateCommitCd == 0 && attacker != null && attacker != target
                    && attacker.m_6084_() && this.mob.m_20270_(attacker) < 6 && attacker instanceof CombatMobEntity
                    && this.mob.m_6779_(attacker)) {
                this.mob.m_6710_(attacker);
                this.inStandby = false;
                this.retaliateCommitCd = 40;
            }
        }
        if (this.retaliateCommitCd > 0) this.retaliateCommitCd--;
    }

    /**
     * Slot gate: once the melee slots on the target are taken, the excess take an uncontested foe
     * or park outside and rotate in as a slot frees. Teamless mobs and all-in siege mobs attack
     * directly. Returns true while the mob stands by.
     */
    private boolean standby(LivingEntity target, double distSq) {
        if (!(this.mob instanceof KenshiMobBase self) || self.siege().allIn()
                || this.mob.getTeamId() == 0 || this.retaliateCommitCd != 0) {
            this.inStandby = false;
            return false;
        }
        if (--this.slotScanCd <= 0) {
            this.slotScanCd = 5;
            this.cachedActiveNearby = CombatBoard.get(this.mob.m_9236_()).pressureOn(target, self).attackers;
        }
        if (this.inStandby) {
            // Release when a slot frees, the target comes close, or we take damage.
            float curHp = Woundedness.condition(this.mob);
            boolean damaged = curHp < this.prevHealthStandby - 0.01f;
            this.prevHealthStandby = curHp;
            if (this.cachedActiveNearby < MAX_MELEE_SLOTS || distSq <= ACTIVE_RADIUS_SQ
                    || distSq <= PROVOKE_SQ || damaged) {
                this.inStandby = false;
            }
        } else if (distSq > ACTIVE_RADIUS_SQ && this.cachedActiveNearby >= MAX_MELEE_SLOTS) {
            // No free slot — take any uncontested enemy before settling for standby.
            LivingEntity secondary = this.findUncontested(self);
            if (secondary != null) {
                this.mob.m_6710_(secondary);
                this.slotScanCd = 0;
                return true; // engage the new target next tick
            }
            this.inStandby = true;
            this.prevHealthStandby = Woundedness.condition(this.mob);
        }
        if (!this.inStandby) return false;
        this.phase = Phase.STANDBY;
        this.navigateToStandby(target);
        return true;
    }

    /** Enemies within 20 blocks, nearest first, at most {@link #UNCONTESTED_CHECKS} probed. */
    @Nullable
    private LivingEntity findUncontested(KenshiMobBase self) {
        int myTeam = this.mob.getTeamId();
        LivingEntity primary = this.mob.m_5448_();
        List<KenshiMobBase> enemies = new ArrayList<>();
        double rangeSq = 20.0 * 20.0;
        com.alvidor.mob.Near.each(self, 20.0, e -> {
            if (e != primary && this.mob.m_20280_(e) <= rangeSq && e.getTeamId() != myTeam
                    && !e.isKnockedOut() && this.mob.m_6779_(e)) {
                enemies.add(e);
            }
            return true;
        });
        if (enemies.isEmpty()) return null;
        enemies.sort(Comparator.comparingDouble(this.mob::m_20280_));
        CombatBoard board = CombatBoard.get(this.mob.m_9236_());
        int checked = 0;
        for (LivingEntity e : enemies) {
            if (++checked > UNCONTESTED_CHECKS) break;
            if (board.pressureOn(e, self).attackers < MAX_MELEE_SLOTS) return e;
        }
        return null;
    }

    /** To the standby ring: a free sector on the combat board, else straight out from the target. */
    private void navigateToStandby(LivingEntity target) {
        Vec3 toMob = this.mob.m_20182_().m_82546_(target.m_20182_());
        double horiz = toMob.m_165924_();
        Vec3 dir = null;
        if (this.mob instanceof KenshiMobBase self) {
            int sector = CombatBoard.get(this.mob.m_9236_()).freeSector(target, self);
            if (sector >= 0) {
                double[] d = CombatBoard.sectorDir(target, sector);
                dir = new Vec3(d[0], 0.0, d[1]);
            }
        }
        if (dir == null) {
            // Below half a block the offset gives no stable direction, so an id bucket picks one
            // of eight.
            double angle = (this.mob.m_19879_() % 8) * (Math.PI / 4.0);
            dir = horiz < 0.5 ? new Vec3(Math.cos(angle), 0.0, Math.sin(angle))
                    : new Vec3(toMob.f_82479_ / horiz, 0.0, toMob.f_82481_ / horiz);
        }
        double ringDist = horiz - STANDBY_RADIUS;
        // A dead band of 1.5 either side of the ring stops the jitter dance.
        if (Math.abs(ringDist) <= 1.5) {
            CombatMoves.hold(this.mob);
            this.gait.sprint(this.mob, false);
        } else {
            Vec3 dest = target.m_20182_().m_82549_(dir.m_82490_(STANDBY_RADIUS));
            this.gait.sprint(this.mob, ringDist > 3.0);
            CombatMoves.move(this.mob, new MoveIntent(dest, Urgency.COMBAT, 1.0));
        }
    }

    /** One line on what the goal is doing, for the duel and soak logs. */
    public String debugState() {
        return String.format(Locale.ROOT,
                "%s d=%.2f кд=%d реакция=%d серия=%d замахов=%d в бою=%d без удара=%d очередь=%s(%d) без сближения=%d",
                this.phase, this.lastDist, this.attackCooldown, this.reactionLeft, this.seriesLeft,
                this.swings, this.mob.f_19797_ - this.engageStartTick, this.mob.f_19797_ - this.lastHitTick,
                this.inStandby, this.cachedActiveNearby, this.noGainTicks);
    }
}
