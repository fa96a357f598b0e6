/*
 * Gives horses and donkeys a shared simulated body through four synced values (limb tag, growth,
 * carrier id, breed byte), and the first three keys are handed to a per-entity AnimalBody. Tick,
 * hurt, death, loot, immobility and save/load hooks pass control to HorseBody or AnimalBody. Breed
 * lives as an ordinal byte in synced data and as a string id in NBT. Resting, burrowing and combat
 * mode are fixed stubs.
 */
package com.alvidor.mixin.horse;

import com.alvidor.animal.AnimalAnimState;
import com.alvidor.animal.AnimalBody;
import com.alvidor.animal.AnimalSocial;
import com.alvidor.animal.AnimalSpecies;
import com.alvidor.animal.HorseAnimal;
import com.alvidor.animal.HorseBody;
import com.alvidor.animal.HorseBreed;
import com.alvidor.animal.HorsePose;
import com.alvidor.animal.KenshiAnimalEntity;
import com.alvidor.combat.limb.LimbCarrier;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.entity.CombatMobEntity;
import com.alvidor.skills.KenshiSkill;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Лошадь/осел = общий фундамент {@link AnimalBody} + телесная поза + состояния. */
@Mixin(AbstractHorse.class)
public abstract class AbstractHorseBodyMixin extends Animal
        implements KenshiAnimalEntity, CombatMobEntity, LimbCarrier, HorseAnimal {

    /**
     * Ids are registered against AbstractHorse, so every horse subclass shares them. All four are
     * defined in alvidor$defineBody before any read.
     */
    @Unique private static final EntityDataAccessor<CompoundTag> ALVIDOR$LIMBS =
            SynchedEntityData.m_135353_(AbstractHorse.class, EntityDataSerializers.f_135042_);
    /**
     * Growth defaults to 1.0, and any change to it makes m_7350_ call m_6210_.
     */
    @Unique private static final EntityDataAccessor<Float> ALVIDOR$GROWTH =
            SynchedEntityData.m_135353_(AbstractHorse.class, EntityDataSerializers.f_135029_);
    /**
     * Carrier id is -1 by default. The isImmobile hook treats a body carrierId() of 0 or more as
     * carried, and each change reaches HorseBody.carrierSynced.
     */
    @Unique private static final EntityDataAccessor<Integer> ALVIDOR$CARRIER =
            SynchedEntityData.m_135353_(AbstractHorse.class, EntityDataSerializers.f_135028_);
    /**
     * Holds a HorseBreed ordinal, or -1 for none. horseBreed() turns any value outside
     * 0..values().length-1 into null.
     */
    @Unique private static final EntityDataAccessor<Byte> ALVIDOR$BREED =
            SynchedEntityData.m_135353_(AbstractHorse.class, EntityDataSerializers.f_135027_);

    @Unique private final AnimalAnimState alvidor$anim = new AnimalAnimState();
    /**
     * Receives the same static accessor ids that alvidor$defineBody registers defaults for. That
     * hook uses only those keys, none of these instance fields.
     */
    @Unique private final AnimalBody alvidor$body =
            new AnimalBody(this, ALVIDOR$LIMBS, ALVIDOR$GROWTH, ALVIDOR$CARRIER);
    @Unique private final AnimalSocial alvidor$social = new AnimalSocial(this);
    @Unique private final HorsePose.State alvidor$pose = new HorsePose.State();
    /**
     * Lets HorseBody.initAge run at most once per entity instance. Loading a tag with KenshiAge
     * also sets it, so initAge is skipped for a horse whose saved age was loaded.
     */
    @Unique private boolean alvidor$aged;

    protected AbstractHorseBodyMixin(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    @Inject(method = "defineSynchedData", at = @At("TAIL"))
    private void alvidor$defineBody(CallbackInfo ci) {
        this.f_19804_.m_135372_(ALVIDOR$LIMBS, new CompoundTag());
        this.f_19804_.m_135372_(ALVIDOR$GROWTH, 1.0f);
        this.f_19804_.m_135372_(ALVIDOR$CARRIER, -1);
        this.f_19804_.m_135372_(ALVIDOR$BREED, (byte) -1);
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // Super runs first so vanilla keys are still handled. The two checks are independent, so
        // each update triggers only the handler for its own key.
        if (ALVIDOR$GROWTH.equals(key)) this.m_6210_();
        if (ALVIDOR$CARRIER.equals(key)) HorseBody.carrierSynced((AbstractHorse) (Object) this);
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void alvidor$tickBody(CallbackInfo ci) {
        AbstractHorse self = (AbstractHorse) (Object) this;
        // Runs only where m_5776_() is false, and only on the first such tick. HorseBody.tick
        // below runs every tick regardless of side.
        if (!this.alvidor$aged && !this.m_9236_().m_5776_()) {
            this.alvidor$aged = true;
            HorseBody.initAge(self);
        }
        HorseBody.tick(self);
    }

    @Inject(method = "hurt", at = @At("RETURN"))
    private void alvidor$hurt(DamageSource src, float amount, CallbackInfoReturnable<Boolean> cir) {
        // Only runs when vanilla hurt returned true, so damage it rejected never reaches
        // HorseBody.onHurt.
        if (cir.getReturnValueZ()) HorseBody.onHurt((AbstractHorse) (Object) this);
    }

    /** Сбитая или несомая лошадь неподвижна. */
    @Inject(method = "isImmobile", at = @At("HEAD"), cancellable = true)
    private void alvidor$down(CallbackInfoReturnable<Boolean> cir) {
        // Otherwise the vanilla result stands, because setReturnValue is called only for a downed
        // or carried horse.
        if (this.isDown() || this.alvidor$body.carrierId() >= 0) cir.setReturnValue(true);
    }

    /** Смерть ведёт {@link HorseBody} вместо ванильного отсчёта. */
    @Override protected void m_6153_() { HorseBody.tickDeath((AbstractHorse) (Object) this); }

    /** Ванильный лут — только если тело ещё не разыграло свой. */
    @Override
    protected void m_7625_(DamageSource src, boolean byPlayer) {
        // Once the body has rolled its loot, vanilla drops are skipped entirely for this death.
        if (this.alvidor$body.lootRolled()) return;
        super.m_7625_(src, byPlayer);
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void alvidor$save(CompoundTag tag, CallbackInfo ci) {
        this.alvidor$body.save(tag);
        // Breed is written as a string id only when set, so a horse without a breed gets no
        // KenshiBreed key.
        HorseBreed b = this.horseBreed();
        if (b != null) tag.m_128359_("KenshiBreed", b.id);
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void alvidor$load(CompoundTag tag, CallbackInfo ci) {
        HorseBreed b = HorseBreed.byId(tag.m_128461_("KenshiBreed"));
        // Breed is reset on every load: an id that byId does not recognise stores -1, clearing any
        // breed set before loading.
        this.f_19804_.m_135381_(ALVIDOR$BREED, (byte) (b == null ? -1 : b.ordinal()));
        // A tag without KenshiAge skips body.load and leaves alvidor$aged untouched. A horse that
        // is still unaged then gets HorseBody.initAge on its next tick where m_5776_() is false.
        if (!tag.m_128441_("KenshiAge")) return;
        this.alvidor$body.load(tag);
        this.alvidor$aged = true;
    }

    // --- KenshiAnimalEntity ---
    @Override public AnimalSpecies species() {
        EntityType<?> t = this.m_6095_();
        // Exactly two entity types count as donkeys, and every other AbstractHorse subtype reports
        // HORSE.
        return (t == EntityType.f_20560_ || t == EntityType.f_20503_)
                ? AnimalSpecies.DONKEY : AnimalSpecies.HORSE;
    }
    @Override public AnimalAnimState anim() { return this.alvidor$anim; }
    @Override public AnimalBody body() { return this.alvidor$body; }
    @Override public AnimalSocial social() { return this.alvidor$social; }
    /**
     * Horses have no resting or burrow state: getters return constants and setters ignore their
     * argument.
     */
    @Override public boolean isResting() { return false; }
    @Override public void setResting(boolean resting) {}
    @Override public int burrowState() { return 0; }
    @Override public void setBurrowState(int state) {}

    // --- HorseAnimal ---
    @Override public HorsePose.State horsePose() { return this.alvidor$pose; }
    @Override public HorseBreed horseBreed() {
        // Example: a stored (byte) 2 unboxes to 2 and returns values()[2] when at least three
        // breeds exist, while the default -1 returns null.
        int i = this.f_19804_.m_135370_(ALVIDOR$BREED);
        return i >= 0 && i < HorseBreed.values().length ? HorseBreed.values()[i] : null;
    }
    @Override public void setHorseBreed(HorseBreed breed) {
        // The byte holds ordinals 0..127. refresh runs after the write, so it sees the new value.
        this.f_19804_.m_135381_(ALVIDOR$BREED, (byte) (breed == null ? -1 : breed.ordinal()));
        this.alvidor$body.refresh();
    }
    @Override public float sturdiness() {
        HorseBreed b = this.horseBreed();
        return b == null ? 1.0f : b.sturdiness;
    }

    /** Масштаб тела с учётом размера породы. */
    @Override public float worldScale() {
        HorseBreed b = this.horseBreed();
        // Example: kenshiScale 0.8 and breed size 1.25 give 1.0. Without a breed the factor is
        // 1.0, so the body scale is returned as is.
        return this.alvidor$body.kenshiScale() * (b == null ? 1.0f : b.size);
    }

    @Override
    protected Component m_5677_() {
        HorseBreed b = this.horseBreed();
        return b == null ? super.m_5677_() : b.title();
    }

    // --- CombatMobEntity: боевого режима у лошади нет ---
    @Override public boolean isCombatMode() { return false; }
    @Override public void setCombatMode(boolean drawn) {}

    // --- LimbCarrier ---
    @Override public LimbHealthData getLimbs() { return this.alvidor$body.get(); }
    @Override public void setLimbs(LimbHealthData d) { this.alvidor$body.set(d); }
    @Override public boolean isKnockedOut() { return this.alvidor$body.knockedOut(); }

    @Override public LimbHealthData getLimbHealth() { return this.alvidor$body.get(); }
    /**
     * The passed data is not used here: only alvidor$body.sync() is called, whereas setLimbs hands
     * its data to body.set.
     */
    @Override public void persistLimbHealth(LimbHealthData l) { this.alvidor$body.sync(); }
    @Override public int limbToughness() {
        return this.alvidor$body.skill(KenshiSkill.TOUGHNESS);
    }
    @Override public int limbStrength() {
        return this.alvidor$body.skill(KenshiSkill.STRENGTH);
    }
    @Override public float maxBloodOverride() { return this.alvidor$body.maxBlood(); }
    @Override public boolean canBloodRegen() { return this.alvidor$body.canRegen(); }

    /** Смерть по конечностям передаётся телу. */
    @Override public void onLimbDeath() { this.alvidor$body.die(); }
}
