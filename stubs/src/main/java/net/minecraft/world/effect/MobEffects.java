// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.effect;

public class MobEffects {
    public static java.lang.Object f_19597_ = null;
    public static java.lang.Object f_19613_ = null;
    public static java.lang.Object f_19611_ = null;
    public static java.lang.Object f_19596_ = null;
    public static java.lang.Object f_19610_ = null;
    public static java.lang.Object f_216964_ = null;
    public static java.lang.Object CONFUSION = null;
    public static java.lang.Object DAMAGE_BOOST = null;
    public static java.lang.Object REGENERATION = null;
    public MobEffects() {}
}
