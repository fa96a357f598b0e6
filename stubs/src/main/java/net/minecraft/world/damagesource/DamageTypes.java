// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.damagesource;

/** The damage types the mod asks a source about, each standing as its type's message id (see {@link DamageSource#m_276093_}). */
public class DamageTypes {
    /** Flying into a wall. */
    public static java.lang.Object f_268576_ = "flyIntoWall";
    /** A fall. */
    public static java.lang.Object f_268671_ = "fall";
    /** Drowning. */
    public static java.lang.Object f_268722_ = "drown";
    /** Standing in fire. */
    public static java.lang.Object f_268631_ = "inFire";
    /** Burning. */
    public static java.lang.Object f_268468_ = "onFire";
    /** Lava. */
    public static java.lang.Object f_268546_ = "lava";
    /** Suffocating in a wall. */
    public static java.lang.Object f_268612_ = "inWall";
    public DamageTypes() {}
}
