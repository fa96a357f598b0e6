// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.item;

public class ArmorMaterials {
    public static net.minecraft.world.item.ArmorMaterial LEATHER = null;
    public static net.minecraft.world.item.ArmorMaterial CHAIN = null;
    public static net.minecraft.world.item.ArmorMaterial IRON = null;
    public static net.minecraft.world.item.ArmorMaterial GOLD = null;
    public static net.minecraft.world.item.ArmorMaterial TURTLE = null;
    public static net.minecraft.world.item.ArmorMaterial DIAMOND = null;
    public static net.minecraft.world.item.ArmorMaterial NETHERITE = null;
    public ArmorMaterials() {}
}
