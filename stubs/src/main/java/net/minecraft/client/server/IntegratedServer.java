// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.server;

public class IntegratedServer {
    public IntegratedServer() {}
    public void execute(java.lang.Runnable a0) {}
    public void execute(java.util.function.Supplier a0) {}
    public net.minecraft.server.players.PlayerList m_6846_() { return null; }
    public net.minecraft.server.level.ServerLevel m_129783_() { return null; }
    public net.minecraft.world.level.storage.PrimaryLevelData m_129910_() { return null; }
    public boolean m_6992_() { return false; }
    public java.lang.Object m_129843_(java.lang.Object a0) { return null; }
    public double m_129903_() { return 0.0; }
}
