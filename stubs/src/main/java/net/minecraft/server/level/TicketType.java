// Stand-in for Minecraft's TicketType (host class; no registry serves Minecraft): a kind of chunk-loading ticket; each is a distinct object.
package net.minecraft.server.level;

public class TicketType<T> {
    public static java.lang.Object f_9445_ = new TicketType<>();
    public static net.minecraft.server.level.TicketType<java.lang.Object> f_9449_ = new TicketType<>();
    public TicketType() {}
    /** A new kind of ticket. */
    public static net.minecraft.server.level.TicketType<net.minecraft.world.level.ChunkPos> m_9465_(java.lang.String a0, java.util.Comparator a1, int a2) { return new TicketType<>(); }
}
