// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.damagesource;

public class DamageType {
    public DamageType() {}
    public java.lang.Object f_268677_() { return null; }
}
