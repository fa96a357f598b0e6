/*
 * Base behaviour shared by the mod's humanoid mobs: sleeping and rude waking, blocking, captivity,
 * being carried, carrying others, loot and death drops. Several flags live in synced entity data
 * (healing, prone, attack variant, carrier id, blocking, woken, idle scene), so both sides can
 * read them, while most rules run only when the level's f_46443_ flag is clear. Carrying links two
 * mobs: the carrier keeps goalCarrying and carriedPlayerId, and the carried mob follows its
 * carrier's id each tick through tickCarried. The personal inventory and stowed siege weapon feed
 * the death drops in m_7472_, after seedLootIfNeeded has had one chance to fill an unowned mob's
 * inventory.
 */
package com.alvidor.entity;

import com.alvidor.AlviDor;
import com.alvidor.block.BedSlots;
import com.alvidor.block.cage.CageBlockEntity;
import com.alvidor.carry.CarrySystem;
import com.alvidor.combat.limb.LimbCarrier;
import com.alvidor.combat.swing.BlockDefence;
import com.alvidor.crime.LawAuthority;
import com.alvidor.dialog.IDialogable;
import com.alvidor.entity.ai.flight.ElytraGear;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.entity.npc.NpcBrain;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.entity.siege.SiegeComponent;
import com.alvidor.inventory.ProstheticContainer;
import com.alvidor.item.KatPouchItem;
import com.alvidor.item.KenshiItems;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.squad.PlayerSquadData;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

public abstract class KenshiMobBase extends Monster implements CombatMobEntity, IDialogable, LimbCarrier {

    // Личный инвентарь моба, создаётся при первом обращении
    private SimpleContainer personalInventory;
    /**
     * Four prosthetic slots, created on first use by prostheticBacking.
     */
    private ItemStack[] prostheticItems;

    protected final NpcBrain brain = new NpcBrain();

    protected final SiegeComponent siege = new SiegeComponent();
    /**
     * Tick value on the f_19797_ counter before which the mob may not sleep again; wakeUpAnnoyed
     * sets it 1200 ticks ahead.
     */
    public transient int sleepBanUntil;
    private transient int wokenGaitUntil;
    private transient int comboChance;
    private int structureAttackTicks;
    /**
     * markThrown sets thrownTicks and thrownTicksTotal to the same value, so their ratio can
     * express how far a throw has run.
     */
    private int thrownTicks;
    private int thrownTicksTotal;

    private boolean lootSeeded;
    private boolean spareBladeIssued;
    private LawAuthority crimeAuthority;

    private boolean carriedNoPhys;

    @Nullable
    private UUID carriedPlayerId;

    /**
     * Cleared by tickCageSanity when no cage within one block lists this mob as its prisoner.
     */
    private transient boolean imprisoned;
    private int cageCheckAt;
    // Игровое время попадания в плен, -1 — не в плену
    public long captiveSince;


    /**
     * True while this mob carries something for a goal; carryGoalTick holds the last tick that
     * carry was still justified, for the watchdog.
     */
    private boolean goalCarrying;
    public transient int carryGoalTick;
    private boolean orphanChecked;

    public transient int unreachableId;
    public transient int unreachableUntil;

    private transient int carrierIdMirror;

    /** Роботы не спят. Если койка уже занята — моб не ложится. */
    @Override
    public void m_5802_(BlockPos pos) {
        // The robot check comes first, so robots skip the bed lookup entirely.
        if (raceProfile().isRobot()) return;
        // When BedSlots.head finds no head slot, the position passed in is used as given.
        BlockPos head = BedSlots.head(this.m_9236_(), pos);
        if (head != null) {
            // Койка занята — не ложимся
            if (BedSlots.occupied(this.m_9236_(), head, this)) return;
            pos = head;
        }
        super.m_5802_(pos);
        this.setAsleep(true);
    }

    @Override
    public void m_5796_() {
        super.m_5796_();
        this.setAsleep(false);
    }

