// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client.gui.overlay;

public class NamedGuiOverlay {
    public NamedGuiOverlay() {}
    public net.minecraft.resources.ResourceLocation id() { return null; }
}
