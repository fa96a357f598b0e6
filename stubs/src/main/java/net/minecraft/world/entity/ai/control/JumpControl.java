// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.ai.control;

public class JumpControl {
    public JumpControl() {}
    public void m_24901_() {}
}