    /**
     * Шанс (0..100) комбо-атаки. -1 = значение по умолчанию.
     */
    public int getComboChance() { return this.comboChance; }
    public void setComboChance(int pct) {
        // Negative input collapses to the -1 default marker; any other value goes through
        // Mth.m_14045_ with bounds 0 and 100, e.g. 150 is brought into that range instead of being
        // stored.
        this.comboChance = pct < 0 ? -1 : Mth.m_14045_(pct, 0, 100);
    }

    private static final EntityDataAccessor<Byte> DATA_HEALING =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135027_);

    public byte getHealing() { return this.f_19804_.m_135370_(DATA_HEALING); }
    public void setHealing(byte mode) {
        // Only the side with f_46443_ clear writes this flag, and it writes only on a change, so
        // repeated calls with the same mode send nothing.
        if (this.m_9236_().f_46443_) return;
        if (this.f_19804_.m_135370_(DATA_HEALING) != mode) this.f_19804_.m_135381_(DATA_HEALING, mode);
    }

    private static final EntityDataAccessor<Boolean> DATA_JUST_WOKEN =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135035_);
    /** Моба разбудили — клиенты видят это по синхронизированному флагу. */
    public boolean isJustWoken() { return this.f_19804_.m_135370_(DATA_JUST_WOKEN); }

    private static final EntityDataAccessor<Integer> DATA_IDLE_SCENE =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135028_);

    public int getIdleScene() { return this.f_19804_.m_135370_(DATA_IDLE_SCENE); }
    public void setIdleScene(int index) {
        if (this.f_19804_.m_135370_(DATA_IDLE_SCENE) != index) this.f_19804_.m_135381_(DATA_IDLE_SCENE, index);
    }

    /** Будит спящего моба: он встаёт раздражённым и какое-то время не может снова уснуть. */
    public void wakeUpAnnoyed() {
        if (!this.isAsleep()) return;

        this.setAsleep(false);
        // setAsleep only clears this class's flag; m_5803_ is also checked so the superclass state
        // ends through m_5796_.
        if (this.m_5803_()) this.m_5796_();
        // With f_19797_ at 5000, sleep is banned until tick 6200 and wokenGaitUntil runs to 5600.
        this.sleepBanUntil = this.f_19797_ + 1200;
        this.wokenGaitUntil = this.f_19797_ + 600;
        this.f_19804_.m_135381_(DATA_JUST_WOKEN, true);
        if (this.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123792_,
                    this.m_20185_(), this.m_20188_() + 0.3, this.m_20189_(), 5, 0.25, 0.2, 0.25, 0.0);
            sl.m_5594_(null, this.m_20183_(), SoundEvents.f_12507_,
                    SoundSource.NEUTRAL, 0.6F, 0.8F + sl.f_46441_.m_188501_() * 0.3F);
        }
    }
    private static final EntityDataAccessor<Byte> DATA_PRONE =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135027_);

    private static final EntityDataAccessor<Byte> DATA_ATTACK_VARIANT =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135027_);

    private static final EntityDataAccessor<Integer> DATA_CARRIER_ID =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135028_);

    private static final EntityDataAccessor<Boolean> DATA_BLOCKING =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135035_);

    @Override public boolean isCrawling() {
        // With f_19804_ set on the level, the synced DATA_PRONE byte answers; otherwise the answer
        // is worked out from limb state and the TOUGHNESS skill level.
        if (this.m_9236_().f_46443_) return this.f_19804_.m_135370_(DATA_PRONE) == 1;
        return this.getLimbs().isCrawling(this.getSkillLevel(KenshiSkill.TOUGHNESS));
    }
    @Override public boolean m_21254_() { return this.f_19804_.m_135370_(DATA_BLOCKING); }
    /** Начало и конец блока сообщаются в BlockDefence; щит в левой руке поднимается и опускается вместе с блоком. */
    @Override public void setBlocking(boolean blocking) {
        // The old value is read before the write so that BlockDefence hears only real transitions,
        // not repeated calls with the same value.
        boolean was = this.f_19804_.m_135370_(DATA_BLOCKING);
        this.f_19804_.m_135381_(DATA_BLOCKING, blocking);
        // The synced flag is written on both sides, but BlockDefence and item use run only where
        // f_46443_ is clear.
        if (this.m_9236_().f_46443_) return;

        if (blocking != was) {
            if (blocking) BlockDefence.onBlockStart(this);
            else BlockDefence.onBlockEnd(this);
        }

        if (blocking) {
            // Using the off-hand item starts only when nothing is already in use and that item is
            // Items.f_42740_.
            if (!this.m_6117_()) {
                ItemStack off = this.m_6844_(EquipmentSlot.OFFHAND);
                if (!off.m_41619_() && off.m_150930_(Items.f_42740_)) {
                    this.m_6672_(InteractionHand.OFF_HAND);
                }
            }
        } else if (this.m_6117_() && this.m_21211_().m_150930_(Items.f_42740_)) {
            this.m_5810_();
        }
    }

    public int skinVariant() {
        return 0;
    }

    public Gender gender() { return Gender.NONE; }


    public byte getAttackVariant() { return this.f_19804_.m_135370_(DATA_ATTACK_VARIANT); }

    public void setAttackVariant(byte variant) { this.f_19804_.m_135381_(DATA_ATTACK_VARIANT, variant); }

    /** Удар по постройке: моб входит в боевой режим и машет основной рукой со случайным вариантом атаки. */
    public void swingAtStructure() {
        // Thirty ticks of structure attack; the random variant comes from m_188503_(5) before the
        // main-hand swing.
        this.structureAttackTicks = 30;
        if (!this.isCombatMode()) {
            this.setCombatMode(true);
        }
        this.setAttackVariant((byte) this.f_19796_.m_188503_(5));
        this.m_6674_(InteractionHand.MAIN_HAND);
    }
    public SimpleContainer getPersonalInventory() {
        // Lazily built with 27 slots; callers always get the same container after the first call.
        if (this.personalInventory == null) {
            this.personalInventory = new SimpleContainer(INVENTORY_SLOTS);
        }
        return this.personalInventory;
    }
    private static final int INVENTORY_SLOTS = 27;


    private ItemStack[] prostheticBacking() {
        if (this.prostheticItems == null) {
            this.prostheticItems = new ItemStack[]{ItemStack.f_41583_, ItemStack.f_41583_,
                    ItemStack.f_41583_, ItemStack.f_41583_};
        }
        return this.prostheticItems;
    }


    public ProstheticContainer getProstheticInventory() {
        // Each call wraps a new ProstheticContainer, but the suppliers reach the same backing
        // array and limb state, so edits through any wrapper land on this mob.
        return new ProstheticContainer(this::prostheticBacking, this::getLimbs, this::setLimbs);
    }


    public boolean spareBladeIssued() { return this.spareBladeIssued; }
    public void markSpareBladeIssued() { this.spareBladeIssued = true; }

    public void setCrimeAuthority(LawAuthority authority) {
        // A null authority is stored as LawAuthority.NONE, so crimeAuthority() does not hand back
        // null for values set here.
        this.crimeAuthority = authority == null ? LawAuthority.NONE : authority;
    }
    // Переход на службу игроку: моб забывает прошлую роль, пост и закон, которому подчинялся
    public void enterPlayerService() {
        // The patrol slot is released while guardHome and guardSlot are still readable, ahead of
        // brain().forgetPastLife(), and only when a guard home exists.
        if (this.m_9236_() instanceof ServerLevel sl && !this.brain().guardHome().isEmpty()) {
            PatrolSim.get(sl).forgetBody(this.brain().guardHome(), this.brain().guardSlot());
        }
        this.brain().forgetPastLife();
        this.setRole(BehaviorRole.RECRUIT);

        this.crimeAuthority = LawAuthority.NONE;
        // Clearing the unreachable marker lets the new recruit try targets it had given up on.
        this.unreachableId = -1;
        this.unreachableUntil = 0;
    }
    public LawAuthority crimeAuthority() { return this.crimeAuthority; }


    public void markThrown() { markThrown(60); }
    public void markThrown(int ticks) {
        this.thrownTicks = ticks;
        this.thrownTicksTotal = ticks;
    }

    /** Отбрасывает сброшенного моба в случайную сторону. */
    private void flingDropped(KenshiMobBase dropped) {
        // The angle is spread over a full turn; at angle 0, fx is 1 and fz is 0, so the dropped
        // mob lands 0.6 east of this mob and moves at 0.8 horizontally and 0.38 upward.
        double ang = this.f_19796_.m_188500_() * Math.PI * 2.0;
        double fx = Math.cos(ang);
        double fz = Math.sin(ang);
        dropped.m_6021_(this.m_20185_() + fx * 0.6, this.m_20186_() + 0.1, this.m_20189_() + fz * 0.6);
        dropped.m_20334_(fx * 0.8, 0.38, fz * 0.8);
        dropped.m_6853_(false);
        // f_19812_ is set after the velocity change, then markThrown starts the 60-tick default.
        dropped.f_19812_ = true;
        dropped.markThrown();
    }

    public int getCarrierId() { return this.carrierIdMirror; }

    public void setCarrierId(int id) {
        this.f_19804_.m_135381_(DATA_CARRIER_ID, id);
        // Несущего больше нет — возвращаем столкновения
        if (id < 0 && this.carriedNoPhys) {
            this.carriedNoPhys = false;
            this.f_19794_ = false;
        }
    }

    public boolean isBeingCarried() {
        // Riding a KenshiMobBase or Player also counts as being carried, besides a non-negative
        // carrier id.
        return this.getCarrierId() >= 0 || this.m_20202_() instanceof KenshiMobBase || this.m_20202_() instanceof Player;
    }

    /** Живой несущий по синхронизированному id или null. */
    @Nullable
    public LivingEntity carrier() {
        int id = this.getCarrierId();
        if (id < 0) return null;
        // A dead entity or one that is not a LivingEntity yields null, the same as no carrier.
        return this.m_9236_().m_6815_(id) instanceof LivingEntity le && le.m_6084_() ? le : null;
    }

    @Nullable
    public UUID getCarriedPlayerId() { return this.carriedPlayerId; }

    public void setCarriedPlayerId(@Nullable UUID id) { this.carriedPlayerId = id; }

    public boolean isImprisoned() { return this.imprisoned; }

    public void setImprisoned(boolean value) {
        this.imprisoned = value;
    }

    /** Раз в 40 тиков проверяет, что рядом есть клетка с этим пленником; иначе моб отпускается. */
    private void tickCageSanity() {
        if (!this.imprisoned) return;
        if (this.m_9236_() instanceof ServerLevel sl) {
            // A negative cageCheckAt forces a check; otherwise the check runs when f_19797_ plus
            // m_19879_ is a multiple of 40, e.g. 75 plus 5 gives 80 and a check, which spreads
            // checks of different mobs over different ticks.
            if (this.cageCheckAt >= 0 && (this.f_19797_ + this.m_19879_()) % 40 != 0) return;
            this.cageCheckAt = this.f_19797_;
            BlockPos me = this.m_20183_();
            // Scans the 27 positions of the 3×3×3 cube around the mob; one matching cage ends the
            // check.
            for (BlockPos p : BlockPos.m_121940_(me.m_7918_(-1, -1, -1), me.m_7918_(1, 1, 1))) {
                if (sl.m_7702_(p) instanceof CageBlockEntity cage && this.m_20148_().equals(cage.prisonerUuid())) {
                    return;
                }
            }
            AlviDor.LOGGER.warn("[\u043a\u043b\u0435\u0442\u043a\u0430] {} \u0447\u0438\u0441\u043b\u0438\u043b\u0441\u044f \u043f\u043b\u0435\u043d\u043d\u0438\u043a\u043e\u043c, \u043d\u043e \u043a\u043b\u0435\u0442\u043a\u0438 \u0440\u044f\u0434\u043e\u043c \u043d\u0435\u0442 \u2014 \u043e\u0442\u043f\u0443\u0441\u043a\u0430\u0435\u043c",
                    this.m_7755_().getString());
            // Release clears the flag, resets captiveSince to -1 and lifts the CAGED AI
            // suspension, in that order.
            this.setImprisoned(false);
            this.captiveSince = -1L;
            this.resumeAi(AiSuspension.Reason.CAGED);
        }
    }

    /** Стадия плена по прошедшему времени: 0..3, или -1, если моб не в плену. */
    public int captiveStage() {
        if (this.imprisoned && this.captiveSince != -1L && this.m_9236_() != null) {
            // Stage thresholds are 6000, 18000 and 36000 elapsed time units; 20000 elapsed gives
            // stage 2.
            long elapsed = this.m_9236_().m_46467_() - this.captiveSince;
            if (elapsed >= 36000L) return 3;
            if (elapsed >= 18000L) return 2;
            if (elapsed >= 6000L) return 1;
            return 0;
        }
        return -1;
    }

    protected boolean shoulderCarriesPlayers() {
        return true;
    }

    public boolean isGoalCarrying() { return this.goalCarrying; }

    public void setGoalCarrying(boolean value) {
        this.goalCarrying = value;
        // Setting the flag either way restarts the watchdog window from the current tick.
        this.carryGoalTick = this.f_19797_;
    }

    // Хозяин есть, а его отряда уже нет — моб снова ничей
    private void checkOrphanedOwner() {
        // Marked as checked before any early return, so the check counts as done even when it
        // changes nothing.
        this.orphanChecked = true;
        if (this.m_9236_() instanceof ServerLevel sl) {
            UUID owner = this.getOwnerUUID().orElse(null);
            if (owner == null) return;
            UUID squad = this.getSquadId().orElse(null);
            if (squad == null) return;
            // Both owner and squad must be present; only a failed squad lookup clears them, and it
            // clears both.
            if (PlayerSquadData.get(sl.m_7654_()).findSquad(owner, squad) == null) {
                this.setOwnerUUID(null);
                this.setSquadId(null);
            }
        }
    }

    // Сторож: если ношу держат без цели дольше 200 тиков, она кладётся на землю
    private void tickCarryWatchdog() {
        if (!this.goalCarrying) return;
        // Having an m_5448_ target keeps renewing the window, so the watchdog fires only after
        // more than 200 ticks with no target, e.g. last renewed at 1000 then released at tick
        // 1201.
        if (this.m_5448_() != null) {
            this.carryGoalTick = this.f_19797_;
            return;
        }
        if (this.f_19797_ - this.carryGoalTick <= 200) return;
        // Both the carried mob and any carried player are released, then the goal flag is dropped
        // directly.
        CarrySystem.release(this);
        CarrySystem.releasePlayer(this);
        this.goalCarrying = false;
        AlviDor.LOGGER.debug("[CARRY] {}: \u043d\u043e\u0448\u0430 \u043e\u0441\u0442\u0430\u043b\u0430\u0441\u044c \u0431\u0435\u0437 \u0437\u0430\u0434\u0430\u0447\u0438 \u2014 \u043f\u043e\u043b\u043e\u0436\u0438\u043b \u043d\u0430 \u0437\u0435\u043c\u043b\u044e (\u0441\u0442\u043e\u0440\u043e\u0436)",
                this.m_7755_().getString());
    }

    @Override
    public boolean isCarryingSomeone() {
        return this.goalCarrying || this.carriedPlayerId != null;
    }

    // Игрока-пассажира несут на плече
    @Override
    protected void m_19956_(Entity passenger, Entity.MoveFunction move) {
        if (passenger instanceof Player && this.shoulderCarriesPlayers()) {
            // The passenger sits 0.4 out along f_20883_, at 0.72 of this mob's height lowered by
            // 0.45 of the passenger's height; shoulderCarriesPlayers lets a subclass return false
            // to fall back to the default placement.
            double rad = Math.toRadians(this.f_20883_);
            move.m_20372_(passenger, this.m_20185_() + Math.cos(rad) * 0.4,
                    this.m_20186_() + this.m_20206_() * 0.72 - passenger.m_20206_() * 0.45,
                    this.m_20189_() + Math.sin(rad) * 0.4);
            return;
        }
        super.m_19956_(passenger, move);
    }

    // Переносимый моб держится у плеча несущего без физики; далеко ушедший несущий теряется
    private void tickCarried() {
        int id = this.getCarrierId();
        // With no carrier, collision is restored once and only when this method had disabled it.
        if (id < 0) {
            if (this.carriedNoPhys) {
                this.carriedNoPhys = false;
                this.f_19794_ = false;
            }
            return;
        }
        LivingEntity le = this.carrier();
        // m_20280_ over 100.0 counts as too far; such a carrier is dropped the same way as a
        // missing one.
        if (le != null && !(this.m_20280_(le) > 100.0)) {
            this.f_19794_ = true;
            this.carriedNoPhys = true;
            if (!this.m_9236_().f_46443_) {
                // Navigation is stopped where f_46443_ is clear so the AI does not pull the mob
                // away from the carrier.
                this.m_21573_().m_26573_();
            }
            float yaw = le.f_20883_;
            double rad = Math.toRadians(yaw);
            double lx = Math.cos(rad) * 0.4;
            double lz = Math.sin(rad) * 0.4;
            // Position follows the carrier at 0.4 along its f_20883_ and 0.72 of its height;
            // motion is zeroed and every yaw field copies the carrier so the body does not turn
            // against it.
            this.m_6034_(le.m_20185_() + lx, le.m_20186_() + le.m_20206_() * 0.72, le.m_20189_() + lz);
            this.m_20256_(Vec3.f_82478_);
            this.m_146922_(yaw);
            this.f_20883_ = yaw;
            this.f_20884_ = yaw;
            this.f_19859_ = yaw;
            // f_19789_ is reset each tick so the carried mob builds up no value there.
            this.f_19789_ = 0.0F;
            return;
        }
        if (!this.m_9236_().f_46443_) {
            // Only the side with f_46443_ clear drops the carrier link, through setCarrierId so
            // collision is restored too.
            this.setCarrierId(-1);
        }
    }

    @Override
    public boolean m_6094_() {
        // While carried (carrier id not negative), both this check and m_6087_ below return false
        // whatever the superclass says.
        return this.getCarrierId() < 0 && super.m_6094_();
    }

    @Override
    public boolean m_6087_() {
        return this.getCarrierId() < 0 && super.m_6087_();
    }

    public boolean mayConjureItems() {
        // Only mobs without an owner may have items created for them.
        return this.getOwnerUUID().isEmpty();
    }

    /** Однократно наполняет личный инвентарь ничейного моба: каты по роли, аптечка, хлеб. */
    public void seedLootIfNeeded() {
        if (this.lootSeeded || this.m_9236_().f_46443_) return;
        // The flag is set before the owner check, so an owned mob is marked seeded without getting
        // loot and will not roll later.
        this.lootSeeded = true;
        if (!this.mayConjureItems()) return;
        RandomSource rng = this.f_19796_;
        SimpleContainer inv = this.getPersonalInventory();
        int kats;
        switch (this.brain().role()) {
            case TRADER:
                // Traders get a base of 40 kats plus m_188503_(120), citizens and wanderers 5 plus
                // m_188503_(30), every other role 10 plus m_188503_(50).
                kats = 40 + rng.m_188503_(120);
                break;
            case CITIZEN:
            case WANDERER:
                kats = 5 + rng.m_188503_(30);
                break;
            default:
                kats = 10 + rng.m_188503_(50);
                break;
        }
        addLoot(inv, KatPouchItem.of(KenshiItems.KAT_POUCH, kats));
        if (rng.m_188501_() < 0.85F) {
            // Robots get a repair kit instead of a first-aid kit, with the kind chosen by the race
            // profile.
            ItemStack kit = this.raceProfile().isRobot() ? new ItemStack(KenshiItems.REPAIR_KIT.get())
                    : new ItemStack(KenshiItems.BASIC_FIRST_AID_KIT.get());
            // The kit starts damaged by a roll bounded by three quarters of m_41776_, using
            // integer division, e.g. 100 gives a bound of 75.
            kit.m_41721_(rng.m_188503_(kit.m_41776_() * 3 / 4));
            addLoot(inv, kit);
        }
        if (rng.m_188501_() < 0.4F) {
            addLoot(inv, new ItemStack(Items.f_42406_, 1 + rng.m_188503_(2)));
        }
    }

    /** Возвращает оружие, убранное на время осады; с арбалетом в руке не возвращает. */
    public boolean reclaimStowedWeapon() {
        ItemStack stowed = this.siege().preSiegeWeapon();
        // Returns false when nothing is stowed or when the main hand holds a CrossbowItem; the
        // stowed weapon is then kept.
        if (stowed != null && !stowed.m_41619_()) {
            if (this.m_21205_().m_41720_() instanceof CrossbowItem) {
                return false;
            }
            // The stowed slot is cleared before the weapon is placed, so it is not held in two
            // places.
            this.siege().preSiegeWeapon(ItemStack.f_41583_);
            if (this.m_21205_().m_41619_()) {
                this.m_8061_(EquipmentSlot.MAINHAND, stowed);
            } else {
                // With the main hand busy, the weapon goes into the personal inventory, any
                // leftover is dropped, and equipBestFromInventory then picks what to hold.
                ItemStack left = this.getPersonalInventory().m_19173_(stowed);
                if (!left.m_41619_()) {
                    this.m_19983_(left);
                }
                this.equipBestFromInventory();
            }
            return true;
        }
        return false;
    }

    @Override
    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {

        if (!this.m_9236_().f_46443_) {
            // Runs before the superclass drops, and only where f_46443_ is clear.
            ElytraGear.lowerRocket(this);
        }
        super.m_7472_(source, looting, recentlyHit);
        if (this.m_9236_().f_46443_) return;

        // Seeding comes before the inventory is emptied, so an unowned mob that was never looted
        // drops its generated loot.
        this.seedLootIfNeeded();


        // Only owned mobs drop their worn equipment; each slot drops a copy and is then emptied.
        if (this.getOwnerUUID().isPresent()) {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack worn = this.m_6844_(slot);
                if (!worn.m_41619_()) {
                    this.m_19983_(worn.m_41777_());
                    this.m_8061_(slot, ItemStack.f_41583_);
                }
            }
        }
        // The null check skips a container that was never created; each slot is removed as it is
        // dropped.
        if (this.personalInventory != null) {
            for (int i = 0; i < this.personalInventory.m_6643_(); i++) {
                ItemStack s = this.personalInventory.m_8016_(i);
                if (!s.m_41619_()) this.m_19983_(s);
            }
        }
        ItemStack stowed = this.siege().preSiegeWeapon();
        if (stowed != null && !stowed.m_41619_()) {
            // The stowed siege weapon drops as a copy, and the stowed slot is then cleared.
            this.m_19983_(stowed.m_41777_());
            this.siege().preSiegeWeapon(ItemStack.f_41583_);
        }
    }

    private static void addLoot(SimpleContainer inv, ItemStack stack) {
        // Places the whole stack into the first empty slot and stops; if every slot is taken, the
        // stack is not stored.
        for (int i = 0; i < inv.m_6643_() && !stack.m_41619_(); i++) {
            if (inv.m_8020_(i).m_41619_()) {
                inv.m_6836_(i, stack);

                return;
            }
        }
    }


    /**
     * Returns false when no slot is empty, leaving the caller to handle the stack; items are never
     * merged into partly filled slots.
     */
    public boolean stashLoot(ItemStack stack) {
        SimpleContainer inv = this.getPersonalInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (inv.m_8020_(i).m_41619_()) {


                inv.m_6836_(i, stack );
                return true;
            }
        }
        return false;
    }

    public boolean m_21531_() { return true; }
}
