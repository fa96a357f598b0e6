// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer;

public class LightTexture {
    public LightTexture() {}
    public void m_109896_() {}
    public void m_109891_() {}
    public static int m_109883_(int a0) { return 0; }
    public static java.lang.Object m_109894_(int a0) { return null; }
    public static int m_109885_(int a0, java.lang.Object a1) { return 0; }
}
