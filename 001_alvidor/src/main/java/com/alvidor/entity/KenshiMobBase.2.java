package com.alvidor.entity;
import com.alvidor.combat.limb.LimbCarrier;
import com.alvidor.dialog.IDialogable;
import com.alvidor.entity.ai.locomotion.MobLocomotion;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.factions.FactionId;
import com.alvidor.skills.KenshiSkill;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Shared base for the Kenshi mobs.
 */
public abstract class KenshiMobBase extends Monster implements CombatMobEntity, IDialogable, LimbCarrier {

    // ── SynchedEntityData fields ──────────────────────────────────────────────

    private static final EntityDataAccessor<Boolean> DATA_COMBAT_MODE      = SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_BLOCKING         = SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135035_);
    /** Team ID. */
    private static final EntityDataAccessor<Integer> DATA_TEAM_ID          = SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135028_);
    /** Faction identifier (name() of {@link FactionId}). */
    private static final EntityDataAccessor<String>  DATA_FACTION_ID       = SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String>  DATA_UNIQUE_RECRUIT_ID = SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135030_);
    /** Assigned behaviour role (name() of {@link BehaviorRole}). */
    private static final EntityDataAccessor<String>  DATA_ROLE             = SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135030_);
    /** Limb state as a CompoundTag. */
    private static final EntityDataAccessor<CompoundTag> DATA_LIMBS         = SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135042_);
    /** Squad UUID. */
    private static final EntityDataAccessor<Optional<UUID>> DATA_SQUAD_ID   = SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135041_);
    /** Owner UUID. */
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER_UUID        = SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135041_);
    /** Allegiance leader UUID. */
    private static final EntityDataAccessor<Optional<UUID>> DATA_ALLEGIANCE = SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135041_);
    /** Client-readable mirror of whether this mob is currently engaged in combat. */
    private static final EntityDataAccessor<Boolean> DATA_ENGAGED  = SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135035_);
    /** Which attack-animation variant this mob uses. */
    private static final EntityDataAccessor<Byte>    DATA_ATTACK_VARIANT = SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Boolean> DATA_IN_DIALOG        = SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean>  DATA_DIGGING        = SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135035_);
    /** Asleep flag. */
    private static final EntityDataAccessor<Boolean> DATA_ASLEEP = SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135035_);
    /** Just woken; cleared once {@code wokenGaitUntil} has passed. */
    private static final EntityDataAccessor<Boolean> DATA_JUST_WOKEN = SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135035_);
    /** -1 = none. */
    private static final EntityDataAccessor<Integer> DATA_IDLE_SCENE = SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135028_);
    /** Down pose, synced to the client; 2 = knocked out. */
    private static final EntityDataAccessor<Byte>    DATA_PRONE = SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135027_);
    /** Healing state. */
    private static final EntityDataAccessor<Byte>    DATA_HEALING = SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135027_);
    /** Entity id of the mob carrying this one, or -1 if the mob is self-walking. */
    private static final EntityDataAccessor<Integer>  DATA_CARRIER_ID        = SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135028_);

    /** Speech text for the thought-bubble overlay, or empty when the NPC isn't
     *  speaking. Written together with {@link #DATA_SPEECH_MOOD} so clients see
     *  a consistent pair. */
    private static final EntityDataAccessor<Optional<Component>> DATA_SPEECH = SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135032_);
    /** Mood byte accompanying {@link #DATA_SPEECH}. */
    private static final EntityDataAccessor<Byte>               DATA_SPEECH_MOOD   = SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135027_);

    /** Per-entity model-scale factor from the height roll. {@code 0} = not yet
     *  rolled (see {@link #rollModelHeightScaleIfNeeded}). */
    private static final EntityDataAccessor<Float> DATA_HEIGHT_SCALE = SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135029_);
    /** Hunger, 100 = full. */
    private static final EntityDataAccessor<Byte>    DATA_HUNGER = SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135027_);
    /** Captive stage, -1 = none. */
    private static final EntityDataAccessor<Byte>    DATA_CAPTIVE_STAGE = SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135027_);
    /** Leader tier, -1 = none. */
    private static final EntityDataAccessor<Byte>    DATA_LEADER_TIER = SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135027_);
    /** Flavor phrase index, -1 = none. */
    private static final EntityDataAccessor<Byte>    DATA_FLAVOR_PHRASE = SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135027_);
    /** Skill levels as a CompoundTag. */
    private static final EntityDataAccessor<CompoundTag> DATA_SKILLS = SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135042_);

    // ── Fields ────────────────────────────────────────────────────────────────

    /** Per-mob skill levels. */
    protected final MobSkills skills;
    protected final com.alvidor.entity.npc.NpcBrain brain = new com.alvidor.entity.npc.NpcBrain();

    public final MobLocomotion locomotion;

    // ── Dual pathfinding: ground navigation (default) + water navigation for fights in water ──
    private WaterBoundPathNavigation waterNavigation;
    private PathNavigation groundNavigation;

    /** Extra step height gained while stuck. */
    private float stuckStepBonus;
    /** Cached by {@link #updateOnWallWalk()}. */
    private transient boolean onWallWalk;
    /** A tick before which {@link #edgeGuard} stays out of the way, so a deliberate
     *  jump toward a drop isn't stopped mid-arc. */
    public transient int gapJumpUntil = 0;
    /** True once this mob has rolled its height scale ({@link #rollModelHeightScaleIfNeeded}). */
    private transient boolean heightScaleRolled = false;
    /** Server-side holster override; not synced. */
    private boolean forceHolster;
    /** Tick after which the just-woken flag is cleared. */
    private int wokenGaitUntil;

    // ── Swim state and navigation mode swap ───────────────────────────────────
    // Swim only when able to; use the water navigation only while fighting a
    // living target that is itself in the water.
    public void m_5844_() {
        // Swim state and navigation swap are decided on the server only.
        if (m_9236_().m_5776_()) return;
        // A carried mob (carrier id 0 or more) never swims, nor does one that is down or crawling.
        boolean shouldSwim = swimMode() && !isDown() && !isCrawling() && getCarrierId() < 0 && !m_20159_() && !m_5803_();
        if (m_6069_() != shouldSwim) m_20282_(shouldSwim);
        if (shouldSwim) {
            if (m_20089_() != net.minecraft.world.entity.Pose.SWIMMING) {
                m_20124_(net.minecraft.world.entity.Pose.SWIMMING);
            }
        } else if (m_20089_() == net.minecraft.world.entity.Pose.SWIMMING) {
            m_20124_(net.minecraft.world.entity.Pose.STANDING);
        }
        // Pose and swim flag are handled above even when no water navigation exists; only the swap
        // needs it.
        if (waterNavigation == null) return;

        // Cache the ground navigation the first time for swap-back.
        if (groundNavigation == null) groundNavigation = f_21344_;

        LivingEntity t = m_5448_();
        boolean engagingWater = t != null && t.m_6084_() && t.m_20069_();
        // The water navigation is used only while swimming against a living target that is itself
        // in water. Any other case falls back to the cached ground navigation.
        PathNavigation desired = (shouldSwim && engagingWater) ? waterNavigation : groundNavigation;
        // Stop the current path before swapping, so the navigation being left does not keep a path
        // that no longer drives the mob.
        if (f_21344_ != desired) {
            f_21344_.m_26573_();
            f_21344_ = desired;
        }
    }

    protected PathNavigation m_6037_(Level level) {
        KenshiGroundNavigation nav = new KenshiGroundNavigation(this, level);
        nav.m_26477_(true);
        nav.m_148214_(true);
        return nav;
    }

    @Override
    public float m_21439_(net.minecraft.world.level.pathfinder.BlockPathTypes pathType) {
        // Wooden doors (closed and open) get a fixed malus of 10.
        if (pathType == net.minecraft.world.level.pathfinder.BlockPathTypes.DOOR_WOOD_CLOSED
                || pathType == net.minecraft.world.level.pathfinder.BlockPathTypes.DOOR_OPEN) {
            // A fixed malus keeps doors walkable but makes the pathfinder prefer routes around
            // them.
            return 10.0F;
        }
        return super.m_21439_(pathType);
    }

    /** Agility-based step height plus the stuck bonus; on the wall walk a flat 0.6
     *  plus the stuck bonus. */
    public float getStepHeight() {
        // On the wall walk agility is ignored, so the step height is at most 0.6 + 0.6 = 1.2.
        if (onWallWalk) return 0.6f + stuckStepBonus;
        return com.alvidor.skills.SkillConfig.agilityStepHeight(
                skills.getLevel(com.alvidor.skills.KenshiSkill.AGILITY), 1.0f) + stuckStepBonus;
    }

    /** A stuck city-affiliated NPC slowly gains up to +0.6 step height. */
    private void tickStuckStepHeight() {
        // City-affiliated means a non-null, non-empty guard home; other mobs never gain the bonus.
        boolean cityAffiliated = brain().guardHome() != null && !brain().guardHome().isEmpty();
        boolean stuck = cityAffiliated && locomotion.isStuck();
        if (stuck) {
            // Rises by 0.01 per call up to 0.6, so it takes 60 calls to reach the cap. It falls by
            // 0.05 per call once unstuck, so it takes 12 calls to return to 0.
            stuckStepBonus = Math.min(0.6f, stuckStepBonus + 0.01f);
        } else if (stuckStepBonus > 0.0f) {
            // settle back down once unstuck
            stuckStepBonus = Math.max(0.0f, stuckStepBonus - 0.05f);
        }
    }

    /** True while this mob is on the upper city wall (wall/gate/tower/bastion). Cached
     *  server-side by {@link #updateOnWallWalk()}; consulted by getStepHeight and the
     *  sprint suppression. */
    public boolean isOnWallWalk() { return onWallWalk; }

    /** Refresh the wall-walk flag: inside a city, at least 9 blocks above its flat level,
     *  and on a wall/gate/tower/bastion tile. */
    private void updateOnWallWalk() {
        this.onWallWalk = computeOnWallWalk();
    }

    private boolean computeOnWallWalk() {
        // On the client this is always false, so client-side step height uses the agility value.
        if (!(this.m_9236_() instanceof net.minecraft.server.level.ServerLevel sl)) return false; // server-authoritative
        com.alvidor.worldgen.city.CitySites.City c = com.alvidor.territory.Territories.cityAt(sl, this.m_146903_(), this.m_146907_());
        if (c == null) return false;
        // at (or above) the wall row, not ground/street level
        if (this.m_146904_() < c.flatY() + 9) return false;
        com.alvidor.worldgen.city.CityPlan plan = com.alvidor.worldgen.city.CityPlan.of(c, sl.m_7328_());
        com.alvidor.worldgen.city.CityPlan.Zone z = plan.zoneAt(this.m_146903_(), this.m_146907_());
        return z == com.alvidor.worldgen.city.CityPlan.Zone.WALL || z == com.alvidor.worldgen.city.CityPlan.Zone.TOWER
                || z == com.alvidor.worldgen.city.CityPlan.Zone.GATE || plan.inBastion(this.m_146903_(), this.m_146907_());
    }

    /** No sprinting while on the wall walk. */
    @Override
    public void m_6858_(boolean sprinting) {
        // The sprint request is dropped while on the wall walk, whatever the caller asks for.
        super.m_6858_(sprinting && !onWallWalk);
    }

    /** Cheap ledge guard. Checks the ground straight ahead of the current motion: if it
     *  drops more than 3 blocks and the estimated fall damage would come within 4 HP of
     *  the mob's remaining health, horizontal motion is stopped. */
    private void edgeGuard() {
        // gapJumpUntil is compared against the entity's tick count, so it must be set in that same
        // tick base.
        if (this.f_19797_ < this.gapJumpUntil) return; // mid-gap-jump; this check would kill the hop
        Vec3 m = this.m_20184_();
        double hlen = Math.hypot(m.f_82479_, m.f_82481_);
        // Near-zero horizontal motion is skipped, which also keeps the division below from
        // dividing by zero.
        if (hlen < 0.02) return;
        Level lvl = this.m_9236_();
        // Probe 0.6 blocks ahead along the normalised horizontal motion, just under foot level,
        // which is the block the mob is about to stand on.
        BlockPos ahead = BlockPos.m_274561_(this.m_20185_() + m.f_82479_ / hlen * 0.6,
                this.m_20186_() - 0.1,
                this.m_20189_() + m.f_82481_ / hlen * 0.6);
        // A block with any collision shape ahead means there is no edge.
        if (!lvl.m_8055_(ahead).m_60812_(lvl, ahead).m_83281_()) return;
        if (isWater(lvl, ahead)) return;
        boolean cliff = true;
        // It counts as a cliff only when the three blocks below are all empty of collision and
        // none holds water. So fallDepthBelow always sees a drop of at least 4 here.
        for (int dy = 1; dy <= 3; dy++) {
            BlockPos below = ahead.m_6625_(dy);
            if (isWater(lvl, below) || !lvl.m_8055_(below).m_60812_(lvl, below).m_83281_()) {
                cliff = false; break;
            }
        }
        if (!cliff) return;

        // Under siege bombardment, never step off a cliff.
        if (isUnderCityBombardment()) { m_20334_(0.0, m.f_82480_, 0.0); return; }

        // The fall estimate is the drop depth minus 3, and motion stops once it reaches the
        // remaining health less 4. For example, max health 20 at condition 0.5 gives 10, so a drop
        // of 9 or more blocks is refused and one of 8 is allowed.
        int dropDepth = fallDepthBelow(lvl, ahead);
        float estDamage = Math.max(0.0f, dropDepth - 3.0f);
        float survivable = this.m_21233_() * com.alvidor.combat.Woundedness.condition(this);
        if (estDamage >= survivable - 4.0f) {
            m_20334_(0.0, m.f_82480_, 0.0);
        }
    }

    private boolean isUnderCityBombardment() {
        return m_9236_() instanceof net.minecraft.server.level.ServerLevel sl
                && com.alvidor.entity.siege.SiegeDirector.isUnderSiege(sl, m_20183_(), 160);
    }

    private static boolean isWater(Level lvl, BlockPos p) {
        // Only the water tag counts as a soft landing; lava is not treated as one.
        return lvl.m_8055_(p).m_60819_().m_205070_(net.minecraft.tags.FluidTags.f_13131_);
    }

    private static int fallDepthBelow(Level lvl, BlockPos ahead) {
        for (int dy = 1; dy <= 40; dy++) {
            BlockPos p = ahead.m_6625_(dy);
            if (isWater(lvl, p) || !lvl.m_8055_(p).m_60812_(lvl, p).m_83281_()) return dy;
        }
        // No landing within 40 blocks counts as a 60-block drop, an estimated 57 damage, which
        // stops nearly any mob.
        return 60; // void / effectively-infinite drop
    }

    /** Checks the next path node for a hazard (an open trapdoor over a drop, lava, a
     *  moving piston, or flowing water pushing toward lava or an open drop). On a hazard
     *  the path is stopped and the mob is nudged in a random direction. */
    private void hazardLookahead() {
        PathNavigation nav = m_21573_();
        Path path = nav.m_26570_();
        if (path == null || nav.m_26571_()) return;
        int idx = path.m_77399_();
        // A current index at or past the node count means the path has been used up.
        if (idx >= path.m_77398_()) return;
        BlockPos next = path.m_77375_(idx).m_77288_();
        Level lvl = m_9236_();
        BlockState st = lvl.m_8055_(next);
        boolean hazard;
        if (st.m_60734_() instanceof net.minecraft.world.level.block.TrapDoorBlock
                && st.m_61143_(net.minecraft.world.level.block.TrapDoorBlock.f_57514_)) {
            // An open trapdoor is a hazard only when the block under it has no collision.
            hazard = lvl.m_8055_(next.m_7495_())
                    .m_60812_(lvl, next.m_7495_()).m_83281_(); // open over a drop
        } else if (st.m_60819_().m_205070_(net.minecraft.tags.FluidTags.f_13132_)) {
            hazard = true;                                 // lava
        } else if (st.m_60734_()
                instanceof net.minecraft.world.level.block.piston.MovingPistonBlock) {
            hazard = true; // mid-extension: the block moves out from under the mob
        } else if (st.m_60819_().m_205070_(net.minecraft.tags.FluidTags.f_13131_)
                && st.m_60819_().m_76182_() > 0.0f
                && !st.m_60819_().m_76179_(lvl, next).equals(Vec3.f_82478_)) {
            // Flowing water: a hazard if the current pushes toward lava, or toward a
            // block with open air for three blocks down.
            net.minecraft.world.phys.Vec3 flow = st.m_60819_().m_76179_(lvl, next);
            // The flow vector is snapped to the nearest horizontal direction to pick the block the
            // current pushes toward.
            BlockPos beyond = next.m_121945_(
                    net.minecraft.core.Direction.m_122366_(flow.f_82479_, 0, flow.f_82481_));
            // That block is a hazard if it holds lava, or if it and the two blocks below it are
            // empty and dry: a three-block open drop.
            hazard = lvl.m_8055_(beyond).m_60819_().m_205070_(net.minecraft.tags.FluidTags.f_13132_)
                    || (!isWater(lvl, beyond) && lvl.m_8055_(beyond)
                            .m_60812_(lvl, beyond).m_83281_()
                        && !isWater(lvl, beyond.m_7495_()) && lvl.m_8055_(beyond.m_7495_())
                            .m_60812_(lvl, beyond.m_7495_()).m_83281_()
                        && !isWater(lvl, beyond.m_6625_(2)) && lvl.m_8055_(beyond.m_6625_(2))
                            .m_60812_(lvl, beyond.m_6625_(2)).m_83281_());
        } else {
            hazard = false;
        }
        if (!hazard) return;
        nav.m_26573_();
        // Random horizontal nudge of 0.2 added to the current velocity, in a uniformly chosen
        // direction.
        double angle = m_217043_().m_188500_() * Math.PI * 2.0;
        m_20256_(m_20184_().m_82520_(Math.cos(angle) * 0.2, 0.0, Math.sin(angle) * 0.2));
    }

    // ── Entity data definition ────────────────────────────────────────────────

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Every accessor needs a default here; reading or writing one that was never defined
        // throws.
        this.f_19804_.m_135372_(DATA_COMBAT_MODE,       false);
        this.f_19804_.m_135372_(DATA_BLOCKING,          false);
        this.f_19804_.m_135372_(DATA_TEAM_ID,           0);
        this.f_19804_.m_135372_(DATA_FACTION_ID,        FactionId.NONE.name());
        this.f_19804_.m_135372_(DATA_UNIQUE_RECRUIT_ID, "");
        this.f_19804_.m_135372_(DATA_LIMBS,             new CompoundTag());
        this.f_19804_.m_135372_(DATA_ROLE,              BehaviorRole.NONE.name());
        this.f_19804_.m_135372_(DATA_SQUAD_ID,          Optional.empty());
        this.f_19804_.m_135372_(DATA_OWNER_UUID,        Optional.empty());
        this.f_19804_.m_135372_(DATA_ALLEGIANCE,        Optional.empty());
        this.f_19804_.m_135372_(DATA_ENGAGED,           false);
        this.f_19804_.m_135372_(DATA_ATTACK_VARIANT,    (byte) 0);
        this.f_19804_.m_135372_(DATA_HUNGER,            (byte) 100);
        this.f_19804_.m_135372_(DATA_CAPTIVE_STAGE,    (byte) -1);
        this.f_19804_.m_135372_(DATA_LEADER_TIER,      (byte) -1);
        this.f_19804_.m_135372_(DATA_FLAVOR_PHRASE,    (byte) -1);
        this.f_19804_.m_135372_(DATA_SKILLS,            new CompoundTag());
        this.f_19804_.m_135372_(DATA_IN_DIALOG,         false);
        this.f_19804_.m_135372_(DATA_PRONE,             (byte) 0);
        this.f_19804_.m_135372_(DATA_ASLEEP,                 false);
        this.f_19804_.m_135372_(DATA_JUST_WOKEN,             false);
        this.f_19804_.m_135372_(DATA_IDLE_SCENE,             -1);
        this.f_19804_.m_135372_(DATA_HEALING,           (byte) 0);
        // -1 means no carrier; the swim check treats any value of 0 or more as carried.
        this.f_19804_.m_135372_(DATA_CARRIER_ID,        -1);
        this.f_19804_.m_135372_(DATA_DIGGING,          false);
        this.f_19804_.m_135372_(DATA_SPEECH,           Optional.empty());
        this.f_19804_.m_135372_(DATA_SPEECH_MOOD,      (byte) 0);
        // 0 marks the height as not yet rolled; see rollModelHeightScaleIfNeeded.
        this.f_19804_.m_135372_(DATA_HEIGHT_SCALE,     0.0f);
    }

    /**
     * Peak model height for the per-entity scale roll (blocks), from the race profile.
     */
    protected float maxModelHeight() {
        return raceProfile().modelHeight();
    }

    /**
     * The per-entity model-scale factor, synced from the server
     * ({@link #rollModelHeightScaleIfNeeded}); a not-yet-rolled value of 0 falls
     * back to 1.0.
     */
    public float getModelHeightScale() {
        float scale = this.f_19804_.m_135370_(DATA_HEIGHT_SCALE);
        // 0 (not yet rolled) or any non-positive value renders at scale 1.0.
        return scale > 0.0f ? scale : 1.0f;
    }

    /**
     * Roll this entity's model height once and store it divided by 1.95 in
     * {@link #DATA_HEIGHT_SCALE}: the race profile's max height minus up to 0.2 blocks.
     * A no-op once the synched value is set.
     */
    private void rollModelHeightScaleIfNeeded() {
        if (heightScaleRolled) return;
        if (this.f_19804_.m_135370_(DATA_HEIGHT_SCALE) > 0.0f) {
            heightScaleRolled = true; // already set
            return;
        }
        // The flag is set before rolling, so each instance rolls at most once, and an already
        // positive synced value is never overwritten.
        heightScaleRolled = true;

        // The random float is in [0, 1), so the height lies in (max - 0.2, max]. For example, a
        // max of 2.1 with a roll of 0.5 gives 2.0, stored as 2.0 / 1.95 ≈ 1.026.
        float actualHeight = maxModelHeight() - (this.f_19796_.m_188501_() * 0.2f);
        this.f_19804_.m_135381_(DATA_HEIGHT_SCALE, actualHeight / 1.95f);
    }

    // ── Speech thought-bubble synced data ─────────────────────────────────────

    @Nullable
    public net.minecraft.network.chat.Component getSpeechText() {
        return this.f_19804_.m_135370_(DATA_SPEECH).orElse(null);
    }

    public byte getSpeechMood() {
        return this.f_19804_.m_135370_(DATA_SPEECH_MOOD);
    }

    /** Sets both fields together so clients see a consistent text+mood pair. */
    public void setSpeechData(@Nullable net.minecraft.network.chat.Component text, byte mood) {
        // Null text is stored as an empty Optional, which getSpeechText turns back into null.
        this.f_19804_.m_135381_(DATA_SPEECH, java.util.Optional.ofNullable(text));
        this.f_19804_.m_135381_(DATA_SPEECH_MOOD, mood);
    }

    @Override
    public boolean isDigging() {
        return this.f_19804_.m_135370_(DATA_DIGGING);
    }

    @Override
    public void setDigging(boolean v) {
        // Writes only on change, so an unchanged value is not marked dirty again.
        if (this.f_19804_.m_135370_(DATA_DIGGING) != v) {
            this.f_19804_.m_135381_(DATA_DIGGING, v);
        }
    }

    public boolean isEngaged() {
        // Client: the synced flag. Server: engaged while the target is alive.
        if (this.m_9236_().m_5776_()) {
            return this.f_19804_.m_135370_(DATA_ENGAGED);
        }
        LivingEntity target = m_5448_();
        return target != null && target.m_6084_();
    }

    public boolean m_8028_() {
        return false;
    }

    @Override
    public boolean m_5825_() {
        // Robots are fire-immune.
        return raceProfile().isRobot() || super.m_5825_();
    }

    @Override
    public void m_20254_(int seconds) {
        // Fire-immune mobs are never set on fire.
        if (this.m_5825_()) return;
        super.m_20254_(seconds);
    }

    public boolean m_5545_(LevelAccessor level, net.minecraft.world.entity.MobSpawnType spawnType) {
        // No spawning on peaceful.
        return level.m_46791_() != net.minecraft.world.Difficulty.PEACEFUL;
    }

    // ── CombatMobEntity implementation ────────────────────────────────────────

    @Override
    public boolean isCombatMode() {
        return this.f_19804_.m_135370_(DATA_COMBAT_MODE);
    }

    @Override
    public void setCombatMode(boolean v) {
        this.f_19804_.m_135381_(DATA_COMBAT_MODE, v);
    }

    @Override
    public void setForceHolster(boolean v) {
        // Kept in a plain field, not in synced data, so clients do not see it.
        forceHolster = v;
    }

    @Override
    public boolean isForceHolster() {
        return forceHolster;
    }

    @Override
    public boolean isKnockedOut() {
        // Client: the synced prone state (2 = knocked out).
        if (this.m_9236_().m_5776_()) {
            return this.f_19804_.m_135370_(DATA_PRONE) == 2;
        }
        return getLimbs().isKnockedOut(getSkillLevel(KenshiSkill.TOUGHNESS));
    }

    /** Clears the just-woken flag once the gait window has passed, and wakes a sleeper
     *  during the day, when it moves, has a target, is down or is alarmed. */
    private void tickSleepSafety() {
        // wokenGaitUntil is compared against the entity's tick count.
        if (isJustWoken() && this.f_19797_ > wokenGaitUntil) {
            this.f_19804_.m_135381_(DATA_JUST_WOKEN, false);
        }
        // Nothing more to do unless one of the two sleep states is set.
        if (!isAsleep() && !m_5803_()) return;
        // Day is time-of-day mod 24000 below 13000 or above 23500. For example, 12999 and 23501
        // wake a sleeper, while 13000 through 23500 do not.
        boolean day = m_9236_().m_46468_() % 24000L < 13000L || m_9236_().m_46468_() % 24000L > 23500L;
        // Squared horizontal speed over 0.006 is about 0.077 blocks per tick.
        boolean moving = m_20184_().m_165925_() > 0.006;
        if (day || moving || m_5448_() != null || isDown() || isAlarmed()) {
            // Clears the synced asleep flag and also ends the entity's own sleeping state if it is
            // set.
            setAsleep(false);
            if (m_5803_()) {
                m_5796_();
            }
        }
    }

    public boolean isAsleep() {
        return this.f_19804_.m_135370_(DATA_ASLEEP);
    }

    public void setAsleep(boolean v) {
        // Writes only on change, so an unchanged value is not marked dirty again.
        if (this.f_19804_.m_135370_(DATA_ASLEEP) != v) {
            this.f_19804_.m_135381_(DATA_ASLEEP, v);
        }
    }
}
