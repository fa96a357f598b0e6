// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event.entity.player;

public class PlayerXpEvent extends net.minecraftforge.eventbus.api.Event {
    public PlayerXpEvent() {}
    public static class LevelChange extends net.minecraftforge.eventbus.api.Event {
        public LevelChange() {}
        public java.lang.Object getEntity() { return null; }
        public double getLevels() { return 0.0; }
    }
}
