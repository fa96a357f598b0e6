/*
 * Base class for the mod's humanoid NPC mobs. It owns their body, gear, movement, speech, citizen,
 * siege, mount, hunger, captive and brain state, and hands most detailed work to those components
 * and to static helper systems. Client-visible state lives in synced entity data with defaults set
 * in m_8097_; values the server reads often (team, carrier, owner, squad, faction, dialog) are
 * copied into plain mirror fields whenever m_7350_ reports a change, and the getters read those
 * mirrors. On the server, m_8119_ drives tickTimed, and m_8024_ drives the timed AI step that
 * checks the target, draws or holsters the weapon, shares targets and reacquires on staggered
 * timers. Every target change goes through m_6710_ and targetVerdict, and m_7380_/m_7378_ persist
 * the state and on load rebuild role goals and AI suspensions.
 */
package com.alvidor.entity;

import com.alvidor.AlviDor;
import com.alvidor.alife.Column;
import com.alvidor.character.PlayerSide;
import com.alvidor.city.CityData;
import com.alvidor.city.CityHandover;
import com.alvidor.client.event.CarryClientEvents;
import com.alvidor.combat.BodyRules;
import com.alvidor.combat.CombatLog;
import com.alvidor.combat.FirstAid;
import com.alvidor.combat.kenshi.KenshiArmour;
import com.alvidor.combat.limb.LimbCarrier;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.command.DebugArmorStand;
import com.alvidor.command.KenshiCommand;
import com.alvidor.crime.LawAuthority;
import com.alvidor.diag.MobDecisionLog;
import com.alvidor.dialog.BarberDialogs;
import com.alvidor.dialog.CaptiveDialogs;
import com.alvidor.dialog.DialogBook;
import com.alvidor.dialog.DialogChoice;
import com.alvidor.dialog.DialogTree;
import com.alvidor.dialog.GenericDialogs;
import com.alvidor.dialog.IDialogable;
import com.alvidor.dialog.LeaderDialogs;
import com.alvidor.dialog.TraderDialogs;
import com.alvidor.entity.ai.HuntMemory;
import com.alvidor.entity.ai.StallSentry;
import com.alvidor.entity.ai.WorkCategory;
import com.alvidor.entity.ai.flight.FactionWings;
import com.alvidor.entity.ai.locomotion.Mannerisms;
import com.alvidor.entity.ai.locomotion.MobLocomotion;
import com.alvidor.entity.lod.AiLodBudget;
import com.alvidor.entity.lod.SimIndex;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.entity.npc.DispositionResolver;
import com.alvidor.entity.npc.MadnessSpeech;
import com.alvidor.entity.npc.NpcBrain;
import com.alvidor.entity.npc.NpcDisposition;
import com.alvidor.entity.npc.Sides;
import com.alvidor.entity.npc.citizen.PlaceScene;
import com.alvidor.entity.npc.recruit.Recruits;
import com.alvidor.entity.npc.recruit.UniqueRecruitSpec;
import com.alvidor.entity.siege.SiegeComponent;
import com.alvidor.factions.FactionBlackboard;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.mob.BodyRest;
import com.alvidor.mob.Perception;
import com.alvidor.mob.combat.TargetPickGoal;
import com.alvidor.mob.combat.Targeting;
import com.alvidor.mob.overmind.OvermindOrder;
import com.alvidor.mob.overmind.PeaceOrder;
import com.alvidor.mount.MountComponent;
import com.alvidor.pvp.PvpRules;
import com.alvidor.race.KenshiRace;
import com.alvidor.race.RaceProfile;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.sound.KenshiVoice;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.SquadAiConfig;
import com.alvidor.squad.SquadOrder;
import com.alvidor.stealth.StealthHandler;
import com.alvidor.talk.TalkDirector;
import com.alvidor.talk.TalkEvent;
import com.alvidor.talk.TalkHooks;
import com.alvidor.talk.TalkMemory;
import com.alvidor.work.WorkRuntime;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Subclasses supply raceProfile(), which drives default limbs, skills, attributes, names,
 * equipment slots, swimming, robot immunities and default faction and role.
 */
public abstract class KenshiMobBase extends Monster implements CombatMobEntity, IDialogable, LimbCarrier {

