// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event.level;

public class ChunkEvent extends net.minecraftforge.eventbus.api.Event {
    public ChunkEvent() {}
    public static class Load extends net.minecraftforge.eventbus.api.Event {
        public Load() {}
        public net.minecraft.world.level.Level getLevel() { return null; }
        public net.minecraft.world.level.chunk.ChunkAccess getChunk() { return null; }
    }
    public static class Unload extends net.minecraftforge.eventbus.api.Event {
        public Unload() {}
        public java.lang.Object getLevel() { return null; }
        public net.minecraft.world.level.chunk.ChunkAccess getChunk() { return null; }
    }
}
