// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.server.network;

public class ServerPlayerConnection {
    public net.minecraft.network.Connection f_9742_;
    public ServerPlayerConnection() {}
    public void m_9829_(java.lang.Object a0) {}
    public net.minecraft.server.level.ServerPlayer m_142253_() { return null; }
    public void m_9942_(net.minecraft.network.chat.MutableComponent a0) {}
    public void m_9953_() {}
}
