// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.material;

/**
 * Every constant is null in this stub, unlike Minecraft, where each is a MapColor holding its
 * color.
 */
public class MapColor {
    public static net.minecraft.world.level.material.MapColor f_283818_ = null;
    public static java.lang.Object f_283942_ = null;
    public static net.minecraft.world.level.material.MapColor f_283895_ = null;
    public static java.lang.Object f_283757_ = null;
    public static net.minecraft.world.level.material.MapColor f_283947_ = null;
    public static java.lang.Object f_283930_ = null;
    public static java.lang.Object f_283798_ = null;
    public static java.lang.Object f_283765_ = null;
    public static java.lang.Object f_283762_ = null;
    public static net.minecraft.world.level.material.MapColor f_283761_ = null;
    public static java.lang.Object f_283856_ = null;
    public static java.lang.Object f_283825_ = null;
    public static java.lang.Object f_283906_ = null;
    public static java.lang.Object f_283808_ = null;
    public static net.minecraft.world.level.material.MapColor f_283913_ = null;
    public int f_283871_;
    public MapColor() {}
}
