/*
 * Defines the shared base for the mod's hostile humanoid mobs. It declares their synced
 * client-visible state, their per-mob bookkeeping and the components that combat, dialog, work,
 * hunger, speech, siege, swarm and locomotion logic hang off. The code shown wires those parts
 * together at construction: the siege component is bound to the owner, the skills are built and
 * synced, and the move control and water navigation are replaced. It also implements shield timing
 * and whether a mob is saved with the world. Water handling is split in three: swimMode decides
 * when travel uses a damped water step instead of normal movement, and wantsToDive keeps a dive
 * flag with an air hysteresis between two thresholds. A debug line summarises the mob's target and
 * path.
 */
package com.alvidor.entity;
import com.alvidor.combat.limb.LimbCarrier;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.crime.LawAuthority;
import com.alvidor.dialog.IDialogable;
import com.alvidor.entity.ai.flight.FlightPilot;
import com.alvidor.entity.ai.flight.FlightState;
import com.alvidor.entity.ai.locomotion.MobLocomotion;
import com.alvidor.entity.ai.locomotion.SwimMoveControl;
import com.alvidor.entity.npc.NpcBrain;
import com.alvidor.entity.siege.SiegeComponent;
import com.alvidor.factions.FactionBlackboard;
import com.alvidor.work.WorkRuntime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Abstract base that concrete mob types extend; subclasses pass their own starting limb data and
 * supply defaultSkillLevels() and raceProfile(), which the constructor and canSwim rely on.
 */
