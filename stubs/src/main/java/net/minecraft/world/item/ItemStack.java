// Stand-in for Minecraft's ItemStack (host class; no registry serves Minecraft): an item with a count and a tag, written from the mod's callers.
package net.minecraft.world.item;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ItemStack {
    /** EMPTY */
    public static final ItemStack f_41583_ = new ItemStack();

    private final Item item;
    private int count;
    private CompoundTag tag;

    private ItemStack() { this.item = null; }

    /** The item an item-like stands for: an item, a registry handle, or a block (its item of the same id). */
    private static Item itemOf(Object like) {
        if (like instanceof Item i) return i;
        if (like instanceof RegistryObject<?> ro) return itemOf(ro.get());
        if (like instanceof net.minecraft.world.level.block.Block b) {
            Item i = b.m_5456_();
            if (i != Items.f_41852_) return i;
            ResourceLocation id = ForgeRegistries.BLOCKS.getKey(b);
            return id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        }
        return null;
    }

    /** isEmpty */
    public boolean m_41619_() { return this == f_41583_ || item == null || count <= 0; }

    /** save: writes this stack into the tag ("id", "Count", "tag") and returns it. */
    public CompoundTag m_41739_(CompoundTag tag) {
        ResourceLocation id = item == null ? null : ForgeRegistries.ITEMS.getKey(item);
        tag.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        tag.m_128344_("Count", (byte) count);
        if (this.tag != null) tag.m_128365_("tag", this.tag.m_6426_());
        return tag;
    }

    /** of: the stack saved in the tag. */
    public static ItemStack m_41712_(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("id"));
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        if (item == null) return f_41583_;
        ItemStack s = new ItemStack(item, tag.m_128445_("Count"));
        if (tag.m_128425_("tag", 10)) s.tag = tag.m_128469_("tag").m_6426_();
        return s;
    }
    /* members written from the mod's callers */
    public ItemStack(java.lang.Object a0) { this(a0, 1); }
    public ItemStack(java.lang.Object a0, int a1) { this.item = itemOf(a0); this.count = a1; }
    /** getItem */
    public net.minecraft.world.item.Item m_41720_() { return m_41619_() ? Items.f_41852_ : item; }
    /** isEdible */
    public boolean m_41614_() { return !m_41619_() && item.m_41472_(); }
    /** getHoverName */
    public net.minecraft.network.chat.Component m_41786_() {
        CompoundTag d = m_41737_("display");
        if (d != null && d.m_128425_("Name", 8))
            return Component.m_237113_(com.google.gson.JsonParser.parseString(d.m_128461_("Name")).getAsJsonObject().get("text").getAsString());
        Component c = m_41619_() ? null : item.m_7626_(this);
        return c != null ? c : Component.m_237113_(String.valueOf(m_41720_()));
    }
    /** copy */
    public net.minecraft.world.item.ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack s = new ItemStack(item, count);
        if (tag != null) s.tag = tag.m_6426_();
        return s;
    }
    /** getCount */
    public int m_41613_() { return m_41619_() ? 0 : count; }
    /** setCount */
    public void m_41764_(int a0) { if (this != f_41583_) count = a0; }
    /** split: takes up to n off this stack into a new one. */
    public net.minecraft.world.item.ItemStack m_41620_(int a0) {
        int n = Math.min(a0, m_41613_());
        ItemStack out = m_255036_(n);
        m_41774_(n);
        return out;
    }
    /** grow */
    public void m_41769_(int a0) { m_41764_(count + a0); }
    /** getMaxStackSize */
    public int m_41741_() { return m_41619_() ? 64 : item.m_41459_(); }
    /** shrink */
    public void m_41774_(int a0) { m_41769_(-a0); }
    /** isSameItemSameTags */
    public static boolean m_150942_(net.minecraft.world.item.ItemStack a0, net.minecraft.world.item.ItemStack a1) {
        return a0.m_150930_(a1.m_41720_()) && Objects.equals(a0.m_41783_(), a1.m_41783_());
    }
    /** getMaxDamage */
    public int m_41776_() { return m_41619_() ? 0 : item.getMaxDamage(this); }
    /** setDamageValue */
    public void m_41721_(int a0) { m_41784_().m_128405_("Damage", Math.max(0, a0)); }
    /** copyWithCount */
    public net.minecraft.world.item.ItemStack m_255036_(int a0) {
        if (m_41619_()) return f_41583_;
        ItemStack s = m_41777_();
        s.m_41764_(a0);
        return s;
    }
    /** hasTag */
    public boolean m_41782_() { return !m_41619_() && tag != null && !tag.m_128456_(); }
    /** getTag */
    public net.minecraft.nbt.CompoundTag m_41783_() { return tag; }
    /** getOrCreateTag */
    public net.minecraft.nbt.CompoundTag m_41784_() { if (tag == null) tag = new CompoundTag(); return tag; }
    /** hurtAndBreak: damages a damageable stack; when it breaks it shrinks by one and the callback runs. */
    public <T extends net.minecraft.world.entity.LivingEntity> void m_41622_(int a0, T a1, java.util.function.Consumer<T> a2) {
        if (!m_41763_()) return;
        int d = m_41773_() + a0;
        m_41721_(d);
        if (d >= m_41776_()) {
            if (a2 != null) a2.accept(a1);
            m_41774_(1);
            m_41721_(0);
        }
    }
    public net.minecraft.world.food.FoodProperties getFoodProperties(java.lang.Object a0) { return m_41619_() ? null : item.m_41473_(); }
    /** is(Item) */
    public boolean m_150930_(java.lang.Object a0) { return m_41720_() == (a0 instanceof Item i ? i : itemOf(a0)); }
    /** isDamageableItem */
    public boolean m_41763_() { return m_41776_() > 0; }
    /** getDamageValue */
    public int m_41773_() { return tag == null ? 0 : tag.m_128451_("Damage"); }
    public java.lang.Object m_41790_() { return null; }
    /** matches: same item, count and tag. */
    public static boolean m_41728_(net.minecraft.world.item.ItemStack a0, net.minecraft.world.item.ItemStack a1) {
        if (a0.m_41619_() && a1.m_41619_()) return true;
        return a0.m_41613_() == a1.m_41613_() && m_150942_(a0, a1);
    }
    /** hurtEnemy: the item's part in a blow the player dealt with it. */
    public void m_41640_(net.minecraft.world.entity.LivingEntity a0, net.minecraft.world.entity.player.Player a1) { if (!m_41619_()) item.m_7579_(this, a0, a1); }
    /** getOrCreateTagElement */
    public net.minecraft.nbt.CompoundTag m_41698_(java.lang.String a0) {
        CompoundTag t = m_41784_();
        if (!t.m_128425_(a0, 10)) t.m_128365_(a0, new CompoundTag());
        return t.m_128469_(a0);
    }
    /** addTagElement */
    public void m_41700_(java.lang.String a0, net.minecraft.nbt.CompoundTag a1) { m_41784_().m_128365_(a0, a1); }
    /** isSameItem */
    public static boolean m_41656_(net.minecraft.world.item.ItemStack a0, net.minecraft.world.item.ItemStack a1) {
        return a0.m_150930_(a1.m_41720_());
    }
    /** setTag */
    public void m_41751_(java.lang.Object a0) { tag = (CompoundTag) a0; }
    /** Forge's canElytraFly: the item's rule for the wearer. */
    public boolean canElytraFly(java.lang.Object a0) { return !m_41619_() && item.canElytraFly(this, (net.minecraft.world.entity.LivingEntity) a0); }
    /** Forge's elytraFlightTick: the item takes a tick of the wearer's flight; false ends the glide. */
    public boolean elytraFlightTick(net.minecraft.world.entity.LivingEntity a0, int a1) { return !m_41619_() && item.elytraFlightTick(this, a0, a1); }
    /** getTagElement */
    public net.minecraft.nbt.CompoundTag m_41737_(java.lang.String a0) {
        return tag != null && tag.m_128425_(a0, 10) ? tag.m_128469_(a0) : null;
    }
    /** getDestroySpeed: its item's on the block. */
    public float m_41691_(net.minecraft.world.level.block.state.BlockState a0) { return m_41720_().m_8102_(this, a0); }
    public boolean m_41735_(net.minecraft.world.level.block.state.BlockState a0) { return false; }
    /** setHoverName: kept in the tag as display.Name, a JSON text, as the host keeps it (null removes it). */
    public void m_41714_(net.minecraft.network.chat.MutableComponent a0) {
        if (a0 != null) m_41698_("display").m_128359_("Name", Component.Serializer.m_130703_(a0));
        else if (m_41737_("display") != null) m_41737_("display").m_128473_("Name");
    }
    /** hasCustomHoverName */
    public boolean m_41788_() { CompoundTag d = m_41737_("display"); return d != null && d.m_128425_("Name", 8); }
    /** isDamaged */
    public boolean m_41768_() { return m_41763_() && m_41773_() > 0; }
    /** removeTagKey */
    public void m_41749_(java.lang.String a0) {
        if (tag == null) return;
        tag.m_128473_(a0);
        if (tag.m_128456_()) tag = null;
    }
    /** use: the item's use in the player's hand. */
    public net.minecraft.world.InteractionResultHolder<net.minecraft.world.item.ItemStack> m_41682_(net.minecraft.world.level.Level a0, net.minecraft.world.entity.player.Player a1, net.minecraft.world.InteractionHand a2) { return m_41720_().m_7203_(a0, a1, a2); }
    /** getUseDuration */
    public int m_41779_() { return m_41619_() ? 0 : item.m_8105_(this); }
    /** finishUsingItem: the item's finish; what the hand then holds. */
    public net.minecraft.world.item.ItemStack m_41671_(net.minecraft.world.level.Level a0, net.minecraft.world.entity.LivingEntity a1) { return m_41720_().m_5922_(this, a0, a1); }
    /** interactLivingEntity: the item's use on the entity. */
    public net.minecraft.world.InteractionResult m_41647_(net.minecraft.world.entity.player.Player a0, net.minecraft.world.entity.LivingEntity a1, net.minecraft.world.InteractionHand a2) { return m_41720_().m_6880_(this, a0, a1, a2); }
    public net.minecraft.world.item.UseAnim m_41780_() { return m_41619_() ? null : item.m_6164_(this); }
    public net.minecraft.world.item.ItemStack getItem(int a0) { return null; }
    /** mineBlock: the item's part in a block the player mined with it. */
    public void m_41686_(net.minecraft.server.level.ServerLevel a0, net.minecraft.world.level.block.state.BlockState a1, net.minecraft.core.BlockPos a2, net.minecraft.world.entity.player.Player a3) { if (!m_41619_()) item.m_6813_(this, a0, a1, a2, a3); }
    /** hurt: damages a damageable stack by n; true when the damage reaches the maximum, the stack is then broken. */
    public boolean m_220157_(int a0, net.minecraft.util.RandomSource a1, java.lang.Object a2) {
        if (!m_41763_()) return false;
        m_41721_(m_41773_() + a0);
        return m_41773_() >= m_41776_();
    }
    public com.google.common.collect.Multimap<net.minecraft.world.entity.ai.attributes.Attribute, net.minecraft.world.entity.ai.attributes.AttributeModifier> m_41638_(net.minecraft.world.entity.EquipmentSlot a0) { return m_41619_() ? com.google.common.collect.ImmutableMultimap.of() : item.m_7167_(a0); }
    /** is(tag): the item is in the tag the data packs list. */
    public boolean m_204117_(java.lang.Object a0) { return !m_41619_() && a0 instanceof net.minecraft.tags.TagKey<?> t && t.contains(net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(m_41720_())); }
    /* end of members written from callers */

    @Override
    public String toString() { return m_41613_() + " " + m_41720_(); }
}
