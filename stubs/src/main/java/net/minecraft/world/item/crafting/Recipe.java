// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.item.crafting;

public class Recipe<T> {
    public Recipe() {}
    public int m_7527_() { return 0; }
}
