// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: a tool tier, its mining level, uses, speed and damage bonus.
package net.minecraft.world.item;

public class Tier {
    private final int level, uses;
    private final float speed, damage;
    public Tier() { this(0, 0, 0.0F, 0.0F); }
    /** A tier of that mining level, uses, mining speed and attack damage bonus. */
    public Tier(int level, int uses, float speed, float damage) { this.level = level; this.uses = uses; this.speed = speed; this.damage = damage; }
    public double m_6609_() { return uses; }
    public double m_6631_() { return damage; }
    public double m_6604_() { return level; }
    /** getSpeed: how fast its tools dig the blocks they are for. */
    public float m_6624_() { return speed; }
}
