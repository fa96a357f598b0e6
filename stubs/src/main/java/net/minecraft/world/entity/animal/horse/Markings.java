// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.animal.horse;

public class Markings {
    public static java.lang.Object WHITE = null;
    public static java.lang.Object WHITE_FIELD = null;
    public static java.lang.Object WHITE_DOTS = null;
    public static java.lang.Object BLACK_DOTS = null;
    public Markings() {}
}
