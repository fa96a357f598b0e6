// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer;

public class LevelRenderer {
    public java.lang.String m_109822_() { return null; }
    public java.lang.String m_109820_() { return null; }
    public LevelRenderer() {}
    public static int m_109541_(java.lang.Object a0, java.lang.Object a1) { return 0; }
    public static void m_109646_(com.mojang.blaze3d.vertex.PoseStack a0, com.mojang.blaze3d.vertex.VertexConsumer a1, net.minecraft.world.phys.AABB a2, float a3, float a4, float a5, float a6) {}
    public boolean m_109825_() { return false; }
    public void m_109818_() {}
    public boolean m_202430_(net.minecraft.core.BlockPos a0) { return false; }
}
