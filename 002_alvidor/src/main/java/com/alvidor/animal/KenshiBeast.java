/*
 * Implements the non-herd Kenshi animal as a Monster whose state lives in four helpers (body,
 * social, keep, anim) and in synced data keys that the client reads for burrowing, growth,
 * carrying and limbs. Most overridden behaviour is routed through AnimalCommon and the helpers, so
 * this class mainly wires hooks to them. The species is not passed in; it is looked up from the
 * entity type through KenshiAnimals. Server-side saving and loading writes every helper plus the
 * burrow and carried-limb values, and changes to synced keys trigger a size refresh or a carrier
 * update.
 */
package com.alvidor.animal;

import com.alvidor.combat.amputation.SeveredLimbEntity;
import com.alvidor.combat.limb.LimbCarrier;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.entity.CombatMobEntity;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.pvp.PvpRules;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.sound.KenshiSounds;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Зверь Kenshi вне стада (все виды, кроме HERD): цели, конечности, приручение,
 * закапывание и переноска отрубленных конечностей.
 */
public class KenshiBeast extends Monster implements KenshiAnimalEntity, CombatMobEntity,
        LimbCarrier
{
    private static final EntityDataAccessor<Boolean> RESTING = SynchedEntityData.m_135353_(KenshiBeast.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<CompoundTag> LIMBS = SynchedEntityData.m_135353_(KenshiBeast.class, EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<Float> GROWTH = SynchedEntityData.m_135353_(KenshiBeast.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Byte> BURROW = SynchedEntityData.m_135353_(KenshiBeast.class, EntityDataSerializers.f_135027_);
    /**
     * -1 means no carrier. While AnimalBody holds a non-negative id here, the beast neither moves
     * by itself nor can be pushed.
     */
    private static final EntityDataAccessor<Integer> CARRIER =
            SynchedEntityData.m_135353_(KenshiBeast.class, EntityDataSerializers.f_135028_);
    /** Отрубленная конечность, которую зверь тащит в зубах (id>=0). */
    private static final EntityDataAccessor<Integer> CARRIED =
            SynchedEntityData.m_135353_(KenshiBeast.class, EntityDataSerializers.f_135028_);

    /**
     * Resolved lazily on first use and then cached.
     */
    private AnimalSpecies species;
    private final AnimalAnimState anim = new AnimalAnimState();
    /**
     * The body receives the LIMBS, GROWTH and CARRIER keys and reads and writes them itself.
     */
    private final AnimalBody body = new AnimalBody(this, LIMBS, GROWTH, CARRIER);
    private final AnimalSocial social = new AnimalSocial(this);
    private final AnimalKeep keep = new AnimalKeep(this);

    /**
     * The third argument is ignored. species() resolves the species from the type, so constructing
     * a type that is not in KenshiAnimals.TYPES throws IllegalStateException.
     */
    public KenshiBeast(EntityType<? extends Monster> type, Level level, AnimalSpecies unused)
    {
        super((EntityType) type, level);
        // The value is max(3, strength/6): strength 30 gives 5, and strength 12 gives 2, which is
        // raised to 3.
        this.f_21364_ = Math.max(3, this.species().strength / 6);
        // The species turn rate is shared by the move control, the body control and the head speed
        // below.
        this.f_21342_ = new AnimalMoveControl(this, this.species().turnPerTick());
        // The same refresh runs again whenever BURROW or GROWTH changes, so the dimensions follow
        // AnimalCommon.dimensions.
        this.m_6210_();
    }

    @Override public AnimalSpecies species()
    {
        if (this.species == null) this.species = KenshiAnimals.speciesOf(this.m_6095_());
        return this.species;
    }

    @Override public AnimalAnimState anim() { return this.anim; }
    @Override public AnimalBody body() { return this.body; }
    @Override public AnimalSocial social() { return this.social; }
    @Override public AnimalKeep keep() { return this.keep; }

    @Override public int burrowState() { return this.f_19804_.m_135370_(BURROW); }
    @Override public void setBurrowState(int state) { this.f_19804_.m_135381_(BURROW, (byte) state); }
    @Override public boolean isResting() { return this.f_19804_.m_135370_(RESTING); }
    @Override public void setResting(boolean resting) { this.f_19804_.m_135381_(RESTING, resting); }

    /**
     * The defaults are: not resting, an empty limb tag, growth 1.0, not burrowed, and no carrier
     * or carried limb (-1).
     */
    @Override
    protected void m_8097_()
    {
        super.m_8097_();
        this.f_19804_.m_135372_(RESTING, false);
        this.f_19804_.m_135372_(LIMBS, new CompoundTag());
        this.f_19804_.m_135372_(GROWTH, 1.0F);
        this.f_19804_.m_135372_(BURROW, (byte) 0);
        this.f_19804_.m_135372_(CARRIER, -1);
        this.f_19804_.m_135372_(CARRIED, -1);
    }

    /** Конечность в зубах: mobVariant*10 + LimbType.ordinal(), либо -1. */
    public int carriedLimb() { return this.f_19804_.m_135370_(CARRIED); }

    /**
     * The encoding is variant*10 + ordinal, so variant 3 with ordinal 2 gives 32. Decoding assumes
     * every LimbType ordinal is below 10.
     */
    public void carryLimb(int variant, LimbType limb)
    {
        this.f_19804_.m_135381_(CARRIED, variant * 10 + limb.ordinal());
    }

    /** Бросает утащенную конечность на землю. */
    public void dropCarriedLimb()
    {
        int id = this.carriedLimb();
        if (id < 0 || this.m_9236_().m_5776_()) return;
        // The value is cleared before the drop spawns, so a later call from hurt, death or
        // targeting finds -1 and does not drop a second limb.
        this.f_19804_.m_135381_(CARRIED, -1);
        SeveredLimbEntity drop =
                new SeveredLimbEntity(
                        KenshiEntities.SEVERED_LIMB.get(), this.m_9236_());
        drop.m_7678_(this.m_20185_(), this.m_20186_(), this.m_20189_(), this.m_146908_(), 0F);
        // Decoding 32 gives limb ordinal 2 and mob variant 3.
        drop.setLimbType(LimbType.values()[id % 10]);
        drop.setMobVariant(id / 10);
        this.m_9236_().m_7967_(drop);
    }

    /**
     * When BURROW or GROWTH changes, the size is recomputed; when CARRIER changes, the body reacts
     * to its carrier.
     */
    @Override
    public void m_7350_(EntityDataAccessor<?> key)
    {
        super.m_7350_(key);
        if (BURROW.equals(key) || GROWTH.equals(key)) this.m_6210_();
        if (CARRIER.equals(key)) this.body.carrierSynced();
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) { return AnimalCommon.dimensions(this, super.m_6972_(pose)); }

    /** Зарытого зверя не выбирают целью. */
    @Override public boolean m_142066_() { return super.m_142066_() && !this.isBuried(); }

    /**
     * Returns false for every wild beast, whatever the superclass would answer.
     */
    @Override public boolean m_142391_() { return !this.social.wild() && super.m_142391_(); }

    @Override
    public void m_6043_()
    {
        // свой деспавн; если он не сработал — ванильный
        if (!AnimalCommon.checkDespawn(this)) super.m_6043_();
    }

    @Override
    public int m_8100_() { return AnimalCommon.ambientInterval(this); }

    /**
     * Smaller numbers are preferred by the goal selector. Attack and feast share priority 2, and
     * limb fetching, used only by BONEDOG, shares priority 4 with scent tracking.
     */
    @Override
    protected void m_8099_()
    {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        if (this.species().burrows())
            this.f_21345_.m_25352_(1, new AnimalBurrowGoal<>(this));
        this.f_21345_.m_25352_(2, new AnimalAttackGoal<>(this));
        this.f_21345_.m_25352_(2, new AnimalFeastGoal<>(this));
        this.f_21345_.m_25352_(3, new AnimalWarnGoal<>(this));
        this.f_21345_.m_25352_(4, new AnimalScentGoal<>(this));
        if (this.species() == AnimalSpecies.BONEDOG)
            this.f_21345_.m_25352_(4, new AnimalLimbFetchGoal(this));
        this.f_21345_.m_25352_(5, new AnimalRestGoal<>(this));
        this.f_21345_.m_25352_(6, new AnimalRoamGoal<>(this, 0.8));
        this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 10.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        // These helpers add their own goals to both selectors after the fixed goals.
        AnimalTargets.register(this, this.f_21345_, this.f_21346_);
        AnimalKeepGoals.register(this, this.f_21345_, this.f_21346_);
    }

    @Nullable
    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance diff, MobSpawnType reason, @Nullable SpawnGroupData data, @Nullable CompoundTag tag)
    {
        // The age is rolled before the superclass finalises the spawn.
        AnimalCommon.spawnAge(this, this.m_217043_(), reason);
        // из яйца или командой — зверь не деспавнится
        if (reason == MobSpawnType.SPAWN_EGG || reason == MobSpawnType.COMMAND) this.m_21530_();
        return super.m_6518_(level, diff, reason, data, tag);
    }

    @Override
    public void m_8119_()
    {
        super.m_8119_();
        AnimalCommon.tick(this);
    }

    @Override
    public void m_21455_(boolean broadcast, boolean dropItem)
    {
        super.m_21455_(broadcast, dropItem);
        // Runs after the superclass call and only when m_5776_ is false.
        if (!this.m_9236_().m_5776_()) this.keep.settle(this.m_20183_());
    }

    @Override
    public void m_6710_(@Nullable LivingEntity target)
    {
        // A blocked target is ignored completely, and the current target stays.
        if (target != null && PvpRules.blocks(this, target)) return;
        // The alert sound and the limb drop happen only when a new non-null target replaces a
        // different one, so setting the same target again stays silent.
        if (target != null && target != this.m_5448_() && !this.m_9236_().m_5776_())
        {
            this.m_5496_(AnimalCommon.voice(this, "alert", this.m_7515_()), this.m_6121_(), this.m_6100_());
            this.dropCarriedLimb(); // агрессия/отвлечение — тащенная конечность падает
        }
        super.m_6710_(target);
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand)
    {
        ItemStack stack = player.m_21120_(hand);
        // приручение едой-приманкой через keep-состояние
        if (!this.m_9236_().m_5776_() && this.m_6084_() && !this.keep.owned() && this.keep.tameFood(stack))
        {
            if (this.keep.tameFeed(player))
            {
                this.body.hunger.feed(30f);
                playEat(this);
                // One item is used up unless the player's f_35937_ ability flag is set.
                if (!player.m_150110_().f_35937_) stack.m_41774_(1);
                return InteractionResult.SUCCESS;
            }
            return InteractionResult.CONSUME;
        }
        // кормёжка с руки, пока зверь не сыт
        if (!this.m_9236_().m_5776_() && this.m_6084_()
                && AnimalHunger.handFood(this, stack) && this.body.hunger.value() < 95f)
        {
            this.body.hunger.feed(30f);
            playEat(this);
            if (!player.m_150110_().f_35937_) stack.m_41774_(1);
            return InteractionResult.SUCCESS;
        }
        return super.m_6071_(player, hand);
    }

    /** Поводок — только на приручённого и ещё не привязанного зверя. */
    @Override
    public boolean m_6573_(Player player) { return this.keep.owned() && !this.m_21523_(); }

    @Override
    public boolean m_6469_(DamageSource src, float amount)
    {
        // The hurt reaction and the limb drop run only when the superclass accepted the damage.
        boolean hurt = super.m_6469_(src, amount);
        if (hurt)
        {
            AnimalCommon.onHurt(this, src);
            this.dropCarriedLimb(); // урон сбивает воровство — конечность роняется
        }
        return hurt;
    }

    @Override
    public void m_7822_(byte id)
    {
        // Event ids that the animation state does not claim fall through to the superclass.
        if (!this.anim.handleEvent(id, this.f_19797_)) super.m_7822_(id);
    }

    @Override
    public float m_6134_()
    {
        // The registered hitbox already uses scaleMax, so this ratio scales down from the maximum
        // size: kenshiScale 1.2 with scaleMax 1.5 gives 0.8. body is null until field initializers
        // run, and then 1 is used.
        return this.body == null ? 1f : this.body.kenshiScale() / this.species().scaleMax;
    }

    @Override
    protected SoundEvent m_7515_() { return AnimalCommon.voice(this, "idle", AnimalSounds.ambient(this.species())); }

    @Override
    protected SoundEvent m_7975_(DamageSource src) { return AnimalCommon.voice(this, "hurt", AnimalSounds.hurt(this.species())); }

    @Override
    protected SoundEvent m_5592_() { return AnimalCommon.voice(this, "death", AnimalSounds.death(this.species())); }

    @Override
    public float m_6100_() { return AnimalCommon.pitch(this, this.m_217043_()); }

    @Override
    protected float m_6121_()
    {
        // громкость растёт с ростом зверя
        return Math.min(3.0F, 0.8F + this.worldScale() * this.species().height * 0.25F);
    }

    @Override
    protected void m_7355_(BlockPos pos, BlockState state)
    {
        // When no custom step sound exists, the vanilla step sound plays instead.
        if (this.species().stomps()) return; // топающие виды здесь шаг не озвучивают
        // свой звук шага, если есть, иначе ванильный
        SoundEvent id = KenshiSounds.animal(this.species().voice, "step");
        if (id != null) this.m_5496_(id, Math.min(2.0F, 0.25F * this.species().height * this.worldScale()), this.m_6100_());
        else super.m_7355_(pos, state);
    }

    @Override
    public int m_8085_()
    {
        return 35;
    }

    /** Скорость поворота головы — от скорости разворота вида, в пределах 2..10. */
    public int m_21529_()
    {
        // A turn rate of 2.5 gives round(7.5) = 8, 0.4 gives 1, which is raised to 2, and 5 gives
        // 15, which is capped at 10.
        return Math.max(2, Math.min(10, Math.round(this.species().turnPerTick() * 3F)));
    }

    @Override
    protected BodyRotationControl m_7560_()
    {
        return new AnimalBodyControl(this, this.species().turnPerTick());
    }

    /**
     * Returns false for any distance.
     */
    @Override public boolean m_6785_(double distance) { return false; } // вдали от игрока не исчезает

    // ── бой и конечности ─────────────────────────────────────────────────────
    @Override public boolean isCombatMode() { return this.m_5448_() != null; }
    /**
     * Combat mode is derived solely from having a target, so this setter has nothing to store.
     */
    @Override public void setCombatMode(boolean drawn) { }
    @Override public LimbHealthData getLimbs() { return this.body.get(); }
    @Override public void setLimbs(LimbHealthData limbs) { this.body.set(limbs); }
    @Override public boolean isKnockedOut() { return this.body.knockedOut(); }
    @Override
    public LimbHealthData getLimbHealth() { return this.body.get(); }
    /**
     * The argument is not used; the body pushes its own current limb state.
     */
    @Override
    public void persistLimbHealth(LimbHealthData limbs) { this.body.sync(); }
    @Override public int limbToughness() { return this.body.skill(KenshiSkill.TOUGHNESS); }
    @Override public int limbStrength() { return this.body.skill(KenshiSkill.STRENGTH); }
    @Override public float maxBloodOverride() { return this.body.maxBlood(); }
    @Override public boolean canBloodRegen() { return this.body.canRegen(); }
    @Override public void onLimbDeath() { this.body.die(); }

    /** Лежащий или несомый зверь не двигается сам. */
    @Override
    protected boolean m_6107_() { return super.m_6107_() || this.isDown() || this.body.carrierId() >= 0; }

    /** Несомого зверя нельзя толкать и выбрать. */
    @Override public boolean m_6094_() { return this.body.carrierId() < 0 && super.m_6094_(); }
    @Override public boolean m_6087_() { return this.body.carrierId() < 0 && super.m_6087_(); }

    /**
     * Death ticking and the corpse are handled entirely by AnimalCorpse with this body.
     */
    @Override protected void m_6153_() { AnimalCorpse.tickDeath(this, this.body); }

    @Override
    protected void m_7625_(DamageSource src, boolean byPlayer)
    {
        // Once the body reports its loot rolled, the regular drops are skipped.
        if (!this.body.lootRolled()) super.m_7625_(src, byPlayer);
    }

    // ── persist ──────────────────────────────────────────────────────────────
    @Override
    public void m_7380_(CompoundTag tag)
    {
        super.m_7380_(tag);
        this.body.save(tag);
        this.social.save(tag);
        this.keep.save(tag);
        // The burrow state is saved as a byte, but loading maps any non-zero value to 2, so a
        // saved 1 comes back as 2.
        tag.m_128344_("KenshiBurrow", (byte) this.burrowState());
        // Always written, including -1 when nothing is carried.
        tag.m_128405_("CarriedLimb", this.carriedLimb());
    }

    @Override
    public void m_6667_(DamageSource src)
    {
        // The limb is dropped before the superclass death handling runs.
        this.dropCarriedLimb(); // при смерти тащенная конечность падает на землю
        super.m_6667_(src);
    }

    @Override
    public void m_7378_(CompoundTag tag)
    {
        super.m_7378_(tag);
        this.keep.load(tag);
        this.body.load(tag);
        this.social.load(tag);
        this.setBurrowState(tag.m_128445_("KenshiBurrow") == 0 ? 0 : 2); // любое ненулевое — закопан полностью
        // Without the key, the synced default of -1 stays.
        if (tag.m_128441_("CarriedLimb"))
            this.f_19804_.m_135381_(CARRIED, tag.m_128451_("CarriedLimb"));
    }
}
