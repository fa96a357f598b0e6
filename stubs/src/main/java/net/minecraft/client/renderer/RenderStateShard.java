// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer;

public class RenderStateShard {
    public static java.lang.Object f_173114_ = null;
    public java.lang.Object f_110134_;
    public java.lang.Object f_110158_;
    public java.lang.Object f_110152_;
    public java.lang.Object f_110154_;
    public java.lang.Object f_110119_;
    public java.lang.Object f_110110_;
    public java.lang.Object f_173107_;
    public java.lang.Object f_110118_;
    public java.lang.Object f_110117_;
    public java.lang.Object f_173104_;
    public java.lang.Object f_110139_;
    public java.lang.Object f_110113_;
    public java.lang.Object f_110115_;
    public RenderStateShard() {}
    public RenderStateShard(java.lang.String a0, java.lang.Runnable a1, java.lang.Runnable a2) {}
    public net.minecraft.client.renderer.RenderType bleed(java.lang.String a0, java.lang.Object a1) { return null; }
    public static class TextureStateShard {
        public TextureStateShard() {}
        public TextureStateShard(net.minecraft.resources.ResourceLocation a0, boolean a1, boolean a2) {}
    }
    public static class LayeringStateShard {
        public LayeringStateShard() {}
    }
}
