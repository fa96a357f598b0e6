// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client.event;

public class RenderNameTagEvent extends net.minecraftforge.eventbus.api.Event {
    public RenderNameTagEvent() {}
    public java.lang.Object getEntity() { return null; }
    public com.mojang.blaze3d.vertex.PoseStack getPoseStack() { return null; }
    public int getPartialTick() { return 0; }
    public int getPackedLight() { return 0; }
    public net.minecraft.client.renderer.MultiBufferSource getMultiBufferSource() { return null; }
    public net.minecraft.network.chat.Component getContent() { return null; }
    public void setContent(net.minecraft.network.chat.Component a0) {}
}
