// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer.blockentity;

public class HangingSignRenderer extends net.minecraft.client.renderer.blockentity.SignRenderer {
    public HangingSignRenderer(net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider.Context a0) { super(a0); }
}
