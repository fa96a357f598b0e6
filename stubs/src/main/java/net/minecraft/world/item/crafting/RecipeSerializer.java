// Stand-in for Minecraft's RecipeSerializer (host class; no registry serves Minecraft): a recipe serializer, a registry entry.
package net.minecraft.world.item.crafting;

public interface RecipeSerializer<T> {
    /* members written from the mod's callers */
    default T m_6729_(T a0, T a1) { return null; }
    default T m_8005_(T a0, T a1) { return null; }
    default T m_6178_(T a0, T a1) { return null; }
    /* end of members written from callers */
}
