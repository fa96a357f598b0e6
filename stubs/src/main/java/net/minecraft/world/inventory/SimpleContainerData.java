// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.inventory;

public class SimpleContainerData extends net.minecraft.world.inventory.ContainerData {
    /** The values, all 0 at first. */
    private final int[] values;
    public SimpleContainerData() { this(0); }
    public SimpleContainerData(int a0) { values = new int[a0]; }
    @Override public int m_6413_(int a0) { return values[a0]; }
    @Override public void m_8050_(int a0, int a1) { values[a0] = a1; }
    @Override public int m_6499_() { return values.length; }
}
