// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client.event;

@net.minecraftforge.eventbus.api.Cancelable
public class RenderArmEvent extends net.minecraftforge.eventbus.api.Event {
    public RenderArmEvent() {}
    public net.minecraft.client.player.AbstractClientPlayer getPlayer() { return null; }
    public net.minecraft.world.entity.HumanoidArm getArm() { return null; }
    public net.minecraft.client.renderer.MultiBufferSource getMultiBufferSource() { return null; }
    public com.mojang.blaze3d.vertex.PoseStack getPoseStack() { return null; }
    public int getPackedLight() { return 0; }
}
