// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies. The host's crafting and smelting kinds are two distinct kinds.
package net.minecraft.world.item.crafting;

public class RecipeType<T> {
    public static net.minecraft.world.item.crafting.RecipeType<net.minecraft.world.item.crafting.CraftingRecipe> f_44107_ = new RecipeType<>();
    public static net.minecraft.world.item.crafting.RecipeType<net.minecraft.world.item.crafting.SmeltingRecipe> f_44108_ = new RecipeType<>();
    public RecipeType() {}
}
