package com.alvidor.mob.combat;

import com.alvidor.combat.swing.AttackMove;
import com.alvidor.entity.CombatMobEntity;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.CombatMoves;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.item.crossbow.KenshiCrossbowItem;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;

/** CrossbowFightGoal — ranged fighting with a crossbow.
 *  <p>Holds still while the volley charges and looses, advances when out of range or
 *  without line of sight, and sidesteps when a non-hostile body blocks the line.
 *  Post holders and line holders shoot from where they stand with a solved siege aim;
 *  mounted shooters leave the steering to the horse archer routine. When beaten up at
 *  close range, or alone without melee allies, the bow is stowed and a blade drawn.</p> */
public class CrossbowFightGoal<T extends Monster & CombatMobEntity> extends Goal {

    private final T mob;
    // mounted shooting: the horse archer routine steers while this goal charges and looses
    private final MountedRanged horseArcher = new MountedRanged();
    private final Gait gait = new Gait();
    @Nullable private LivingEntity target;
    private int chargeTicks;
    private int cooldown;
    private int noLosTicks;
    private int sidestepCd;
    private int meleeCd;
    private int lineCheckCd;
    private boolean lineBlocked;
    @Nullable private net.minecraft.world.phys.Vec3 siegeAimDir;
    /** The crossbow stowed while a melee blade is drawn. */
    @Nullable private ItemStack stowedBow;
    /**
     * Starts at -1 so the first hurt timestamp read is always treated as new.
     */
    private int lastHurtTs = -1;
    private int beatenHits;
    private long beatenWindowEnd;

    private static final double SIEGE_DIST = 200.0;
    private static final float FACE_DEG = 20f;
    private static final float TURN_DEG_PER_TICK = 15f;
    private static final float SADDLE_ARC_DEG = 110f;
    private static final int NO_LOS_ADVANCE = 20;
    private static final double MELEE_ENGAGE_DIST = 2.5;
    private static final double MELEE_RETREAT_DIST = 8.0;
    private static final int BEATEN_HITS = 3;
    private static final int BEATEN_WINDOW = 200;

    public CrossbowFightGoal(T mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (!this.mob.m_6084_()) return false;
        this.target = this.mob.m_5448_();
        // a mob still on its way to its siege post leaves the march to other goals
        return this.target != null && this.target.m_6084_()
                && com.alvidor.combat.BoltSupply.keepsCrossbow(this.mob)
                && !stillMarchingToPost();
    }

    @Override
    public boolean m_8045_() {
        if (!this.mob.m_6084_()) return false;
        this.target = this.mob.m_5448_();
        if (this.target == null || !this.target.m_6084_() || stillMarchingToPost()) return false;
        // while the bow is stowed for melee the goal keeps running even without a crossbow in hand
        return this.stowedBow != null || com.alvidor.combat.BoltSupply.keepsCrossbow(this.mob);
    }

    /** True while a KenshiMobBase with a siege hold position is more than 2 blocks away from it.
     *  Other bodies have no post. */
    private boolean stillMarchingToPost() {
        if (this.mob instanceof KenshiMobBase kmb) {
            net.minecraft.core.BlockPos p = kmb.siege().holdPos();
            // Squared distance to the block centre; 4.0 means more than 2 blocks away.
            return p != null && this.mob.m_20275_(p.m_123341_() + 0.5, p.m_123342_(),
                    p.m_123343_() + 0.5) > 4.0;
        }
        return false;
    }

    @Override
    public void m_8056_() {
        this.chargeTicks = 0;
        this.cooldown = 0;
        this.noLosTicks = 0;
        this.siegeAimDir = null;
        this.beatenHits = 0;
        // clear any stale holster lock
        this.mob.setForceHolster(false);
    }

    @Override
    public void m_8041_() {
        if (this.mob.m_6117_()
                && this.mob.m_21211_().m_41720_() instanceof KenshiCrossbowItem) {
            this.mob.m_5810_(); // never leave a volley half-charged in hand
        }
        this.chargeTicks = 0;
        this.cooldown = 0;
        this.siegeAimDir = null;
        restoreBow();
        this.gait.stop(this.mob);
        hold();
    }

    private void hold() {
        CombatMoves.hold(this.mob);
    }

