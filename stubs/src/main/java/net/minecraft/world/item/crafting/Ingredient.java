// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies. An ingredient of items (the host's recipes) takes a stack of any of them.
package net.minecraft.world.item.crafting;

public class Ingredient {
    public static net.minecraft.world.item.crafting.Ingredient f_43901_ = null;
    private final net.minecraft.world.item.Item[] items;
    public Ingredient() { this(new net.minecraft.world.item.Item[0]); }
    /** An ingredient taking any of the items (the host's Ingredient.of). */
    public Ingredient(net.minecraft.world.item.Item... items) { this.items = items; }
    /** getItems: a stack of each item it takes. */
    public net.minecraft.world.item.ItemStack[] m_43908_() {
        return java.util.Arrays.stream(items).map(net.minecraft.world.item.ItemStack::new).toArray(net.minecraft.world.item.ItemStack[]::new);
    }
    /** A stack of one of its items (an empty ingredient, an empty stack). */
    public boolean test(net.minecraft.world.item.ItemStack a0) {
        if (items.length == 0) return a0 != null && a0.m_41619_();
        for (net.minecraft.world.item.Item i : items) if (a0 != null && a0.m_150930_(i)) return true;
        return false;
    }
    /** isEmpty: it takes no item. */
    public boolean m_43947_() { return items.length == 0; }
    public static net.minecraft.world.item.crafting.Ingredient m_288218_(com.google.gson.JsonElement a0, boolean a1) { return null; }
    public static net.minecraft.world.item.crafting.Ingredient m_43940_(net.minecraft.network.FriendlyByteBuf a0) { return null; }
    public void m_43923_(net.minecraft.network.FriendlyByteBuf a0) {}
    public static java.lang.Object m_43929_(java.lang.Object a0) { return null; }
    public static java.lang.Object m_43929_(net.minecraft.world.item.Item a0, net.minecraft.world.item.Item a1) { return null; }
}
