// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.server.level;

public class TicketType<T> {
    public static java.lang.Object f_9445_ = null;
    public static net.minecraft.server.level.TicketType<java.lang.Object> f_9449_ = null;
    public TicketType() {}
    public static net.minecraft.server.level.TicketType<net.minecraft.world.level.ChunkPos> m_9465_(java.lang.String a0, java.util.Comparator a1, int a2) { return null; }
}