    @Override
    public void m_8037_() {
        if (this.target == null || !this.target.m_6084_()) return;
        double dist = this.mob.m_20270_(this.target);
        boolean los = this.mob.m_21574_().m_148306_(this.target);
        // Counts consecutive ticks without sight; any tick with sight resets it to 0.
        this.noLosTicks = los ? 0 : this.noLosTicks + 1;
        if (this.cooldown > 0) this.cooldown--;
        if (this.sidestepCd > 0) this.sidestepCd--;
        if (this.meleeCd > 0) this.meleeCd--;
        // rays are not free — re-test the firing line every 4 ticks, not every tick
        if (--this.lineCheckCd <= 0) {
            this.lineCheckCd = 4;
            // Only tested with sight; without it the line counts as unblocked.
            this.lineBlocked = los && blockerInLine() != null;
        }

        // a mob with a siege post or holding the squad line shoots from where it stands
        if (this.mob instanceof com.alvidor.entity.KenshiMobBase kmb
                && (kmb.siege().holdPos() != null
                    || com.alvidor.squad.SquadAiConfig.holdsLine(kmb))) {
            // Posts and held lines take priority over the mounted and melee branches.
            tickPost(dist);
            return;
        }

        // mounted: the horse archer routine steers, shots only within the saddle arc
        if (this.mob instanceof com.alvidor.entity.KenshiMobBase rider
                && MountedMelee.riding(this.mob)) {
            this.mob.m_21563_().m_24960_(this.target, 30f, 30f);
            this.horseArcher.tick(rider, this.target, dist);
            // Shots are held back outside the saddle arc even with sight.
            charge(dist, los && inSaddleArc());
            return;
        }

        if (checkMelee(dist)) {
            tickMelee(dist);
            return;
        }

        this.mob.m_21563_().m_24960_(this.target, 30f, 30f);
        // too close: back away slowly while facing the target, jab when it is within reach
        if (dist < 5.0) {
            CombatMoves.stop(this.mob);
            this.gait.sprint(this.mob, false);
            // Unit vector from target to shooter, so the push moves it straight away at 0.09.
            stepFacing(this.mob.m_20182_().m_82546_(this.target.m_20182_()).m_82541_(), 0.09);
            if (dist < 2.2 && this.meleeCd == 0) {
                this.meleeCd = 20;
                com.alvidor.mob.combat.CombatInput.attack(this.mob, this.target,
                        com.alvidor.entity.ai.AttackDirChoice.pick(this.mob, this.target), 1f);
            }
        } else if (dist > Volley.maxDist(this.mob) || this.noLosTicks > NO_LOS_ADVANCE) {
            this.gait.sprint(this.mob, false);
            CombatMoves.move(this.mob,
                    new MoveIntent(this.target.m_20182_(), Urgency.COMBAT, 1.0)
                            .withGapJump(true));
            // Advancing bleeds the charge by 2 per tick instead of resetting it, so a brief
            // advance keeps part of the draw.
            this.chargeTicks = Math.max(0, this.chargeTicks - 2);
        } else {
            CombatMoves.stop(this.mob);
            this.gait.sprint(this.mob, false);
            face(this.target.m_20182_());
            // A blocked line triggers at most one sidestep every 30 ticks.
            if (this.sidestepCd == 0 && this.lineBlocked) sidestep();
        }
        charge(dist, los && facing(this.target.m_20182_()));
    }

    /** Draw-and-loose: fills while ready, drains by two per tick otherwise. */
    private void charge(double dist, boolean ready) {
        // A reload or a non-crossbow main hand resets the charge outright instead of draining it.
        if (this.cooldown > 0 || !(this.mob.m_21205_().m_41720_() instanceof CrossbowItem)) {
            this.chargeTicks = 0;
            return;
        }
        if (ready && !(dist > Volley.maxDist(this.mob)) && !this.lineBlocked) {
            if (++this.chargeTicks >= Volley.chargeTicks(this.mob)) {
                // charge only fires within Volley.maxDist, so arcShot's range test never passes
                // from here; the arc comes only from the besieged check.
                Volley.fire(this.mob, this.target, arcShot(dist));
                this.chargeTicks = 0;
                this.cooldown = Volley.startReload(this.mob);
            }
        } else this.chargeTicks = Math.max(0, this.chargeTicks - 2);
    }

    /** High arc beyond the flat range or when shooting from a besieged position. */
    private boolean arcShot(double dist) {
        if (this.mob.m_9236_() instanceof ServerLevel level) {
            if (dist > Volley.maxDist(this.mob)) return true;
            return com.alvidor.war.siege.Besieged.under(level, this.mob.m_20183_(), 200);
        }
        return false;
    }

