package com.alvidor.animal;

import com.alvidor.carry.CarryIndex;
import com.alvidor.carry.CarryLoad;
import com.alvidor.combat.limb.LimbCarrier;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbTick;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.entity.HungerComponent;
import com.alvidor.skills.KenshiSkill;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/**
 * The per-instance body of a {@link KenshiAnimalEntity}: growth, age, limbs, hunger,
 * loot and death.
 */
public final class AnimalBody {

    /** Minecraft ticks per in-game day. */
    private static final long DAY = 24000L;

    private final Mob mob;
    private final EntityDataAccessor<CompoundTag> data;
    private final EntityDataAccessor<Float> growthData;
    private final EntityDataAccessor<Integer> carrierData;

    public final HungerComponent hunger = new HungerComponent();

    private LimbHealthData limbs;

    /**
     * Half of Long.MIN_VALUE keeps the subtraction in canRegen from overflowing, and lets
     * regeneration happen before any hit.
     */
    private long lastHitTick = Long.MIN_VALUE / 2;

    private long age;       // server only

    private int shownDay = -1;

    public AnimalBody(Mob mob, EntityDataAccessor<CompoundTag> data, EntityDataAccessor<Float> growthData,
            EntityDataAccessor<Integer> carrierData) {
        this.mob = mob;
        this.data = data;
        this.growthData = growthData;
        this.carrierData = carrierData;
    }

    public int carrierId() {
        return mob.m_20088_().m_135370_(carrierData);
    }

    private int carrierMirror = -1;

    void carrierSynced() {
        int now = carrierId();
        CarryIndex.moved(mob, carrierMirror, now);
        carrierMirror = now;
    }

    /** Sets the entity carrying this animal; a negative id means none. */
    public void setCarrierId(int id) {
        // Setting the same id again is a no-op, so carrierChanged fires only on a real change.
        int old = carrierId();
        if (old == id) {
            return;
        }
        mob.m_20088_().m_135381_(carrierData, id);
        CarryLoad.carrierChanged(mob, old, id);
        if (id < 0) {
            mob.f_19794_ = false;
        }
    }


    private AnimalSpecies species() {
        return ((KenshiAnimalEntity) mob).species();
    }

    /** 0 (newborn) … 1 (full growth), synced to the client. */
    public float growth() {
        return mob.m_20088_().m_135370_(growthData);
    }

    /** The uniform scale for the current growth. */
    public float kenshiScale() {
        AnimalSpecies s = species();
        // Growth 0.5 between a scaleMin of 0.4 and a scaleMax of 1.0 gives 0.7.
        return Mth.m_14179_(growth(), s.scaleMin, s.scaleMax);
    }

    /** How much of its full strength this animal brings at its current growth. */
    public float vigour() {
        // A newborn brings 0.35 of full strength, a half-grown animal 0.675 and a fully grown one
        // 1.0.
        return 0.35f + 0.65f * growth();
    }

    /** Sets the age directly, in days. */
    public void setAgeDays(double days) {
        // The tick count is truncated; 1.5 days is 36000 ticks.
        age = (long) (days * DAY);
        updateGrowth(true);
    }

    public void refresh() {
        updateGrowth(true);
    }

    /**
     * Recomputes growth from age, then rescales the limbs and attack damage. Without
     * {@code force}, changes under 0.01 are skipped and only a new day triggers a sync.
     */
    private void updateGrowth(boolean force) {
        AnimalSpecies s = species();
        // Growth is age over lifespan in ticks. A 10-day lifespan at 60000 ticks of age gives
        // 0.25.
        float g = (float) Mth.m_14008_(age / (s.lifespan * (float) DAY), 0.0, 1.0);
        float old = mob.m_20088_().m_135370_(growthData);
        boolean newDay = (int) (age / DAY) != shownDay;
        // Without force, a change under 0.01 waits. For a 10-day lifespan that is about 2400
        // ticks.
        if (!force && Math.abs(g - old) < 0.01f) {
            if (newDay) {
                sync();
            }
            return;
        }
        mob.m_20088_().m_135381_(growthData, g);
        mob.m_6210_();
        LimbHealthData l = get();
        l.rescaleMaxHp(fresh());
        set(l);
        refreshAttack();
    }

    /** Resets the attack damage from species, vigour and keep multipliers. */
    void refreshAttack() {
        AttributeInstance dmg = mob.m_21051_(Attributes.f_22281_);
        if (dmg == null) {
            return;
        }
        KenshiAnimalEntity a = (KenshiAnimalEntity) mob;
        AnimalKeep k = a.keep();
        float mult = k == null ? 1f : k.pedigreeMult() * k.combatMult();
        dmg.m_22100_(species().attackDamage() * vigour() * mult);
    }

