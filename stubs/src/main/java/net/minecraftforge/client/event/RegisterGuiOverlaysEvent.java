// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client.event;

public class RegisterGuiOverlaysEvent extends net.minecraftforge.eventbus.api.Event {
    public RegisterGuiOverlaysEvent() {}
    public void registerAboveAll(java.lang.String a0, net.minecraftforge.client.gui.overlay.IGuiOverlay a1) {}
}