    /** Post holder: no repositioning, aim solved for the siege shot and held through the charge. */
    private void tickPost(double dist) {
        restoreBow(); // a drawn blade goes back for the bow at the post
        hold();
        this.gait.sprint(this.mob, false);
        // damp horizontal drift, never push upward
        net.minecraft.world.phys.Vec3 v = this.mob.m_20184_();
        // Keeps 20% of horizontal speed each tick; vertical speed is kept only when falling.
        this.mob.m_20334_(v.f_82479_ * 0.2, Math.min(0.0, v.f_82480_), v.f_82481_ * 0.2);
        // Reloading, a target beyond 200 blocks or no bolts all mean no shot this tick.
        if (this.cooldown != 0 || dist > SIEGE_DIST
                || !com.alvidor.combat.BoltSupply.has(this.mob)) {
            // no shot available: no aim held, no charge — jab at anything in reach
            this.mob.m_21563_().m_24960_(this.target, 30f, 30f);
            this.chargeTicks = 0;
            this.siegeAimDir = null;
            if (dist < MELEE_ENGAGE_DIST && this.meleeCd == 0) {
                this.meleeCd = 20;
                com.alvidor.mob.combat.CombatInput.attack(this.mob, this.target,
                        com.alvidor.entity.ai.AttackDirChoice.pick(this.mob, this.target), 1f);
            }
            return;
        }
        // aim is solved once at the start of a charge and held until the shot
        if (this.chargeTicks == 0 || this.siegeAimDir == null) {
            // A fresh solve happens only at the start of a charge, or after a failed solve.
            this.siegeAimDir = Volley.solveSiege(this.mob, this.target);
        }
        if (this.siegeAimDir == null) {
            // no solution: keep looking at the target and let the charge drain
            this.mob.m_21563_().m_24960_(this.target, 30f, 30f);
            this.chargeTicks = Math.max(0, this.chargeTicks - 2);
            return;
        }
        // A point 20 blocks along the aim from the eyes, so look control and body turn both have a
        // position to track.
        net.minecraft.world.phys.Vec3 look = this.mob.m_146892_().m_82549_(this.siegeAimDir.m_82490_(20.0));
        this.mob.m_21563_().m_24950_(look.f_82479_, look.f_82480_, look.f_82481_, 30f, 30f);
        face(look);
        if (++this.chargeTicks >= Volley.chargeTicks(this.mob)) {
            Volley.fireSiege(this.mob, this.siegeAimDir);
            // Clearing the aim forces a new solve for the next charge.
            this.siegeAimDir = null;
            this.chargeTicks = 0;
            this.cooldown = Volley.startReload(this.mob);
        }
    }

    /** Decides whether the fight goes to melee. Counts close hits from an attacker without a
     *  crossbow; enough of them inside the window make that attacker the target. Returns true
     *  while melee owns the fight. */
    private boolean checkMelee(double dist) {
        @Nullable LivingEntity beater = this.mob.m_21188_();
        int ts = this.mob.m_21213_();
        // The timestamp stays the same across ticks, so each hurt event is counted once.
        if (ts != this.lastHurtTs) {
            this.lastHurtTs = ts;
            // Only hits from within 6 blocks by an attacker not holding a crossbow count.
            if (beater != null && beater.m_6084_() && this.mob.m_20270_(beater) < 6.0f
                    && !(beater.m_21205_().m_41720_() instanceof CrossbowItem)) {
                long now = this.mob.m_9236_().m_46467_();
                if (now > this.beatenWindowEnd) this.beatenHits = 0;
                // Each counted hit extends the window by 200 ticks. Hits at ticks 0, 150 and 300
                // all count (windows end 200, 350); a next hit after 350 resets the count to 1.
                this.beatenWindowEnd = now + BEATEN_WINDOW;
                // Retargets only once the third hit lands, the beater is not already the target
                // and the mob's attack check allows it.
                if (++this.beatenHits >= BEATEN_HITS && beater != this.target
                        && this.mob.m_6779_(beater)) {
                    this.mob.m_6710_(beater);
                    this.target = beater;
                    // Distance is taken to the new target so the melee decision below uses it.
                    dist = this.mob.m_20270_(beater);
                }
            }
        }
        // Beaten only while the window is still open.
        boolean beaten = this.beatenHits >= BEATEN_HITS
                && this.mob.m_9236_().m_46467_() <= this.beatenWindowEnd;

        if (this.stowedBow != null) {
            // hysteresis: the blade stays out until the target is past the retreat distance
            if (dist > MELEE_RETREAT_DIST) { restoreBow(); this.beatenHits = 0; return false; }
            return true;
        }
        // The blade is drawn at 2.5 blocks or closer and stowed only past 8, so the mob does not
        // flip between weapons around one distance.
        if (!(dist > MELEE_ENGAGE_DIST) && (beaten || meleeAlliesNear() == 0)) {
            drawMelee();
            return true;
        }
        return false;
    }

