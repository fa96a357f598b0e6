// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.tags;

public class DamageTypeTags {
    public static java.lang.Object f_268415_ = null;
    public static java.lang.Object f_268745_ = null;
    public static java.lang.Object f_268524_ = null;
    public static java.lang.Object f_268738_ = null;
    public static java.lang.Object f_268549_ = null;
    public static java.lang.Object f_276146_ = null;
    public DamageTypeTags() {}
}
