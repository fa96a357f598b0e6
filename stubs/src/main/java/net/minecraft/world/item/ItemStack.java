// Stand-in for Minecraft's ItemStack (host class; no registry serves Minecraft): an item with a count and data.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;

public final class ItemStack {
    /** EMPTY */
    public static final ItemStack f_41583_ = new ItemStack();

    private ItemStack() {}

    /** isEmpty */
    public boolean m_41619_() { return this == f_41583_; }

    /** save: writes this stack into the tag and returns it. */
    public CompoundTag m_41739_(CompoundTag tag) { return tag; }

    /** of: the stack saved in the tag. */
    public static ItemStack m_41712_(CompoundTag tag) { return f_41583_; }
    /* members written from the mod's callers */
    public static net.minecraft.world.item.ItemStack EMPTY;
    public ItemStack(java.lang.Object a0) {}
    public ItemStack(java.lang.Object a0, int a1) {}
    public net.minecraft.world.item.Item m_41720_() { return null; }
    public boolean m_41614_() { return false; }
    public net.minecraft.network.chat.Component m_41786_() { return null; }
    public net.minecraft.world.item.ItemStack m_41777_() { return null; }
    public int m_41613_() { return 0; }
    public void m_41764_(int a0) {}
    public net.minecraft.world.item.ItemStack m_41620_(int a0) { return null; }
    public void m_41769_(int a0) {}
    public int m_41741_() { return 0; }
    public void m_41774_(int a0) {}
    public static boolean m_150942_(net.minecraft.world.item.ItemStack a0, net.minecraft.world.item.ItemStack a1) { return false; }
    public int m_41776_() { return 0; }
    public void m_41721_(int a0) {}
    public net.minecraft.world.item.ItemStack m_255036_(int a0) { return null; }
    public boolean m_41782_() { return false; }
    public net.minecraft.nbt.CompoundTag m_41783_() { return null; }
    public net.minecraft.nbt.CompoundTag m_41784_() { return null; }
    public <T extends net.minecraft.world.entity.LivingEntity> void m_41622_(int a0, T a1, java.util.function.Consumer<T> a2) {}
    public net.minecraft.world.food.FoodProperties getFoodProperties(java.lang.Object a0) { return null; }
    public boolean m_150930_(java.lang.Object a0) { return false; }
    public boolean m_41763_() { return false; }
    public int m_41773_() { return 0; }
    public java.lang.Object m_41790_() { return null; }
    public static boolean m_41728_(net.minecraft.world.item.ItemStack a0, net.minecraft.world.item.ItemStack a1) { return false; }
    public void m_41640_(net.minecraft.world.entity.LivingEntity a0, net.minecraft.world.entity.player.Player a1) {}
    public net.minecraft.nbt.CompoundTag m_41698_(java.lang.String a0) { return null; }
    public void m_41700_(java.lang.String a0, net.minecraft.nbt.CompoundTag a1) {}
    public static boolean m_41656_(net.minecraft.world.item.ItemStack a0, net.minecraft.world.item.ItemStack a1) { return false; }
    public void m_41751_(java.lang.Object a0) {}
    public boolean canElytraFly(java.lang.Object a0) { return false; }
    public net.minecraft.nbt.CompoundTag m_41737_(java.lang.String a0) { return null; }
    public float m_41691_(net.minecraft.world.level.block.state.BlockState a0) { return 0.0F; }
    public boolean m_41735_(net.minecraft.world.level.block.state.BlockState a0) { return false; }
    public void m_41714_(net.minecraft.network.chat.MutableComponent a0) {}
    public boolean m_41788_() { return false; }
    public boolean is(net.minecraft.world.item.Item a0) { return false; }
    public int getCount() { return 0; }
    public boolean m_41768_() { return false; }
    public void m_41749_(java.lang.String a0) {}
    public net.minecraft.world.item.Item getItem() { return null; }
    public boolean isEmpty() { return false; }
    public net.minecraft.network.chat.Component getHoverName() { return null; }
    public net.minecraft.nbt.CompoundTag getTag() { return null; }
    public java.lang.Object getOrCreateTag() { return null; }
    public int getMaxStackSize() { return 0; }
    public net.minecraft.world.item.UseAnim m_41780_() { return null; }
    public net.minecraft.world.item.ItemStack getItem(int a0) { return null; }
    public void m_41686_(net.minecraft.server.level.ServerLevel a0, net.minecraft.world.level.block.state.BlockState a1, net.minecraft.core.BlockPos a2, net.minecraft.world.entity.player.Player a3) {}
    public void m_220157_(int a0, net.minecraft.util.RandomSource a1, java.lang.Object a2) {}
    public com.google.common.collect.Multimap<net.minecraft.world.entity.ai.attributes.Attribute, net.minecraft.world.entity.ai.attributes.AttributeModifier> m_41638_(net.minecraft.world.entity.EquipmentSlot a0) { return null; }
    public boolean m_204117_(java.lang.Object a0) { return false; }
    /* end of members written from callers */
}
