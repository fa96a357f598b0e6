// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client.event;

public class RenderGuiOverlayEvent extends net.minecraftforge.eventbus.api.Event {
    public RenderGuiOverlayEvent() {}
    @net.minecraftforge.eventbus.api.Cancelable
    public static class Pre extends net.minecraftforge.client.event.RenderGuiOverlayEvent {
        public Pre() {}
        public net.minecraftforge.client.gui.overlay.NamedGuiOverlay getOverlay() { return null; }
        public net.minecraft.client.gui.GuiGraphics getGuiGraphics() { return null; }
        public com.mojang.blaze3d.platform.Window getWindow() { return null; }
        public float getPartialTick() { return 0.0F; }
    }
    public static class Post extends net.minecraftforge.client.event.RenderGuiOverlayEvent {
        public Post() {}
        public net.minecraftforge.client.gui.overlay.NamedGuiOverlay getOverlay() { return null; }
        public net.minecraft.client.gui.GuiGraphics getGuiGraphics() { return null; }
        public com.mojang.blaze3d.platform.Window getWindow() { return null; }
        public float getPartialTick() { return 0.0F; }
    }
}
