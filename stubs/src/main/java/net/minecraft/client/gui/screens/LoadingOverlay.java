// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.gui.screens;

public class LoadingOverlay extends net.minecraft.client.gui.screens.Overlay {
    public LoadingOverlay() {}
    public LoadingOverlay(net.minecraft.client.Minecraft a0, net.minecraft.server.packs.resources.ReloadInstance a1, java.util.function.Consumer a2, boolean a3) {}
    public void m_88315_(net.minecraft.client.gui.GuiGraphics a0, int a1, int a2, float a3) {}
}