    public float stamina = Float.NaN;
    /**
     * Keys registered against this class in the synced entity data. Each one gets its default in
     * m_8097_, and the values the server reads most often are also copied into plain fields by
     * m_7350_.
     */
    private static final EntityDataAccessor<Boolean> DATA_COMBAT_MODE =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_BLOCKING =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> DATA_TEAM_ID =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<String> DATA_FACTION_ID =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> DATA_UNIQUE_RECRUIT_ID =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> DATA_ROLE =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135030_);
    /**
     * Holds the compact sync form of the limbs (toSyncNbt). An empty tag means nothing has been
     * sent yet, and getLimbs on the client then falls back to defaultLimbs().
     */
    private static final EntityDataAccessor<CompoundTag> DATA_LIMBS =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<Optional<UUID>> DATA_SQUAD_ID =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135041_);

    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER_UUID =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Optional<UUID>> DATA_ALLEGIANCE =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Boolean> DATA_ENGAGED =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135035_);
    /**
     * Display pose byte: 1 makes displayWalkPerTick report a walking speed and fixes the walk
     * animation distance, and 3 or more hands the pose to DebugArmorStand each server tick.
     */
    private static final EntityDataAccessor<Byte> DATA_DISPLAY_POSE =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Byte> DATA_ATTACK_VARIANT =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135027_);
    /**
     * Guard direction as an AttackDir ordinal, with -1 standing for no direction; setGuardDir
     * writes -1 for null.
     */
    private static final EntityDataAccessor<Byte> DATA_GUARD_DIR =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Boolean> DATA_IN_DIALOG =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_DIGGING =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_ASLEEP =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_JUST_WOKEN =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135035_);

    private static final EntityDataAccessor<Integer> DATA_IDLE_SCENE =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135028_);
    /**
     * Client copy of the body state, written by setProne. getters read it only on the client: 1
     * crawling, 2 knocked out, 3 lying still, 4 limping, 0 none.
     */
    private static final EntityDataAccessor<Byte> DATA_PRONE =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Byte> DATA_HEALING =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135027_);

    /**
     * Work animation kind, one of the WORK_ constants or 0. markWorking sets it, and m_8119_
     * resets it to 0 once the game time passes workAnimUntil.
     */
    private static final EntityDataAccessor<Byte> DATA_WORK_ANIM =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135027_);
    public static final byte WORK_HAMMER = 1;
    public static final byte WORK_SAW = 2;
    public static final byte WORK_HANDS = 3;
    public static final byte WORK_DIG = 4;
    public static final byte WORK_LISTEN = 5;
    /**
     * Number of game-time ticks a work animation stays on after the latest markWorking call.
     */
    private static final int WORK_ANIM_HOLD = 40;
    private long workAnimUntil;

    private static final EntityDataAccessor<Integer> DATA_CARRIER_ID =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135028_);
    /**
     * Current speech bubble text and its mood byte; an empty Optional means no text is shown.
     */
    private static final EntityDataAccessor<Optional<Component>> DATA_SPEECH =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135032_);
    private static final EntityDataAccessor<Byte> DATA_SPEECH_MOOD =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135027_);

    /**
     * Model height scale; 0 is the unrolled default, which getModelHeightScale reports as 1.0.
     */
    private static final EntityDataAccessor<Float> DATA_HEIGHT_SCALE =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135029_);

    private static final EntityDataAccessor<Byte> DATA_HUNGER =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135027_);

    /**
     * Captive stage, -1 when not captive; tickHunger and refreshCaptiveStageSync copy it from
     * captiveStage().
     */
    private static final EntityDataAccessor<Byte> DATA_CAPTIVE_STAGE =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135027_);

    /**
     * Loyalty percentage from captive.loyaltyPct, -1 by default, read on the client by
     * clientLoyalty.
     */
    private static final EntityDataAccessor<Integer> DATA_CAPTIVE_LEFT =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135028_);

    /**
     * Leader tier, -1 for a mob that is not a leader; it is only written to NBT when it is 0 or
     * more.
     */
    private static final EntityDataAccessor<Byte> DATA_LEADER_TIER =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135027_);

    private static final EntityDataAccessor<Byte> DATA_MARK =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135027_);
    /**
     * Index of the citizen flavor phrase picked for the current day, -1 when none has been picked.
     */
    private static final EntityDataAccessor<Byte> DATA_FLAVOR_PHRASE =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135027_);

    /**
     * Day index (world time divided by 24000) of the last phrase pick; -1 makes the next
     * tickFlavorPhrase pick at once.
     */
    private long flavorPhraseDay = -1L;

    /**
     * Skill levels for the client, as an int array under key "L" indexed by skill ordinal; see
     * syncSkillsToClient.
     */
    private static final EntityDataAccessor<CompoundTag> DATA_SKILLS =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135042_);

    /**
     * A target farther than this many blocks from the squad or team centroid is dropped during the
     * AI step.
     */
    private static final double MAX_CHASE_RADIUS = 28.0;

    /**
     * Authoritative limb state on the server. Client code reads limbs from DATA_LIMBS through
     * getLimbs instead.
     */
    protected LimbHealthData limbsCache;

    protected final MobSkills skills;

    public static final int BELT_SIZE = 9;
    public static final int PERSONAL_INV_SIZE = 36;
    /**
     * Created lazily by getPersonalInventory, so it stays null until something first needs it;
     * m_7380_ skips saving it while null.
     */
    private SimpleContainer personalInventory;
    private ItemStack backpack = ItemStack.f_41583_;

    public ItemStack backpack() { return backpack; }

    /**
     * A null backpack is stored as the empty stack, so backpack() never returns null.
     */
    public void setBackpack(ItemStack s) { backpack = s == null ? ItemStack.f_41583_ : s; }

    /**
     * Nine item keys, one per belt slot, registered in one static block. beltItem reads them, and
     * the personal inventory listener refreshes them through mobGear.syncBelt.
     */
    static final EntityDataAccessor<ItemStack>[] DATA_BELT = new EntityDataAccessor[BELT_SIZE];

    static {
        for (int i = 0; i < DATA_BELT.length; i++) {
            DATA_BELT[i] = SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135033_);
        }
    }

    /**
     * Float.MAX_VALUE marks "not yet seen"; the first AI step seeds it with the current blood so
     * the first change check has a real baseline.
     */
    private float prevBlood = Float.MAX_VALUE;
    /**
     * Helper objects built with this mob; they share its fields through package access and do the
     * body, gear and movement work.
     */
    final MobBody mobBody = new MobBody(this);
    final MobGear mobGear = new MobGear(this);
    final MobMovement mobMovement = new MobMovement(this);

    /**
     * Package hooks that let helpers in this package read and replace the active path navigation,
     * for example between ground and water navigation.
     */
    PathNavigation currentNavigation() { return f_21344_; }

    void swapNavigation(PathNavigation nav) { f_21344_ = nav; }

    private boolean cachedProne = false;
    /**
     * Countdown in ticks, decreased once per tick in tickAfterPhysics; the shield counts as
     * disabled while it is above zero.
     */
    private int shieldDisableTimer = 0;

    @Override
    public boolean isShieldDisabled() { return shieldDisableTimer > 0; }
    @Override
    public void disableShield(int ticks) {
        // Keeps the longer of the two timers: with 30 ticks left, disableShield(20) leaves 30 and
        // disableShield(50) raises it to 50.
        shieldDisableTimer = Math.max(shieldDisableTimer, ticks);
        setBlocking(false);
    }
    protected final CitizenComponent citizen = new CitizenComponent();

    public final MountComponent mount = new MountComponent(this);

    public final WorkRuntime work = new WorkRuntime();

    public final HungerComponent hunger = new HungerComponent();

    protected final KenshiMobSpeech speech = new KenshiMobSpeech(this);

    protected final NpcBrain brain = new NpcBrain();
    public NpcBrain brain() { return brain; }
    protected final SiegeComponent siege = new SiegeComponent();

    public transient Object crowdCache;
    /**
     * Marks a body the simulation may drop; while set, m_142391_ and m_20086_ answer false, and
     * removal and despawn take the sim-specific paths.
     */
    private transient boolean simEphemeral = false;
    public transient boolean columnRemoval = false;

    public SiegeComponent siege() { return siege; }

    public boolean isSimEphemeral() { return simEphemeral; }

    public void setSimEphemeral(boolean v) {
        // Player-owned bodies are never made ephemeral.
        if (v && getOwnerUUID().isPresent()) {
            return;
        }
        this.simEphemeral = v;
    }

    /**
     * Unlike setSimEphemeral, this sets the flag without checking for an owner.
     */
    public void setColumnBody() { this.simEphemeral = true; }

    /**
     * An ephemeral sim body answers false here, whatever the base class would answer.
     */
    @Override
    public boolean m_142391_() { return !simEphemeral && super.m_142391_(); }

    @Override
    public boolean m_20086_(CompoundTag tag) { return !simEphemeral && super.m_20086_(tag); }

    /**
     * Runs after the base constructor, which has already defined the synced data, so
     * syncSkillsToClient can write DATA_SKILLS here. The decision log is built before it is handed
     * to both goal selectors through DecisionLogHolder, and the swim move control, look control
     * and water navigation replace the defaults.
     */
    protected KenshiMobBase(EntityType<? extends KenshiMobBase> type, Level level,
                            LimbHealthData initialLimbs) {
        super(type, level);
        siege.bindOwner(this);
        simEphemeral = false;
        decisions = new MobDecisionLog();
        mannerisms = new Mannerisms(this);
        locomotion = new MobLocomotion(this);
        placeScene = new PlaceScene.Memory();

        bodyRest = new BodyRest(this::restInsideBlocks);
        lyingRest = new BodyRest(this::restInsideBlocks, true);
        this.limbsCache     = initialLimbs;
        this.skills         = new MobSkills(defaultSkillLevels());

        syncSkillsToClient();

        this.f_21342_ = new com.alvidor.entity.ai.locomotion.SwimMoveControl(this);
        this.f_21365_ = new com.alvidor.entity.ai.locomotion.HumanLookControl(this);
        this.waterNavigation = new net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation(this, level);
        ((com.alvidor.diag.DecisionLogHolder) this.f_21345_).alvidor$setDecisionLog(decisions);
        ((com.alvidor.diag.DecisionLogHolder) this.f_21346_).alvidor$setDecisionLog(decisions);
    }
    /**
     * Holds the swarm slot (angle and radius) and hunter state that the setters below forward to.
     */
    protected final SwarmComponent swarm = new SwarmComponent();

    public void setSwarmSlot(double angle, double radius) { swarm.setSlot(angle, radius); }
    public void clearSwarmSlot() { swarm.clearSlot(); }
    public void setHunterState(String s) { swarm.setHunterState(s); }

    /**
     * Static switch shared by all mobs; it does not change behavior in this class.
     */
    public static boolean SWARM_DEBUG = false;

    public final com.alvidor.diag.MobDecisionLog decisions;
    public final com.alvidor.entity.ai.locomotion.Mannerisms mannerisms;
    public final com.alvidor.entity.ai.locomotion.MobLocomotion locomotion;
    public final com.alvidor.entity.npc.citizen.PlaceScene.Memory placeScene;

    public final com.alvidor.mob.BodyRest bodyRest;
    public final com.alvidor.mob.BodyRest lyingRest;
    /**
     * Builds one debug line for the current target: the name, distance, horizontal speed and
     * navigation state. The state reads NO_PATH when there is no path, done when navigation has
     * finished, and otherwise shows two path counters joined by a slash. It returns null without a
     * target.
     */
    public String getSwarmDebugLine() {
        LivingEntity tgt = m_5448_();
        if (tgt == null) return null;
        double dist = m_20270_(tgt);
        double vMe = m_20184_().m_165924_();
        net.minecraft.world.entity.ai.navigation.PathNavigation nav = m_21573_();
        net.minecraft.world.level.pathfinder.Path path = nav.m_26570_();
        String navState;
        if (path == null) {
            navState = "§cNO_PATH§r";
        } else if (nav.m_26571_()) {
            navState = "done";
        } else {
            navState = "§a" + path.m_77399_() + "/" + path.m_77398_() + "§r";
        }
        return String.format("§7[%s]§r d=%.1f v=%.2f nav=%s",
                m_7755_().getString(), dist, vMe, navState);
    }

    /**
     * Built once in the constructor for swimming; groundNavigation is the other slot the movement
     * helper can switch between.
     */
    net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation waterNavigation;
    net.minecraft.world.entity.ai.navigation.PathNavigation groundNavigation;

    /**
     * True only when in water and the water height at the body is above the threshold from
     * m_20204_.
     */
    public boolean isAfloat() {
        return m_20069_() && m_204036_(FluidTags.f_13131_) > m_20204_();
    }

    public boolean canSwim() { return !raceProfile().isRobot(); }

    /**
     * Swimming physics apply only to non-robots that are afloat and for which m_21515_ holds.
     */
    public boolean swimMode() { return canSwim() && isAfloat() && m_21515_(); }

    /**
     * Server-side gliding is steered first. Swimming then replaces the base travel entirely.
     * Otherwise the client always runs the base travel, while on the server bodyRest.sleep may
     * take over the movement by returning true; when it does not, the base travel runs and
     * bodyRest.after follows it.
     */
    @Override
    public void m_7023_(Vec3 input) {
        if (!m_9236_().m_5776_() && m_21255_()) {
            com.alvidor.entity.ai.flight.FlightPilot.steer(this);
        }
        if (swimMode()) {
            mobMovement.swimTravel(input);
        } else if (m_9236_().m_5776_() || !bodyRest.sleep(this, input, f_20899_, f_19865_)) {
            super.m_7023_(input);
            if (!m_9236_().m_5776_()) bodyRest.after(this, input, f_20899_, f_19865_);
        }
    }

    /**
     * Callback given to both BodyRest instances; it runs the base inside-block handling unless
     * BlockCollide says it would do nothing here.
     */
    private void restInsideBlocks() {
        if (!com.alvidor.mob.BlockCollide.insideIsNoop(this)) m_146872_();
    }

    public net.minecraft.world.phys.Vec3 stuckMultiplier() { return f_19865_; }

    private transient boolean diving = false;
    /**
     * Dives only after a target that is alive, in water and with eyes more than 0.4 blocks below
     * this mob's eyes. Air has hysteresis: a new dive needs at least 200 air, a running dive goes
     * on down to 120. With 150 air, a mob not yet diving gets false, while one already diving
     * keeps true.
     */
    public boolean wantsToDive() {
        if (!canSwim() || !isAfloat() || isDown() || getCarrierId() >= 0) {
            diving = false;
            return false;
        }
        int air = m_20146_();
        if (air < AIR_SURFACE) {
            diving = false;
            return false;
        }
        net.minecraft.world.entity.LivingEntity t = m_5448_();
        boolean deeper = t != null && t.m_6084_() && t.m_20069_()
                && t.m_20188_() < m_20188_() - 0.4;
        if (!deeper) {
            diving = false;
            return false;
        }
        if (!diving && air < AIR_DIVE_OK) return false;
        diving = true;
        return true;
    }

    private static final int AIR_SURFACE = 120;
    private static final int AIR_DIVE_OK = 200;

    public void m_5844_() { mobMovement.updateSwimming(); }

    /**
     * Path navigation is the mod's ground navigation with both flags set to true; the water
     * navigation is kept separately.
     */
    @Override
    protected net.minecraft.world.entity.ai.navigation.PathNavigation m_6037_(Level level) {
        var nav = new KenshiGroundNavigation(this, level);
        nav.m_26477_(true);
        nav.m_148214_(true);
        return nav;

    }

    /**
     * Wooden doors, closed or open, cost 10 to path through, so routes around them win unless the
     * detour is long.
     */
    @Override
    public float m_21439_(net.minecraft.world.level.pathfinder.BlockPathTypes type) {
        if (type == net.minecraft.world.level.pathfinder.BlockPathTypes.DOOR_WOOD_CLOSED
                || type == net.minecraft.world.level.pathfinder.BlockPathTypes.DOOR_OPEN) {
            return 10.0F;
        }
        return super.m_21439_(type);
    }

    /**
     * Limits and rates for stuckStepBonus, which the movement helper raises while stuck and lets
     * fall back afterward.
     */
    static final float STUCK_STEP_MAX = 0.6f;
    static final float STUCK_STEP_RATE = 0.01f;
    static final float STUCK_STEP_DECAY = 0.05f;
    // Extra step height that builds up while the mob is stuck.
    float stuckStepBonus = 0.0f;

    /**
     * Wall-walk flag updated every 5 ticks by the movement helper from computeOnWallWalk; the
     * three fields after it cache the city lookup.
     */
    transient boolean onWallWalk = false;
    private transient int owwCell = Integer.MIN_VALUE;
    private transient int owwTick = -1000;
    private transient com.alvidor.worldgen.city.CitySites.City owwCity;

    /**
     * On a wall walk the step is a fixed 0.6 plus the stuck bonus (bonus 0.3 gives 0.9); otherwise
     * it comes from the agility level plus the bonus.
     */
    @Override
    public float getStepHeight() {
        if (onWallWalk) return 0.6f + stuckStepBonus;
        return com.alvidor.skills.SkillConfig.agilityStepHeight(
                skills.getLevel(com.alvidor.skills.KenshiSkill.AGILITY), 1.0f) + stuckStepBonus;
    }

    public boolean isOnWallWalk() { return onWallWalk; }

    /**
     * Always false on the client. The block coordinates are hashed into a cell key from x and z
     * shifted right by 3, and the city is looked up again only on a new cell or after 100 ticks.
     */
    boolean computeOnWallWalk() {
        if (!(m_9236_() instanceof net.minecraft.server.level.ServerLevel sl)) return false;
        // The city lookup is cached per 8x8 cell and refreshed at most every 100 ticks.
        int cell = (m_146903_() >> 3) * 73856093 ^ (m_146907_() >> 3) * 19349663;
        if (cell != owwCell || f_19797_ - owwTick > 100) {
            owwCell = cell;
            owwTick = f_19797_;
            owwCity = com.alvidor.territory.Territories.cityAt(sl, m_146903_(), m_146907_());
        }
        var c = owwCity;
        if (c == null) return false;
        // A mob below the wall top (flat ground height plus wall height) is never on the wall;
        // above it, the city plan zone must be wall, tower or gate, or the spot must lie in a
        // bastion.
        if (m_146904_() < c.flatY() + com.alvidor.worldgen.city.CityPlan.wallH(c)) return false;
        com.alvidor.worldgen.city.CityPlan plan =
                com.alvidor.worldgen.city.CityPlan.of(c, sl.m_7328_());
        var z = plan.zoneAt(m_146903_(), m_146907_());
        return z == com.alvidor.worldgen.city.CityPlan.Zone.WALL
                || z == com.alvidor.worldgen.city.CityPlan.Zone.TOWER
                || z == com.alvidor.worldgen.city.CityPlan.Zone.GATE
                || plan.inBastion(m_146903_(), m_146907_());
    }

    static final float FALL_SAFETY_MARGIN = 4.0f;

    static boolean isWater(Level lvl, net.minecraft.core.BlockPos p) {
        return lvl.m_8055_(p).m_60819_().m_205070_(net.minecraft.tags.FluidTags.f_13131_);
    }

    /**
     * Scans 1 to 40 blocks below the given position and returns the first depth that is water or
     * has a non-empty collision shape; solid ground two blocks down returns 2. If nothing is found
     * it returns 60, more than any real scan result.
     */
    static int fallDepthBelow(Level lvl, net.minecraft.core.BlockPos ahead) {
        for (int dy = 1; dy <= MAX_FALL_SCAN; dy++) {
            net.minecraft.core.BlockPos p = ahead.m_6625_(dy);
            if (isWater(lvl, p)
                    || !lvl.m_8055_(p).m_60812_(lvl, p).m_83281_()) return dy;
        }
        return MAX_FALL_SCAN + 20;
    }

    /**
     * The flag passed to the base class is forced to false while walking on a wall.
     */
    @Override
    public void m_6858_(boolean v) {
        super.m_6858_(v && !onWallWalk);
    }

    /**
     * True on a server level when a besieged city covers this position within 160 blocks.
     */
    boolean isUnderCityBombardment() {
        return m_9236_() instanceof net.minecraft.server.level.ServerLevel sl
                && com.alvidor.war.siege.Besieged.under(sl,
                m_20183_(), 160);
    }

    /**
     * Reference height for a scale of 1.0, and how far the rolled height may fall below the race's
     * model height.
     */
    private static final float MODEL_REFERENCE_HEIGHT = 1.95f;
    private static final float HEIGHT_VARIATION = 0.20f;

    /**
     * Calls the base method first, then gives every key its starting value; the -1 values stand
     * for "none" (guard direction, captive stage, loyalty, leader tier, flavor phrase, idle scene,
     * carrier).
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_COMBAT_MODE, false);
        this.f_19804_.m_135372_(DATA_DISPLAY_POSE, (byte) 0);
        this.f_19804_.m_135372_(DATA_BLOCKING, false);
        this.f_19804_.m_135372_(DATA_TEAM_ID, 0);
        this.f_19804_.m_135372_(DATA_FACTION_ID, FactionId.NONE.name());
        this.f_19804_.m_135372_(DATA_UNIQUE_RECRUIT_ID, "");
        this.f_19804_.m_135372_(DATA_LIMBS, new CompoundTag());
        this.f_19804_.m_135372_(DATA_ROLE, BehaviorRole.NONE.name());
        this.f_19804_.m_135372_(DATA_SQUAD_ID, Optional.empty());
        for (var belt : DATA_BELT) {
            this.f_19804_.m_135372_(belt, net.minecraft.world.item.ItemStack.f_41583_);
        }
        this.f_19804_.m_135372_(DATA_OWNER_UUID, Optional.empty());
        this.f_19804_.m_135372_(DATA_ALLEGIANCE, Optional.empty());
        this.f_19804_.m_135372_(DATA_ENGAGED, false);
        this.f_19804_.m_135372_(DATA_ATTACK_VARIANT, (byte) 0);
        this.f_19804_.m_135372_(DATA_GUARD_DIR, (byte) -1);
        this.f_19804_.m_135372_(DATA_HUNGER, (byte) 100);
        this.f_19804_.m_135372_(DATA_CAPTIVE_STAGE, (byte) -1);
        this.f_19804_.m_135372_(DATA_CAPTIVE_LEFT, -1);
        this.f_19804_.m_135372_(DATA_LEADER_TIER, (byte) -1);
        this.f_19804_.m_135372_(DATA_MARK, (byte) 0);
        this.f_19804_.m_135372_(DATA_FLAVOR_PHRASE, (byte) -1);
        this.f_19804_.m_135372_(DATA_SKILLS, new CompoundTag());
        this.f_19804_.m_135372_(DATA_IN_DIALOG, false);
        this.f_19804_.m_135372_(DATA_PRONE, (byte) 0);
        this.f_19804_.m_135372_(DATA_ASLEEP, false);
        this.f_19804_.m_135372_(DATA_JUST_WOKEN, false);
        this.f_19804_.m_135372_(DATA_IDLE_SCENE, -1);
        this.f_19804_.m_135372_(DATA_HEALING, (byte) 0);
        this.f_19804_.m_135372_(DATA_WORK_ANIM, (byte) 0);

        this.f_19804_.m_135372_(DATA_CARRIER_ID, -1);
        this.f_19804_.m_135372_(DATA_DIGGING, false);
        this.f_19804_.m_135372_(DATA_SPEECH, Optional.empty());
        this.f_19804_.m_135372_(DATA_SPEECH_MOOD, (byte) 0);

        this.f_19804_.m_135372_(DATA_HEIGHT_SCALE, 0.0f);
    }

    /**
     * Upper bound for the rolled height; subclasses can change it.
     */
    protected float maxModelHeight() { return raceProfile().modelHeight(); }

    public float getModelHeightScale() {
        float v = this.f_19804_.m_135370_(DATA_HEIGHT_SCALE);
        return v > 0f ? v : 1.0f;
    }

    public boolean keepsElytra() { return false; }

    /**
     * Marks the roll as done, so an explicit scale is not overwritten by
     * rollModelHeightScaleIfNeeded.
     */
    public void setModelHeightScale(float v) {
        heightScaleRolled = true;
        this.f_19804_.m_135381_(DATA_HEIGHT_SCALE, v);
    }

    private transient boolean heightScaleRolled = false;

    /**
     * Runs from tickBodyMotion and does its work once per instance. A scale already above 0 is
     * kept. Otherwise, for a model height of 1.95 and a random draw of 0.5, the height is 1.95 -
     * 0.1 = 1.85 and the stored scale is 1.85 / 1.95, about 0.949.
     */
    private void rollModelHeightScaleIfNeeded() {
        if (heightScaleRolled) return;
        if (this.f_19804_.m_135370_(DATA_HEIGHT_SCALE) > 0.0f) { heightScaleRolled = true; return; }
        heightScaleRolled = true;
        float actualHeight = maxModelHeight() - f_19796_.m_188501_() * HEIGHT_VARIATION;
        this.f_19804_.m_135381_(DATA_HEIGHT_SCALE, actualHeight / MODEL_REFERENCE_HEIGHT);
    }

    @Nullable
    public Component getSpeechText() {
        return this.f_19804_.m_135370_(DATA_SPEECH).orElse(null);
    }

    public byte getSpeechMood() {
        return this.f_19804_.m_135370_(DATA_SPEECH_MOOD);
    }

    /**
     * A null text is stored as an empty Optional, which getSpeechText turns back into null.
     */
    public void setSpeechData(@Nullable Component text, byte mood) {
        this.f_19804_.m_135381_(DATA_SPEECH, Optional.ofNullable(text));
        this.f_19804_.m_135381_(DATA_SPEECH_MOOD, mood);
    }

    @Override public boolean isDigging() { return this.f_19804_.m_135370_(DATA_DIGGING); }
    @Override
    public void setDigging(boolean v) {
        // Writes only on change, so repeated calls do not mark the data dirty.
        if (this.f_19804_.m_135370_(DATA_DIGGING) != v) this.f_19804_.m_135381_(DATA_DIGGING, v);
    }

    /**
     * The client reads the flag that tickAfterPhysics keeps in sync; the server answers directly
     * from whether the current target is alive.
     */
    public boolean isEngaged() {
        if (this.m_9236_().m_5776_()) {
            return this.f_19804_.m_135370_(DATA_ENGAGED);
        } else {
            LivingEntity t = this.m_5448_();
            return t != null && t.m_6084_();
        }
    }

    @Override
    public boolean m_8028_() { return false; }

    /**
     * Robots always answer true here.
     */
    @Override
    public boolean m_5825_() { return raceProfile().isRobot() || super.m_5825_(); }

    @Override
    public void m_20254_(int seconds) {
        // Returns early without calling the base method whenever m_5825_ is true, which every
        // robot satisfies.
        if (m_5825_()) return;
        super.m_20254_(seconds);
    }

    /**
     * Spawning is refused only on peaceful difficulty.
     */
    public boolean m_5545_(LevelAccessor level, MobSpawnType reason) {
        return level.m_46791_() != net.minecraft.world.Difficulty.PEACEFUL;
    }

    @Override
    public boolean isCombatMode() { return this.f_19804_.m_135370_(DATA_COMBAT_MODE); }

    @Override
    public void setCombatMode(boolean v) {
        // The weapon-draw sequence starts only on the server and only when the mode turns from off
        // to on; turning it off, or setting it on again, does nothing more.
        boolean was = this.f_19804_.m_135370_(DATA_COMBAT_MODE);
        this.f_19804_.m_135381_(DATA_COMBAT_MODE, v);
        if (v && !was && !this.m_9236_().m_5776_()) {
            com.alvidor.combat.swing.WeaponDraw.start(this);
        }
    }

    /**
     * When set, the AI step holsters the weapon whatever the target state.
     */
    private transient boolean forceHolster = false;
    private transient byte proneMirror = 0;

    public void setForceHolster(boolean v) { this.forceHolster = v; }

    /**
     * Read on the client by m_6138_, where a mob that blocks the player skips the base push.
     */
    public boolean blocksPlayer() {
        return m_6084_() && !m_20159_() && isWeaponDrawn()
                && getOwnerUUID().isEmpty() && !isDown();
    }

    public boolean isForceHolster() { return this.forceHolster; }

    /**
     * The client decides from the synced byte (2); the server asks the limbs, using the toughness
     * from BodyRules.
     */
    public boolean isKnockedOut() {
        if (m_9236_().m_5776_()) {
            return this.f_19804_.m_135370_(DATA_PRONE) == 2;
        }
        return getLimbs().isKnockedOut(BodyRules.toughness(this));
    }

    /**
     * Runs once a second from tickSecondlyBody. First it clears the just-woken flag once
     * wokenGaitUntil has passed. Then a sleeping mob is woken by day, horizontal motion above
     * 0.006, a target, being down or an alarm. Day means time of day below 13000 or above 23500,
     * so 14000 counts as night and 23600 as day.
     */
    private void tickSleepSafety() {
        if (isJustWoken() && f_19797_ > wokenGaitUntil) {
            this.f_19804_.m_135381_(DATA_JUST_WOKEN, false);
        }
        if (!isAsleep() && !this.m_5803_()) return;
        boolean day = m_9236_().m_46468_() % 24000L < 13000L
                || m_9236_().m_46468_() % 24000L > 23500L;
        boolean moving = m_20184_().m_165925_() > 0.006;
        if (day || moving || this.m_5448_() != null || isDown() || isAlarmed()) {
            setAsleep(false);
            if (this.m_5803_()) this.m_5796_();

        }
    }

    public boolean isAsleep() { return this.f_19804_.m_135370_(DATA_ASLEEP); }

    /**
     * Compares against the mirror that m_7350_ keeps, so an unchanged value is not written again.
     */
    void setProne(byte prone) {
        if (proneMirror != prone) this.f_19804_.m_135381_(DATA_PRONE, prone);
    }

    public void setAsleep(boolean v) {
        if (this.f_19804_.m_135370_(DATA_ASLEEP) != v) this.f_19804_.m_135381_(DATA_ASLEEP, v);
    }

    /**
     * Robots never sleep. If BedSlots finds a bed head, the mob uses it, or gives up when another
     * body already holds it; the base sleep starts before the asleep flag is set.
     */
    public void m_5802_(BlockPos pos) {
        if (raceProfile().isRobot()) return;
        BlockPos head = com.alvidor.block.BedSlots.head(m_9236_(), pos);
        if (head != null) {
            if (com.alvidor.block.BedSlots.occupied(m_9236_(), head, this)) return;
            pos = head;
        }
        super.m_5802_(pos);
        setAsleep(true);
    }

    /**
     * Clears the synced asleep flag after the base method, so the two states end together.
     */
    public void m_5796_() {
        super.m_5796_();
        setAsleep(false);
    }

    public byte getWorkAnim() { return this.f_19804_.m_135370_(DATA_WORK_ANIM); }

    /**
     * Server only. Each call pushes the end time forward: a call at game time 1000 holds the
     * animation until 1040, and m_8119_ clears it after that unless another call extends it.
     */
    public void markWorking(byte kind) {
        if (m_9236_().m_5776_()) return;
        workAnimUntil = m_9236_().m_46467_() + WORK_ANIM_HOLD;
        if (this.f_19804_.m_135370_(DATA_WORK_ANIM) != kind) {
            this.f_19804_.m_135381_(DATA_WORK_ANIM, kind);
        }
    }

    public byte getHealing() { return this.f_19804_.m_135370_(DATA_HEALING); }
    /**
     * Server only, and written only on change.
     */
    public void setHealing(byte mode) {
        if (m_9236_().m_5776_()) return;
        if (this.f_19804_.m_135370_(DATA_HEALING) != mode) {
            this.f_19804_.m_135381_(DATA_HEALING, mode);
        }
    }

    public boolean isJustWoken() { return this.f_19804_.m_135370_(DATA_JUST_WOKEN); }

    public int getIdleScene() { return this.f_19804_.m_135370_(DATA_IDLE_SCENE); }
    /**
     * -1 means no idle scene; other values are scene indexes.
     */
    public void setIdleScene(int index) {
        if (this.f_19804_.m_135370_(DATA_IDLE_SCENE) != index) {
            this.f_19804_.m_135381_(DATA_IDLE_SCENE, index);
        }
    }

    /**
     * Tick count before which the mob should not go back to sleep; wakeUpAnnoyed sets it 1200
     * ticks ahead.
     */
    public transient int sleepBanUntil = 0;
    /**
     * Does nothing unless asleep. It bans sleep for 1200 ticks, keeps the just-woken gait for 600,
     * sets the synced flag, and on a server level shows five particles at head height and plays a
     * sound with a slightly random pitch.
     */
    public void wakeUpAnnoyed() {
        if (!isAsleep()) return;
        setAsleep(false);
        if (this.m_5803_()) this.m_5796_();
        sleepBanUntil = f_19797_ + 1200;
        wokenGaitUntil = f_19797_ + 600;
        this.f_19804_.m_135381_(DATA_JUST_WOKEN, true);
        if (m_9236_() instanceof net.minecraft.server.level.ServerLevel sl) {
            sl.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123792_,
                    m_20185_(), m_20188_() + 0.3, m_20189_(),
                    5, 0.25, 0.2, 0.25, 0.0);
            sl.m_5594_(null, m_20183_(), SoundEvents.f_12507_,
                    SoundSource.NEUTRAL, 0.6f, 0.8f + sl.f_46441_.m_188501_() * 0.3f);
        }
    }

    private transient int wokenGaitUntil = 0;

    public boolean isCrawling() {
        if (m_9236_().m_5776_()) {
            return this.f_19804_.m_135370_(DATA_PRONE) == 1;
        }
        return getLimbs().isCrawling(BodyRules.toughness(this));
    }

    /**
     * On the server, true while playing dead, or while asleep outside the base sleeping state
     * (m_5803_).
     */
    public boolean isLyingStill() {
        if (m_9236_().m_5776_()) {
            return this.f_19804_.m_135370_(DATA_PRONE) == 3;
        }
        return getLimbs().isPlayingDead() || (isAsleep() && !m_5803_());
    }

    public boolean isLimping() {
        if (m_9236_().m_5776_()) {
            return this.f_19804_.m_135370_(DATA_PRONE) == 4;
        }
        return getLimbs().isLimping(BodyRules.toughness(this));
    }

    @Override
    public boolean m_21254_() { return this.f_19804_.m_135370_(DATA_BLOCKING); }

    /**
     * The synced flag is written every time, then the client stops. On an actual change the server
     * reports block start (with the guard direction) or block end to BlockDefence. While blocking,
     * an offhand holding the Items.f_42740_ item starts being used if nothing is in use; when
     * blocking ends and that item is in use, use stops.
     */
    @Override
    public void setBlocking(boolean v) {
        boolean was = this.f_19804_.m_135370_(DATA_BLOCKING);
        this.f_19804_.m_135381_(DATA_BLOCKING, v);
        if (m_9236_().m_5776_()) return;
        if (v != was) {
            if (v) com.alvidor.combat.swing.BlockDefence.onBlockStart(this, getGuardDir());
            else com.alvidor.combat.swing.BlockDefence.onBlockEnd(this);
        }
        if (v) {
            if (!m_6117_()) {
                net.minecraft.world.item.ItemStack offhand =
                        m_6844_(EquipmentSlot.OFFHAND);
                if (!offhand.m_41619_()
                        && offhand.m_150930_(Items.f_42740_)) {
                    m_6672_(net.minecraft.world.InteractionHand.OFF_HAND);
                }
            }
        } else if (m_6117_() && m_21211_()
                .m_150930_(Items.f_42740_)) {
            m_5810_();
        }
    }

    public int skinVariant() { return 0; }

    public Gender gender() { return Gender.NONE; }

    /**
     * Uses the race voice line when KenshiVoice has one, else the base sound.
     */
    @Override
    protected SoundEvent m_7975_(DamageSource src) {
        SoundEvent s = KenshiVoice.of(this, KenshiVoice.Kind.HURT);
        return s != null ? s : super.m_7975_(src);
    }
    @Override
    protected SoundEvent m_5592_() {
        SoundEvent s = KenshiVoice.of(this, KenshiVoice.Kind.DEATH);
        return s != null ? s : super.m_5592_();
    }

    public byte getAttackVariant() { return this.f_19804_.m_135370_(DATA_ATTACK_VARIANT); }

    @Override
    @Nullable
    public com.alvidor.combat.swing.AttackDir getGuardDir() {
        return com.alvidor.combat.swing.AttackDir.of(this.f_19804_.m_135370_(DATA_GUARD_DIR));
    }
    @Override
    public void setGuardDir(@Nullable com.alvidor.combat.swing.AttackDir d) {
        this.f_19804_.m_135381_(DATA_GUARD_DIR, (byte) (d == null ? -1 : d.ordinal()));
    }

    public void setAttackVariant(byte v) { this.f_19804_.m_135381_(DATA_ATTACK_VARIANT, v); }

    /**
     * Keeps the weapon drawn for 30 AI steps through structureAttackTicks, picks a random attack
     * variant 0 to 4 and swings the main hand.
     */
    public void swingAtStructure() {
        structureAttackTicks = 30;
        if (!isCombatMode()) setCombatMode(true);
        setAttackVariant((byte) f_19796_.m_188503_(5));
        m_6674_(net.minecraft.world.InteractionHand.MAIN_HAND);
    }

    /**
     * The five slots a mob may fill from its own gear; the offhand is not among them.
     */
    static final EquipmentSlot[] SELF_EQUIP_SLOTS = new EquipmentSlot[] {
            EquipmentSlot.MAINHAND, EquipmentSlot.HEAD, EquipmentSlot.CHEST,
            EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    /**
     * Holds the real main-hand item while a prop is borrowed; non-null means a prop is in hand.
     * m_7380_ swaps it back before saving, and m_6710_ and m_7327_ return it first.
     */
    @Nullable ItemStack handStash;
    private long alarmUntil = 0;
    public static final int ALARM_SECONDS = 30;

    /**
     * Uses game time: raiseAlarm at 5000 keeps the mob alarmed until 5600, and a later call only
     * ever extends the end.
     */
    public boolean isAlarmed() { return m_9236_().m_46467_() < alarmUntil; }

    public void raiseAlarm() {
        alarmUntil = Math.max(alarmUntil, m_9236_().m_46467_() + 20L * ALARM_SECONDS);
    }
    public transient boolean toolInHand = false;
    public transient int playerTargetSince;

    /**
     * Created on first use with 36 slots; the listener refreshes the synced belt after every
     * change.
     */
    public SimpleContainer getPersonalInventory() {
        if (personalInventory == null) {
            personalInventory = new SimpleContainer(PERSONAL_INV_SIZE);
            personalInventory.m_19164_(c -> mobGear.syncBelt());
        }
        return personalInventory;
    }

    /**
     * Шанс (0..100) комбо-атаки. -1 = значение по умолчанию.
     */
    public int getComboChance() { return this.comboChance; }

    public boolean spareBladeIssued() { return this.spareBladeIssued; }
    public void markSpareBladeIssued() { this.spareBladeIssued = true; }

    /**
     * The slot must be 0 to 8; other values fall outside DATA_BELT.
     */
    public ItemStack beltItem(int slot) {
        return this.f_19804_.m_135370_(DATA_BELT[slot]);
    }

    private ItemStack[] prostheticItems;

    /**
     * Four prosthetic slots, created empty on first use and shared by every container
     * getProstheticInventory returns.
     */
    private ItemStack[] prostheticBacking() {
        if (prostheticItems == null) {
            prostheticItems = new ItemStack[] {
                    ItemStack.f_41583_, ItemStack.f_41583_,
                    ItemStack.f_41583_, ItemStack.f_41583_
            };
        }
        return prostheticItems;
    }

    /**
     * Returns a new container wrapper on each call; it reads and writes the shared backing array
     * and the limbs through the given accessors.
     */
    public com.alvidor.inventory.ProstheticContainer getProstheticInventory() {
        return new com.alvidor.inventory.ProstheticContainer(
                this::prostheticBacking, this::getLimbs, this::setLimbs);
    }

    /**
     * Gear flags: lootSeeded and armedOnce are saved, outfitPending is not.
     */
    boolean lootSeeded = false;
    boolean armedOnce = false;
    private boolean outfitPending = false;
    private LawAuthority crimeAuthority = LawAuthority.NONE;
    public boolean wasArmedOnce() { return armedOnce; }
    public void markOutfitPending() { outfitPending = true; }
    /**
     * Read-and-clear: it returns true once per markOutfitPending, then false until the next mark.
     */
    public boolean takeOutfitPending() { boolean was = outfitPending; outfitPending = false; return was; }
    public void markArmedOnce() { armedOnce = true; }
    public void setCrimeAuthority(LawAuthority authority) {
        // Null is stored as LawAuthority.NONE.
        crimeAuthority = authority == null ? LawAuthority.NONE : authority;
    }

    /**
     * Called when the mob joins a player's service. It first reports to Column that the body left
     * alive, makes the patrol sim forget its guard slot, wipes the brain's past life, and switches
     * to RECRUIT (which rebuilds the goals). Crime authority and the unreachable-target memory are
     * reset; the owner is not set here.
     */
    public void enterPlayerService() {

        Column.leftAlive(this);
        if (m_9236_() instanceof ServerLevel sl && !brain().guardHome().isEmpty()) {
            com.alvidor.entity.npc.patrol.PatrolSim.get(sl)
                    .forgetBody(brain().guardHome(), brain().guardSlot());
        }
        brain().forgetPastLife();
        setRole(BehaviorRole.RECRUIT);
        crimeAuthority = LawAuthority.NONE;
        unreachableId = -1; unreachableUntil = 0;
    }

    /**
     * Owner, squad and target are cleared on both sides; the siege role, hold position and move
     * target, a PLAYER faction and the role are reset only on the server, with the mob ending as a
     * WANDERER.
     */
    public void leavePlayerService() {
        setOwnerUUID(null);
        setSquadId(null);
        m_6710_(null);
        if (m_9236_().m_5776_()) return;
        siege().role(com.alvidor.entity.siege.SiegeRole.NONE);
        siege().holdPos(null);
        siege().moveToId(-1);
        if (getFactionId() == com.alvidor.factions.FactionId.PLAYER) {
            setFactionId(com.alvidor.factions.FactionId.NONE);
        }
        setRole(BehaviorRole.WANDERER);
    }
    public LawAuthority crimeAuthority() { return crimeAuthority; }
    private int structureAttackTicks = 0;

    /**
     * Throw timers: tickAfterPhysics counts thrownTicks down and compares it with the total to
     * tell the first ticks of flight from a landing.
     */
    private int thrownTicks = 0;
    private int thrownTicksTotal = 0;
    public void markThrown() { markThrown(60); }

    /**
     * With markThrown(60), touching ground while 55 ticks remain (below 60 - 4) ends the throw
     * with a landing impact; ground contact in the first four ticks does not.
     */
    public void markThrown(int ticks) {
        thrownTicks = ticks;
        thrownTicksTotal = ticks;
    }
    /**
     * Places the dropped body 0.6 blocks from this mob in a random direction, gives it 0.8
     * horizontal and 0.38 upward speed, and marks it thrown so its fall distance stays at zero in
     * flight.
     */
    void flingDropped(KenshiMobBase dropped) {
        double ang = f_19796_.m_188500_() * Math.PI * 2.0;
        double dx = Math.cos(ang);
        double dz = Math.sin(ang);
        dropped.m_6021_(m_20185_() + dx * 0.6,
                m_20186_() + 0.1, m_20189_() + dz * 0.6);
        dropped.m_20334_(dx * 0.8, 0.38, dz * 0.8);
        dropped.m_6853_(false);
        dropped.f_19812_ = true;
        dropped.markThrown();
    }

    public int getCarrierId() { return carrierIdMirror; }
    /**
     * CarryLoad receives the old id from the mirror before the write. The write then triggers
     * m_7350_, which updates CarryIndex and the mirror. On the server a carried body suspends AI
     * with reason CARRIED and a release resumes it; a release also restores normal physics.
     */
    public void setCarrierId(int id) {
        com.alvidor.carry.CarryLoad.carrierChanged(this, getCarrierId(), id);
        this.f_19804_.m_135381_(DATA_CARRIER_ID, id);

        if (!m_9236_().m_5776_()) {
            if (id >= 0) suspendAi(AiSuspension.Reason.CARRIED);
            else resumeAi(AiSuspension.Reason.CARRIED);
        }
        if (id < 0 && carriedNoPhys) { carriedNoPhys = false; f_19794_ = false; }
    }

    /**
     * Returns the carrier only while an entity with that id exists, is living and is alive;
     * otherwise null.
     */
    @Nullable
    public LivingEntity carrier() {
        int id = getCarrierId();
        if (id < 0) return null;
        return m_9236_().m_6815_(id) instanceof LivingEntity le && le.m_6084_() ? le : null;
    }

    private static final int LIFTOFF_GRACE_TICKS = 4;
    private boolean carriedNoPhys = false;

    private @Nullable java.util.UUID carriedPlayerId;

    public @Nullable java.util.UUID getCarriedPlayerId() { return carriedPlayerId; }
    public void setCarriedPlayerId(@Nullable java.util.UUID id) { carriedPlayerId = id; }

    public final CaptiveComponent captive = new CaptiveComponent();
    public boolean isImprisoned() { return captive.imprisoned; }

    /**
     * Column is told the body left alive only on the change from free to imprisoned.
     */
    public void setImprisoned(boolean v) {
        if (v && !captive.imprisoned) Column.leftAlive(this);
        captive.imprisoned = v;
    }

    public int captiveStage() { return captive.stage(this); }
    protected boolean shoulderCarriesPlayers() { return true; }

    private boolean goalCarrying = false;

    public transient int carryGoalTick = 0;
    /**
     * Ticks without a target after which a goal-driven carry is abandoned.
     */
    private static final int CARRY_WATCHDOG_TICKS = 200;

    public boolean isGoalCarrying() { return goalCarrying; }

    /**
     * Setting the flag also stamps the current tick, which starts the watchdog window.
     */
    public void setGoalCarrying(boolean v) { goalCarrying = v; carryGoalTick = f_19797_; }

    void dropGoalCarrying() { goalCarrying = false; }

    private boolean orphanChecked = false;
    /**
     * Runs once per loaded instance, from tickAfterPhysics, so squad enlistment is reconciled
     * after loading.
     */
    private void checkOrphanedOwner() {
        orphanChecked = true;
        com.alvidor.squad.SquadEnlist.reconcileOnLoad(this);
    }

    /**
     * Called every 20 ticks while goal-carrying. A target refreshes the stamp. Otherwise, stamped
     * at 1000 and checked at 1220, 220 ticks exceed 200, so both carried mob and player are
     * released and the flag cleared.
     */
    private void tickCarryWatchdog() {
        if (!goalCarrying) return;

        if (m_5448_() != null) { carryGoalTick = f_19797_; return; }
        if (f_19797_ - carryGoalTick <= CARRY_WATCHDOG_TICKS) return;
        com.alvidor.carry.CarrySystem.release(this);
        com.alvidor.carry.CarrySystem.releasePlayer(this);
        goalCarrying = false;
        com.alvidor.AlviDor.LOGGER.debug(
                "[CARRY] {}: ноша осталась без задачи — положил на землю (сторож)",
                m_7755_().getString());
    }

    @Override
    public boolean isCarryingSomeone() {
        return goalCarrying
                || carriedPlayerId != null
                || com.alvidor.carry.CarryIndex.carrying(this);
    }
    /**
     * A player rider sits on the shoulder: 0.4 blocks along the body yaw, at 72% of this mob's
     * height less 45% of the rider's height. Other passengers use the base placement.
     */
    @Override
    protected void m_19956_(net.minecraft.world.entity.Entity passenger,
                            net.minecraft.world.entity.Entity.MoveFunction move) {
        if (passenger instanceof Player && shoulderCarriesPlayers()) {
            double rad = Math.toRadians(f_20883_);
            move.m_20372_(passenger,
                    m_20185_() + Math.cos(rad) * 0.4,
                    m_20186_() + m_20206_() * 0.72 - passenger.m_20206_() * 0.45,
                    m_20189_() + Math.sin(rad) * 0.4);
            return;
        }
        super.m_19956_(passenger, move);
    }

    /**
     * Runs every tick after the base tick. A missing carrier or one farther than 10 blocks (100
     * squared) ends the carry on the server. Otherwise physics is switched off, navigation
     * stopped, and the body pinned at the carrier's shoulder with zero speed, the carrier's yaw
     * and no fall distance.
     */
    private void tickCarried() {
        int id = getCarrierId();
        if (id < 0) {
            if (carriedNoPhys) { carriedNoPhys = false; f_19794_ = false; }
            return;
        }
        LivingEntity le = carrier();
        if (le == null || m_20280_(le) > 100.0) {
            if (!m_9236_().f_46443_) setCarrierId(-1);
            return;
        }
        f_19794_ = true;
        carriedNoPhys = true;
        if (!m_9236_().f_46443_) m_21573_().m_26573_();
        float yaw = le.f_20883_;
        double rad = Math.toRadians(yaw);
        double lx = Math.cos(rad) * 0.4;
        double lz = Math.sin(rad) * 0.4;
        m_6034_(le.m_20185_() + lx,
                le.m_20186_() + le.m_20206_() * 0.72,
                le.m_20189_() + lz);
        m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        m_146922_(yaw);
        f_20883_ = yaw;
        f_20884_ = yaw;
        f_19859_ = yaw;
        f_19789_ = 0.0f;
    }

    /**
     * Cannot be pushed while carried or while the ground navigation is traversing a jump route.
     */
    public boolean m_6094_() {
        return getCarrierId() < 0 && !jumpingRoute() && super.m_6094_();
    }

    private boolean jumpingRoute() {
        return m_21573_() instanceof KenshiGroundNavigation kn && kn.isTraversing();
    }
    public boolean m_6087_() {
        return getCarrierId() < 0 && super.m_6087_();
    }

    /**
     * Only unowned mobs may have items created for them.
     */
    public boolean mayConjureItems() { return getOwnerUUID().isEmpty(); }

    public void seedLootIfNeeded() { mobGear.seedLootIfNeeded(); }

    public boolean reclaimStowedWeapon() { return mobGear.reclaimStowedWeapon(); }

    private boolean corpseSettled = false;
    /**
     * On the client the death timer counts to 3 and then stays at 0 to hold the corpse pose. On
     * the server it keeps counting; after 60 ticks the speech bubble is cleared, and the body is
     * removed as KILLED once Corpses.tick says so.
     */
    protected void m_6153_() {
        if (m_9236_().m_5776_()) {
            if (!corpseSettled) {
                if (++f_20919_ > 2) corpseSettled = true;
            }
            if (corpseSettled) f_20919_ = 0;
            return;
        }
        f_20919_++;

        if (f_20919_ > 60 && getSpeechText() != null) setSpeechData(null, (byte) 0);
        if (Corpses.tick(this) && !m_213877_()) m_142687_(Entity.RemovalReason.KILLED);
    }

    public boolean corpseSettled() { return corpseSettled; }

    static final int LITTER_AFTER_TICKS = 2400;

    boolean corpseFast = false;

    /**
     * Server only: lowers any rocket, seeds loot, and moves the weapon stowed for the siege into
     * the personal inventory, dropping whatever does not fit.
     */
    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {
        if (!m_9236_().f_46443_) com.alvidor.entity.ai.flight.ElytraGear.lowerRocket(this);
        if (m_9236_().f_46443_) return;
        seedLootIfNeeded();
        ItemStack stowed = siege().preSiegeWeapon();
        if (stowed != null && !stowed.m_41619_()) {
            ItemStack rest = getPersonalInventory().m_19173_(stowed.m_41777_());
            if (!rest.m_41619_()) m_19983_(rest);
            siege().preSiegeWeapon(ItemStack.f_41583_);
        }
    }

    public boolean stashLoot(ItemStack stack) { return mobGear.stashLoot(stack); }

    public void ensureMinimalArmor() { mobGear.ensureMinimalArmor(); }

    private static final int MAX_FALL_SCAN = 40;

    public boolean m_21531_() { return true; }

    public boolean m_7243_(ItemStack stack) { return mobGear.wantsToPickUp(stack); }

    public boolean mayTakeFromGround(net.minecraft.world.entity.item.ItemEntity e) {
        return mobGear.mayTakeFromGround(e);
    }

    protected void m_7581_(ItemEntity itemEntity) { mobGear.pickUpItem(itemEntity); }

    public boolean isLitter(ItemEntity item) { return mobGear.isLitter(item); }

    // Cached copies of synced data, refreshed in m_7350_.
    private transient int teamIdMirror = 0;
    private transient int carrierIdMirror = -1;
    private Optional<UUID> squadMirror = Optional.empty();
    private Optional<UUID> ownerMirror = Optional.empty();

    public Optional<UUID> getSquadId() { return squadMirror; }

    public Optional<UUID> getOwnerUUID() { return ownerMirror; }

    /**
     * Shows the owner when there is one, otherwise the synced allegiance that refreshAllegiance
     * keeps.
     */
    public Optional<UUID> displayAllegiance() {
        return ownerMirror.isPresent() ? ownerMirror : this.f_19804_.m_135370_(DATA_ALLEGIANCE);
    }

    private int siegeAdviceCd = 0;
    /**
     * Only an unowned PLAYER-faction mob gets an allegiance (the leader from PlayerAllegiance);
     * every other mob gets empty. The data is written only when the value differs.
     */
    private void refreshAllegiance() {
        if (m_9236_() instanceof net.minecraft.server.level.ServerLevel sl) {
            Optional<UUID> want = ownerMirror.isEmpty()
                    && getFactionId() == com.alvidor.factions.FactionId.PLAYER
                    ? Optional.ofNullable(com.alvidor.factions.PlayerAllegiance.leaderOf(sl, this))
                    : Optional.empty();
            if (!want.equals(this.f_19804_.m_135370_(DATA_ALLEGIANCE))) {
                this.f_19804_.m_135381_(DATA_ALLEGIANCE, want);
            }
        }
    }

    public @Nullable UUID getHomeSquadId() { return homeSquadId; }

    public void setHomeSquadId(@Nullable UUID id) { this.homeSquadId = id; }

    private boolean squadGoalsChecked = false;
    /**
     * Runs once per instance on the server, from tickBodyMotion; only owned mobs get squad control
     * goals.
     */
    private void ensureSquadGoalsOnce() {
        if (squadGoalsChecked || m_9236_().m_5776_()) return;
        squadGoalsChecked = true;
        if (getOwnerUUID().isPresent()) ensureSquadControlGoals();
    }

    /**
     * Can be called again without harm: follow and hold-line goals are added at priority 2 only if
     * missing, and an existing target-pick goal is reused (one is added at priority 0 otherwise)
     * before it is switched to defending the owner.
     */
    public void ensureSquadControlGoals() {
        boolean hasFollow = f_21345_.m_148105_().stream()
                .anyMatch(g -> g.m_26015_() instanceof com.alvidor.entity.ai.SquadFollowGoal);
        boolean hasHold = f_21345_.m_148105_().stream()
                .anyMatch(g -> g.m_26015_() instanceof com.alvidor.entity.ai.HoldLineGoal);
        if (!hasFollow) f_21345_.m_25352_(2, new com.alvidor.entity.ai.SquadFollowGoal(this));
        if (!hasHold) f_21345_.m_25352_(2, new com.alvidor.entity.ai.HoldLineGoal(this));
        TargetPickGoal pick = TargetPickGoal.of(this, f_21346_);
        if (pick == null) f_21346_.m_25352_(0, pick = new TargetPickGoal(this));
        pick.defendOwner();
    }

    /**
     * Unowned mobs and client calls always get true. For owned mobs the owner's toggle must be on;
     * aggro-trigger toggles other than self-defense and settlement defense are also refused for
     * mobs that stay out of fights.
     */
    public boolean ownerAiEnabled(SquadAiConfig.Toggle t) {
        var owner = getOwnerUUID();
        if (owner.isEmpty()) return true;
        if (m_9236_() instanceof net.minecraft.server.level.ServerLevel sl) {
            SquadAiConfig cfg = SquadAiConfig.get(sl);
            if (!cfg.get(owner.get(), t)) return false;
            if (t.aggroTrigger && t != SquadAiConfig.Toggle.DEFEND_SELF
                    && t != SquadAiConfig.Toggle.WORKERS_DEFEND_SETTLEMENT
                    && staysOutOfFights()) return false;
            return true;
        }
        return true;
    }

    /**
     * True only for an owned city worker on a server whose owner has settlement defense switched
     * off.
     */
    public boolean staysOutOfFights() {
        var owner = getOwnerUUID();
        if (owner.isEmpty()) return false;
        if (!(m_9236_() instanceof net.minecraft.server.level.ServerLevel sl)) return false;
        if (SquadAiConfig.get(sl).get(owner.get(), SquadAiConfig.Toggle.WORKERS_DEFEND_SETTLEMENT)) {
            return false;
        }
        return SquadAiConfig.isCityWorker(this, sl);
    }

    public void setSquadId(UUID id) {
        this.f_19804_.m_135381_(DATA_SQUAD_ID, Optional.ofNullable(id));
    }

    /**
     * Per-player disguise values, created on first use.
     */
    private Map<java.util.UUID, Integer> disguiseSeen;

    @Nullable
    public Integer disguiseSeen(java.util.UUID player) {
        return disguiseSeen == null ? null : disguiseSeen.get(player);
    }

    public void rememberDisguise(java.util.UUID player, int v) {
        if (disguiseSeen == null) disguiseSeen = new java.util.HashMap<>(4);

        // Cleared at the next add once it holds more than 16 players, so it never exceeds 17
        // entries.
        if (disguiseSeen.size() > 16) disguiseSeen.clear();
        disguiseSeen.put(player, v);
    }
    public boolean wingsDecided = false;
    /**
     * Set on load only when the newer key is absent and the older key is present.
     */
    public boolean wingsLegacy = false;
    public boolean rocketsIssued = false;

    public void startGliding() { m_20115_(7, true); }
    public void stopGliding()  { m_20115_(7, false); }

    /**
     * Display pose 1 forces a fixed walk distance of 0.25, and gliding zeroes it, before the base
     * update.
     */
    @Override
    protected void m_267689_(float distance) {
        if (this.f_19804_.m_135370_(DATA_DISPLAY_POSE) == 1) distance = 0.25f;

        super.m_267689_(m_21255_() ? 0f : distance);
    }

    /**
     * A mob flagged as a duplicate is discarded at its next server tick.
     */
    public transient boolean slotDuplicate = false;

    public final com.alvidor.entity.ai.flight.FlightState flight =
            new com.alvidor.entity.ai.flight.FlightState();

    public float displayWalkPerTick() {
        return this.f_19804_.m_135370_(DATA_DISPLAY_POSE) == 1 ? 0.2159f : 0.0f;
    }
    public byte displayPose() { return this.f_19804_.m_135370_(DATA_DISPLAY_POSE); }
    public void displayPose(byte pose) { this.f_19804_.m_135381_(DATA_DISPLAY_POSE, pose); }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        super.m_8061_(slot, stack);
        // flight is checked for null because a call made before this class's field initializers
        // have run would see it unset.
        if (slot == EquipmentSlot.CHEST && flight != null && !m_9236_().m_5776_()) {
            com.alvidor.entity.ai.flight.ElytraGear.wearOnIssue(this);

            // Any chest item other than an elytra also lowers the rocket.
            if (!com.alvidor.entity.ai.flight.ElytraGear.isElytra(stack)) {
                com.alvidor.entity.ai.flight.ElytraGear.lowerRocket(this);
            }
        }
    }

    private static final double CITY_KEEP_R = 160.0;

    /**
     * 1200 ticks; see tickFlavorPhrase for how the check is staggered.
     */
    private static final int FLAVOR_CHECK_INTERVAL = 20 * 60;

    public void setOwnerUUID(UUID id) {
        this.f_19804_.m_135381_(DATA_OWNER_UUID, Optional.ofNullable(id));
        // Gaining an owner calls m_21530_ and clears the ephemeral flag; a null owner changes
        // neither.
        if (id != null) {
            m_21530_();

            setSimEphemeral(false);
        }
    }

    /**
     * An ephemeral body in a siege clash, or a guard with a player within 160 blocks, is kept:
     * f_20891_ is zeroed and the base despawn check is skipped.
     */
    public void m_6043_() {

        if (simEphemeral && siege().clash() != null) {
            f_20891_ = 0;
            return;
        }
        if (simEphemeral && !brain().guardHome().isEmpty()) {
            if (m_9236_() instanceof net.minecraft.server.level.ServerLevel sl) {
                net.minecraft.world.entity.player.Player near = sl.m_45930_(this, -1);
                if (near != null && near.m_20280_(this) < CITY_KEEP_R * CITY_KEEP_R) {
                    f_20891_ = 0;
                    return;
                }
            }
        }
        super.m_6043_();
    }

    @Override
    public boolean m_142038_() {
        // On the client, a mob picked in the squad selection glows as well.
        return super.m_142038_() ||
                (m_9236_().m_5776_() && com.alvidor.squad.SelectionGlow.isGlowing(m_19879_()));
    }

    /**
     * Marching lasts 60 ticks from the given time.
     */
    public void markMarching(long now) {
        marching = true;
        marchingUntil = now + 60L;
    }

    public void clearMarching() {
        marching = false;
        marchingUntil = 0L;
    }

    @Override protected void m_6088_() { if (!m_9236_().m_5776_()) m_6074_(); }
    private int frustrationTicks = 0;
    private boolean relentless = false;
    /**
     * Seconds of chasing needed before a mob turns relentless, and how many others nearby may
     * already be relentless on the same target.
     */
    private static final int RELENTLESS_AFTER = 20 * 60;
    private static final int RELENTLESS_MAX = 3;

    public transient long escortSince = 0L;
    public transient BlockPos escortCagePos = null;
    public transient BlockPos escortDoorPos = null;
    public transient int arrestTargetId = -1;
    public transient int warnTargetId = -1;
    public transient String warnKind = "weapon";
    public transient boolean squadLost = false;
    public transient int squadLostFarTicks = 0;
    public transient int medRestCooldownUntil = 0;
    public BlockPos medRestBed = null;
    public transient int traderDisturbedUntil = 0;
    public transient BlockPos traderDoor = null;
    public transient int mindAt = -1073741824;
    public transient float mindWill = 0.0f;
    public transient float mindAggr = 0.0f;
    public transient int unreachableId = -1;
    public transient int unreachableUntil = 0;
    public transient long targetScanTick = -1L;
    public transient double targetScanRange;
    public transient List<LivingEntity> targetScanList;
    private transient int comboChance = -1;
    private boolean spareBladeIssued = false;
    @Nullable
    private UUID homeSquadId;
    public transient boolean marching = false;
    private transient long marchingUntil = 0L;
    public transient boolean simWander = false;
    private transient int simNoReentryBefore = 0;
    public transient int simAttackersCur = 0;
    public transient int simAttackersNext = 0;
    public transient LivingEntity simPromoteEnemy = null;
    private transient KenshiMobBase simTarget;
    private transient boolean simFleeing = false;
    private transient KenshiMobBase simRallyAnchor;
    private transient FactionBlackboard.Alert simAlertClaim;
    /** WorkMind's cached work category and the tick it was picked. */
    public transient WorkCategory workCategory;
    public transient int workCategoryAt = -1000;
    public final Perception perception = new Perception();
    public final OvermindOrder overmind = new OvermindOrder();
    public final PeaceOrder peace = new PeaceOrder();
    transient int autoHopCd = 0;
    public transient Vec3 stallPos = null;
    public transient int stallSec = 0;
    public transient Vec3 frozenAnchor = null;
    public transient int frozenSec = 0;
    public transient int aiFrozenUntil = 0;
    public transient double lodPlayerDistSq = Double.MAX_VALUE;
    public transient int lodDistTick = -1000;
    public transient byte lodTier = 0;
    /**
     * Set of reasons AI is suspended; AI runs again only when the last reason has been removed.
     */
    private final transient AiSuspension aiSuspension = new AiSuspension();
    public transient int lastCombatTick = -10000;
    public transient boolean alertResponding;
    public transient int gapJumpUntil = 0;

    /**
     * Logs falls of 4 blocks or more by mobs with a guard home, with the target, home, height
     * rounded to 0.1 and running goals, then applies the base fall damage.
     */
    @Override
    public boolean m_142535_(float dist, float mult, DamageSource src) {
        if (!m_9236_().m_5776_() && dist >= 4.0f && brain().guardHome() != null
                && !brain().guardHome().isEmpty()) {
            StringBuilder goals = new StringBuilder();
            f_21345_.m_25386_().forEach(g -> goals.append(' ')
                    .append(g.m_26015_().getClass().getSimpleName()));
            com.alvidor.AlviDor.LOGGER.warn(
                    "[ПАДЕНИЕ] {} роль={} цель={} дом={} высота={} у {} цели:{}",
                    m_6095_().m_147048_(), brain().role(),
                    m_5448_() == null ? "нет" : m_5448_().m_6095_().m_147048_(),
                    brain().guardHome(), Math.round(dist * 10.0f) / 10.0,
                    m_20183_().m_123344_(), goals);
        }
        return super.m_142535_(dist, mult, src);
    }

    /**
     * The order matters: a sleeping mob is woken before any check, and MobShield can absorb the
     * hit before the base damage runs. Down mobs ignore one damage type and robots another. Any
     * positive damage disturbs a trader and, for a mob in medical rest, clears the bed, ends
     * playing dead, resumes AI and blocks resting for 600 ticks.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {

        com.alvidor.skills.SkillXpHandler.recordRecoveryDamage(this, source);
        if (isAsleep()) wakeUpAnnoyed();

        if (!m_9236_().f_46443_ && amount > 0f && !m_6673_(source)) mannerisms.onHurt(source);
        if (com.alvidor.combat.MobShield.blocks(this, source, amount)) return false;

        if (isDown() && source.m_276093_(net.minecraft.world.damagesource.DamageTypes.f_268612_)) return false;

        if (raceProfile().isRobot() && source.m_276093_(net.minecraft.world.damagesource.DamageTypes.f_268722_)) return false;
        if (!m_9236_().m_5776_() && amount > 0f) com.alvidor.entity.npc.trader.TraderAnchor.disturb(this);

        if (!m_9236_().m_5776_() && medRestBed != null && amount > 0f) {
            medRestBed = null;
            LimbHealthData l = getLimbs();
            l.setPlayingDead(false);
            setLimbs(l);
            resumeAi(AiSuspension.Reason.MED_REST);
            medRestCooldownUntil = f_19797_ + 600;
        }
        return super.m_6469_(source, amount);
    }

    @Override public int getTeamId()  { return teamIdMirror; }

    /**
     * Team 0 means no team. The client only writes the value; the server also moves the mob
     * between KenshiTeamRegistry entries, and only when the id really changed.
     */
    @Override
    public void setTeamId(int id) {
        if (m_9236_().m_5776_()) { this.f_19804_.m_135381_(DATA_TEAM_ID, id); return; }
        int old = getTeamId();
        this.f_19804_.m_135381_(DATA_TEAM_ID, id);
        if (old == id) return;
        KenshiTeamRegistry reg = KenshiTeamRegistry.get(m_9236_());
        if (old != 0)  reg.remove(old, this);
        if (id != 0)   reg.add(id, this);
    }

    @Override
    public void onRemovedFromWorld() {

        // Leaves the team registry on removal, so registry lookups do not keep returning this mob.
        if (!m_9236_().m_5776_()) {
            int team = getTeamId();
            if (team != 0) {
                KenshiTeamRegistry.get(m_9236_()).remove(team, this);
            }
        }
        super.onRemovedFromWorld();
    }

    /**
     * An unknown role name falls back to NONE instead of throwing.
     */
    public BehaviorRole clientRole() {
        try { return BehaviorRole.valueOf(this.f_19804_.m_135370_(DATA_ROLE)); }
        catch (IllegalArgumentException e) { return BehaviorRole.NONE; }
    }
    public int clientHunger() { return this.f_19804_.m_135370_(DATA_HUNGER); }

    /**
     * A synced stage of 0 or more wins; without one, a mob standing in a cage still counts as
     * stage 0.
     */
    public int clientCaptiveStage() {
        int synced = this.f_19804_.m_135370_(DATA_CAPTIVE_STAGE);
        if (synced >= 0) return synced;

        return standingInCage() ? 0 : -1;
    }

    /**
     * Checks the block at the feet and the one above for a cage block.
     */
    public boolean standingInCage() {
        var lvl = m_9236_();
        if (lvl == null) return false;
        net.minecraft.core.BlockPos p = m_20183_();
        for (int dy = 0; dy <= 1; dy++) {
            if (lvl.m_8055_(p.m_6630_(dy))
                    .m_60734_() instanceof com.alvidor.block.cage.CageBlock) return true;
        }
        return false;
    }

    public void refreshCaptiveStageSync() {
        byte stage = (byte) captiveStage();
        if (this.f_19804_.m_135370_(DATA_CAPTIVE_STAGE) != stage) {
            this.f_19804_.m_135381_(DATA_CAPTIVE_STAGE, stage);
        }
    }

    public int clientLeaderTier() { return this.f_19804_.m_135370_(DATA_LEADER_TIER); }

    public void setLeaderTier(int tier) { this.f_19804_.m_135381_(DATA_LEADER_TIER, (byte) tier); }

    public Mark mark() {
        return Mark.of(this.f_19804_.m_135370_(DATA_MARK));
    }

    public void setMark(Mark m) {
        this.f_19804_.m_135381_(DATA_MARK, (byte) m.ordinal());
    }

    public int clientFlavorPhrase() { return this.f_19804_.m_135370_(DATA_FLAVOR_PHRASE); }

    /**
     * Only mobs with a guard home take part. The first call picks at once; afterwards a mob checks
     * once a minute, when the tick modulo 1200 equals its id modulo 1200 (id 1300 checks at ticks
     * 100, 1300, 2500 and so on), and picks again only when the day index has changed.
     */
    private void tickFlavorPhrase() {
        if (brain().guardHome().isEmpty()) return;
        boolean firstTime = flavorPhraseDay < 0;
        if (!firstTime && (f_19797_ % FLAVOR_CHECK_INTERVAL)
                != (m_19879_() % FLAVOR_CHECK_INTERVAL)) return;
        long day = m_9236_().m_46468_() / 24000L;
        if (!firstTime && day == flavorPhraseDay) return;
        flavorPhraseDay = day;
        int idx = com.alvidor.dialog.CitizenFlavorDialogs.pickFor(this);
        this.f_19804_.m_135381_(DATA_FLAVOR_PHRASE, (byte) idx);
    }

    /**
     * Called every server tick, so the cooldown counts ticks: 600 to 1799 between attempts. Only
     * citizens who are up and have no target speak, and only near a siege within 220 blocks that
     * is past neither assault nor outcome, with a player within 24 blocks.
     */
    private void tickSiegeAdvice() {
        if (!isCitizen() || isDown() || m_5448_() != null) return;
        if (--siegeAdviceCd > 0) return;
        siegeAdviceCd = 600 + f_19796_.m_188503_(1200);
        if (!(m_9236_() instanceof net.minecraft.server.level.ServerLevel sl)) return;
        var siege = com.alvidor.war.siege.Besieged.near(sl, m_20183_(), 220);
        if (siege == null || siege.stage() == com.alvidor.war.Stage.ASSAULT
                || siege.stage() == com.alvidor.war.Stage.OUTCOME) return;
        if (sl.m_45930_(this, 24.0) == null) return;
        TalkDirector.fire(TalkEvent.SIEGE_ADVICE, this, sl.m_45930_(this, 24.0));
    }

    private FactionId factionMirror = FactionId.NONE;

    @Override public FactionId getFactionId() { return factionMirror; }

    @Override
    public void setFactionId(FactionId id) {
        // The old faction goes to KenshiNames after the write; by then m_7350_ has already updated
        // the mirror, so getFactionId reports the new faction. Null is stored as NONE.
        FactionId was = getFactionId();
        this.f_19804_.m_135381_(DATA_FACTION_ID, id != null ? id.name() : FactionId.NONE.name());
        KenshiNames.onFaction(this, was);
    }

    @Nullable
    public transient String autoNamePrefix;

    /**
     * Setting any name clears the automatic prefix.
     */
    @Override
    public void m_6593_(@Nullable Component name) {
        super.m_6593_(name);
        autoNamePrefix = null;
    }

    public String getUniqueRecruitId() { return this.f_19804_.m_135370_(DATA_UNIQUE_RECRUIT_ID); }

    public void setUniqueRecruitId(String id) {
        this.f_19804_.m_135381_(DATA_UNIQUE_RECRUIT_ID, id == null ? "" : id);
    }

    /**
     * Picks the tree in a fixed order: captive stage (capped at 2 for leaders), hired unit, freed
     * slave, a known unique recruit, barber, free recruit, trader, leader tier, plain citizen. All
     * but captive and barber may gain the turn-in choice.
     */
    @Override
    public DialogTree getDialogTree() {
        int stage = clientCaptiveStage();
        if (stage >= 0) {
            return CaptiveDialogs.forStage(Recruits.isLeader(this) ? Math.min(stage, 2) : stage);
        }
        if (getOwnerUUID().isPresent()) return maybeWithTurnIn(GenericDialogs.hiredUnit());
        String uniqueId = getUniqueRecruitId();
        if (Recruits.FREED_SLAVE.equals(uniqueId)) {
            return maybeWithTurnIn(DialogBook.of("recruit", "recruit.freed"));
        }
        if (!uniqueId.isEmpty()) {
            UniqueRecruitSpec spec = com.alvidor.entity.npc.recruit.UniqueRecruits.byId(uniqueId);
            if (spec != null) return maybeWithTurnIn(spec.dialogTree());
        }
        if (mark() == Mark.BARBER) {
            return BarberDialogs.barber();
        }
        if (clientRole() == BehaviorRole.RECRUIT) {
            return maybeWithTurnIn(Recruits.freeDialog(this));
        }
        if (clientRole() == BehaviorRole.TRADER) {
            return maybeWithTurnIn(TraderDialogs.merchant());
        }
        int leaderTier = clientLeaderTier();
        if (leaderTier >= 0) return maybeWithTurnIn(LeaderDialogs.forTier(leaderTier));
        return maybeWithTurnIn(GenericDialogs.forCitizen(this));
    }

    /**
     * Adds the turn-in choice only when this mob is not a trader and the local player carries a
     * body whose faction is a real one other than PLAYER and other than this mob's.
     */
    private DialogTree maybeWithTurnIn(DialogTree base) {
        if (clientRole() == BehaviorRole.TRADER) return base;
        KenshiMobBase body = CarryClientEvents.carriedBody();
        if (body == null) return base;
        FactionId bodyFaction = body.getFactionId();
        FactionId myFaction   = this.getFactionId();
        if (bodyFaction == FactionId.NONE
                || bodyFaction == FactionId.PLAYER
                || bodyFaction == myFaction) return base;
        return base.withRootChoice(new DialogChoice(
                "alvidor.dialog.turn_in.choice", "__turn_in_criminal__"));
    }

    @Override
    public String getDialogDisplayName() {
        return m_8077_() ? m_7770_().getString() : m_7755_().getString();
    }

    private boolean inDialogMirror = false; public boolean isInDialog() { return inDialogMirror; }

    public void setInDialog(boolean value) { this.f_19804_.m_135381_(DATA_IN_DIALOG, value); }

    /**
     * On the server, the whole step is skipped when the LOD budget says so, unless an admin
     * possesses the mob. After the base step, a carried player and the burden are ticked. A mob in
     * dialog leaves it when no player is within 8 blocks, and otherwise stands still and faces the
     * nearest player.
     */
    @Override
    public void m_8107_() {

        if (!m_9236_().m_5776_() && !com.alvidor.admin.Possession.active(this)
                && AiLodBudget.shouldSkipAi(this)) return;
        if (m_9236_().m_5776_()) {
            super.m_8107_();
        } else {
            long aiStepT0 = com.alvidor.diag.AiTimer.begin();
            try { super.m_8107_(); } finally { com.alvidor.diag.AiTimer.endAi(aiStepT0); }
        }
        if (!m_9236_().m_5776_() && carriedPlayerId != null) {
            com.alvidor.carry.CarrySystem.tickCarriedPlayer(this);
        }
        if (!m_9236_().m_5776_()) {
            com.alvidor.weight.Burden.tickMob(this);
        }
        if (!m_9236_().m_5776_() && isInDialog()) {
            Player nearest = m_9236_().m_45930_(this, 8.0);
            if (nearest == null) { this.setInDialog(false); return; }
            this.m_21573_().m_26573_();
            this.m_21563_().m_24960_(nearest, 30f, 30f);
        }
    }

    private CompoundTag clientLimbsTag;
    private LimbHealthData clientLimbs;
    /**
     * The server returns its cache. The client decodes the synced tag only when a new tag instance
     * arrives, so repeated calls reuse one decoded object.
     */
    public LimbHealthData getLimbs() {
        if (!m_9236_().m_5776_()) return limbsCache;
        CompoundTag tag = this.f_19804_.m_135370_(DATA_LIMBS);
        if (tag.m_128456_()) return defaultLimbs();
        if (tag != clientLimbsTag) {
            clientLimbsTag = tag;
            clientLimbs = LimbHealthData.fromNbt(tag);
        }
        return clientLimbs;
    }

    public boolean hasClientLimbData() {
        return !this.f_19804_.m_135370_(DATA_LIMBS).m_128456_();
    }

    public boolean hasClientSkillData() {
        return this.f_19804_.m_135370_(DATA_SKILLS).m_128465_("L").length > 0;
    }
    /**
     * The pose is compared before and after with the same toughness rules; only a change between
     * prone and upright asks the entity to recompute its size.
     */
    public void setLimbs(LimbHealthData data) {
        boolean wasProne = isKnockedOut() || isCrawling();
        limbsCache = data;
        this.f_19804_.m_135381_(DATA_LIMBS, data.toSyncNbt());
        int toughness = BodyRules.toughness(this);
        boolean nowProne = data.isKnockedOut(toughness) || data.isCrawling(toughness);
        if (wasProne != nowProne) m_6210_();
    }

    /**
     * Dead or knocked-out mobs use the KO box, crawling or lying ones the prone box. Any other box
     * is capped at 1.8 high with the same width, so a 1.95-high box becomes 1.8.
     */
    @Override
    public EntityDimensions m_6972_(Pose pose) {
        if (m_21224_() || isKnockedOut()) {
            return com.alvidor.combat.player.DownedPose.KO;
        }
        if (isCrawling() || isLyingStill()) {
            return com.alvidor.combat.player.DownedPose.PRONE;
        }
        EntityDimensions base = super.m_6972_(pose);
        return base.f_20378_ > 1.8f ? EntityDimensions.m_20395_(base.f_20377_, 1.8f) : base;
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);

        // Each listed key updates its mirror; the carrier change also tells CarryIndex the old and
        // new id before the mirror moves.
        if (key == DATA_TEAM_ID) teamIdMirror = this.f_19804_.m_135370_(DATA_TEAM_ID);
        else if (key == DATA_CARRIER_ID) {
            int now = this.f_19804_.m_135370_(DATA_CARRIER_ID);
            com.alvidor.carry.CarryIndex.moved(this, carrierIdMirror, now);
            carrierIdMirror = now;
        }
        else if (key == DATA_OWNER_UUID) ownerMirror = this.f_19804_.m_135370_(DATA_OWNER_UUID);
        else if (key == DATA_SQUAD_ID) squadMirror = this.f_19804_.m_135370_(DATA_SQUAD_ID);
        else if (key == DATA_IN_DIALOG) inDialogMirror = this.f_19804_.m_135370_(DATA_IN_DIALOG);
        else if (key == DATA_FACTION_ID) factionMirror =
                FactionId.fromString(this.f_19804_.m_135370_(DATA_FACTION_ID));
        // A prone change on either side recomputes the size, and only when the overall prone state
        // flips.
        if (key == DATA_PRONE) {
            proneMirror = this.f_19804_.m_135370_(DATA_PRONE);
            boolean nowProne = isKnockedOut() || isCrawling() || isLyingStill();
            if (nowProne != cachedProne) {
                cachedProne = nowProne;
                m_6210_();
            }
        }
    }

    public boolean isCitizen() {
        return citizen.isCitizen();
    }

    public long getCityOriginLong() {
        return citizen.getCityOriginLong();
    }

    /**
     * Only citizens with a known city (origin not 0) on a server get enraged, and only at a player
     * whose tolerance in that city is below 5.
     */
    public boolean isEnragedAt(LivingEntity target) {
        if (!isCitizen() || !(target instanceof Player p)) return false;
        long cityLong = getCityOriginLong();
        if (cityLong == 0L) return false;
        if (!(this.m_9236_() instanceof ServerLevel sl)) return false;
        return CityData.get(sl).getTolerance(cityLong, p.m_20148_()) < 5;
    }

    public boolean needsMedRest() { return FirstAid.bedNeed(this, getLimbs()) != null; }

    public AiSuspension aiSuspension() { return aiSuspension; }

    /**
     * Running goals are stopped only when this reason is newly added, and the flag read by
     * m_21525_ is set through m_21557_ if it is off.
     */
    public void suspendAi(AiSuspension.Reason reason) {
        if (m_9236_().m_5776_()) return;
        if (aiSuspension.suspend(reason)) stopRunningGoals();
        if (!m_21525_()) m_21557_(true);
    }

    public void resumeAi(AiSuspension.Reason reason) {
        if (m_9236_().m_5776_()) return;
        // The flag is cleared only when the last reason is gone, the mob is up and not in medical
        // rest.
        if (!aiSuspension.resume(reason)) return;
        if (!isDown() && medRestBed == null && m_21525_()) m_21557_(false);
    }

    /** Wakes this mob from sim at once, for a siege. */
    public void wakeFromSimForSiege() {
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

    /**
     * Also blocks re-entry into sim for 100 ticks and counts the promotion in the LOD budget.
     */
    private void promoteFromSim() {
        clearSimState();
        restoreAiAfterSim();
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
                return;
            }
        }
        // 400 is 20 blocks squared. The single-element array lets the callback count down the
        // 24-mate budget, and returning false stops the search once it runs out.
        double wakeSq = 400.0;
        int[] left = { 24 };
        SimIndex.forEachNear(this, 2, mate -> {
            if (!mate.simWander || mate.isDown()) return true;
            if (m_20280_(mate) > wakeSq) return true;
            if (DispositionResolver.resolve(this, mate) != NpcDisposition.ALLY) return true;
            mate.promoteFromSim();
            mate.m_6710_(enemy);
            return --left[0] > 0;
        });
    }

    /** The foe counted for crowding: the sim target if any, else the live target. */
    public LivingEntity currentFoeForCrowdCount() {
        return simTarget != null ? simTarget : m_5448_();
    }

    /**
     * Releases this mob's claim on the alert, keeping the claim count at 0 or above.
     */
    private void releaseSimAlertClaim() {
        if (simAlertClaim != null) {
            simAlertClaim.claimed = Math.max(0, simAlertClaim.claimed - 1);
            simAlertClaim = null;
        }
    }

    /**
     * True when a running goal other than self holds the MOVE flag.
     */
    public boolean moveFlagHeldByOther(Goal self) {
        for (WrappedGoal wrapped : f_21345_.m_148105_()) {
            if (wrapped.m_7620_() && wrapped.m_26015_() != self
                    && wrapped.m_7684_().contains(Goal.Flag.MOVE)) return true;
        }
        return false;
    }

    public List<String> debugGoals() { return dumpSelector(f_21345_); }
    public List<String> debugTargetGoals() { return dumpSelector(f_21346_); }

    public List<net.minecraft.world.entity.ai.goal.Goal> debugRunningGoals() {
        List<net.minecraft.world.entity.ai.goal.Goal> out = new ArrayList<>();
        for (WrappedGoal w : f_21345_.m_148105_()) if (w.m_7620_()) out.add(w.m_26015_());
        return out;
    }

    /**
     * Goals sorted by priority, each with its flags, with running goals marked.
     */
    private static List<String> dumpSelector(
            net.minecraft.world.entity.ai.goal.GoalSelector sel) {
        List<WrappedGoal> all = new ArrayList<>(sel.m_148105_());
        all.sort(Comparator.comparingInt(WrappedGoal::m_26012_));
        List<String> out = new ArrayList<>(all.size());
        for (WrappedGoal w : all) {
            StringBuilder flags = new StringBuilder();
            for (Goal.Flag f : w.m_7684_())
                flags.append(flags.length() == 0 ? "" : ",").append(f.name());
            out.add("p" + w.m_26012_() + " " + w.m_26015_().getClass().getSimpleName()
                    + " [" + flags + "]" + (w.m_7620_() ? " ←ИДЁТ" : ""));
        }
        return out;
    }

    /**
     * Works on a snapshot of the running goals, so stopping does not change the collection being
     * walked; a goal that throws is logged and the rest still stop.
     */
    private void stopRunningGoals() {
        if (m_9236_().m_5776_()) return;
        for (WrappedGoal wrapped : f_21345_.m_25386_().toList()) {
            try { wrapped.m_8041_(); } catch (Throwable t) {
                AlviDor.LOGGER.error("[AI] гол {} упал при остановке у {}",
                        wrapped.m_26015_().getClass().getSimpleName(),
                        m_7755_().getString(), t);
            }
        }
    }

    public int taskPriority = 0;
    public int taskHoldTicks = 0;
    /**
     * A higher priority always wins; an equal or lower one wins only once the hold has run out.
     * Holding 5 with hold 20, a claim at 5 fails and one at 6 succeeds. tickDailyRoutine takes 20
     * off the hold each second, so a claim lasts about a second unless renewed.
     */
    public boolean claimTask(int priority) {
        if (priority <= taskPriority && taskHoldTicks > 0) return false;
        taskPriority = priority;
        taskHoldTicks = 20;
        return true;
    }

    public void releaseTask() { taskPriority = 0; taskHoldTicks = 0; }

    public boolean isRelentlessAt(LivingEntity target) {
        return relentless && target != null && target == m_5448_();
    }

    /**
     * Runs every 20 ticks. Any non-player, dead, creative or spectator target, a knocked-out mob,
     * a target beyond 48 blocks, or the target being m_21214_ within 100 ticks of m_21215_ resets
     * it. Otherwise 20 is added per call, so after 1200 ticks the mob turns relentless unless
     * three or more others within 24 blocks already are.
     */
    private void tickRelentless() {
        LivingEntity t = m_5448_();
        if (!(t instanceof Player p) || !t.m_6084_()
                || p.m_7500_() || p.m_5833_() || isKnockedOut()) {
            frustrationTicks = 0; relentless = false; return;
        }
        if (m_21214_() == t && f_19797_ - m_21215_() < 100) {

            frustrationTicks = 0; relentless = false; return;
        }
        if (m_20280_(t) > 48.0 * 48.0) { frustrationTicks = 0; relentless = false; return; }
        frustrationTicks += 20;
        if (relentless || frustrationTicks < RELENTLESS_AFTER) return;

        List<KenshiMobBase> others = m_9236_().m_6443_(KenshiMobBase.class,
                m_20191_().m_82377_(24, 8, 24),
                m -> m != this && m.m_6084_() && m.relentless && m.m_5448_() == t);
        if (others.size() < RELENTLESS_MAX) relentless = true;
    }

    public void setCityOriginLong(long v) {
        citizen.setCityOriginLong(v);
        // City residents get a longer follow range.
        if (v != 0L) {
            AttributeInstance followRange = m_21051_(Attributes.f_22277_);
            if (followRange != null && followRange.m_22115_() < 48.0) followRange.m_22100_(48.0);
        }
    }

    public RandomSource getRng() { return f_19796_; }

    protected boolean canSpeak() { return true; }

    public boolean canTalk() { return canSpeak() && !m_5803_() && !isDown(); }

    @Nullable
    private TalkMemory talkMemory;

    /**
     * Created lazily; m_7380_ saves it only when it exists and is not empty.
     */
    public TalkMemory talk() {
        if (talkMemory == null) talkMemory = new TalkMemory();
        return talkMemory;
    }

    public void sayFor(Component text, KenshiMobSpeech.Mood mood, int ticks) {
        // Unlike say, this also lets a sleeping mob talk, as long as it is not down.
        if (canTalk() || (canSpeak() && isAsleep() && !isDown())) {
            getMobSpeech().sayFor(madSpeech(text), mood, ticks);
        }
    }

    public void say(Component text) {
        if (canSpeak() && !m_5803_() && !isDown()) getMobSpeech().say(madSpeech(text));
    }

    // Madness faction speech is scrambled, seeded so the same line scrambles the same way.
    private Component madSpeech(Component text) {
        if (getFactionId() == FactionId.MADNESS && text != null) {
            // For mob id 10 and a five-character line, the seed is 10 * 31 + 5 = 315.
            Random rng = new Random(m_19879_() * 31L + text.getString().length());
            return Component.m_237113_(MadnessSpeech.corrupt(text.getString(), rng));
        }
        return text;
    }

    public void say(Component text, KenshiMobSpeech.Mood mood) {
        if (canSpeak() && !m_5803_() && !isDown()) getMobSpeech().say(madSpeech(text), mood);
    }

    public boolean isChatting() { return citizen.isChatting(); }

    public void setChatting(boolean v) { citizen.setChatting(v); }

    public boolean hasRepairTask() { return citizen.hasRepairTask(); }

    public BlockPos getRepairPos() { return citizen.getRepairPos(); }

    public BlockState getRepairBlock() { return citizen.getRepairBlock(); }

    public void assignRepair(BlockPos pos, BlockState state) { citizen.assignRepair(pos, state); }

    public void clearRepair() { citizen.clearRepair(); }

    /**
     * The goal-package helpers below register shared goal sets on this mob's two selectors.
     */
    protected final void addCitizenGoals(int warnPriority, int chatterPriority, int repairPriority) {
        KenshiGoalPackages.citizen(this, this.f_21345_, warnPriority, chatterPriority, repairPriority);
    }

    protected final void addCitizenTargetGoal() {
        KenshiGoalPackages.citizenTarget(this, this.f_21346_);
    }

    protected final void addRecruitSoldierGoals() {
        KenshiGoalPackages.recruitSoldier(this, f_21345_, f_21346_);
    }

    /** Adds the faction targeting goal at {@code priority}. */
    protected final void addFactionTargetingGoal(int priority) {
        KenshiGoalPackages.factionTargeting(this, f_21346_, priority);
    }

    protected final void addNpcSoldierGoals(boolean withShield) {
        KenshiGoalPackages.npcSoldier(this, f_21345_, f_21346_, withShield);
    }

    public final void addExternalGoal(int priority, net.minecraft.world.entity.ai.goal.Goal goal) {
        f_21345_.m_25352_(priority, goal);
    }

    /**
     * Side-effect-free check: alive, not the owner, in play, not hidden by stealth (unless it hit
     * this mob in the last 200 ticks), no siege ban, not outside a loot focus without a hit in 40
     * ticks, and not the recently unreachable target beyond 8 blocks.
     */
    public final boolean acceptsTarget(@Nullable LivingEntity t) {
        if (t == null || !t.m_6084_()) return false;

        if (t instanceof Player p
                && getOwnerUUID().map(u -> u.equals(p.m_20148_())).orElse(false)) return false;

        if (targetOutOfPlay(t)) return false;

        if (StealthHandler.hidden(this, t)
                && (m_21188_() != t || f_19797_ - m_21213_() >= 200)) return false;

        if (siege.noFight()) return false;

        boolean recentlyAttacked = m_21188_() != null
                && f_19797_ - m_21213_() <= 40;
        if (siege.lootFocus() && !recentlyAttacked) return false;

        if (t.m_19879_() == unreachableId && f_19797_ < unreachableUntil
                && m_20280_(t) > 64.0) return false;
        return true;
    }

    /**
     * ALLOW sets the new target, IGNORE keeps the old one, CLEAR drops to none.
     */
    private enum TargetVerdict { ALLOW, IGNORE, CLEAR }

    /**
     * Gaining a target from none first returns any borrowed prop and equips the best weapon. A
     * target different from the current one restamps playerTargetSince.
     */
    @Override
    public void m_6710_(@Nullable LivingEntity t) {

        boolean watch = com.alvidor.diag.BattleTally.on;
        LivingEntity was = watch ? m_5448_() : null;
        switch (targetVerdict(t)) {
            case IGNORE -> { return; }
            case CLEAR -> {
                super.m_6710_(null);
                if (watch) targetWatch(was, null);
                return;
            }
            default -> {}
        }

        if (t != null && m_5448_() == null) {
            if (handStash != null) returnHand();
            mobGear.equipBestWeapon();
        }
        if (t instanceof Player && !m_9236_().m_5776_()) com.alvidor.diag.AggroProbe.onTarget(this, t);
        if (t != null && t != m_5448_()) playerTargetSince = f_19797_;
        super.m_6710_(t);
        if (watch) targetWatch(was, t);
    }

    private void targetWatch(LivingEntity was, LivingEntity now) {
        if (com.alvidor.diag.BattleTally.on) com.alvidor.diag.BattleTally.targetChanged(this, was, now);
    }

    /**
     * Checks run in order, and a null target passes most of them to ALLOW. For a siege guard the
     * attack range defaults to guard radius + 4: radius 12 gives 16, or 256 squared, so a target
     * 12 blocks off on both axes (288) is ignored. Wall walkers skip that radius.
     */
    private TargetVerdict targetVerdict(@Nullable LivingEntity t) {
        if (t instanceof Player p
                && getOwnerUUID().isPresent() && getOwnerUUID().get().equals(p.m_20148_())) {
            return TargetVerdict.CLEAR;
        }
        if (t != null && targetOutOfPlay(t)) return TargetVerdict.IGNORE;

        if (t != null && PvpRules.blocks(this, t)) return TargetVerdict.IGNORE;
        if (t != null && t != m_5448_() && brain().role() == BehaviorRole.TRADER
                && (m_21188_() != t || f_19797_ - m_21213_() >= 200)) return TargetVerdict.IGNORE;
        if (t != null && StealthHandler.hidden(this, t)
                && (m_21188_() != t || f_19797_ - m_21213_() >= 200)) return TargetVerdict.CLEAR;
        if (siege.noFight() && t != null) return TargetVerdict.CLEAR;
        boolean recentlyAttacked = m_21188_() != null
                && f_19797_ - m_21213_() <= 40;
        if (siege.lootFocus() && t != null && !recentlyAttacked) return TargetVerdict.CLEAR;
        if (t != null && t.m_19879_() == unreachableId && f_19797_ < unreachableUntil
                && m_20280_(t) > 64.0) return TargetVerdict.IGNORE;

        if (t != null && siege.guardCenter() != null && !onWallWalk) {
            int attackR = siege.attackRange() >= 0 ? siege.attackRange()
                    : siege.guardRadius() + 4;
            long r2out = (long) attackR * attackR;
            if (horizDistSqr(t.m_146903_(), t.m_146907_(), siege.guardCenter()) > r2out) {
                return TargetVerdict.IGNORE;
            }
        }
        return TargetVerdict.ALLOW;
    }

    public static float weaponScore(ItemStack s) { return MobGear.weaponScore(s); }
    /**
     * An empty slot scores negative infinity, so any armor beats nothing.
     */
    public static float armorScore(ItemStack s) {
        return s.m_41619_() ? Float.NEGATIVE_INFINITY : KenshiArmour.score(s);
    }
    public void equipBestFromInventory() { mobGear.equipBestFromInventory(); }

    /**
     * Puts the stack into the container and drops what does not fit.
     */
    void putInFreeSlot(SimpleContainer inv, ItemStack s) {
        ItemStack rest = inv.m_19173_(s);
        if (!rest.m_41619_()) m_19983_(rest);
    }

    /**
     * Uses long arithmetic, so large coordinate differences do not overflow when squared.
     */
    private static long horizDistSqr(int x, int z, BlockPos c) {
        long dx = x - c.m_123341_();
        long dz = z - c.m_123343_();
        return dx * dx + dz * dz;
    }

    public boolean isHandBorrowed() { return handStash != null || toolInHand; }

    public void borrowHand(ItemStack prop) { mobGear.borrowHand(prop); }

    public void returnHand() { mobGear.returnHand(); }

    /**
     * While a prop is borrowed, the real item goes back into the main hand for the base save and
     * the prop is put back afterward, so the saved equipment holds the weapon. Only AI suspension
     * reasons that survive reload are written.
     */
    @Override
    public void m_7380_(CompoundTag tag) {

        ItemStack prop = null;
        if (handStash != null) {
            prop = m_6844_(EquipmentSlot.MAINHAND);
            m_8061_(EquipmentSlot.MAINHAND, handStash);
        }
        super.m_7380_(tag);
        if (prop != null) m_8061_(EquipmentSlot.MAINHAND, prop);
        if (talkMemory != null && !talkMemory.isEmpty()) tag.m_128365_("KenshiTalk", talkMemory.save());
        if (this.f_19804_.m_135370_(DATA_LEADER_TIER) >= 0)
            tag.m_128344_("KenshiLeaderTier", this.f_19804_.m_135370_(DATA_LEADER_TIER));
        if (mark() != Mark.NONE) {
            tag.m_128359_("KenshiMark", mark().name());
        }
        net.minecraft.nbt.ListTag aiHold = new net.minecraft.nbt.ListTag();
        for (var r : aiSuspension.reasons())
            if (r.survivesReload()) aiHold.add(StringTag.m_129297_(r.name()));
        if (!aiHold.isEmpty()) tag.m_128365_("KenshiAiHold", aiHold);
        tag.m_128365_("KenshiLimbs", limbsCache.toNbt());
        skills.save(tag);
        tag.m_128405_("KenshiTeamId", getTeamId());
        siege.save(tag);
        if (medRestBed != null) tag.m_128356_("KenshiMedBed", medRestBed.m_121878_());
        tag.m_128359_("KenshiFactionId", getFactionId().name());
        if (wingsDecided) tag.m_128379_("KenshiWings2", true);
        if (rocketsIssued) tag.m_128379_("KenshiRocketsIssued", true);
        if (!getUniqueRecruitId().isEmpty()) {
            tag.m_128359_("KenshiUniqueRecruitId", getUniqueRecruitId());
        }
        citizen.save(tag);
        mount.save(tag);
        hunger.save(tag);
        captive.save(tag);
        if (flavorPhraseDay >= 0L) {
            tag.m_128356_("KenshiFlavorDay", flavorPhraseDay);
            tag.m_128344_("KenshiFlavorPhrase", (byte) clientFlavorPhrase());
        }
        brain.save(tag);
        getSquadId().ifPresent(id -> tag.m_128362_("KenshiSquadId", id));
        getOwnerUUID().ifPresent(id -> tag.m_128362_("KenshiOwnerUUID", id));
        if (homeSquadId != null) tag.m_128362_("KenshiHomeSquadId", homeSquadId);
        if (personalInventory != null) {
            net.minecraft.nbt.ListTag invList = new net.minecraft.nbt.ListTag();
            for (int i = 0; i < personalInventory.m_6643_(); i++) {
                ItemStack s = personalInventory.m_8020_(i);
                if (s.m_41619_()) continue;
                CompoundTag slot = s.m_41739_(new CompoundTag());
                slot.m_128344_("Slot", (byte) i);
                invList.add(slot);
            }
            if (!invList.isEmpty()) tag.m_128365_("KenshiPersonalInv", invList);
        }
        if (!backpack.m_41619_()) {
            tag.m_128365_("KenshiBackpack", backpack.m_41739_(new CompoundTag()));
        }
        if (prostheticItems != null) {
            net.minecraft.nbt.ListTag prosList = new net.minecraft.nbt.ListTag();
            for (int i = 0; i < prostheticItems.length; i++) {
                ItemStack s = prostheticItems[i];
                if (s.m_41619_()) continue;
                CompoundTag slot = s.m_41739_(new CompoundTag());
                slot.m_128344_("Slot", (byte) i);
                prosList.add(slot);
            }
            if (!prosList.isEmpty()) tag.m_128365_("KenshiProsthetics", prosList);
        }
        if (lootSeeded) tag.m_128379_("KenshiLootSeeded", true);
        if (spareBladeIssued) tag.m_128379_("KenshiSpareBlade", true);
        if (armedOnce) tag.m_128379_("KenshiArmedOnce", true);
    }

    /**
     * Load order matters: the brain loads before the role is synced, and a non-NONE role wipes
     * both selectors and registers goals again. The owner is applied after that. On the server all
     * suspensions are cleared, then rebuilt from the saved reasons plus being down, caged or in
     * medical rest; AI is switched back on only if none remain.
     */
    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("KenshiTalk")) talk().load(tag.m_128469_("KenshiTalk"));
        mobMovement.migrateOldSpeed();
        if (tag.m_128441_("KenshiLeaderTier")) {
            this.f_19804_.m_135381_(DATA_LEADER_TIER, tag.m_128445_("KenshiLeaderTier"));
        }
        setMark(Mark.byName(tag.m_128461_("KenshiMark")));
        siege.load(tag);
        medRestBed = tag.m_128441_("KenshiMedBed")
                ? BlockPos.m_122022_(tag.m_128454_("KenshiMedBed")) : null;
        if (tag.m_128441_("KenshiLimbs")) {
            limbsCache = LimbHealthData.fromNbt(tag.m_128469_("KenshiLimbs"));
            // Max limb HP is rescaled to the race defaults before the sync, and a mismatch still
            // left is logged.
            limbsCache.rescaleMaxHp(defaultLimbs());
            this.f_19804_.m_135381_(DATA_LIMBS, limbsCache.toSyncNbt());
            warnIfBodyMismatch();
        }
        skills.load(tag);
        syncSkillsToClient();
        hunger.load(tag);
        captive.load(tag);
        if (tag.m_128441_("KenshiFlavorDay")) {
            flavorPhraseDay = tag.m_128454_("KenshiFlavorDay");
            this.f_19804_.m_135381_(DATA_FLAVOR_PHRASE, tag.m_128445_("KenshiFlavorPhrase"));
        }
        if (tag.m_128441_("KenshiTeamId")) {
            setTeamId(tag.m_128451_("KenshiTeamId"));
        }

        wingsDecided = tag.m_128471_("KenshiWings2");
        wingsLegacy = !wingsDecided && tag.m_128471_("KenshiWingsDecided");
        rocketsIssued = tag.m_128471_("KenshiRocketsIssued");
        if (tag.m_128441_("KenshiFactionId")) {
            setFactionId(FactionId.fromString(tag.m_128461_("KenshiFactionId")));
        }

        // Some races are forced back to their default faction on load, but only when no owner was
        // saved.
        if (forceRaceFactionOnLoad() && !tag.m_128403_("KenshiOwnerUUID")) {
            FactionId want = raceProfile().defaultFaction();
            if (want != FactionId.NONE && getFactionId() != want) setFactionId(want);
        }
        if (tag.m_128441_("KenshiUniqueRecruitId")) {
            setUniqueRecruitId(tag.m_128461_("KenshiUniqueRecruitId"));
        }
        citizen.load(tag);
        mount.load(tag);
        brain.load(tag);

        // An owned mob saved without a role becomes a recruit.
        if (brain.role() == BehaviorRole.NONE && tag.m_128403_("KenshiOwnerUUID")) {
            brain.setRole(BehaviorRole.RECRUIT);
        }
        if (!m_9236_().m_5776_()) this.f_19804_.m_135381_(DATA_ROLE, brain.role().name());
        if (brain.role() != BehaviorRole.NONE && !m_9236_().m_5776_()) {
            f_21345_.m_262460_(g -> true);
            f_21346_.m_262460_(g -> true);
            m_8099_();
        }
        if (tag.m_128403_("KenshiSquadId")) {
            setSquadId(tag.m_128342_("KenshiSquadId"));
        }
        if (tag.m_128403_("KenshiOwnerUUID")) {
            setOwnerUUID(tag.m_128342_("KenshiOwnerUUID"));
        }
        homeSquadId = tag.m_128403_("KenshiHomeSquadId") ? tag.m_128342_("KenshiHomeSquadId") : null;
        backpack = tag.m_128441_("KenshiBackpack")
                ? ItemStack.m_41712_(tag.m_128469_("KenshiBackpack")) : ItemStack.f_41583_;
        if (tag.m_128425_("KenshiPersonalInv", 9)) {
            net.minecraft.nbt.ListTag invList =
                    tag.m_128437_("KenshiPersonalInv", 10);
            SimpleContainer inv = getPersonalInventory();
            for (int i = 0; i < invList.size(); i++) {
                CompoundTag slot = invList.m_128728_(i);
                // Slot bytes are read unsigned and indexes past the container size are skipped;
                // the same holds for the four prosthetic slots below.
                int idx = slot.m_128445_("Slot") & 0xFF;
                if (idx >= inv.m_6643_()) continue;
                inv.m_6836_(idx, ItemStack.m_41712_(slot));
            }
        }
        if (tag.m_128425_("KenshiProsthetics", 9)) {
            net.minecraft.nbt.ListTag prosList =
                    tag.m_128437_("KenshiProsthetics", 10);
            ItemStack[] arr = prostheticBacking();
            for (int i = 0; i < prosList.size(); i++) {
                CompoundTag slot = prosList.m_128728_(i);
                int idx = slot.m_128445_("Slot") & 0xFF;
                if (idx >= arr.length) continue;
                arr[idx] = ItemStack.m_41712_(slot);
            }
        }
        lootSeeded = tag.m_128471_("KenshiLootSeeded");
        spareBladeIssued = tag.m_128471_("KenshiSpareBlade");
        armedOnce = tag.m_128471_("KenshiArmedOnce");
        if (!m_9236_().m_5776_()) {
            aiSuspension.resumeAll();
            if (tag.m_128441_("KenshiAiHold")) {
                net.minecraft.nbt.ListTag aiHold =
                        tag.m_128437_("KenshiAiHold", 8);
                for (int i = 0; i < aiHold.size(); i++) {
                    try { suspendAi(AiSuspension.Reason
                            .valueOf(aiHold.m_128778_(i))); }
                    catch (IllegalArgumentException ignored) {}
                }
            }
            if (BodyRules.isDown(this)) suspendAi(
                    AiSuspension.Reason.KNOCKED_OUT);
            if (captive.imprisoned) suspendAi(
                    AiSuspension.Reason.CAGED);
            if (medRestBed != null) suspendAi(
                    AiSuspension.Reason.MED_REST);
            if (!aiSuspension.isSuspended() && m_21525_()) m_21557_(false);
        }
    }

    /**
     * False when either side has no squad, or when e is not a KenshiMobBase.
     */
    public final boolean isSquadMate(LivingEntity e) {
        if (e instanceof KenshiMobBase kmb) {
            Optional<UUID> mySquad = this.getSquadId();
            return mySquad.isPresent() && mySquad.equals(kmb.getSquadId());
        }
        return false;
    }

    public final boolean sameSideAs(KenshiMobBase o) {
        return Sides.same(this, o);
    }

    /**
     * Only an unowned mob with a team is neutral, and only towards owned mobs.
     */
    public final boolean isNeutralNpcTowards(LivingEntity e) {
        if (getOwnerUUID().isPresent()) return false;
        if (getTeamId() == 0) return false;
        return e instanceof KenshiMobBase kmb && kmb.getOwnerUUID().isPresent();
    }

    /**
     * With no player squad, fighting is allowed.
     */
    public final boolean ordersAllowFighting() {
        Squad s = playerSquad();
        return s == null || s.mayFight();
    }

    /**
     * Needs the owner's hunt toggle and a squad set to hunt; with no squad it is false.
     */
    public final boolean isProactiveTargetingEnabled() {
        if (!ownerAiEnabled(SquadAiConfig.Toggle.HUNT_ENEMIES)) return false;
        Squad s = playerSquad();
        return s != null && s.hunts();
    }

    /**
     * Owned mobs follow the proactive-targeting setting; unowned ones join faction wars whenever
     * they have a faction.
     */
    public final boolean fightsFactionWars() {
        if (getOwnerUUID().isPresent()) return isProactiveTargetingEnabled();
        return getFactionId() != FactionId.NONE;
    }

    @Nullable
    public final Squad playerSquad() {
        if (m_9236_() instanceof ServerLevel sl) {
            Optional<UUID> ownerOpt = getOwnerUUID();
            Optional<UUID> squadOpt = getSquadId();
            if (ownerOpt.isEmpty() || squadOpt.isEmpty()) return null;
            return PlayerSquadData.get(sl).findSquad(ownerOpt.get(), squadOpt.get());
        }
        return null;
    }

    public final SquadOrder.AttackMode getSquadAttackMode() {
        Squad s = playerSquad();
        return s == null ? null : s.attackMode();
    }

    /**
     * Returns any borrowed prop and refuses if the body cannot swing. The damage call is wrapped
     * in KenshiAttack begin/end, so end runs even if it throws. On a hit, knockback is halved and
     * pushed along this mob's yaw, while this mob's horizontal speed drops to 60%.
     */
    public boolean m_7327_(net.minecraft.world.entity.Entity target) {
        if (handStash != null) returnHand();
        if (!BodyRules.canSwing(this)) return false;
        setAttackVariant((byte) f_19796_.m_188503_(5));

        float damage = (float) m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_);
        float knockback = (float) m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22282_)
                + net.minecraft.world.item.enchantment.EnchantmentHelper.m_44894_(this);
        boolean hit;
        com.alvidor.combat.kenshi.KenshiAttack.begin(this, 1.0f);
        try {
            hit = target.m_6469_(m_269291_().m_269333_(this), damage);
        } finally {
            com.alvidor.combat.kenshi.KenshiAttack.end();
        }
        if (hit) {
            if (knockback > 0 && target instanceof net.minecraft.world.entity.LivingEntity le) {
                le.m_147240_(knockback * 0.5f,
                        net.minecraft.util.Mth.m_14031_(m_146908_() * ((float) Math.PI / 180F)),
                        -net.minecraft.util.Mth.m_14089_(m_146908_() * ((float) Math.PI / 180F)));
                m_20256_(m_20184_().m_82542_(0.6, 1.0, 0.6));
            }
            m_19970_(this, target);
            m_21335_(target);
        }
        return hit;
    }
    /**
     * After the base equipment roll, a filled main hand is replaced by the faction's melee weapon;
     * an empty one stays empty.
     */
    @Override
    protected void m_213945_(RandomSource random, net.minecraft.world.DifficultyInstance difficulty) {
        super.m_213945_(random, difficulty);
        if (!m_6844_(EquipmentSlot.MAINHAND).m_41619_()) {
            m_8061_(EquipmentSlot.MAINHAND,
                    KenshiCommand.factionMeleeWeapon(getFactionId(), random));
        }
    }

    /**
     * Left empty, so the base class adds nothing here.
     */
    protected void m_213946_(RandomSource random, net.minecraft.world.DifficultyInstance difficulty) {}
    /**
     * Shared gate for m_6779_: base check, PvP rules, and the target still in play.
     */
    boolean canAttackGates(LivingEntity target) {
        if (!super.m_6779_(target)) return false;
        if (PvpRules.blocks(this, target)) return false;
        return !targetOutOfPlay(target);
    }

    private boolean targetOutOfPlay(LivingEntity target) {
        return BodyRules.outOfPlay(target);
    }

    /**
     * Adds one rule to the gates: no attacks on mobs resolved as ALLY.
     */
    @Override
    public boolean m_6779_(LivingEntity target) {
        if (!canAttackGates(target)) return false;
        com.alvidor.entity.npc.NpcDisposition d =
                com.alvidor.entity.npc.DispositionResolver.resolve(this, target);
        if (d == com.alvidor.entity.npc.NpcDisposition.ALLY) return false;
        return true;
    }

    public abstract RaceProfile raceProfile();
    public RaceProfile displayProfile() { return raceProfile(); }
    public boolean hasHeadPart() { return true; }
    public boolean isEquipmentSlotAllowed(EquipmentSlot slot) {
        return raceProfile().allowsSlot(slot);
    }

    public boolean equipIfAllowed(EquipmentSlot slot, ItemStack stack) {
        return mobGear.equipIfAllowed(slot, stack);
    }
    @Override
    public boolean m_7066_(ItemStack stack) {
        // The stack's slot must be allowed for the race, armor must fit the race kind, and the
        // base check must pass.
        EquipmentSlot slot = net.minecraft.world.entity.Mob.m_147233_(stack);
        return isEquipmentSlotAllowed(slot)
                && com.alvidor.item.armor.KenshiArmorItem.fits(
                stack, new com.alvidor.character.MobCharacter(this).raceKind())
                && super.m_7066_(stack);
    }
    protected UUID crippledSpeedUuid() { return raceProfile().crippledUuid(); }
    /**
     * Fixed modifier ids for the athletics sprint and owned-speed modifiers.
     */
    static final UUID ATH_SPRINT_UUID =
            UUID.fromString("7f2c9d64-3b1a-4e8f-9c05-a1b2c3d4e6f7");
    static final UUID OWNED_SPEED_UUID =
            UUID.fromString("3a5e1c88-6d42-4b7a-9e13-0f8c2d5b7a41");
    int athSprintTicks = 0;
    double athLastX, athLastZ;
    boolean athLastPosInit = false;
    public static UUID athleticsModifierId() { return ATH_SPRINT_UUID; }

    /**
     * Resets the limbs to the race default only when no limb has cut or blunt damage.
     */
    public void applyRaceBody() {
        for (LimbType lt : LimbType.values()) {
            if (limbsCache.getCutDamage(lt) > 0f
                    || limbsCache.getBluntDamage(lt) > 0f) return;
        }
        setLimbs(defaultLimbs());
    }

    /**
     * Static, so the count covers all mobs: at most five warnings in total, and one per mob at
     * most.
     */
    private static int bodyMismatchWarns = 0;
    private void warnIfBodyMismatch() {
        if (bodyMismatchWarns >= 5) return;
        LimbHealthData want = defaultLimbs();
        for (LimbType lt : LimbType.values()) {
            if (limbsCache.isProsthetic(lt)) continue;
            if (Math.abs(limbsCache.getMaxHp(lt) - want.getMaxHp(lt)) < 0.01f) continue;
            bodyMismatchWarns++;
            AlviDor.LOGGER.warn(
                    "[BodyParity] {} ({}, раса={}) загружен с телом {}={}, а по расе должно быть {}",
                    m_7755_().getString(), this.getClass().getSimpleName(),
                    KenshiRace.of(raceProfile()), lt,
                    limbsCache.getMaxHp(lt), want.getMaxHp(lt));
            return;
        }
    }
    /**
     * Uses the race's limbs when KenshiRace knows the profile, else the standard body.
     */
    protected LimbHealthData defaultLimbs() {
        KenshiRace race = KenshiRace.of(raceProfile());
        return race != null ? race.defaultLimbs() : LimbHealthData.standard();
    }

    protected KenshiMobSpeech getMobSpeech() { return speech; }

    public boolean m_6935_(Player player) { return false; }

    public boolean isNonHostile(LivingEntity e) {
        return isFriendly(e) || isFactionFriendly(e);
    }

    /**
     * A mob with a team trusts only KenshiMobBase mobs on the same team; without one it falls back
     * to PlayerSide.
     */
    public boolean isFriendly(LivingEntity e) {
        int myTeam = getTeamId();
        if (myTeam != 0) {
            return e instanceof KenshiMobBase other
                    && other.getTeamId() == myTeam;
        }
        return PlayerSide.same(this, e);
    }

    protected String logTag() {
        return raceProfile().logTag();
    }

    public static AttributeSupplier.Builder attributesFor(RaceProfile p) {
        return attributesFor(p, 1.0);
    }

    /**
     * Follow range is 40 for every race; health, speed and armor come from the profile.
     */
    public static AttributeSupplier.Builder attributesFor(RaceProfile p,
                                                           double baseAttackDamage) {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_,      p.maxHealth())
                .m_22268_(Attributes.f_22279_,  p.movementSpeed())
                .m_22268_(Attributes.f_22281_,      baseAttackDamage)
                .m_22268_(Attributes.f_22277_,   40.0)
                .m_22268_(Attributes.f_22284_,       p.armor());
    }

    /**
     * A faction name wins, then the human female list, then the race's own names.
     */
    public String randomName(net.minecraft.util.RandomSource rng) {
        String byFaction = KenshiNames.ofFaction(
                getFactionId(), gender(), rng);
        if (byFaction != null) return byFaction;
        if (gender() == Gender.FEMALE
                && raceProfile() == KenshiRace.HUMAN.profile()) {
            return KenshiNames.randomHumanFemale(rng);
        }
        return raceProfile().randomName(rng);
    }

    /**
     * Rolls a name, marks the mob with m_20340_, resets limbs and sets the default faction.
     * Natural or chunk-generation humans share one WildGroup: the first mob creates it and later
     * ones in the same spawn take the next index. On a server level during a natural spawn setup
     * runs now; otherwise it is stored in persistent data and finished in onAddedToWorld.
     */
    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
                                  MobSpawnType reason, SpawnGroupData spawnData, CompoundTag dataTag) {
        SpawnGroupData result = super.m_6518_(level, difficulty, reason, spawnData, dataTag);
        RaceProfile p = raceProfile();
        KenshiNames.roll(this, null, f_19796_);
        this.m_20340_(true);
        setLimbs(defaultLimbs());
        setFactionId(p.defaultFaction());
        boolean natural = reason == MobSpawnType.NATURAL
                || reason == MobSpawnType.CHUNK_GENERATION;
        WildGroup group = null;
        if (natural && "human".equals(p.id())) {
            group = spawnData instanceof WildGroup g ? g
                    : new WildGroup(f_19796_.m_188505_(),
                    m_20183_().m_123341_(), m_20183_().m_123343_());
            int idx = group.next++;
            if (reason == MobSpawnType.NATURAL
                    && level instanceof net.minecraft.server.level.ServerLevel sl) {
                setupWildHuman(sl, group.id, idx, group.ax, group.az);
            } else {
                // Finished once the mob is added to a server level.
                CompoundTag t = new CompoundTag();
                t.m_128356_("id", group.id);
                t.m_128405_("idx", idx);
                t.m_128405_("ax", group.ax);
                t.m_128405_("az", group.az);
                getPersistentData().m_128365_(TAG_WILD, t);
            }
        } else if (natural && defaultRole() == BehaviorRole.SOLDIER) {

            // Natural soldiers become patrols and get their natural-spawn gear.
            setRole(BehaviorRole.PATROL);
            equipForNaturalSpawn();
        }
        if (natural) {
            com.alvidor.entity.BirthProsthetics.natural(this, f_19796_);
        }
        // Returns the group so the next mob in this spawn receives it as its spawn data.
        return group != null ? group : result;
    }

    private static final String TAG_WILD = "alvidor_wild_pending";

    /**
     * Shared by one group spawn: the id seeds the faction choice and the anchor x/z fixes where
     * the land is checked.
     */
    private static final class WildGroup implements SpawnGroupData {
        final long id;
        final int ax, az;
        int next;
        WildGroup(long id, int ax, int az) {
            this.id = id; this.ax = ax; this.az = az;
        }
    }

    @Override
    public void onAddedToWorld() {
        super.onAddedToWorld();
        if (m_9236_() instanceof net.minecraft.server.level.ServerLevel sl) {
            finishWildSpawn(sl);
        }
    }

    /**
     * Removes the pending tag before setup, so setup runs once.
     */
    private void finishWildSpawn(net.minecraft.server.level.ServerLevel level) {
        if (!getPersistentData().m_128441_(TAG_WILD)) return;
        CompoundTag t = getPersistentData().m_128469_(TAG_WILD);
        getPersistentData().m_128473_(TAG_WILD);
        setupWildHuman(level, t.m_128454_("id"), t.m_128451_("idx"),
                t.m_128451_("ax"), t.m_128451_("az"));
    }

    /**
     * Without an active terrain function setup stops and the default faction stays. The faction
     * RNG is seeded with the group id, so every member of a group resolves the same faction. Dust
     * bandits get bandit gear and no patrol; others become patrols ranked leader (index 0), deputy
     * (1) or private.
     */
    private void setupWildHuman(net.minecraft.server.level.ServerLevel level, long id, int idx,
                                int ax, int az) {
        com.alvidor.worldgen.KenshiTerrainDensityFunction tdf =
                com.alvidor.entity.npc.patrol.SpawnDirector.activeTdf();
        if (tdf == null) return;
        boolean banditLand = level.m_204166_(
                        new net.minecraft.core.BlockPos(ax, m_146904_(), az))
                .m_203656_(net.minecraft.tags.TagKey.m_203882_(
                        net.minecraft.core.registries.Registries.f_256952_,
                        new net.minecraft.resources.ResourceLocation(
                                "alvidor", "spawns_dust_bandits")));
        FactionId faction = com.alvidor.entity.npc.patrol.SpawnDirector
                .wildHumanFaction(level, tdf, ax, az, banditLand,
                        RandomSource.m_216335_(id));
        setFactionId(faction);
        if (faction == FactionId.DUST_BANDITS) {
            DustBanditEquip.makeBandit(this, f_19796_);
            return;
        }
        setRole(BehaviorRole.PATROL);
        com.alvidor.entity.npc.patrol.PatrolComposition.Rank rank =
                idx == 0 ? com.alvidor.entity.npc.patrol.PatrolComposition.Rank.LEADER
                : idx == 1 ? com.alvidor.entity.npc.patrol.PatrolComposition.Rank.DEPUTY
                : com.alvidor.entity.npc.patrol.PatrolComposition.Rank.PRIVATE;
        com.alvidor.entity.npc.patrol.PatrolComposition.apply(this, faction, rank,
                new java.util.Random(f_19796_.m_188505_()));
        brain().setPatrolGroupId(id);
        brain().setPatrolHome(
                com.alvidor.worldgen.faction.WorldFaction.WILDERNESS);
    }

    protected void equipForNaturalSpawn() { mobGear.equipForNaturalSpawn(); }

    /**
     * Kills of other mobs of this class and of players do not trigger the talk hook.
     */
    @Override
    public void onKilledEnemy(LivingEntity enemy) {
        if (enemy instanceof KenshiMobBase || enemy instanceof Player) return;
        TalkHooks.onKilledEnemy(this, enemy);
    }
    /**
     * The base constructor can reach this before fields are set, when brain is still null, so the
     * race's default role is used then.
     */
    protected void m_8099_() {
        var role = brain != null && brain.role() != BehaviorRole.NONE
                ? brain.role() : defaultRole();
        assignRoleGoals(role);

        if (raceProfile().eatsPeople()) {
            this.f_21345_.m_25352_(3, new com.alvidor.entity.ai.CannibalFeastGoal(this));
        }
    }

    protected BehaviorRole defaultRole() {
        return raceProfile().isFeral() ? BehaviorRole.FERAL : BehaviorRole.SOLDIER;
    }

    /**
     * Cannibal, fishman, deadhive and southern hive races.
     */
    protected boolean forceRaceFactionOnLoad() {
        String rid = raceProfile().id();
        return rid.startsWith("cannibal")
                || rid.equals("fishman")
                || rid.equals("deadhive")
                || rid.startsWith("southern_hive");
    }

    protected void assignRoleGoals(BehaviorRole role) {
        KenshiGoalPackages.forRole(this, f_21345_, f_21346_, role);
    }

    /**
     * The client only updates the brain. On the server the role is synced, running goals are
     * stopped, both selectors emptied and goals registered again, and owned mobs get squad control
     * goals back.
     */
    public void setRole(BehaviorRole role) {
        brain.setRole(role);
        if (m_9236_().m_5776_()) return;
        this.f_19804_.m_135381_(DATA_ROLE, role.name());
        this.stopRunningGoals();
        f_21345_.m_262460_(g -> true);
        f_21346_.m_262460_(g -> true);
        this.m_8099_();
        if (getOwnerUUID().isPresent()) ensureSquadControlGoals();
    }

    /**
     * Always false on the client. Either side having no faction gives false; the same faction
     * gives true; otherwise any pair the faction manager does not mark hostile counts as friendly.
     */
    public boolean isFactionFriendly(net.minecraft.world.entity.LivingEntity e) {
        if (m_9236_().m_5776_()) return false;
        if (!(e instanceof CombatMobEntity cme)) return false;
        FactionId myFaction  = getFactionId();
        FactionId tgtFaction = cme.getFactionId();
        if (myFaction == FactionId.NONE || tgtFaction == FactionId.NONE) return false;
        if (myFaction == tgtFaction) return true;
        return !FactionManager.get((net.minecraft.server.level.ServerLevel) this.m_9236_())
                .areHostile(myFaction, tgtFaction);
    }

    public final void addMadnessGoals() {
        KenshiGoalPackages.madness(this);
    }

    /**
     * On the server, an ephemeral body leaving for any reason but KILLED is recorded: a foreign
     * removal is noted, a guard is remembered as a resident, an owned patrol body is reported
     * gone, and a horse marked as a sim mount is discarded.
     */
    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        if (m_9236_() != null && !m_9236_().m_5776_()) {

            if (simEphemeral && reason != Entity.RemovalReason.KILLED
                    && !columnRemoval
                    && brain().patrolGroupId() != 0L) {
                Column.noteForeignRemoval(this, reason);
            }
            rememberAsResident(reason);
            if (simEphemeral && reason != Entity.RemovalReason.KILLED
                    && getOwnerUUID().isPresent()
                    && brain().patrolGroupId() != 0L
                    && m_9236_() instanceof net.minecraft.server.level.ServerLevel sl) {
                Column.bodyGone(sl, this);
            }

            if (simEphemeral && reason != Entity.RemovalReason.KILLED) {
                net.minecraft.world.entity.animal.horse.AbstractHorse h = mount.horse();
                if (h != null
                        && h.getPersistentData().m_128471_("alvidor_sim_mount")) {
                    h.m_146870_();
                }
            }
        }
        super.m_142687_(reason);
    }

    /**
     * The resident record stores name, spec, all skill levels, limbs, last-seen time and legion
     * membership under the guard home and slot.
     */
    private void rememberAsResident(Entity.RemovalReason reason) {
        if (!simEphemeral || reason == Entity.RemovalReason.KILLED) return;
        if (brain().guardHome() == null || brain().guardHome().isEmpty()) return;
        if (!(m_9236_() instanceof net.minecraft.server.level.ServerLevel sl)) return;
        com.alvidor.entity.npc.patrol.PatrolSim.Resident rec =
                new com.alvidor.entity.npc.patrol.PatrolSim.Resident();
        rec.name = com.alvidor.command.MobTypes.baseName(m_7755_().getString());
        String spec = com.alvidor.command.MobTypes.specOf(this);
        rec.spec = spec != null ? spec : "";
        for (com.alvidor.skills.KenshiSkill sk : com.alvidor.skills.KenshiSkill.values()) {
            rec.skills[sk.ordinal()] = getSkillLevel(sk);
        }
        rec.limbs = getLimbs().toNbt();
        rec.lastSeen = sl.m_46467_();
        rec.legion = com.alvidor.steelring.SteelRingLegion.isLegion(this);
        com.alvidor.entity.npc.patrol.PatrolSim.get(sl)
                .rememberResident(brain().guardHome(), brain().guardSlot(), rec);
    }

    public double xCloak, yCloak, zCloak;
    public double xCloakO, yCloakO, zCloakO;

    /**
     * The cloak point eases a quarter of the way to the body each tick: 5 blocks behind it closes
     * 1.25. More than 10 blocks on an axis snaps that axis and its previous value.
     */
    private void tickCloak() {
        xCloakO = xCloak;
        yCloakO = yCloak;
        zCloakO = zCloak;
        double dx = m_20185_() - xCloak;
        double dy = m_20186_() - yCloak;
        double dz = m_20189_() - zCloak;
        double snap = 10;
        if (dx > snap || dx < -snap) { xCloak = m_20185_(); xCloakO = xCloak; dx = 0; }
        if (dz > snap || dz < -snap) { zCloak = m_20189_(); zCloakO = zCloak; dz = 0; }
        if (dy > snap || dy < -snap) { yCloak = m_20186_(); yCloakO = yCloak; dy = 0; }
        xCloak += dx * 0.25;
        zCloak += dz * 0.25;
        yCloak += dy * 0.25;
    }

    /**
     * Flagged duplicates are discarded. The client only runs tickTimed; the server also runs
     * speech, prosthetics, stamina and backpacks, ends an expired work animation, and times
     * tickTimed while the decision log records the tick and target.
     */
    @Override
    public void m_8119_() {
        if (slotDuplicate && !m_9236_().m_5776_()) {
            m_146870_();
            return;
        }
        if (m_9236_().m_5776_()) {

            tickTimed();
            return;
        }
        if (displayPose() >= 3) {
            DebugArmorStand.tickPose(this);
        }
        getMobSpeech().tick();

        com.alvidor.entity.BirthProsthetics.tick(this);
        com.alvidor.combat.Stamina.tickMob(this);

        com.alvidor.production.Backpacks.syncTick(this);

        if (this.f_19804_.m_135370_(DATA_WORK_ANIM) != 0
                && m_9236_().m_46467_() > workAnimUntil) {
            this.f_19804_.m_135381_(DATA_WORK_ANIM, (byte) 0);
        }

        long tickT0 = com.alvidor.diag.AiTimer.begin();
        long allocT0 = com.alvidor.diag.Alloc.now();
        decisions.setTick(f_19797_);
        try {
            tickTimed();
        } finally {
            com.alvidor.diag.AiTimer.endTick(tickT0, this);
            com.alvidor.diag.Alloc.bodies(allocT0);
        }
        decisions.noteTarget(m_5448_(), f_19797_);

        mobMovement.dropSpeedSync();
    }

    /**
     * On the client, a mob that blocks the player is not pushed by the base method. On the server
     * a jump route skips pushing, and the base push runs only if CrowdPush did not handle it.
     */
    @Override
    protected void m_6138_() {
        if (m_9236_().m_5776_()) {

            if (!blocksPlayer()) super.m_6138_();
            return;
        }

        if (jumpingRoute()) return;
        long t0 = com.alvidor.diag.AiTimer.begin();
        try {
            if (!com.alvidor.mob.CrowdPush.push(this)) super.m_6138_();
        } finally {
            com.alvidor.diag.AiTimer.endPush(t0);
        }
    }

    /**
     * Server-side passes run first, and tickSecondlyBody can end the tick early, skipping the base
     * tick, carry pinning and after-physics. The first call recomputes the size once.
     */
    private void tickTimed() {
        tickCloak();
        if (!dimsRefreshed) {

            dimsRefreshed = true;
            m_6210_();
        }

        if (!m_9236_().f_46443_) {
            tickBodyMotion();
            tickSiegeDuty();
            if (tickSecondlyBody()) return;
            tickDailyRoutine();
            tickDownState();
        }

        if (thrownTicks > 0) f_19789_ = 0.0f;
        super.m_8119_();
        tickCarried();
        tickAfterPhysics();
    }

    private transient boolean dimsRefreshed = false;

    /**
     * Runs every server tick; edge and railing checks need ground contact, and hazard lookahead
     * and sprint are skipped for down mobs, mannerisms running only at LOD tier 0 with AI on.
     */
    private void tickBodyMotion() {
        rollModelHeightScaleIfNeeded();
        ensureSquadGoalsOnce();
        if (m_5448_() != null || f_19797_ - m_21213_() < 60) lastCombatTick = f_19797_;
        com.alvidor.entity.npc.trader.TraderAnchor.tick(this);
        if ((f_19797_ % 5) == 0) mobMovement.updateOnWallWalk();
        mobMovement.tickStuckStepHeight();
        if (m_20096_() && !isDown() && medRestBed == null) {
            mobMovement.edgeGuard();
            mobMovement.railing();
        }
        if (!isDown() && medRestBed == null) mobMovement.hazardLookahead();
        if (!isDown()) mobMovement.tickAthleticsSprint();
        captive.tickCageSanity(this);
        mobMovement.tickAutoHop();
        if (lodTier == 0 && !m_21525_() && medRestBed == null) mannerisms.tick();
    }

    /**
     * A siege freeze stops navigation and keeps only downward vertical speed. A riding gunner hit
     * within the last 60 ticks by an attacker within 6 blocks dismounts and targets it; a gunner
     * no longer riding is released too.
     */
    private void tickSiegeDuty() {
        if (siege.freeze() > 0) {
            siege.freeze(siege.freeze() - 1);
            m_21573_().m_26573_();
            Vec3 v = m_20184_();
            m_20334_(0, Math.min(0, v.f_82480_), 0);
        }
        if (siege.gunner() && m_20159_()) {
            LivingEntity by = m_21188_();
            if (by != null && by.m_6084_() && m_20280_(by) < 36
                    && f_19797_ - m_21213_() < 60) {
                m_8127_();
                siege.gunner(false);
                siege.moveToId(-1);
                resumeAi(AiSuspension.Reason.SIEGE_GUNNER);

                m_6710_(by);
            }
        }
        if ((f_19797_ % 40) == 0) reclaimStowedWeapon();
        if (siege.gunner() && !m_20159_()) {
            siege.gunner(false);
            siege.moveToId(-1);
            resumeAi(AiSuspension.Reason.SIEGE_GUNNER);
        }
        if (medRestBed != null && (f_19797_ % 20) == 0) mobBody.tickMedRest();
    }

    /**
     * Runs every 20th tick. Gear refresh and allegiance are staggered by id: with id 7, gear runs
     * when tick/20 + 7 is a multiple of 10. A true result from LimbTick ends the whole server
     * tick; a lost arm drops the shield or main-hand item.
     */
    private boolean tickSecondlyBody() {
        if (f_19797_ % 20 != 0) return false;

        tickHunger();
        tickSleepSafety();
        if ((((f_19797_ / 20) + m_19879_()) % 10) == 0
                && !com.alvidor.admin.Possession.active(this)) {
            equipBestFromInventory();
            mobGear.replaceVanillaArmor();
        }
        if ((((f_19797_ / 20) + m_19879_()) % 5) == 0) refreshAllegiance();
        if (com.alvidor.combat.limb.LimbTick.tick(this)) return true;
        if (isDown()) return false;
        BodyRules.applyLegSpeed(this, crippledSpeedUuid());
        if (!com.alvidor.combat.limb.WeaponArm.canHoldOff(this)) {
            ItemStack offhand = m_6844_(EquipmentSlot.OFFHAND);
            if (!offhand.m_41619_() && offhand.m_150930_(Items.f_42740_)) {
                m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
                m_19983_(offhand);
            }
        }
        if (!com.alvidor.combat.limb.WeaponArm.canHoldMain(this)) {
            if (isHandBorrowed()) returnHand();
            ItemStack main = m_6844_(EquipmentSlot.MAINHAND);
            if (!main.m_41619_()) {
                m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
                m_19983_(main);
            }
        }
        return false;
    }

    /**
     * Runs every tick, with most work staggered by id within each 20-tick window so mobs spread
     * their checks.
     */
    private void tickDailyRoutine() {
        if ((f_19797_ % 20) == 13) {
            StallSentry.tick(this);
            if (taskHoldTicks > 0) taskHoldTicks -= 20;
            com.alvidor.entity.ai.SettlementDefenseMind.tick(this);
        }
        tickFlavorPhrase();

        if (!wingsDecided && f_19797_ > 40 && (((f_19797_ + m_19879_()) % 20) == 0)) {
            FactionWings.decide(this);
        }

        if (!rocketsIssued && ((f_19797_ + m_19879_()) % 20) == 3
                && getOwnerUUID().isEmpty()
                && com.alvidor.entity.ai.flight.ElytraGear.wearsElytra(this)) {
            com.alvidor.entity.ai.flight.ElytraGear.issueRockets(this);
        }

        if ((((f_19797_ + m_19879_()) % 20) == 5)
                && m_6844_(EquipmentSlot.CHEST)
                .m_150930_(net.minecraft.world.item.Items.f_42741_)) {
            com.alvidor.item.armor.Jetpack.replaceElytra(this);
        }

        com.alvidor.entity.ai.flight.ElytraGear.tickEngine(this);

        if ((((f_19797_ + m_19879_()) % 20) == 7)
                && !com.alvidor.entity.ai.flight.ElytraGear.wearsElytra(this)
                && m_21206_().m_150930_(
                net.minecraft.world.item.Items.f_42688_)) {
            com.alvidor.entity.ai.flight.ElytraGear.lowerRocket(this);
        }
        tickSiegeAdvice();
    }

    private void tickDownState() {
        mobBody.tickDown();
        mobBody.tickWake();
    }

    /**
     * The synced engaged flag is written only on change. Then come the watchdog, a one-time owner
     * reconcile, lying and bed rest, and throw landing; mobs tagged anim_test cycle the five
     * attack variants once a second.
     */
    private void tickAfterPhysics() {
        if (!m_9236_().f_46443_) {
            com.alvidor.combat.limb.LimbDamageHandler.restoreDecorativeHealth(this);

            if (shieldDisableTimer > 0) shieldDisableTimer--;
            LivingEntity engTgt = m_5448_();
            boolean engaged = engTgt != null && engTgt.m_6084_();
            if (this.f_19804_.m_135370_(DATA_ENGAGED) != engaged) {
                this.f_19804_.m_135381_(DATA_ENGAGED, engaged);
            }

            if ((f_19797_ % 20) == 0 && isGoalCarrying()) tickCarryWatchdog();

            if (!orphanChecked) {
                checkOrphanedOwner();
                if (m_9236_() instanceof net.minecraft.server.level.ServerLevel sl) {
                    CityHandover.reconcile(sl, this);
                    com.alvidor.steelring.SteelRing.onMobLoaded(sl, this);
                }
            }
            mobBody.tickLying();
        }
        if (!m_9236_().f_46443_) {
            mobBody.tickBedRest();
            if (thrownTicks > 0) {
                thrownTicks--;
                if (m_20096_() && thrownTicks < thrownTicksTotal - 4) {
                    thrownTicks = 0;
                    com.alvidor.carry.CarrySystem.landImpact(this);
                }
            }
        }
        if (!m_9236_().f_46443_ && m_19880_().contains("anim_test") && f_19797_ % 20 == 0) {
            byte variant = (byte)((f_19797_ / 20) % 5);
            setAttackVariant(variant);
            setCombatMode(true);
            m_6674_(net.minecraft.world.InteractionHand.MAIN_HAND);

            String[] names = {"Overhead Chop", "Horizontal Slash", "Thrust", "Dual Overhead", "Twist Cut"};
            String[] colors = {"§6", "§b", "§a", "§d", "§e"};

            net.minecraft.network.chat.Component msg = net.minecraft.network.chat.Component.m_237113_(
                    "§7[AnimTest] §r" + colors[variant] + names[variant] + " §7(variant " + variant + "/4)");
            if (m_9236_() instanceof net.minecraft.server.level.ServerLevel sl) {
                for (net.minecraft.server.level.ServerPlayer sp : sl.m_6907_()) {
                    if (this.m_20270_(sp) <= 32) {
                        sp.m_213846_(msg);
                    }
                }
            }
        }
    }

    /**
     * Ticks hunger, then syncs the rounded hunger value, captive stage and loyalty, each only on
     * change.
     */
    private void tickHunger() {
        com.alvidor.character.Hunger.tick(this, hunger,
                raceProfile().isRobot());
        byte hb = (byte) Math.round(hunger.value());
        if (this.f_19804_.m_135370_(DATA_HUNGER) != hb) {
            this.f_19804_.m_135381_(DATA_HUNGER, hb);
        }

        byte stage = (byte) captiveStage();
        if (this.f_19804_.m_135370_(DATA_CAPTIVE_STAGE) != stage) {
            this.f_19804_.m_135381_(DATA_CAPTIVE_STAGE, stage);
        }

        int left = captive.loyaltyPct(this);
        if (this.f_19804_.m_135370_(DATA_CAPTIVE_LEFT) != left) {
            this.f_19804_.m_135381_(DATA_CAPTIVE_LEFT, left);
        }
    }

    public int clientLoyalty() { return this.f_19804_.m_135370_(DATA_CAPTIVE_LEFT); }

    /**
     * Dead mobs skip the step; the rest is timed.
     */
    protected void m_8024_() {
        if (!m_6084_()) return;
        long aiT0 = com.alvidor.diag.AiTimer.begin();
        try { customServerAiStepTimed(); } finally { com.alvidor.diag.AiTimer.endOurs(aiT0); }
    }

    /**
     * Eight independent timer slots used by every().
     */
    private static final int EVERY_SLOTS = 8;
    private final int[] everyAt = new int[EVERY_SLOTS];

    // Staggered timer: each slot fires once per period, offset by entity id so mobs don't tick together.
    private boolean every(int slot, int period) {
        int t = f_19797_;
        int last = everyAt[slot];
        if (last == 0) {
            // With id 5, slot 2 and period 20: floorMod(155 + 14, 20) = 9, so first seen at tick
            // 100 the slot counts as last fired at 91 and fires at 111, then 131. Stored values
            // are never 0, because 0 means "not started".
            last = t - Math.floorMod(m_19879_() * 31 + slot * 7, period);
            everyAt[slot] = (last == 0) ? -1 : last;
            last = everyAt[slot];
        }
        if (t - last >= period) { everyAt[slot] = Math.max(1, t); return true; }
        return false;
    }

    private transient int combatHoldTicks = 0;
    private transient boolean lowBloodHolster = false;
    /**
     * AI steps a drawn weapon stays out after the last reason to draw it.
     */
    private static final int COMBAT_HOLSTER_DELAY = 60;

    /**
     * After the base step and the timed upkeep, the target is dropped if dead, not attackable, an
     * ally, a stale neutral player, out of play, under a retreat order or too far from the squad.
     * Low blood holsters below 30% and allows drawing again only above 35%. A target is shared
     * with allies every 40 ticks, and reacquisition runs every 120 ticks with a target and every
     * 60 without.
     */
    private void customServerAiStepTimed() {
        super.m_8024_();
        locomotion.tick();
        mount.tick();
        if (every(0, 100)) {
            seedLootIfNeeded();
            mobGear.enforceRaceEquipment();
            if (m_9236_() instanceof net.minecraft.server.level.ServerLevel osl) {
                com.alvidor.alife.Outfitter.chargeOnce(osl, this);
                com.alvidor.alife.Outfitter.clotheNaked(this);
            }
        }

        if (every(1, 40)) mobGear.syncBelt();

        if (every(2, 20)) tickRelentless();
        LimbHealthData limbs = getLimbs();
        float blood = limbs.getBlood();
        float maxBlood = limbs.getMaxBlood();

        if (prevBlood == Float.MAX_VALUE) prevBlood = blood;
        if (isDown()) {
            prevBlood = blood;
            return;
        }

        if (isCrawling() && m_20159_()) m_8127_();
        if (every(3, 10)) {
            LivingEntity tgt = m_5448_();
            if (tgt != null && (!tgt.m_6084_() || !m_6779_(tgt))) m_6710_(null);
        }

        com.alvidor.entity.ai.HuntMemory.observe(this);

        LivingEntity currentTarget = m_5448_();
        if (currentTarget != null) {
            com.alvidor.entity.npc.NpcDisposition d =
                    com.alvidor.entity.npc.DispositionResolver.resolve(this, currentTarget);
            if (d == com.alvidor.entity.npc.NpcDisposition.ALLY) {
                m_6710_(null);
                currentTarget = null;
            }
        }

        if (currentTarget instanceof Player tp
                && every(7, 40)
                && com.alvidor.entity.npc.DispositionResolver.staleNeutralTarget(this, tp)) {
            m_6710_(null);
            currentTarget = null;
        }
        if (currentTarget != null && targetOutOfPlay(currentTarget)) {
            m_6710_(null);
            currentTarget = null;
        }

        if (currentTarget != null) {
            var squadMode = getSquadAttackMode();
            if (squadMode == SquadOrder.AttackMode.RETREAT) {
                m_6710_(null);
                currentTarget = null;
            }
        }

        if (currentTarget != null && every(4, 60)
                && m_9236_() instanceof net.minecraft.server.level.ServerLevel slLease) {
            Vec3 centroid = getSquadCentroid(slLease);
            if (centroid != null && currentTarget.m_20182_().m_82554_(centroid) > MAX_CHASE_RADIUS) {
                m_6710_(null);
                currentTarget = null;
            }
        }
        boolean hasTarget = currentTarget != null && currentTarget.m_6084_();

        boolean isLowBlood = blood < maxBlood * 0.30f;
        boolean wasDraw    = isCombatMode();
        if (hasTarget) raiseAlarm();
        if (structureAttackTicks > 0) structureAttackTicks--;

        if (isLowBlood)                 lowBloodHolster = true;
        else if (blood > maxBlood * 0.35f) lowBloodHolster = false;

        boolean wantDraw = (hasTarget || structureAttackTicks > 0) && !lowBloodHolster;
        boolean cannotHold = forceHolster || !com.alvidor.combat.limb.WeaponArm.canHoldMain(this);
        boolean shouldDraw;
        if (cannotHold) {
            shouldDraw = false;
            combatHoldTicks = 0;
        } else if (wantDraw) {
            shouldDraw = true;
            combatHoldTicks = COMBAT_HOLSTER_DELAY;
        } else {
            if (combatHoldTicks > 0) combatHoldTicks--;
            shouldDraw = combatHoldTicks > 0;
        }
        if (wasDraw != shouldDraw) setCombatMode(shouldDraw);
        MobSpeechTriggers.combat(this, wasDraw, shouldDraw, hasTarget,
                isLowBlood, blood, prevBlood);
        prevBlood = blood;
        if (hasTarget && !isFriendly(currentTarget)
                && !isFactionFriendly(currentTarget)
                && every(5, 40)) {
            LivingEntity shareTarget = currentTarget;
            int myTeam = getTeamId();
            if (myTeam != 0) {

                KenshiTeamRegistry.get(m_9236_()).shareTarget(myTeam, this, shareTarget, 20.0);
            } else {
                AABB box = m_20191_().m_82377_(20, 5, 20);
                shareTargetToNearbyAllies(box, shareTarget);
            }
        }
        int reeval = hasTarget ? 120 : 60;
        if (every(6, reeval)) acquireTarget();
    }

    /**
     * An owned mob averages the alive, upright members of its squad; a team mob asks the registry
     * within 60 blocks; others get null, which keeps the target.
     */
    private Vec3 getSquadCentroid(net.minecraft.server.level.ServerLevel sl) {
        Optional<UUID> ownerOpt = getOwnerUUID();
        Optional<UUID> squadOpt = getSquadId();
        if (ownerOpt.isPresent() && squadOpt.isPresent()) {
            com.alvidor.squad.Squad squad = PlayerSquadData.get(sl).findSquad(
                    ownerOpt.get(), squadOpt.get());
            if (squad == null) return null;
            double sx = 0, sz = 0; int count = 0;
            for (UUID mid : squad.getMembers()) {
                if (sl.m_8791_(mid) instanceof KenshiMobBase kmb
                        && kmb.m_6084_() && !kmb.isKnockedOut()) {
                    sx += kmb.m_20185_(); sz += kmb.m_20189_(); count++;
                }
            }
            return count > 0 ? new Vec3(sx / count, m_20186_(), sz / count) : null;
        }
        int teamId = getTeamId();
        if (teamId != 0) {
            return KenshiTeamRegistry.get(m_9236_()).allyCentroid(teamId, this, 60.0);
        }
        return null;
    }

    /**
     * Half the minimum long, so current-time subtraction cannot overflow while still reading as
     * long ago.
     */
    private transient long lastHitTick = Long.MIN_VALUE / 2;
    private transient UUID woundedBySide;
    private transient long woundedBySideTick = Long.MIN_VALUE / 2;
    private transient String lastHitBy = "";

    /**
     * Records when and by whom the mob was hit, and the player side behind it when there is one.
     */
    public void markHit(DamageSource src) {
        lastHitTick = m_9236_().m_46467_();
        lastHitBy = describeHitter(src);
        UUID side = PlayerSide.of(src.m_7639_());
        if (side != null) { woundedBySide = side; woundedBySideTick = lastHitTick; }
    }

    /**
     * Returns the side only if it hit within the given number of ticks.
     */
    @Nullable
    public UUID woundedByPlayerSide(long withinTicks) {
        return woundedBySide != null && m_9236_().m_46467_() - woundedBySideTick <= withinTicks
                ? woundedBySide : null;
    }

    private static String describeHitter(DamageSource src) {
        Entity e = src.m_7639_();
        if (e instanceof Player p) return "игрок " + p.m_36316_().getName();
        if (e instanceof KenshiMobBase k) {
            String who = k.m_7755_().getString();
            return k.getOwnerUUID().isPresent()
                    ? who + " (боец игрока " + k.getOwnerUUID().get() + ")"
                    : who + " (" + k.getFactionId().name() + ")";
        }
        if (e != null) return e.m_6095_().m_20675_();
        return src.m_19385_();
    }

    /**
     * The cause is blood loss, a destroyed vital, or the last damage type. A hit older than an
     * hour (3600 seconds) or with no recorded hitter is reported as none.
     */
    public String deathReport() {
        LimbHealthData l = getLimbs();
        String cause = l.isBloodExsanguinated() ? "истёк кровью"
                : l.isDead() ? "разрушен жизненно важный орган"
                : "урон " + (m_21225_() != null ? m_21225_().m_19385_() : "?");
        long ago = (m_9236_().m_46467_() - lastHitTick) / 20L;
        String hit = lastHitBy.isEmpty() || ago > 60 * 60
                ? "ударов не было"
                : "последний удар: " + lastHitBy + ", " + ago + " с назад";
        return cause + "; " + hit;
    }

    /**
     * Owned mobs wake idle squadmates with the same owner that agree to join. Unowned mobs hand
     * the target to idle mobs on the same side that do not need an owner to target, are not
     * faction-friendly with it and have cause to fight it.
     */
    protected void shareTargetToNearbyAllies(AABB box, LivingEntity shareTarget) {
        UUID owner = getOwnerUUID().orElse(null);
        if (owner != null) {
            for (KenshiMobBase e : m_9236_().m_6443_(KenshiMobBase.class, box,
                    e1 -> e1 != this
                        && e1.m_5448_() == null
                        && e1.m_6084_()
                        && !e1.isKnockedOut()
                        && owner.equals(e1.getOwnerUUID().orElse(null)))) {
                if (e.joinsSquadmateFight(shareTarget, owner)) {
                    e.m_6710_(shareTarget);
                    if (e.m_5448_() == shareTarget) HuntMemory.told(e, this, shareTarget);
                }
            }
            return;
        }
        for (KenshiMobBase e : m_9236_().m_6443_(KenshiMobBase.class, box,
                e1 -> e1 != this
                    && e1.m_5448_() == null
                    && sameSideAs(e1)
                    && !e1.requiresOwnerToTarget()
                    && !e1.isFactionFriendly(shareTarget)
                    && DispositionResolver.hasCause(e1, shareTarget))) {
            e.m_6710_(shareTarget);
            if (e.m_5448_() == shareTarget) HuntMemory.told(e, this, shareTarget);
        }
    }

    /**
     * Blood regenerates only after 600 ticks without a hit.
     */
    @Override
    public boolean canBloodRegen() { return m_9236_().m_46467_() - lastHitTick > 600L; }

    /**
     * Logs why limbs killed the mob, then sets health to 0 and runs the base death; an already
     * dead mob is skipped.
     */
    @Override
    public void onLimbDeath() {
        if (m_21224_()) return;
        LimbHealthData l = getLimbs();
        CombatLog.log(m_7755_().getString(), "DEATH  "
                + (l.isBloodExsanguinated()
                ? "blood loss (tick, blood=" + String.format("%.1f", l.getBlood()) + ")"
                : "vital destroyed (tick)"));
        m_21153_(0.0f);
        m_6667_(m_9236_().m_269111_().m_287172_());
    }

    /**
     * Orders and the squadmate-defense toggle must allow it. Then the mob joins if disposition
     * says to attack, or if the target is a mob whose own target belongs to the owner's side.
     */
    private boolean joinsSquadmateFight(LivingEntity target, UUID owner) {
        if (!ordersAllowFighting()) return false;
        if (!ownerAiEnabled(SquadAiConfig.Toggle.DEFEND_SQUADMATE)) return false;

        if (DispositionResolver.shouldAttack(this, target)) return true;

        return target instanceof Mob tm && owner.equals(PlayerSide.of(tm.m_5448_()));
    }

    /**
     * An unowned recruit waits for an owner before taking targets.
     */
    public boolean requiresOwnerToTarget() {
        return brain != null && brain.role() == BehaviorRole.RECRUIT
                && getOwnerUUID().isEmpty();
    }

    protected void acquireTarget() { Targeting.acquire(this); }

    /** Public trigger to run target acquisition right away. */
    public final void forceAcquireTarget() { acquireTarget(); }

    protected int[] defaultSkillLevels() { return raceProfile().skillLevels(); }

    public int getSkillLevel(KenshiSkill skill)       { return skills.getLevel(skill); }

    public int skillInPlay(KenshiSkill skill)         { return BodyRules.skill(this, skill); }

    public float getSkillXp(KenshiSkill skill)        { return skills.getXp(skill); }

    public void setSkillLevel(KenshiSkill skill, int level) {
        skills.setLevel(skill, level);
        syncSkillsToClient();
    }

    /**
     * Raw XP 2 with a race multiplier of 1.0 gives 2 * 1.0 * 3 = 6.
     */
    public static final float NPC_XP_MULT = 3.0f;

    public boolean addSkillXp(KenshiSkill skill, float rawXp) {
        float mult = raceProfile().xpMult(skill) * NPC_XP_MULT;
        boolean leveled = skills.addXp(skill, rawXp * mult);
        if (leveled) syncSkillsToClient();
        return leveled;
    }

    /**
     * Sends all levels as one int array, rebuilt from the skills on every call.
     */
    private void syncSkillsToClient() {
        int[] levels = new int[KenshiSkill.COUNT];
        for (KenshiSkill s : KenshiSkill.values()) levels[s.ordinal()] = skills.getLevel(s);
        CompoundTag tag = new CompoundTag();
        tag.m_128385_("L", levels);
        this.f_19804_.m_135381_(DATA_SKILLS, tag);
    }

    public int clientSkillLevel(KenshiSkill skill) {
        int[] levels = this.f_19804_.m_135370_(DATA_SKILLS).m_128465_("L");
        int i = skill.ordinal();
        // Skills beyond the synced array read as 0.
        return i < levels.length ? levels[i] : 0;
    }

    public double combatPower() { return MobBody.combatPower(this); }

    public static double sumCombatPower(java.util.Collection<? extends KenshiMobBase> mobs) {
        double s = 0;
        for (KenshiMobBase m : mobs) s += m.combatPower();
        return s;
    }

    @Override
    public LimbHealthData getLimbHealth()                { return getLimbs(); }

    @Override
    public void persistLimbHealth(LimbHealthData limbs) {
        this.f_19804_.m_135381_(DATA_LIMBS, limbs.toSyncNbt());
    }

    @Override
    public int limbToughness() { return BodyRules.toughness(this); }

    @Override
    public LivingEntity limbEntity() { return this; }

    @Override
    public int limbStrength() { return getSkillLevel(KenshiSkill.STRENGTH); }
}
