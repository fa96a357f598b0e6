// Stand-in for Minecraft's Player (host class; no registry serves Minecraft): a player entity with its profile (its UUID and name), inventory,
// abilities, item cooldowns, food data and the messages it was sent; its tick posts Forge's player tick events around the living tick.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.LivingEntity;

public class Player extends LivingEntity {
    /** getDestroySpeed: the main hand's speed on the block, a fifth of it off the ground, then as Forge's BreakSpeed event leaves it (-1 when cancelled). */
    public float m_36281_(net.minecraft.world.level.block.state.BlockState a0) {
        float speed = m_21205_().m_41691_(a0);
        if (!m_20096_()) speed /= 5.0F;
        net.minecraftforge.event.entity.player.PlayerEvent.BreakSpeed event = new net.minecraftforge.event.entity.player.PlayerEvent.BreakSpeed(this, speed);
        return net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event) ? -1.0F : event.getNewSpeed();
    }
    private final GameProfile gameProfile;
    /** The main hand's side (0 left, 1 right) in the synced data, under the name the mod's accessor reads (open to it, as the accessor makes it). */
    public static final net.minecraft.network.syncher.EntityDataAccessor<java.lang.Byte> DATA_PLAYER_MAIN_HAND = net.minecraft.network.syncher.SynchedEntityData.m_135353_(Player.class, net.minecraft.network.syncher.EntityDataSerializers.f_135027_);
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final net.minecraft.world.item.ItemCooldowns cooldowns = new net.minecraft.world.item.ItemCooldowns();
    private final net.minecraft.world.food.FoodData foodData = new net.minecraft.world.food.FoodData();
    // The messages the player was sent (system messages and action-bar lines), oldest first.
    private final java.util.List<net.minecraft.network.chat.Component> messages = new java.util.ArrayList<>();
    /** The player's own menu (crafting grid, armour, inventory, offhand), made with the player; open while no other is. */
    public final net.minecraft.world.inventory.InventoryMenu f_36095_;

    public Player(GameProfile gameProfile) {
        this.gameProfile = gameProfile;
        fromProfile();
        f_36095_ = new net.minecraft.world.inventory.InventoryMenu(inventory, true, this);
    }

    /** A player of this profile in a level (a player joining the server). */
    protected Player(net.minecraft.world.level.Level level, GameProfile gameProfile) {
        super(net.minecraft.world.entity.EntityType.f_20532_, level);
        this.gameProfile = gameProfile;
        fromProfile();
        f_36095_ = new net.minecraft.world.inventory.InventoryMenu(inventory, level == null || !level.m_5776_(), this);
    }

    /** The entity's UUID is the profile's id; the main hand is the right one. */
    private void fromProfile() {
        if (gameProfile != null && gameProfile.getId() != null) m_20084_(gameProfile.getId());
        f_19804_.m_135372_(DATA_PLAYER_MAIN_HAND, (byte) 1);
    }

    /** getMainArm: the side the synced data holds. */
    public net.minecraft.world.entity.HumanoidArm m_5737_() { return f_19804_.m_135370_(DATA_PLAYER_MAIN_HAND) == 0 ? net.minecraft.world.entity.HumanoidArm.LEFT : net.minecraft.world.entity.HumanoidArm.RIGHT; }

    /** The account profile (id and name). */
    public GameProfile m_36316_() {
        return gameProfile;
    }

    /** The player's name: the profile's. */
    public net.minecraft.network.chat.Component m_7755_() {
        return net.minecraft.network.chat.Component.m_237113_(gameProfile == null ? "" : gameProfile.getName());
    }

    /** The messages the player was sent, oldest first. */
    public java.util.List<net.minecraft.network.chat.Component> messages() {
        return java.util.Collections.unmodifiableList(messages);
    }

    /** The food data. */
    public net.minecraft.world.food.FoodData m_36324_() { return foodData; }
    /** canEat: an invulnerable player, food that is always edible, or a food level below full. */
    public boolean m_36391_(boolean a0) { return abilities.f_35934_ || a0 || foodData.m_38721_(); }
    /** eat: the food data is fed (Forge's eat with the item, the stack and the eater), then the living entity eats it. */
    public net.minecraft.world.item.ItemStack m_5584_(net.minecraft.world.level.Level a0, net.minecraft.world.item.ItemStack a1) {
        foodData.eat(a1.m_41720_(), a1, this);
        return super.m_5584_(a0, a1);
    }

    /** The worn and held stacks are the inventory's: the selected hotbar slot, the offhand and the armour slots (feet first). */
    public net.minecraft.world.item.ItemStack m_6844_(net.minecraft.world.entity.EquipmentSlot a0) {
        return switch (a0) {
            case MAINHAND -> inventory.m_8020_(inventory.f_35977_);
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.f_35975_.get(armorIndex(a0));
        };
    }
    public void m_8061_(net.minecraft.world.entity.EquipmentSlot a0, net.minecraft.world.item.ItemStack a1) {
        net.minecraft.world.item.ItemStack s = a1 == null ? net.minecraft.world.item.ItemStack.f_41583_ : a1;
        switch (a0) {
            case MAINHAND -> inventory.m_6836_(inventory.f_35977_, s);
            case OFFHAND -> inventory.f_35976_.set(0, s);
            default -> inventory.f_35975_.set(armorIndex(a0), s);
        }
    }
    private static int armorIndex(net.minecraft.world.entity.EquipmentSlot slot) {
        return switch (slot) { case FEET -> 0; case LEGS -> 1; case CHEST -> 2; default -> 3; };
    }

    /** A tick, as Forge's player tick: PlayerTickEvent START, the living tick, the food data's (on the server) and the item cooldowns, then END. */
    public void m_8119_() {
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TickEvent.PlayerTickEvent(net.minecraftforge.event.TickEvent.Phase.START, this));
        super.m_8119_();
        if (m_9236_() != null && !m_9236_().m_5776_()) foodData.m_38710_(this);
        cooldowns.m_41518_();
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TickEvent.PlayerTickEvent(net.minecraftforge.event.TickEvent.Phase.END, this));
    }
    /** causeFoodExhaustion: unless the player can't be hurt, on the server her food data's exhaustion grows by the amount. */
    public void m_36399_(float a0) {
        if (!abilities.f_35934_ && m_9236_() != null && !m_9236_().m_5776_()) foodData.m_38703_(a0);
    }
    /** jumpFromGround: the living entity's jump, which tires the player by 0.2 sprinting, else 0.05. */
    @Override public void m_6135_() {
        super.m_6135_();
        m_36399_(m_20142_() ? 0.2F : 0.05F);
    }
    /**
     * checkMovementStatistics: a move, not riding, tires the player by 0.01 a metre swimming or with her eyes in water
     * (the whole move), or in water (the move across), else by 0.1 a metre across sprinting on the ground (walking costs nothing).
     */
    public void m_36378_(double a0, double a1, double a2) {
        if (m_20159_()) return;
        double across = Math.sqrt(a0 * a0 + a2 * a2), all = Math.sqrt(a0 * a0 + a1 * a1 + a2 * a2);
        if (m_6069_() || m_5842_()) m_36399_(0.01F * Math.round((float) all * 100.0F) * 0.01F);
        else if (m_20069_()) m_36399_(0.01F * Math.round((float) across * 100.0F) * 0.01F);
        else if (m_20096_() && m_20142_()) m_36399_(0.1F * Math.round((float) across * 100.0F) * 0.01F);
    }
    /** getFlyingSpeed: in ability flight, not riding, the abilities' flying speed (0.05), twice that sprinting; else 0.02, 0.026 sprinting. */
    @Override protected float getFlyingSpeed() {
        if (abilities.f_35935_ && !m_20159_()) return m_20142_() ? 0.1F : 0.05F;
        return m_20142_() ? 0.025999999F : 0.02F;
    }
    /* members written from the mod's callers */
    /** Key of the player's tag kept across respawns; the mod also spells it out as "PlayerPersisted". */
    public static java.lang.String PERSISTED_NBT_TAG = "PlayerPersisted";
    protected Player() { this((GameProfile) null); }
    public boolean m_7500_() { return false; }
    public void m_5893_(java.lang.Object a0) {}
    /** hurtCurrentlyUsedShield: a blow of 3 or more wears the raised shield by 1 more than its whole part (a broken one leaves the hand). */
    @Override protected void m_7909_(float a0) {
        if (a0 < 3.0F || m_21211_().m_41780_() != net.minecraft.world.item.UseAnim.BLOCK) return;
        net.minecraft.world.InteractionHand hand = m_7655_();
        m_21211_().m_41622_(1 + (int) Math.floor(a0), this, p -> p.m_21190_(hand));
    }
    public net.minecraft.world.entity.player.Inventory m_150109_() { return inventory; }
    /** getProjectile: for a projectile weapon, the ammo it takes in the off then the main hand, else the first in the inventory; an instabuilder's is an arrow. */
    @Override public net.minecraft.world.item.ItemStack m_6298_(net.minecraft.world.item.ItemStack a0) {
        if (!(a0.m_41720_() instanceof net.minecraft.world.item.ProjectileWeaponItem w)) return net.minecraft.world.item.ItemStack.f_41583_;
        for (net.minecraft.world.InteractionHand h : new net.minecraft.world.InteractionHand[] {net.minecraft.world.InteractionHand.OFF_HAND, net.minecraft.world.InteractionHand.MAIN_HAND})
            if (w.m_6442_().test(m_21120_(h))) return m_21120_(h);
        for (net.minecraft.world.item.ItemStack s : inventory.f_35974_) if (w.m_6437_().test(s)) return s;
        return m_150110_().f_35937_ ? new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42412_) : net.minecraft.world.item.ItemStack.f_41583_;
    }
    /**
     * drop: the stack leaves the player as an item entity at its eyes (picked up again after 40 ticks; with the thrower
     * when a1), Forge's ItemTossEvent first (a cancel keeps it out of the level); the entity, or null.
     */
    public net.minecraft.world.entity.item.ItemEntity m_36176_(net.minecraft.world.item.ItemStack a0, boolean a1) {
        if (a0 == null || a0.m_41619_() || m_9236_() == null) return null;
        net.minecraft.world.entity.item.ItemEntity item = new net.minecraft.world.entity.item.ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), a0);
        item.m_32010_(40);
        if (a1) item.m_32052_(m_20148_());
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.item.ItemTossEvent(item, this))) return null;
        m_9236_().m_7967_(item);
        return item;
    }
    /**
     * attack: Forge's AttackEntityEvent first (a cancel ends it), then the target is hurt by the player's attack damage;
     * a living target hurt on the server takes its part of the held item (hurtEnemy: a blade wears).
     */
    public void m_5706_(net.minecraft.world.entity.Entity a0) {
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.AttackEntityEvent(this, a0))) return;
        if (a0.m_6469_(m_269291_().m_269075_(this), (float) m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_))
                && !m_9236_().m_5776_() && a0 instanceof net.minecraft.world.entity.LivingEntity target) m_21205_().m_41640_(target, this);
    }
    /** dropEquipment: unless the keepInventory rule holds, each stack of the inventory falls where the player stands (while she dies, into her drops). */
    @Override protected void m_5907_() {
        if (m_9236_().m_46469_().m_46207_(net.minecraft.world.level.GameRules.f_46133_)) return;
        for (java.util.List<net.minecraft.world.item.ItemStack> l : java.util.List.of(inventory.f_35974_, inventory.f_35975_, inventory.f_35976_))
            for (int i = 0; i < l.size(); i++) { m_19983_(l.get(i)); l.set(i, net.minecraft.world.item.ItemStack.f_41583_); }
    }
    /** isSecondaryUseActive: the sneak key is down. */
    public boolean m_36341_() { return m_6144_(); }

    public net.minecraft.world.entity.player.Abilities m_150110_() { return abilities; }

    public java.lang.Object getVehicle() { return null; }
    public boolean m_7578_() { return false; }
    public net.minecraft.world.item.ItemCooldowns m_36335_() { return cooldowns; }
    /** tryToStartFallFlying: in the air, not gliding nor in water, with a chest item that lets it glide, it starts gliding. */
    public boolean m_36319_() {
        if (m_20096_() || m_21255_() || m_20069_() || !m_6844_(net.minecraft.world.entity.EquipmentSlot.CHEST).canElytraFly(this)) return false;
        m_36320_();
        return true;
    }
    /** startFallFlying */
    public void m_36320_() { m_20115_(7, true); }
    /** stopFallFlying */
    public void m_36321_() { m_20115_(7, false); }
    /** A message shown to the player (in chat or on the action bar): kept with its messages. */
    public void m_5661_(net.minecraft.network.chat.Component a0, boolean a1) { m_213846_(a0); }
    /** A system message to the player: kept with its messages. */
    public void m_213846_(net.minecraft.network.chat.Component a0) { messages.add(a0); }
    /** addAdditionalSaveData: the player's inventory, as the host's inventory saves it (main slots 0-35, armour 100-103, off hand 150). */
    @Override
    protected void m_7380_(net.minecraft.nbt.CompoundTag a0) {
        super.m_7380_(a0);
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        Inventory inv = m_150109_();
        java.util.List<java.util.List<net.minecraft.world.item.ItemStack>> parts = java.util.List.of(inv.f_35974_, inv.f_35975_, inv.f_35976_);
        int[] firstSlot = {0, 100, 150};
        for (int p = 0; p < parts.size(); p++) {
            for (int i = 0; i < parts.get(p).size(); i++) {
                net.minecraft.world.item.ItemStack st = parts.get(p).get(i);
                if (st.m_41619_()) continue;
                net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag();
                t.m_128344_("Slot", (byte) (firstSlot[p] + i));
                list.add(st.m_41739_(t));
            }
        }
        a0.m_128365_("Inventory", list);
    }
    /** readAdditionalSaveData: the inventory back from what m_7380_ saved. */
    @Override
    protected void m_7378_(net.minecraft.nbt.CompoundTag a0) {
        super.m_7378_(a0);
        if (!a0.m_128441_("Inventory")) return;
        Inventory inv = m_150109_();
        inv.m_6211_();
        net.minecraft.nbt.ListTag list = a0.m_128437_("Inventory", 10);
        for (int i = 0; i < list.size(); i++) {
            net.minecraft.nbt.CompoundTag t = list.m_128728_(i);
            int slot = t.m_128445_("Slot") & 255;
            net.minecraft.world.item.ItemStack st = net.minecraft.world.item.ItemStack.m_41712_(t);
            if (slot < 36) inv.f_35974_.set(slot, st);
            else if (slot >= 100 && slot < 104) inv.f_35975_.set(slot - 100, st);
            else if (slot == 150) inv.f_35976_.set(0, st);
        }
    }
    /**
     * interactOn: the entity's own interaction (m_6096_) first; unless it takes the click, the held item's use on a
     * living entity, a stack used up leaving the hand empty; PASS when neither took it.
     */
    public net.minecraft.world.InteractionResult m_36157_(net.minecraft.world.entity.Entity a0, net.minecraft.world.InteractionHand a1) {
        net.minecraft.world.item.ItemStack stack = m_21120_(a1);
        net.minecraft.world.InteractionResult r = a0.m_6096_(this, a1);
        if (r != null && r.m_19077_()) return r;
        if (stack.m_41619_() || !(a0 instanceof LivingEntity living)) return net.minecraft.world.InteractionResult.PASS;
        r = stack.m_41647_(this, living, a1);
        if (!r.m_19077_()) return net.minecraft.world.InteractionResult.PASS;
        if (stack.m_41619_()) m_21008_(a1, net.minecraft.world.item.ItemStack.f_41583_);
        return r;
    }
    /* end of members written from callers */
    public void m_36246_(net.minecraft.stats.Stat<?> a0) {}
}
