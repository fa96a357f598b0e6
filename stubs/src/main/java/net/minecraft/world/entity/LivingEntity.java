// Stand-in for Minecraft's LivingEntity (host class; no registry serves Minecraft): an entity with health and attributes (taken from its kind's supplier in DefaultAttributes) and equipment and the status effects on it; its tick runs its air (lost with its eyes in water, drowning once it runs out), tells equipment changes, runs its effects down, runs its living step and, on the server, its AI step; it knows how high a fluid stands in its box (rising in water when told to jump).
package net.minecraft.world.entity;

public class LivingEntity extends Entity {
    private net.minecraft.world.entity.ai.attributes.AttributeMap attributes = new net.minecraft.world.entity.ai.attributes.AttributeMap();
    private float health;

    public LivingEntity() {}
    protected LivingEntity(net.minecraft.world.entity.EntityType a0, net.minecraft.world.level.Level a1) {
        super(a0, a1);
        this.attributes = new net.minecraft.world.entity.ai.attributes.AttributeMap(net.minecraft.world.entity.ai.attributes.DefaultAttributes.m_22297_(a0));
        this.health = m_21233_();
        m_274367_(0.6F);
    }
    public net.minecraft.world.entity.ai.attributes.AttributeInstance m_21051_(java.lang.Object a0) { return attributes.get((net.minecraft.world.entity.ai.attributes.Attribute) a0); }
    public boolean m_6084_() { return !m_213877_() && health > 0.0F; }
    public net.minecraft.world.entity.ai.attributes.AttributeMap m_21204_() { return attributes; }
    /**
     * Forge's hurt path: none for an entity invulnerable to the damage (m_6673_); the attack is posted on the game bus (LivingAttackEvent; cancelled, no harm).
     * A raised shield facing a blockable damage blocks it: Forge's ShieldBlockEvent is posted (cancelled, no block); its
     * blocked damage is taken off, the shield is worn when the event says so (m_7909_), a melee attacker is pushed back by
     * 0.5, and a blow blocked whole does no harm.
     * A hurt starts its invulnerable time (f_19802_) of 20 ticks, run down by its tick: within the second half of it, a new
     * damage counts only for what exceeds the last (f_20898_), with no knockback and no new hurt time. Else the entity that
     * caused it knocks it back by 0.4 (m_147240_); then the hurt and the damage (LivingHurtEvent, LivingDamageEvent),
     * whose handlers may change the amount or cancel; what is left comes off the health, and its hurt time (f_20916_) is
     * 10 ticks, run down by its tick; at none left the entity dies.
     */
    public boolean m_6469_(net.minecraft.world.damagesource.DamageSource a0, float a1) {
        if (m_6673_(a0) || m_21224_()) return false;
        net.minecraftforge.eventbus.api.IEventBus bus = net.minecraftforge.common.MinecraftForge.EVENT_BUS;
        if (bus.post(new net.minecraftforge.event.entity.living.LivingAttackEvent(this, a0, a1))) return false;
        if (a1 > 0.0F && blocksWithShield(a0)) {
            net.minecraftforge.event.entity.living.ShieldBlockEvent block = new net.minecraftforge.event.entity.living.ShieldBlockEvent(this, a0, a1);
            if (!bus.post(block)) {
                if (block.shieldTakesDamage()) m_7909_(a1);
                a1 -= block.getBlockedDamage();
                if (!a0.m_269533_(net.minecraft.tags.DamageTypeTags.f_268524_) && a0.m_7640_() instanceof LivingEntity by) by.m_147240_(0.5, m_20185_() - by.m_20185_(), m_20189_() - by.m_20189_());
                if (a1 <= 0.0F) return false;
            }
        }
        boolean again = f_19802_ > 10;
        if (again && a1 <= f_20898_) return false;
        float amount = again ? a1 - f_20898_ : a1;
        f_20898_ = a1;
        if (!again) f_19802_ = 20;
        if (!again && a0.m_7639_() != null) m_147240_(0.4, a0.m_7639_().m_20185_() - m_20185_(), a0.m_7639_().m_20189_() - m_20189_());
        net.minecraftforge.event.entity.living.LivingHurtEvent hurt = new net.minecraftforge.event.entity.living.LivingHurtEvent(this, a0, amount);
        if (bus.post(hurt)) return false;
        if (hurt.getAmount() <= 0.0F) return true;
        net.minecraftforge.event.entity.living.LivingDamageEvent damage = new net.minecraftforge.event.entity.living.LivingDamageEvent(this, a0, hurt.getAmount());
        if (bus.post(damage)) return false;
        if (a0.m_7639_() instanceof LivingEntity by) { lastHurtByMob = by; lastHurtByMobTimestamp = f_19797_; }
        if (!again) { f_20917_ = 10; f_20916_ = f_20917_; }
        m_21153_(health - damage.getAmount());
        if (m_21224_()) m_6667_(a0);
        return true;
    }
    /**
     * causeFallDamage: Forge's LivingFallEvent is posted (cancelled, no harm; its handlers may change the distance
     * and the multiplier), then it is hurt by the blocks fallen past the first three, times the multiplier, rounded
     * up; true when that hurt it at all.
     */
    public boolean m_142535_(float a0, float a1, net.minecraft.world.damagesource.DamageSource a2) {
        net.minecraftforge.event.entity.living.LivingFallEvent fall = new net.minecraftforge.event.entity.living.LivingFallEvent(this, a0, a1);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(fall)) return false;
        int damage = (int) Math.ceil((fall.getDistance() - 3.0F) * fall.getDamageMultiplier());
        if (damage <= 0) return false;
        m_6469_(a2, damage);
        return true;
    }
    /* members written from the mod's callers */
    public float f_20885_;
    public net.minecraft.world.InteractionHand f_20912_;
    public net.minecraft.world.entity.WalkAnimationState f_267362_ = new net.minecraft.world.entity.WalkAnimationState();
    public int f_20916_;
    public int f_20917_;
    public boolean f_20911_;
    public int f_20913_;
    public float f_20921_;
    public float f_20884_;
    public int f_20919_;
    public float f_20886_;
    public int f_19802_;
    public float f_20898_;
    public float f_19787_;
    /** getY(scale): the height that share of the box up from its feet. */
    public double m_20227_(double a0) { return m_20186_() + m_20206_() * a0; }
    public boolean isMultipartEntity() { return false; }
    public net.minecraft.world.entity.Entity[] getParts() { return null; }
    public net.minecraft.world.item.ItemStack m_21205_() { return m_6844_(net.minecraft.world.entity.EquipmentSlot.MAINHAND); }
    public boolean m_6147_() { return false; }
    /** isPushable: while alive, not a spectator and not climbing. */
    public boolean m_6094_() { return m_6084_() && !m_5833_() && !m_6147_(); }
    /** getMainArm: the right, unless a kind says otherwise. */
    public net.minecraft.world.entity.HumanoidArm m_5737_() { return net.minecraft.world.entity.HumanoidArm.RIGHT; }
    /** isSleeping: while it has a sleeping position. */
    public boolean m_5803_() { return sleepingPos != null; }
    // Where it sleeps (null while awake).
    private net.minecraft.core.BlockPos sleepingPos;
    /** The pose: sleeping while it sleeps, else the pose set. */
    public net.minecraft.world.entity.Pose m_20089_() { return sleepingPos != null ? net.minecraft.world.entity.Pose.SLEEPING : super.m_20089_(); }
    public boolean m_6047_() { return false; }
    /** setSprinting: while it sprints its movement speed is three tenths more. */
    public void m_6858_(boolean a0) {
        m_20115_(3, a0);
        net.minecraft.world.entity.ai.attributes.AttributeInstance speed = m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_);
        if (speed == null) return;
        speed.m_22120_(SPRINTING);
        if (a0) speed.m_22118_(new net.minecraft.world.entity.ai.attributes.AttributeModifier(SPRINTING, "Sprinting speed boost", 0.3, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.MULTIPLY_TOTAL));
    }
    private static final java.util.UUID SPRINTING = java.util.UUID.nameUUIDFromBytes("sprinting speed boost".getBytes(java.nio.charset.StandardCharsets.UTF_8));
    public float m_21223_() { return health; }
    public float m_21233_() { return (float) m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_); }
    /** How many arrows stick in it. */
    public int m_21234_() { return arrowCount; }
    private int arrowCount;
    /** isFallFlying: gliding on wings (shared flag 7). */
    public boolean m_21255_() { return m_20291_(7); }
    // The ticks it has glided.
    private int fallFlyTicks;
    /**
     * updateFallFlying: one gliding goes on while it is in the air, rides nothing and what it wears on its chest lets it
     * fly and takes the tick of flight (canElytraFly, elytraFlightTick); else it stops gliding.
     */
    private void updateFallFlying() {
        boolean flying = m_20291_(7);
        if (flying && !m_20096_() && !m_20159_()) {
            net.minecraft.world.item.ItemStack chest = m_6844_(net.minecraft.world.entity.EquipmentSlot.CHEST);
            flying = chest.canElytraFly(this) && chest.elytraFlightTick(this, fallFlyTicks);
        } else flying = false;
        if (!m_9236_().m_5776_()) m_20115_(7, flying);
        fallFlyTicks = m_21255_() ? fallFlyTicks + 1 : 0;
    }
    public float m_21256_() { return 0.0F; }
    public float m_20998_(float a0) { return 0.0F; }
    public boolean m_6067_() { return false; }
    /** The living entity that last hurt this one. */
    public net.minecraft.world.entity.LivingEntity m_21188_() { return lastHurtByMob; }
    private net.minecraft.world.entity.LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    /** setLastHurtByMob: the living entity that hurt it, at this tick. */
    public void m_6703_(net.minecraft.world.entity.LivingEntity a0) {
        lastHurtByMob = a0;
        lastHurtByMobTimestamp = f_19797_;
    }
    public net.minecraft.world.item.ItemStack m_21206_() { return m_6844_(net.minecraft.world.entity.EquipmentSlot.OFFHAND); }
    /** spawnAtLocation: the stack falls where the entity stands (while it dies, into its drops), picked up after the default delay. */
    public void m_19983_(net.minecraft.world.item.ItemStack a0) {
        if (a0 == null || a0.m_41619_() || m_9236_() == null) return;
        net.minecraft.world.entity.item.ItemEntity drop = new net.minecraft.world.entity.item.ItemEntity(m_9236_(), m_20185_(), m_20186_(), m_20189_(), a0);
        drop.m_32060_();
        if (capturedDrops != null) capturedDrops.add(drop);
        else m_9236_().m_7967_(drop);
    }
    // The drops gathered while the entity dies.
    private java.util.List<net.minecraft.world.entity.item.ItemEntity> capturedDrops;

    /** kill: hurt by Float.MAX_VALUE with the generic kill damage (which bypasses invulnerability). */
    public void m_6074_() { m_6469_(m_269291_().m_287172_(), Float.MAX_VALUE); }
    /** The tick count at which the last living attacker hurt it. */
    public int m_21213_() { return lastHurtByMobTimestamp; }
    /** getBlockY: the block row its feet are in. */
    public int m_146904_() { return (int) Math.floor(m_20186_()); }
    /** knockback: Forge's knock-back event (a cancel stops it, a listener may change the strength), less the knockback resistance, pushes away from x, z (up too on the ground). */
    public void m_147240_(double a0, double a1, double a2) {
        net.minecraftforge.event.entity.living.LivingKnockBackEvent e = new net.minecraftforge.event.entity.living.LivingKnockBackEvent(this, (float) a0, a1, a2);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(e)) return;
        double s = e.getStrength() * (1.0 - m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22278_));
        if (s <= 0.0) return;
        f_19812_ = true;
        net.minecraft.world.phys.Vec3 v = m_20184_(), push = new net.minecraft.world.phys.Vec3(e.getRatioX(), 0.0, e.getRatioZ()).m_82541_().m_82490_(s);
        m_20256_(new net.minecraft.world.phys.Vec3(v.f_82479_ / 2.0 - push.f_82479_, m_20096_() ? Math.min(0.4, v.f_82480_ / 2.0 + s) : v.f_82480_, v.f_82481_ / 2.0 - push.f_82481_));
    }
    public boolean m_21224_() { return health <= 0.0F; }
    public float m_264297_() { return 0.0F; }
    /** getYHeadRot and setYHeadRot: the head's yaw. */
    public float m_6080_() { return f_20885_; }
    public void m_5616_(float a0) { f_20885_ = a0; }
    /** setYBodyRot: the body's yaw. */
    public void m_5618_(float a0) { f_20883_ = a0; }
    /** canBeSeenAsEnemy: not invulnerable, alive and no spectator. */
    public boolean m_142066_() { return !m_20147_() && m_6084_() && !m_5833_(); }
    /** getSleepingPos. */
    public java.util.Optional<net.minecraft.core.BlockPos> m_21257_() { return java.util.Optional.ofNullable(sleepingPos); }
    /** getLastHurtMob: the living entity it last hurt. */
    public net.minecraft.world.entity.LivingEntity m_21214_() { return lastHurtMob; }
    private net.minecraft.world.entity.LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    public void m_5634_(float a0) { if (health > 0.0F) m_21153_(health + a0); }
    /** Whether it has a custom name. */
    public boolean m_8077_() { return customName != null; }
    /** Its custom name, or null. */
    public net.minecraft.network.chat.Component m_7770_() { return customName; }
    private net.minecraft.network.chat.Component customName;
    /** Its name: the custom name where it has one. */
    public net.minecraft.network.chat.Component m_7755_() { return customName != null ? customName : super.m_7755_(); }
    public boolean m_20145_() { return false; }
    public net.minecraft.world.entity.EntityType<?> getType() { return null; }
    public float m_5675_(float a0) { return 0.0F; }
    public int m_5686_(float a0) { return 0; }
    /** getFluidJumpThreshold: 0.4, or 0 when its eyes sit lower than that. */
    public double m_20204_() { return m_20192_() < 0.4 ? 0.0 : 0.4; }
    public boolean m_20143_() { return false; }
    /** The tick count at which it last hurt a living entity. */
    public int m_21215_() { return lastHurtMobTimestamp; }
    public void m_21153_(float a0) { health = Math.max(0.0F, Math.min(a0, m_21233_())); }
    /** Whether the entity can be picked (hit by a blade or a look): a living one can while it is in the level (the mod's beasts refuse while carried). */
    public boolean m_6087_() { return !m_213877_(); }
    /** Line of sight: the other is in the same level, and no block with a collision shape lies on the line between the two eyes (tested every quarter block). */
    public boolean m_142582_(net.minecraft.world.entity.Entity a0) {
        if (a0 == null || a0.m_9236_() != m_9236_() || m_9236_() == null) return false;
        net.minecraft.world.phys.Vec3 from = m_146892_(), to = a0.m_146892_();
        double dx = to.f_82479_ - from.f_82479_, dy = to.f_82480_ - from.f_82480_, dz = to.f_82481_ - from.f_82481_;
        int steps = (int) Math.ceil(Math.sqrt(dx * dx + dy * dy + dz * dz) * 4);
        for (int i = 1; i < steps; i++) {
            double t = (double) i / steps;
            net.minecraft.core.BlockPos p = net.minecraft.core.BlockPos.m_274561_(from.f_82479_ + dx * t, from.f_82480_ + dy * t, from.f_82481_ + dz * t);
            if (!m_9236_().m_8055_(p).m_60812_(m_9236_(), p).m_83281_()) return false;
        }
        return true;
    }
    /** setLastHurtMob: the living entity it hurt (none for another), at this tick. */
    public void m_21335_(net.minecraft.world.entity.Entity a0) {
        lastHurtMob = a0 instanceof LivingEntity l ? l : null;
        lastHurtMobTimestamp = f_19797_;
    }
    public void m_19970_(net.minecraft.world.entity.LivingEntity a0, net.minecraft.world.entity.Entity a1) {}
    public net.minecraft.sounds.SoundSource m_5720_() { return null; }
    /** getArmorSlots: what is worn, feet to head. */
    public java.util.List<net.minecraft.world.item.ItemStack> m_6168_() {
        return java.util.List.of(m_6844_(net.minecraft.world.entity.EquipmentSlot.FEET), m_6844_(net.minecraft.world.entity.EquipmentSlot.LEGS),
                m_6844_(net.minecraft.world.entity.EquipmentSlot.CHEST), m_6844_(net.minecraft.world.entity.EquipmentSlot.HEAD));
    }
    public float m_6100_() { return 0.0F; }
    /** Saves as an entity does, with its custom name. */
    public net.minecraft.nbt.CompoundTag m_20240_(net.minecraft.nbt.CompoundTag a0) {
        if (customName != null) a0.m_128359_("CustomName", customName.getString());
        return super.m_20240_(a0);
    }
    /** Loads as an entity does, with its custom name. */
    public void m_20258_(net.minecraft.nbt.CompoundTag a0) {
        if (a0.m_128441_("CustomName")) customName = net.minecraft.network.chat.Component.m_237113_(a0.m_128461_("CustomName"));
        super.m_20258_(a0);
    }
    /** Sets the custom name (null clears it). */
    public void m_6593_(net.minecraft.network.chat.Component a0) { customName = a0; }
    public void m_20340_(boolean a0) {}
    public void m_21317_(int a0) { arrowCount = a0; }
    public boolean m_20984_(double a0, int a1, double a2, boolean a3) { return false; }
    /** The damage sources of the entity's level. */
    public net.minecraft.world.damagesource.DamageSources m_269291_() { return m_9236_().m_269111_(); }
    public boolean m_6144_() { return false; }
    /** getArmorValue: the armour attribute, with the defence of each armour piece worn (the host adds those as the attribute's modifiers). */
    public int m_21230_() {
        double armour = m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22284_);
        for (net.minecraft.world.entity.EquipmentSlot slot : net.minecraft.world.entity.EquipmentSlot.values())
            if (m_6844_(slot).m_41720_() instanceof net.minecraft.world.item.ArmorItem a && a.m_40402_() == slot) armour += a.m_40404_();
        return (int) Math.floor(armour);
    }
    /** isControlledByLocalInstance: one a player steers is moved by her client (the single player's shares the server's entities). */
    public boolean m_6109_() { return m_6688_() instanceof net.minecraft.world.entity.player.Player; }
    // The worn and held stacks, by slot (empty where nothing was put).
    private final java.util.Map<net.minecraft.world.entity.EquipmentSlot, net.minecraft.world.item.ItemStack> equipment = new java.util.EnumMap<>(net.minecraft.world.entity.EquipmentSlot.class);
    public net.minecraft.world.item.ItemStack m_6844_(net.minecraft.world.entity.EquipmentSlot a0) { return equipment.getOrDefault(a0, net.minecraft.world.item.ItemStack.f_41583_); }
    public void m_8061_(net.minecraft.world.entity.EquipmentSlot a0, net.minecraft.world.item.ItemStack a1) { equipment.put(a0, a1 == null ? net.minecraft.world.item.ItemStack.f_41583_ : a1); }
    public void m_5496_(net.minecraft.sounds.SoundEvent a0, float a1, java.lang.Object a2) {}
    public void m_20874_(boolean a0) {}
    public void m_146762_(int a0) {}
    public net.minecraft.world.item.ItemStack m_32055_() { return null; }
    public double m_21133_(java.lang.Object a0) { net.minecraft.world.entity.ai.attributes.AttributeInstance i = m_21051_(a0); return i == null ? 0.0 : i.m_22135_(); }
    /** The stack in the hand: the main-hand or the offhand slot's. */
    public net.minecraft.world.item.ItemStack m_21120_(net.minecraft.world.InteractionHand a0) { return m_6844_(a0 == net.minecraft.world.InteractionHand.MAIN_HAND ? net.minecraft.world.entity.EquipmentSlot.MAINHAND : net.minecraft.world.entity.EquipmentSlot.OFFHAND); }
    /** Puts the stack in the hand's slot. */
    public void m_21008_(net.minecraft.world.InteractionHand a0, net.minecraft.world.item.ItemStack a1) { m_8061_(a0 == net.minecraft.world.InteractionHand.MAIN_HAND ? net.minecraft.world.entity.EquipmentSlot.MAINHAND : net.minecraft.world.entity.EquipmentSlot.OFFHAND, a1); }

    public double getX() { return m_20185_(); }
    public double getZ() { return m_20189_(); }
    /** getFluidHeight: how high a fluid of the tag stands above the bottom of its box, the most over the blocks the box touches (0: none). */
    public double m_204036_(java.lang.Object a0) {
        net.minecraft.world.level.Level level = m_9236_();
        if (level == null) return 0.0;
        net.minecraft.world.phys.AABB box = m_20191_().m_82406_(0.001);
        double most = 0.0;
        for (int bx = (int) Math.floor(box.f_82288_); bx < Math.ceil(box.f_82291_); bx++)
            for (int by = (int) Math.floor(box.f_82289_); by < Math.ceil(box.f_82292_); by++)
                for (int bz = (int) Math.floor(box.f_82290_); bz < Math.ceil(box.f_82293_); bz++) {
                    net.minecraft.core.BlockPos at = new net.minecraft.core.BlockPos(bx, by, bz);
                    net.minecraft.world.level.material.FluidState fluid = level.m_6425_(at);
                    if (fluid.m_205070_(a0)) most = Math.max(most, by + fluid.m_76155_(level, at) - box.f_82289_);
                }
        return most;
    }
    public void m_21011_(net.minecraft.world.InteractionHand a0, boolean a1) {}
    public void m_6674_(net.minecraft.world.InteractionHand a0) {}
    public void m_21166_(net.minecraft.world.entity.EquipmentSlot a0) {}
    public void m_21190_(net.minecraft.world.InteractionHand a0) {}
    /** The cost malus of a path type for this mob (getPathfindingMalus): the type's own. */
    public float m_21439_(net.minecraft.world.level.pathfinder.BlockPathTypes a0) { return a0.m_77124_(); }
    public net.minecraft.world.entity.SpawnGroupData m_6518_(net.minecraft.world.level.ServerLevelAccessor a0, net.minecraft.world.DifficultyInstance a1, net.minecraft.world.entity.MobSpawnType a2, net.minecraft.world.entity.SpawnGroupData a3, net.minecraft.nbt.CompoundTag a4) { return null; }
    public void m_21557_(boolean a0) {}
    /** isEffectiveAi: the server runs its AI and moves it. */
    public boolean m_21515_() { return !m_9236_().m_5776_(); }
    // The effects on it, by effect.
    private final java.util.Map<net.minecraft.world.effect.MobEffect, net.minecraft.world.effect.MobEffectInstance> effects = new java.util.LinkedHashMap<>();
    /**
     * addEffect: the effect is kept until its duration runs out; one it already has stays unless the new one is stronger, or as
     * strong and lasts longer. While it is on, the attributes it changes are changed by its level.
     */
    public void m_7292_(net.minecraft.world.effect.MobEffectInstance a0) {
        net.minecraft.world.effect.MobEffectInstance had = effects.get(a0.m_19544_());
        if (had == null || a0.m_19564_() > had.m_19564_() || a0.m_19564_() == had.m_19564_() && (a0.m_267577_() || !had.m_267577_() && a0.m_19557_() > had.m_19557_())) {
            effects.put(a0.m_19544_(), a0);
            effectModifiers(a0, true);
        }
    }
    // The effect's attribute modifiers put on (their amount times its level) or taken off.
    private void effectModifiers(net.minecraft.world.effect.MobEffectInstance e, boolean on) {
        e.m_19544_().m_19485_().forEach((attribute, mod) -> {
            net.minecraft.world.entity.ai.attributes.AttributeInstance i = m_21051_(attribute);
            if (i == null) return;
            i.m_22120_(mod.m_22209_());
            if (on) i.m_22125_(new net.minecraft.world.entity.ai.attributes.AttributeModifier(mod.m_22209_(), "effect", mod.m_22218_() * (e.m_19564_() + 1), mod.m_22217_()));
        });
    }
    /** hasEffect */
    public boolean m_21023_(net.minecraft.world.effect.MobEffect a0) { return effects.containsKey(a0); }
    /** hasEffect, of an effect the callers hold as an object. */
    public boolean m_21023_(java.lang.Object a0) { return a0 instanceof net.minecraft.world.effect.MobEffect e && m_21023_(e); }
    /** getEffect: the effect's instance on it, or null. */
    public net.minecraft.world.effect.MobEffectInstance m_21124_(net.minecraft.world.effect.MobEffect a0) { return effects.get(a0); }
    /** removeEffect */
    public void m_21195_(net.minecraft.world.effect.MobEffect a0) { net.minecraft.world.effect.MobEffectInstance e = effects.remove(a0); if (e != null) effectModifiers(e, false); }
    /** removeAllEffects */
    public void m_21219_() { effects.values().forEach(e -> effectModifiers(e, false)); effects.clear(); }
    /** getActiveEffects */
    public java.util.Collection<net.minecraft.world.effect.MobEffectInstance> m_21220_() { return effects.values(); }
    /**
     * Dies: the death is posted on the game bus (LivingDeathEvent); on the server its drops are gathered (its loot
     * table's m_7625_, its own death loot m_7472_, then its equipment's m_5907_, each dropped stack at its place) and
     * posted (LivingDropsEvent),
     * and unless that is cancelled they fall into the level.
     */
    public void m_6667_(net.minecraft.world.damagesource.DamageSource a0) {
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingDeathEvent(this, a0));
        if (m_9236_() == null || m_9236_().m_5776_()) return;
        capturedDrops = new java.util.ArrayList<>();
        m_7625_(a0, lastHurtByMob instanceof net.minecraft.world.entity.player.Player);
        m_7472_(a0, 0, lastHurtByMob != null);
        m_5907_();
        java.util.List<net.minecraft.world.entity.item.ItemEntity> drops = capturedDrops;
        capturedDrops = null;
        if (!net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingDropsEvent(this, a0, drops)))
            for (net.minecraft.world.entity.item.ItemEntity d : drops) m_9236_().m_7967_(d);
    }
    /** getLootTable: its kind's own table, {@code <namespace>:entities/<path>} of the kind's id (null for a kind outside the registry). */
    public net.minecraft.resources.ResourceLocation m_5743_() {
        net.minecraft.resources.ResourceLocation id = m_6095_() == null ? null : net.minecraft.world.entity.EntityType.m_20613_(m_6095_());
        return id == null ? null : new net.minecraft.resources.ResourceLocation(id.m_135827_(), "entities/" + id.m_135815_());
    }
    /** dropFromLootTable: on the server its loot table (m_5743_) is rolled, each stack falling where it stands (m_19983_). */
    protected void m_7625_(net.minecraft.world.damagesource.DamageSource a0, boolean a1) {
        if (!(m_9236_() instanceof net.minecraft.server.level.ServerLevel level) || level.m_7654_() == null) return;
        level.m_7654_().m_278653_().m_278676_(m_5743_()).m_287228_(new net.minecraft.world.level.storage.loot.LootParams.Builder(level).m_287235_(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.f_81415_), this::m_19983_);
    }
    /** dropCustomDeathLoot: a plain living entity drops nothing of its own. */
    protected void m_7472_(net.minecraft.world.damagesource.DamageSource a0, int a1, boolean a2) {}
    /** dropEquipment: a plain living entity keeps it. */
    protected void m_5907_() {}
    /** A tick (skipped when Forge's LivingTickEvent is cancelled): a living one breathes (its air), on the server the equipment changes are told and its effects run down (those run out end), then the living step (aiStep, m_8107_) runs, then (but for a mob, whose own body control turns it) its body turns toward the way it walked since the last tick (that way reversed when it is more than 95 degrees from its look) and stays within 75 degrees of its look, closing a fifth of any gap past 50; then a dying entity's death tick (m_6153_). */
    public void m_8119_() {
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingEvent.LivingTickEvent(this))) return;
        double dx = m_20185_() - f_19854_, dz = m_20189_() - f_19856_;
        super.m_8119_();
        if (m_6084_()) breathe();
        if (f_20916_ > 0) f_20916_--;
        if (f_19802_ > 0) f_19802_--;
        if (m_9236_() != null && !m_9236_().m_5776_()) detectEquipmentUpdates();
        if (m_9236_() != null && !m_9236_().m_5776_()) effects.values().removeIf(e -> {
            if (e.tickDown()) return false;
            effectModifiers(e, false);
            return true;
        });
        updateUsingItem();
        m_8107_();
        if (!(this instanceof Mob)) {
            float walk = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
            float aim = dx * dx + dz * dz > 0.0025 ? (Math.abs(net.minecraft.util.Mth.m_14177_(m_146908_() - walk)) > 95.0F ? walk - 180.0F : walk) : f_20883_, gap = net.minecraft.util.Mth.m_14177_(m_146908_() - aim);
            f_20883_ = Math.abs(gap) > 50.0F ? m_146908_() - Math.signum(gap) * (50.0F + (Math.min(Math.abs(gap), 75.0F) - 50.0F) * 0.8F) : aim;
        }
        if (m_21224_()) m_6153_();
    }
    /** Its air: with its eyes in water it loses 1 a tick (not a player who cannot be hurt), and at -20 it is back at 0 and, on the server, hurt by drowning (2); out of water it gains 4 up to its most. */
    private void breathe() {
        if (m_204029_(net.minecraft.tags.FluidTags.f_13131_)) {
            if (this instanceof net.minecraft.world.entity.player.Player p && p.m_150110_().f_35934_) return;
            m_20301_(m_20146_() - 1);
            if (m_20146_() == -20) {
                m_20301_(0);
                if (!m_9236_().m_5776_()) m_6469_(m_269291_().m_269063_(), 2.0F);
            }
        } else if (m_20146_() < m_6062_()) m_20301_(Math.min(m_20146_() + 4, m_6062_()));
    }
    /** onBelowWorld: a living entity is hurt by the void, 4 a tick, until it dies. */
    @Override protected void m_6088_() { m_6469_(m_269291_().m_269341_(), 4.0F); }
    // The stack each slot held when last looked at (empty at first).
    private final java.util.Map<net.minecraft.world.entity.EquipmentSlot, net.minecraft.world.item.ItemStack> lastEquipment = new java.util.EnumMap<>(net.minecraft.world.entity.EquipmentSlot.class);
    /** Each slot whose stack changed since the last look is told on the game bus (LivingEquipmentChangeEvent). */
    private void detectEquipmentUpdates() {
        for (net.minecraft.world.entity.EquipmentSlot slot : net.minecraft.world.entity.EquipmentSlot.values()) {
            net.minecraft.world.item.ItemStack was = lastEquipment.getOrDefault(slot, net.minecraft.world.item.ItemStack.f_41583_), now = m_6844_(slot);
            if (net.minecraft.world.item.ItemStack.m_41728_(was, now)) continue;
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent(this, slot, was, now));
            lastEquipment.put(slot, now.m_41777_());
        }
    }
    // The stack used over time (empty when none), its hand and the ticks left of its use duration.
    private net.minecraft.world.item.ItemStack useItem = net.minecraft.world.item.ItemStack.f_41583_;
    private net.minecraft.world.InteractionHand useHand;
    private int useItemRemaining;
    /** startUsingItem: the stack in the hand is used over its use duration (Forge's LivingEntityUseItemEvent.Start first: a cancel, or no duration left, ends it). */
    /** getProjectile: the ammo it would shoot from the weapon (none, but for a player). */
    public net.minecraft.world.item.ItemStack m_6298_(net.minecraft.world.item.ItemStack a0) { return net.minecraft.world.item.ItemStack.f_41583_; }
    public void m_6672_(net.minecraft.world.InteractionHand a0) {
        net.minecraft.world.item.ItemStack stack = m_21120_(a0);
        if (stack.m_41619_() || m_6117_()) return;
        net.minecraftforge.event.entity.living.LivingEntityUseItemEvent.Start start = new net.minecraftforge.event.entity.living.LivingEntityUseItemEvent.Start(this, stack, stack.m_41779_());
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(start) || start.getDuration() <= 0) return;
        useItem = stack;
        useHand = a0;
        useItemRemaining = start.getDuration();
    }
    /** eat: on the server the food's effects come on, each by its chance; an edible stack loses the one eaten (not for a player who builds instantly); the stack left. */
    public net.minecraft.world.item.ItemStack m_5584_(net.minecraft.world.level.Level a0, net.minecraft.world.item.ItemStack a1) {
        if (a1.m_41614_() && !a0.m_5776_()) for (com.mojang.datafixers.util.Pair<net.minecraft.world.effect.MobEffectInstance, java.lang.Float> e : a1.getFoodProperties(this).m_38749_()) if (f_19796_.m_188501_() < e.getSecond()) m_7292_(e.getFirst());
        if (a1.m_41614_() && !(this instanceof net.minecraft.world.entity.player.Player p && p.m_150110_().f_35937_)) a1.m_41774_(1);
        return a1;
    }
    /** isUsingItem */
    public boolean m_6117_() { return !useItem.m_41619_(); }
    /** getUsedItemHand */
    public net.minecraft.world.InteractionHand m_7655_() { return useHand == null ? net.minecraft.world.InteractionHand.MAIN_HAND : useHand; }
    /** getUseItem */
    public net.minecraft.world.item.ItemStack m_21211_() { return useItem; }
    /** getUseItemRemainingTicks */
    public int m_21212_() { return useItemRemaining; }
    /** getTicksUsingItem */
    public int m_21252_() { return m_6117_() ? useItem.m_41779_() - useItemRemaining : 0; }
    /** releaseUsingItem: the item in use is let go (its releaseUsing with the ticks left), then its use stops. */
    public void m_21253_() {
        if (m_6117_()) useItem.m_41720_().m_5551_(useItem, m_9236_(), this, useItemRemaining);
        m_5810_();
    }
    /** stopUsingItem */
    public void m_5810_() {
        useItem = net.minecraft.world.item.ItemStack.f_41583_;
        useHand = null;
        useItemRemaining = 0;
    }
    /**
     * Each tick while an item is used: a stack no longer in the hand stops; else Forge's LivingEntityUseItemEvent.Tick
     * (it may change the ticks left; a cancel stops) and the item's use tick run, and when the ticks run out the item
     * finishes its use (its result goes to the hand, after LivingEntityUseItemEvent.Finish).
     */
    private void updateUsingItem() {
        if (!m_6117_()) return;
        if (m_21120_(m_7655_()) != useItem) { m_5810_(); return; }
        net.minecraftforge.event.entity.living.LivingEntityUseItemEvent.Tick tick = new net.minecraftforge.event.entity.living.LivingEntityUseItemEvent.Tick(this, useItem, useItemRemaining);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(tick)) { m_5810_(); return; }
        useItemRemaining = tick.getDuration();
        if (useItemRemaining > 0) useItem.m_41720_().m_5929_(m_9236_(), this, useItem, useItemRemaining);
        if (!m_6117_() || --useItemRemaining > 0) return;
        net.minecraft.world.InteractionHand hand = m_7655_();
        net.minecraft.world.item.ItemStack used = useItem.m_41777_();
        net.minecraft.world.item.ItemStack result = useItem.m_41671_(m_9236_(), this);
        net.minecraftforge.event.entity.living.LivingEntityUseItemEvent.Finish finish = new net.minecraftforge.event.entity.living.LivingEntityUseItemEvent.Finish(this, used, 0, result);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(finish);
        m_5810_();
        m_21008_(hand, finish.getResultStack());
    }
    /**
     * The living step (aiStep): on the side that moves it (the server, or the client for its own player, m_6109_) its
     * AI step runs (the local player's takes its movement input); then, told to jump (its jumping flag,
     * m_6862_), one in water off the ground or deeper than its jump threshold (m_20204_) rises by 0.04 (jumpInLiquid), else one on the ground jumps (m_6135_), at most every ten ticks while the flag is held; then, not while it
     * rides, its travel with its move input.
     */
    public void m_8107_() {
        net.minecraft.world.level.Level level = m_9236_();
        if (level == null || level.m_5776_() && !m_6109_() || m_21224_()) return;
        if (noJumpDelay > 0) noJumpDelay--;
        boolean ai = !(this instanceof Mob) || m_21515_();
        if (ai) m_6140_();
        double water = f_20899_ ? m_204036_(net.minecraft.tags.FluidTags.f_13131_) : 0.0;
        if (!f_20899_) noJumpDelay = 0;
        else if (m_20069_() && water > 0.0 && (!m_20096_() || water > m_20204_())) m_20256_(m_20184_().m_82520_(0.0, 0.04, 0.0));
        else if (m_20096_() && noJumpDelay == 0) {
            m_6135_();
            noJumpDelay = 10;
        }
        updateFallFlying();
        if (!m_20159_() && ai) m_7023_(new net.minecraft.world.phys.Vec3(f_20900_ * 0.98F, 0.0, f_20902_ * 0.98F));
        pushOthers();
    }
    /**
     * pushEntities: it and each other pushable living entity its box meets (not one it rides with, neither without physics)
     * push each other apart across, by up to 0.05 a tick each, the nearer the more; a vehicle or one not pushable is not moved.
     */
    private void pushOthers() {
        if (f_19794_) return;
        for (LivingEntity other : m_9236_().m_6443_(LivingEntity.class, m_20191_(), e -> e != this && e.m_6094_() && !e.f_19794_ && !e.m_20365_(this))) {
            double dx = other.m_20185_() - m_20185_(), dz = other.m_20189_() - m_20189_(), far = Math.max(Math.abs(dx), Math.abs(dz));
            if (far < 0.01) continue;
            double scale = 0.05 / Math.sqrt(far) * Math.min(1.0, 1.0 / Math.sqrt(far));
            if (!m_20160_() && m_6094_()) m_20256_(m_20184_().m_82520_(-dx * scale, 0.0, -dz * scale));
            if (!other.m_20160_()) other.m_20256_(other.m_20184_().m_82520_(dx * scale, 0.0, dz * scale));
        }
    }
    /** getVisibilityPercent: how far off a looker (may be null) sees it, as a share: four fifths while it sneaks, then as Forge's LivingVisibilityEvent scales it. */
    public double m_20968_(net.minecraft.world.entity.Entity a0) {
        net.minecraftforge.event.entity.living.LivingEvent.LivingVisibilityEvent e = new net.minecraftforge.event.entity.living.LivingEvent.LivingVisibilityEvent(this, a0, m_6144_() ? 0.8 : 1.0);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(e);
        return e.getVisibilityModifier();
    }
    /** isBlocking: it uses an item of the block animation (a shield), past the first 5 ticks of its use. */
    public boolean m_21254_() { return m_6117_() && useItem.m_41780_() == net.minecraft.world.item.UseAnim.BLOCK && useItem.m_41779_() - useItemRemaining >= 5; }
    /** isDamageSourceBlocked: it blocks, the damage doesn't bypass shields, and it faces where the damage comes from (within 90° across). */
    private boolean blocksWithShield(net.minecraft.world.damagesource.DamageSource a0) {
        net.minecraft.world.phys.Vec3 from = a0.m_7270_();
        if (from == null || !m_21254_() || a0.m_269533_(net.minecraft.tags.DamageTypeTags.f_276146_)) return false;
        net.minecraft.world.phys.Vec3 look = m_20154_();
        return (from.f_82479_ - m_20185_()) * look.f_82479_ + (from.f_82481_ - m_20189_()) * look.f_82481_ > 0.0;
    }
    /** hurtCurrentlyUsedShield: a plain living entity's shield doesn't wear. */
    protected void m_7909_(float a0) {}
    /** The move input across (xxa); the forward one is f_20902_ (zza). */
    public float f_20900_;
    /** jumping: it is told to jump. */
    public boolean f_20899_;
    // The ticks before it may jump again.
    private int noJumpDelay;
    /** setJumping */
    public void m_6862_(boolean a0) { f_20899_ = a0; }
    /** jumpFromGround: its upward motion becomes the jump power (0.42); sprinting, it also leaps 0.2 forward; then Forge's LivingJumpEvent. */
    public void m_6135_() {
        net.minecraft.world.phys.Vec3 m = m_20184_();
        double yaw = Math.toRadians(m_146908_()), ahead = m_20142_() ? 0.2 : 0.0;
        m_20334_(m.f_82479_ - Math.sin(yaw) * ahead, 0.42, m.f_82481_ + Math.cos(yaw) * ahead);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingEvent.LivingJumpEvent(this));
    }
    // The speed the entity moves at (setSpeed m_7910_).
    private float speed;
    public void m_7910_(float a0) { speed = a0; }
    public float m_6113_() { return speed; }
    /** getFlyingSpeed (under its Mojang name): the speed its move input gives it in the air. */
    protected float getFlyingSpeed() { return 0.02F; }
    /** setZza: the forward move input. */
    public void m_21564_(float a0) { f_20902_ = a0; }
    /**
     * travel: the move input (at most length 1), turned to the entity's heading, speeds it up: on the ground by its
     * speed (every block's friction here is the host's default 0.6), in the air by its flying speed (getFlyingSpeed). It moves by its motion
     * (m_6478_: blocks stop it, it steps up and lands), then gravity takes 0.08 off the upward motion, which keeps 98%,
     * and across it keeps 91% in the air, 54.6% on the ground. In water (not flying, nor standing on the fluid at its
     * feet, m_203441_) the input speeds it up by 0.02, it
     * keeps 80% of its motion and sinks by 0.005 (a sixteenth of gravity); stopped across with room a little higher
     * (m_20229_), it rises by 0.3 to climb out onto the bank. A vehicle a passenger steers (m_6688_) moves by the
     * motion the steering sets too. A player is moved by its own client (m_6109_), not by the server.
     */
    public void m_7023_(net.minecraft.world.phys.Vec3 a0) {
        if (this instanceof net.minecraft.world.entity.player.Player && !m_6109_()) return;
        if (m_21255_()) {
            glide();
            return;
        }
        boolean ground = m_20096_(), water = m_20069_() && !(this instanceof net.minecraft.world.entity.player.Player p && p.m_150110_().f_35935_) && !m_203441_(m_9236_().m_6425_(m_20183_()));
        double len = a0.m_82553_(), y0 = m_20186_();
        if (len >= 1.0E-7) {
            net.minecraft.world.phys.Vec3 in = a0.m_82490_((water ? 0.02 : ground ? speed : getFlyingSpeed()) / Math.max(1.0, len));
            double yaw = Math.toRadians(m_146908_()), sin = Math.sin(yaw), cos = Math.cos(yaw);
            m_20256_(m_20184_().m_82520_(in.f_82479_ * cos - in.f_82481_ * sin, 0.0, in.f_82481_ * cos + in.f_82479_ * sin));
        }
        m_6478_(net.minecraft.world.entity.MoverType.SELF, m_20184_());
        net.minecraft.world.phys.Vec3 m = m_20184_();
        double keep = ground ? 0.6 * 0.91 : 0.91;
        if (!water) m_20334_(m.f_82479_ * keep, (m.f_82480_ - 0.08) * 0.98, m.f_82481_ * keep);
        else if (f_19862_ && m_20229_(m.f_82479_ * 0.8, m.f_82480_ * 0.8 - 0.005 + 0.6 - m_20186_() + y0, m.f_82481_ * 0.8)) m_20334_(m.f_82479_ * 0.8, 0.3, m.f_82481_ * 0.8);
        else m_20334_(m.f_82479_ * 0.8, m.f_82480_ * 0.8 - 0.005, m.f_82481_ * 0.8);
    }
    /**
     * The glide on wings: gravity pulls it down less the more level it looks, a fall turns into speed along the look
     * and a climb costs speed; its motion bends toward the look across, and it keeps 99% across, 98% up and down. A
     * glide into a wall hurts it by the speed lost (times ten, less three); on the ground it stops gliding. While it comes
     * down slower than 0.5 a tick, its fall distance is at most 1.
     */
    private void glide() {
        if (m_20184_().f_82480_ > -0.5 && f_19789_ > 1.0F) f_19789_ = 1.0F;
        net.minecraft.world.phys.Vec3 m = m_20184_(), look = m_20154_();
        double pitch = Math.toRadians(m_146909_());
        double lookAcross = Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_);
        double speedAcross = m.m_165924_();
        double lift = Math.cos(pitch);
        lift = lift * lift * Math.min(1.0, look.m_82553_() / 0.4);
        m = m.m_82520_(0.0, 0.08 * (-1.0 + lift * 0.75), 0.0);
        if (m.f_82480_ < 0.0 && lookAcross > 0.0) {
            double fall = m.f_82480_ * -0.1 * lift;
            m = m.m_82520_(look.f_82479_ * fall / lookAcross, fall, look.f_82481_ * fall / lookAcross);
        }
        if (pitch < 0.0 && lookAcross > 0.0) {
            double climb = speedAcross * -Math.sin(pitch) * 0.04;
            m = m.m_82520_(-look.f_82479_ * climb / lookAcross, climb * 3.2, -look.f_82481_ * climb / lookAcross);
        }
        if (lookAcross > 0.0) m = m.m_82520_((look.f_82479_ / lookAcross * speedAcross - m.f_82479_) * 0.1, 0.0, (look.f_82481_ / lookAcross * speedAcross - m.f_82481_) * 0.1);
        m_20334_(m.f_82479_ * 0.99, m.f_82480_ * 0.98, m.f_82481_ * 0.99);
        m_6478_(net.minecraft.world.entity.MoverType.SELF, m_20184_());
        if (m_9236_().m_5776_()) return;
        if (f_19862_) {
            float hurt = (float) ((speedAcross - m_20184_().m_165924_()) * 10.0 - 3.0);
            if (hurt > 0.0F) m_6469_(m_269291_().flyIntoWall(), hurt);
        }
        if (m_20096_()) m_20115_(7, false);
    }
    /** Stops riding; on the server one that left a vehicle still in the level is set down where the vehicle lets it off (m_7688_). */
    public void m_8127_() {
        Entity v = m_20202_();
        super.m_8127_();
        if (v == null || m_20202_() == v || v.m_213877_() || m_9236_() == null || m_9236_().m_5776_()) return;
        net.minecraft.world.phys.Vec3 at = v.m_7688_(this);
        if (at != null) m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
    }
    /** canStandOnFluid: a plain living entity stands on no fluid. */
    public boolean m_203441_(net.minecraft.world.level.material.FluidState a0) { return false; }
    /** The server AI step (serverAiStep, where the mod's mixins hook); a plain living entity has no AI. */
    protected void m_6140_() {}
    /** The tick of a dead entity. */
    protected void m_6153_() {}
    /* end of members written from callers */
    /** startSleeping: it lies at the bed's place (on top of the block), in the sleeping pose. */
    public void m_5802_(net.minecraft.core.BlockPos a0) {
        if (m_20159_()) m_8127_();
        sleepingPos = a0;
        m_6034_(a0.m_123341_() + 0.5, a0.m_123342_() + 0.6875, a0.m_123343_() + 0.5);
    }
    /** stopSleeping: it gets up. */
    public void m_5796_() { sleepingPos = null; }
    protected int f_20903_;
    protected int f_20934_;
}
