package com.alvidor.entity;
import com.alvidor.combat.limb.LimbCarrier;
import com.alvidor.command.KenshiCommand;
import com.alvidor.command.MobTypes;
import com.alvidor.dialog.IDialogable;
import com.alvidor.dialog.UniqueRecruitReactions;
import com.alvidor.entity.ai.AmbientFlavorGoal;
import com.alvidor.entity.ai.CannibalFeastGoal;
import com.alvidor.entity.ai.EatGoal;
import com.alvidor.entity.ai.FrozenWanderGoal;
import com.alvidor.entity.ai.ItemPickupGoal;
import com.alvidor.entity.ai.KenshiDoorOpenGoal;
import com.alvidor.entity.ai.flight.FlightGoal;
import com.alvidor.entity.ai.goal.AlertResponseGoal;
import com.alvidor.entity.ai.goal.SurvivalRetreatGoal;
import com.alvidor.entity.lod.AiLodBudget;
import com.alvidor.entity.lod.SimIndex;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.entity.npc.DispositionResolver;
import com.alvidor.entity.npc.NpcBrain;
import com.alvidor.entity.npc.NpcDisposition;
import com.alvidor.entity.npc.citizen.CitizenDutyGoal;
import com.alvidor.entity.npc.guard.GuardDutyGoal;
import com.alvidor.entity.npc.patrol.PatrolGoal;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.factions.FactionBlackboard;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.squad.FormationSlotUtil;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.SquadOrder;
import com.alvidor.steelring.SteelRingLegion;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public abstract class KenshiMobBase extends Monster implements CombatMobEntity, IDialogable, LimbCarrier {

    private static final EntityDataAccessor<String> DATA_ROLE =
        SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135030_);
    protected final KenshiMobSpeech speech = new KenshiMobSpeech(this);
    /** Per-entity brain: holds the behaviour role. */
    protected final NpcBrain brain = new NpcBrain();
    // ── Simulation-wander state (runtime-only — never persisted) ──────────────
    //
    // Off-LOD entities enter this mode: the vanilla AI is suspended and this
    // lightweight loop wanders, retargets and fights until a player closes
    // within SIM_EXIT_SQ.

    /** Whether this mob is an ephemeral spawn; such residents are remembered on removal. */
    private transient boolean simEphemeral;
    /** Distance² to the nearest player at this entity's last LOD poll. */
    public transient double lodPlayerDistSq;

    public transient boolean simWander;
    private transient double simDestX, simDestZ;
    private transient int    simNextPickTick;
    /** Wander anchor captured on entering sim. */
    private transient double simHomeX, simHomeZ;
    private transient int    simHomeY;
    /** Tick before which this mob may not re-enter sim after a promotion. */
    private transient int    simNoReentryBefore;
    /** Tick this mob entered sim; leaving sim waits at least 20 ticks after it. */
    private transient int    simEnterTick;
    // Cached ground height of the last column stepped into.
    private transient int    simGroundX, simGroundZ, simGroundY;

    /** Number of sim attackers on this entity; weighs against picking it as a target. */
    public transient int    simAttackersCur;
    private transient KenshiMobBase simTarget;

    private transient boolean simFleeing;
    /** Ticks until the next sim-combat hit may land; counted down once per sim tick. */
    private transient int     simAttackCooldown;

    // The target scan runs once a second. Wanderers with no enemy in reach pick
    // a nearby ally already in combat and hold a formation slot around it.
    private transient int     simNextScanTick;
    /** The ally (already simWander + simTarget) this mob fights alongside. */
    private transient KenshiMobBase simRallyAnchor;
    private transient int     simRallySlot;
    /** A time-boxed {@link FactionBlackboard.Alert} this off-LOD wanderer has
     *  claimed — steering to the spot is all its "investigate" needs. */
    private transient FactionBlackboard.Alert simAlertClaim;

    /** Rolls random skill levels and gives the faction's melee weapon. */
    protected void equipForNaturalSpawn() {
        // Base stat is 5 to 15. Each skill is that stat times a factor in [0.65, 1.35), at least
        // 1; a stat of 10 gives skills from 7 to 13.
        int stat = 5 + f_19796_.m_188503_(11);
        for (KenshiSkill sk : KenshiSkill.values()) {
            int v = Math.max(1, Math.round(stat * (0.65f + f_19796_.m_188501_() * 0.7f)));
            setSkillLevel(sk, v);
        }
        this.m_8061_(EquipmentSlot.MAINHAND,
            KenshiCommand.factionMeleeWeapon(getFactionId(), this.f_19796_));
    }

    // ── Speech ─────────────────────────────────────────────────────────────

    /** {@inheritDoc} */
    @Override
    public void onKilledEnemy(LivingEntity enemy) {
        // Killing its current target may trigger a unique recruit's own line.
        if (m_5448_() == enemy) {
            // A unique recruit line replaces the ordinary kill line; if there is no such line, the
            // kill line may still play.
            Component reactLine = UniqueRecruitReactions.line(getUniqueRecruitId(), UniqueRecruitReactions.ReactionType.DEFEATED_SQUAD);
            if (reactLine != null) {
                say(reactLine, KenshiMobSpeech.Mood.AGGRESSIVE);
                return;
            }
        }
        // Per-race chance of a kill line.
        float chance = raceProfile().killSpeechChance();
        // Checking for a zero chance first skips the random draw entirely.
        if (chance > 0f && f_19796_.m_188501_() < chance) {
            speech.say(KenshiSpeech.onKill(f_19796_, getFactionId()), KenshiMobSpeech.Mood.RAGE);
        }
    }

    // ── Goals ──────────────────────────────────────────────────────────────

    /** Registers the goals of the brain's role, or of {@link #defaultRole()}. */
    @Override
    protected void m_8099_() {
        // Goal registration can run during superclass construction, before this class's field
        // initializers have set brain, so a null brain falls back to defaultRole().
        BehaviorRole role = (brain != null && brain.role() != BehaviorRole.NONE) ? brain.role() : defaultRole();
        assignRoleGoals(role);
        // Hive races feast on what they kill.
        String rid = raceProfile().id();
        if (rid.equals("southern_hive") || rid.equals("deadhive")) {
            f_21345_.m_25352_(3, new CannibalFeastGoal(this));
        }
    }

    /** The role a freshly-spawned definition assigns by default. Overridable. */
    protected BehaviorRole defaultRole() { return BehaviorRole.SOLDIER; }

    /** Whether the race's own faction must win over the saved faction on load.
     *  True for races whose allegiance is intrinsic to the species (cannibals,
     *  fishmen, the hives) rather than a player choice. Overridable. */
    protected boolean forceRaceFactionOnLoad() {
        String rid = raceProfile().id();
        return rid.startsWith("cannibal") || rid.equals("fishman")
            || rid.equals("deadhive") || rid.startsWith("southern_hive");
    }

    /**
     * Assign all role goals for {@code role}. Every template is composed from
     * shared, reusable goals.
     */
    protected void assignRoleGoals(BehaviorRole role) {
        // Lower numbers run first, so flight at 0 outranks this goal at 1.
        f_21345_.m_25352_(1, new FrozenWanderGoal(this));

        // Flight serves every role at top priority.
        f_21345_.m_25352_(0, new FlightGoal(this));

        // ── RECRUIT ──────────────────────────────────────────────────────
        if (role == BehaviorRole.RECRUIT) {
            // Recruits get neither EatGoal nor the ambient, pickup or role goals below.
            addRecruitSoldierGoals(false);
            f_21345_.m_25352_(9, new KenshiDoorOpenGoal(this));
            return;
        }

        // Non-recruits eat when hungry.
        f_21345_.m_25352_(3, new EatGoal(this));

        // ── FERAL ────────────────────────────────────────────────────────
        if (role == BehaviorRole.FERAL) {
            KenshiGoalPackages.feral(this, f_21345_, f_21346_, 4);
            f_21345_.m_25352_(5, new AmbientFlavorGoal(this));
            return;
        }

        // ── TRADER ───────────────────────────────────────────────────────
        if (role == BehaviorRole.TRADER) {
            KenshiGoalPackages.trader(this, f_21345_);
            // Traders seek no targets on their own and only retaliate when hurt.
            f_21346_.m_262460_(g -> g instanceof NearestAttackableTargetGoal);
            // With its target seekers removed, a trader picks targets only through retaliation.
            f_21346_.m_25352_(1, new HurtByTargetGoal(this));
            return;
        }

        // ── everything else is a combat NPC ──
        f_21345_.m_25352_(5, new AmbientFlavorGoal(this));
        addNpcSoldierGoals(raceProfile().usesShield());
        if (role == BehaviorRole.NONE) {
            // Mobs whose role is NONE also retreat to survive.
            f_21345_.m_25352_(1, new SurvivalRetreatGoal(this));
        }

        if (role == BehaviorRole.PATROL || role == BehaviorRole.WANDERER) {
            f_21345_.m_25352_(1, new SurvivalRetreatGoal(this));
            f_21345_.m_25352_(4, new AlertResponseGoal(this, 80.0));
            f_21345_.m_25352_(4, new PatrolGoal(this));
        }

        if (role == BehaviorRole.GUARD) {
            // Guards answer faction alerts in a shorter range and keep guard duty.
            f_21345_.m_25352_(4, new AlertResponseGoal(this, 32.0));
            f_21345_.m_25352_(4, new GuardDutyGoal(this));
        }

        if (role == BehaviorRole.CITIZEN) {
            f_21345_.m_25352_(4, new CitizenDutyGoal(this));
        }

        if (role == BehaviorRole.TRADER) {
            f_21346_.m_262460_(g -> g instanceof NearestAttackableTargetGoal);
        }

        // Wanderers do not seek out targets on their own.
        if (role == BehaviorRole.WANDERER) {
            // Removes any nearest-target seekers the soldier package added above.
            f_21346_.m_262460_(g -> g instanceof NearestAttackableTargetGoal);
        }

        // Opens doors in its way.
        f_21345_.m_25352_(9, new KenshiDoorOpenGoal(this));

        // Picks up items.
        f_21345_.m_25352_(5, new ItemPickupGoal(this));
    }

    /**
     * Switch to a new stance at runtime: store the role in the brain and the
     * synced entity data, then clear and re-assign all goals.
     */
    public void setRole(BehaviorRole role) {
        brain.setRole(role);
        // On the client only the brain's role is updated; synced data and goals change on the
        // server.
        if (m_9236_().m_5776_()) return;
        f_19804_.m_135381_(DATA_ROLE, role.name());
        // Stop running goals before the selectors are cleared.
        stopRunningGoals();
        // Clear every goal and target goal, then register the new role's goals.
        f_21345_.m_262460_(g -> true);
        f_21346_.m_262460_(g -> true);
        m_8099_();
        // Owned mobs get back the squad control goals the purge removed.
        if (getOwnerUUID().isPresent()) ensureSquadControlGoals();
    }

    /**
     * Whether {@code e} is of the same faction or of one not hostile to this
     * mob's faction. Always false on the client or when either side has no faction.
     */
    protected boolean isFactionFriendly(LivingEntity e) {
        if (m_9236_().m_5776_()) return false;
        if (!(e instanceof CombatMobEntity cme)) return false;
        FactionId myFaction  = this.getFactionId();
        FactionId tgtFaction = cme.getFactionId();
        // A side with no faction is never friendly, even to another factionless mob.
        if (myFaction == FactionId.NONE
                || tgtFaction == FactionId.NONE) return false;
        if (myFaction == tgtFaction) return true;
        FactionManager fm = FactionManager.get((ServerLevel) m_9236_());
        return !fm.areHostile(myFaction, tgtFaction);
    }

    /** Adds the madness goal package. */
    public final void addMadnessGoals() {
        KenshiGoalPackages.madness(this);
    }

    /** Adds the faction targeting goal at {@code priority}. */
    protected final void addFactionTargetingGoal(int priority) {
        KenshiGoalPackages.factionTargeting(this, f_21346_, priority);
    }

    // ── Simulation-wander ──────────────────────────────────────────────

    /** Wakes this mob from sim at once, for a siege. */
    public void wakeFromSimForSiege() {
        // Does nothing unless the mob is in sim.
        if (!simWander) return;
        promoteFromSim();
    }

    /** Leaves sim-wander state and drops the sim target, rally anchor and alert claim. */
    private void clearSimState() {
        if (simWander) {
            simWander = false;
            AiLodBudget.recordSimWanderExit();
        }
        simTarget = null;
        simFleeing = false;
        simRallyAnchor = null;
        releaseSimAlertClaim();
        SimIndex.cancelPromotion(this);
    }

    private void restoreAiAfterSim() {
        resumeAi(AiSuspension.Reason.SIM_WANDER);
    }

    private void promoteFromSim() {
        clearSimState();
        restoreAiAfterSim();
        // Blocks re-entry for 100 ticks, 5 seconds at 20 ticks per second.
        simNoReentryBefore = f_19797_ + 100;
        AiLodBudget.recordPromotion();
    }

    /**
     * Promotes this mob out of sim onto {@code enemy}, together with its group.
     * Squad members are promoted when the squad is found; otherwise allied sims
     * within 20 blocks are promoted, up to 24 of them.
     */
    public void promoteGroupFromSim(LivingEntity enemy) {
        if (!simWander) return;
        promoteFromSim();
        m_6710_(enemy);
        if (!(m_9236_() instanceof ServerLevel sl)) return;
        Optional<UUID> ownerOpt = getOwnerUUID();
        Optional<UUID> squadOpt = getSquadId();
        if (ownerOpt.isPresent() && squadOpt.isPresent()) {
            Squad sq = PlayerSquadData.get(sl).findSquad(ownerOpt.get(), squadOpt.get());
            if (sq != null) {
                for (UUID mid : sq.getMembers()) {
                    if (mid.equals(m_20148_())) continue;
                    if (!(sl.m_8791_(mid) instanceof KenshiMobBase mate) || !mate.simWander) continue;
                    mate.promoteFromSim();
                    mate.m_6710_(enemy);
                }
                // A found squad ends the wake-up here, even if no member was simming, so nearby
                // non-squad allies are not woken.
                return;
            }
        }
        // 400 is 20 squared, the wake radius in blocks. The array lets the lambda count down the
        // 24 remaining promotions.
        double wakeSq = 400.0;
        int[] left = { 24 };
        SimIndex.forEachNear(this, 2, mate -> {
            if (!mate.simWander || mate.isDown()) return true;
            if (m_20280_(mate) > wakeSq) return true;
            if (DispositionResolver.resolve(this, mate) != NpcDisposition.ALLY) return true;
            mate.promoteFromSim();
            mate.m_6710_(enemy);
            // Returning false stops the iteration once the 24th ally has been promoted.
            return --left[0] > 0;
        });
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Server side only: leave sim and remember residents.
        if (m_9236_() != null && !m_9236_().m_5776_()) {
            clearSimState();
            rememberAsResident(reason);
        }
        super.m_142687_(reason);
    }

    /** An ephemeral resident with a guard home that is removed for any reason
     *  but death is remembered by the patrol sim. */
    private void rememberAsResident(Entity.RemovalReason reason) {
        // Death is never remembered; any other removal reason is.
        if (!simEphemeral || reason == Entity.RemovalReason.KILLED) return;
        if (brain().guardHome() == null || brain().guardHome().isEmpty()) return;
        if (!(m_9236_() instanceof ServerLevel sl)) return;
        PatrolSim.Resident rec =
            new PatrolSim.Resident();
        rec.name = MobTypes.baseName(m_7755_().getString());
        String spec = MobTypes.specOf(this);
        // A null spec is stored as an empty string.
        rec.spec = spec != null ? spec : "";
        for (KenshiSkill sk : KenshiSkill.values()) {
            rec.skills[sk.ordinal()] = getSkillLevel(sk);
        }
        rec.limbs = getLimbs().toNbt();
        rec.lastSeen = sl.m_46467_();
        rec.legion = SteelRingLegion.isLegion(this);
        PatrolSim.get(sl)
            .rememberResident(brain().guardHome(), brain().guardSlot(), rec);
    }

    /** The foe counted for crowding: the sim target if any, else the live target. */
    public LivingEntity currentFoeForCrowdCount() {
        return simTarget != null ? simTarget : m_5448_();
    }

    /** Sets {@code attacker} as sim target if this mob is simming without one. */
    public void setSimTargetIfIdle(KenshiMobBase attacker) {
        // An existing sim target is never replaced here.
        if (simWander && simTarget == null) simTarget = attacker;
    }

    private void enterSimWander() {
        simWander = true;
        suspendAi(AiSuspension.Reason.SIM_WANDER);
        // Stops any path, since vanilla navigation no longer runs while in sim.
        m_21573_().m_26573_();
        simFleeing = false;
        simHomeX = m_20185_();
        simHomeZ = m_20189_();
        simHomeY = m_9236_().m_6924_(
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            (int) Math.floor(simHomeX), (int) Math.floor(simHomeZ));
        simEnterTick = f_19797_;
        // Spread the first 1 Hz scan across the second instead of having
        // every just-started wanderer scan on the same tick.
        simNextScanTick = f_19797_ + (m_19879_() % 20);
        AiLodBudget.recordSimWanderEnter();
    }

    private void tickSimWander() {
        // Enter sim when far from players; leave it when one comes near.
        if (simWander) {
            // Leaving sim needs both a nearby player and 20 ticks in sim, so a mob near the
            // boundary cannot flip state every tick. If the exit budget refuses, the mob keeps
            // simming below this tick.
            if (lodPlayerDistSq < AiLodBudget.SIM_EXIT_SQ
                    && f_19797_ - simEnterTick >= 20) {
                if (AiLodBudget.tryExitBudget()) {
                    clearSimState();
                    restoreAiAfterSim();
                    return;
                }
            }
        } else {
            if (isDown()) return;
            if (f_19797_ < simNoReentryBefore) return;
            // Written as a negated comparison so that a NaN distance also blocks entry into sim.
            if (!(lodPlayerDistSq >= AiLodBudget.SIM_ENTER_SQ) || !AiLodBudget.canEnterSim(this)) return;
            enterSimWander();
            // Drops any stale target from before entering.
            simTarget = null;
            // One tick in the past, so the first sim tick picks a wander point at once.
            simNextPickTick = f_19797_ - 1;
        }
        // A downed mob stays frozen in sim and does nothing else.
        if (isDown()) {
            AiLodBudget.recordSimKoFreeze();
            return;
        }
        // Counted down on every live sim tick, whether or not a target is held.
        if (simAttackCooldown > 0) simAttackCooldown--;

        // A mob in sim combat skips the scan, rally and wandering.
        if (simTarget != null) {
            tickSimCombat();
            return;
        }

        tickSimTargetScan();
        // The scan may have promoted this mob; its own goals drive it now.
        if (!simWander) return;

        // Hold a formation slot around an ally in sim combat; drop the rally
        // once the ally is out of the fight.
        if (simRallyAnchor != null) {
            if (simRallyAnchor.m_6084_() && simRallyAnchor.simWander && simRallyAnchor.simTarget != null) {
                KenshiMobBase foe = simRallyAnchor.simTarget;
                // Facing angle from the anchor toward its foe, shifted by a quarter turn to match
                // the yaw convention used in simStepToward.
                double face = Math.atan2(foe.m_20189_() - simRallyAnchor.m_20189_(),
                                         foe.m_20185_() - simRallyAnchor.m_20185_()) - Math.PI / 2;
                Vec3 off = FormationSlotUtil.slotOffset(
                    SquadOrder.Formation.TIGHT, 1.0, 1.0,
                    simRallySlot, 6, face);
                simStepToward(simRallyAnchor.m_20185_() + off.f_82479_,
                              simRallyAnchor.m_20189_() + off.f_82481_, 0.22);
                return;
            }
            simRallyAnchor = null;
        }

        // Walk to a claimed faction alert until it expires or is reached.
        if (simAlertClaim != null) {
            long now = m_9236_().m_46467_();
            BlockPos p = simAlertClaim.pos();
            // 64 is 8 squared, so the alert counts as reached within 8 blocks. It expires once its
            // until tick is past.
            if (simAlertClaim.until() < now || m_20183_().m_123331_(p) < 64.0) {
                releaseSimAlertClaim();
            } else {
                // Aims at the block's centre.
                simStepToward(p.m_123341_() + 0.5, p.m_123343_() + 0.5, 0.22);
                return;
            }
        }

        // Wander: pick a new point when the current one is reached or when
        // the retarget timer fires.
        double ddx = simDestX - m_20185_(), ddz = simDestZ - m_20189_();
        // Arrival means within 1 block horizontally.
        boolean simArrived = ddx * ddx + ddz * ddz < 1.0;
        if (simArrived || f_19797_ >= simNextPickTick) {
            // Try up to six points 8–24 blocks from home, skipping any whose
            // ground is more than 3 blocks above or below the home height.
            double angle = 0, dist = 0;
            // When a point is accepted, the loop breaks and keeps that angle and dist. If all six
            // are rejected, dist becomes 0 and the destination is home itself.
            for (int attempt = 0; attempt < 6; attempt++) {
                angle = f_19796_.m_188500_() * Math.PI * 2;
                dist  = 8 + f_19796_.m_188500_() * 16;
                int cx = (int) Math.floor(simHomeX + Math.cos(angle) * dist);
                int cz = (int) Math.floor(simHomeZ + Math.sin(angle) * dist);
                int cy = m_9236_().m_6924_(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, cx, cz);
                if (Math.abs(cy - simHomeY) <= 3) break;
                if (attempt == 5) dist = 0;   // give up: stay at home
            }
            simDestX = simHomeX + Math.cos(angle) * dist;
            simDestZ = simHomeZ + Math.sin(angle) * dist;
            // Retarget after 60 to 100 ticks, since nextInt(41) yields 0 to 40.
            simNextPickTick = f_19797_ + 60 + f_19796_.m_188503_(41);
        }
        simStepToward(simDestX, simDestZ, 0.22);
    }

    /** Moves one step of {@code stepLen} toward (destX,destZ), snapped to the
     *  surface heightmap. Shared by the wander drift, the rally formation hold
     *  and alert investigation. */
    private void simStepToward(double destX, double destZ, double stepLen) {
        double dx = destX - m_20185_(), dz = destZ - m_20189_();
        double dist = Math.hypot(dx, dz);
        double nx, nz;
        // Within 0.25 the step snaps onto the destination. Beyond it, a step of 0.22 cannot
        // overshoot, so the mob never oscillates around the point.
        if (dist > 0.25) {
            nx = m_20185_() + dx / dist * stepLen;
            nz = m_20189_() + dz / dist * stepLen;
        } else {
            nx = destX; nz = destZ;
        }
        // The heightmap is queried only when the step enters a new column.
        int bx = (int) Math.floor(nx), bz = (int) Math.floor(nz);
        if (bx != simGroundX || bz != simGroundZ) {
            simGroundX = bx; simGroundZ = bz;
            simGroundY = m_9236_().m_6924_(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
        }
        // Y always comes from the surface heightmap, so a simming mob stands on the top
        // motion-blocking block of its column.
        int ny = simGroundY;
        float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90F;
        m_7678_(nx, ny, nz, yaw, 0);
    }

    /** Once a second: picks the best nearby enemy, else an allied wanderer in
     *  sim combat to rally on, else a faction alert to investigate. */
    private void tickSimTargetScan() {
        if (f_19797_ < simNextScanTick) return;
        simNextScanTick = f_19797_ + 20;
        double scanSq = 256; // 16-block hostile-acquisition ring
        KenshiMobBase[] bestEnemy = { null };
        KenshiMobBase[] bestAlly = { null };
        double[] bestScore = { Double.MAX_VALUE };
        double[] bestAllySq = { Double.MAX_VALUE };
        // Cap on candidates examined per scan.
        final int[] budget = { 256 };
        SimIndex.forEachNear(this, 1, other -> {
            double d = m_20280_(other);
            if (d > scanSq) return true;
            // Only candidates inside the ring count against the 256 budget. Once it runs out, the
            // iteration stops and the best so far wins.
            if (--budget[0] < 0) return false;
            if (!canAttackGates(other) || !DispositionResolver.shouldAttack(this, other)) {
                // Allied wanderers are rally candidates only while they are
                // themselves in sim combat.
                if (other.simWander && other.simTarget != null && d < bestAllySq[0]
                        && DispositionResolver.resolve(this, other) == NpcDisposition.ALLY) {
                    bestAllySq[0] = d; bestAlly[0] = other;
                }
                return true;
            }
            // Score is distance in blocks over 60 plus 3 per sim attacker already on the
            // candidate. An enemy 12 blocks away with no attackers scores 0.2, while one 3 blocks
            // away with one attacker scores 3.05. Distance inside the 16-block ring adds at most
            // about 0.27, so any existing attacker outweighs it.
            double score = Math.sqrt(d) / 60.0 + other.simAttackersCur * 3.0;
            if (score < bestScore[0]) {
                bestScore[0] = score; bestEnemy[0] = other;
            }
            return true;
        });
        if (bestEnemy[0] != null) {
            simRallyAnchor = null;
            releaseSimAlertClaim();
            // An enemy already in sim is fought in sim. An enemy running live AI instead gets a
            // promotion request for this mob.
            if (bestEnemy[0].simWander) {
                simTarget = bestEnemy[0];
            } else {
                SimIndex.requestPromotion(this, bestEnemy[0]);
            }
            return;
        }
        if (bestAlly[0] != null) {
            // Counted only when a rally starts, not when an existing rally is re-picked.
            if (simRallyAnchor == null) AiLodBudget.recordSimRallyStart();
            releaseSimAlertClaim();
            simRallyAnchor = bestAlly[0];
            // floorMod keeps the slot in 0 to 5 for any id, matching the 6 slots passed to
            // slotOffset.
            simRallySlot = Math.floorMod(m_19879_(), 6);
            return;
        }
        // No one in reach: claim the nearest faction alert within 80 blocks.
        simRallyAnchor = null;
        // An existing claim is kept. Each claim raises the alert's claimed count once, and
        // releaseSimAlertClaim lowers it once.
        if (simAlertClaim == null) {
            long now = m_9236_().m_46467_();
            FactionBlackboard.Alert alert = FactionBlackboard.of(getFactionId())
                .nearestAlert(m_20183_(), 80.0, now);
            if (alert != null) { alert.claimed++; simAlertClaim = alert; }
        }
    }

    private void releaseSimAlertClaim() {
        if (simAlertClaim != null) {
            // Clamped so the shared count never goes below zero.
            simAlertClaim.claimed = Math.max(0, simAlertClaim.claimed - 1);
            simAlertClaim = null;
        }
    }
}
