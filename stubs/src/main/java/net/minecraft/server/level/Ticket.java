// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.server.level;

public class Ticket<T> {
    public Ticket() {}
    public boolean m_9428_() { return false; }
    public int m_9433_() { return 0; }
}
