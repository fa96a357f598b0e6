// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.network.chat;

public class ClickEvent {
    public ClickEvent() {}
    public ClickEvent(net.minecraft.network.chat.ClickEvent.Action a0, java.lang.String a1) {}
    public static enum Action {
        RUN_COMMAND;
    }
}
