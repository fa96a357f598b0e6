// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    public static int f_118083_ = 0;
    public OverlayTexture() {}
    public static java.lang.Object m_118088_(float a0) { return null; }
    public static java.lang.Object m_118096_(boolean a0) { return null; }
    public static int m_118093_(java.lang.Object a0, java.lang.Object a1) { return 0; }
}
