// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event;

public class ServerChatEvent extends net.minecraftforge.eventbus.api.Event {
    public ServerChatEvent() {}
    public net.minecraft.server.level.ServerPlayer getPlayer() { return null; }
    public java.lang.String getRawText() { return null; }
    public net.minecraft.network.chat.Component getMessage() { return null; }
    public void setMessage(java.lang.Object a0) {}
}
