// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer;

/**
 * Each static shader getter gives null here, while the game gives the shader it loaded, and the
 * light texture getter gives null too.
 */
public class GameRenderer {
    public GameRenderer() {}
    public static net.minecraft.client.renderer.ShaderInstance m_172640_() { return null; }
    public static net.minecraft.client.renderer.ShaderInstance m_172646_() { return null; }
    public static net.minecraft.client.renderer.ShaderInstance m_172643_() { return null; }
    public static net.minecraft.client.renderer.ShaderInstance m_172649_() { return null; }
    public static net.minecraft.client.renderer.ShaderInstance m_172667_() { return null; }
    public static net.minecraft.client.renderer.ShaderInstance m_172664_() { return null; }
    public static net.minecraft.client.renderer.ShaderInstance m_172661_() { return null; }
    public static net.minecraft.client.renderer.ShaderInstance m_172679_() { return null; }
    public static net.minecraft.client.renderer.ShaderInstance m_172670_() { return null; }
    private final net.minecraft.client.Camera mainCamera = new net.minecraft.client.Camera();
    /** The main camera of this renderer. */
    public net.minecraft.client.Camera m_109153_() { return mainCamera; }
    public void m_172736_(boolean a0) {}
    public void m_172779_(boolean a0) {}
    public static net.minecraft.client.renderer.ShaderInstance m_172811_() { return null; }
    public static net.minecraft.client.renderer.ShaderInstance m_172814_() { return null; }
    public static net.minecraft.client.renderer.ShaderInstance m_172820_() { return null; }
    public net.minecraft.client.renderer.LightTexture m_109154_() { return null; }
    public void m_109128_(net.minecraft.resources.ResourceLocation a0) {}
    public void m_109086_() {}
}
