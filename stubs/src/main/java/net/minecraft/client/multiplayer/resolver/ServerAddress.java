// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.multiplayer.resolver;

public class ServerAddress {
    public ServerAddress() {}
    public static boolean m_171867_(java.lang.String a0) { return false; }
    public static java.lang.Object m_171864_(java.lang.String a0) { return null; }
}
