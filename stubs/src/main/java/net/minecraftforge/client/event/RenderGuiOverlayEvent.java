// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client.event;

/**
 * The window, graphics, partial tick and overlay passed in come back unchanged from the getters,
 * as in Forge; only Pre can be cancelled.
 */
public class RenderGuiOverlayEvent extends net.minecraftforge.eventbus.api.Event {
    private final com.mojang.blaze3d.platform.Window window;
    private final net.minecraft.client.gui.GuiGraphics graphics;
    private final float partialTick;
    private final net.minecraftforge.client.gui.overlay.NamedGuiOverlay overlay;
    public RenderGuiOverlayEvent(com.mojang.blaze3d.platform.Window w, net.minecraft.client.gui.GuiGraphics g, float pt, net.minecraftforge.client.gui.overlay.NamedGuiOverlay o) { window = w; graphics = g; partialTick = pt; overlay = o; }
    public net.minecraftforge.client.gui.overlay.NamedGuiOverlay getOverlay() { return overlay; }
    public net.minecraft.client.gui.GuiGraphics getGuiGraphics() { return graphics; }
    public com.mojang.blaze3d.platform.Window getWindow() { return window; }
    public float getPartialTick() { return partialTick; }
    @net.minecraftforge.eventbus.api.Cancelable
    public static class Pre extends net.minecraftforge.client.event.RenderGuiOverlayEvent {
        public Pre(com.mojang.blaze3d.platform.Window w, net.minecraft.client.gui.GuiGraphics g, float pt, net.minecraftforge.client.gui.overlay.NamedGuiOverlay o) { super(w, g, pt, o); }
    }
    public static class Post extends net.minecraftforge.client.event.RenderGuiOverlayEvent {
        public Post(com.mojang.blaze3d.platform.Window w, net.minecraft.client.gui.GuiGraphics g, float pt, net.minecraftforge.client.gui.overlay.NamedGuiOverlay o) { super(w, g, pt, o); }
    }
}