    /** Skill level from the species, pedigree, training and vigour. */
    public int skill(KenshiSkill k) {
        AnimalSpecies s = species();
        final int base = switch (k) {
            case STRENGTH -> s.strength;
            case MELEE_ATTACK, MELEE_DEFENCE, TOUGHNESS, MARTIAL_ARTS, PERCEPTION -> s.combat;
            default -> 0;
        };

        AnimalKeep keep = ((KenshiAnimalEntity) mob).keep();
        if (keep == null) {
            return Math.round(base * vigour());
        }
        // Training is added only to skills the species has. Base 20, pedigree 1.2, trained 5 and
        // vigour 0.675 give round(29 * 0.675) = 20.
        return Math.round((keep.pedigreeMult() * base
                + (base > 0 ? keep.trained(k) : 0)) * vigour());
    }

    /** Healthy limbs for this species at the current growth and sturdiness. */
    public LimbHealthData fresh() {
        AnimalSpecies s = species();
        // A newborn gets 40% of the full limb health; fully grown, 100%, scaled further by hpMult
        // and sturdiness.
        float k = s.hpMult * ((KenshiAnimalEntity) mob).sturdiness() * (0.4f + 0.6f * growth());
        float[] max = new float[LimbType.values().length];
        max[LimbType.HEAD.ordinal()] = s.hpHead * k;
        max[LimbType.CHEST.ordinal()] = s.hpChest * k;
        max[LimbType.STOMACH.ordinal()] = s.hpStomach * k;
        max[LimbType.LEFT_ARM.ordinal()] = s.hpArm * k;
        max[LimbType.RIGHT_ARM.ordinal()] = s.hpArm * k;
        max[LimbType.LEFT_LEG.ordinal()] = s.hpLeg * k;
        max[LimbType.RIGHT_LEG.ordinal()] = s.hpLeg * k;
        return LimbHealthData.perPart(max, maxBlood());
    }


    public float maxBlood() {
        AnimalSpecies s = species();
        return Mth.m_14179_(growth(), s.minBlood, s.maxBlood);
    }

    /** Age in days — server truth, synced to the client. */
    public float ageDays() {
        if (!mob.m_9236_().m_5776_()) {
            return (float) (age / (double) DAY);
        }
        return mob.m_20088_().m_135370_(data).m_128457_("KenshiAgeDays");
    }

    /** The growth stage, 0 to 4; the last stage is past five times the lifespan. */
    public int stage() {
        float g = growth();
        float d = ageDays();
        if (g < 0.33f) {
            return 0;
        }
        if (g < 0.75f) {
            return 1;
        }
        if (g < 1f) {
            return 2;
        }
        // Stage 4 needs full growth and an age past five lifespans.
        return d > species().lifespan * 5.0f ? 4 : 3;
    }

    public LimbHealthData get() {
        if (mob.m_9236_().m_5776_()) {
            CompoundTag t = mob.m_20088_().m_135370_(data);
            // Until the first sync arrives, the client shows healthy limbs.
            return t.m_128456_() ? fresh() : LimbHealthData.fromNbt(t);
        }
        if (limbs == null) {
            limbs = fresh();
        }
        // Animal limbs are never severed.
        limbs.setNoSever(true);
        return limbs;
    }

    /** Whether the client has received synced body data. */
    public boolean hasClientData() {
        return !mob.m_20088_().m_135370_(data).m_128456_();
    }

    public void set(LimbHealthData l) {
        l.setNoSever(true);
        limbs = l;
        // Every set is written to the synced tag, so the client sees each change.
        mob.m_20088_().m_135381_(data, tagged(l));
    }

    public void sync() {
        if (limbs != null) {
            mob.m_20088_().m_135381_(data, tagged(limbs));
        }
    }

    private CompoundTag tagged(LimbHealthData l) {
        CompoundTag t = l.toSyncNbt();
        // Age, hunger and keep data ride along with the limbs to reach the client.
        t.m_128350_("KenshiAgeDays", (float) (age / (double) DAY));
        // Every sync resets these markers, so the new-day check in updateGrowth and
        // syncHungerIfChanged compare against what the client last got.
        shownDay = (int) (age / DAY);
        shownHunger = Math.round(hunger.value());
        t.m_128344_("KenshiHunger", (byte) shownHunger);
        AnimalKeep keep = ((KenshiAnimalEntity) mob).keep();
        if (keep != null) {
            keep.writeSync(t);
        }
        return t;
    }

    /** The hunger value last synced. */
    private int shownHunger = -1;

    /** Syncs when the rounded hunger differs from what was last synced. */
    void syncHungerIfChanged() {
        if (Math.round(hunger.value()) != shownHunger) {
            sync();
        }
    }

    /** The client's view of the keep data, or null before any sync. */
    @Nullable
    public AnimalKeep.ClientView clientKeep() {
        CompoundTag t = mob.m_20088_().m_135370_(data);
        return t.m_128456_() ? null : AnimalKeep.client((KenshiAnimalEntity) mob, t);
    }

    /** Hunger as shown; 100 on the client until synced. */
    public int clientHunger() {
        if (!mob.m_9236_().m_5776_()) {
            return Math.round(hunger.value());
        }
        CompoundTag t = mob.m_20088_().m_135370_(data);
        return t.m_128441_("KenshiHunger") ? t.m_128445_("KenshiHunger") : 100;
    }

