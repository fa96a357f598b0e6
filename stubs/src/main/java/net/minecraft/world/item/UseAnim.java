// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.item;

public class UseAnim {
    public static java.lang.Object BLOCK = null;
    public static net.minecraft.world.item.UseAnim BOW = null;
    public static net.minecraft.world.item.UseAnim DRINK = null;
    public static net.minecraft.world.item.UseAnim EAT = null;
    public UseAnim() {}
}
