// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity;

public class EntitySelector {
    public static java.util.function.Predicate<net.minecraft.world.entity.Entity> f_20408_ = null;
    public EntitySelector() {}
    public static java.util.function.Predicate<net.minecraft.world.entity.Entity> m_20421_(net.minecraft.world.entity.LivingEntity a0) { return null; }
}
