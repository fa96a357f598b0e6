// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.item.crafting;

public class RecipeType {
    public static java.lang.Object f_44107_ = null;
    public static java.lang.Object f_44108_ = null;
    public RecipeType() {}
}
