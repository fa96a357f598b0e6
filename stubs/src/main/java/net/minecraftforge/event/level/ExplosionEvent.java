// Stand-in for Forge's ExplosionEvent (no registry serves Forge): an explosion in a level.
package net.minecraftforge.event.level;

public class ExplosionEvent extends net.minecraftforge.eventbus.api.Event {
    private final net.minecraft.world.level.Level level;
    private final net.minecraft.world.level.Explosion explosion;
    public ExplosionEvent(net.minecraft.world.level.Level level, net.minecraft.world.level.Explosion explosion) { this.level = level; this.explosion = explosion; }
    public net.minecraft.world.level.Level getLevel() { return level; }
    public net.minecraft.world.level.Explosion getExplosion() { return explosion; }
    /** Posted once the explosion has gathered the blocks it breaks and the entities it hurts; a handler takes out what it spares. */
    public static class Detonate extends ExplosionEvent {
        private final java.util.List<net.minecraft.world.entity.Entity> entities;
        public Detonate(net.minecraft.world.level.Level level, net.minecraft.world.level.Explosion explosion, java.util.List<net.minecraft.world.entity.Entity> entities) { super(level, explosion); this.entities = entities; }
        /** The blocks it breaks (the explosion's own list). */
        public java.util.List<net.minecraft.core.BlockPos> getAffectedBlocks() { return getExplosion().m_46081_(); }
        /** The entities it hurts. */
        public java.util.List<net.minecraft.world.entity.Entity> getAffectedEntities() { return entities; }
    }
}