    public boolean knockedOut() {
        return get().isKnockedOut(skill(KenshiSkill.TOUGHNESS));
    }

    /** Records the game time of the latest hit. */
    public void markHit() {
        lastHitTick = mob.m_9236_().m_46467_();
    }

    /** Regeneration is allowed 600 ticks after the last hit. */
    public boolean canRegen() {
        // Strictly more than 600 ticks (30 seconds) must have passed.
        return mob.m_9236_().m_46467_() - lastHitTick > 600L;
    }

    /**
     * Server-side tick: ages the body, refreshes growth every 100 ticks and runs hunger
     * and limbs once a second. Returns the limb tick's result.
     */
    public boolean tick(LimbCarrier carrier) {
        if (mob.m_9236_().m_5776_()) {
            return false;
        }
        age++;
        // Age moves every server tick; growth catches up at most 100 ticks late.
        if (mob.f_19797_ % 100 == 0) {
            updateGrowth(false);
        }
        if (mob.f_19797_ % 20 != 0) {
            return false;
        }
        AnimalHunger.tick(mob, (KenshiAnimalEntity) mob);
        return LimbTick.tick(carrier);
    }

    // -------------------------------------------------------------- loot & death

    /**
     * The animal's loot. Taking anything out of it while the animal is still alive
     * kills it.
     */
    private final SimpleContainer loot = new SimpleContainer(27) {
        @Override
        public ItemStack m_7407_(int slot, int n) {
            taken();
            return super.m_7407_(slot, n);
        }

        @Override
        public ItemStack m_8016_(int slot) {
            taken();
            return super.m_8016_(slot);
        }

        // Removal through any path the two overrides miss shows up as a drop in the item count.
        // Rolling loot in only raises the count, so it never kills.
        @Override
        public void m_6596_() {
            super.m_6596_();
            int now = count();
            if (now < lootCount) {
                taken();
            }
            lootCount = now;
        }

        private int count() {
            int n = 0;
            for (int i = 0; i < m_6643_(); i++) {
                n += m_8020_(i).m_41613_();
            }
            return n;
        }
    };
    /**
     * Tracks the item count after the last change, so that a decrease can be detected.
     */
    private int lootCount;
    private boolean lootRolled;
    boolean corpseFast;
    boolean corpseSettled;

    public boolean corpseSettled() {
        return corpseSettled;
    }

    public SimpleContainer loot() {
        return loot;
    }

    public boolean lootRolled() {
        return lootRolled;
    }

    void markLootRolled() {
        lootRolled = true;
    }

    private void taken() {
        // Only a living animal on the server is killed, so taking from a corpse does nothing more.
        if (!mob.m_9236_().m_5776_() && mob.m_6084_()) {
            die();
        }
    }

    /** Rolls the mob's loot table into the container once, server side. */
    public void rollLootIfNeeded(ServerLevel sl) {
        if (lootRolled) {
            return;
        }
        // The flag is set before rolling, so the table is rolled at most once.
        lootRolled = true;
        LootTable table = sl.m_7654_().m_278653_().m_278676_(mob.m_5743_());
        LootParams params = new LootParams.Builder(sl)
                .m_287286_(LootContextParams.f_81455_, mob)
                .m_287286_(LootContextParams.f_81460_, mob.m_20182_())
                .m_287286_(LootContextParams.f_81457_, mob.m_269291_().m_269264_())
                .m_287235_(LootContextParamSets.f_81415_);
        table.m_287228_(params, s -> loot.m_19173_(s));
    }

    /** Kills the animal unless it is already dead. */
    public void die() {
        if (mob.m_21224_()) {
            return;
        }
        mob.m_21153_(0);
        mob.m_6667_(mob.m_9236_().m_269111_().m_287172_());
    }

    // --------------------------------------------------------------- persistence

    public void save(CompoundTag tag) {
        tag.m_128365_("KenshiLimbs", get().toNbt());
        tag.m_128356_("KenshiAge", age);
        tag.m_128365_("KenshiLoot", loot.m_7927_());
        tag.m_128379_("KenshiLootRolled", lootRolled);
        hunger.save(tag);
    }

    public void load(CompoundTag tag) {
        // Age is loaded first so that growth, and with it fresh(), is correct before the saved
        // limbs are rescaled.
        age = tag.m_128454_("KenshiAge");
        updateGrowth(true);
        if (tag.m_128441_("KenshiLimbs")) {
            LimbHealthData l = LimbHealthData.fromNbt(tag.m_128469_("KenshiLimbs"));
            // The saved limbs are brought to the maxima for the current growth.
            l.rescaleMaxHp(fresh());
            set(l);
        }
        if (tag.m_128441_("KenshiLoot")) {
            loot.m_7797_(tag.m_128437_("KenshiLoot", 10));
        }
        lootRolled = tag.m_128471_("KenshiLootRolled");
        hunger.load(tag);
    }

}
