// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client.gui.overlay;

public class NamedGuiOverlay {
    private final net.minecraft.resources.ResourceLocation id;
    private final IGuiOverlay overlay;
    public NamedGuiOverlay(net.minecraft.resources.ResourceLocation id, IGuiOverlay overlay) { this.id = id; this.overlay = overlay; }
    public net.minecraft.resources.ResourceLocation id() { return id; }
    public IGuiOverlay overlay() { return overlay; }
}
