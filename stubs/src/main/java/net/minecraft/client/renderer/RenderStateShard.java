// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer;

public class RenderStateShard {
    /**
     * Every shard constant is null here, while the game builds each one when the class loads.
     */
    public static net.minecraft.client.renderer.RenderStateShard f_173114_ = null;
    public static net.minecraft.client.renderer.RenderStateShard f_110134_ = null;
    public static net.minecraft.client.renderer.RenderStateShard f_110158_ = null;
    public static net.minecraft.client.renderer.RenderStateShard f_110152_ = null;
    public static net.minecraft.client.renderer.RenderStateShard f_110154_ = null;
    public static net.minecraft.client.renderer.RenderStateShard.LayeringStateShard f_110119_ = null;
    public static net.minecraft.client.renderer.RenderStateShard f_110110_ = null;
    public static net.minecraft.client.renderer.RenderStateShard f_173107_ = null;
    public static net.minecraft.client.renderer.RenderStateShard.LayeringStateShard f_110118_ = null;
    public static net.minecraft.client.renderer.RenderStateShard.LayeringStateShard f_110117_ = null;
    public static net.minecraft.client.renderer.RenderStateShard f_173104_ = null;
    public static net.minecraft.client.renderer.RenderStateShard f_110139_ = null;
    public static net.minecraft.client.renderer.RenderStateShard f_110113_ = null;
    public static net.minecraft.client.renderer.RenderStateShard f_110115_ = null;
    public RenderStateShard() {}
    /**
     * Name and actions are dropped here; the game keeps them to run around drawing.
     */
    public RenderStateShard(java.lang.String a0, java.lang.Runnable a1, java.lang.Runnable a2) {}
    public static class TextureStateShard extends net.minecraft.client.renderer.RenderStateShard {
        public TextureStateShard() {}
        public TextureStateShard(net.minecraft.resources.ResourceLocation a0, boolean a1, boolean a2) {}
    }
    public static class LayeringStateShard extends net.minecraft.client.renderer.RenderStateShard {
        public LayeringStateShard() {}
    }
}
