// Stand-in for Minecraft's Mob (host class; no registry serves Minecraft): a living entity with a brain: its two goal selectors (goals registered by m_8099_ from the constructor) and its target; its server AI step runs the goals, navigation and controls; its attribute builder is real.
package net.minecraft.world.entity;

public class Mob extends net.minecraft.world.entity.LivingEntity {
    /* members written from the mod's callers */
    public net.minecraft.world.entity.ai.goal.GoalSelector f_21346_;
    public net.minecraft.world.entity.ai.goal.GoalSelector f_21345_;
    private net.minecraft.world.entity.LivingEntity target;
    public Mob() {
        this.f_21345_ = host.MixinInterfaces.newInstance(net.minecraft.world.entity.ai.goal.GoalSelector.class);
        this.f_21346_ = host.MixinInterfaces.newInstance(net.minecraft.world.entity.ai.goal.GoalSelector.class);
    }
    protected Mob(net.minecraft.world.entity.EntityType a0, net.minecraft.world.level.Level a1) {
        super(a0, a1);
        this.f_21342_ = new net.minecraft.world.entity.ai.control.MoveControl(this);
        this.f_21365_ = new net.minecraft.world.entity.ai.control.LookControl(this);
        this.jumpControl = new net.minecraft.world.entity.ai.control.JumpControl(this);
        this.f_21344_ = this.m_6037_(a1);
        this.f_21345_ = host.MixinInterfaces.newInstance(net.minecraft.world.entity.ai.goal.GoalSelector.class);
        this.f_21346_ = host.MixinInterfaces.newInstance(net.minecraft.world.entity.ai.goal.GoalSelector.class);
        if (a1 != null && !a1.m_5776_()) this.m_8099_();
    }
    public net.minecraft.world.entity.ai.control.MoveControl f_21342_;
    public net.minecraft.world.entity.ai.navigation.PathNavigation f_21344_;
    public net.minecraft.world.entity.ai.control.LookControl f_21365_;
    private net.minecraft.world.entity.ai.control.JumpControl jumpControl;
    /** The mob's navigation: a ground one unless the mob makes another. */
    protected net.minecraft.world.entity.ai.navigation.PathNavigation m_6037_(net.minecraft.world.level.Level a0) { return new net.minecraft.world.entity.ai.navigation.GroundPathNavigation(this, a0); }
    public net.minecraft.world.entity.ai.control.LookControl m_21563_() { return f_21365_; }
    public net.minecraft.world.entity.ai.control.JumpControl m_21569_() { return jumpControl; }
    protected void m_8099_() {}
    /**
     * The mob's server AI step: its target goals and goals (a full update every other tick; on the other ticks only the
     * running goals that ask to tick every tick, m_183429_, as the mod's goals expect), its navigation, its own step
     * (customServerAiStep, m_8024_), then its move, look and jump controls.
     */
    protected void m_6140_() {
        if (f_19797_ % 2 == 0) {
            f_21346_.tick();
            f_21345_.tick();
        } else {
            f_21346_.tickRunningGoals(true);
            f_21345_.tickRunningGoals(true);
        }
        f_21344_.m_7638_();
        m_8024_();
        f_21342_.m_8126_();
        f_21365_.m_8128_();
        jumpControl.m_8124_();
    }
    // canPickUpLoot: set by setCanPickUpLoot (m_21553_); a plain mob picks up none.
    private boolean canPickUpLoot;
    public boolean m_21531_() { return canPickUpLoot; }
    public void m_21553_(boolean a0) { canPickUpLoot = a0; }
    /** wantsToPickUp: a plain mob can hold any item (canHoldItem). */
    public boolean m_7243_(net.minecraft.world.item.ItemStack a0) { return true; }
    /** pickUpItem: a plain mob takes the stack into its main hand when that hand is empty. */
    protected void m_7581_(net.minecraft.world.entity.item.ItemEntity a0) {
        if (!m_21205_().m_41619_()) return;
        m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, a0.m_32055_().m_41777_());
        a0.m_146870_();
    }
    /**
     * The living step (aiStep), then, on the server, a mob that picks up loot (m_21531_), alive and let grief (Forge's
     * EntityMobGriefingEvent, else the mobGriefing rule), picks up (m_7581_) each item entity within a block of it across
     * that is not removed nor empty, has no pickup delay and that it wants (m_7243_).
     */
    public void m_8107_() {
        super.m_8107_();
        net.minecraft.world.level.Level level = m_9236_();
        if (level == null || level.m_5776_() || !m_21531_() || !m_6084_() || !mobGriefing(level)) return;
        for (net.minecraft.world.entity.item.ItemEntity item : level.m_45976_(net.minecraft.world.entity.item.ItemEntity.class, m_20191_().m_82377_(1.0, 0.0, 1.0)))
            if (!item.m_213877_() && !item.m_32055_().m_41619_() && !item.m_32063_() && m_7243_(item.m_32055_())) m_7581_(item);
    }
    /** Forge's getMobGriefingEvent: the event's answer, or by default the level's mobGriefing rule. */
    private boolean mobGriefing(net.minecraft.world.level.Level level) {
        net.minecraftforge.event.entity.EntityMobGriefingEvent e = new net.minecraftforge.event.entity.EntityMobGriefingEvent(this);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(e);
        net.minecraftforge.eventbus.api.Event.Result r = e.getResult();
        return r == net.minecraftforge.eventbus.api.Event.Result.DEFAULT ? level.m_46469_().m_46207_(net.minecraft.world.level.GameRules.f_46132_) : r == net.minecraftforge.eventbus.api.Event.Result.ALLOW;
    }
    /** The mob's own part of the server AI step. */
    protected void m_8024_() {}
    public net.minecraft.world.entity.LivingEntity m_5448_() { return target; }
    /** setTarget: Forge's LivingChangeTargetEvent is posted first; cancelled, the target does not change. */
    public void m_6710_(net.minecraft.world.entity.LivingEntity a0) {
        if (!net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingChangeTargetEvent(this, a0))) target = a0;
    }
    // NoAI: a mob without it takes no AI step and is not moved (isEffectiveAi, m_21515_, is false).
    private boolean noAi;
    public boolean m_21525_() { return noAi; }
    public void m_21557_(boolean a0) { noAi = a0; }
    public boolean m_21515_() { return super.m_21515_() && !noAi; }

    /** The navigation: a mob that steers the mob it rides (its controlling passenger) uses its vehicle's. */
    public net.minecraft.world.entity.ai.navigation.PathNavigation m_21573_() {
        if (m_20202_() instanceof Mob v && v.m_6688_() == this) return v.m_21573_();
        return f_21344_;
    }
    /** Whether the mob may attack the target (canAttack): one that can be seen as an enemy, alive and no spectator; the mod's mobs add their own rules over this. */
    public boolean m_6779_(net.minecraft.world.entity.LivingEntity a0) { return a0.m_6084_() && !a0.m_5833_(); }
    /** Hits the target (doHurtTarget) with the mob's attack damage, as a mob attack. */
    public boolean m_7327_(net.minecraft.world.entity.Entity a0) { return a0.m_6469_(m_269291_().m_269333_(this), (float) m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_)); }
    public void m_21530_() {}
    public boolean m_21532_() { return false; }
    public float getBbWidth() { return 0.0F; }
    public boolean isDeadOrDying() { return m_21224_(); }
    /** getEquipmentSlotForItem: armour's own slot, a shield's the off hand, an elytra's the chest, else the main hand. */
    public static net.minecraft.world.entity.EquipmentSlot m_147233_(net.minecraft.world.item.ItemStack a0) {
        net.minecraft.world.item.Item item = a0.m_41720_();
        if (item instanceof net.minecraft.world.item.ArmorItem armor) return armor.m_40402_();
        if (item instanceof net.minecraft.world.item.ShieldItem) return net.minecraft.world.entity.EquipmentSlot.OFFHAND;
        if (item instanceof net.minecraft.world.item.ElytraItem) return net.minecraft.world.entity.EquipmentSlot.CHEST;
        return net.minecraft.world.entity.EquipmentSlot.MAINHAND;
    }
    public void m_20049_(java.lang.String a0) { m_19880_().add(a0); }
    /** The move control: a mob that steers the mob it rides (its controlling passenger) uses its vehicle's. */
    public net.minecraft.world.entity.ai.control.MoveControl m_21566_() { return m_20202_() instanceof Mob v && v.m_6688_() == this ? v.m_21566_() : f_21342_; }
    /** setSpeed: a mob's speed is its forward input too. */
    public void m_7910_(float a0) { super.m_7910_(a0); m_21564_(a0); }
    public void m_19998_(net.minecraft.world.item.Item a0) {}
    /** The passenger that steers: the first passenger when it is a mob and this mob has AI. */
    public net.minecraft.world.entity.LivingEntity m_6688_() { return !m_21525_() && m_146895_() instanceof Mob m ? m : null; }
    public net.minecraft.world.entity.Entity m_21524_() { return null; }
    /** A player's right-click on the mob: its own interaction (mobInteract, m_6071_). */
    public net.minecraft.world.InteractionResult m_6096_(net.minecraft.world.entity.player.Player a0, net.minecraft.world.InteractionHand a1) { return m_6071_(a0, a1); }
    /** The mob's own part of a player's right-click: a plain mob does not take it. */
    protected net.minecraft.world.InteractionResult m_6071_(net.minecraft.world.entity.player.Player a0, net.minecraft.world.InteractionHand a1) { return net.minecraft.world.InteractionResult.PASS; }
    /* end of members written from callers */
    /** A new attribute builder for a mob. */
    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder m_21552_() { return new net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder(); }
    private static final net.minecraft.world.entity.EquipmentSlot[] HANDS = { net.minecraft.world.entity.EquipmentSlot.MAINHAND, net.minecraft.world.entity.EquipmentSlot.OFFHAND };
    private static final net.minecraft.world.entity.EquipmentSlot[] ARMOR = { net.minecraft.world.entity.EquipmentSlot.FEET, net.minecraft.world.entity.EquipmentSlot.LEGS, net.minecraft.world.entity.EquipmentSlot.CHEST, net.minecraft.world.entity.EquipmentSlot.HEAD };
    /** addAdditionalSaveData: a mob's armour (ArmorItems, feet to head) and hand items (HandItems, main then off hand). */
    public void m_7380_(net.minecraft.nbt.CompoundTag a0) {
        super.m_7380_(a0);
        a0.m_128365_("ArmorItems", saveSlots(ARMOR));
        a0.m_128365_("HandItems", saveSlots(HANDS));
    }
    /** readAdditionalSaveData: the armour and hand items saved. */
    public void m_7378_(net.minecraft.nbt.CompoundTag a0) {
        super.m_7378_(a0);
        loadSlots(a0, "ArmorItems", ARMOR);
        loadSlots(a0, "HandItems", HANDS);
    }
    private net.minecraft.nbt.ListTag saveSlots(net.minecraft.world.entity.EquipmentSlot[] slots) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (net.minecraft.world.entity.EquipmentSlot s : slots) list.add(m_6844_(s).m_41739_(new net.minecraft.nbt.CompoundTag()));
        return list;
    }
    private void loadSlots(net.minecraft.nbt.CompoundTag tag, String key, net.minecraft.world.entity.EquipmentSlot[] slots) {
        if (!tag.m_128425_(key, 9)) return;
        net.minecraft.nbt.ListTag list = tag.m_128437_(key, 10);
        for (int i = 0; i < slots.length && i < list.size(); i++) super.m_8061_(slots[i], net.minecraft.world.item.ItemStack.m_41712_(list.m_128728_(i)));
    }
}