    /** Close in, face, and swing while in reach. */
    private void tickMelee(double dist) {
        this.mob.m_21563_().m_24960_(this.target, 30f, 30f);
        face(this.target.m_20182_());
        // Sprints only while more than 3 blocks away.
        this.gait.sprint(this.mob, dist > 3.0);
        double reachSq = com.alvidor.combat.CombatMath.meleeReachSq(this.mob, this.target);
        if (this.mob.m_20280_(this.target) > reachSq) {
            CombatMoves.move(this.mob,
                    new MoveIntent(this.target.m_20182_(), Urgency.COMBAT, 1.2));
        } else {
            CombatMoves.stop(this.mob);
        }
        // swing only in reach and with line of sight
        if (this.meleeCd == 0 && this.mob.m_20280_(this.target) <= reachSq
                && this.mob.m_21574_().m_148306_(this.target)) {
            // A 14-tick swing gives a 20-tick cooldown; a refused swing falls back to 20.
            AttackMove move = com.alvidor.mob.combat.CombatInput.attack(this.mob, this.target,
                    com.alvidor.entity.ai.AttackDirChoice.pick(this.mob, this.target), 1f);
            // the swing's own length sets the cadence
            this.meleeCd = move != null ? move.totalTicks + 6 : 20;
        }
    }

