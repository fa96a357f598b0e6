// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event.entity.player;

public class SleepingTimeCheckEvent extends net.minecraftforge.eventbus.api.Event {
    public SleepingTimeCheckEvent() {}
    public java.lang.Object getEntity() { return null; }
}
