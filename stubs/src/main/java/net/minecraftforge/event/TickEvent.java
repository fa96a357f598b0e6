// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event;

public class TickEvent {
    public TickEvent() {}
    public static class PlayerTickEvent {
        public java.lang.Object phase;
        public net.minecraft.world.entity.player.Player player;
        public PlayerTickEvent() {}
        public PlayerTickEvent(java.lang.Object a0, net.minecraft.server.level.ServerPlayer a1) {}
    }
    public static class Phase {
        public static java.lang.Object END = null;
        public static java.lang.Object START = null;
        public Phase() {}
    }
    public static class ClientTickEvent {
        public java.lang.Object phase;
        public ClientTickEvent() {}
    }
    public static class ServerTickEvent {
        public java.lang.Object phase;
        public ServerTickEvent() {}
        public net.minecraft.server.MinecraftServer getServer() { return null; }
    }
    public static class RenderTickEvent {
        public java.lang.Object phase;
        public float renderTickTime;
        public RenderTickEvent() {}
    }
    public static class LevelTickEvent {
        public java.lang.Object phase;
        public net.minecraft.world.level.Level level;
        public LevelTickEvent() {}
    }
}
