// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.ai.control;

public class BodyRotationControl {
    public BodyRotationControl() {}
    public BodyRotationControl(net.minecraft.world.entity.Mob a0) {}
    public void m_8121_() {}
}
