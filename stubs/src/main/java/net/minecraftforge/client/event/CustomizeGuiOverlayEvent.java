// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client.event;

public class CustomizeGuiOverlayEvent extends net.minecraftforge.eventbus.api.Event {
    public CustomizeGuiOverlayEvent() {}
    public static class Chat extends net.minecraftforge.eventbus.api.Event {
        public Chat() {}
        public com.mojang.blaze3d.platform.Window getWindow() { return null; }
        public int getPosY() { return 0; }
        public float getPosX() { return 0.0F; }
        public void setPosY(int a0) {}
        public void setPosX(float a0) {}
    }
}
