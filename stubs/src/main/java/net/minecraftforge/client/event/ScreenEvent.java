// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client.event;

public class ScreenEvent extends net.minecraftforge.eventbus.api.Event {
    public ScreenEvent() {}
    public static class Opening extends net.minecraftforge.eventbus.api.Event {
        public Opening() {}
        public java.lang.Object getNewScreen() { return null; }
        public void setCanceled(boolean a0) {}
        public void setNewScreen(net.minecraft.client.gui.screens.Screen a0) {}
        public void setNewScreen(net.minecraft.client.gui.screens.inventory.InventoryScreen a0) {}
        public java.lang.Object getScreen() { return null; }
        public java.lang.Object getCurrentScreen() { return null; }
    }
    public static class Render extends net.minecraftforge.eventbus.api.Event {
        public Render() {}
        public static class Post {
            public Post() {}
            public java.lang.Object getScreen() { return null; }
            public int getMouseX() { return 0; }
            public int getMouseY() { return 0; }
            public java.lang.Object getGuiGraphics() { return null; }
        }
        public static class Pre {
            public Pre() {}
            public net.minecraft.client.gui.screens.Screen getScreen() { return null; }
            public void setCanceled(boolean a0) {}
            public net.minecraft.client.gui.GuiGraphics getGuiGraphics() { return null; }
            public java.lang.Object getMouseX() { return null; }
            public java.lang.Object getMouseY() { return null; }
            public java.lang.Object getPartialTick() { return null; }
        }
    }
    public static class BackgroundRendered extends net.minecraftforge.eventbus.api.Event {
        public BackgroundRendered() {}
        public net.minecraft.client.gui.screens.Screen getScreen() { return null; }
        public net.minecraft.client.gui.GuiGraphics getGuiGraphics() { return null; }
    }
    public static class RenderInventoryMobEffects extends net.minecraftforge.eventbus.api.Event {
        public RenderInventoryMobEffects() {}
        public void setCanceled(boolean a0) {}
    }
}
