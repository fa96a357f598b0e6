// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.network.protocol.game;

public class ClientboundSetEntityMotionPacket implements net.minecraft.network.protocol.Packet {
    public ClientboundSetEntityMotionPacket() {}
    public ClientboundSetEntityMotionPacket(int a0, net.minecraft.world.phys.Vec3 a1) {}
    public double m_133195_() { return 0.0; }
    public double m_133196_() { return 0.0; }
    public double m_133197_() { return 0.0; }
}
