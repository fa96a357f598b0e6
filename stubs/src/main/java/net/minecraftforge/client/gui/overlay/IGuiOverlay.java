// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client.gui.overlay;

public interface IGuiOverlay {
    void render(net.minecraftforge.client.gui.overlay.ForgeGui a0, net.minecraft.client.gui.GuiGraphics a1, float a2, int a3, int a4);
}
