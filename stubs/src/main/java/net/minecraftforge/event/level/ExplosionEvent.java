// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event.level;

public class ExplosionEvent extends net.minecraftforge.eventbus.api.Event {
    public ExplosionEvent() {}
    public static class Detonate extends net.minecraftforge.eventbus.api.Event {
        public Detonate() {}
        public net.minecraft.world.level.Level getLevel() { return null; }
        public net.minecraft.world.level.Explosion getExplosion() { return null; }
        public java.util.List<net.minecraft.core.BlockPos> getAffectedBlocks() { return null; }
    }
}
