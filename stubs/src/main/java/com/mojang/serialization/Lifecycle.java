// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package com.mojang.serialization;

public class Lifecycle {
    public Lifecycle() {}
    public static com.mojang.serialization.Lifecycle stable() { return null; }
}
