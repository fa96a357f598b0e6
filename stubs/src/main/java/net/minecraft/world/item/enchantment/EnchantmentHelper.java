// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.item.enchantment;

public class EnchantmentHelper {
    public EnchantmentHelper() {}
    /** getEnchantments: each {id, lvl} of the stack's tag list (a book's StoredEnchantments, else Enchantments) whose id is a registered enchantment. */
    public static java.util.Map<net.minecraft.world.item.enchantment.Enchantment, java.lang.Integer> m_44831_(net.minecraft.world.item.ItemStack a0) {
        java.util.Map<net.minecraft.world.item.enchantment.Enchantment, java.lang.Integer> out = new java.util.LinkedHashMap<>();
        if (a0.m_41783_() == null) return out;
        for (net.minecraft.nbt.Tag t : a0.m_41783_().m_128437_(a0.m_41720_() == net.minecraft.world.item.Items.f_42690_ ? "StoredEnchantments" : "Enchantments", 10)) {
            net.minecraft.world.item.enchantment.Enchantment e = net.minecraftforge.registries.ForgeRegistries.ENCHANTMENTS.getValue(net.minecraft.resources.ResourceLocation.m_135820_(((net.minecraft.nbt.CompoundTag) t).m_128461_("id")));
            if (e != null) out.put(e, ((net.minecraft.nbt.CompoundTag) t).m_128451_("lvl"));
        }
        return out;
    }
    public static float m_44894_(java.lang.Object a0) { return 0.0F; }
}
