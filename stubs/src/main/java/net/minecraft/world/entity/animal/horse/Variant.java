// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.animal.horse;

public class Variant {
    public static java.lang.Object CHESTNUT = null;
    public static java.lang.Object BROWN = null;
    public static java.lang.Object DARK_BROWN = null;
    public static java.lang.Object BLACK = null;
    public static java.lang.Object GRAY = null;
    public static java.lang.Object WHITE = null;
    public static java.lang.Object CREAMY = null;
    public Variant() {}
}