    /** Stow the bow and put a blade from the personal inventory in the main hand. */
    private void drawMelee() {
        if (this.mob instanceof com.alvidor.entity.KenshiMobBase kmb) {
            this.chargeTicks = 0;
            if (this.mob.m_6117_()) {
                this.mob.m_5810_();
            }
            // The held bow is copied before the slot is replaced. With no blade in the inventory
            // the main hand is left empty.
            this.stowedBow = this.mob.m_21205_().m_41777_();
            this.mob.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                    takeKenshiBlade(kmb.getPersonalInventory()));
        }
    }

    /** Take one KenshiWeaponItem out of the inventory, or an empty stack if there is none. */
    private static net.minecraft.world.item.ItemStack takeKenshiBlade(net.minecraft.world.SimpleContainer inv) {
        for (int i = 0; i < inv.m_6643_(); i++) {
            net.minecraft.world.item.ItemStack s = inv.m_8020_(i);
            if (s.m_41720_() instanceof com.alvidor.item.KenshiWeaponItem) {
                // Takes one item off the stack; the rest stays in the slot.
                return inv.m_7407_(i, 1);
            }
        }
        return net.minecraft.world.item.ItemStack.f_41583_;
    }

    /** Put the held blade back in the inventory and return the stowed bow to the main hand,
     *  or to the inventory when the main hand can't hold it. */
    private void restoreBow() {
        if (this.stowedBow == null) return;
        net.minecraft.world.item.ItemStack held = this.mob.m_21205_();
        if (this.mob instanceof com.alvidor.entity.KenshiMobBase kmb) {
            // The blade goes back to the inventory first so the main hand is free for the bow.
            net.minecraft.world.item.ItemStack rest = held.m_41619_() ? held : kmb.getPersonalInventory().m_19173_(held);
            if (!rest.m_41619_()) this.mob.m_19983_(rest);
            if (com.alvidor.combat.limb.WeaponArm.canHoldMain(this.mob)) {
                this.mob.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, this.stowedBow);
            } else {
                this.mob.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                        net.minecraft.world.item.ItemStack.f_41583_);
                net.minecraft.world.item.ItemStack left = kmb.getPersonalInventory().m_19173_(this.stowedBow);
                if (!left.m_41619_()) this.mob.m_19983_(left);
            }
        }
        // Cleared in every case, so m_8045_ falls back to the crossbow check.
        this.stowedBow = null;
    }

    /** Conscious teammates within 25 blocks not holding a crossbow. */
    private int meleeAlliesNear() {
        int team = this.mob.getTeamId();
        if (team == 0 || !(this.mob instanceof com.alvidor.entity.KenshiMobBase self)) {
            // MAX_VALUE is never 0, so a teamless shooter only draws a blade when beaten.
            return Integer.MAX_VALUE; // no team: never counts as alone
        }
        int[] count = {0};
        com.alvidor.mob.Near.team(self, 25.0, team, e -> {
            // 625 is 25 squared, matching the search radius; the team id is re-checked on each
            // candidate.
            if (e.getTeamId() == team && this.mob.m_20280_(e) <= 625.0 && !e.isKnockedOut()
                    && !(e.m_21205_().m_41720_() instanceof CrossbowItem)) count[0]++;
            return true;
        });
        return count[0];
    }

    private float yawTo(net.minecraft.world.phys.Vec3 at) {
        // atan2 of dz, dx in degrees minus 90 gives yaw with 0 facing +z. A target straight along
        // +z gives 90 - 90 = 0.
        return (float) (net.minecraft.util.Mth.m_14136_(at.f_82481_ - this.mob.m_20189_(),
                at.f_82479_ - this.mob.m_20185_()) * (180.0 / Math.PI)) - 90.0f;
    }

    private void face(net.minecraft.world.phys.Vec3 at) {
        // Turns at most 15 degrees per tick and sets the body yaw to the same value.
        float turned = net.minecraft.util.Mth.m_14148_(this.mob.f_20883_, yawTo(at), TURN_DEG_PER_TICK);
        this.mob.m_146922_(turned);
        this.mob.f_20883_ = turned;
    }

    private boolean facing(net.minecraft.world.phys.Vec3 at) {
        // The wrapped difference makes yaws 350 and 10 count as 20 apart, which still passes the
        // 20 degree test.
        return Math.abs(net.minecraft.util.Mth.m_14177_(yawTo(at) - this.mob.f_20883_)) <= FACE_DEG;
    }

    /** Saddle arc: judged against the vehicle's facing when riding, else the body yaw. */
    private boolean inSaddleArc() {
        net.minecraft.world.phys.Vec3 at = this.target.m_20182_();
        float course = this.mob.m_20202_() != null ? this.mob.m_20202_().m_146908_() : this.mob.f_20883_;
        // 110 degrees either side of the course, a 220 degree arc in all.
        return Math.abs(net.minecraft.util.Mth.m_14177_(yawTo(at) - course)) <= SADDLE_ARC_DEG;
    }

    /** Push the body along dir while it keeps facing the target; only into loaded chunks. */
    private void stepFacing(net.minecraft.world.phys.Vec3 dir, double speed) {
        // cancel any pending move so the push alone moves the body
        this.mob.m_21566_().m_6849_(this.mob.m_20185_(), this.mob.m_20186_(), this.mob.m_20189_(), 0.0);
        face(this.target.m_20182_());
        speed *= com.alvidor.combat.BodyRules.speedMult(this.mob);
        // Skips near-zero directions, and pushes only when the column one step ahead is loaded.
        if (dir.m_82556_() > 1.0E-6 && com.alvidor.util.LoadedChunks.column(this.mob.m_9236_(),
                (int) Math.floor(this.mob.m_20185_() + dir.f_82479_),
                (int) Math.floor(this.mob.m_20189_() + dir.f_82481_))) {
            // Adds horizontal velocity only; vertical motion is left to physics.
            this.mob.m_20256_(this.mob.m_20184_().m_82520_(dir.f_82479_ * speed, 0, dir.f_82481_ * speed));
        }
    }

    /** Step to a random side of the line to the target. */
    private void sidestep() {
        this.sidestepCd = 30;
        net.minecraft.world.phys.Vec3 to = this.target.m_20182_().m_82546_(this.mob.m_20182_()).m_82541_();
        float side = this.mob.m_217043_().m_188499_() ? 1.0f : -1.0f;
        // (-z, x) is the line turned 90 degrees; side picks left or right.
        stepFacing(new net.minecraft.world.phys.Vec3(-to.f_82481_ * side, 0, to.f_82479_ * side), 0.35);
    }

    /** First living entity between shooter and target that should not be attacked and that
     *  the shot does not pass through; null when the line is clear. */
    @Nullable
    private LivingEntity blockerInLine() {
        net.minecraft.world.phys.Vec3 from = this.mob.m_146892_();
        net.minecraft.world.phys.Vec3 to = this.target.m_146892_();
        // Searches a box around the line grown by 1 block, skipping the shooter, the target and
        // anything not alive.
        net.minecraft.world.phys.EntityHitResult hit = net.minecraft.world.entity.projectile.ProjectileUtil.m_37304_(
                this.mob.m_9236_(), this.mob, from, to,
                new net.minecraft.world.phys.AABB(from, to).m_82400_(1.0),
                e -> e instanceof LivingEntity le && le.m_6084_() && le != this.mob && le != this.target);
        if (hit == null || !(hit.m_82443_() instanceof LivingEntity blocker)) return null;
        // Bodies the shot passes through never block the line.
        if (com.alvidor.event.SiegeProjectileHandler.passesThrough(this.mob, blocker)) return null;
        // someone we should attack anyway does not block the line
        return com.alvidor.entity.npc.DispositionResolver.shouldAttack(this.mob, blocker) ? null : blocker;
    }
}
