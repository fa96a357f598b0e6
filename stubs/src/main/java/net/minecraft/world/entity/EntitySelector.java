// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity;

public class EntitySelector {
    /** NO_SPECTATORS: any entity but a spectator. */
    public static java.util.function.Predicate<net.minecraft.world.entity.Entity> f_20408_ = e -> !e.m_5833_();
    public EntitySelector() {}
    public static java.util.function.Predicate<net.minecraft.world.entity.Entity> m_20421_(net.minecraft.world.entity.LivingEntity a0) { return null; }
}