public abstract class KenshiMobBase extends Monster
        implements CombatMobEntity, IDialogable, LimbCarrier {

    // --- state & renderer-facing fields ---

    @Nullable
    private ItemStack handStash = null;
    private long alarmUntil = 0L;
    public transient boolean toolInHand = false;
    private int athSprintTicks = 0;
    private boolean athLastPosInit = false;
    private boolean dimsRefreshed = false;
    private transient boolean heightScaleRolled = false;
    private long lastHitTick = -4611686018427387904L;
    private String lastHitBy = "";

    // --- SynchedEntityData ---
    private static final EntityDataAccessor<Boolean> DATA_COMBAT_MODE =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135035_);
    /**
     * Every accessor here is registered against KenshiMobBase.class in declaration order during
     * static initialisation, so the ids they receive depend on this order; client and server must
     * load the same layout or synced values land in the wrong slots.
     */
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
     * Limb data travels to clients as a whole compound tag, so any change to limbs is sent as one
     * tagged value.
     */
    private static final EntityDataAccessor<CompoundTag> DATA_LIMBS =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135042_);

    /**
     * The squad, owner and allegiance links are optional UUIDs; an empty Optional means no link
     * rather than a sentinel id.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_SQUAD_ID =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER_UUID =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Optional<UUID>> DATA_ALLEGIANCE =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Boolean> DATA_ENGAGED =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135035_);

    private static final EntityDataAccessor<Byte> DATA_ATTACK_VARIANT =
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

    private static final EntityDataAccessor<Byte> DATA_PRONE =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135027_);

    private static final EntityDataAccessor<Byte> DATA_HEALING =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135027_);

    private static final EntityDataAccessor<Integer> DATA_CARRIER_ID =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135028_);

    // --- speech ---
    /** What the mob is currently saying; empty Optional = silent. Synced. */
    private static final EntityDataAccessor<Optional<Component>> DATA_SPEECH =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135032_);

    private static final EntityDataAccessor<Byte> DATA_SPEECH_MOOD =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135027_);

    private static final EntityDataAccessor<Float> DATA_HEIGHT_SCALE =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135029_);

    private static final EntityDataAccessor<Byte> DATA_HUNGER =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135027_);

    private static final EntityDataAccessor<Byte> DATA_CAPTIVE_STAGE =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135027_);

    // --- leader flavor ---------------------------------------------
    private static final EntityDataAccessor<Byte> DATA_LEADER_TIER =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Byte> DATA_FLAVOR_PHRASE =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135027_);
    private long flavorPhraseDay = -1L;

    private static final EntityDataAccessor<CompoundTag> DATA_SKILLS =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135042_);

    // --- AI throttling & melee animation ---

    private static final double MAX_CHASE_RADIUS = 28.0;
    /**
     * A wide, low collision box, 1.20 across and 0.45 high, kept as a constant so the same
     * instance is reused.
     */
    private static final EntityDimensions PRONE_DIMENSIONS =
            EntityDimensions.m_20395_(1.20f, 0.45f);

    /**
     * Starts as the limb data handed to the constructor; subclasses may replace it since it is
     * protected and not final.
     */
    protected LimbHealthData limbsCache;
    /**
     * Final and built once in the constructor from the subclass's default skill levels.
     */
    protected final MobSkills skills;

    /** Personal inventory slot count: 3 rows of 9. */
    public static final int PERSONAL_INV_SIZE = 27;
    // --- personal inventory ---
    private SimpleContainer personalInventory;

    private ItemStack[] prostheticItems;

    private float prevBlood = Float.MAX_VALUE;
    private boolean wasKnockedOut = false;
    private boolean cachedProne = false;
    /** Ticks remaining during which the shield is disabled. 0 = active. */
    private int shieldDisableTimer = 0;
    /**
     * The shield counts as disabled for as long as the countdown is above zero.
     */
    @Override
    public boolean isShieldDisabled() { return shieldDisableTimer > 0; }
    @Override
    public void disableShield(int ticks) {
        // Taking the maximum means a short disable never cuts a longer one short: with 40 ticks
        // left, disableShield(20) keeps 40, while disableShield(100) raises it to 100.
        shieldDisableTimer = Math.max(shieldDisableTimer, ticks);
        // Lower shield immediately
        setBlocking(false);
    }

    // --- modular components ---
    protected final CitizenComponent citizen = new CitizenComponent();

    public final WorkRuntime work = new WorkRuntime();

    public final HungerComponent hunger = new HungerComponent();

    /**
     * Speech gets a back-reference to this mob while the object is still being constructed.
     */
    protected final KenshiMobSpeech speech = new KenshiMobSpeech(this);

    protected final NpcBrain brain = new NpcBrain();

    public NpcBrain brain() { return brain; }

    protected final SiegeComponent siege = new SiegeComponent();

    // Runs before the field initializers declared below it.
    {
        // This initializer is declared after the siege field, so siege already exists here, and
        // the owner is bound before the constructor body runs.
        siege.bindOwner(this);
    }

    public transient long targetScanTick = -1L;
    public transient double targetScanRange;
    public transient List<LivingEntity> targetScanList;

    /**
     * Controls persistence through m_142391_ below; setSimEphemeral is the only writer shown.
     */
    private transient boolean simEphemeral = false;

    protected final SwarmComponent swarm = new SwarmComponent();

    public final MobLocomotion locomotion = new MobLocomotion(this);

    public SiegeComponent siege() { return siege; }

    public boolean isSimEphemeral() { return simEphemeral; }
    /**
     * The owner check applies only when turning the flag on; clearing it is always accepted. For
     * example, an owned mob calling setSimEphemeral(true) stays non-ephemeral, while
     * setSimEphemeral(false) always takes effect.
     */
    public void setSimEphemeral(boolean v) {
        // An owned mob is never made ephemeral.
        if (v && getOwnerUUID().isPresent()) return;
        simEphemeral = v;
    }

    /** Ephemeral simulation mobs are never persisted. */
    @Override
    public boolean m_142391_() {
        // The mob is saved only when it is not ephemeral and the superclass would also save it;
        // either condition alone can veto.
        return !simEphemeral && super.m_142391_();
    }

    /**
     * Field initializers and the siege binding have already run when this body starts, so the
     * components exist before skills and movement are set up.
     */
    protected KenshiMobBase(EntityType<? extends KenshiMobBase> type, Level level,
                            LimbHealthData initialLimbs) {
        super(type, level);
        this.limbsCache = initialLimbs;
        // Skills must exist before syncSkillsToClient() is called, which is why this order is
        // fixed.
        this.skills = new MobSkills(defaultSkillLevels());
        syncSkillsToClient();
        // The superclass's move control is replaced with the swim-aware one, and a water-bound
        // navigator is created for this level and stored alongside the default navigation.
        f_21342_ = new SwimMoveControl(this);
        waterNavigation = new WaterBoundPathNavigation(this, level);
    }

    // --- modular-component delegation ---
    public boolean hasSwarmSlot() { return swarm.hasSlot(); }
    /**
     * The swarm slot getters and setters forward straight to the swarm component, which owns the
     * slot angle and radius.
     */
    public double getSwarmSlotAngle() { return swarm.slotAngle(); }
    public double getSwarmSlotRadius() { return swarm.slotRadius(); }
    public void setSwarmSlot(double angle, double radius) { swarm.setSlot(angle, radius); }
    public void clearSwarmSlot() { swarm.clearSlot(); }

    // --- swarm debug tracing ---
    public static boolean SWARM_DEBUG = false;

    // --- swimming (air = vanilla getAirSupply) ---
    private static final int AIR_SURFACE = 120;   // stop diving below this much air
    /**
     * The two air thresholds form a band. Below 120 any dive ends; between 120 and 199 an existing
     * dive may continue but no new one begins; from 200 up a dive can start.
     */
    private static final int AIR_DIVE_OK = 200;   // start a dive only with at least this much air
    private transient boolean diving;
    private WaterBoundPathNavigation waterNavigation;
    private PathNavigation groundNavigation;

    private static final float STUCK_STEP_MAX = 0.6f;
    private static final float STUCK_STEP_RATE = 0.01f;
    private static final float STUCK_STEP_DECAY = 0.05f;
    private float stuckStepBonus = 0.0f;
    // --- wall feet ---
    private transient boolean onWallWalk = false;

    // --- fall grounding ---
    private static final int MAX_FALL_SCAN = 40;
    private static final float FALL_SAFETY_MARGIN = 4f;

    private static final float MODEL_REFERENCE_HEIGHT = 1.95f;
    private static final float HEIGHT_VARIATION = 0.20f;

    private transient boolean forceHolster = false;
    public transient int sleepBanUntil = 0;

    private transient int wokenGaitUntil = 0;

    private transient int combatHoldTicks = 0;

    private transient boolean lowBloodHolster = false;

    private transient int comboChance = -1;

    private static final int COMBAT_HOLSTER_DELAY = 60;

    private int structureAttackTicks = 0;

    private int thrownTicks = 0;
    private int thrownTicksTotal = 0;

    private boolean lootSeeded = false;
    private boolean spareBladeIssued = false;

    private boolean armedOnce = false;

    private LawAuthority crimeAuthority = LawAuthority.NONE;
    private static final int LIFTOFF_GRACE_TICKS = 4;
    private boolean carriedNoPhys = false;
    @Nullable
    private UUID carriedPlayerId;
    private transient boolean imprisoned = false;
    private int cageCheckAt = -1;
    /**
     * Captivity stages are measured from captiveSince. At the standard 20 ticks per second, the
     * three stage thresholds are 5, 15 and 30 minutes.
     */
    private static final int CAGE_CHECK_TICKS = 40;
    /**
     * Starts at the same value as NOT_CAPTIVE, so a fresh mob reads as not captive.
     */
    public long captiveSince = -1L;
    public static final long NOT_CAPTIVE = -1L;
    public static final long CAPTIVE_STAGE1_TICKS = 6000L;
    public static final long CAPTIVE_STAGE2_TICKS = 18000L;
    public static final long CAPTIVE_STAGE3_TICKS = 36000L;
    private boolean goalCarrying;
    public transient int carryGoalTick;
    private static final int CARRY_WATCHDOG_TICKS = 200;
    private boolean orphanChecked = false;
    private static final int LITTER_AFTER_TICKS = 2400;
    @Nullable
    private UUID homeSquadId;
    private boolean squadGoalsChecked;
    public boolean wingsDecided;
    public boolean rocketsIssued;
    public transient boolean slotDuplicate;
    public final FlightState flight = new FlightState();
    private static final double CITY_KEEP_R = 160.0;
    public transient boolean marching = false;
    private transient long marchingUntil = 0L;
    private static final long MARCH_TTL_TICKS = 60L;
    private boolean koFromCombat = false;
    private static final int FLAVOR_CHECK_INTERVAL = 1200;
    private int siegeAdviceCd = 0;
    private static final int RELENTLESS_AFTER = 1200;
    private static final int RELENTLESS_MAX = 3;
    private int frustrationTicks = 0;
    private boolean relentless = false;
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
    public transient BlockPos lastSeenEnemyPos = null;
    public transient int lastSeenEnemyTick = -1;
    public transient int lastSeenEnemyId = -1;
    private transient int autoHopCd = 0;
    public transient Vec3 stallPos = null;
    public transient int stallSec = 0;
    public transient Vec3 frozenAnchor = null;
    public transient int frozenSec = 0;
    public transient int aiFrozenUntil = 0;
    public transient double lodPlayerDistSq = Double.MAX_VALUE;
    public transient int lodDistTick = -1000;
    public transient byte lodTier = 0;
    public transient boolean nearSettlementCache = false;
    public transient int nearSettlementCacheTick = -100000;
    private transient int teamIdMirror = 0;
    private transient int carrierIdMirror = -1;
    private transient Optional<UUID> ownerMirror = Optional.empty();
    private transient Optional<UUID> squadMirror = Optional.empty();
    private transient boolean inDialogMirror = false;
    private final transient AiSuspension aiSuspension = new AiSuspension();
    public transient boolean simWander = false;
    private transient double simDestX;
    private transient double simDestZ;
    private transient int simNextPickTick = 0;
    private transient double simHomeX;
    private transient double simHomeZ;
    private transient int simHomeY;
    private transient int simNoReentryBefore = 0;
    private static final int SIM_PROMOTE_COOLDOWN_TICKS = 100;
    private transient int simEnterTick = 0;
    public transient int lastCombatTick = -10000;
    private static final int SIM_MIN_DWELL_TICKS = 20;
    private transient int simGroundX = Integer.MIN_VALUE;
    private transient int simGroundZ = Integer.MIN_VALUE;
    private transient int simGroundY = 0;
    public transient int simAttackersCur = 0;
    public transient int simAttackersNext = 0;
    public transient LivingEntity simPromoteEnemy = null;
    private transient KenshiMobBase simTarget;
    private transient boolean simFleeing = false;
    private transient int simAttackCooldown = 0;
    private transient int simNextScanTick = 0;
    private static final double SIM_ENGAGE_SCAN_R = 16.0;
    private static final int SIM_SCAN_INTERVAL_TICKS = 20;
    private static final int SIM_SCAN_MAX_CANDIDATES = 256;
    private static final double SIM_STEP_LEN = 0.22;
    private static final double SIM_FLEE_SAFE_DIST = 24.0;
    private transient KenshiMobBase simRallyAnchor;
    private transient int simRallySlot;
    private static final int SIM_RALLY_SLOTS = 6;
    private transient FactionBlackboard.Alert simAlertClaim;
    private static final double SIM_ALERT_HEAR_R = 80.0;
    public transient int gapJumpUntil = 0;
    public transient int taskPriority = 0;
    public transient int taskHoldTicks = 0;

    /**
     * Hunter and obstacle states are kept as strings in the swarm component and read back only for
     * the debug line below.
     */
    public void setHunterState(String s) { swarm.setHunterState(s); }
    public void setObstacleState(String s) { swarm.setObstacleState(s); }

    /** One-line debug summary of target distance, speed and path progress; null without a target. */
    public String getSwarmDebugLine() {
        // Returns early without a target, so callers must handle null.
        LivingEntity tgt = m_5448_();
        if (tgt == null) {
            return null;
        }
        double dist = m_20270_(tgt);
        double vMe = m_20184_().m_165924_();
        PathNavigation nav = m_21573_();
        Path path = nav.m_26570_();
        String navState;
        // The navigation column shows one of three cases: no path at all, a finished path, or
        // progress as next node over node count, such as 3/10.
        if (path == null) {
            navState = "\u00a7cNO_PATH\u00a7r";
        } else if (nav.m_26571_()) {
            navState = "done";
        } else {
            navState = "\u00a7a" + path.m_77399_() + "/" + path.m_77398_() + "\u00a7r";
        }
        // The line combines the mob's name, hunter state, distance to target to one decimal,
        // horizontal speed to two decimals, the navigation column and the obstacle state, with
        // inline formatting codes.
        return String.format("\u00a77[%s] \u00a7b%s\u00a7r d=%.1f v=%.2f nav=%s obs=\u00a76%s\u00a7r",
                m_7755_().getString(), swarm.getHunterState(), dist, vMe, navState,
                swarm.getObstacleState());
    }

    /**
     * Requires both being in water and the water level at the mob exceeding its fluid threshold,
     * so wading in shallow water does not count as afloat.
     */
    public boolean isAfloat() {
        return m_20069_() && m_204036_(FluidTags.f_13131_) > m_20204_();
    }

    /**
     * Every race profile except a robot can swim, so robots never enter swim mode or dive.
     */
    public boolean canSwim() {
        return !raceProfile().isRobot();
    }

    /**
     * Adds a check that this mob is running its own AI on this side, so travel switches to the
     * water step only where the AI drives movement.
     */
    public boolean swimMode() {
        return canSwim() && isAfloat() && m_21515_();
    }

    /** Steers server-side flight; while swimming, moves with a simple damped water step. */
    @Override
    public void m_7023_(Vec3 input) {
        // Flight steering runs on the server only, while the mob is in its flight state, and
        // happens before the swim and normal movement choice.
        if (!m_9236_().m_5776_() && m_21255_()) {
            FlightPilot.steer(this);
        }
        // The swim branch replaces the superclass's travel entirely. It pushes the input in at a
        // factor of 0.01, moves by the current velocity, then keeps 90 percent of it. Without
        // input, a speed of 1.0 falls to 0.9 and then 0.81 over the next ticks.
        if (swimMode()) {
            m_19920_(0.01f, input);
            m_6478_(MoverType.SELF, m_20184_());
            m_20256_(m_20184_().m_82490_(0.9));
        } else {
            super.m_7023_(input);
        }
    }

    /** Dives only after a live target lower in the water; a dive starts with enough air and ends when air runs low. */
    public boolean wantsToDive() {
        // Diving is considered only for a swimmer that is afloat, not down and has a negative
        // carrier id; any other state falls through and clears the flag.
        if (canSwim() && isAfloat() && !isDown() && getCarrierId() < 0) {
            int air = m_20146_();
            // Running low on air ends a dive even in the middle of a chase, which forces surfacing
            // before the lower threshold is crossed.
            if (air < AIR_SURFACE) {
                diving = false;
                return false;
            }
            LivingEntity t = m_5448_();
            // The target must be alive, in water and have its eyes more than 0.4 blocks below this
            // mob's eyes. A target only slightly lower does not trigger a dive.
            boolean deeper = t != null && t.m_6084_() && t.m_20069_() && t.m_20188_() < m_20188_() - 0.4;
            if (!deeper) {
                diving = false;
                return false;
            }
            // Hysteresis example: with 150 air, a mob already diving carries on, but one on the
            // surface stays up until air reaches 200. The flag is left untouched here so an
            // ongoing dive survives.
            if (!diving && air < AIR_DIVE_OK) {
                return false;
            }
            diving = true;
            return true;
        }
        // Any failed precondition resets the flag, so the next dive must again meet the starting
        // air threshold.
        diving = false;
        return false;
    }
}
