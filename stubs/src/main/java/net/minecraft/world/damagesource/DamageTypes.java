// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.damagesource;

public class DamageTypes {
    public static java.lang.Object f_268576_ = null;
    public static java.lang.Object f_268671_ = null;
    public static java.lang.Object f_268722_ = null;
    public static java.lang.Object f_268631_ = null;
    public static java.lang.Object f_268468_ = null;
    public static java.lang.Object f_268546_ = null;
    public static java.lang.Object f_268612_ = null;
    public DamageTypes() {}
}
