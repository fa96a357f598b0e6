// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.item.crafting;

public class Ingredient {
    public static net.minecraft.world.item.crafting.Ingredient f_43901_ = null;
    public Ingredient() {}
    public net.minecraft.world.item.ItemStack[] m_43908_() { return null; }
    public boolean test(net.minecraft.world.item.ItemStack a0) { return false; }
    public boolean m_43947_() { return false; }
    public static net.minecraft.world.item.crafting.Ingredient m_288218_(com.google.gson.JsonElement a0, boolean a1) { return null; }
    public static net.minecraft.world.item.crafting.Ingredient m_43940_(net.minecraft.network.FriendlyByteBuf a0) { return null; }
    public void m_43923_(net.minecraft.network.FriendlyByteBuf a0) {}
    public static java.lang.Object m_43929_(java.lang.Object a0) { return null; }
    public static java.lang.Object m_43929_(net.minecraft.world.item.Item a0, net.minecraft.world.item.Item a1) { return null; }
}
