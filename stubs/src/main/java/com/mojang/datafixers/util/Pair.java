// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package com.mojang.datafixers.util;

public class Pair<T, U> {
    public Pair() {}
    public static com.mojang.datafixers.util.Pair<net.minecraft.resources.ResourceLocation, net.minecraft.resources.ResourceLocation> of(net.minecraft.resources.ResourceLocation a0, java.lang.Object a1) { return null; }
    public net.minecraft.world.effect.MobEffectInstance getFirst() { return null; }
}
