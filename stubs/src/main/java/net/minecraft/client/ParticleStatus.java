// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client;

public class ParticleStatus {
    public static java.lang.Object DECREASED = new ParticleStatus();
    public static java.lang.Object MINIMAL = new ParticleStatus();
    public ParticleStatus() {}
}
