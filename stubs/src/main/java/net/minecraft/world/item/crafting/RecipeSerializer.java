// Stand-in for Minecraft's RecipeSerializer (host class; no registry serves Minecraft): a recipe serializer, a registry entry.
package net.minecraft.world.item.crafting;

public interface RecipeSerializer<T> {
    /* members written from the mod's callers */
    default T m_6729_(net.minecraft.resources.ResourceLocation a0, com.google.gson.JsonObject a1) { return null; }
    default T m_8005_(net.minecraft.resources.ResourceLocation a0, net.minecraft.network.FriendlyByteBuf a1) { return null; }
    default void m_6178_(net.minecraft.network.FriendlyByteBuf a0, T a1) {}
    /* end of members written from callers */
}
