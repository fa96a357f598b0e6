// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.item;

public class EnchantedBookItem {
    public EnchantedBookItem() {}
    /** addEnchantment: the enchantment goes into the book's StoredEnchantments as {id, lvl}; one it holds already keeps the higher level. */
    public static void m_41153_(net.minecraft.world.item.ItemStack a0, net.minecraft.world.item.enchantment.EnchantmentInstance a1) {
        net.minecraft.nbt.ListTag list = a0.m_41784_().m_128437_("StoredEnchantments", 10);
        String id = net.minecraftforge.registries.ForgeRegistries.ENCHANTMENTS.getKey(a1.f_44947_).toString();
        for (net.minecraft.nbt.Tag t : list)
            if (id.equals(((net.minecraft.nbt.CompoundTag) t).m_128461_("id"))) {
                ((net.minecraft.nbt.CompoundTag) t).m_128376_("lvl", (short) Math.max(a1.f_44948_, ((net.minecraft.nbt.CompoundTag) t).m_128451_("lvl")));
                return;
            }
        net.minecraft.nbt.CompoundTag e = new net.minecraft.nbt.CompoundTag();
        e.m_128359_("id", id);
        e.m_128376_("lvl", (short) a1.f_44948_);
        list.add(e);
        a0.m_41784_().m_128365_("StoredEnchantments", list);
    }
}
