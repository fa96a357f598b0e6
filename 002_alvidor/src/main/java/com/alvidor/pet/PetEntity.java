/*
 * Defines an owned pet mob that cannot be hurt and is driven by a set of goals. Two timers run its
 * server logic. Every 10 ticks it handles owner checks, pulls the pet back when far, picks up
 * enemies and starts or runs jokes. Once a second it handles upkeep: repairing wings, feeding,
 * refreshing settings from PetState, saving gear and talking about gear changes. The settings
 * entry and the shot cooldown are shared with PetBrainGoal and PetCrossbowGoal, which read them
 * through settings() and shotReady(). A joke is tracked by jokeKind, jokeUntil and jokeHorse.
 * endJoke must run before the pet is removed, so a spawned horse is not left behind.
 */
package com.alvidor.pet;

import com.alvidor.combat.BodyRules;
import com.alvidor.entity.Gender;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.KenshiSwimGoal;
import com.alvidor.entity.ai.KnockedOutGoal;
import com.alvidor.entity.ai.flight.ElytraGear;
import com.alvidor.entity.ai.flight.FlightGoal;
import com.alvidor.item.KenshiItems;
import com.alvidor.item.armor.Jetpack;
import com.alvidor.item.crossbow.KenshiCrossbow;
import com.alvidor.mob.combat.MeleeFightGoal;
import com.alvidor.mount.MountComponent;
import com.alvidor.race.RaceProfile;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.talk.TalkDirector;
import com.alvidor.talk.TalkEvent;
import com.alvidor.util.Pace;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/** A player's pet: a small, invulnerable companion that follows its owner, joins the
 *  owner's fights, reacts to its gear and now and then plays a joke. */
public class PetEntity extends KenshiMobBase {
    /**
     * Used both as the model height scale and as the hitbox width in m_6972_.
     */
    private static final float SCALE = 0.3f;

    // Joke kinds; 0 means no joke running.
    private static final int JOKE_SHOOT = 1;
    /**
     * jokeKind holds JOKE_SHOOT, JOKE_RIDE or 0.
     */
    private static final int JOKE_RIDE = 2;

    /**
     * Limits the owner logic in m_8119_ to the calls where due(this, 10) returns true.
     */
    private final Pace ownerPace = new Pace();
    private boolean dev;
    private boolean hadCrossbow; // reaction baselines — see reactToGear()
    private boolean hadElytra;
    /**
     * Baseline for PET_TAKEOFF and PET_LAND, compared with m_21255_() once a second.
     */
    private boolean wasFlying;
    /**
     * Starts true with phaseUntil at 0, so the first wantsEscortFlight call flips it and begins
     * with a walking phase of 1000 to 1799 ticks.
     */
    private boolean airPhase = true;
    private int phaseUntil;
    /**
     * Starts at 0, so the first shot is ready at once; noteShot moves it 400 to 799 ticks ahead.
     */
    private int nextShotAt;   // cooldown between crossbow shots
    private int upkeepAt;     // elytra repair, feeding and settings refresh, once a second
    private int perchBlockedUntil;
    private int nextJoke = 1200; // first quirk after a minute
    private int jokeUntil;
    private int jokeKind; // 0 none
    /**
     * Lets endJoke find the spawned horse by UUID and remove it.
     */
    @Nullable private UUID jokeHorse;

    /**
     * Starts as a fresh entry for the kind and is replaced from PetState each upkeep while the
     * owner is online.
     */
    private PetState.Entry settings;
    private PetKind kindCache;

    public PetEntity(EntityType<? extends PetEntity> type, Level level) {
        // The kind comes from the type argument here because instance methods such as kind()
        // cannot be called before super.
        super(type, level, KenshiEntities.petKindOf(type).race.defaultLimbs());
        this.settings = PetState.Entry.fresh(kind());
        m_20331_(true);
        setModelHeightScale(SCALE);
        this.wingsDecided = true;
    }

    @Override
    public boolean keepsElytra() { return true; }

    public PetKind kind() {
        // Filled on first use and reused afterwards.
        if (kindCache == null) kindCache = KenshiEntities.petKindOf(m_6095_());
        return kindCache;
    }

    @Override
    public RaceProfile raceProfile() {
        return kind().race.profile();
    }

