// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event.level;

public class LevelEvent {
    public LevelEvent() {}
    public static class Unload {
        public Unload() {}
        public net.minecraft.world.level.Level getLevel() { return null; }
    }
    public static class Load {
        public Load() {}
        public java.lang.Object getLevel() { return null; }
    }
}
