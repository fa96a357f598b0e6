// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event.entity.player;

public class AdvancementEvent {
    public AdvancementEvent() {}
    public static class AdvancementEarnEvent {
        public AdvancementEarnEvent() {}
        public java.lang.Object getEntity() { return null; }
        public java.lang.Object getAdvancement() { return null; }
    }
}
