// Stand-in for Minecraft's Item (host class; no registry serves Minecraft): an item kind, a registry entry (stack size, food, durability, id and name), with Forge's item defaults (damageable, the slot it is worn in, its enchantments).
package net.minecraft.world.item;

public class Item implements net.minecraft.world.level.ItemLike {
    /** BY_BLOCK: each block's item, the block item made for it. */
    public static final java.util.Map<net.minecraft.world.level.block.Block, Item> f_41373_ = new java.util.HashMap<>();
    /** getDestroySpeed: a plain item digs at 1. */
    public float m_8102_(net.minecraft.world.item.ItemStack a0, net.minecraft.world.level.block.state.BlockState a1) { return 1.0F; }
    /* members written from the mod's callers */
    /** getDefaultInstance: one of this item. */
    public net.minecraft.world.item.ItemStack m_7968_() { return new net.minecraft.world.item.ItemStack(this); }
    /** getName: the item's translation key as a component. */
    public net.minecraft.network.chat.Component m_7626_(net.minecraft.world.item.ItemStack a0) { return net.minecraft.network.chat.Component.m_237115_(m_5524_()); }
    /** builtInRegistryHolder: a holder whose key is this item's id in the item registry. */
    public net.minecraft.core.Holder.Reference<net.minecraft.world.item.Item> m_204114_() {
        return new net.minecraft.core.Holder.Reference<net.minecraft.world.item.Item>() {
            @Override public net.minecraft.resources.ResourceKey<net.minecraft.world.item.Item> m_205785_() {
                net.minecraft.resources.ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(Item.this);
                return id == null ? null : net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256913_, id);
            }
        };
    }
    public net.minecraft.world.food.FoodProperties getFoodProperties(net.minecraft.world.item.ItemStack a0, java.lang.Object a1) { return m_41473_(); }
    /** getDescription */
    public net.minecraft.network.chat.Component m_41466_() { return net.minecraft.network.chat.Component.m_237115_(m_5524_()); }
    public void m_5929_(net.minecraft.world.level.Level a0, net.minecraft.world.entity.LivingEntity a1, net.minecraft.world.item.ItemStack a2, int a3) {}
    /** releaseUsing: a plain item let go before its use finished does nothing. */
    public void m_5551_(net.minecraft.world.item.ItemStack a0, net.minecraft.world.level.Level a1, net.minecraft.world.entity.LivingEntity a2, int a3) {}
    /** getUseDuration: food is eaten in 32 ticks (a fast one in 16); a plain item is not used over time. */
    public int m_8105_(net.minecraft.world.item.ItemStack a0) { return food == null ? 0 : food.m_38746_() ? 16 : 32; }
    public boolean m_142095_() { return false; }
    public net.minecraft.sounds.SoundEvent m_6061_() { return null; }
    /** useOn: a plain item does nothing on a block. */
    public net.minecraft.world.InteractionResult m_6225_(net.minecraft.world.item.context.UseOnContext a0) { return net.minecraft.world.InteractionResult.PASS; }
    public void m_7373_(net.minecraft.world.item.ItemStack a0, net.minecraft.world.level.Level a1, java.util.List<net.minecraft.network.chat.Component> a2, net.minecraft.world.item.TooltipFlag a3) {}
    public boolean m_142207_(net.minecraft.world.item.ItemStack a0, net.minecraft.world.inventory.Slot a1, net.minecraft.world.inventory.ClickAction a2, net.minecraft.world.entity.player.Player a3) { return false; }
    public boolean m_142305_(net.minecraft.world.item.ItemStack a0, net.minecraft.world.item.ItemStack a1, net.minecraft.world.inventory.Slot a2, net.minecraft.world.inventory.ClickAction a3, net.minecraft.world.entity.player.Player a4, net.minecraft.world.entity.SlotAccess a5) { return false; }
    /** interactLivingEntity: a plain item does nothing on an entity. */
    public net.minecraft.world.InteractionResult m_6880_(net.minecraft.world.item.ItemStack a0, net.minecraft.world.entity.player.Player a1, net.minecraft.world.entity.LivingEntity a2, net.minecraft.world.InteractionHand a3) { return net.minecraft.world.InteractionResult.PASS; }
    /** hurtEnemy: a plain item takes nothing from a blow it dealt. */
    public boolean m_7579_(net.minecraft.world.item.ItemStack a0, net.minecraft.world.entity.LivingEntity a1, net.minecraft.world.entity.LivingEntity a2) { return false; }
    /** mineBlock: a plain item takes nothing from a block it mined. */
    public boolean m_6813_(net.minecraft.world.item.ItemStack a0, net.minecraft.world.level.Level a1, net.minecraft.world.level.block.state.BlockState a2, net.minecraft.core.BlockPos a3, net.minecraft.world.entity.LivingEntity a4) { return false; }
    public net.minecraft.world.item.UseAnim m_6164_(net.minecraft.world.item.ItemStack a0) { return null; }
    /** The attribute modifiers the item gives in the slot: none for a plain item (the mod's items give their own). */
    public com.google.common.collect.Multimap<net.minecraft.world.entity.ai.attributes.Attribute, net.minecraft.world.entity.ai.attributes.AttributeModifier> m_7167_(net.minecraft.world.entity.EquipmentSlot a0) { return com.google.common.collect.ImmutableMultimap.of(); }
    /** use: a plain item does nothing in the air (the stack stays in the hand); food is eaten over time if the player can eat it, else it fails. */
    public net.minecraft.world.InteractionResultHolder<net.minecraft.world.item.ItemStack> m_7203_(net.minecraft.world.level.Level a0, net.minecraft.world.entity.player.Player a1, net.minecraft.world.InteractionHand a2) {
        net.minecraft.world.item.ItemStack stack = a1.m_21120_(a2);
        if (food == null) return net.minecraft.world.InteractionResultHolder.m_19098_(stack);
        if (!a1.m_36391_(food.m_38747_())) return net.minecraft.world.InteractionResultHolder.m_19100_(stack);
        a1.m_6672_(a2);
        return net.minecraft.world.InteractionResultHolder.m_19096_(stack);
    }
    /** finishUsingItem: food is eaten by the user; a plain item is left as it is. */
    public net.minecraft.world.item.ItemStack m_5922_(net.minecraft.world.item.ItemStack a0, net.minecraft.world.level.Level a1, net.minecraft.world.entity.LivingEntity a2) { return a0.m_41614_() ? a2.m_5584_(a1, a0) : a0; }
    public java.lang.Object m_20615_(net.minecraft.server.level.ServerLevel a0) { return null; }
    /** getDescriptionId: item.<namespace>.<path> of its registry id. */
    public java.lang.String m_5524_() {
        net.minecraft.resources.ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(this);
        return id == null ? "item." + this : "item." + id.m_135827_() + "." + id.m_135815_();
    }
    /** The player's pick: the clip along the player's look from the eyes, as far as a player reaches (4.5 blocks, 5 in creative). */
    public net.minecraft.world.phys.BlockHitResult m_41435_(net.minecraft.world.level.Level a0, net.minecraft.world.entity.player.Player a1, net.minecraft.world.level.ClipContext.Fluid a2) {
        net.minecraft.world.phys.Vec3 eye = a1.m_146892_();
        net.minecraft.world.phys.Vec3 end = eye.m_82549_(a1.m_20154_().m_82490_(a1.m_7500_() ? 5.0 : 4.5));
        return a0.m_45547_(new net.minecraft.world.level.ClipContext(eye, end, net.minecraft.world.level.ClipContext.Block.OUTLINE, a2, a1));
    }
    public void initializeClient(java.util.function.Consumer<net.minecraftforge.client.extensions.common.IClientItemExtensions> a0) {}
    /* end of members written from callers */

    // What the settings builder set, read by the getters below.
    private final int maxStackSize;
    private final int maxDamage;
    private final net.minecraft.world.food.FoodProperties food;

    public Item(java.lang.Object a0) {
        Properties p = a0 instanceof Properties q ? q : new Properties();
        this.maxStackSize = p.maxStackSize;
        this.maxDamage = p.maxDamage;
        this.food = p.food;
    }

    protected Item() { this(new Properties()); }

    String standInName;

    /** The path of its registry id, as the game names an item (else its field's or class's name). */
    @Override
    public String toString() {
        net.minecraft.resources.ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(this);
        return id != null ? id.m_135815_() : standInName != null ? standInName : getClass().getSimpleName();
    }

    /** How many fit in one stack. */
    public int m_41459_() { return maxStackSize; }
    /** The food it is, or null. */
    public net.minecraft.world.food.FoodProperties m_41473_() { return food; }
    /** Whether it is food. */
    public boolean m_41472_() { return food != null; }
    /** Forge's canElytraFly: a plain item does not let its wearer glide. */
    public boolean canElytraFly(net.minecraft.world.item.ItemStack a0, net.minecraft.world.entity.LivingEntity a1) { return false; }
    /** Forge's elytraFlightTick: a plain item ends the glide. */
    public boolean elytraFlightTick(net.minecraft.world.item.ItemStack a0, net.minecraft.world.entity.LivingEntity a1, int a2) { return false; }
    /** How much damage it takes before it breaks (0: it does not). */
    public int getMaxDamage(net.minecraft.world.item.ItemStack a0) { return maxDamage; }
    /** Forge's isDamageable: an item with durability. */
    public boolean isDamageable(net.minecraft.world.item.ItemStack a0) { return maxDamage > 0; }
    /** Forge's canEquip: the item goes in the slot it is worn in (armour its own, a shield the off hand, else the main hand). */
    public boolean canEquip(net.minecraft.world.item.ItemStack a0, net.minecraft.world.entity.EquipmentSlot a1, net.minecraft.world.entity.Entity a2) { return net.minecraft.world.entity.Mob.m_147233_(a0) == a1; }
    /** Forge's getEnchantmentLevel: the level the stack's enchantment list gives it (0: none). */
    public int getEnchantmentLevel(net.minecraft.world.item.ItemStack a0, net.minecraft.world.item.enchantment.Enchantment a1) { return getAllEnchantments(a0).getOrDefault(a1, 0); }
    /** Forge's getAllEnchantments: the stack's enchantments and their levels. */
    public java.util.Map<net.minecraft.world.item.enchantment.Enchantment, java.lang.Integer> getAllEnchantments(net.minecraft.world.item.ItemStack a0) { return net.minecraft.world.item.enchantment.EnchantmentHelper.m_44831_(a0); }

    /** An item's settings; each setter returns the builder. */
    public static class Properties {
        private int maxStackSize = 64;
        private int maxDamage;
        private net.minecraft.world.food.FoodProperties food;
        private net.minecraft.world.item.Rarity rarity;

        public Properties() {}
        /** Stack size. */
        public net.minecraft.world.item.Item.Properties m_41487_(int a0) { maxStackSize = a0; return this; }
        /** Durability: a damageable item stacks to one. */
        public net.minecraft.world.item.Item.Properties m_41503_(int a0) { maxDamage = a0; maxStackSize = 1; return this; }
        /** The durability where none is set yet (defaultDurability): it too makes the item stack to one. */
        net.minecraft.world.item.Item.Properties defaultDurability(int a0) { return maxDamage == 0 && a0 > 0 ? m_41503_(a0) : this; }
        /** Food. */
        public net.minecraft.world.item.Item.Properties m_41489_(net.minecraft.world.food.FoodProperties a0) { food = a0; return this; }
        /** Rarity. */
        public net.minecraft.world.item.Item.Properties m_41497_(net.minecraft.world.item.Rarity a0) { rarity = a0; return this; }
        /* members written from the mod's callers */
        /* end of members written from callers */
    }

}
