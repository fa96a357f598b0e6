// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package com.mojang.serialization;

public class MapCodec<T> {
    public MapCodec() {}
    public com.mojang.serialization.Codec<net.minecraft.world.level.levelgen.carver.CarverConfiguration> codec() { return null; }
}