    @Override
    public Gender gender() {
        // SHEK_FEMALE is fixed as female; every other kind uses the base class gender.
        return kind() == PetKind.SHEK_FEMALE ? Gender.FEMALE : super.gender();
    }

    public static AttributeSupplier.Builder createAttributes(PetKind kind) {
        return attributesFor(kind.race.profile());
    }

    @Override
    protected void m_8099_() {
        // PetBrainGoal at 5 sits below the two fight goals at 3; it also declines to run while the
        // pet has a target.
        f_21345_.m_25352_(0, new KnockedOutGoal<>(this));
        f_21345_.m_25352_(0, new FlightGoal(this));
        f_21345_.m_25352_(1, new KenshiSwimGoal(this));
        f_21345_.m_25352_(3, new MeleeFightGoal<>(this, null));
        f_21345_.m_25352_(3, new PetCrossbowGoal(this));
        f_21345_.m_25352_(5, new PetBrainGoal(this));
        f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 8.0f));
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // The same 0.3 by 0.6 box for every pose.
        return EntityDimensions.m_20395_(SCALE, 0.6f);
    }

    // ===================== invulnerable: no damage, effects, despawn or leash =====================
    @Override
    public boolean m_6673_(DamageSource source) { return true; }
    @Override
    public boolean m_6469_(DamageSource source, float amount) { return false; }
    @Override
    public boolean m_5825_() { return true; }
    @Override
    public boolean m_6097_() { return false; }
    @Override
    public boolean m_7301_(MobEffectInstance e) { return false; }
    @Override
    public boolean m_6785_(double dist) { return false; }
    @Override
    public boolean m_142391_() { return false; }
    @Override
    public boolean m_6573_(Player player) { return false; }
    @Override
    public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) { return false; }

    @Nullable
    public UUID ownerId() {
        return getOwnerUUID().orElse(null);
    }

    public boolean isDev() {
        return dev;
    }

    void markDev() {
        dev = true;
    }

    PetState.Entry settings() {
        return settings;
    }

    void shakenOff() {
        // perchBlocked() compares the tick counter against this, and PetBrainGoal skips perching
        // while it is true.
        perchBlockedUntil = f_19797_ + 160; // ~8s before the pet may perch again
    }

    boolean perchBlocked() {
        return f_19797_ < perchBlockedUntil;
    }

    @Nullable
    private ServerPlayer ownerPlayer() {
        // Null with no owner id or no server from m_7654_(). Unlike ownerEntity(), it does not
        // check m_6084_() or the level.
        return ownerId() == null || m_9236_().m_7654_() == null ? null
                : m_9236_().m_7654_().m_6846_().m_11259_(ownerId());
    }

    /** Loads the saved gear; a pet without saved gear gets its starter kit once. */
    void restoreGear(ServerPlayer sp) {
        // loadGear reports whether saved gear existed; the two crossbow skills are set to 100 on
        // every restore either way.
        boolean had = PetState.loadGear(sp, kind(), this, getPersonalInventory());
        restoreRealElytra();
        setSkillLevel(KenshiSkill.CROSSBOWS, 100);
        setSkillLevel(KenshiSkill.PRECISION_SHOOTING, 100);
        // The kit is given only when nothing was loaded and PetState has no record of an earlier
        // kit; it is marked and saved straight away, so later restores skip it.
        if (!had && !PetState.kitGiven(sp, kind())) {
            // starter kit: unbreakable elytra, crossbow and bolts
            ItemStack wings = new ItemStack(Items.f_42741_);
            wings.m_41784_().m_128379_("Unbreakable", true);
            m_8061_(EquipmentSlot.CHEST, wings);
            m_8061_(EquipmentSlot.MAINHAND, new ItemStack(KenshiItems.CROSSBOWS.get(KenshiCrossbow.EAGLES_CROSS).get()));
            Item bolt = ForgeRegistries.ITEMS
                    .getValue(new ResourceLocation("alvidor", "bolt_long"));
            // No bolts are added when the registry returns null or Items.f_41852_.
            if (bolt != null && bolt != Items.f_41852_)
                getPersonalInventory().m_19173_(new ItemStack(bolt, 64));
            PetState.markKitGiven(sp, kind());
            PetState.saveGear(sp, kind(), this, getPersonalInventory());
            rememberGear();
            return;
        }
        // Both paths end by recording the baselines, so restored gear does not trigger the talk in
        // reactToGear.
        rememberGear();
    }

    /** Swaps jetpack-style wings in the chest slot for a real, unbreakable elytra. */
    private void restoreRealElytra() {
        // Only a chest item that Jetpack.isWings accepts is replaced.
        if (!Jetpack.isWings(m_6844_(EquipmentSlot.CHEST))) return;
        ItemStack wings = new ItemStack(Items.f_42741_);
        wings.m_41784_().m_128379_("Unbreakable", true);
        m_8061_(EquipmentSlot.CHEST, wings);
    }

    private void rememberGear() {
        hadCrossbow = m_21205_().m_41720_() instanceof CrossbowItem;
        hadElytra = m_6844_(EquipmentSlot.CHEST).m_150930_(Items.f_42741_);
    }

    void saveGear(ServerPlayer sp) {
        PetState.saveGear(sp, kind(), this, getPersonalInventory());
    }

    // ===================== upkeep =====================
    @Override
    public void m_8107_() {
        // steer towards the look direction while an elytra boost is active
        if (!m_9236_().m_5776_() && m_21255_() && ElytraGear.boosting(this)) {
            Vec3 look = m_20154_();
            Vec3 mv = m_20184_();
            // Per axis, this adds 0.1 of the look vector plus half the gap between 1.5 times the
            // look vector and the current speed. Example: look x 1 and speed x 0 give 0.85; speed
            // x 1.5 gives 1.6.
            m_20256_(mv.m_82520_(
                    look.f_82479_ * 0.1 + (look.f_82479_ * 1.5 - mv.f_82479_) * 0.5,
                    look.f_82480_ * 0.1 + (look.f_82480_ * 1.5 - mv.f_82480_) * 0.5,
                    look.f_82481_ * 0.1 + (look.f_82481_ * 1.5 - mv.f_82481_) * 0.5));
        }
        super.m_8107_();
        // Server side only, once every 20 ticks; upkeepAt starts at 0, so the first server tick
        // runs upkeep.
        if (m_9236_().m_5776_() || f_19797_ < upkeepAt) return;
        upkeepAt = f_19797_ + 20;
        if (!PetManager.isCurrent(this)) { // replaced by another pet body
            m_146870_();
            return;
        }
        restoreRealElytra();
        ItemStack wings = m_6844_(EquipmentSlot.CHEST);
        // Repairs an elytra in the chest slot by setting m_41721_ to 0 whenever m_41773_ is above
        // 0.
        if (wings.m_150930_(Items.f_42741_) && wings.m_41773_() > 0) wings.m_41721_(0);
        hunger.feed(20.0f);
        ServerPlayer owner = ownerPlayer();
        if (owner != null) {
            // Settings are refreshed before saving and reacting, so the rest of the upkeep sees
            // the current entry.
            refreshSettings(owner);
            saveGear(owner);
            reactToGear(owner);
        }
    }

    /** Comments on gear changes and on taking off or landing. */
    private void reactToGear(ServerPlayer o) {
        boolean xbow = m_21205_().m_41720_() instanceof CrossbowItem;
        boolean wings = m_6844_(EquipmentSlot.CHEST).m_150930_(Items.f_42741_);
        // Talks only when a value differs from the baseline, then stores the new values, so each
        // change is announced once.
        if (hadCrossbow != xbow)
            TalkDirector.fire(xbow ? TalkEvent.PET_GOT_CROSSBOW : TalkEvent.PET_NO_CROSSBOW, this, o);
        if (hadElytra != wings)
            TalkDirector.fire(wings ? TalkEvent.PET_GOT_ELYTRA : TalkEvent.PET_NO_ELYTRA, this, o);
        hadCrossbow = xbow;
        hadElytra = wings;
        boolean flying = m_21255_();
        if (flying != wasFlying)
            TalkDirector.fire(flying ? TalkEvent.PET_TAKEOFF : TalkEvent.PET_LAND, this, o);
        wasFlying = flying;
    }

    private void refreshSettings(ServerPlayer o) {
        settings = PetState.get(o, kind());
        // Renames only when the shown name differs from settings.name(), instead of setting it
        // every second.
        if (m_7770_() == null || !m_7770_().getString().equals(settings.name())) {
            m_6593_(Component.m_237113_(settings.name()));
            m_20340_(true);
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().m_5776_() || !ownerPace.due(this, 10) || ownerId() == null
                || m_9236_().m_7654_() == null) return;
        ServerPlayer o = ownerPlayer();
        // A missing, dead, other-level or downed owner ends any joke and clears the target, which
        // also leaves PetBrainGoal idle.
        if (o == null || !o.m_6084_() || o.m_9236_() != m_9236_() || BodyRules.isDown(o)) {
            endJoke();
            if (m_5448_() != null) m_6710_(null);
            return;
        }
        if (m_20280_(o) > 1600.0 && !m_20159_()) { // more than 40 blocks away: teleport back
            // This runs even while PetBrainGoal is idle, for example during a fight, but only past
            // 40 blocks. The pet lands 1 block above the owner with zero velocity.
            stopGliding();
            m_7678_(o.m_20185_() + 0.6, o.m_20186_() + 1.0, o.m_20189_(), m_146908_(), 0.0f);
            m_20256_(Vec3.f_82478_);
        }

        LivingEntity e = enemyOf(o);
        if (e != null) {
            endJoke();
            // An enemy always wins over jokes and shoulder sitting: the pet drops off a player and
            // retargets only if the enemy changed.
            if (m_20159_() && m_20202_() instanceof ServerPlayer) m_8127_();
            if (m_5448_() != e) m_6710_(e);
            return;
        }
        // Returns before the next line clears the target, which keeps the shooting joke's target
        // alive.
        if (jokeKind != 0) { runJoke(); return; }
        if (m_5448_() != null) m_6710_(null);

        // New jokes only start in mode 0, while not riding, with m_21255_() false, and once
        // nextJoke is reached.
        if (settings.mode() == 0 && f_19797_ >= nextJoke
                && !m_20159_() && !m_21255_()) startJoke(o);
    }

    /** The owner's recent target, else the owner's recent attacker, else a mob targeting the owner. */
    @Nullable
    private LivingEntity enemyOf(ServerPlayer o) {
        LivingEntity t = o.m_21214_();
        // Both checks use a 100-tick window on the owner's own tick counter, and players are never
        // returned.
        if (t != null && t.m_6084_() && o.f_19797_ - o.m_21215_() < 100
                && !(t instanceof Player)) return t;
        LivingEntity by = o.m_21188_();
        if (by != null && by.m_6084_() && o.f_19797_ - o.m_21213_() < 100
                && !(by instanceof Player)) return by;
        // Mobs within 10 of the owner's box whose m_5448_() is the owner; the first one in the
        // list is used.
        List<Mob> near = m_9236_().m_6443_(Mob.class,
                o.m_20191_().m_82400_(10.0), m -> m != this && m.m_6084_() && m.m_5448_() == o);
        return near.isEmpty() ? null : near.get(0);
    }

    public boolean shotReady() {
        return f_19797_ >= nextShotAt;
    }

    public void noteShot() {
        // Example: a roll of 150 gives 550 ticks until the next shot; one shot ends a shooting
        // joke.
        nextShotAt = f_19797_ + 400 + f_19796_.m_188503_(400);
        if (jokeKind == JOKE_SHOOT) endJoke();
    }

    @Nullable
    public ServerPlayer ownerEntity() {
        ServerPlayer o = ownerPlayer();
        return o != null && o.m_6084_() && o.m_9236_() == m_9236_() ? o : null;
    }

    // ===================== escort flight =====================
    /** Outdoors in follow mode, alternates between flying and walking phases. */
    public boolean wantsEscortFlight() {
        if (settings.mode() != 0 || m_20159_()
                || jokeKind == JOKE_RIDE) return false;
        ServerPlayer o = ownerEntity();
        if (o == null || BodyRules.isDown(o)
                || MountComponent.roofed(m_9236_(), m_20183_()))
            return false;
        if (f_19797_ >= phaseUntil) {
            airPhase = !airPhase;
            // Air phases last 400 to 799 ticks and ground phases 1000 to 1799.
            phaseUntil = f_19797_ + (airPhase ? 400 + f_19796_.m_188503_(400) : 1000 + f_19796_.m_188503_(800));
        }
        return airPhase;
    }

    public boolean ridingJoke() {
        return jokeKind == JOKE_RIDE;
    }

    /** Runs a joke on demand, replacing any joke in progress. */
    public boolean debugJoke(ServerPlayer o, boolean shoot) {
        // Any joke in progress is ended first; the result is false when the chosen joke cannot
        // start.
        endJoke();
        return shoot ? tryShoot(o) : tryRide();
    }

    private void startJoke(ServerPlayer o) {
        // The next joke is scheduled whether or not this one starts, 1800 to 4199 ticks later.
        nextJoke = f_19797_ + 1800 + f_19796_.m_188503_(2400);
        // A coin flip chooses shooting first; riding is tried when the flip fails or no target is
        // found.
        if (f_19796_.m_188499_() && tryShoot(o)) return;
        tryRide();
    }

    /** Picks a random visible non-player creature near the owner as a crossbow target. */
    private boolean tryShoot(ServerPlayer o) {
        if (!(m_21205_().m_41720_() instanceof CrossbowItem)) return false;
        // Candidates lie within 14 of the owner's box and pass m_142582_; players, pets, armor
        // stands and KenshiMobBase mobs owned by this owner are left out.
        List<LivingEntity> c = m_9236_().m_6443_(LivingEntity.class,
                o.m_20191_().m_82400_(14.0), t -> t != this && t != o && t.m_6084_()
                && !(t instanceof Player) && !(t instanceof PetEntity) && !(t instanceof ArmorStand)
                && !(t instanceof KenshiMobBase k && k.getOwnerUUID().filter(o.m_20148_()::equals).isPresent())
                && m_142582_(t));
        if (c.isEmpty()) return false;
        m_6710_(c.get(f_19796_.m_188503_(c.size())));
        TalkDirector.fire(TalkEvent.PET_SHOOT, this, m_5448_());
        jokeKind = JOKE_SHOOT;
        // The joke lasts up to 120 ticks; runJoke ends it earlier if the target is gone.
        jokeUntil = f_19797_ + 120;
        return true;
    }

    /** Spawns a temporary foal and rides it for a while. */
    private boolean tryRide() {
        if (!(m_9236_() instanceof ServerLevel sl) || m_20159_()) return false;
        Horse horse = new Horse(EntityType.f_20457_, sl);
        horse.m_6863_(true);
        horse.getPersistentData().m_128379_(PetManager.JOKE_HORSE_TAG, true);
        horse.m_7678_(m_20185_(), m_20186_(), m_20189_(), m_146908_(), 0.0f);
        PetManager.addJokeHorse(sl, horse);
        // If the horse is not alive after PetManager.addJokeHorse, no ride starts.
        if (!horse.m_6084_()) return false;
        mount.adopt(horse);
        m_7998_(horse, true);
        jokeHorse = horse.m_20148_();
        jokeKind = JOKE_RIDE;
        TalkDirector.fire(TalkEvent.PET_RIDE, this, ownerPlayer());
        // Riding lasts 500 to 899 ticks.
        jokeUntil = f_19797_ + 500 + f_19796_.m_188503_(400);
        return true;
    }

    private void runJoke() {
        // ends when time is up, or when the shooting joke's target is gone
        if (f_19797_ < jokeUntil && !(jokeKind == JOKE_SHOOT
                    && (m_5448_() == null || !m_5448_().m_6084_()))) return;
        endJoke();
    }

    private void endJoke() {
        if (jokeKind == 0) return;
        // Only the shooting joke clears the target, so a fight target set during a ride is kept.
        if (jokeKind == JOKE_SHOOT) m_6710_(null);
        if (jokeKind == JOKE_RIDE && m_9236_() instanceof ServerLevel sl) {
            if (m_20202_() instanceof AbstractHorse) m_8127_();
            // The horse is found by UUID in the pet's level; if it is not found, only the state
            // below is reset.
            Entity h = jokeHorse == null ? null : sl.m_8791_(jokeHorse);
            if (h != null) h.m_146870_();
        }
        jokeKind = 0;
        jokeHorse = null;
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Ends the joke before removal so a joke horse does not outlive the pet.
        if (!m_9236_().m_5776_()) endJoke();
        super.m_142687_(reason);
    }

}
