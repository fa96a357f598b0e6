// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderer<T> {
    public BlockEntityRenderer() {}
    public T m_6922_(T a0, T a1, T a2, T a3, T a4, T a5) { return null; }
    public T m_5932_(T a0) { return null; }
}
