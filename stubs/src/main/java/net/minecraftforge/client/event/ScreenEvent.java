// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client.event;

public class ScreenEvent extends net.minecraftforge.eventbus.api.Event {
    public ScreenEvent() {}
    public net.minecraft.client.gui.screens.Screen getScreen() { return null; }
    @net.minecraftforge.eventbus.api.Cancelable
    public static class Opening extends net.minecraftforge.client.event.ScreenEvent {
        private net.minecraft.client.gui.screens.Screen currentScreen, newScreen;
        public Opening() {}
        /** A screen about to open over the current one (null when none is open). */
        public Opening(net.minecraft.client.gui.screens.Screen currentScreen, net.minecraft.client.gui.screens.Screen newScreen) {
            this.currentScreen = currentScreen;
            this.newScreen = newScreen;
        }
        /** The screen about to open. */
        public net.minecraft.client.gui.screens.Screen getScreen() { return newScreen; }
        /** The screen that will open (a handler may put another in its place). */
        public net.minecraft.client.gui.screens.Screen getNewScreen() { return newScreen; }
        public void setNewScreen(net.minecraft.client.gui.screens.Screen a0) { newScreen = a0; }
        public net.minecraft.client.gui.screens.Screen getCurrentScreen() { return currentScreen; }
    }
    public static class Render extends net.minecraftforge.client.event.ScreenEvent {
        public Render() {}
        public net.minecraft.client.gui.GuiGraphics getGuiGraphics() { return null; }
        public int getMouseX() { return 0; }
        public int getMouseY() { return 0; }
        public float getPartialTick() { return 0.0F; }
        public static class Post extends net.minecraftforge.client.event.ScreenEvent.Render {
            public Post() {}
        }
        @net.minecraftforge.eventbus.api.Cancelable
        public static class Pre extends net.minecraftforge.client.event.ScreenEvent.Render {
            public Pre() {}
        }
    }
    public static class BackgroundRendered extends net.minecraftforge.client.event.ScreenEvent {
        public BackgroundRendered() {}
        public net.minecraft.client.gui.GuiGraphics getGuiGraphics() { return null; }
    }
    @net.minecraftforge.eventbus.api.Cancelable
    public static class RenderInventoryMobEffects extends net.minecraftforge.client.event.ScreenEvent {
        public RenderInventoryMobEffects() {}
    }
}
