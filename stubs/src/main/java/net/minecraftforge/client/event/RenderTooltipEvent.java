// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client.event;

public class RenderTooltipEvent extends net.minecraftforge.eventbus.api.Event {
    public RenderTooltipEvent() {}
    public static class Color extends net.minecraftforge.eventbus.api.Event {
        public Color() {}
        public void setBackground(int a0) {}
        public void setBorderStart(int a0) {}
        public void setBorderEnd(int a0) {}
    }
}
