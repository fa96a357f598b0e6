// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.inventory;

public class ContainerData {
    public ContainerData() {}
    public int m_6413_(int a0) { return 0; }
    public void m_8050_(int a0, int a1) {}
    public int m_6499_() { return 0; }
}
