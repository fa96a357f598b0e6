// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.effect;

public class MobEffectCategory {
    public static java.lang.Object HARMFUL = null;
    public MobEffectCategory() {}
}
