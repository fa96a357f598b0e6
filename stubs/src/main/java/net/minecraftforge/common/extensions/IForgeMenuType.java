// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.common.extensions;

public class IForgeMenuType {
    public IForgeMenuType() {}
    public static java.lang.Object create(java.util.function.Function a0) { return null; }
}
