/*
 * Defines the shared base for the mod's humanoid mobs, tying synced entity data, limb health,
 * dialog, AI suspension and target filtering into one class. Several values (team, carrier, owner,
 * squad, dialog flag) are copied into plain mirror fields from the data-change callback, so
 * getters read those copies rather than the synced store. Limb changes go through setLimbs, which
 * publishes an NBT tag and refreshes the collision box when the prone state flips. Citizen and
 * siege behaviour is kept in two component objects that the target check and the goal-package
 * helpers consult.
 */
package com.alvidor.entity;

import com.alvidor.AlviDor;
import com.alvidor.carry.CarrySystem;
import com.alvidor.city.CityData;
import com.alvidor.client.event.CarryClientEvents;
import com.alvidor.combat.limb.LimbCarrier;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.diag.AiTimer;
import com.alvidor.dialog.CaptiveDialogs;
import com.alvidor.dialog.DialogChoice;
import com.alvidor.dialog.DialogTree;
import com.alvidor.dialog.GenericDialogs;
import com.alvidor.dialog.IDialogable;
import com.alvidor.dialog.LeaderDialogs;
import com.alvidor.dialog.TraderDialogs;
import com.alvidor.entity.lod.AiLodBudget;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.entity.npc.MadnessSpeech;
import com.alvidor.entity.npc.recruit.Recruits;
import com.alvidor.entity.npc.recruit.UniqueRecruitSpec;
import com.alvidor.entity.npc.recruit.UniqueRecruits;
import com.alvidor.entity.siege.SiegeComponent;
import com.alvidor.factions.FactionId;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.stealth.StealthHandler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public abstract class KenshiMobBase extends Monster implements CombatMobEntity, IDialogable, LimbCarrier {

    /**
     * Synced keys registered once for this class; DATA_LIMBS and DATA_SKILLS carry whole
     * CompoundTags, so any change replaces the full tag.
     */
    private static final EntityDataAccessor<Integer> DATA_TEAM_ID = SynchedEntityData.m_135353_(KenshiMobBase.class,
            EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<CompoundTag> DATA_LIMBS = SynchedEntityData.m_135353_(KenshiMobBase.class,
            EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<Optional<UUID>> DATA_SQUAD_ID = SynchedEntityData.m_135353_(KenshiMobBase.class,
            EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER_UUID = SynchedEntityData.m_135353_(KenshiMobBase.class,
            EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Boolean> DATA_IN_DIALOG = SynchedEntityData.m_135353_(KenshiMobBase.class,
            EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Byte> DATA_PRONE = SynchedEntityData.m_135353_(KenshiMobBase.class,
            EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Integer> DATA_CARRIER_ID = SynchedEntityData.m_135353_(KenshiMobBase.class,
            EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<CompoundTag> DATA_SKILLS = SynchedEntityData.m_135353_(KenshiMobBase.class,
            EntityDataSerializers.f_135042_);

    /**
     * Copy of the limb data used when the level's m_5776_() is false; it is set only through
     * setLimbs.
     */
    protected LimbHealthData limbsCache;
    /**
     * Last prone state seen by m_7350_, so the box is refreshed only on a real change and not on
     * every DATA_PRONE update.
     */
    private boolean cachedProne = false;

    protected final CitizenComponent citizen = new CitizenComponent();
    protected final SiegeComponent siege = new SiegeComponent();

    @Nullable
    private UUID carriedPlayerId;
    /**
     * Grows by 20 per tickRelentless call and is reset whenever the chase conditions break.
     */
    private int frustrationTicks;
    private boolean relentless;

    /**
     * While non-null, resumeAi will not switch m_21557_ back off.
     */
    public BlockPos medRestBed;

    /**
     * Target id and tick limit that acceptsTarget uses to skip a target for a while once it is
     * farther than the 64.0 bound.
     */
    public transient int unreachableId;
    public transient int unreachableUntil;

    /**
     * Plain copies of synced values, written only in m_7350_.
     */
    private transient int teamIdMirror;
    private transient int carrierIdMirror;
    private transient Optional<UUID> ownerMirror;
    private transient Optional<UUID> squadMirror;
    private transient boolean inDialogMirror;

    private final transient AiSuspension aiSuspension = new AiSuspension();

    /**
     * Claim state for claimTask: the current claimant's priority and how many ticks its hold has
     * left.
     */
    public transient int taskPriority;
    public transient int taskHoldTicks;

    @Override
    public DialogTree getDialogTree() {
        // Order matters: a captive stage wins over everything, and leaders are capped at stage 2
        // (stage 4 gives the stage-2 tree). Every other branch, down to the citizen fallback, goes
        // through maybeWithTurnIn.
        int stage = clientCaptiveStage();
        if (stage >= 0) return CaptiveDialogs.forStage(Recruits.isLeader(this) ? Math.min(stage, 2) : stage);
        if (getOwnerUUID().isPresent()) return maybeWithTurnIn(GenericDialogs.hiredUnit());
        String uniqueId = getUniqueRecruitId();
        if (!uniqueId.isEmpty()) {
            UniqueRecruitSpec spec = UniqueRecruits.byId(uniqueId);
            if (spec != null) return maybeWithTurnIn(spec.dialogTree());
        }
        if (clientRole() == BehaviorRole.RECRUIT) return maybeWithTurnIn(Recruits.freeDialog());
        if (clientRole() == BehaviorRole.TRADER) return maybeWithTurnIn(TraderDialogs.merchant());
        int tier = clientLeaderTier();
        if (tier >= 0) return maybeWithTurnIn(LeaderDialogs.forTier(tier));
        return maybeWithTurnIn(GenericDialogs.forCitizen(this));
    }

    // Offers to hand over a carried body of another faction (not traders).
    private DialogTree maybeWithTurnIn(DialogTree base) {
        if (clientRole() == BehaviorRole.TRADER) return base;
        KenshiMobBase body = CarryClientEvents.carriedBody();
        if (body == null) return base;
        FactionId bodyFaction = body.getFactionId();
        FactionId myFaction = getFactionId();
        // Bodies with no faction or of the player faction, and bodies of this mob's own faction,
        // get no turn-in choice; only a third-party faction adds the "__turn_in_criminal__" root
        // choice.
        if (bodyFaction == FactionId.NONE || bodyFaction == FactionId.PLAYER) return base;
        if (bodyFaction == myFaction) return base;
        return base.withRootChoice(new DialogChoice(
                "alvidor.dialog.turn_in.choice", "__turn_in_criminal__"));
    }

    @Override
    public String getDialogDisplayName() {
        return this.m_8077_() ? this.m_7770_().getString() : this.m_7755_().getString();
    }

    public boolean isInDialog() { return inDialogMirror; }
    public void setInDialog(boolean v) { this.f_19804_.m_135381_(DATA_IN_DIALOG, v); }

    @Override public void m_8107_() {
        // When m_5776_() is false the budget may skip the whole step; telemetry is recorded first,
        // so skipped mobs still count as candidates.
        if (!this.m_9236_().m_5776_()) {
            boolean skipSmart = AiLodBudget.shouldSkipAi(this);
            AiLodBudget.recordSimCandidateTelemetry(this);
            if (skipSmart) return;
        }
        if (this.m_9236_().m_5776_()) {
            super.m_8107_();
        } else {
            long aiStepT0 = AiTimer.begin();
            // try/finally makes sure endAi is called even if the superclass step throws, keeping
            // the timer balanced.
            try { super.m_8107_(); } finally { AiTimer.endAi(aiStepT0); }
        }
        if (!this.m_9236_().m_5776_() && carriedPlayerId != null) CarrySystem.tickCarriedPlayer(this);
        // A dialog holds the mob in place and facing the nearest player within 8.0; once none is
        // in range the flag is cleared and the step ends.
        if (!this.m_9236_().m_5776_() && isInDialog()) {
            Player p = this.m_9236_().m_45930_(this, 8.0);
            if (p == null) { setInDialog(false); return; }
            this.m_21573_().m_26573_();
            this.m_21563_().m_24960_(p, 30f, 30f);
        }
    }

    @Override public LimbHealthData getLimbs() {
        if (!this.m_9236_().m_5776_()) return limbsCache;
        CompoundTag tag = this.f_19804_.m_135370_(DATA_LIMBS);
        // An empty synced tag means no limb data has arrived yet, so defaults are returned rather
        // than decoding nothing.
        return tag.m_128456_() ? defaultLimbs() : LimbHealthData.fromNbt(tag);
    }
    public boolean hasClientLimbData() {
        return !this.f_19804_.m_135370_(DATA_LIMBS).m_128456_();
    }
    public boolean hasClientSkillData() {
        // Skill data counts as present only when the long array under "L" has at least one entry.
        return this.f_19804_.m_135370_(DATA_SKILLS).m_128465_("L").length > 0;
    }
    @Override public void setLimbs(LimbHealthData data) {
        // Prone state is read before the new data is stored, then the new data is judged with the
        // toughness level, so the box is refreshed only when going from standing to prone or back.
        boolean wasProne = isKnockedOut() || isCrawling();
        limbsCache = data;
        this.f_19804_.m_135381_(DATA_LIMBS, data.toNbt());
        int tough = getSkillLevel(KenshiSkill.TOUGHNESS);
        boolean nowProne = data.isKnockedOut(tough) || data.isCrawling(tough);
        if (wasProne != nowProne) this.m_6210_();
    }

    @Override public void m_6210_() {
        super.m_6210_();
        if (this.m_9236_().m_5776_()) return;
        // Entering prone widens the box, so the mob is pushed clear of walls it would now overlap.
        if (isKnockedOut() || isCrawling()) nudgeOutOfWalls();
    }

    // Searches outward in rings of quarter-block steps for a free spot and moves there.
    private void nudgeOutOfWalls() {
        if (this.m_9236_().m_5776_()) return;
        // Nothing is done when the current box already fits; otherwise up to 6 rings of 8
        // directions are tried, so the farthest shift is 6 × 0.25 = 1.5 blocks per axis.
        if (this.m_9236_().m_45756_(this, this.m_20191_())) return;
        double step = 0.25;
        for (int ring = 1; ring <= 6; ring++) {
            double d = ring * step;
            // Straight axes are tried before diagonals, and the first free box wins; for example
            // ring 3 tries offsets of 0.75 before any of 1.0.
            for (double[] dir : new double[][]{{d,0}, {-d,0}, {0,d}, {0,-d}, {d,d}, {d,-d}, {-d,d}, {-d,-d}}) {
                AABB box = this.m_20191_().m_82386_(dir[0], 0, dir[1]);
                if (this.m_9236_().m_45756_(this, box)) {
                    this.m_6034_(this.m_20185_() + dir[0], this.m_20186_(), this.m_20189_() + dir[1]);
                    return;
                }
            }
        }
    }

    /**
     * Fixed box used while knocked out or crawling, whatever pose is asked for.
     */
    private static final EntityDimensions PRONE_DIMENSIONS = EntityDimensions.m_20395_(1.2f, 0.45f);

    @Override public EntityDimensions m_6972_(Pose pose) {
        if (isKnockedOut() || isCrawling()) return PRONE_DIMENSIONS;
        EntityDimensions base = super.m_6972_(pose);
        // Other poses keep the base f_20377_ but have f_20378_ capped at 1.8, so a base of 2.4
        // comes back as 1.8.
        return base.f_20378_ > 1.8f ? EntityDimensions.m_20395_(base.f_20377_, 1.8f) : base;
    }

    @Override public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // Each key updates only its own mirror; DATA_PRONE is checked on its own below, as it has
        // no mirror.
        if (key == DATA_TEAM_ID) teamIdMirror = this.f_19804_.m_135370_(DATA_TEAM_ID);
        else if (key == DATA_CARRIER_ID) carrierIdMirror = this.f_19804_.m_135370_(DATA_CARRIER_ID);
        else if (key == DATA_OWNER_UUID) ownerMirror = this.f_19804_.m_135370_(DATA_OWNER_UUID);
        else if (key == DATA_SQUAD_ID) squadMirror = this.f_19804_.m_135370_(DATA_SQUAD_ID);
        else if (key == DATA_IN_DIALOG) inDialogMirror = this.f_19804_.m_135370_(DATA_IN_DIALOG);
        if (key == DATA_PRONE) {
            boolean nowProne = isKnockedOut() || isCrawling();
            if (nowProne != cachedProne) {
                cachedProne = nowProne;
                this.m_6210_();
            }
        }
    }

    public boolean isCitizen() { return citizen.isCitizen(); }
    public long getCityOriginLong() { return citizen.getCityOriginLong(); }

    public boolean isEnragedAt(LivingEntity target) {
        if (!isCitizen() || !(target instanceof Player p)) return false;
        long cityLong = getCityOriginLong();
        // A city origin of 0 means no city, so the mob is never enraged; otherwise it is enraged
        // when the player's tolerance in that city is below 5.
        if (cityLong == 0L) return false;
        if (!(this.m_9236_() instanceof ServerLevel sl)) return false;
        return CityData.get(sl).getTolerance(cityLong, p.m_20148_()) < 5;
    }

    public AiSuspension aiSuspension() { return aiSuspension; }

    public void suspendAi(AiSuspension.Reason reason) {
        if (this.m_9236_().m_5776_()) return;
        // Running goals are stopped only when suspend reports a change, but the m_21557_ flag is
        // set on every call.
        if (aiSuspension.suspend(reason)) {
            stopRunningGoals();
        }
        if (!this.m_21525_()) this.m_21557_(true);
    }

    public void resumeAi(AiSuspension.Reason reason) {
        if (this.m_9236_().m_5776_()) return;
        if (!aiSuspension.resume(reason)) return;
        // AI is turned back on only when the last reason is lifted, the mob is not down and it has
        // no rest bed.
        if (!isDown() && medRestBed == null && this.m_21525_()) this.m_21557_(false);
    }

    public boolean moveFlagHeldByOther(Goal self) {
        // Reports true when any other running goal holds the MOVE flag, so a goal can step aside
        // instead of fighting over movement.
        for (WrappedGoal wrapped : this.f_21345_.m_148105_()) {
            if (wrapped.m_7620_() && wrapped.m_26015_() != self
                    && wrapped.m_7684_().contains(Goal.Flag.MOVE)) {
                return true;
            }
        }
        return false;
    }

    public List<String> debugGoals() { return dumpSelector(this.f_21345_); }
    public List<String> debugTargetGoals() { return dumpSelector(this.f_21346_); }

    public List<Goal> debugRunningGoals() {
        List<Goal> out = new ArrayList<>();
        for (WrappedGoal w : this.f_21345_.m_148105_()) {
            if (w.m_7620_()) out.add(w.m_26015_());
        }
        return out;
    }

    private static List<String> dumpSelector(GoalSelector sel) {
        // Sorted by priority so the dump reads from the most urgent goal; each line looks like "p2
        // SomeGoal [MOVE,LOOK]", with a marker added for running goals.
        List<WrappedGoal> all = new ArrayList<>(sel.m_148105_());
        all.sort(Comparator.comparingInt(WrappedGoal::m_26012_));
        List<String> out = new ArrayList<>(all.size());
        for (WrappedGoal w : all) {
            StringBuilder flags = new StringBuilder();
            for (Goal.Flag f : w.m_7684_()) {
                flags.append(flags.length() == 0 ? "" : ",").append(f.name());
            }
            out.add("p" + w.m_26012_() + " " + w.m_26015_().getClass().getSimpleName()
                    + " [" + flags + "]" + (w.m_7620_() ? " ←ИДЁТ" : ""));
        }
        return out;
    }

    private void stopRunningGoals() {
        if (this.m_9236_().m_5776_()) return;
        // The running goals are copied with toList before stopping, so stopping them does not
        // disturb the stream; a failing goal is logged and the rest still stop.
        for (WrappedGoal wrapped : this.f_21345_.m_25386_().toList()) {
            try { wrapped.m_8041_(); } catch (Throwable t) {
                AlviDor.LOGGER.error("[AI] гол {} упал при остановке у {}",
                        wrapped.m_26015_().getClass().getSimpleName(), this.m_7755_().getString(), t);
            }
        }
    }

    public boolean claimTask(int priority) {
        // A claim is refused only while a hold is active and the new priority is not higher: with
        // priority 5 held, 5 fails and 6 wins and restarts the 20-tick hold.
        if (priority <= taskPriority && taskHoldTicks > 0) return false;
        taskPriority = priority;
        taskHoldTicks = 20;
        return true;
    }

    /**
     * Resets both fields, so any priority can claim next.
     */
    public void releaseTask() { taskPriority = 0; taskHoldTicks = 0; }

    public boolean isRelentlessAt(LivingEntity target) {
        return relentless && target != null && target == this.m_5448_();
    }

    // Builds frustration while chasing a player without landing hits; at most 3 mobs nearby turn relentless.
    private void tickRelentless() {
        LivingEntity t = this.m_5448_();
        // Resets when the target is not a living player, the player has m_7500_() or m_5833_()
        // set, or this mob is knocked out.
        if (!(t instanceof Player p) || !t.m_6084_() || p.m_7500_() || p.m_5833_() || isKnockedOut()) {
            frustrationTicks = 0; relentless = false; return;
        }
        // A hit on the target within the last 100 ticks clears frustration, so only chases without
        // hits build it up.
        if (this.m_21214_() == t && this.f_19797_ - this.m_21215_() < 100) {
            frustrationTicks = 0; relentless = false; return;
        }
        if (this.m_20280_(t) > 48.0 * 48.0) { frustrationTicks = 0; relentless = false; return; }
        // At 20 per call the 1200 threshold takes 60 calls; the mob turns relentless only if fewer
        // than 3 other live mobs within 24×8×24 are already relentless at the same target.
        frustrationTicks += 20;
        if (!relentless && frustrationTicks >= 1200) {
            List<KenshiMobBase> others = this.m_9236_().m_6443_(KenshiMobBase.class,
                    this.m_20191_().m_82377_(24, 8, 24),
                    m -> m != this && m.m_6084_() && m.relentless && m.m_5448_() == t);
            if (others.size() < 3) relentless = true;
        }
    }

    public void setCityOriginLong(long v) {
        citizen.setCityOriginLong(v);
        // A nonzero origin raises the attribute to at least 48.0 and never lowers a higher value.
        if (v != 0L) {
            AttributeInstance f = this.m_21051_(Attributes.f_22277_);
            if (f != null && f.m_22115_() < 48.0) f.m_22100_(48.0);
        }
    }

    public RandomSource getRng() { return this.f_19796_; }

    protected boolean canSpeak() { return true; }

    public void say(Component text) {
        // Speech is dropped when the subclass forbids it, when m_5803_() is true or when the mob
        // is down.
        if (!canSpeak() || this.m_5803_() || isDown()) return;
        getMobSpeech().say(madSpeech(text));
    }

    private Component madSpeech(Component text) {
        if (getFactionId() == FactionId.MADNESS && text != null) {
            // The seed is id × 31 plus text length, so the same mob gives the same corruption for
            // any text of that length: id 10 and a 7-character line give seed 317.
            Random mr = new Random((long)this.m_19879_() * 31 + text.getString().length());
            return Component.m_237113_(MadnessSpeech.corrupt(text.getString(), mr));
        }
        return text;
    }

    public void say(Component text, KenshiMobSpeech.Mood mood) {
        if (!canSpeak() || this.m_5803_() || isDown()) return;
        getMobSpeech().say(madSpeech(text), mood);
    }

    public boolean isChatting() { return citizen.isChatting(); }
    public void setChatting(boolean v) { citizen.setChatting(v); }
    public boolean hasRepairTask() { return citizen.hasRepairTask(); }
    public BlockPos getRepairPos() { return citizen.getRepairPos(); }
    public BlockState getRepairBlock() { return citizen.getRepairBlock(); }
    public void assignRepair(BlockPos pos, BlockState state) { citizen.assignRepair(pos, state); }
    public void clearRepair() { citizen.clearRepair(); }

    /**
     * These helpers add the shared goal packages to this mob's own selectors, using priorities
     * chosen by the subclass.
     */
    protected final void addCitizenGoals(int warnPriority, int chatterPriority, int repairPriority) {
        KenshiGoalPackages.citizen(this, this.f_21345_, warnPriority, chatterPriority, repairPriority);
    }

    protected final void addSwarmGoals(int surroundPriority) {
        KenshiGoalPackages.swarm(this, this.f_21345_, surroundPriority);
    }

    protected final void addCitizenTargetGoal() {
        KenshiGoalPackages.citizenTarget(this, this.f_21346_);
    }

    protected final void addRecruitSoldierGoals(boolean canOpenDoors) {
        KenshiGoalPackages.recruitSoldier(this, this.f_21345_, this.f_21346_, canOpenDoors);
    }

    protected final void addNpcSoldierGoals(boolean withShield) {
        KenshiGoalPackages.npcSoldier(this, this.f_21345_, this.f_21346_, withShield);
    }

    public final void addExternalGoal(int priority, Goal goal) {
        this.f_21345_.m_25352_(priority, goal);
    }

    public final boolean acceptsTarget(@Nullable LivingEntity t) {
        if (t == null || !t.m_6084_()) return false;
        // The owner is never a valid target when it is a player.
        if (t instanceof Player p && getOwnerUUID().map(u -> u.equals(p.m_20148_())).orElse(false)) return false;
        if (targetOutOfPlay(t)) return false;
        // A hidden target is rejected unless it is the mob's m_21188_() entity from fewer than 200
        // ticks ago.
        if (StealthHandler.hidden(this, t)
                && (this.m_21188_() != t || this.f_19797_ - this.m_21213_() >= 200)) return false;
        if (siege.noFight()) return false;
        // In loot focus the mob fights only within 40 ticks of being attacked.
        boolean recentlyAttacked = this.m_21188_() != null
                && this.f_19797_ - this.m_21213_() <= 40;
        if (siege.lootFocus() && !recentlyAttacked) return false;
        // The unreachable mark is checked against the same squared measure that tickRelentless
        // compares with 48 squared, so 64.0 is about 8 blocks; the target is still accepted once
        // it comes closer.
        if (t.m_19879_() == unreachableId && this.f_19797_ < unreachableUntil
                && this.m_20280_(t) > 64.0) return false;
        return true;
    }
}
