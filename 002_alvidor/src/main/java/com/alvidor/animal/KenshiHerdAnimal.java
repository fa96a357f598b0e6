/*
 * Runs a tameable, rideable herd animal whose own state lives in four helpers (anim, body, social,
 * keep) and five synced data slots, while AnimalCommon supplies the shared tick, despawn, sizing
 * and voice logic. Changes to the burrow byte or growth float re-run m_6210_ on each side, and a
 * carrier change is passed to the body. Player interaction tries saddling, mounting, taming and
 * hand feeding in that order. Riding keeps a per-entity speed that HorseRiding.tick reads and
 * returns each tick. Saving writes body, social, keep and burrow data, and loading reads keep
 * before body and social.
 */
package com.alvidor.animal;

import com.alvidor.combat.limb.LimbCarrier;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.entity.CombatMobEntity;
import com.alvidor.mount.HorseRiding;
import com.alvidor.mount.Mounts;
import com.alvidor.production.KMaterial;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.sound.KenshiSounds;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowParentGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.TemptGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class KenshiHerdAnimal extends Animal implements KenshiAnimalEntity,
        CombatMobEntity, LimbCarrier {
    /**
     * Registered against this class so each slot gets its own id; the defaults are set in m_8097_,
     * and m_7350_ reacts when BURROW, GROWTH or CARRIER change.
     */
    private static final EntityDataAccessor<Boolean> RESTING =
            SynchedEntityData.m_135353_(KenshiHerdAnimal.class,
                    EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<CompoundTag> LIMBS =
            SynchedEntityData.m_135353_(KenshiHerdAnimal.class,
                    EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<Float> GROWTH =
            SynchedEntityData.m_135353_(KenshiHerdAnimal.class,
                    EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Byte> BURROW =
            SynchedEntityData.m_135353_(KenshiHerdAnimal.class,
                    EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Integer> CARRIER =
            SynchedEntityData.m_135353_(KenshiHerdAnimal.class,
                    EntityDataSerializers.f_135028_);

    /**
     * Filled lazily by species() from the entity type; the constructor's AnimalSpecies argument is
     * never stored here.
     */
    private AnimalSpecies species;
    private final AnimalAnimState anim = new AnimalAnimState();
    /**
     * The body gets the LIMBS, GROWTH and CARRIER accessors so it can read and write those synced
     * values itself.
     */
    private final AnimalBody body = new AnimalBody(this, LIMBS, GROWTH,
            CARRIER);
    private final AnimalSocial social = new AnimalSocial(this);
    private final AnimalKeep keep = new AnimalKeep(this);

    /**
     * Carried between ride ticks: the value HorseRiding.tick returns is passed back to it on the
     * next tick.
     */
    private float rideSpeed;

    /**
     * species() is called here, before any other code has set the field, so the type lookup runs
     * while the move control is built; m_6210_ is the same call m_7350_ makes when size-related
     * data changes.
     */
    public KenshiHerdAnimal(EntityType<? extends Animal> type, Level level,
                            AnimalSpecies unused) {
        super(type, level);
        this.f_21342_ = new AnimalMoveControl(this, species().turnPerTick());
        m_6210_();
    }

    @Override
    public AnimalSpecies species() {
        // Only a non-null result is cached; if KenshiAnimals.speciesOf returns null, the lookup
        // repeats on every call.
        if (species == null) {
            species = KenshiAnimals.speciesOf(m_6095_());
        }
        return species;
    }

    @Override
    public AnimalAnimState anim() {
        return anim;
    }

    @Override
    public AnimalBody body() {
        return body;
    }

    @Override
    public AnimalSocial social() {
        return social;
    }

    @Override
    public AnimalKeep keep() {
        return keep;
    }

    @Override
    public int burrowState() {
        return this.f_19804_.m_135370_(BURROW);
    }

    @Override
    public void setBurrowState(int state) {
        // The int is narrowed to a byte, so values outside -128..127 wrap before they are synced.
        this.f_19804_.m_135381_(BURROW, (byte) state);
    }

    @Override
    public boolean isResting() {
        return this.f_19804_.m_135370_(RESTING);
    }

    @Override
    public void setResting(boolean resting) {
        this.f_19804_.m_135381_(RESTING, resting);
    }

    /**
     * Starting values: not resting, an empty limb tag, growth 1, burrow 0, and carrier -1, a
     * negative id that passes the carrierId() < 0 checks below.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(RESTING, false);
        this.f_19804_.m_135372_(LIMBS, new CompoundTag());
        this.f_19804_.m_135372_(GROWTH, 1f);
        this.f_19804_.m_135372_(BURROW, (byte) 0);
        this.f_19804_.m_135372_(CARRIER, -1);
    }

    /**
     * After the superclass handles the change, a burrow or growth update recomputes size through
     * m_6210_, and a carrier update lets the body react to the new id.
     */
    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        if (BURROW.equals(key) || GROWTH.equals(key)) {
            m_6210_();
        }
        if (CARRIER.equals(key)) {
            body.carrierSynced();
        }
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        return AnimalCommon.dimensions(this, super.m_6972_(pose));
    }

    /**
     * Returns false while the animal is buried, whatever the superclass says.
     */
    @Override
    public boolean m_142066_() {
        return super.m_142066_() && !isBuried();
    }

    /**
     * Wild animals return false without asking the superclass.
     */
    @Override
    public boolean m_142391_() {
        return !social.wild() && super.m_142391_();
    }

    @Override
    public void m_6043_() {
        // AnimalCommon.checkDespawn returning true takes over the despawn decision; the superclass
        // logic runs only when it returns false.
        if (!AnimalCommon.checkDespawn(this)) {
            super.m_6043_();
        }
    }

    @Override
    public int m_8100_() {
        return AnimalCommon.ambientInterval(this);
    }

    /**
     * Lower numbers win when goals compete: floating first, then attack, then warning and tempting
     * by either of the two listed items at speed 1.1, following parents, resting, grazing, roaming
     * at 0.8 and looking around. AnimalTargets and AnimalKeepGoals then add their own entries to
     * both selectors.
     */
    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new AnimalAttackGoal<>(this));
        this.f_21345_.m_25352_(3, new AnimalWarnGoal<>(this));
        this.f_21345_.m_25352_(3, new TemptGoal(this, 1.1D,
                Ingredient.m_43929_(Items.f_42405_, KMaterial.GREENFRUIT.item()),
                false));
        this.f_21345_.m_25352_(4, new FollowParentGoal(this, 1.1D));
        this.f_21345_.m_25352_(5, new AnimalRestGoal<>(this));
        this.f_21345_.m_25352_(6, new AnimalGrazeGoal<>(this));
        this.f_21345_.m_25352_(7,
                new AnimalRoamGoal<>(this, 0.8D));
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class,
                8f));
        this.f_21345_.m_25352_(9, new RandomLookAroundGoal(this));
        AnimalTargets.register(this, this.f_21345_, this.f_21346_);
        AnimalKeepGoals.register(this, this.f_21345_, this.f_21346_);
    }

    @Nullable
    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level,
                                  DifficultyInstance difficulty, MobSpawnType reason,
                                  @Nullable SpawnGroupData data, @Nullable CompoundTag tag) {
        // Age is rolled from the random source and spawn reason before the superclass runs; spawn
        // eggs and commands also call m_21530_.
        AnimalCommon.spawnAge(this, m_217043_(), reason);
        if (reason == MobSpawnType.SPAWN_EGG
                || reason == MobSpawnType.COMMAND) {
            m_21530_();
        }
        return super.m_6518_(level, difficulty, reason, data, tag);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        AnimalCommon.tick(this);
    }

    @Override
    public void m_21455_(boolean broadcast, boolean dropItem) {
        super.m_21455_(broadcast, dropItem);
        // keep.settle gets the current block position only when m_5776_() is false.
        if (!this.m_9236_().m_5776_()) {
            keep.settle(this.m_20183_());
        }
    }

    @Override
    public void m_6710_(@Nullable LivingEntity target) {
        // Runs before the superclass call so m_5448_() still returns the old target; the alert
        // plays only for a new, non-null target and only when m_5776_() is false.
        if (target != null && target != m_5448_()
                && !this.m_9236_().m_5776_()) {
            m_5496_(AnimalCommon.voice(this, "alert", this.m_7515_()),
                    this.m_6121_(), this.m_6100_());
        }
        super.m_6710_(target);
    }

    @Override
    public boolean m_6469_(DamageSource src, float amount) {
        boolean result = super.m_6469_(src, amount);
        // AnimalCommon.onHurt is skipped when the superclass rejects the damage.
        if (result) {
            AnimalCommon.onHurt(this, src);
        }
        return result;
    }

    @Override
    public boolean m_7327_(Entity target) {
        // Damage comes from the f_22281_ attribute; m_19970_ runs only after the target accepts
        // the hit.
        float damage = (float) this.m_21133_(Attributes.f_22281_);
        boolean hit = target.m_6469_(this.m_269291_().m_269333_(this),
                damage);
        if (hit) {
            m_19970_(this, target);
        }
        return hit;
    }

    @Override
    public void m_7822_(byte id) {
        // anim.handleEvent returns true for event ids it consumes; only the others reach the
        // superclass.
        if (!anim.handleEvent(id, this.f_19797_)) {
            super.m_7822_(id);
        }
    }

    @Override
    public boolean m_6898_(ItemStack stack) {
        return this.species().isFood(stack);
    }

    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Four branches are tried in order and the first match returns. A saddle attempt uses up
        // one f_42450_ item, unless the player's f_35937_ ability is set. Mounting needs the
        // owner, not pressing m_36341_, no current passenger, the animal not down or carried, and
        // a stack that is not taming food.
        ItemStack stack = player.m_21120_(hand);
        if (!this.m_9236_().m_5776_() && stack.m_150930_(Items.f_42450_)
                && keep.putSaddle(player)) {
            if (!player.m_150110_().f_35937_) {
                stack.m_41774_(1);
            }
            return InteractionResult.SUCCESS;
        }
        if (!this.m_9236_().m_5776_() && keep.saddled()
                && keep.ownedBy(player.m_20148_()) && !player.m_36341_()
                && !this.m_20160_() && !isDown() && body.carrierId() < 0
                && !keep.tameFood(stack)) {
            keep.setSitting(false);
            player.m_20329_(this);
            return InteractionResult.SUCCESS;
        }
        // Only unowned animals without a target can be tamed. A failed keep.tameFeed still returns
        // CONSUME but keeps the item.
        if (!this.m_9236_().m_5776_() && !keep.owned()
                && keep.tameFood(stack) && m_5448_() == null) {
            if (keep.tameFeed(player)) {
                body.hunger.feed(30f);
                playEat(this);
                if (!player.m_150110_().f_35937_) {
                    stack.m_41774_(1);
                }
                return InteractionResult.SUCCESS;
            }
            return InteractionResult.CONSUME;
        }
        // Hand feeding adds 30 hunger while hunger is below 95: at 94 it still eats, and at 95 or
        // more the click falls through to the superclass.
        if (!this.m_9236_().m_5776_() && AnimalHunger.handFood(this, stack)
                && body.hunger.value() < 95f) {
            body.hunger.feed(30f);
            playEat(this);
            if (!player.m_150110_().f_35937_) {
                stack.m_41774_(1);
            }
            return InteractionResult.SUCCESS;
        }
        return super.m_6071_(player, hand);
    }

    /**
     * When m_5776_() is false, keep answers directly; otherwise the body's client view is used,
     * and a missing view counts as unsaddled.
     */
    private boolean saddledNow() {
        if (!this.m_9236_().m_5776_()) {
            return keep.saddled();
        }
        AnimalKeep.ClientView view = body.clientKeep();
        return view != null && view.saddled();
    }

    @Nullable
    @Override
    public LivingEntity m_6688_() {
        // Only a player passenger on a saddled animal controls it; otherwise the superclass
        // decides.
        if (saddledNow() && this.m_146895_() instanceof Player player) {
            return player;
        }
        return super.m_6688_();
    }

    @Override
    protected void m_274498_(Player player, Vec3 input) {
        // The superclass still runs every tick, but the speed update happens only when m_6109_()
        // is true.
        super.m_274498_(player, input);
        if (!this.m_6109_()) {
            return;
        }
        // Worked top speed: runPerTick 0.5 gives 0.5*20*0.85 = 8.5. A riding value of 0 scales
        // that to 5.1, and 1 scales it to 9.775. Each point of m_21230_ takes off 1%, up to 20% at
        // 20 or more. Water multiplies the result by 0.4.
        float top = (float) species().runPerTick() * 20f * 0.85f;
        top *= 0.6f + 0.55f * HorseRiding.riding(player);
        top *= 1f - 0.01f * Math.min(20, player.m_21230_());
        if (this.m_20069_()) {
            top *= 0.4f;
        }
        rideSpeed = HorseRiding.tick(this, player, player.f_20902_,
                player.f_20900_, rideSpeed, top, 28f, isDown());
    }

    @Override
    protected Vec3 m_274312_(Player player, Vec3 input) {
        // The zero vector leaves no input for the superclass; the rider's keys reach
        // HorseRiding.tick through f_20902_ and f_20900_ instead.
        return Vec3.f_82478_;
    }

    @Override
    protected float m_245547_(Player player) {
        return (float) this.m_21133_(Attributes.f_22279_);
    }

    @Override
    protected void m_19956_(Entity passenger, Entity.MoveFunction move) {
        super.m_19956_(passenger, move);
        // Only the controlling rider is moved here: onto the saddle top, minus the rider's hip
        // height, plus 0.06. It also gets the mount's f_20883_ and f_20884_ values so both turn
        // together.
        if (passenger instanceof LivingEntity rider
                && this.m_6688_() == passenger) {
            double y = this.m_20186_() + Mounts.saddleTop(this)
                    - HorseRiding.hipHeight(rider) + 0.06D;
            move.m_20372_(passenger, this.m_20185_(), y, this.m_20189_());
            rider.f_20883_ = this.f_20883_;
            rider.f_20884_ = this.f_20884_;
        }
    }

    @Override
    public boolean m_5957_() {
        return false;
    }

    @Nullable
    @Override
    public AgeableMob m_142606_(ServerLevel level,
                                AgeableMob partner) {
        // The partner is not used; the child is a fresh entity of this type. If it is a herd
        // animal, its age in days is zeroed and it gets the same m_21530_ call as spawn-egg
        // animals.
        AgeableMob child = (AgeableMob) m_6095_().m_20615_(level);
        if (child instanceof KenshiHerdAnimal herd) {
            herd.body.setAgeDays(0.0);
            herd.m_21530_();
        }
        return child;
    }

    @Override
    public float m_6134_() {
        // Java assigns body only after super() returns, so calls made while the superclass
        // constructor runs see null and get 1. Afterwards a kenshiScale of 1.5 with scaleMax 2
        // gives 0.75.
        return this.body == null ? 1f
                : this.body.kenshiScale() / this.species().scaleMax;
    }

    @Override
    protected SoundEvent m_7515_() {
        return AnimalCommon.voice(this, "idle", AnimalSounds.ambient(species()));
    }

    @Override
    protected SoundEvent m_7975_(DamageSource src) {
        return AnimalCommon.voice(this, "hurt", AnimalSounds.hurt(species()));
    }

    @Override
    protected SoundEvent m_5592_() {
        return AnimalCommon.voice(this, "death", AnimalSounds.death(species()));
    }

    @Override
    public float m_6100_() {
        return AnimalCommon.pitch(this, this.m_217043_());
    }

    @Override
    protected float m_6121_() {
        // Volume grows with size and is capped at 3: height 4 at world scale 1 gives 1.8, and
        // height 12 would give 3.8, capped to 3.
        return Math.min(3f, 0.8f + worldScale() * species().height * 0.25f);
    }

    @Override
    protected void m_7355_(BlockPos pos, BlockState state) {
        // Stomping species play no step sound here at all. Other species use their voice's step
        // sound, with volume capped at 2, or fall back to the superclass when none is found.
        if (species().stomps()) {
            return;
        }
        var sound = KenshiSounds.animal(species().voice, "step");
        if (sound != null) {
            this.m_5496_(sound, Math.min(2f, 0.25f * species().height
                    * worldScale()), this.m_6100_());
        } else {
            super.m_7355_(pos, state);
        }
    }

    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    @Override
    public int m_8085_() {
        return 35;
    }

    @Override
    public int m_21529_() {
        // Rounds three times the turn rate and clamps it to 2..10: 1.5 gives 5, 5 gives 10, and
        // 0.2 gives 2.
        return Math.max(2, Math.min(10, Math.round(species().turnPerTick()
                * 3f)));
    }

    @Override
    protected BodyRotationControl m_7560_() {
        return new AnimalBodyControl(this, species().turnPerTick());
    }

    @Override
    public boolean isCombatMode() {
        // Combat mode simply mirrors having a target, so the setter below has nothing to store.
        return m_5448_() != null;
    }

    @Override
    public void setCombatMode(boolean drawn) {
    }

    @Override
    public LimbHealthData getLimbs() {
        return body.get();
    }

    @Override
    public void setLimbs(LimbHealthData limbs) {
        body.set(limbs);
    }

    @Override
    public boolean isKnockedOut() {
        return body.knockedOut();
    }

    @Override
    public LimbHealthData getLimbHealth() {
        return body.get();
    }

    /**
     * The argument is ignored; body.sync publishes the body's own limb data.
     */
    @Override
    public void persistLimbHealth(LimbHealthData limbHealth) {
        body.sync();
    }

    @Override
    public int limbToughness() {
        return body.skill(KenshiSkill.TOUGHNESS);
    }

    @Override
    public int limbStrength() {
        return body.skill(KenshiSkill.STRENGTH);
    }

    @Override
    public float maxBloodOverride() {
        return body.maxBlood();
    }

    @Override
    public boolean canBloodRegen() {
        return body.canRegen();
    }

    @Override
    public void onLimbDeath() {
        body.die();
    }

    @Override
    protected boolean m_6107_() {
        // Being down or carried (carrierId() >= 0) also returns true, along with the superclass
        // cases.
        return super.m_6107_() || isDown() || body.carrierId() >= 0;
    }

    @Override
    public boolean m_6094_() {
        // Both checks return false while another entity is carrying this one.
        return body.carrierId() < 0 && super.m_6094_();
    }

    @Override
    public boolean m_6087_() {
        return body.carrierId() < 0 && super.m_6087_();
    }

    @Override
    protected void m_6153_() {
        // The superclass is not called; AnimalCorpse drives the whole death tick.
        AnimalCorpse.tickDeath(this, body);
    }

    @Override
    protected void m_7625_(DamageSource src, boolean byPlayer) {
        // Loot is skipped once the body reports it has already been rolled.
        if (!body.lootRolled()) {
            super.m_7625_(src, byPlayer);
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        body.save(tag);
        social.save(tag);
        keep.save(tag);
        tag.m_128344_("KenshiBurrow", (byte) burrowState());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        keep.load(tag);
        body.load(tag);
        social.load(tag);
        // Any non-zero saved burrow value loads as 2, so a saved 1 comes back as 2; zero stays 0.
        setBurrowState(tag.m_128445_("KenshiBurrow") == 0 ? 0 : 2);
    }
}
