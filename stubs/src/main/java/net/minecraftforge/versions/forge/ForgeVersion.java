// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.versions.forge;

public class ForgeVersion {
    public ForgeVersion() {}
    public static java.lang.Object getVersion() { return null; }
}
